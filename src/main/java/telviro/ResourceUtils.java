/*
 * Loads bundled data for the engine. It checks whether a named asset or raw resource exists,
 * copies assets or raw resources into app storage for file-path access, and reads raw resources or
 * files as bytes or newline-joined text. Failures are logged or printed, and the methods return an
 * empty result, a partial result or null rather than throwing.
 */
package telviro;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.ixlavio.qas.Qas3DEngineManage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class ResourceUtils {

    /**
     * Tries the assets folder first and, if opening fails, falls back to a raw resource lookup by
     * name; true if either exists.
     */
    public static boolean checkIf_raw_Exists(Context context, String resourceName) {
        try {
            AssetManager assetManager = context.getAssets();
            assetManager.open(resourceName).close();
            return true;
        } catch (IOException e) {
            return 0 != context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());
        }
    }

    /**
     * An existing copy is returned as is, without comparing contents. If copying fails, the
     * partial file is deleted and "" is returned.
     */
    public static String copyAssetToPrivateStorage(Context context,String rawname) {
        File p_file = context.getFilesDir();
        File opt_file = new File(p_file, rawname);
        if(opt_file.exists()) {
            return opt_file.getAbsolutePath();
        }
        try(InputStream inputStream = context.getAssets().open(rawname); OutputStream outputStream = new FileOutputStream(opt_file)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            return opt_file.getAbsolutePath();
        } catch (Exception e) {
            Log.e("TTT", "copy error:" + e.getMessage());
            opt_file.delete();
            return "";
        }
    }
    /**
     * On a read error the trace is printed and the bytes read so far are returned, possibly an
     * empty array.
     */
    public static byte[] getBytesFromResource(Context context, int rawResourceId) {

        byte[] buffer = new byte[8192];
        int bytesRead;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try (InputStream inputStream = context.getResources().openRawResource(rawResourceId)) {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        return byteArrayOutputStream.toByteArray();
    }
    /**
     * Returns null when no raw resource has that name. An existing cache file is reused when its
     * length equals the stream's available() count; otherwise it is deleted and rewritten. On an
     * exception the error is logged and the same File is still returned.
     */
    public static File getFileFromRaw(Context context, String rawName, String fileName) {

        int resourceId = context.getResources().getIdentifier(rawName, "raw", context.getPackageName());
        if (resourceId == 0) {
            return null;
        }

        File cacheFile=new File(context.getCacheDir(), fileName);

        try (InputStream inputStream = context.getResources().openRawResource(resourceId)) {
            if(cacheFile.exists()){
                if (inputStream.available() == cacheFile.length()){
                    if(Qas3DEngineManage.logger_type==1)  Log.e("TTT",fileName+" not change");
                    return cacheFile;
                }else{
                    cacheFile.delete();
                    if(Qas3DEngineManage.logger_type==1) Log.e("TTT","file delete "+fileName+" to copy");
                }
            }
            try (OutputStream outputStream = new FileOutputStream(cacheFile)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
            }
            return cacheFile;
        }catch (Exception e){
            String error=e.getMessage();
            if(null!=error){
                Log.e("TTT",error);
            }
        }
        return cacheFile;
    }
    /**
     * Appends "\n" after every line, including the last; on error returns what was read so far.
     */
    public  static String getFileString(File file){
        String text="";

        try  {
            FileInputStream fin = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
            String line;
            while ((line = reader.readLine()) != null) {
                text = text + line;
                text = text + "\n";
            }
            fin.close();
            reader.close();
        }catch (Exception e){
            Log.e("TTT",e.getMessage());
        }
        return text;
    }
    /**
     * Same line joining as getFileString, but read errors are ignored silently.
     */
    public  static  String getRawStringFromResource(Context context, int resourceId) {
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        String text="";
        try {
            while ((line = reader.readLine()) != null) {
                text = text + line;
                text = text + "\n";
            }
            reader.close();
        }catch (Exception e){

        }

        return text;
    }
    /**
     * The result is trimmed, so the final newline and any surrounding whitespace are removed.
     */
    public static String readFilebyid(Context context, int resourceId) {
        StringBuilder content = new StringBuilder();
        InputStream inputStream = context.getResources().openRawResource(resourceId);

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return content.toString().trim();
    }
}
