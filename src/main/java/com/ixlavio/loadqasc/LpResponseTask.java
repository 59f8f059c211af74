/*
 * Runs on the main thread with the reply from LpRequestTask. It parses the JSON, saves the
 * landscape and portrait parameter strings to preferences, and requests each .qasc file when it is
 * missing locally and storage permission is granted. It then decrypts the strings and loads one or
 * both into ASSettings, depending on the request's orientation flags. A successful load sets slot
 * 0 of the matching shared state array to 5, and the listener, when present, gets one callback
 * with both states and a message naming the outcome.
 */
package com.ixlavio.loadqasc;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.nio.charset.Charset;

import com.ixlavio.loadparam.LogUtils;
import com.ixlavio.qasload.QasLoadConstants;

import org.json.JSONObject;

public final class LpResponseTask implements Runnable {
    final LpRequestTask request;
    final String response;
    final String url;

    public LpResponseTask(LpRequestTask request, String url, String response)
    {
        this.request= request;
        this.url=url;
        this.response=response;
    }


    @Override
    public void run() {
        try {
            Log.i("qas-LoadQasc", "netword---url:"+url);
            Log.i("qas-LoadQasc", "netword---resutl:"+response);
            // A null or empty reply is reported as "json-error" without parsing.
            if (TextUtils.isEmpty(response)){
                if(request.listener!=null){
                    request.listener.loadResutl(request.displayState[0],request.portState[0], "json-error");
                }
                return;
            }
            String filePath;
            JSONObject jsonObj=new JSONObject(response);
            // optInt returns 0 when "code" is missing or not numeric, so such a reply also takes
            // the success branch; if "data" is then absent, data is null, the next line throws,
            // and the catch reports "service data handle error".
            int code=jsonObj.optInt("code");
            if (code==0){
                JSONObject data=jsonObj.optJSONObject("data");
                //处理默认方向文件
                String paramContent=data.optString("paramContent");
                final String fileUrl=data.optString("fileUrl");
                data.optString("fileName");
                // Both orientation strings are decrypted before the flag checks, so if either
                // decrypt throws, the catch reports an error even when only the other orientation
                // would have been loaded.
                final String paramStr= AesCipher.decrypt(paramContent);
                filePath=QasLoadConstants.documentDir+"qasc_3dbase.qasc";
                File qascFile= new File(filePath);
                // The file is requested only when absent, so an existing qasc_3dbase.qasc is not
                // replaced here; the raw paramContent, not the decrypted string, is saved either
                // way.
                if (!qascFile.exists()){
                    if (QascLoader.hasStoragePermissions(request.context)){
                        QascLoader.loadAsync(request.context,fileUrl,"qasc_3dbase.qasc");
                    }
                }
                QascPrefs.setQasc(request.context, paramContent);
                //处理方向2加载文件
                String paramContent2=data.optString("paramContentP");
                final String fileUrl2=data.optString("fileUrlP");
                data.optString("fileNameP");
                final String paramStr2= AesCipher.decrypt(paramContent2);
                filePath=QasLoadConstants.documentDir+"qasc_3dbase_p.qasc";
                File qascFile2= new File(filePath);
                if (!qascFile2.exists()){
                    if (QascLoader.hasStoragePermissions(request.context)){
                        QascLoader.loadAsync(request.context,fileUrl2,"qasc_3dbase_p.qasc");
                    }
                }
                QascPrefs.setQascPort(request.context, paramContent2);

                // Flag cases: neither flag loads both files; only landscapeDisabled loads the
                // landscape file through setDisplayFile; only portraitOnly loads the port file.
                if (request.landscapeDisabled || request.portraitOnly){
                    if (request.portraitOnly){
                        // With both flags true, nothing is loaded and the listener is not called.
                        // Here the port file is loaded whether or not a listener exists.
                        if (!request.landscapeDisabled){
                            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the
                            // decrypted string becomes a byte array of the same length.
                            byte[] param2Byte = paramStr2.getBytes(Charset.forName("ISO-8859-1"));
                            boolean portState = request.settings.setDisplayFile_port(param2Byte, request.displayFlag, false);
                            // A false result leaves the caller's previous value in portState[0],
                            // and that value is what the listener then sees.
                            if (portState) {
                                request.portState[0]=5;
                            }
                        }
                        if (request.listener!=null && !request.landscapeDisabled){
                            request.listener.loadResutl(request.displayState[0],request.portState[0], "success");
                        }
                    }else{
                        byte[] paramByte = paramStr.getBytes(Charset.forName("ISO-8859-1"));
                        boolean displayState = request.settings.setDisplayFile(paramByte, request.displayFlag, false);
                        if (displayState) {
                            request.displayState[0]=5;
                        }
                        if (request.listener!=null ){
                            request.listener.loadResutl(request.displayState[0],request.portState[0], "success");
                        }
                    }
                }else{
                    // The landscape state is written before the port load starts, so if the port
                    // step throws, displayState[0] is still updated while the catch reports an
                    // error.
                    byte[] paramByte = paramStr.getBytes(Charset.forName("ISO-8859-1"));
                    boolean displayState = request.settings.setDisplayFile(paramByte, request.displayFlag, false);
                    if (displayState) {
                        request.displayState[0]=5;
                    }
                    byte[] param2Byte = paramStr2.getBytes(Charset.forName("ISO-8859-1"));
                    boolean portState = request.settings.setDisplayFile_port(param2Byte, request.displayFlag, false);
                    if (portState) {
                        request.portState[0]=5;
                    }
                    if (request.listener!=null ){
                        request.listener.loadResutl(request.displayState[0],request.portState[0], "success");
                    }
                }

            }else{
                if(request.listener!=null ){
                    request.listener.loadResutl(request.displayState[0],request.portState[0], "service no find qasc");
                }
            }
        }catch (Exception e){
            LogUtils.logException(e, new StringBuilder("netword-error:"), "qas-LoadQasc");
            if(request.listener!=null){
                request.listener.loadResutl(request.displayState[0],request.portState[0], "service data handle error");
            }
        }
    }
}
