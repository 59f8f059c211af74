/*
 * Applies left calibration values to an ASAdjustmentView when posted as a Runnable.
 */
package com.ixlavio.loadparam;

import android.content.Context;
import android.util.Log;

import com.ixlavio.qas.ASAdjustmentView;

public final class LeftParamTask implements Runnable {
    final Context context;
    final float v3Error;
    final float h3Error;
    final float shiftError;

    public LeftParamTask(Context context, float v3Error, float h3Error, float shiftError) {
        this.context = context;
        this.v3Error = v3Error;
        this.h3Error = h3Error;
        this.shiftError = shiftError;
    }

    @Override
    public void run() {
        // It sets all three error values on a new view, then calls set_best_adjust(0). This is the
        // same sequence as LeftParamFallbackTask; only the log text differs.
        ASAdjustmentView asAdjustmentView = new ASAdjustmentView(context);
        asAdjustmentView.set_all_v3_error(v3Error);
        asAdjustmentView.set_all_h3_error(h3Error);
        asAdjustmentView.set_all_shift_error(shiftError);
        asAdjustmentView.set_best_adjust(0);
        Log.i("qas-LoadCalibration", "contentResolver-3dparamlp-L-thread-Child-load:" + "ok");
    }
}
