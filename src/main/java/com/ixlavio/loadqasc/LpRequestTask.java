/*
 * Background step of the landscape/portrait qasc load: it probes test URLs to choose a by-model
 * endpoint, posts the device model there, and hands the reply to an LpResponseTask, or any
 * exception to an LpErrorTask. Both tasks are posted to the main looper, so listener callbacks and
 * ASSettings loads run on the main thread. The one-element state arrays are shared with the
 * caller, so values written later by LpResponseTask are visible to it.
 */
package com.ixlavio.loadqasc;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ixlavio.qas.ASSettings;
import com.ixlavio.qasload.HttpUtil2;
import com.ixlavio.qasload.QasLoadConstants;

import org.json.JSONObject;

public final class LpRequestTask implements Runnable {

    /**
     * Single-element holders: LpResponseTask writes 5 into slot 0 after a successful load, and
     * every callback reports slot 0 of both arrays.
     */
    final int[] displayState;
    final int[] portState;
    final boolean landscapeDisabled;
    final boolean portraitOnly;
    final boolean displayFlag;
    final Context context;
    final String model;
    final QasLoadLPQascListener listener;
    final ASSettings settings;

    public LpRequestTask(
            String model,
            Context context,
            QasLoadLPQascListener listener,
            int[] displayState,
            int[] portState,
            boolean landscapeDisabled,
            boolean portraitOnly,
            ASSettings settings,
            boolean displayFlag
    )
    {
        this.model=model;
        this.context=context;
        this.listener=listener;
        this.displayState=displayState;
        this.portState=portState;
        this.landscapeDisabled=landscapeDisabled;
        this.portraitOnly=portraitOnly;
        this.settings=settings;
        this.displayFlag=displayFlag;
    }

    @Override
    public void run() {
        try {
            // index of the first reachable test url, or the number of test urls if none answered
            int isChinaInland=0;
            // Example: with two test URLs where the first returns nothing and the second contains
            // "data":true, the loop stops at index 1; if neither answers, the index is 2, one past
            // the end of the test list.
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
            handler.post(new LpResponseTask(this, url, result));
            return;
        }catch (Exception e){
            Log.i("qas-LoadQasc", "netword-error:"+e.getMessage());
            Handler handler = new Handler(this.context.getMainLooper());
            handler.post(new LpErrorTask(this));
        }
    }
}
