/*
 * Builds the ActivityLoginBinding for the landscape activity_login layout. It maps the inflated
 * tree into 18 slots through a static id table and casts slots 1 to 17 into the parent's
 * constructor. Those slots and casts match the default and portrait classes, so code that holds
 * the parent type sees the same fields whichever variant was inflated. A view with a different
 * widget type in this variant would break its cast. Binding state is a single dirty flag guarded
 * by the instance lock: invalidateAll raises it, executeBindings drops it and hasPendingBindings
 * reports it.
 */
package com.e3d.e3dplayer.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Binding for layout-land/activity_login.xml; gives each id the same slot as ActivityLoginBindingImpl.
 */
public class ActivityLoginBindingLandImpl extends ActivityLoginBinding {

    /**
     * Null: the landscape layout pulls in no nested binding layouts.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slot 0 is the root; the casts in the constructor use these numbers.
        sViewsWithIds = new SparseIntArray();
        // Each number is a position in the array returned by mapBindings. Slot 0 stays reserved
        // for the root, which carries no id here.
        sViewsWithIds.put(R.id.bt_gmail, 1);
        sViewsWithIds.put(R.id.bt_login, 2);
        sViewsWithIds.put(R.id.bt_send_vcode, 3);
        sViewsWithIds.put(R.id.bt_wx, 4);
        sViewsWithIds.put(R.id.ck_protol, 5);
        sViewsWithIds.put(R.id.et_login_account, 6);
        sViewsWithIds.put(R.id.et_login_user_name, 7);
        sViewsWithIds.put(R.id.et_password, 8);
        sViewsWithIds.put(R.id.et_vcode, 9);
        sViewsWithIds.put(R.id.iv_back, 10);
        sViewsWithIds.put(R.id.ll_password, 11);
        sViewsWithIds.put(R.id.ll_vcode, 12);
        sViewsWithIds.put(R.id.rl_login, 13);
        sViewsWithIds.put(R.id.tab, 14);
        sViewsWithIds.put(R.id.tv_forget_password, 15);
        sViewsWithIds.put(R.id.tv_protocol, 16);
        sViewsWithIds.put(R.id.tv_skip, 17);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;

    public ActivityLoginBindingLandImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 18 slots: the root plus the 17 ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
    }
    private ActivityLoginBindingLandImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The zero tells the base class there are no observable fields. The casts follow the
        // parent's parameter order, so bindings[14] must be a CommonTabLayout.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            , (android.widget.Button) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.CheckBox) bindings[5]
            , (android.widget.EditText) bindings[6]
            , (android.widget.EditText) bindings[7]
            , (android.widget.EditText) bindings[8]
            , (android.widget.EditText) bindings[9]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.LinearLayout) bindings[11]
            , (android.widget.LinearLayout) bindings[12]
            , (android.widget.RelativeLayout) bindings[13]
            , (com.flyco.tablayout.CommonTabLayout) bindings[14]
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[17]
            );
        // The root is a FrameLayout with no id, so it is kept privately rather than exposed as a
        // parent field.
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        // Removes the layout tag on the root that mapBindings used to identify this layout.
        this.mboundView0.setTag(null);
        // Records this binding on the root view, so looking the binding up from that view later
        // finds this object.
        setRootTag(root);
        // Placed after every assignment so the scheduled rebind never sees an unset field. The
        // flag goes from all ones to 1.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        // Requests a rebind after the lock is released, so executeBindings runs later and not
        // inside this call.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any non-zero value means an invalidateAll has not yet been followed by
            // executeBindings.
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
        // With nothing observed, there is no field id to react to, so the answer is always false.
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
