/*
 * Downloads a calibration parameter file from a URL into QasLoadConstants.dataDir on whatever
 * thread runs it. fileType picks the target file name. The body is streamed in 1 KB chunks and
 * progress is logged per chunk. Every failure is caught and logged, and nothing is reported back
 * to the caller.
 */
package com.ixlavio.loadparam;

import android.util.Log;

import com.ixlavio.qasload.QasLoadConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class ParamFileDownloadTask implements Runnable {
    /**
     * A fileType of 1 writes 3d_calib_param_for_unity_p.txt; any other value writes
     * 3d_calib_param_for_unity.txt.
     */
    final int fileType;
    final String url;

    public ParamFileDownloadTask(int fileType, String url) {
        this.fileType = fileType;
        this.url = url;
    }

    @Override
    public void run() {
        try {

            String savePath = QasLoadConstants.dataDir;
            String paramFileName = (fileType == 1) ? "3d_calib_param_for_unity_p.txt" : "3d_calib_param_for_unity.txt";

            URL url1 = new URL(url);
            URLConnection connection = null;
            connection = url1.openConnection();
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            int fileLength = connection.getContentLength();
            // getContentLength returns -1 when the length is not declared, so a reply without a
            // length, or an empty one, is dropped and nothing is written.
            if (fileLength <= 0) {
                if (inputStream != null) {
                    inputStream.close();
                }
                return;
            }

            if (inputStream == null) {
                return;
            }

            File file = new File(savePath);
            if (!file.exists()) {
                file.mkdirs();
            }

            FileOutputStream fos = null;
            try {
                // FileOutputStream opened without append truncates, so a new download replaces the
                // previous file.
                fos = new FileOutputStream(savePath + "/" + paramFileName);
                byte[] buf = new byte[1024];
                int count = 0;
                int length = -1;
                while ((length = inputStream.read(buf)) != -1) {
                    fos.write(buf, 0, length);
                    count += length;
                    // Progress is a percentage of the declared length; for example, after 512 of
                    // 2048 bytes it is (512/2048)*100 = 25.
                    int progress = (int) (((float) count / fileLength) * 100);
                    Log.i("qas-LoadCalibration", "downloadparamfile-press:" + progress);
                }
                Log.i("qas-LoadCalibration", "downloadparamfile-success:");
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } finally {
                    inputStream.close();
                }
            }

        } catch (Exception e) {
            LogUtils.logException(e, new StringBuilder("downloadparamfile-error:"), "qas-LoadCalibration");
        }
    }
}
