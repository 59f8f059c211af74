/*
 * Rebuilds a fragment's view by detaching and reattaching it when the window's width class or
 * orientation changes, while keeping the same fragment instance. Lifecycle callbacks feed
 * configurations into a RebuildState that holds the baseline spec and any skipped rebuild target.
 * onViewCreated and onResume record the first baseline, onConfigurationChanged compares each new
 * spec against it, and onResume retries a rebuild that was deferred. Subclasses can hook
 * onWindowSizeChanged and can turn rebuilding off through rebuildOnSizeClassChange.
 */
package com.bellemex.im.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * IM Fragment 的档位分级基类(见 ImWindowSize):档位变化时用 detach/attach 重建视图,
 * 不换 Fragment 实例。档位没变的配置变化不触发重建。
 *
 * <p>不能重建的场景两条:
 * <ul>
 *   <li>状态已保存:本次重建挂起,到 onResume 补做;</li>
 *   <li><b>视图树里有 SurfaceView/TextureView</b>:拒绝重建。这类页面继承
 *       ImResponsiveMediaFragment 并覆盖 {@link #onWindowSizeChanged},自己调整布局。</li>
 * </ul>
 */
public abstract class ImResponsiveFragment extends Fragment {

    private static final String TAG = "ImResponsive";

    /**
     * Kept apart from Android callbacks, so its decisions depend only on the specs passed in.
     */
    private final RebuildState state = new RebuildState();

    /** 当前档位;记录基准之前为 null。 */
    @Nullable
    protected ImWindowSize.Spec currentWindowSize() {
        // While a rebuild is pending, this baseline lags behind the actual configuration.
        return state.lastSpec;
    }

    /**
     * 状态机的纯决策,吃 (上一档, 当前档) → 是否重建:
     * <ul>
     *   <li>关闭了重建 → 不重建;</li>
     *   <li>没有基准 → 不重建;</li>
     *   <li>分类没变 → 不重建;</li>
     *   <li>否则重建。
     * </ul>
     */
    @VisibleForTesting
    static boolean shouldRebuild(@Nullable ImWindowSize.Spec last,
                                  @NonNull ImWindowSize.Spec now,
                                  boolean rebuildEnabled) {
        if (!rebuildEnabled) return false;
        if (last == null) return false;
        // Example: last COMPACT/PORTRAIT and now COMPACT/LANDSCAPE are unequal, so a plain
        // rotation rebuilds, while a change that leaves both halves alone, such as font scale,
        // does not.
        return !last.equals(now);
    }

    /** 在 onViewCreated/onResume 记录基准档位;onConfigurationChanged 只与它比较。 */
    private void captureSpecIfNeeded() {
        // Only the first call sets the baseline, and isAdded guards getResources. Later calls,
        // including onViewCreated during a detach/attach rebuild, leave the baseline alone.
        if (isAdded()) state.captureBaseline(specOf(getResources().getConfiguration()));
    }

    @NonNull
    private static ImWindowSize.Spec specOf(@NonNull Configuration config) {
        // smallestScreenWidthDp does not change when the device rotates, so rotation alters only
        // the orientation half of the spec.
        return ImWindowSize.of(config.smallestScreenWidthDp, config.orientation);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        captureSpecIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 补记基准,并补做状态已保存时被跳过的重建
        captureSpecIfNeeded();
        // Runs after the capture, so the pending check always has a baseline to compare against.
        flushPendingRebuild();
    }

    @Override
    @CallSuper
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Overrides must call through, or the hook stops firing and the baseline stops tracking
        // size changes.
        super.onConfigurationChanged(newConfig);
        // Read before onConfigChanged can overwrite lastSpec, so the hook and the log both get the
        // previous spec.
        ImWindowSize.Spec old = state.lastSpec;
        ImWindowSize.Spec now = specOf(newConfig);
        // onWindowSizeChanged 在重建判定之前派发
        if (old != null && !old.equals(now)) onWindowSizeChanged(old, now);
        // Returns now when a rebuild is due and leaves lastSpec untouched until attemptRebuild
        // records the outcome. Otherwise the baseline moves to now and any pending target is
        // dropped; with no baseline yet, this call sets it.
        ImWindowSize.Spec rebuildSpec = state.onConfigChanged(now, rebuildOnSizeClassChange());
        if (rebuildSpec != null) {
            Log.i(TAG, getClass().getSimpleName() + " 档位变化 " + old + " → " + now + ",重建视图");
            attemptRebuild(rebuildSpec);
        }
    }

    /** onResume 时补做上次被跳过的重建(见 RebuildState 说明)。 */
    private void flushPendingRebuild() {
        // Without a pending target there is nothing to do; when the fragment is not added, the
        // target stays pending for a later resume.
        if (!state.hasPending() || !isAdded()) return;
        // Uses the configuration at resume time rather than the stored target, since more changes
        // may have arrived while paused.
        ImWindowSize.Spec now = specOf(getResources().getConfiguration());
        // Example: baseline COMPACT, skipped target MEDIUM, resuming at EXPANDED rebuilds to
        // EXPANDED, while resuming back at COMPACT rebuilds nothing and only moves the baseline.
        ImWindowSize.Spec rebuildSpec = state.takePendingRebuild(now, rebuildOnSizeClassChange());
        if (rebuildSpec != null) {
            Log.i(TAG, getClass().getSimpleName() + " 补做被跳过的重建 → " + rebuildSpec);
            attemptRebuild(rebuildSpec);
        }
    }

    /** 重建后同步落账;没重建则分情况:媒体视图 → 吸收当前档;其它 → 挂起。 */
    private void attemptRebuild(@NonNull ImWindowSize.Spec target) {
        // Success moves the baseline to target. A media surface also moves it, so that target is
        // never retried. Any other skip keeps the old baseline and parks the target for onResume.
        if (rebuildView()) {
            state.onRebuildAttempt(target, true);
        } else if (holdsMediaSurface()) {
            // 视图树里有媒体渲染面 —— 不积压,直接把基准推进到当前档
            state.absorb(target);
        } else {
            // Because the baseline stays old, a later configuration change back to it clears this
            // pending target in onConfigChanged.
            state.onRebuildAttempt(target, false);
        }
    }

    /** @return 视图是否真的被换掉了(false = 跳过:未附加/有媒体面/状态已保存/事务失败) */
    private boolean rebuildView() {
        // A detached fragment has no parent manager to run the transaction.
        if (!isAdded()) return false;
        if (holdsMediaSurface()) {
            Log.e(TAG, "拒绝重建 " + getClass().getName()
                    + " —— 视图树里有 SurfaceView/TextureView。"
                    + " 重建会销毁 SurfaceViewRenderer 并让媒体栈重复初始化"
                    + "(旧的 LiveSession/WebRtcMediaDelegate 还在推流,新的又建一套)。"
                    + " 请让这个页面继承 ImResponsiveMediaFragment,并重写 onWindowSizeChanged "
                    + "手动适配尺寸。");
            return false;
        }
        FragmentManager fm = getParentFragmentManager();
        if (fm.isStateSaved()) {
            // 状态已保存时不能提交事务;本次重建挂起到 onResume
            Log.w(TAG, "状态已保存,本次重建延后到 onResume");
            return false;
        }
        try {
            // commitNow:detach+attach 立刻执行
            fm.beginTransaction().detach(this).attach(this).commitNow();
            // The new view's onViewCreated has already run at this point and kept the old
            // baseline; attemptRebuild then records the target.
            return true;
        } catch (Exception e) {
            // A thrown transaction counts as a skip, so attemptRebuild parks the target for
            // onResume.
            Log.w(TAG, "重建视图失败: " + e.getMessage());
            return false;
        }
    }

    /** 视图树里是否有 SurfaceView/TextureView —— 有就不许重建(见类注释)。 */
    private boolean holdsMediaSurface() {
        // getView() is null when no view exists, which counts as having no surface.
        return containsMediaSurface(getView());
    }

    /**
     * Depth-first walk that stops at the first SurfaceView or TextureView it finds.
     */
    private static boolean containsMediaSurface(@Nullable View view) {
        if (view == null) return false;
        if (view instanceof SurfaceView || view instanceof TextureView) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                if (containsMediaSurface(group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * 档位变化钩子,默认空实现。
     *
     * <p>触发时机:onConfigurationChanged 里,重建判定之前;只在已有基准且档位确实变化时调用。
     */
    protected void onWindowSizeChanged(@NonNull ImWindowSize.Spec oldSpec,
                                       @NonNull ImWindowSize.Spec newSpec) {
    }

    /**
     * 视图重建开关(默认开);返回 false → 档位变化时不重建,只派发 {@link #onWindowSizeChanged}。
     */
    protected boolean rebuildOnSizeClassChange() {
        return true;
    }

    /**
     * 重建状态机,与 Android 生命周期隔离:
     * <ul>
     *   <li>分档未变 → 不重建,基准照记;</li>
     *   <li>分档变化 → 重建,成功后 lastSpec 记成当前档;</li>
     *   <li>被跳过的重建 → 挂到 onResume 补做。</li>
     * </ul>
     */
    @VisibleForTesting
    static final class RebuildState {
        /**
         * Null until the first capture or the first configuration change.
         */
        @Nullable ImWindowSize.Spec lastSpec;
        /** 被跳过的重建目标;实际执行用 resume 时的最新配置。 */
        @Nullable ImWindowSize.Spec pendingSpec;

        /** 只记基准;已有基准时不覆盖。 */
        boolean captureBaseline(@NonNull ImWindowSize.Spec now) {
            // Returns whether this call set the baseline.
            if (lastSpec != null) return false;
            lastSpec = now;
            return true;
        }

        /**
         * @return 需要执行的重建目标档;null = 不重建
         */
        @Nullable
        ImWindowSize.Spec onConfigChanged(@NonNull ImWindowSize.Spec now, boolean rebuildEnabled) {
            // Returns now rather than lastSpec, so the rebuild targets the newest configuration.
            if (shouldRebuild(lastSpec, now, rebuildEnabled)) return now;
            absorb(now);
            return null;
        }

        /** 把基准推进到当前档,并清掉挂起的重建。 */
        void absorb(@NonNull ImWindowSize.Spec now) {
            lastSpec = now;
            pendingSpec = null;
        }

        /** 重建确实执行了才推进基准并清 pending;跳过时挂起目标档。 */
        void onRebuildAttempt(@NonNull ImWindowSize.Spec target, boolean rebuilt) {
            if (rebuilt) {
                lastSpec = target;
                pendingSpec = null;
            } else {
                // Only the latest skipped target is kept; any earlier one is overwritten.
                pendingSpec = target;
            }
        }

        /** onResume 时是否挂着被跳过的重建目标。 */
        boolean hasPending() {
            return pendingSpec != null;
        }

        /**
         * onResume 时执行这次补救,并重新与基准比较。挂起期间基准可能已被
         * 配置变化推进;旧 pending 不能绕过这个判定。
         */
        @Nullable
        ImWindowSize.Spec takePendingRebuild(@NonNull ImWindowSize.Spec now,
                                             boolean rebuildEnabled) {
            if (pendingSpec == null) return null;
            // Cleared before deciding, so a retry runs once; attemptRebuild parks the target again
            // if this rebuild is skipped too.
            pendingSpec = null;
            if (shouldRebuild(lastSpec, now, rebuildEnabled)) return now;
            absorb(now);
            return null;
        }
    }
}
