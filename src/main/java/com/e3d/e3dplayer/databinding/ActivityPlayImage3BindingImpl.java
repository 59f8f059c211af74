/*
 * Fills the activity_play_image3 view holder in two steps. First, mapBindings walks the inflated
 * tree once and puts each view in the array slot that the static ID table assigns it, with slot 0
 * holding the root. Then the private constructor hands those slots to the parent constructor. A
 * dirty flag, guarded by a lock, tells the data binding runtime whether executeBindings still has
 * to run. The layout declares no variables or expressions, so setVariable stores nothing and
 * executeBindings only clears the flag.
 */
package com.e3d.e3dplayer.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

public class ActivityPlayImage3BindingImpl extends ActivityPlayImage3Binding  {

    /**
     * There are no included layouts, so null is passed to mapBindings.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots run from 1 to 23, and with slot 0 for the root that gives the array length of 24
        // passed below. Each slot number must equal the index cast for that view in the private
        // constructor: imageEyeLost is 14 here and bindings[14] there.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.playerSurface, 1);
        sViewsWithIds.put(R.id.ll_back, 2);
        sViewsWithIds.put(R.id.iv_back, 3);
        sViewsWithIds.put(R.id.tv_name, 4);
        sViewsWithIds.put(R.id.rl_controller, 5);
        sViewsWithIds.put(R.id.tv_play_index, 6);
        sViewsWithIds.put(R.id.iv_setting, 7);
        sViewsWithIds.put(R.id.iv_screen, 8);
        sViewsWithIds.put(R.id.iv_3d, 9);
        sViewsWithIds.put(R.id.iv_screen_type, 10);
        sViewsWithIds.put(R.id.iv_sort, 11);
        sViewsWithIds.put(R.id.iv_img, 12);
        sViewsWithIds.put(R.id.tv_distin, 13);
        sViewsWithIds.put(R.id.imageEyeLost, 14);
        sViewsWithIds.put(R.id.ll_setting, 15);
        sViewsWithIds.put(R.id.ll_3d_strength, 16);
        sViewsWithIds.put(R.id.seekbar_3d_strength, 17);
        sViewsWithIds.put(R.id.ll_3d_enhance, 18);
        sViewsWithIds.put(R.id.ll_3d_enhance_tags, 19);
        sViewsWithIds.put(R.id.ll_3d_enhance_true, 20);
        sViewsWithIds.put(R.id.seekbar_3d_enhance_true, 21);
        sViewsWithIds.put(R.id.sb_is_full, 22);
        sViewsWithIds.put(R.id.showChangeLayout, 23);
    }

    public ActivityPlayImage3BindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The views must be found before super(...) can receive them as arguments, so mapBindings
        // runs first and the result is passed on through this(...).
        this(bindingComponent, root, mapBindings(bindingComponent, root, 24, sIncludes, sViewsWithIds));
    }
    private ActivityPlayImage3BindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[14]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.LinearLayout) bindings[18]
            , (android.widget.LinearLayout) bindings[19]
            , (android.widget.LinearLayout) bindings[20]
            , (android.widget.LinearLayout) bindings[16]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.LinearLayout) bindings[15]
            , (com.ixlavio.qas.ASPlaybackView) bindings[1]
            , (android.widget.RelativeLayout) bindings[5]
            , (com.kyleduo.switchbutton.SwitchButton) bindings[22]
            , (com.e3d.e3dplayer.seekbar.BubbleSeekBar) bindings[21]
            , (com.e3d.e3dplayer.seekbar.BubbleSeekBar) bindings[17]
            , (com.e3d.e3dplayer.gesture.ShowChangeLayout) bindings[23]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[6]
            );
        // Clears the root's tag once the tree has been mapped. setRootTag then stores this binding
        // on the root so it can be found from the view later.
        this.llRootview.setTag(null);
        setRootTag(root);
        // Runs after the field initializer has set mDirtyFlags to all ones; it replaces that value
        // with 1 and asks for the first rebind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // The lock guards mDirtyFlags, which invalidateAll, hasPendingBindings and executeBindings
        // all read or write.
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Returns true from invalidateAll until executeBindings has reset the flags to zero.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With zero local fields nothing is observed, so no change ever triggers a rebind from
        // here.
        return false;
    }


    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Stores nothing for any variableId and always reports true.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // There is nothing to apply to the views, so the only work is marking the bindings as
            // up to date.
            mDirtyFlags = 0;
        }
    }
    /**
     * Starts with every bit set, so the binding counts as pending from construction; the
     * constructor's invalidateAll then narrows it to 1.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
