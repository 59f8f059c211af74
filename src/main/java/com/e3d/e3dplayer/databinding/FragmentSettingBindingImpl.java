/*
 * Concrete binding for the settings screen. A static table maps 22 view ids to slots 1 to 22, and
 * the public constructor has mapBindings fill a 23-slot array by walking the inflated tree. The
 * private constructor then casts each slot into the matching field of FragmentSettingBinding and
 * keeps the ScrollView root from slot 0. No data reaches the views, so the dirty flag only tracks
 * whether a rebind is pending between invalidateAll and executeBindings.
 */
package com.e3d.e3dplayer.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Binding for layout/fragment_setting.xml.
 */
public class FragmentSettingBindingImpl extends FragmentSettingBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Keys are resource ids and values are slot numbers. An id missing from the layout leaves its
     * slot null, and casting null yields a null field rather than an exception.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slot 0 is the root; the casts in the constructor use these numbers.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.iv_apply_icon, 1);
        sViewsWithIds.put(R.id.iv_cut_2to3, 2);
        sViewsWithIds.put(R.id.iv_gotall, 3);
        sViewsWithIds.put(R.id.iv_jiaozhun, 4);
        sViewsWithIds.put(R.id.iv_update_icon, 5);
        sViewsWithIds.put(R.id.ll_about_us, 6);
        sViewsWithIds.put(R.id.ll_auth_status, 7);
        sViewsWithIds.put(R.id.ll_init_2to3, 8);
        sViewsWithIds.put(R.id.ll_permit, 9);
        sViewsWithIds.put(R.id.ll_unpermit, 10);
        sViewsWithIds.put(R.id.ll_yejinggs_status, 11);
        // Slots 12 and 13 hold the two switches, which the constructor casts to SwitchButton.
        sViewsWithIds.put(R.id.sb_open_start, 12);
        sViewsWithIds.put(R.id.sb_yejinggs, 13);
        sViewsWithIds.put(R.id.tv_activate, 14);
        sViewsWithIds.put(R.id.tv_app_version, 15);
        sViewsWithIds.put(R.id.tv_auth_status, 16);
        sViewsWithIds.put(R.id.tv_device_id, 17);
        sViewsWithIds.put(R.id.tv_device_model, 18);
        sViewsWithIds.put(R.id.tv_init_2to3_status, 19);
        sViewsWithIds.put(R.id.tv_jiaozhun_status, 20);
        sViewsWithIds.put(R.id.tv_param, 21);
        sViewsWithIds.put(R.id.tv_trial_time, 22);
    }
    // views
    @NonNull
    private final android.widget.ScrollView mboundView0;

    public FragmentSettingBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 23 slots: the root plus the 22 ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
    }
    /**
     * The arguments must follow the parent constructor's parameter order. Swapping two slots of
     * the same view type still compiles, but it binds the wrong views to the fields.
     */
    private FragmentSettingBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.LinearLayout) bindings[11]
            , (com.kyleduo.switchbutton.SwitchButton) bindings[12]
            , (com.kyleduo.switchbutton.SwitchButton) bindings[13]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[19]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[22]
            );
        // The root of this layout is a ScrollView; if the layout's root element changes type, this
        // cast fails at construction.
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Replaces the all-ones initial flag with 1 and posts a rebind, so hasPendingBindings
        // reports true until that pass runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        // The library schedules executeBindings rather than running it here, so the flag set above
        // stays nonzero until then.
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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // No variables are declared; every id is accepted and its value ignored.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so a field change never triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        // No view depends on data, so a pass only clears the pending flag.
        synchronized(this) {
            // This runs under the same lock that invalidateAll holds, so two threads never read or
            // write the flag at once.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
