/*
 * Shows an accessibility-overlay playback window hosting an ASPlaybackView, with a floating ball
 * window above it, and runs the exit sequence that leaves the target app. attachStage builds the
 * playback view and hands its Surface to the Callback once it is valid. Configuration, display and
 * inset changes all go through scheduleStageLayout, which merges them into one delayed
 * syncStageLayout that rebuilds the geometry from window metrics and the capture size.
 * closeTargetAndReturn bumps exitGeneration and runs timed back actions on mainHandler until
 * TargetAppExitPolicy says stop. destroy sets destroyed and bumps exitGeneration so that runnables
 * already posted do nothing.
 */
package com.e3d.e3dplayer.appto3d.overlay;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.appto3d.AppTo3DActivity;
import com.e3d.e3dplayer.appto3d.engine.PlaybackViewConfigurator;
import com.e3d.e3dplayer.appto3d.session.OverlaySession;
import com.e3d.e3dplayer.device.YeJingGuangShanUtils;
import com.ixlavio.qas.ASPlaybackView;

/**
 * 封装所有叠加层窗口的创建与销毁。
 *
 * 窗口 1 —— 播放画面窗口：全屏、半透明、不可聚焦、不可触摸，内嵌 ASPlaybackView。
 * 窗口 2 —— 悬浮球窗口，放在播放画面之上。
 */
public final class OverlayHost {

    private static final String TAG = "e3d.OverlayHost";

    /**
     * Implemented by the owner; foregroundPackage is read again before every exit step to decide
     * whether another back action is still needed.
     */
    public interface Callback {
        /** 新 Surface 就绪。 */
        void onStageSurfaceReady(Surface surface, int generation);

        void onModeToggled(OverlaySession.Mode newMode);

        void onExitRequested();

        String foregroundPackage();
    }

    private final AccessibilityService service;
    private final WindowManager windowManager;
    private final DisplayManager displayManager;
    /**
     * Bound to the main looper, so surface callbacks, layout syncs and exit steps run on the main
     * thread wherever they are posted from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Callback callback;
    private final int displayId;

    private FrameLayout stageContainer;
    private ASPlaybackView stageView;
    private FloatingBallView ballView;
    /**
     * Last positive capture size from onCaptureSizeChanged. It stays zero until then and is passed
     * as-is to OverlayGeometry.calculate and applyCaptureSize.
     */
    private int captureWidth;
    private int captureHeight;
    private boolean destroyed;
    /**
     * Token for the exit sequence: attachStage, closeTargetAndReturn and destroy all increment it,
     * and a posted closeTargetStep whose generation no longer matches stops.
     */
    private int exitGeneration;
    /**
     * True while syncStageLayoutRunnable is pending, so a burst of change events produces a single
     * layout pass.
     */
    private boolean stageLayoutScheduled;

