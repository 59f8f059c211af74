/*
 * Wraps the views of a layout with fifteen id'd children under a LinearLayout root in typed
 * fields, with no bound variables. The public constructor has mapBindings fill a 16-slot array
 * using the id-to-slot table built in the static block, and the private constructor casts slots 1
 * to 15 into the parent's fields in that same order. mDirtyFlags, guarded by synchronized(this)
 * after its initializer, is 1 after construction, stays nonzero until executeBindings zeroes it,
 * and is what hasPendingBindings reports.
 */
package com.e3d.e3dplayer.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

public class ActivityTestModeBindingImpl extends ActivityTestModeBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    // Slot 0 is the root; each id maps to the index that the constructor later casts.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.iv_back, 1);
    sViewsWithIds.put(R.id.recyclerView0, 2);
    sViewsWithIds.put(R.id.recyclerView1, 3);
    sViewsWithIds.put(R.id.rl_login, 4);
    sViewsWithIds.put(R.id.tv_convert_shixiao, 5);
    sViewsWithIds.put(R.id.tv_convert_status, 6);
    sViewsWithIds.put(R.id.tv_download_num, 7);
    sViewsWithIds.put(R.id.tv_file_size, 8);
    sViewsWithIds.put(R.id.tv_file_type, 9);
    sViewsWithIds.put(R.id.tv_param_l, 10);
    sViewsWithIds.put(R.id.tv_param_p, 11);
    sViewsWithIds.put(R.id.tv_param_play_l, 12);
    sViewsWithIds.put(R.id.tv_param_play_p, 13);
    sViewsWithIds.put(R.id.tv_param_use_l, 14);
    sViewsWithIds.put(R.id.tv_param_use_p, 15);
  }
  // views
  @NonNull
  private final android.widget.LinearLayout mboundView0;

  public ActivityTestModeBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    // 16 slots: the root at index 0 plus the 15 ids above; sIncludes is null, so no included
    // layouts are mapped.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 16, sIncludes, sViewsWithIds));
  }
  private ActivityTestModeBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Argument order must match the slot numbers: moving an id in the static table without moving
    // its cast here would hand the wrong view to a field or throw ClassCastException.
    super(bindingComponent, root, 0
        , (android.widget.ImageView) bindings[1]
        , (androidx.recyclerview.widget.RecyclerView) bindings[2]
        , (androidx.recyclerview.widget.RecyclerView) bindings[3]
        , (android.widget.LinearLayout) bindings[4]
        , (android.widget.TextView) bindings[5]
        , (android.widget.TextView) bindings[6]
        , (android.widget.TextView) bindings[7]
        , (android.widget.TextView) bindings[8]
        , (android.widget.TextView) bindings[9]
        , (android.widget.TextView) bindings[10]
        , (android.widget.TextView) bindings[11]
        , (android.widget.TextView) bindings[12]
        , (android.widget.TextView) bindings[13]
        , (android.widget.TextView) bindings[14]
        , (android.widget.TextView) bindings[15]
        );
    this.mboundView0 = (android.widget.LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    // Leaves the flag at 1 and requests a first binding pass.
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
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Every id is accepted and the value discarded; no variable is stored.
    return true;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }

  private long mDirtyFlags = 0xffffffffffffffffL;
}
