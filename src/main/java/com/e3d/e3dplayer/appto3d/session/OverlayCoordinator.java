/*
 * Keeps one process-wide coordinator that owns the OverlaySession and carries out its effects
 * through whichever OverlayHost and CaptureSink are attached at that moment. Events from the
 * capture side (projection ready or stopped, capture size) and from the host (foreground package,
 * target visibility, stage surface, mode toggle, exit) are fed into the session. The session then
 * calls back acquireEngine, attachStage, bindSurface and the rest, which this class routes to
 * EngineLifecycle, the host or the sink; each is skipped, sometimes with a log, when that side is
 * absent. It also records the first qualifying foreground package as the capture target and marks
 * the grant stale when that package returns to the foreground while the session is SUSPENDED.
 */
package com.e3d.e3dplayer.appto3d.session;

import android.util.Log;
import android.view.Surface;

import com.e3d.e3dplayer.appto3d.engine.EngineLifecycle;
import com.e3d.e3dplayer.appto3d.overlay.OverlayHost;

/**
 * 跨应用捕获的单例协调器——持有 Host 与捕获端引用、驱动 {@link OverlaySession}、
 * 把状态变化路由到 UI 与引擎生命周期。
 *
 * <p>状态机本身在 {@link OverlaySession} 里，本类只负责把它的副作用翻译成引擎
 * acquire/release、舞台 attach/detach、Surface 绑/卸、UI 渲染。</p>
 *
 * <p>另外负责认定捕获目标的包名，并在目标重开但会话仍挂起时把授权标记为失效。</p>
 */
