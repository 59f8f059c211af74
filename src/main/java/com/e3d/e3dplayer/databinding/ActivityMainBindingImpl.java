/*
 * Binds the views of activity_main to the fields of ActivityMainBinding. The static table gives
 * each view id a slot number. The public constructor has mapBindings walk the view tree and fill a
 * 20-element array by those slots, and the private constructor casts each slot to its view type
 * and passes it to the superclass. The layout has no variables and no observed fields, so the
 * dirty flag only records whether a pass is pending: invalidateAll sets it and executeBindings
 * clears it.
 */
package com.e3d.e3dplayer.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Binding for layout/activity_main.xml.
 */
public class ActivityMainBindingImpl extends ActivityMainBinding {

    /**
     * Null because the layout includes no other bound layouts, so mapBindings has no child
     * bindings to build.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slot 0 is the root; the casts in the constructor use these numbers.
        sViewsWithIds = new SparseIntArray();
        // A slot number here must match the index the constructor reads for that view. For
        // example, iv_home is put at 5, so bindings[5] is cast to ImageView and passed as the
        // fifth view argument.
        sViewsWithIds.put(R.id.header_container, 1);
        sViewsWithIds.put(R.id.iv_delete, 2);
        sViewsWithIds.put(R.id.iv_exit_edit, 3);
        sViewsWithIds.put(R.id.iv_head_image, 4);
        sViewsWithIds.put(R.id.iv_home, 5);
        sViewsWithIds.put(R.id.iv_setting, 6);
        sViewsWithIds.put(R.id.ll_ai_center, 7);
        sViewsWithIds.put(R.id.ll_delete_cmd, 8);
        sViewsWithIds.put(R.id.ll_home, 9);
        sViewsWithIds.put(R.id.ll_login, 10);
        sViewsWithIds.put(R.id.ll_setting, 11);
        sViewsWithIds.put(R.id.ll_user, 12);
        sViewsWithIds.put(R.id.tv_account, 13);
        sViewsWithIds.put(R.id.tv_ai_badge, 14);
        sViewsWithIds.put(R.id.tv_ai_center, 15);
        sViewsWithIds.put(R.id.tv_home, 16);
        sViewsWithIds.put(R.id.tv_setting, 17);
        sViewsWithIds.put(R.id.tv_unlongin, 18);
        sViewsWithIds.put(R.id.tv_username, 19);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    /**
     * The array from mapBindings goes straight to the private constructor, so every view is found
     * before any field is assigned.
     */
    public ActivityMainBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 20 slots: the root plus the 19 ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
    }
    private ActivityMainBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The argument order must follow the parameters of ActivityMainBinding's constructor. The
        // root, slot 0, is passed as the thirteenth view, between slots 12 and 13. The leading 0
        // is the count of observed fields, which is why onFieldChange never has one to handle.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.LinearLayout) bindings[11]
            , (android.widget.LinearLayout) bindings[12]
            , (android.widget.LinearLayout) bindings[0]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[19]
            );
        // The cast throws ClassCastException if the root element of activity_main becomes anything
        // other than a LinearLayout.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // The root's plain tag marked it for the view lookup in mapBindings and is not needed once
        // the array is filled.
        this.mboundView0.setTag(null);
        // Stores this binding on the root, so the library can return it for that view instead of
        // building a second binding.
        setRootTag(root);
        // Marks a pass as pending and schedules it through requestRebind, even though that pass
        // changes no view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any nonzero value means a pass is pending. One bit is enough because nothing
                // else is tracked.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reads under the same lock that invalidateAll and executeBindings write under. The result
        // is true from invalidateAll until the next executeBindings.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // No variables are declared; every id is accepted and its value ignored.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The superclass was given 0 observed fields, so no field change can ever ask for a
        // rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        // No view depends on data, so a pass only clears the pending flag.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
