/*
 * Declares the typed view fields for layout activity_un_auth and the static factories that create
 * a binding for it. Each inflate overload ends in inflateInternal with R.layout.activity_un_auth,
 * and each bind overload ends in the protected bind with that same id; the overloads without a
 * component argument pass DataBindingUtil.getDefaultComponent(). The fields are final and set once
 * by the protected constructor, which ActivityUnAuthBindingImpl calls with the views it pulled
 * from the layout.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Holds the views of activity_un_auth; this layout has no bound
 * variables.
 */
public abstract class ActivityUnAuthBinding extends ViewDataBinding {
  @NonNull
  public final Button btApply;

  @NonNull
  public final Button btBack;

  @NonNull
  public final TextView tvApplyStatus;

  @NonNull
  public final TextView tvDeviceId;

  @NonNull
  public final TextView tvUseActivate;

  protected ActivityUnAuthBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btApply,
      Button btBack,
      TextView tvApplyStatus,
      TextView tvDeviceId,
      TextView tvUseActivate) {
    // The local field count is passed through to ViewDataBinding; ActivityUnAuthBindingImpl gives
    // 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.btApply = btApply;
    this.btBack = btBack;
    this.tvApplyStatus = tvApplyStatus;
    this.tvDeviceId = tvDeviceId;
    this.tvUseActivate = tvUseActivate;
  }

  @NonNull
  public static ActivityUnAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // attachToRoot true adds the inflated layout to root; false uses root only for layout
    // parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityUnAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityUnAuthBinding>inflateInternal(inflater, R.layout.activity_un_auth, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityUnAuthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityUnAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so the view is inflated detached and the caller must add getRoot() to a
    // hierarchy itself.
    return ViewDataBinding.<ActivityUnAuthBinding>inflateInternal(inflater, R.layout.activity_un_auth, null, false, component);
  }

  public static ActivityUnAuthBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityUnAuthBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityUnAuthBinding)bind(component, view, R.layout.activity_un_auth);
  }
}
