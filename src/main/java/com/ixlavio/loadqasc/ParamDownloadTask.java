/*
 * Downloads one URL into QasLoadConstants.documentDir under the given file name, creating the
 * directory first if needed. It logs progress and the outcome but reports nothing back, so callers
 * can tell it succeeded only when the file appears.
 */
package com.ixlavio.loadqasc;

import android.util.Log;

import com.ixlavio.loadparam.LogUtils;
import com.ixlavio.qasload.QasLoadConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class ParamDownloadTask implements Runnable {
    final String url;
    final String fileName;

    public ParamDownloadTask(String url, String fileName){
        this.url=url;
        this.fileName=fileName;
    }

    @Override
    public void run() {
        try {
            URL parentUrl = new URL(url);
            URLConnection conn = parentUrl.openConnection();
            conn.connect();
            InputStream input=conn.getInputStream();
            try {
            int fileLength = conn.getContentLength();
            // A length of 0, or -1 when the server gives no length, ends the task before any file
            // is created.
            if (fileLength<=0){
                return;
            }
            if (input==null){
                return;
            }
            File file = new File(QasLoadConstants.documentDir);
            // 判断文件目录是否存在
            if (!file.exists()) {
                file.mkdirs();
            }
            // The path is a plain concatenation, so documentDir must end with a separator.
            FileOutputStream fos = new FileOutputStream(QasLoadConstants.documentDir + fileName);
            try {
            byte[] data = new byte[1024];
            int total = 0;
            int count;
            while((count=input.read(data)) != -1){
                total += count;
                fos.write(data, 0, count);
                // The percentage is total over fileLength; for example, 512 of 2048 bytes logs 25.
                Log.i("qas-LoadQasc", "downloadparamfile-press:"+(int) ((total / (float) fileLength) * 100));
            }
            } finally {
                fos.close();
            }
            Log.i("qas-LoadQasc", "downloadparamfile-success:");
            input.close();
            } finally {
                if (input != null) {
                    input.close();
                }
            }
        }catch (Exception e){
            LogUtils.logException(e,new StringBuilder("downloadparamfile-error:"),"qas-LoadQasc");
        }
    }
}
