/*
 * Runs an overlay window holding a draggable ball that shows the playback mode and expands into a
 * control panel. buildInitialParams creates the WindowManager.LayoutParams that every later
 * positioning method changes in place. Each change is handed to the listener through
 * onWindowParamsChanged, and most positioning methods return early until both the params and a
 * listener exist. Touches on the ball and on the panel header share the down and drag fields.
 * After a drag the ball snaps to the nearer side edge, and after 3 seconds idle it slides half
 * off-screen. render copies session state into the labels and buttons, and taps are passed to
 * listener callbacks.
 */
package com.e3d.e3dplayer.appto3d.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.appto3d.session.OverlaySession;

/**
 * Floating control ball shown above the foreground app.
 * <p>
 * The ball shows the current playback mode. Tapping it expands a control
 * panel where the viewer can toggle between 3D/2D playback mode. When the
 * target is stale, the ball switches to a restart state that asks the
 * listener to bring the target back.
 * </p>
 */
public final class FloatingBallView extends FrameLayout {

    /**
     * Every position change in this class goes through onWindowParamsChanged, always with the same
     * params object that buildInitialParams returned and with this view.
     */
    public interface Listener {
        void onModeToggled(OverlaySession.Mode newMode);

        void onExitRequested();

        /** Called when the user asks to bring the stale target back. */
        void onRestartRequested();

        void onWindowParamsChanged(WindowManager.LayoutParams params, View view);
    }

    /**
     * Time from scheduleHide until hideToEdge runs; the timer restarts on every reschedule.
     */
    private static final long IDLE_HIDE_DELAY_MS = 3_000L;
    /** Fraction of the ball left visible when peeking at the edge. */
    private static final float PEEK_RATIO = 0.5f;

    private LinearLayout panel;
    private TextView panelStatus;
    private Button btnMode;
    private TextView ballLabel;
    private Button btnRestart;

    private Listener listener;
    private WindowManager.LayoutParams windowParams;

    /**
     * Last mode given to render; the mode button asks for the opposite of it and never changes it
     * itself.
     */
    private OverlaySession.Mode mode = OverlaySession.Mode.THREE_D;
    private boolean targetStale;
    /**
     * Bound to the main looper so hideToEdge runs on the UI thread.
     */
    private final Handler idleHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideRunnable = this::hideToEdge;

    /**
     * Set once a gesture moves beyond touchSlop and kept until ACTION_UP or ACTION_CANCEL; both
     * touch handlers share it.
     */
    private boolean dragging;
    /**
     * True while the ball sits half off-screen; restoreFromEdge acts only when it is set.
     */
    private boolean peeking;
    /**
     * Raw screen coordinates at ACTION_DOWN; drag offsets are measured from them.
     */
    private int downRawX;
    private int downRawY;
    /**
     * Window position at ACTION_DOWN; adding the drag offset gives the new position.
     */
    private int downWindowX;
    private int downWindowY;
    /**
     * Ball position to return to when the panel collapses; it survives panel moves.
     */
    private int collapsedX;
    private int collapsedY;
    /**
     * Side the ball or panel is docked to; the panel and the peek offset both follow it.
     */
    private boolean snappedLeft;
    /**
     * Requested panel position before clamping; applyPanelPosition writes the clamped value back.
     */
    private int panelX;
    private int panelY;
    private final int touchSlop;

    public FloatingBallView(Context context) {
        // Wraps the context in the device default theme, which the inflated layout resolves its
        // styles against.
        super(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault));
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        LayoutInflater.from(getContext()).inflate(R.layout.e3d_floating_ball, this, true);
        bindViews();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void bindViews() {
        ballLabel = findViewById(R.id.e3dBall);
        panel = findViewById(R.id.e3dPanel);
        panelStatus = findViewById(R.id.e3dPanelStatus);
        btnMode = findViewById(R.id.e3dBtnMode);

        // Ball touches handle both tap and drag, so the ball has no separate click listener.
        ballLabel.setOnTouchListener(this::onBallTouch);

        btnMode.setOnClickListener(v -> {
            // Example: with mode THREE_D the button requests TWO_D; the label changes only when
            // render is called with the new mode.
            OverlaySession.Mode next = mode == OverlaySession.Mode.THREE_D
                    ? OverlaySession.Mode.TWO_D
                    : OverlaySession.Mode.THREE_D;
            if (listener != null) listener.onModeToggled(next);
        });
        findViewById(R.id.e3dBtnClose).setOnClickListener(v -> collapsePanel());
        btnRestart = findViewById(R.id.e3dBtnRestart);
        btnRestart.setOnClickListener(v -> {
            collapsePanel();
            if (listener != null) listener.onRestartRequested();
        });

        View panelHeader = findViewById(R.id.e3dPanelHeader);
        panelHeader.setOnTouchListener(this::onPanelHeaderTouch);

        findViewById(R.id.e3dBtnExit).setOnClickListener(v -> {
            if (listener != null) listener.onExitRequested();
        });

        // windowParams is still null here, so a hide firing now returns early; onAttachedToWindow
        // schedules again.
        scheduleHide();
    }

