/*
 * Runs on the main thread with the by-model reply. On code 0 it requests qasc_3dbase.qasc if the
 * file is missing and saves the parameter string. Unless succeeded[0] is already set, it also
 * decrypts the string, loads it through ASSettings.setDisplayFile and reports the outcome. Any
 * reply that parses sets succeeded[0] to true, which silences later callbacks; empty replies and
 * exceptions report without setting the flag.
 */
package com.ixlavio.loadqasc;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.nio.charset.Charset;

import com.ixlavio.loadparam.LogUtils;
import com.ixlavio.qasload.QasLoadConstants;

import org.json.JSONObject;

public final class QascResponseTask implements Runnable {

    final QascRequestTask request;
    final String response;
    final String url;

    public QascResponseTask(QascRequestTask request, String url, String response)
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
            if (TextUtils.isEmpty(response)){
                if(request.listener!=null && !request.succeeded[0]){
                    request.listener.loadResutl(1004, 0, "json-error");
                }
                return;
            }
            JSONObject jsonObj=new JSONObject(response);
            int code=jsonObj.optInt("code");
            // optInt yields 0 when "code" is absent, so such a reply also takes this branch; a
            // missing "data" then throws, and the catch reports it as 1004.
            if (code==0){
                JSONObject data=jsonObj.optJSONObject("data");
                String paramContent=data.optString("paramContent");
                String fileUrl=data.optString("fileUrl");
                data.optString("fileName");
                String paramStr= AesCipher.decrypt(paramContent);
                String filePath=QasLoadConstants.documentDir+"qasc_3dbase.qasc";
                File qascFile= new File(filePath);
                if (!qascFile.exists()){
                    if (QascLoader.hasStoragePermissions(request.context)){
                        QascLoader.loadAsync(request.context,fileUrl,"qasc_3dbase.qasc");
                    }
                }
                QascPrefs.setQasc(request.context, paramContent);

                // Outcome example: if setDisplayFile returns true, the listener gets (1001, 5,
                // "success"); if it returns false, it gets (1003, 0, "service-empty"). In both
                // cases succeeded[0] is set true below, so a later response sharing the flag skips
                // this block.
                if (!request.succeeded[0]) {
                    byte[] paramByte = paramStr.getBytes(Charset.forName("ISO-8859-1"));
                    request.succeeded[0]=request.settings.setDisplayFile(paramByte, request.displayFlag,false);
                    Log.i("qas-LoadQasc", "netword----loading:"+request.succeeded[0]);
                    QasLoadQascListener listener = request.listener;
                    int loadState=0;
                    String loadMsg="service-empty";
                    int resultCode=1003;
                    if (listener!=null && request.succeeded[0]) {
                        loadState=5;
                        loadMsg="success";
                        resultCode=1001;
                    }
                    if (listener!=null) {
                        listener.loadResutl(resultCode,loadState,loadMsg);
                    }
                }
                request.succeeded[0]=true;
            }else{
                if(request.listener!=null && !request.succeeded[0]){
                    request.listener.loadResutl(1003, 0, "service-empty");
                }
                // A non-zero code also sets the flag, which silences later failure reports.
                request.succeeded[0]=true;
            }
        }catch (Exception e){
            LogUtils.logException(e, new StringBuilder("netword-error:"), "qas-LoadQasc");
            if(request.listener!=null && !request.succeeded[0]){
                request.listener.loadResutl(1004, 0, "e:"+e.getMessage());
            }
        }
    }
}
