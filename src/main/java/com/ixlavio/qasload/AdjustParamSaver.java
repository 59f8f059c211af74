package com.ixlavio.qasload;

import com.ixlavio.qas.ASAdjustmentView;

/**
 * FloatCalibSaver for the errors of an adjustment region.
 */
public final class AdjustParamSaver implements IDeviceSn {
    final ASAdjustmentView.Adjust_Parameter adjust;
    final boolean isLandscape;

    public AdjustParamSaver(ASAdjustmentView.Adjust_Parameter adjust, boolean isLandscape) {
        this.adjust = adjust;
        this.isLandscape = isLandscape;
    }

    @Override
    public void onResult(String deviceSn) {
        new FloatCalibSaver(adjust.h3error, adjust.v3error, adjust.shift_error, isLandscape).onResult(deviceSn);
    }
}
