package com.e3d.e3dplayer.appto3d.session;

import android.view.Surface;

/**
 * 叠加会话的"契约"——一份状态机 + 一组副作用回调接口，决定什么时候起引擎、
 * 什么时候挂/摘舞台、什么时候绑/卸 Surface。
 *
 * <p><b>它是契约，不是生命周期实现者。</b>会话只决定"何时发号令"，号令怎么落地由
 * {@link Effects} 实现者决定。</p>
 *
 * <p><b>状态机：</b></p>
 * <pre>
 *   IDLE ──onPermissionRequested──► REQUESTING_PERMISSION
 *   REQUESTING_PERMISSION ──onPermissionGranted──► (内部立即 acquire+attach) AWAITING_SURFACE
 *   REQUESTING_PERMISSION ──onPermissionDenied──► IDLE
 *   AWAITING_SURFACE ──onSurfaceReady(再校 gen)──► RENDERING
 *   AWAITING_SURFACE / RENDERING ──onTargetVisibilityChanged(false)──► SUSPENDED（detach+release）
 *   SUSPENDED ──onTargetVisibilityChanged(true)──► AWAITING_SURFACE（acquire+attach）
 *   * ──onStopped──► IDLE
 * </pre>
 *
 * <p><b>代数号</b>：{@code generation} 在每次渲染启停时自增。{@link #onSurfaceReady(Surface, int)}
 * 入参必须等于 {@link #generation} 才接受——避免上一轮滞后的 Surface 回调错投到新一轮。</p>
 */
public final class OverlaySession {

    /** 会话生命周期。详见类注释状态机。 */
    public enum State {
        /** 空闲。初始态。 */
        IDLE,
        /** 等待用户授权投影。 */
        REQUESTING_PERMISSION,
        /** 引擎与舞台已就位，等待舞台 Surface。 */
        AWAITING_SURFACE,
        /** 已绑上 Surface，正常渲染中。 */
        RENDERING,
        /** 目标不可见，渲染已停、引擎已 release，等待目标可见后重启。 */
        SUSPENDED
    }

    /** 渲染模式。 */
    public enum Mode { THREE_D, TWO_D }

    /** 责任边界接口——会话只发号令，实现者落地。 */
    public interface Effects {
        /** 占用引擎。 */
        void acquireEngine();

        /** 释放引擎，与 {@link #acquireEngine()} 成对。 */
        void releaseEngine();

        /** 把舞台加到屏幕。 */
        void attachStage();

        /** 把舞台从屏幕摘除。 */
        void detachStage();

        /** 舞台 Surface 已就绪，{@code surface} 可以接上捕获输出。 */
        void bindSurface(Surface surface);

        /** 撤下已绑定的 Surface。 */
        void unbindSurface();

        /** 渲染模式切换。 */
        void setThreeDMode(boolean is3d);

        /**
         * 会话状态、模式或目标可见性变更。
         *
         * @param state         当前状态
         * @param mode          当前渲染模式
         * @param targetVisible 当前目标是否可见
         */
        void onSessionChanged(State state, Mode mode, boolean targetVisible);
    }

    private final Effects eff;

    /** 状态机主状态。 */
    private State state = State.IDLE;
    /** 当前渲染模式。 */
    private Mode mode = Mode.THREE_D;
    /** 目标是否可见；驱动 SUSPENDED 与渲染之间的切换。 */
    private boolean targetVisible = true;

    /**
     * 代数号——每次渲染启停自增。{@link #onSurfaceReady(Surface, int)} 入参必须等于
     * {@link #generation} 才接受，用来识别并忽略上一轮的滞后回调。
     */
    private int generation;

    /** 当前是否已经绑上 Surface。{@link #stopRendering()} 据此
     *  决定是否补一次 {@link Effects#unbindSurface()}。AWAITING_SURFACE 与 RENDERING
     *  都视为持有引擎。 */
    private boolean surfaceBound;

    /**
     * 唯一构造入口——把副作用接口外部注入。eff 为 null 在此处显式拦截。
     *
     * @param eff 副作用实现者
     */
    public OverlaySession(Effects eff) {
        if (eff == null) {
            throw new IllegalArgumentException("effects 不能为 null");
        }
        this.eff = eff;
    }

    /** 当前状态。 */
    public State state() {
        return state;
    }

    /** 当前渲染模式。 */
    public Mode mode() {
        return mode;
    }

    /** 目标是否可见。 */
    public boolean targetVisible() {
        return targetVisible;
    }

    /** 会话是否活跃：AWAITING_SURFACE、RENDERING 或 SUSPENDED。 */
    public boolean isActive() {
        return state == State.AWAITING_SURFACE || state == State.RENDERING || state == State.SUSPENDED;
    }

    // ------------------------------------------------------------
    // 驱动入口——外部编排方按资源 / UI / 系统事件触发
    // ------------------------------------------------------------

    /** 开始请求投影授权。仅从 IDLE 接受。 */
    public void onPermissionRequested() {
        // Only IDLE is accepted, so repeated requests are ignored.
        if (state != State.IDLE) return;
        transitionTo(State.REQUESTING_PERMISSION);
    }

