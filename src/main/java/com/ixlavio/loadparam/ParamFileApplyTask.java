/*
 * Applies three calibration error values to a new ASAdjustmentView, with mode selecting which
 * best-adjust call follows, then logs the result under a caller-supplied tag.
 */
package com.ixlavio.loadparam;

import android.content.Context;
import android.util.Log;

import com.ixlavio.qas.ASAdjustmentView;

public final class ParamFileApplyTask implements Runnable {
    final Context context;
    final float v3Error;
    final float h3Error;
    final float shiftError;
    /**
     * A mode of 0 calls set_best_adjust(0); any other value calls set_best_adjust_port(0).
     */
    final int mode;
    /**
     * The tag is used only inside the two log messages.
     */
    final String tag;

    public ParamFileApplyTask(Context context, float v3Error, float h3Error, float shiftError, int mode, String tag) {
        this.context = context;
        this.v3Error = v3Error;
        this.h3Error = h3Error;
        this.shiftError = shiftError;
        this.mode = mode;
        this.tag = tag;
    }

    @Override
    public void run() {
        ASAdjustmentView asAdjustmentView = new ASAdjustmentView(context);
        asAdjustmentView.set_all_v3_error(v3Error);
        asAdjustmentView.set_all_h3_error(h3Error);
        asAdjustmentView.set_all_shift_error(shiftError);
        if(mode == 0) {
            asAdjustmentView.set_best_adjust(0);
        }else {
            asAdjustmentView.set_best_adjust_port(0);
        }
        Log.i("qas-LoadCalibration", "QasLoadCalibration"+tag+"-File:ok");
        Log.i("qas-LoadCalibration", "QasLoadCalibration"+tag+"-File---thread-Child:");
    }
}
