/*
 * Binds the views of activity_register to the fields of ActivityRegisterBinding. mapBindings walks
 * the view tree once and fills a 16-slot array using the id-to-slot table. The private constructor
 * casts each slot and passes the views to the superclass in its parameter order. Unlike the other
 * shown layouts, the root here is a FrameLayout. The layout has no variables or observed fields,
 * so the dirty flag only tracks whether a pass is pending.
 */
package com.e3d.e3dplayer.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Binding for layout/activity_register.xml.
 */
public class ActivityRegisterBindingImpl extends ActivityRegisterBinding {

    /**
     * No included bound layouts, so mapBindings builds no child bindings.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to the array index the constructor casts.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slot 0 is the root; the casts in the constructor use these numbers.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.bt_register, 1);
        // bt_send_vcode takes slot 2, and the constructor casts bindings[2] to TextView, not
        // Button, to match the superclass field.
        sViewsWithIds.put(R.id.bt_send_vcode, 2);
        sViewsWithIds.put(R.id.ck_protol, 3);
        sViewsWithIds.put(R.id.et_invitation_code, 4);
        sViewsWithIds.put(R.id.et_login_password, 5);
        sViewsWithIds.put(R.id.et_login_user_name, 6);
        sViewsWithIds.put(R.id.et_nick, 7);
        sViewsWithIds.put(R.id.et_serialSn, 8);
        sViewsWithIds.put(R.id.et_vcode, 9);
        sViewsWithIds.put(R.id.iv_eye, 10);
        sViewsWithIds.put(R.id.iv_qrcode_serialSn, 11);
        sViewsWithIds.put(R.id.ll_loginBack, 12);
        sViewsWithIds.put(R.id.ll_permit, 13);
        sViewsWithIds.put(R.id.rl_login, 14);
        sViewsWithIds.put(R.id.tv_protocol, 15);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;

    /**
     * The library calls this for an inflated or bound activity_register view. The forwarded array
     * already holds every view it found.
     */
    public ActivityRegisterBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 16 slots: the root plus the 15 ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 16, sIncludes, sViewsWithIds));
    }
    private ActivityRegisterBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The order must match ActivityRegisterBinding's constructor. A swap between two EditText
        // slots would compile but put inputs in the wrong fields. The 0 means no observable fields
        // are tracked.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.CheckBox) bindings[3]
            , (android.widget.EditText) bindings[4]
            , (android.widget.EditText) bindings[5]
            , (android.widget.EditText) bindings[6]
            , (android.widget.EditText) bindings[7]
            , (android.widget.EditText) bindings[8]
            , (android.widget.EditText) bindings[9]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.LinearLayout) bindings[12]
            , (android.widget.LinearLayout) bindings[13]
            , (android.widget.RelativeLayout) bindings[14]
            , (android.widget.TextView) bindings[15]
            );
        // The root is cast to FrameLayout, so the cast throws ClassCastException if the layout's
        // root element becomes another type.
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        // The root's marker tag served the view lookup in mapBindings and is cleared now that the
        // array is filled.
        this.mboundView0.setTag(null);
        // Stores this binding on the root, so the library returns it for that view later instead
        // of building another.
        setRootTag(root);
        // Leaves one pass pending; that pass only clears the flag.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // One set bit is enough, since any nonzero value reads as pending.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Locked like invalidateAll and executeBindings. The result is true from invalidateAll
        // until the next executeBindings.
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
        // Nothing is observed with a field count of 0, so no change ever asks for a rebind.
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
