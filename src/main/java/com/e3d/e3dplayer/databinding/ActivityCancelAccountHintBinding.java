/*
 * Exposes a button, a check box and a linear layout from activity_cancel_account_hint as final
 * fields. Static factories either inflate that layout or bind a view already inflated from it.
 * Each overload without a component uses DataBindingUtil's default component and forwards to the
 * deprecated overload. That overload calls inflateInternal or bind with this layout's id. The
 * constructor receives the three views already found and stores them once.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Holds the views of activity_cancel_account_hint; this layout has no bound
 * variables.
 */
public abstract class ActivityCancelAccountHintBinding extends ViewDataBinding {
  @NonNull
  public final Button btCancel;

  @NonNull
  public final CheckBox ckProtol;

  @NonNull
  public final LinearLayout llBack;

  protected ActivityCancelAccountHintBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btCancel,
      CheckBox ckProtol,
      LinearLayout llBack) {
    // The parent is initialised before the three views are assigned.
    super(_bindingComponent, _root, _localFieldCount);
    this.btCancel = btCancel;
    this.ckProtol = ckProtol;
    this.llBack = llBack;
  }

  @NonNull
  public static ActivityCancelAccountHintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCancelAccountHintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // If root is given and attachToRoot is true, the inflated layout is added to root; if root is
    // null the flag has no effect.
    return ViewDataBinding.<ActivityCancelAccountHintBinding>inflateInternal(inflater, R.layout.activity_cancel_account_hint, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityCancelAccountHintBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCancelAccountHintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attaching, leaving the returned root for the caller to place.
    return ViewDataBinding.<ActivityCancelAccountHintBinding>inflateInternal(inflater, R.layout.activity_cancel_account_hint, null, false, component);
  }

  public static ActivityCancelAccountHintBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityCancelAccountHintBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id chooses the binding type for the view, so only a view inflated from
    // activity_cancel_account_hint fits this cast.
    return (ActivityCancelAccountHintBinding)bind(component, view, R.layout.activity_cancel_account_hint);
  }
}
