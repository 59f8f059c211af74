/*
 * Binds the five id'd views of layout activity_un_auth_diaphragm, a Button, two EditTexts, an
 * ImageView and a TextView, to the fields of ActivityUnAuthDiaphragmBinding. mapBindings places
 * each view at the slot given by sViewsWithIds, and the private constructor casts each slot to the
 * type the parent's constructor expects. With no variables or observable fields, the dirty flag is
 * the only state: invalidateAll sets it to 1, executeBindings clears it, and hasPendingBindings
 * reports whether it is nonzero.
 */
package com.e3d.e3dplayer.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Binding for layout/activity_un_auth_diaphragm.xml.
 */
public class ActivityUnAuthDiaphragmBindingImpl extends ActivityUnAuthDiaphragmBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slot 0 is the root; the casts in the constructor use these numbers.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.bt_apply, 1);
        sViewsWithIds.put(R.id.et_device_name, 2);
        sViewsWithIds.put(R.id.et_serialSn, 3);
        sViewsWithIds.put(R.id.iv_qrcode_serialSn, 4);
        sViewsWithIds.put(R.id.tv_device_id, 5);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ActivityUnAuthDiaphragmBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 6 slots: the root plus the 5 ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ActivityUnAuthDiaphragmBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts run in slot order; a mismatch between a view's class in the layout and the cast
        // here throws ClassCastException during construction.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[1]
            , (android.widget.EditText) bindings[2]
            , (android.widget.EditText) bindings[3]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.TextView) bindings[5]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Sets the flag to 1 and requests a rebind, so the first pass follows construction.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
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
        // Reached only when a pass has already reset the flag to 0.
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
        // Returns false for any field id because nothing is observed.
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
