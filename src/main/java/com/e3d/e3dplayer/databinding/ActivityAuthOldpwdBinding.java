/*
 * Gives typed access to a button, an edit text and a linear layout in the activity_auth_oldpwd
 * layout, plus static factories that either inflate that layout or attach to a view already
 * inflated from it. Each overload without a component argument passes DataBindingUtil's default
 * component to its deprecated twin. That twin calls inflateInternal or bind with this layout's id.
 * The three view fields are set once, by a subclass constructor that has already found the views,
 * and never change after that.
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
 * Holds the views of activity_auth_oldpwd; this layout has no bound
 * variables.
 */
public abstract class ActivityAuthOldpwdBinding extends ViewDataBinding {
  @NonNull
  public final Button btLogin;

  @NonNull
  public final EditText etVcode;

  @NonNull
  public final LinearLayout llLoginBack;

  protected ActivityAuthOldpwdBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btLogin,
      EditText etVcode,
      LinearLayout llLoginBack) {
    // The parent is set up before the views are stored; the views arrive already located, so
    // nothing here searches the layout.
    super(_bindingComponent, _root, _localFieldCount);
    this.btLogin = btLogin;
    this.etVcode = etVcode;
    this.llLoginBack = llLoginBack;
  }

  @NonNull
  public static ActivityAuthOldpwdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAuthOldpwdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root may be null, and attachToRoot has an effect only when a parent is given.
    return ViewDataBinding.<ActivityAuthOldpwdBinding>inflateInternal(inflater, R.layout.activity_auth_oldpwd, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityAuthOldpwdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAuthOldpwdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is passed and nothing is attached, so the caller must place the returned root view
    // itself.
    return ViewDataBinding.<ActivityAuthOldpwdBinding>inflateInternal(inflater, R.layout.activity_auth_oldpwd, null, false, component);
  }

  public static ActivityAuthOldpwdBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityAuthOldpwdBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityAuthOldpwdBinding)bind(component, view, R.layout.activity_auth_oldpwd);
  }
}