    /**
     * 用户同意了授权。模式重置为 3D，targetVisible 重置为 true，随后开始渲染。
     */
    public void onPermissionGranted() {
        if (state != State.REQUESTING_PERMISSION) return;
        // The mode from the previous session is not carried over.
        mode = Mode.THREE_D;
        targetVisible = true;
        // The state is REQUESTING_PERMISSION and the target is visible, so reconcile always calls
        // startRendering here.
        reconcile();
    }

    /** 用户拒绝授权——回到 IDLE。 */
    public void onPermissionDenied() {
        if (state != State.REQUESTING_PERMISSION) return;
        transitionTo(State.IDLE);
    }

    /**
     * 舞台 Surface 已建好，{@code generation} 必须等于当前代数号——否则是上一轮的
     * 滞后回调，直接丢弃。
     *
     * @param surface    已有效的 Surface
     * @param generation 发起方持有的代数号副本
     */
    public void onSurfaceReady(Surface surface, int generation) {
        // A number from an earlier round is dropped before any state check.
        if (generation != this.generation) return;
        // In SUSPENDED, IDLE or REQUESTING_PERMISSION, surfaces are ignored. In RENDERING, a new
        // surface is bound again without first unbinding the old one.
        if (state != State.AWAITING_SURFACE && state != State.RENDERING) return;
        eff.bindSurface(surface);
        surfaceBound = true;
        if (state != State.RENDERING) {
            transitionTo(State.RENDERING);
        }
    }

    /**
     * 用户切换了 3D / 2D——仅会话活跃时接受；SUSPENDED 时只记下模式，
     * 供下一轮启动沿用。
     */
    public void onModeSelected(Mode selected) {
        // Ignored when inactive; selecting the current mode sends no notification.
        if (!isActive() || mode == selected) return;
        mode = selected;
        // In SUSPENDED the mode is only stored; startRendering applies it on resume.
        if (state == State.RENDERING || state == State.AWAITING_SURFACE) {
            eff.setThreeDMode(selected == Mode.THREE_D);
        }
        notifyChanged();
    }

    /**
     * 目标应用进入 / 离开视野——启停渲染的触发点。
     */
    public void onTargetVisibilityChanged(boolean visible) {
        // Visibility changes while inactive are not recorded.
        if (!isActive()) return;   // 没起会话，不处理
        if (targetVisible == visible) return;
        targetVisible = visible;
        reconcile();
    }

    /** 捕获结束——释放渲染资源、回到 IDLE。 */
    public void onStopped() {
        // Repeated stops do nothing. From REQUESTING_PERMISSION, stopRendering only bumps the
        // generation, since nothing was acquired yet.
        if (state == State.IDLE) return;
        stopRendering();
        transitionTo(State.IDLE);
    }

    // ------------------------------------------------------------
    // 内部机械——都在调用栈上同步执行
    // ------------------------------------------------------------

    /** 当前代数号。 */
    public int currentGeneration() {
        return generation;
    }

    /** 是否应当渲染。 */
    private boolean shouldRender() {
        return targetVisible;
    }

    /**
     * 由 {@link #state} 与目标可见性直接推导该启动还是该停止渲染。
     *
     * <p>不修改 {@link #mode}。</p>
     */
    private void reconcile() {
        if (shouldRender()) {
            if (state == State.AWAITING_SURFACE || state == State.RENDERING) {
                notifyChanged();   // 已在，只刷 UI
            } else {
                startRendering();  // REQUESTING_PERMISSION / SUSPENDED → 起渲染
            }
        } else {
            if (state == State.SUSPENDED) {
                notifyChanged();   // 已在停态，只刷 UI
            } else {
                stopRendering();   // AWAITING/RENDERING → SUSPENDED
                transitionTo(State.SUSPENDED);
            }
        }
    }

    /** 自增代数号，取引擎、挂舞台、设模式，再转 AWAITING_SURFACE。 */
    private void startRendering() {
        // Bumped before attachStage, so the stage reads the new number through currentGeneration.
        generation++;
        eff.acquireEngine();
        eff.attachStage();
        eff.setThreeDMode(mode == Mode.THREE_D);
        transitionTo(State.AWAITING_SURFACE);
    }

    /**
     * 离开渲染前按序释放：
     * unbind Surface → detach 舞台 → release 引擎。根据 {@link #surfaceBound} 与 state
     * 判别哪些需要做。
     */
    private void stopRendering() {
        // Surface callbacks from the stage being removed are now stale. Example: start 1, stop 2,
        // restart 3; a late callback carrying 1 is dropped.
        generation++;
        if (surfaceBound) {
            // The surface belongs to the stage, so it is unbound before the stage is detached.
            eff.unbindSurface();
            surfaceBound = false;
        }
        // From SUSPENDED the engine was already released, so skipping here keeps each
        // acquireEngine paired with exactly one releaseEngine.
        if (state == State.AWAITING_SURFACE || state == State.RENDERING) {
            // 进入这两个状态时已经 acquire + attach 过
            eff.detachStage();
            eff.releaseEngine();
        }
    }

    private void transitionTo(State next) {
        // The state is set before notifying, so listeners see the new state.
        state = next;
        notifyChanged();
    }

    private void notifyChanged() {
        eff.onSessionChanged(state, mode, targetVisible);
    }
}
