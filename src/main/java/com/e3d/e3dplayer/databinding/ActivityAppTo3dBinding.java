/*
 * Gives typed access to the four views of activity_app_to_3d and creates bindings for that layout.
 * Every inflate overload resolves to ViewDataBinding.inflateInternal with
 * R.layout.activity_app_to_3d, and every bind overload to ViewDataBinding.bind; the overloads
 * without a component use DataBindingUtil.getDefaultComponent(). The fields are final and set only
 * by the constructor, which ActivityAppTo3dBindingImpl calls with views found by id.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Views of activity_app_to_3d.
 */
public abstract class ActivityAppTo3dBinding extends ViewDataBinding {
  /**
   * btStart is typed as TextView, so the element with id bt_start may be any TextView subclass,
   * Button included.
   */
  @NonNull
  public final TextView btStart;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llRequirements;

  @NonNull
  public final TextView tvStatus;

  /**
   * Parameter order matches the slot numbers 1 to 4 in ActivityAppTo3dBindingImpl, where each view
   * is cast before this constructor runs.
   */
  protected ActivityAppTo3dBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView btStart,
      ImageView ivBack,
      LinearLayout llRequirements,
      TextView tvStatus) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btStart = btStart;
    this.ivBack = ivBack;
    this.llRequirements = llRequirements;
    this.tvStatus = tvStatus;
  }

  @NonNull
  public static ActivityAppTo3dBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAppTo3dBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityAppTo3dBinding>inflateInternal(inflater, R.layout.activity_app_to_3d, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityAppTo3dBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAppTo3dBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // A null parent with attachToRoot false returns the layout root unattached, without layout
    // parameters from a parent.
    return ViewDataBinding.<ActivityAppTo3dBinding>inflateInternal(inflater, R.layout.activity_app_to_3d, null, false, component);
  }

  public static ActivityAppTo3dBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityAppTo3dBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityAppTo3dBinding)bind(component, view, R.layout.activity_app_to_3d);
  }
}
