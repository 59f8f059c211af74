/*
 * Helpers for device identity and small files: fetching ANDROID_ID, checking text for a leading
 * "Qasn" line, decoding three floats and a long from a binary file in public Documents, and
 * writing a key=value info file to app storage. The methods share no state.
 */
package telviro;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class String_tool {
    public static String getDeviceId(Context context) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    public static boolean isFirstLineQasn(String input) {
        // A null input makes StringReader throw NullPointerException, which the catch turns into
        // false.
        try (BufferedReader reader = new BufferedReader(new StringReader(input))) {
            String firstLine = reader.readLine();
            // This is a case-sensitive prefix check on the first line only, so "x\nQasn" and "
            // Qasn" both give false.
            if (firstLine != null && firstLine.startsWith("Qasn")) {
                return true;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public static String read_unity_paramStr_from_document(String fileName) {
        File doFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), fileName);
        try {
            FileInputStream fileInputStream = new FileInputStream(doFile);
            byte[] bytes = new byte[(int) doFile.length()];
            fileInputStream.read(bytes);
            fileInputStream.close();
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            // Reads 20 big-endian bytes: three 4-byte floats, then an 8-byte long. A shorter file
            // throws BufferUnderflowException, and the method returns "".
            float x = buffer.getFloat();
            float y = buffer.getFloat();
            float z = buffer.getFloat();
            long versionId = buffer.getLong();
            // %f uses the default locale and six decimals, so 1.5 may print as "1.500000" or
            // "1,500000".
            return String.format("%f %f %f %d", x, y, z, versionId);
        } catch (Exception e) {
            return "";
        }
    }

    public static void writeCompanyInfo(Context context, String firm, String token) throws IOException {
        Context appCtx = context.getApplicationContext();
        String bundleId = appCtx.getPackageName();

        String sdkId = DeviceInfoHelper.getDeviceId(appCtx);
        String deviceId = getDeviceId(appCtx);


        // Values are joined as given, with no escaping and no trailing newline.
        String content = "firm=" + firm + "\n" +
                "signature_id=" + bundleId + "\n" +
                "token=" + token + "\n" +
                "device_id=" + deviceId + "\n" +
                "sdk_id=" + sdkId;

        // 優先使用外部私有目錄
        File outDir = appCtx.getExternalFilesDir(null);
        if (outDir == null) {
            // 後備用內部儲存
            outDir = appCtx.getFilesDir();
        }

        // Opening without append truncates the file, so each call replaces the previous one.
        File outFile = new File(outDir, "company_info.txt");

        try (FileOutputStream fos = new FileOutputStream(outFile);
             OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
            writer.write(content);
            writer.flush();
        }
    }
}