public final class OverlayCoordinator implements OverlaySession.Effects,
        OverlayHost.Callback {

    private static final String TAG = "e3d.Coordinator";

    /**
     * Created eagerly, and the constructor hands this object to the session as its Effects, so the
     * session exists before any host or sink is attached.
     */
    private static final OverlayCoordinator INSTANCE = new OverlayCoordinator();

    /** 捕获端接管 Surface / 收尾的窄接口。 */
    public interface CaptureSink {
        /** 舞台 Surface 已就绪，把捕获装上去。 */
        void bindSurface(Surface surface);
        /** 舞台 Surface 已撤下，卸掉捕获输出。 */
        void unbindSurface();
        /** 整条捕获链路收尾，停掉投影。 */
        void stopProjection();
    }

    private final OverlaySession session;

    /**
     * Both may be null at any time, and every effect that needs one checks before using it.
     */
    private OverlayHost host;
    private CaptureSink sink;

    /**
     * Kept so that attachStage can push the size to the host again each time rendering restarts,
     * for example when the target becomes visible after SUSPENDED.
     */
    private int captureWidth;
    private int captureHeight;

    /**
     * 捕获目标应用的包名。
     *
     * <p>锁定时机：会话活跃且目标可见时，前台包名第一次是「非本应用 && 非系统界面 &&
     * 非桌面」，就认定它是捕获目标。</p>
     *
     * <p>清除：{@link #onProjectionStopped} / {@link #stopEverything}。</p>
     */
    private String targetPackage;

    /** 目标应用已重开、但会话仍挂起——此次投影授权视为失效。目标再次可见时清除。 */
    private boolean targetStale;

    private OverlayCoordinator() {
        this.session = new OverlaySession(this);
    }

    public static OverlayCoordinator get() {
        return INSTANCE;
    }

    public OverlaySession session() {
        return session;
    }

    /** 捕获端接管的入口。 */
    public void attachSink(CaptureSink sink) {
        this.sink = sink;
    }

    public void detachSink() {
        this.sink = null;
    }

    /** 主 UI 把自己的 {@link OverlayHost} 实现挂进来，随即同步球与状态显示。 */
    public void attachHost(OverlayHost host) {
        this.host = host;
        // Attaching in the middle of a session shows the ball and the current state at once.
        syncBall();
        renderState();
    }

    public void detachHost() {
        // 会话仍活跃时把整条链路收尾
        host = null;
        if (session.isActive()) {
            Log.w(TAG, "无障碍服务断开，结束叠加会话");
            stopEverything();
        }
    }

    public boolean isHostReady() {
        return host != null;
    }

    /** 即将请求投影授权。 */
    public void onPermissionRequested() {
        session.onPermissionRequested();
    }

    /** 用户拒绝投影——回到 IDLE。 */
    public void onPermissionDenied() {
        session.onPermissionDenied();
    }

    /** 投影已建好——驱动会话开始渲染。 */
    public void onProjectionReady() {
        session.onPermissionGranted();
    }

    /** 接上捕获端、记下捕获分辨率，并把会话从 IDLE 直接推进到渲染。 */
    public void startWithSink(CaptureSink sink,
                              int captureWidth,
                              int captureHeight) {
        attachSink(sink);

        this.captureWidth = captureWidth;
        this.captureHeight = captureHeight;

        // This advances only from IDLE. If the session is already REQUESTING_PERMISSION, it goes
        // straight to rendering. If it is active, only the sink and size are replaced. The size is
        // stored first so the attachStage run inside onPermissionGranted can push it.
        session.onPermissionRequested();
        session.onPermissionGranted();
    }

    /** 捕获分辨率变化。 */
    public void onCaptureSizeChanged(int width, int height) {
        this.captureWidth = width;
        this.captureHeight = height;

        // With no host, the size is only stored until the next attachStage.
        if (host != null) host.onCaptureSizeChanged(width, height);
    }

    /** 最近一次上报的前台包名。 */
    @Override
    public String foregroundPackage() {
        return foregroundPackage;
    }

    /**
     * Set only by onForegroundPackage. It is read for choosing the target and as the exit
     * fallback.
     */
    private String foregroundPackage;

    /** 目标可见性变更。 */
    public void onTargetVisibilityChanged(boolean visible) {
        if (visible) {
            // The target can be chosen here, on a visible edge, using the last reported package,
            // or in onForegroundPackage. Whichever happens first wins until the target is cleared.
            if (targetPackage == null && isCaptureApp(foregroundPackage)) {
                targetPackage = foregroundPackage;
                Log.i(TAG, "认定捕获目标：" + targetPackage);
            }
            // Any visible report clears the stale flag, even when no target has been chosen yet.
            targetStale = false;
        }

        session.onTargetVisibilityChanged(visible);
    }

    /** 前台包名变更——记录前台、锁定目标，并检测目标重开但捕获未恢复的情况。 */
    public void onForegroundPackage(String pkg) {
        // Null or empty reports are dropped and the previous package is kept.
        if (pkg == null || pkg.isEmpty()) return;
        foregroundPackage = pkg;

        // 认定目标——仅会话活跃、目标可见且尚未锁定时
        if (targetPackage == null && session.isActive()
                && session.targetVisible() && isCaptureApp(pkg)) {
            targetPackage = pkg;
            Log.i(TAG, "认定捕获目标：" + targetPackage);
        }

        // 目标回到前台而会话仍挂起——授权作废
        if (!targetStale && targetPackage != null && targetPackage.equals(pkg)
                && session.state() == OverlaySession.State.SUSPENDED) {
            // The !targetStale guard makes this fire once per episode. With target com.x and
            // SUSPENDED, a foreground of com.x sets the flag and notifies; a second com.x report
            // does nothing more.
            targetStale = true;
            Log.i(TAG, "目标应用已重开但捕获跟不上，授权作废：" + pkg);
            renderState();

            if (host != null) host.notifyTargetStale();
        }
    }

    public boolean isTargetStale() {
        return targetStale;
    }

    /** 判断前台应用能否作为捕获目标：排除本应用、系统界面与桌面。 */
    private boolean isCaptureApp(String pkg) {
        // With no host nothing qualifies, so no target can be chosen before a host attaches. Any
        // package whose name contains "launcher" is excluded.
        return pkg != null
                && host != null && !host.isPlayerPackage(pkg)
                && !"android".equals(pkg)
                && !"com.android.systemui".equals(pkg)
                && !pkg.contains("launcher");
    }

    /** 投影已停止——重置目标并结束会话。 */
    public void onProjectionStopped() {
        // Unlike stopEverything, this does not call stopProjection, because the projection has
        // already ended.
        targetPackage = null;
        targetStale = false;

        session.onStopped();
    }

    /** 主动结束——重置目标、结束会话并停止投影。 */
    public void stopEverything() {
        targetPackage = null;
        targetStale = false;

        session.onStopped();

        // This runs after session.onStopped, so unbindSurface reaches the sink before
        // stopProjection.
        if (sink != null) sink.stopProjection();
    }

    @Override
    public void acquireEngine() {
        EngineLifecycle.acquire();
    }

    @Override
    public void releaseEngine() {
        EngineLifecycle.release();
    }

    @Override
    public void attachStage() {
        if (host == null) {
            Log.w(TAG, "无障碍服务未就绪，无法添加叠加层");
            return;
        }
        // startRendering increments the generation before calling attachStage, so the host gets
        // the new round's number and must echo it in onStageSurfaceReady.
        host.attachStage(session.currentGeneration());

        host.raiseBall();
        // Only positive sizes are pushed; both stay 0 until a size is given.
        if (captureWidth > 0 && captureHeight > 0) {
            host.onCaptureSizeChanged(captureWidth, captureHeight);
        }
    }

    @Override
    public void detachStage() {
        if (host != null) host.detachStage();
    }

    @Override
    public void setThreeDMode(boolean is3d) {
        if (host != null) host.setThreeDMode(is3d);
    }

    @Override
    public void bindSurface(Surface surface) {
        // After this return the session still marks the surface as bound and moves to RENDERING.
        if (sink == null) {
            Log.w(TAG, "捕获端未就绪，Surface 无处可接");
            return;
        }
        sink.bindSurface(surface);
    }

    @Override
    public void unbindSurface() {
        if (sink != null) sink.unbindSurface();
    }

    @Override
    public void onSessionChanged(OverlaySession.State state,
                                 OverlaySession.Mode mode,
                                 boolean targetVisible) {
        Log.i(TAG, "会话状态：" + state + " 模式=" + mode
                + " 目标可见=" + targetVisible);
        // Every session change re-checks isActive, so the ball appears and disappears together
        // with the session.
        syncBall();
        renderState();
    }

    private void renderState() {
        if (host != null) {
            host.renderSessionState(session.state(), session.mode(),
                    session.targetVisible(), targetStale);
        }
    }

    /** 会话活跃时显示悬浮球，否则撤下。 */
    private void syncBall() {
        if (host == null) return;
        if (session.isActive()) {
            host.attachBall();
        } else {
            host.detachBall();
        }
    }

    @Override
    public void onStageSurfaceReady(Surface surface, int generation) {
        session.onSurfaceReady(surface, generation);
    }

    @Override
    public void onModeToggled(OverlaySession.Mode mode) {
        session.onModeSelected(mode);
    }

    /** 退出：结束一切，再让 host 关闭目标应用并返回。 */
    @Override
    public void onExitRequested() {
        // Read before stopEverything, which clears targetPackage. The last foreground package is
        // used when no target was chosen.
        String pkg = targetPackage != null ? targetPackage : foregroundPackage;
        OverlayHost currentHost = host;
        stopEverything();
        if (currentHost != null) currentHost.closeTargetAndReturn(pkg);
    }
}
