/*
 * Compiles a vertex and a fragment shader from source strings and links them into a program kept
 * in mProgram, undoing each object it created when any step fails. create() calls loadShader for
 * each stage. On a compile error loadShader logs the info log and full source, and
 * logShaderCompileError also logs a few source lines around each reported error line. After a good
 * link both shaders are flagged for deletion while the program stays usable, and delete() frees
 * the program.
 */
package com.ixlavio.Shader;

import android.opengl.GLES30;
import android.util.Log;

public class Shader_info {
    private static final String TAG = "TTT";
    /**
     * Non-zero only after glCreateProgram succeeds; reset to 0 on link failure or delete(), and
     * left unchanged if create() fails before the program is made.
     */
    public int mProgram;
    private int vertexShader, fragmentShader;

    /**
     * Turns the GL stage enum into a readable name for the error log.
     */
    private String getShaderTypeName(int shaderType) {
        switch (shaderType) {
            case GLES30.GL_VERTEX_SHADER:
                return "頂點著色器";
            case GLES30.GL_FRAGMENT_SHADER:
                return "片段著色器";
            default:
                return "未知著色器類型(" + shaderType + ")";
        }
    }

    private int loadShader(int shaderType, String shaderCode) {
        // 检查负载的有效性
        if (shaderCode == null || shaderCode.trim().isEmpty()) {
            // Null or whitespace-only source returns 0 without any GL call, and create() treats
            // this as failure.
            return 0;
        }

        int shader = GLES30.glCreateShader(shaderType);
        // glCreateShader returns 0 on error, for example without a current context.
        if (shader == 0) {
            return 0;
        }
        GLES30.glShaderSource(shader, shaderCode);  //将前面获得的shaderCode传给shader
        GLES30.glCompileShader(shader);

        int[] compiled = new int[1];
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compiled, 0);//这个就是获得shader程序的状态信息并保存在compiled中，就是判断是否编译成功

        if (compiled[0] == 0) {
            // 获取详细的着色器编译错误日志
            String errorLog = GLES30.glGetShaderInfoLog(shader);
            String shaderTypeStr = getShaderTypeName(shaderType);
            Log.e(TAG, shaderTypeStr + " 編譯錯誤: " + errorLog);
            Log.e(TAG, shaderTypeStr + " 源碼:\n" + shaderCode);
            // Parses the same info log again to show the failing source lines.
            logShaderCompileError(shader, shaderCode);
            // Delete shader
            GLES30.glDeleteShader(shader);
            // The failed shader object is deleted before returning so it is not leaked.
            return 0;
        }

        return shader;
    }

    /**
     * 詳細記錄著色器編譯錯誤信息
     */
    private void logShaderCompileError(int shader, String shaderCode) {
        String log = GLES30.glGetShaderInfoLog(shader);
        // 空值檢查
        if (log == null || log.isEmpty()) {
            // An empty log gives no line numbers to show.
            return;
        }
        // 按行拆分錯誤日誌
        String[] errorLines = log.split("\n");
        for (String errorLine : errorLines) {
            // 檢查是否包含錯誤信息
            if (errorLine.contains("ERROR:") && errorLine.contains(":")) {
                try {
                    // 分割出行號信息
                    String[] parts = errorLine.split(":");
                    // 確保格式正確 (ERROR:源索引:行號:描述)
                    if (parts.length >= 4) {
                        // For "ERROR: 0:12: 'x' : undeclared identifier", parts[2] is "12", so
                        // lineNumber is 12.
                        int lineNumber = Integer.parseInt(parts[2].trim());
                        Log.e(TAG, "錯誤發生在第 " + lineNumber + " 行");
                        // 打印錯誤上下文
                        String[] codeLines = shaderCode.split("\n");
                        int start = Math.max(0, lineNumber - 3);
                        int end = Math.min(codeLines.length, lineNumber + 2);
                        StringBuilder context = new StringBuilder("錯誤上下文:\n");
                        for (int i = start; i < end; i++) {
                            // 高亮顯示出錯的行
                            String marker = (i == lineNumber - 1) ? "--> " : "    ";
                            context.append(marker).append(i + 1).append(": ").append(codeLines[i]).append("\n");
                        }
                        Log.e(TAG, context.toString());
                    }
                } catch (NumberFormatException e) {
                    // 如果解析行號失敗，只記錄原始錯誤信息
                    Log.e(TAG, "編譯錯誤: " + errorLine);
                }
            }
        }
    }

    /**
     * 与shader关联的程序
     */
    public boolean create(String vertexShaderCode, String fragmentShaderCode) {
        // The vertex shader compiles first, and the fragment shader is not tried if it fails.
        vertexShader = loadShader(GLES30.GL_VERTEX_SHADER, vertexShaderCode);
        if (vertexShader == 0) {
            return false;
        }
        fragmentShader = loadShader(GLES30.GL_FRAGMENT_SHADER, fragmentShaderCode);
        if (fragmentShader == 0) {
            // Frees the vertex shader that did compile.
            GLES30.glDeleteShader(vertexShader);
            return false;
        }
        mProgram = GLES30.glCreateProgram(); // create empty OpenGL Program
        // glCreateProgram returns 0 on error.
        if (mProgram == 0) {
            // Create ShaderProgram failed
            GLES30.glDeleteShader(vertexShader);
            GLES30.glDeleteShader(fragmentShader);
            return false;
        }
        GLES30.glAttachShader(mProgram, vertexShader); // add the vertex/fragment shader to program
        GLES30.glAttachShader(mProgram, fragmentShader);

        GLES30.glLinkProgram(mProgram);  // creates OpenGL program executables
        int[] programstat = new int[1];
        GLES30.glGetProgramiv(mProgram, GLES30.GL_LINK_STATUS, programstat, 0);
        // On link failure the program and both shaders are deleted and mProgram is reset to 0.
        if (programstat[0] == 0) {
            GLES30.glDeleteProgram(mProgram);
            GLES30.glDeleteShader(vertexShader);
            GLES30.glDeleteShader(fragmentShader);
            mProgram = 0;
            return false;
        }
        // Deleting attached shaders only flags them; GL frees them when the program is deleted.
        GLES30.glDeleteShader(vertexShader);
        GLES30.glDeleteShader(fragmentShader);
        return true;
    }

    public void delete(){
        // The guard makes a repeated delete() do nothing.
        if (mProgram != 0) {
            GLES30.glDeleteProgram(mProgram);
            mProgram = 0;
        }
    }
}
