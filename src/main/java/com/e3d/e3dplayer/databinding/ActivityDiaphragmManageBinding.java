/*
 * Exposes the views of activity_diaphragm_manage as typed public fields: an ImageView, two
 * LinearLayouts, a RecyclerView and three TextViews. A subclass locates these views in the
 * inflated tree and hands them to the protected constructor, which stores each one once. Callers
 * obtain instances through the static inflate and bind overloads. The overloads without a
 * component argument pass DataBindingUtil's default component on to the deprecated ones, which
 * hand R.layout.activity_diaphragm_manage to ViewDataBinding.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Holds the views of activity_diaphragm_manage; this layout has no bound
 * variables.
 */
public abstract class ActivityDiaphragmManageBinding extends ViewDataBinding {
  @NonNull
  public final ImageView ivQrcode;

  @NonNull
  public final LinearLayout llCurrentSelectView;

  @NonNull
  public final LinearLayout llEmpty;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView tvActivateDevice;

  @NonNull
  public final TextView tvActivateModel;

  @NonNull
  public final TextView tvMopianCode;

  /**
   * Parameters follow the subclass's slot order, 1 through 7: ivQrcode comes from slot 1 and
   * tvMopianCode from slot 7. Reordering two parameters of the same type would compile but bind
   * the wrong views.
   */
  protected ActivityDiaphragmManageBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView ivQrcode,
      LinearLayout llCurrentSelectView,
      LinearLayout llEmpty,
      RecyclerView recyclerView,
      TextView tvActivateDevice,
      TextView tvActivateModel,
      TextView tvMopianCode) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ivQrcode = ivQrcode;
    this.llCurrentSelectView = llCurrentSelectView;
    this.llEmpty = llEmpty;
    this.recyclerView = recyclerView;
    this.tvActivateDevice = tvActivateDevice;
    this.tvActivateModel = tvActivateModel;
    this.tvMopianCode = tvMopianCode;
  }

  @NonNull
  public static ActivityDiaphragmManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityDiaphragmManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Every inflate overload that takes a parent reaches this call, where the layout id is fixed.
    return ViewDataBinding.<ActivityDiaphragmManageBinding>inflateInternal(inflater, R.layout.activity_diaphragm_manage, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityDiaphragmManageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityDiaphragmManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // The tree is built without a parent, so it is neither attached nor given a container's layout
    // parameters.
    return ViewDataBinding.<ActivityDiaphragmManageBinding>inflateInternal(inflater, R.layout.activity_diaphragm_manage, null, false, component);
  }

  public static ActivityDiaphragmManageBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityDiaphragmManageBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must come from activity_diaphragm_manage; the result is cast to this type.
    return (ActivityDiaphragmManageBinding)bind(component, view, R.layout.activity_diaphragm_manage);
  }
}
