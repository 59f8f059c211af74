/*
 * Camera barcode scanner screen that hands the first accepted decode back to its caller.
 * initCameraScan reads the intent's type extra to pick the title and lens, then configures the
 * shared CameraScan. onResume and onPause start and stop the camera and analysis, and
 * createAnalyzer supplies a multi-code decoder limited to the centre area. Each decode reaches
 * onScanResultCallback, which pauses analysis and then either rejects empty text (or, for type 0,
 * non-http text) and resumes, or returns the text in a "content" extra with RESULT_OK and
 * finishes. onClickXuanz swaps between lens 1 and 0 at runtime, and getSizeInDp gives the screen
 * adapter its design width.
 */
package com.e3d.e3dplayer.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.google.zxing.Result;
import com.pelvevik.base.utitls.LogUtil;
import com.pelvevik.base.utitls.SizeUtils;
import com.king.camera.scan.AnalyzeResult;
import com.king.camera.scan.CameraScan;
import com.king.camera.scan.analyze.Analyzer;
import com.king.camera.scan.config.CameraConfigFactory;
import com.king.zxing.BarcodeCameraScanActivity;
import com.king.zxing.DecodeConfig;
import com.king.zxing.DecodeFormatManager;
import com.king.zxing.analyze.MultiFormatAnalyzer;

import me.jessyan.autosize.internal.CustomAdapt;

import org.greenrobot.eventbus.EventBus;

public class QRCodeScanActivity extends BarcodeCameraScanActivity implements CustomAdapt {

    /**
     * Kept so onResume, onPause and onClickXuanz can reach the scanner. It is only assigned in
     * initCameraScan, so those methods rely on that having run first.
     */
    private CameraScan cameraScan;

