/*
 * Builds the activity_play_web3d view holder by mapping the inflated tree into a ten-slot array
 * and passing the slots to the parent constructor in field order. It then keeps one dirty flag
 * that the data binding runtime checks. The layout has no variables or expressions, so
 * executeBindings only clears the flag and setVariable keeps nothing.
 */
package com.e3d.e3dplayer.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

public class ActivityPlayWeb3dBindingImpl extends ActivityPlayWeb3dBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 1 to 9, plus root slot 0, give the length 10 used by mapBindings. Each number must
        // equal the index cast for that view in the private constructor: webview is slot 2 and
        // bindings[2].
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.playerSurface, 1);
        sViewsWithIds.put(R.id.webview, 2);
        sViewsWithIds.put(R.id.imageEyeLost, 3);
        sViewsWithIds.put(R.id.tv_distin, 4);
        sViewsWithIds.put(R.id.suspendbutton, 5);
        sViewsWithIds.put(R.id.iv_img, 6);
        sViewsWithIds.put(R.id.ll_setting, 7);
        sViewsWithIds.put(R.id.seekbar_3d_strength, 8);
        sViewsWithIds.put(R.id.tv_status_text, 9);
    }

    public ActivityPlayWeb3dBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The views must be found before super(...) can receive them, which is why the constructor
        // chains through this(...).
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private ActivityPlayWeb3dBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[6]
            , (com.rey.material.widget.RelativeLayout) bindings[0]
            , (android.widget.LinearLayout) bindings[7]
            , (com.ixlavio.qas.ASPlaybackView) bindings[1]
            , (com.e3d.e3dplayer.seekbar.BubbleSeekBar) bindings[8]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[5]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[9]
            , (com.ixlavio.qas.Surface_webview) bindings[2]
            );
        // Clears the root's tag after mapping; setRootTag then stores this binding on the root so
        // it can be retrieved from the view.
        this.llRootview.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // The lock guards mDirtyFlags, which hasPendingBindings and executeBindings also touch.
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are observed, so no change ever requests a rebind.
        return false;
    }


    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    /**
     * All bits are set until the constructor's invalidateAll narrows the value to 1; any nonzero
     * value means a rebind is pending.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
