/*
 * Declares typed fields for the Button, EditText and LinearLayout of activity_apply, plus the
 * factories that produce a binding. inflate builds the view tree from R.layout.activity_apply
 * through ViewDataBinding.inflateInternal, and bind wraps an existing tree. The non-deprecated
 * form of each passes DataBindingUtil.getDefaultComponent() in place of an explicit component.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Holds the views of activity_apply; this layout has no bound
 * variables.
 */
public abstract class ActivityApplyBinding extends ViewDataBinding {
  @NonNull
  public final Button btApply;

  /**
   * Typed as EditText, so getText() is available on this field without a cast.
   */
  @NonNull
  public final EditText etContent;

  @NonNull
  public final LinearLayout llBack;

  /**
   * Views arrive in slot order 1 to 3 from ActivityApplyBindingImpl; llBack is filled from slot 3,
   * the ll_Back id.
   */
  protected ActivityApplyBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btApply,
      EditText etContent,
      LinearLayout llBack) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btApply = btApply;
    this.etContent = etContent;
    this.llBack = llBack;
  }

  @NonNull
  public static ActivityApplyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Forwards with the default component, which is whatever was set through
    // DataBindingUtil.setDefaultComponent, else null.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityApplyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityApplyBinding>inflateInternal(inflater, R.layout.activity_apply, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityApplyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityApplyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityApplyBinding>inflateInternal(inflater, R.layout.activity_apply, null, false, component);
  }

  public static ActivityApplyBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityApplyBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view is the root of an activity_apply layout.
    return (ActivityApplyBinding)bind(component, view, R.layout.activity_apply);
  }
}
