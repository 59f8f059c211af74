/*
 * Runs a full-screen landscape mirror calibration. An ASAdjustmentView shows a side-by-side
 * calibration bitmap in picture mode, and a MirrorCalibrationS0 drives that view and reports an
 * integer result. The UDP link from ConnectionManager2 is started in onCreate and stopped in
 * onDestroy. A result of 1 saves the view's region info through E3DParamsManage and closes the
 * page. Any other result shows a retry dialog: OK starts a new run and cancel finishes. A double
 * tap on the view stops the calibrator and exits at any time.
 */
package com.e3d.e3dplayer.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.dialog.E3DAutoCaliBrationDialog;
import com.e3d.e3dplayer.params.E3DParamsManage;
import com.e3d.e3dplayer.utils.ScreenUtils;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.e3d.e3dplayer.widget.OnDoubleClickListener;
import com.ixlavio.qas.ASAdjustmentView;
import com.ixlavio.qas.MirrorCalibrationS0;

import telviro.ConnectionManager2;

/**
 * 软件自动校准的
 */
public class AutoCalibrationE3DActivity extends AppCompatActivity {
    /**
     * Calibration distance taken from the "height" extra. 0, which is also the value when the
     * extra is absent, keeps the view's own default distance.
     */
    float height;
    private ASAdjustmentView calibrator;
    private String deviceSn;
    private E3DAutoCaliBrationDialog autoCaliBrationDialog;
    /**
     * Created lazily in startMirrorCalibration and set to null when a run finishes or the page is
     * destroyed, so each retry builds a new instance.
     */
    private MirrorCalibrationS0 mirrorCalibrator;
    private ActionBar actionBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全屏
        Window window = getWindow();
        //设置亮屏
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        //强制屏幕方(横)向,
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        //隐藏掉标题栏
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // The layout must be set before initializeUiView looks up the surface view by id.
        setContentView(R.layout.activity_mirror_calibration);
        deviceSn = getIntent().getStringExtra("deviceSn");
        height = getIntent().getFloatExtra("height", 0f);

        initializeUiView();
        // The PC calibration tool reaches the mirror calibrator (its eyeController) over this link.
        ConnectionManager2.initUdp();
        ConnectionManager2.start();
        startMirrorCalibration(false);
    }

    private void initializeUiView() {
        calibrator = (ASAdjustmentView) findViewById(R.id.mirrorCalibrationSurface);
        // Default settings load first, and the calls below then override face detection, enhanced
        // 3D and the adjust mode.
        calibrator.load(ASAdjustmentView.DEFAULT_SETTINGS);
        //不使用人脸检测
        calibrator.useFaceDetection(false);
        calibrator.setEnhanced3DMode(true);
        calibrator.setMode(ASAdjustmentView.AdjustMode.Picture);
        if (height != 0) {
            calibrator.setMirrorCalibDist(height);
        }

        calibrator.setOnTouchListener(new OnDoubleClickListener(new OnDoubleClickListener.MyClickCallBack() {
            @Override
            public void oneClick() {

            }

            @Override
            public void doubleClick() {
                // Null-checked because the calibrator is null between a finished run and a retry.
                if (mirrorCalibrator != null) {
                    mirrorCalibrator.stop();
                }
                ToastUtil.showShortTimeMsg(getString(R.string.exit));
                finish();
            }
        }));

    }

    @Override
    public void onResume() {
        super.onResume();
        if (calibrator != null)
            calibrator.onResume();
    }

    @Override
    protected void onPause() {
        if (calibrator != null) {
            calibrator.onPause();
        }
        super.onPause();
    }

    private void startMirrorCalibration(boolean stereo) {
        // Each run decodes the bitmap again and gives it to the view before the calibrator is
        // created or started.
        Bitmap calibBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.uc3_sbs_green_red);
        calibrator.setBitmap(calibBitmap);
        if (mirrorCalibrator == null) {
            mirrorCalibrator = new MirrorCalibrationS0(getBaseContext(), calibrator);
        }

        // The listener stops the calibrator and drops it, then posts the result to the main-thread
        // handler. That way the toasts, dialog and finish in showAutoResutl run on the main thread
        // whatever thread reports the result.
        mirrorCalibrator.setOnFinishedListener(result -> {
            //判断软件校准结果
            if (null != mirrorCalibrator) {
                mirrorCalibrator.stop();
            }
            mirrorCalibrator = null;
            AppE3D.mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    showAutoResutl(result);
                }
            });
        });

        mirrorCalibrator.start();
    }

    private void showAutoResutl(int result) {
        // 验证，并保存文件
        if (result == 1) {
            // Only result 1 saves. It passes region 0 from the view, true, and whether the screen
            // is currently landscape.
            E3DParamsManage.saveCalibrationFile(calibrator.get_region_info(0),true, ScreenUtils.isLandscapeOrientation(this));

            ToastUtil.showLongTimeMsg(getString(R.string.jiaozhun_success));
            //返回上一级
            finish();
            AppE3D.mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);
        } else {
            // If a retry dialog is already showing, the method returns without building another
            // one or changing its message.
            if (autoCaliBrationDialog == null || !autoCaliBrationDialog.isShow()) {
                autoCaliBrationDialog = new E3DAutoCaliBrationDialog(this, new E3DAutoCaliBrationDialog.ClickListener() {
                    @Override
                    public void onOKClick(E3DAutoCaliBrationDialog dialog) {
                        startMirrorCalibration(false);
                    }

                    @Override
                    public void onCancelClick(E3DAutoCaliBrationDialog dialog) {
                        finish();
                    }
                });
                autoCaliBrationDialog.show();
            } else {
                return;
            }

            String message;
            String success = getString(R.string.jiaozhun_success);
            String error = getString(R.string.jiaozhun_fail);
            String noPrm = getString(R.string.jiaozhun_no_param);
            // This branch only runs for results other than 1, so the message is always failure
            // text. For -5 it is the fail text, ": " and the no-parameter text; for -2 it is the
            // fail text followed by ": -2".
            if (result == 1) {
                message = success;
            } else {
                message = error + ": " + (result == -5 ? noPrm : result);
            }
            autoCaliBrationDialog.refreshData(message);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any running calibrator, releases the view, and closes the UDP link opened in
        // onCreate.
        super.onDestroy();
        if (mirrorCalibrator != null) {
            mirrorCalibrator.stop();
            mirrorCalibrator = null;
        }
        calibrator.release();
        ConnectionManager2.stop();
    }
}
