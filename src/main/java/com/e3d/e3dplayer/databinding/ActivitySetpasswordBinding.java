/*
 * Declares the six view fields of the activity_setpassword layout: a confirm button, two password
 * inputs, two image toggles and a back container. It also has static inflate and bind methods that
 * let the binding library create the concrete subclass. That subclass passes the found views once
 * to the protected constructor, and the final fields keep them for the binding's life.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Holds the views of activity_setpassword; this layout has no bound
 * variables.
 */
public abstract class ActivitySetpasswordBinding extends ViewDataBinding {
  @NonNull
  public final Button btComfirmUpdate;

  /**
   * The two EditText and two ImageView fields come in same-typed pairs. Only the argument order in
   * the subclass decides which view lands in which field.
   */
  @NonNull
  public final EditText etAgainPassword;

  @NonNull
  public final EditText etNewPassword;

  @NonNull
  public final ImageView ivEye;

  @NonNull
  public final ImageView ivEye02;

  @NonNull
  public final LinearLayout llLoginBack;

  /**
   * Parameters are assigned in order, so the subclass must pass views in exactly this sequence.
   */
  protected ActivitySetpasswordBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btComfirmUpdate,
      EditText etAgainPassword,
      EditText etNewPassword,
      ImageView ivEye,
      ImageView ivEye02,
      LinearLayout llLoginBack) {
    // The local field count is handed to ViewDataBinding for its observed-field tracking.
    super(_bindingComponent, _root, _localFieldCount);
    this.btComfirmUpdate = btComfirmUpdate;
    this.etAgainPassword = etAgainPassword;
    this.etNewPassword = etNewPassword;
    this.ivEye = ivEye;
    this.ivEye02 = ivEye02;
    this.llLoginBack = llLoginBack;
  }

  @NonNull
  public static ActivitySetpasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passes the default component, null unless one was set through DataBindingUtil.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySetpasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true, the inflated view is also added to root.
    return ViewDataBinding.<ActivitySetpasswordBinding>inflateInternal(inflater, R.layout.activity_setpassword, root, attachToRoot, component);
  }

  @NonNull
  public static ActivitySetpasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySetpasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflated without a parent, so LayoutInflater ignores the layout_ attributes on the root
    // element and the view is not attached.
    return ViewDataBinding.<ActivitySetpasswordBinding>inflateInternal(inflater, R.layout.activity_setpassword, null, false, component);
  }

  public static ActivitySetpasswordBinding bind(@NonNull View view) {
    // The view should be the root of an inflated activity_setpassword layout.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySetpasswordBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id picks the binding class, and the cast narrows the library's general result to
    // this type.
    return (ActivitySetpasswordBinding)bind(component, view, R.layout.activity_setpassword);
  }
}