    private boolean onBallTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelHide();
                // Restoring first makes the drag start from the on-screen spot; restoreFromEdge
                // also updates downWindowX to that spot.
                restoreFromEdge();
                downRawX = (int) event.getRawX();
                downRawY = (int) event.getRawY();
                downWindowX = windowParams != null ? windowParams.x : 0;
                downWindowY = windowParams != null ? windowParams.y : 0;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                int dx = (int) event.getRawX() - downRawX;
                int dy = (int) event.getRawY() - downRawY;
                // Example with touchSlop 8: dx 5, dy 5 gives 7.07 and stays a tap; dx 6, dy 6
                // gives 8.49 and starts a drag.
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging && windowParams != null) {
                    // No clamping while dragging, so the ball can be pulled off-screen; snapToEdge
                    // clamps it on release.
                    windowParams.x = downWindowX + dx;
                    windowParams.y = downWindowY + dy;
                    // Tracks the drag so a later collapse returns here.
                    collapsedX = windowParams.x;
                    collapsedY = windowParams.y;
                    if (listener != null) listener.onWindowParamsChanged(windowParams, this);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    // When stale, a tap with a listener restarts without opening the panel.
                    // Without a listener, togglePanel is called but expandPanel returns early.
                    if (targetStale) {
                        // Directly restart when target is stale.
                        if (listener != null) {
                            listener.onRestartRequested();
                        } else {
                            togglePanel();
                        }
                    } else {
                        togglePanel();
                    }
                } else {
                    // Snaps only after a real drag; a tap leaves the position alone.
                    snapToEdge();
                    scheduleHide();
                }
                dragging = false;
                return true;
            // Cancel is treated like a drag end even if no drag began, so the ball is always
            // re-docked.
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                snapToEdge();
                scheduleHide();
                return true;
            default:
                return false;
        }
    }

    private void togglePanel() {
        if (panel.getVisibility() == View.VISIBLE) {
            collapsePanel();
        } else {
            expandPanel();
        }
    }

    private void expandPanel() {
        // Calling it while the panel is already open does nothing, so a second expand cannot
        // re-centre the panel.
        if (windowParams == null || listener == null || panel.getVisibility() == View.VISIBLE) return;
        cancelHide();
        // Hiding the ball switches onMeasure to the panel's size.
        ballLabel.setVisibility(View.GONE);
        panel.setVisibility(View.VISIBLE);
        requestLayout();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int maxWidth = panelWidthPx();
        // Opens on the ball's side. Example: screen 1080 and panel 600 on the right gives panelX
        // 480.
        panelX = snappedLeft ? 0 : dm.widthPixels - maxWidth;
        // Centres the panel on the ball. Example: collapsedY 1000, panel 300, ball 56 gives 1000 -
        // 150 + 28 = 878 before clamping.
        panelY = collapsedY - panelHeightPx() / 2 + ballSizePx() / 2;
        applyPanelPosition();
        // Re-apply clamp after measurement so the panel never opens past screen bottom.
        panel.post(this::applyPanelPosition);
    }

    private void collapsePanel() {
        if (windowParams == null || listener == null) return;
        panel.setVisibility(View.GONE);
        ballLabel.setVisibility(View.VISIBLE);
        ballLabel.setAlpha(1f);
        peeking = false;
        // snapToEdge picks the side from this restored x, so the ball returns to its own side even
        // if the panel was dragged across.
        windowParams.x = collapsedX;
        windowParams.y = collapsedY;
        listener.onWindowParamsChanged(windowParams, this);
        snapToEdge();
        scheduleHide();
    }

    /**
     * Moves the whole window while the panel is open, then docks the panel to the nearer side edge
     * on release.
     */
    private boolean onPanelHeaderTouch(View v, MotionEvent event) {
        if (windowParams == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = (int) event.getRawX();
                downRawY = (int) event.getRawY();
                downWindowX = windowParams.x;
                downWindowY = windowParams.y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                int dx = (int) event.getRawX() - downRawX;
                int dy = (int) event.getRawY() - downRawY;
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // applyPanelPosition clamps this to the screen on every move.
                    panelX = downWindowX + dx;
                    panelY = downWindowY + dy;
                    applyPanelPosition();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    int maxWidth = panelWidthPx();
                    // Side is chosen by the panel's centre. Example: width 1080, panel 600, panelX
                    // 300 gives centre 600, which is past 540, so it docks right at 480.
                    snappedLeft = panelX + maxWidth / 2 < dm.widthPixels / 2;
                    panelX = snappedLeft ? 0 : dm.widthPixels - maxWidth;
                    applyPanelPosition();
                }
                dragging = false;
                return true;
            default:
                return false;
        }
    }

    private void applyPanelPosition() {
        if (windowParams == null || listener == null || panel.getVisibility() != View.VISIBLE) return;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int maxWidth = panelWidthPx();
        int maxHeight = panelHeightPx();
        // panelWidthPx is at most the screen width minus 16dp, so the upper bound stays at or
        // above 0.
        windowParams.x = Math.max(0, Math.min(panelX, dm.widthPixels - maxWidth));
        // The inner max keeps the bound at 0 when the panel is taller than the screen, pinning it
        // to the top.
        windowParams.y = Math.max(0, Math.min(panelY, Math.max(0, dm.heightPixels - maxHeight)));
        // Writing back the clamped values keeps later drags and snaps starting from the real
        // window spot.
        panelX = windowParams.x;
        panelY = windowParams.y;
        listener.onWindowParamsChanged(windowParams, this);
    }

    private int panelWidthPx() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int max = getResources().getDimensionPixelSize(R.dimen.e3d_panel_width);
        // Keeps a 16dp gap. Example: density 2.625 gives 42px, so 1080 becomes 1038; max(1) keeps
        // the result positive on tiny screens.
        int screenLimited = dm.widthPixels - Math.round(16 * dm.density);
        return Math.max(1, Math.min(max, screenLimited));
    }

    /** Measures the panel at its fixed width, capped to the maximum panel height. */
    private int panelHeightPx() {
        int width = panelWidthPx();
        // Measuring here gives a fresh height before the next layout pass, capped by
        // panelMaxHeightPx.
        panel.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(panelMaxHeightPx(), MeasureSpec.AT_MOST));
        return panel.getMeasuredHeight();
    }

    /** Call when display size/density changes or device rotates. */
    public void onScreenConfigChanged() {
        // Lets onMeasure pick up the new screen size.
        requestLayout();
        if (panel.getVisibility() == View.VISIBLE) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int maxWidth = panelWidthPx();
            // Keeps the panel on its side for the new width; applyPanelPosition clamps y again.
            panelX = snappedLeft ? 0 : dm.widthPixels - maxWidth;
            applyPanelPosition();
        } else {
            snapToEdge();
            scheduleHide();
        }
    }

    private void snapToEdge() {
        if (windowParams == null || listener == null) return;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int ball = ballSizePx();
        // Side is chosen by the ball's centre. Example: width 1080, ball 56: x 500 gives 528 and
        // docks left at 0; x 520 gives 548 and docks right at 1024.
        snappedLeft = windowParams.x + ball / 2 < dm.widthPixels / 2;
        windowParams.x = snappedLeft ? 0 : dm.widthPixels - ball;
        windowParams.y = Math.max(0, Math.min(windowParams.y, dm.heightPixels - ball));
        collapsedX = windowParams.x;
        collapsedY = windowParams.y;
        // Snapping always ends a peek.
        peeking = false;
        ballLabel.setAlpha(1f);
        listener.onWindowParamsChanged(windowParams, this);
    }

    private void hideToEdge() {
        if (windowParams == null || listener == null) return;
        // Never hides while the panel is open.
        if (panel.getVisibility() == View.VISIBLE) return;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int ball = ballSizePx();
        // Example: ball 56 gives 28 visible, so x is -28 on the left or width-28 on the right.
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen.
        int visible = Math.round(ball * PEEK_RATIO);
        windowParams.x = snappedLeft
                ? (visible - ball)
                : (dm.widthPixels - visible);
        peeking = true;
        ballLabel.setAlpha(0.6f);
        listener.onWindowParamsChanged(windowParams, this);
    }

    /** Highlights the ball in “pending restart” mode and cancels idle hiding. */
    public void highlightForRestart() {
        // No hide is rescheduled, so the ball stays out until a later scheduleHide.
        cancelHide();
        restoreFromEdge();
        ballLabel.setAlpha(1f);
    }

    private void restoreFromEdge() {
        if (!peeking || windowParams == null || listener == null) return;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int ball = ballSizePx();
        // Only x is restored, because peeking moves only x.
        windowParams.x = snappedLeft ? 0 : dm.widthPixels - ball;
        peeking = false;
        ballLabel.setAlpha(1f);
        listener.onWindowParamsChanged(windowParams, this);
        // Keeps a drag that begins in the same ACTION_DOWN measuring from the restored spot.
        downWindowX = windowParams.x;
    }

    private int ballSizePx() {
        return getResources().getDimensionPixelSize(R.dimen.e3d_ball_size);
    }

    private void scheduleHide() {
        // Removing first keeps at most one pending hide and restarts the 3-second timer.
        idleHandler.removeCallbacks(hideRunnable);
        if (panel.getVisibility() == View.VISIBLE) return;
        idleHandler.postDelayed(hideRunnable, IDLE_HIDE_DELAY_MS);
    }

    private void cancelHide() {
        idleHandler.removeCallbacks(hideRunnable);
    }

    public void cancelPendingHide() {
        cancelHide();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the idle timer now that windowParams can be in place.
        scheduleHide();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending hide so it cannot fire after the window is gone.
        cancelHide();
        super.onDetachedFromWindow();
    }

    public void render(OverlaySession.State state,
                       OverlaySession.Mode activeMode,
                       boolean targetVisible,
                       boolean targetStale) {
        mode = activeMode;
        this.targetStale = targetStale;
        // The restart and mode buttons are never shown together.
        btnRestart.setVisibility(targetStale ? VISIBLE : GONE);
        btnMode.setVisibility(targetStale ? GONE : VISIBLE);

        // The stale state returns early and leaves the mode button's text and selection as they
        // were.
        if (targetStale) {
            ballLabel.setText(R.string.e3d_ball_restart);
            ballLabel.setBackgroundResource(R.drawable.e3d_ball_bg_stale);
            panelStatus.setVisibility(View.VISIBLE);
            panelStatus.setText(R.string.e3d_status_stale);
            panelStatus.setTextColor(0xFFF8CF72);
            return;
        }

        ballLabel.setText(activeMode == OverlaySession.Mode.THREE_D
                ? R.string.e3d_mode_3d : R.string.e3d_mode_2d);
        // The active background needs both a visible target and 3D mode; a hidden target in 3D
        // shows the idle background.
        boolean active3d = targetVisible && activeMode == OverlaySession.Mode.THREE_D;
        ballLabel.setBackgroundResource(active3d ? R.drawable.e3d_ball_bg : R.drawable.e3d_ball_bg_idle);
        btnMode.setSelected(activeMode == OverlaySession.Mode.THREE_D);
        btnMode.setText(activeMode == OverlaySession.Mode.THREE_D
                ? R.string.e3d_mode_3d : R.string.e3d_mode_2d);

        // Status priority is hidden target, then 2D, then awaiting surface, else none. Example: a
        // hidden target in TWO_D shows the hidden message.
        int statusRes = 0;
        boolean showStatus = true;
        if (!targetVisible) {
            statusRes = R.string.e3d_status_target_hidden;
        } else if (activeMode == OverlaySession.Mode.TWO_D) {
            statusRes = R.string.e3d_status_2d;
        } else if (state == OverlaySession.State.AWAITING_SURFACE) {
            statusRes = R.string.e3d_status_preparing;
        } else {
            showStatus = false;
        }
        if (showStatus) {
            panelStatus.setVisibility(View.VISIBLE);
            panelStatus.setText(statusRes);
            // The colour depends only on target visibility.
            panelStatus.setTextColor(targetVisible ? 0xFF93E5CA : 0xFFCBD5E1);
        } else {
            panelStatus.setVisibility(View.GONE);
        }
    }

    /** Max panel height in physical px, leaving a 24dp margin to the screen height. */
    private int panelMaxHeightPx() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Example: density 3 gives a 72px margin, so a 2400px screen caps the panel at 2328.
        int margin = Math.round(24 * dm.density);
        return Math.max(1, dm.heightPixels - margin);
    }

    /** While the panel is shown, the view takes the panel's measured size. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The null check covers a measure pass before bindViews assigns panel.
        if (panel != null && panel.getVisibility() == View.VISIBLE) {
            panel.measure(
                    MeasureSpec.makeMeasureSpec(panelWidthPx(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(panelMaxHeightPx(), MeasureSpec.AT_MOST));
            // Uses the same width and height cap as panelHeightPx, so the window and the position
            // clamp agree.
            setMeasuredDimension(panel.getMeasuredWidth(), panel.getMeasuredHeight());
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The size changes after layout, so the clamp runs again with the new height.
        if (panel.getVisibility() == View.VISIBLE) {
            post(this::applyPanelPosition);
        }
    }

    public WindowManager.LayoutParams buildInitialParams() {
        // TYPE_ACCESSIBILITY_OVERLAY needs an accessibility service context; FLAG_NOT_FOCUSABLE
        // leaves key input to the app underneath.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int size = ballSizePx();
        int margin = Math.round(12 * dm.density);
        // Starts 12dp from the right edge, vertically centred. Example: width 1080, ball 168,
        // density 3 gives x 876; height 2400 gives y 1116.
        lp.x = Math.max(0, dm.widthPixels - size - margin);
        lp.y = Math.max(0, dm.heightPixels / 2 - size / 2);
        collapsedX = lp.x;
        collapsedY = lp.y;
        // Keeps this object; every later position change mutates it rather than replacing it.
        windowParams = lp;
        return lp;
    }
}
