/*
 * Concrete binding for the simple-player layout. One walk of the view tree at construction fills a
 * twenty-three-slot array, with the root in slot 0 and twenty-two id-tagged views after it, and
 * the parent's fields are filled from that array. Nothing is bound or observed, so invalidateAll,
 * hasPendingBindings and executeBindings only set, test and clear a dirty-flag word under the
 * instance lock. The only work after construction is the scheduled pass that resets that flag.
 */
package com.e3d.e3dplayer.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

public class ActivitySimplePlayerBindingImpl extends ActivitySimplePlayerBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Id-to-slot table read by mapBindings. Slot numbers start at 1 because slot 0 is reserved
        // for the root.
        sViewsWithIds.put(R.id.playerSurface, 1);
        sViewsWithIds.put(R.id.rl_player_controller, 2);
        sViewsWithIds.put(R.id.sb_press, 3);
        sViewsWithIds.put(R.id.iv_play, 4);
        sViewsWithIds.put(R.id.iv_up, 5);
        sViewsWithIds.put(R.id.iv_next, 6);
        sViewsWithIds.put(R.id.iv_volume, 7);
        sViewsWithIds.put(R.id.tv_current_position, 8);
        sViewsWithIds.put(R.id.view, 9);
        sViewsWithIds.put(R.id.tv_duration, 10);
        sViewsWithIds.put(R.id.iv_setting, 11);
        sViewsWithIds.put(R.id.ll_top_view, 12);
        sViewsWithIds.put(R.id.ll_back, 13);
        sViewsWithIds.put(R.id.tv_name, 14);
        sViewsWithIds.put(R.id.ll_setting, 15);
        sViewsWithIds.put(R.id.sb_3D, 16);
        sViewsWithIds.put(R.id.sb_reveral, 17);
        sViewsWithIds.put(R.id.ll_3d_format, 18);
        sViewsWithIds.put(R.id.tv_3d_format, 19);
        sViewsWithIds.put(R.id.seekbar_3d_strength, 20);
        sViewsWithIds.put(R.id.seekbar_3d_focus, 21);
        sViewsWithIds.put(R.id.showChangeLayout, 22);
    }

    public ActivitySimplePlayerBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The size is 23: the root plus the twenty-two ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
    }
    private ActivitySimplePlayerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Indices follow sViewsWithIds. For example, R.id.playerSurface is slot 1, so bindings[1]
        // becomes playerSurface, and llRootview takes bindings[0] because it is the root itself.
        // The leading 0 means no fields are observed.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[6]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.LinearLayout) bindings[18]
            , (android.widget.LinearLayout) bindings[13]
            , (com.e3d.e3dplayer.gesture.VideoGestureRelativeLayout) bindings[0]
            , (android.widget.LinearLayout) bindings[15]
            , (android.widget.LinearLayout) bindings[12]
            , (com.ixlavio.qas.ASPlaybackView) bindings[1]
            , (androidx.appcompat.widget.LinearLayoutCompat) bindings[2]
            , (com.kyleduo.switchbutton.SwitchButton) bindings[16]
            , (android.widget.SeekBar) bindings[3]
            , (com.kyleduo.switchbutton.SwitchButton) bindings[17]
            , (com.e3d.e3dplayer.seekbar.BubbleSeekBar) bindings[21]
            , (com.e3d.e3dplayer.seekbar.BubbleSeekBar) bindings[20]
            , (com.e3d.e3dplayer.gesture.ShowChangeLayout) bindings[22]
            , (android.widget.TextView) bindings[19]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[9]
            );
        // The root is already exposed as llRootview, so its tag is cleared through that field once
        // mapping is done.
        this.llRootview.setTag(null);
        // Stores this binding on the root view, so a later lookup on that view returns this
        // instance.
        setRootTag(root);
        // Sets the dirty flag and schedules the first pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // A single bit is enough because one pass covers the whole layout.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Non-zero until the scheduled pass clears the flag.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // This layout has no variables. The value is dropped, and true is returned for any id.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no observed fields, no change triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // There are no expressions to run, so the pass only resets the flags.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
