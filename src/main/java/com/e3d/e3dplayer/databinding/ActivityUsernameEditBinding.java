/*
 * Declares the typed view fields for layout activity_username_edit, a Button, an EditText and a
 * LinearLayout, together with static factories that inflate the layout or attach a binding to an
 * existing view. The inflate and bind overloads without a component forward
 * DataBindingUtil.getDefaultComponent() to deprecated overloads, which call inflateInternal or the
 * protected bind with R.layout.activity_username_edit. The protected constructor stores the views
 * ActivityUsernameEditBindingImpl pulled from the layout in final fields.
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
 * Holds the views of activity_username_edit; this layout has no bound
 * variables.
 */
public abstract class ActivityUsernameEditBinding extends ViewDataBinding {
  @NonNull
  public final Button btSave;

  @NonNull
  public final EditText etUsername;

  @NonNull
  public final LinearLayout llBack;

  protected ActivityUsernameEditBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btSave,
      EditText etUsername,
      LinearLayout llBack) {
    // ViewDataBinding receives the component, root and local field count; the fields are set after
    // it returns.
    super(_bindingComponent, _root, _localFieldCount);
    this.btSave = btSave;
    this.etUsername = etUsername;
    this.llBack = llBack;
  }

  @NonNull
  public static ActivityUsernameEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityUsernameEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityUsernameEditBinding>inflateInternal(inflater, R.layout.activity_username_edit, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityUsernameEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityUsernameEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attachToRoot false returns a detached view tree that the caller must
    // place itself.
    return ViewDataBinding.<ActivityUsernameEditBinding>inflateInternal(inflater, R.layout.activity_username_edit, null, false, component);
  }

  public static ActivityUsernameEditBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityUsernameEditBinding bind(@NonNull View view, @Nullable Object component) {
    // The result of the protected bind is cast to this type.
    return (ActivityUsernameEditBinding)bind(component, view, R.layout.activity_username_edit);
  }
}
