/*
 * Background step of the single-orientation qasc load. It probes test URLs to choose a by-model
 * endpoint, posts the model there, and hands the reply to a QascResponseTask on the main looper.
 * The shared succeeded flag suppresses later failure reports, so the error path posts a
 * QascErrorTask only when a listener exists and succeeded[0] is still false.
 */
package com.ixlavio.loadqasc;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ixlavio.loadparam.LogUtils;
import com.ixlavio.qas.ASSettings;
import com.ixlavio.qasload.HttpUtil2;
import com.ixlavio.qasload.QasLoadConstants;

import org.json.JSONObject;

public final class QascRequestTask implements Runnable {

    /**
     * One-element flag shared with QascResponseTask and the caller; once it is true, no further
     * listener callbacks are made.
     */
    final boolean[] succeeded;
    final boolean displayFlag;
    final Context context;
    final QasLoadQascListener listener;
    final String model;
    final ASSettings settings;

    public QascRequestTask(
            String model,
            Context context,
            QasLoadQascListener listener,
            boolean[] succeeded,
            ASSettings settings,
            boolean displayFlag
    )
    {
        this.model=model;
        this.context=context;
        this.listener=listener;
        this.succeeded=succeeded;
        this.settings=settings;
        this.displayFlag=displayFlag;
    }

    @Override
    public void run() {
        try {
            // index of the first reachable test url, or the number of test urls if none answered
            int isChinaInland=0;
            // qascByModelUrls therefore needs one more entry than qascTestUrls; an index past its
            // end throws, and the catch handles it.
            for (int i=0;i<QasLoadConstants.qascTestUrls.length;i++){
                String testurl=QasLoadConstants.qascTestUrls[i];
                String result=HttpUtil2.sendGet(testurl,"");
                Log.i("qas-LoadQasc", "testJson:"+result);
                if (!TextUtils.isEmpty(result) && result.contains("\"data\":true")){
                    break;
                }
                isChinaInland++;
            }
            String url = QasLoadConstants.qascByModelUrls[isChinaInland];
            JSONObject jsonObj=new JSONObject();
            jsonObj.put("model",model);
            String result = HttpUtil2.sendPost(url,jsonObj.toString());
            Handler handler = new Handler(this.context.getMainLooper());
            handler.post(new QascResponseTask(this, url, result));
            return;
        }catch (Exception e){
            LogUtils.logException(e, new StringBuilder("netword-error:"), "qas-LoadQasc");
            if ((this.listener!=null) && ! (this.succeeded[0])){
                Handler handler = new Handler(this.context.getMainLooper());
                handler.post(new QascErrorTask(this, e));
            }
        }

    }
}