    @Override
    public void initCameraScan(CameraScan cameraScan) {
        this.cameraScan = cameraScan;
        super.initCameraScan(cameraScan);
        TextView tvTitle = findViewById(R.id.tv_title);


        // Type 0 and type 1 both choose lens 1. Any other type leaves lens at its field default of
        // 0 and leaves the title untouched.
        type = getIntent().getIntExtra("type", 0);
        if (type == 0) {
            tvTitle.setText(getResources().getString(R.string.plase_scan_input_wangc));
            lens = 1;
        }
        if (type == 1) {
            tvTitle.setText(getResources().getString(R.string.plase_scan_input_chanpin_mopianma));
            lens = 1;
        }

        // Seeds the toggle state from the opening lens, so the first press in onClickXuanz picks
        // the other one.
        isBACKCamera = lens == 1;
        // Scan results are routed back to onScanResultCallback on this activity, and analysis is
        // on from the start.
        cameraScan.setPlayBeep(true)
                .setVibrate(true)
                .setCameraConfig(CameraConfigFactory.createDefaultCameraConfig(this, lens))
                .setNeedTouchZoom(true)
                .setDarkLightLux(45f)
                .setBrightLightLux(100f)
                .setOnScanResultCallback(this)
                .setAnalyzeImage(true);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarting the camera and re-enabling analysis undoes onPause. Returning to the screen
        // therefore scans again, even after a result callback had paused analysis.
        cameraScan.startCamera();
        getCameraScan().setAnalyzeImage(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera when the screen leaves the foreground. Analysis is switched off too,
        // so no callback arrives while paused.
        cameraScan.stopCamera();
        getCameraScan().setAnalyzeImage(false);
    }


    @Override
    public Analyzer createAnalyzer() {
        /*返回一个解码分析器，屏蔽父类扫码策略*/
        DecodeConfig config = new DecodeConfig();
        config.setHints(DecodeFormatManager.ALL_HINTS)
                .setFullAreaScan(false) //只在识别区域内扫描
                .setSupportLuminanceInvertMultiDecode(true) //多码识别时支持反色码
                .setSupportVerticalCodeMultiDecode(true)  //多码识别时支持垂直方向的条码
                .setSupportLuminanceInvert(true)  //支持反色码
                .setMultiDecode(true)  //开启多码识别
                /* 识别区域比例 */
                .setAreaRectRatio(0.8f)
               /* 识别区域垂直方向偏移量 */
                .setAreaRectVerticalOffset(0)
                /* 识别区域水平方向偏移量 */
                .setAreaRectHorizontalOffset(0);


        return new MultiFormatAnalyzer(config);
    }

    public void onBackClick(View view) {
        this.finish();

    }


    private boolean isBACKCamera;

    /**
     * isBACKCamera starts matching the opening lens, so the first press selects the other lens. Each press flips between lens
     * 1 and 0 and restarts the camera with the new config.
     */
    public void onClickXuanz(View view) {
        int lens;

        if (isBACKCamera) {
            lens = 0;
            isBACKCamera = false;
        } else {
            lens = 1;
            isBACKCamera = true;
        }
        cameraScan.setCameraConfig(CameraConfigFactory.createDefaultCameraConfig(this, lens));
        cameraScan.startCamera();
    }


    @Override
    public void onScanResultCallback(AnalyzeResult<Result> result) {

        /*暂停分析，避免重复回调*/
        getCameraScan().setAnalyzeImage(false);

        // The text of the decoded result. An empty string is treated as a failed scan.
        String content = result.getResult().getText();
        LogUtil.e("scan======content======" + content);
        if (TextUtils.isEmpty(content)) {
            ToastUtil.showLongTimeMsg(getResources().getString(R.string.qr_scan_eerror));
            // Analysis is resumed after each rejection so the user can keep scanning without
            // reopening the screen.
            getCameraScan().setAnalyzeImage(true);
            return;
        }


        // Only type 0 filters the content. The check is a plain prefix match, so text beginning
        // with "https" also passes.
        if (type == 0) {
            /*只接受 http 开头的内容*/
            if (!content.startsWith("http")) {
                ToastUtil.showShortTimeMsg(getResources().getString(R.string.qr_scan_eerror));
                getCameraScan().setAnalyzeImage(true);
                return;
            }


            Intent intent = new Intent();
            intent.putExtra("content", content);
            // -1 equals Activity.RESULT_OK. The caller reads the text from the "content" extra.
            setResult(-1, intent);
            this.finish();
        }

        // Type 1 accepts any non-empty text. For a type other than 0 or 1 neither branch runs, so
        // analysis stays paused and the screen stays open.
        if (type == 1) {
            Intent intent = new Intent();
            intent.putExtra("content", content);
            setResult(-1, intent);
            this.finish();
        }


    }

    /**
     * type comes from the intent extra. lens is the opening camera choice, while onClickXuanz uses
     * its own local lens.
     */
    private int type, lens;



    @Override
    public boolean isBaseOnWidth() {
        return true;
    }

    @Override
    public float getSizeInDp() {
        // Design width in dp. Up to 700 dp in landscape or 500 dp in portrait, the screen width in
        // dp is returned as is; past that, a scaled value is used. For example, a landscape screen
        // 1920 px wide at density 2 is 960 dp, giving 540 × (1.5 + 0.4 × 260 / 464) ≈ 931. A
        // portrait screen 1080 px wide at density 2 is 540 dp, giving 540 × (1.3 + 0.3 × 40 / 300)
        // ≈ 724.
        float density = getResources().getDisplayMetrics().density;
        int screenWidth = SizeUtils.getScreenWidth(this);
        int screenHeight = SizeUtils.getScreenHeight(this);
        boolean isLandscape = screenWidth > screenHeight;
        float screenResolution = screenWidth / density;
        if (isLandscape) {
            float maxWidth = 700.0F;
            if (screenResolution > maxWidth) {
                return (float) 540 * (1.5F + 0.39999998F * (screenResolution - maxWidth) / 464.0F);
            }
        } else {
            float maxWidth = 500.0F;
            if (screenResolution > maxWidth) {
                return  (float) 540 * (1.3F + 0.30000007F * (screenResolution - maxWidth) / (800.0F - maxWidth));
            }
        }

        return screenResolution;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_qr_scan;
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The isRegistered guard means unregister is only called for an object EventBus currently
        // holds.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }


    }



}
