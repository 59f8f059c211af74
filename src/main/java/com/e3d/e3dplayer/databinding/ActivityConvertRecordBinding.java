/*
 * Exposes the views of activity_convert_record as public final fields, each typed to its widget:
 * three ImageViews, two LinearLayouts, a RecyclerView and a SmartRefreshLayout. The protected
 * constructor receives these views from its subclass, which finds them in the inflated tree, and
 * stores each one once. Callers get an instance only through the static inflate and bind
 * overloads. The overloads without a component argument use DataBindingUtil's default component
 * and delegate to the deprecated ones, which pass R.layout.activity_convert_record to
 * ViewDataBinding.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Holds the views of activity_convert_record; this layout has no bound
 * variables.
 */
public abstract class ActivityConvertRecordBinding extends ViewDataBinding {
  @NonNull
  public final ImageView ivDelete;

  @NonNull
  public final ImageView ivExitEdit;

  @NonNull
  public final ImageView ivYiwen;

  @NonNull
  public final LinearLayout llBack;

  @NonNull
  public final LinearLayout llDeleteCmd;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SmartRefreshLayout refreshLayout;

  /**
   * Argument order must match the subclass's casts: the view in slot 1 arrives as ivDelete and the
   * view in slot 7 as refreshLayout. Swapping two views of the same type would still compile but
   * would wire the wrong widget.
   */
  protected ActivityConvertRecordBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView ivDelete,
      ImageView ivExitEdit,
      ImageView ivYiwen,
      LinearLayout llBack,
      LinearLayout llDeleteCmd,
      RecyclerView recyclerView,
      SmartRefreshLayout refreshLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ivDelete = ivDelete;
    this.ivExitEdit = ivExitEdit;
    this.ivYiwen = ivYiwen;
    this.llBack = llBack;
    this.llDeleteCmd = llDeleteCmd;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
  }

  @NonNull
  public static ActivityConvertRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityConvertRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // This overload fixes the layout id; every inflate overload with a parent argument ends up
    // here.
    return ViewDataBinding.<ActivityConvertRecordBinding>inflateInternal(inflater, R.layout.activity_convert_record, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityConvertRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityConvertRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent and no attaching, the tree is returned detached and without layout parameters
    // from a container.
    return ViewDataBinding.<ActivityConvertRecordBinding>inflateInternal(inflater, R.layout.activity_convert_record, null, false, component);
  }

  public static ActivityConvertRecordBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityConvertRecordBinding bind(@NonNull View view, @Nullable Object component) {
    // Expects a view inflated from activity_convert_record, and casts the result to this type.
    return (ActivityConvertRecordBinding)bind(component, view, R.layout.activity_convert_record);
  }
}
