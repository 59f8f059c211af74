/*
 * Gates and starts the app-to-3D session. On each resume it rebuilds the rows of unmet
 * requirements, each row with its own fix action. start checks canStart and stops a session that
 * is already active. It then locks the orientation, tells the coordinator a grant is pending and
 * asks the system for a screen capture grant. A granted result passes the code and data to
 * ScreenCaptureService and sends this task to the back; a refusal reports the denial and restores
 * the orientation.
 */
package com.e3d.e3dplayer.appto3d;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.activity.AutoCalibrationStartActivity;
import com.e3d.e3dplayer.appto3d.capture.CaptureCapability;
import com.e3d.e3dplayer.appto3d.capture.ScreenCaptureService;
import com.e3d.e3dplayer.appto3d.permission.OrientationLock;
import com.e3d.e3dplayer.appto3d.permission.OverlayPermissions;
import com.e3d.e3dplayer.appto3d.session.OverlayCoordinator;
import com.e3d.e3dplayer.databinding.ActivityAppTo3dBinding;
import com.e3d.e3dplayer.databinding.ItemAppTo3dRequirementBinding;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;

/**
 * App to 3D launcher: lists what is still missing (OverlayPermissions.unmet), asks for the screen
 * capture grant and hands it to the capture service, which starts the overlay session. The
 * extra "e3d_auto_start" (from the floating ball's restart) asks again at once.
 */
public class AppTo3DActivity extends BaseActivity<ActivityAppTo3dBinding> {

    /**
     * Distinct request codes keep the capture-grant result apart from runtime-permission results
     * in the two result callbacks.
     */
    private static final int REQUEST_PROJECTION = 301;
    private static final int REQUEST_PERMISSION = 302;

    @Override
    protected void initView() {
        binding.ivBack.setOnClickListener(v -> finish());
        binding.btStart.setOnClickListener(v -> start());
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        autoStart(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        autoStart(intent);
    }

    private void autoStart(Intent intent) {
        if (intent != null && intent.getBooleanExtra("e3d_auto_start", false)) {
            // The extra is removed from this intent object, so a later read of the same intent
            // does not ask for the grant a second time.
            intent.removeExtra("e3d_auto_start");
            start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showRequirements();
    }

    private void showRequirements() {
        // The rows are cleared first because this runs on every resume and after every permission
        // result; without it, rows would pile up.
        binding.llRequirements.removeAllViews();
        for (OverlayPermissions.Requirement req : OverlayPermissions.unmet(this)) {
            ItemAppTo3dRequirementBinding item = ItemAppTo3dRequirementBinding.inflate(getLayoutInflater(), binding.llRequirements, true);
            item.tvTitle.setText(req.titleRes);
            item.tvDesc.setText(req.descRes);
            item.tvState.setText(R.string.media_app_to_3d_missing);
            // Requirements that are not actionable hide the action view, although a click listener
            // is still attached to it.
            item.tvAction.setVisibility(req.actionable ? View.VISIBLE : View.GONE);
            item.tvAction.setOnClickListener(v -> fix(req));
        }
    }

    private void fix(OverlayPermissions.Requirement req) {
        if (req == OverlayPermissions.Requirement.CAMERA) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION);
        } else if (req == OverlayPermissions.Requirement.NOTIFICATION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_PERMISSION);
        } else if (req == OverlayPermissions.Requirement.CALIBRATION) {
            startActivity(new Intent(this, AutoCalibrationStartActivity.class));
        } else {
            Intent intent = OverlayPermissions.settingsIntent(this, req);
            // The intent is started only when some activity resolves it, so a missing settings
            // screen makes the tap do nothing instead of throwing ActivityNotFoundException.
            if (intent != null && intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The rows are rebuilt whatever the request code or outcome, so a granted permission drops
        // out of the list at once.
        showRequirements();
    }

    private void start() {
        if (!OverlayPermissions.canStart(this)) {
            showRequirements();
            // This relies on unmet returning at least one entry whenever canStart is false, since
            // the toast names the first one.
            ToastUtil.showShortTimeMsg(getString(R.string.media_app_to_3d_missing) + ": "
                    + getString(OverlayPermissions.unmet(this).get(0).titleRes));
            return;
        }
        OverlayCoordinator coordinator = OverlayCoordinator.get();
        if (coordinator.session().isActive()) {
            // A restart: the old grant is given up before asking for a new one.
            coordinator.stopEverything();
        }
        // The orientation is locked before the system dialog appears; the denial branch below and
        // the capture service's destruction restore it.
        OrientationLock.lock(this);
        coordinator.onPermissionRequested();
        startActivityForResult(CaptureCapability.manager(this).createScreenCaptureIntent(), REQUEST_PROJECTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PROJECTION) {
            return;
        }
        // Both a RESULT_OK code and non-null grant data are needed, since the service turns
        // exactly these two into the projection.
        if (resultCode == RESULT_OK && data != null) {
            Intent service = new Intent(this, ScreenCaptureService.class)
                    .putExtra(ScreenCaptureService.EXTRA_RESULT_CODE, resultCode)
                    .putExtra(ScreenCaptureService.EXTRA_RESULT_DATA, data);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8, a service that is to call startForeground must be started with
                // startForegroundService.
                startForegroundService(service);
            } else {
                startService(service);
            }
            // The user now opens the app to watch.
            moveTaskToBack(true);
        } else {
            OverlayCoordinator.get().onPermissionDenied();
            OrientationLock.restore(this);
        }
    }

    @Override
    protected void onEventBus(EventModel event) {

    }
}