    private final Runnable syncStageLayoutRunnable = () -> {
        // Cleared before syncing, so a change noticed during the sync can schedule another pass.
        stageLayoutScheduled = false;
        syncStageLayout();
    };

    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override public void onDisplayAdded(int idx) {}
        @Override public void onDisplayRemoved(int idx) {}
        @Override public void onDisplayChanged(int idx) {
            // Only the display this host was created on counts; changes on other displays are
            // ignored.
            if (idx == displayId) {
                scheduleStageLayout();
            }
        }
    };

    public OverlayHost(AccessibilityService service, Callback callback) {
        this.service = service;
        this.callback = callback;
        this.windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        this.displayManager = (DisplayManager) service.getSystemService(Context.DISPLAY_SERVICE);
        this.displayId = windowManager.getDefaultDisplay().getDisplayId();
        // configCallback and displayListener are already set here because all field initializers
        // run before the constructor body, even those declared below it. Seeding lastOrientation
        // keeps the first configuration change from looking like a rotation.
        this.lastOrientation = service.getResources().getConfiguration().orientation;
        service.registerComponentCallbacks(configCallback);
        if (displayManager != null) {
            displayManager.registerDisplayListener(displayListener, mainHandler);
        }
    }

    private boolean threeDEnabled = true;
    private int lastOrientation = Configuration.ORIENTATION_UNDEFINED;

    private final ComponentCallbacks configCallback = new ComponentCallbacks() {
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            // Read before lastOrientation is updated. Any configuration change reschedules layout,
            // but the SDK orientation calls run only on a real rotation.
            final boolean orientationChanged = newConfig.orientation != lastOrientation;
            scheduleStageLayout();
            if (orientationChanged) {
                Log.i(TAG, "屏幕方向变化：" + lastOrientation + " -> " + newConfig.orientation);
                lastOrientation = newConfig.orientation;
                if (stageView != null) {
                    // Orientation params are applied first, then the SDK is notified, then the
                    // camera rotation update is scheduled.
                    PlaybackViewConfigurator.applyOrientationParams(stageView, service);
                    // 通知 SDK 配置已变化
                    try {
                        stageView.onConfigurationChanged(newConfig);
                    } catch (Throwable t) {
                        Log.w(TAG, "通知 SDK 配置变化失败", t);
                    }
                    PlaybackViewConfigurator.scheduleCameraRotationUpdate(stageView);
                }
                if (ballView != null) {
                    ballView.onScreenConfigChanged();
                }
            }
        }
        @Override public void onLowMemory() {}
    };

    // ───── 窗口 1：播放画面 ─────

    public void attachStage(final int generation) {
        // A repeat attach is ignored, even with a different generation.
        if (stageView != null) {
            Log.w(TAG, "层1 已存在，忽略重复 attach");
            return;
        }
        // Attaching a new stage invalidates any exit sequence still posted.
        exitGeneration++;

        final ASPlaybackView view = new ASPlaybackView(service);
        view.setZOrderOnTop(true);
        view.setASPlaybackListener(surface -> {
            mainHandler.post(() -> {
                // Drops callbacks that arrive after destroy, from a view that has been detached or
                // replaced, or with a null or invalid surface.
                if (destroyed || stageView != view || surface == null || !surface.isValid()) {
                    return;
                }
                Log.i(TAG, "层1 Surface 就绪，generation=" + generation);
                // Capture size and 3D mode are reapplied on every new surface, so values set
                // before the surface existed take effect.
                PlaybackViewConfigurator.applyCaptureSize(view, captureWidth, captureHeight);
                view.set3DMode(threeDEnabled);
                callback.onStageSurfaceReady(surface, generation);
            });
        });

        PlaybackViewConfigurator.loadCalibrationParams(view);
        PlaybackViewConfigurator.configureForOverlay(view, true);

        stageView = view;

        final FrameLayout container = new FrameLayout(service);
        // stageContainer is still null here, so readStageGeometry takes its insets from the
        // maximum window metrics.
        final OverlayGeometry geometry = readStageGeometry();
        container.addView(view, buildStageViewParams(geometry));
        // Insets are returned unchanged; the listener only triggers a re-layout once the attached
        // window receives real insets.
        container.setOnApplyWindowInsetsListener((v, insets) -> {
            scheduleStageLayout();
            return insets;
        });
        stageContainer = container;

        try {
            windowManager.addView(container, buildStageParams(geometry));
            view.onResume();
            // Layout is recomputed once the window is attached, this time with the container's
            // live root insets.
            scheduleStageLayout();
        } catch (Throwable t) {
            // The fields are cleared so that a later attachStage is not blocked by the stageView
            // check.
            stageView = null;
            stageContainer = null;
            Log.e(TAG, "添加层1 失败", t);
            releaseStageView(view);
            if (container.getParent() != null) {
                try {
                    windowManager.removeViewImmediate(container);
                } catch (Throwable removeError) {
                    Log.w(TAG, "移除层1 失败", removeError);
                }
            }
        }
    }

    public void detachStage() {
        // Pending syncs are cancelled and the flag cleared, so a later attach can schedule again.
        mainHandler.removeCallbacks(syncStageLayoutRunnable);
        stageLayoutScheduled = false;
        final ASPlaybackView view = stageView;
        if (view == null) {
            return;
        }
        final FrameLayout container = stageContainer;
        // Fields are nulled before release, so the stageView != view guard rejects any late
        // surface callback.
        stageView = null;
        stageContainer = null;

        releaseStageView(view);
        if (container != null) {
            try {
                container.setOnApplyWindowInsetsListener(null);
                container.removeAllViews();
                windowManager.removeViewImmediate(container);
            } catch (Throwable t) {
                Log.w(TAG, "移除层1 失败", t);
            }
        }
    }

    private void releaseStageView(ASPlaybackView view) {
        try {
            // Face detection is turned off, then the view is paused, then released. A failure
            // skips the remaining steps and is only logged.
            view.useFaceDetection(false);
            view.onPause();
            view.release();
        } catch (Throwable t) {
            Log.w(TAG, "释放 ASPlaybackView 失败", t);
        }
    }

    // ───── 控制 ─────

    public void setThreeDMode(boolean enabled) {
        threeDEnabled = enabled;
        if (stageView != null) {
            Log.i(TAG, "交织开关：" + enabled);
            stageView.set3DMode(enabled);
        }
        // Runs even when no stage view exists.
        YeJingGuangShanUtils.control(service, enabled);
    }

    public void onCaptureSizeChanged(int width, int height) {
        // Non-positive sizes are ignored, keeping the previous capture size.
        if (width <= 0 || height <= 0) return;
        captureWidth = width;
        captureHeight = height;
        final ASPlaybackView view = stageView;
        if (view != null) {
            PlaybackViewConfigurator.applyCaptureSize(view, width, height);
            scheduleStageLayout();
        }
    }

    private void scheduleStageLayout() {
        if (destroyed || stageContainer == null || stageLayoutScheduled) {
            return;
        }
        stageLayoutScheduled = true;
        // Events within the 32 ms window share one sync.
        mainHandler.postDelayed(syncStageLayoutRunnable, 32);
    }

    private void syncStageLayout() {
        if (destroyed || stageView == null || stageContainer == null) {
            return;
        }
        final OverlayGeometry target = readStageGeometry();
        final FrameLayout.LayoutParams viewLp = (FrameLayout.LayoutParams) stageView.getLayoutParams();
        // Only height and top margin are compared, because buildStageViewParams always sets width
        // to MATCH_PARENT.
        final boolean viewChanged = viewLp.height != target.surfaceHeight
                || viewLp.topMargin != target.surfaceTop;
        if (viewChanged) {
            stageView.setLayoutParams(buildStageViewParams(target));
        }
        if (!(stageContainer.getLayoutParams() instanceof WindowManager.LayoutParams)) {
            return;
        }
        final WindowManager.LayoutParams lp = (WindowManager.LayoutParams) stageContainer.getLayoutParams();
        // applyStageBounds always sets x to 0, so a nonzero x also counts as a change.
        final boolean windowChanged = lp.x != 0
                || lp.y != target.windowTop
                || lp.width != target.windowWidth
                || lp.height != target.windowHeight;
        if (windowChanged) {
            // copyFrom keeps type, flags, gravity and cutout mode; only the bounds are overwritten
            // by applyStageBounds.
            final WindowManager.LayoutParams next = new WindowManager.LayoutParams();
            next.copyFrom(lp);
            applyStageBounds(next, target);
            try {
                windowManager.updateViewLayout(stageContainer, next);
            } catch (RuntimeException e) {
                Log.w(TAG, "更新叠加窗口尺寸失败", e);
            }
        }
        if (windowChanged || viewChanged) {
            Log.i(TAG, "叠加布局同步: 窗口=" + target.windowWidth + "x" + target.windowHeight
                    + " y=" + target.windowTop
                    + " Surface高=" + target.surfaceHeight + " top=" + target.surfaceTop
                    + " 捕获=" + captureWidth + "x" + captureHeight);
        }
    }

    private OverlayGeometry readStageGeometry() {
        try {
            final WindowMetrics metrics = windowManager.getMaximumWindowMetrics();
            final Rect bounds = metrics.getBounds();
            final WindowInsets metricsInsets = metrics.getWindowInsets();
            // Visibility comes from the live root insets when available, while sizes come from the
            // metrics insets ignoring visibility. A hidden bar therefore contributes 0, and a
            // visible bar contributes its full size.
            WindowInsets snapshotInsets = stageContainer != null
                    ? stageContainer.getRootWindowInsets()
                    : null;
            if (snapshotInsets == null) {
                snapshotInsets = metricsInsets;
            }

            Insets statusTop = Insets.NONE;
            Insets systemBottom = Insets.NONE;
            if (snapshotInsets.isVisible(WindowInsets.Type.statusBars())) {
                statusTop = metricsInsets.getInsetsIgnoringVisibility(
                        WindowInsets.Type.statusBars());
            }
            if (snapshotInsets.isVisible(WindowInsets.Type.navigationBars())) {
                systemBottom = metricsInsets.getInsetsIgnoringVisibility(
                        WindowInsets.Type.navigationBars());
            }

            return OverlayGeometry.calculate(
                    bounds.width(),
                    bounds.height(),
                    Math.max(statusTop.top, systemBottom.top),
                    Math.max(statusTop.bottom, systemBottom.bottom),
                    captureWidth,
                    captureHeight);
        } catch (Throwable t) {
            // Any failure, including these window-metrics APIs being unavailable, falls back to
            // the display size with zero insets.
            Log.w(TAG, "读取叠加窗口布局失败，退回屏幕尺寸", t);
            final DisplayMetrics dm = service.getResources().getDisplayMetrics();
            return OverlayGeometry.calculate(
                    dm.widthPixels,
                    dm.heightPixels,
                    0,
                    0,
                    captureWidth,
                    captureHeight);
        }
    }

    private FrameLayout.LayoutParams buildStageViewParams(OverlayGeometry geometry) {
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                geometry.surfaceHeight);
        params.topMargin = geometry.surfaceTop;
        return params;
    }

    private WindowManager.LayoutParams buildStageParams(OverlayGeometry geometry) {
        // Not focusable and not touchable, so input goes to the app underneath. The initial
        // MATCH_PARENT size is replaced by applyStageBounds.
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // The cutout mode, the layout flags and setFitInsetsTypes(0) keep the system from shifting
        // the window, so y equals windowTop exactly.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        lp.setFitInsetsTypes(0);
        // With TOP|START gravity, x and y are offsets from the top-left corner.
        lp.gravity = Gravity.TOP | Gravity.START;
        applyStageBounds(lp, geometry);
        return lp;
    }

    private void applyStageBounds(
            WindowManager.LayoutParams lp,
            OverlayGeometry geometry) {
        lp.x = 0;
        lp.y = geometry.windowTop;
        lp.width = geometry.windowWidth;
        lp.height = geometry.windowHeight;
    }

    // ───── 窗口 2：悬浮球 ─────

    public void attachBall() {
        if (ballView != null) {
            return;
        }
        final FloatingBallView view = new FloatingBallView(service);
        view.setListener(new FloatingBallView.Listener() {
            @Override public void onModeToggled(OverlaySession.Mode newMode) {
                callback.onModeToggled(newMode);
            }
            @Override public void onRestartRequested() {
                restartProjection();
            }
            @Override public void onExitRequested() {
                callback.onExitRequested();
            }
            @Override public void onWindowParamsChanged(WindowManager.LayoutParams params, View v) {
                try {
                    windowManager.updateViewLayout(v, params);
                } catch (Throwable t) {
                    Log.w(TAG, "更新悬浮球位置失败", t);
                }
            }
        });
        // addView can throw here; ballView is assigned only after it succeeds.
        windowManager.addView(view, view.buildInitialParams());
        ballView = view;
    }

    /** Remove and re-add the ball so it stays above the other overlay windows. */
    public void raiseBall() {
        final FloatingBallView view = ballView;
        if (view == null) return;
        // The current params are reused so the ball keeps its position while its window is
        // re-added.
        final WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        try {
            windowManager.removeViewImmediate(view);
            windowManager.addView(view, lp);
            view.onScreenConfigChanged();
        } catch (Throwable t) {
            Log.w(TAG, "抬高悬浮面板失败", t);
            // If the ball has lost its window, the reference is dropped so attachBall can create a
            // new one.
            if (!view.isAttachedToWindow()) {
                ballView = null;
            }
        }
    }

    public void detachBall() {
        final FloatingBallView view = ballView;
        if (view == null) return;
        // The reference is cleared before removal, so a failed removal leaves no stale ball.
        ballView = null;
        view.cancelPendingHide();
        try {
            windowManager.removeViewImmediate(view);
        } catch (Throwable t) {
            Log.w(TAG, "移除悬浮球失败", t);
        }
    }

    // ───── 悬浮球 UI 状态 ─────

    public void renderSessionState(OverlaySession.State state,
                                   OverlaySession.Mode mode,
                                   boolean stretchMode,
                                   boolean threeDEnabled) {
        final FloatingBallView view = ballView;
        if (view != null) {
            view.render(state, mode, stretchMode, threeDEnabled);
        }
    }

    public void notifyTargetStale() {
        // Bring the ball to the top and highlight it for a restart
        raiseBall();
        // Read again after raiseBall, which may have set ballView to null.
        final FloatingBallView view = ballView;
        if (view != null) {
            view.highlightForRestart();
        }
        try {
            Toast.makeText(service,
                    R.string.e3d_target_restarted, Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            Log.w(TAG, "提示目标已重开失败", t);
        }
    }

    // ───── 投影控制 ─────

    public void restartProjection() {
        try {
            final Intent intent = new Intent(service, AppTo3DActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // This extra is the only difference from bringAppToFront, which sends the same intent
            // without it.
            intent.putExtra("e3d_auto_start", true);
            service.startActivity(intent);
        } catch (Throwable t) {
            Log.w(TAG, "重新开启失败", t);
        }
    }

    public void bringAppToFront() {
        try {
            final Intent intent = new Intent(service, AppTo3DActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            service.startActivity(intent);
        } catch (Throwable t) {
            Log.w(TAG, "回到叠加应用失败", t);
        }
    }

    public boolean isPlayerPackage(String pkg) {
        // True only for this app's own package; a null pkg gives false.
        return service.getPackageName().equals(pkg);
    }

    /** 退出时尝试关闭/返回目标应用，最后回到本应用。 */
    public void closeTargetAndReturn(String targetPackage) {
        // The new generation stops any earlier exit sequence still waiting on the handler.
        final int generation = exitGeneration + 1;
        exitGeneration = generation;
        // supportsTarget returns false for null, so the equals call cannot hit null. The target is
        // relaunched only when it is supported and not already in the foreground.
        if (TargetAppExitPolicy.supportsTarget(targetPackage)
                && !targetPackage.equals(callback.foregroundPackage())) {
            final Intent targetIntent =
                    service.getPackageManager().getLaunchIntentForPackage(targetPackage);
            if (targetIntent != null) {
                try {
                    targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.startActivity(targetIntent);
                    // Waits 600 ms for the relaunched target to come forward before the first back
                    // step.
                    mainHandler.postDelayed(
                            () -> closeTargetStep(targetPackage, generation, 0),
                            600);
                    return;
                } catch (RuntimeException e) {
                    Log.w(TAG, "恢复目标播放页以退出失败", e);
                }
            }
        }
        // Reached when the target is unsupported or already in the foreground, has no launch
        // intent, or failed to start; back steps then begin at once.
        closeTargetStep(targetPackage, generation, 0);
    }

    private void closeTargetStep(String targetPackage, int generation, int step) {
        if (destroyed || generation != exitGeneration) {
            return;
        }
        // For example, while the target stays in the foreground, steps 0 to 3 each send BACK and
        // retry after 450 ms. At step 4, or once the foreground package changes, or if BACK is
        // refused, control falls through to bringAppToFront.
        if (TargetAppExitPolicy.shouldNavigateBack(
                targetPackage,
                callback.foregroundPackage(),
                step)) {
            Log.i(TAG, "退出目标播放页: target=" + targetPackage + " step=" + (step + 1));
            if (service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK)) {
                mainHandler.postDelayed(
                        () -> closeTargetStep(targetPackage, generation, step + 1),
                        450);
                return;
            }
        }
        bringAppToFront();
    }

    // ───── 清理 ─────

    public void destroy() {
        // Set first so that queued runnables and listener callbacks do nothing during teardown.
        destroyed = true;
        exitGeneration++;
        mainHandler.removeCallbacks(syncStageLayoutRunnable);
        if (displayManager != null) {
            displayManager.unregisterDisplayListener(displayListener);
        }
        // Switched off regardless of threeDEnabled.
        YeJingGuangShanUtils.control(service, false);
        detachStage();
        detachBall();
        try {
            service.unregisterComponentCallbacks(configCallback);
        } catch (Throwable ignored) {
        }
    }
}
