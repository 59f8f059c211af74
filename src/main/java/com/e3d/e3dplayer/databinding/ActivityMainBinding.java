/*
 * Exposes the twenty id-bearing views of R.layout.activity_main as public final fields, along with
 * the static inflate and bind methods that create or look up the binding. The protected
 * constructor stores each view argument in the field of the same name, in declaration order, so a
 * subclass must pass its views in exactly that order. All inflate overloads route to
 * ViewDataBinding.inflateInternal and both bind overloads to ViewDataBinding.bind with
 * R.layout.activity_main. The overloads without a component substitute
 * DataBindingUtil.getDefaultComponent(). No variables or observables take part.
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
 * Holds the views of activity_main; this layout has no bound
 * variables.
 */
public abstract class ActivityMainBinding extends ViewDataBinding {
  /**
   * Like every field below, this is final and assigned once, from the constructor argument with
   * the same name.
   */
  @NonNull
  public final LinearLayout headerContainer;

  @NonNull
  public final ImageView ivDelete;

  @NonNull
  public final ImageView ivExitEdit;

  @NonNull
  public final ImageView ivHeadImage;

  @NonNull
  public final ImageView ivHome;

  @NonNull
  public final ImageView ivSetting;

  @NonNull
  public final LinearLayout llAiCenter;

  @NonNull
  public final LinearLayout llDeleteCmd;

  @NonNull
  public final LinearLayout llHome;

  @NonNull
  public final LinearLayout llLogin;

  @NonNull
  public final LinearLayout llSetting;

  @NonNull
  public final LinearLayout llUser;

  /**
   * Set from its own constructor argument, separately from the _root handed to the base class.
   * Whether both refer to the same view depends on the layout.
   */
  @NonNull
  public final LinearLayout rootview;

  @NonNull
  public final TextView tvAccount;

  @NonNull
  public final TextView tvAiBadge;

  @NonNull
  public final TextView tvAiCenter;

  @NonNull
  public final TextView tvHome;

  @NonNull
  public final TextView tvSetting;

  @NonNull
  public final TextView tvUnlongin;

  @NonNull
  public final TextView tvUsername;

  /**
   * _localFieldCount sizes the base class's table of observed fields. Each view argument is stored
   * as received, in the order the fields are declared.
   */
  protected ActivityMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout headerContainer,
      ImageView ivDelete,
      ImageView ivExitEdit,
      ImageView ivHeadImage,
      ImageView ivHome,
      ImageView ivSetting,
      LinearLayout llAiCenter,
      LinearLayout llDeleteCmd,
      LinearLayout llHome,
      LinearLayout llLogin,
      LinearLayout llSetting,
      LinearLayout llUser,
      LinearLayout rootview,
      TextView tvAccount,
      TextView tvAiBadge,
      TextView tvAiCenter,
      TextView tvHome,
      TextView tvSetting,
      TextView tvUnlongin,
      TextView tvUsername) {
    super(_bindingComponent, _root, _localFieldCount);
    this.headerContainer = headerContainer;
    this.ivDelete = ivDelete;
    this.ivExitEdit = ivExitEdit;
    this.ivHeadImage = ivHeadImage;
    this.ivHome = ivHome;
    this.ivSetting = ivSetting;
    this.llAiCenter = llAiCenter;
    this.llDeleteCmd = llDeleteCmd;
    this.llHome = llHome;
    this.llLogin = llLogin;
    this.llSetting = llSetting;
    this.llUser = llUser;
    this.rootview = rootview;
    this.tvAccount = tvAccount;
    this.tvAiBadge = tvAiBadge;
    this.tvAiCenter = tvAiCenter;
    this.tvHome = tvHome;
    this.tvSetting = tvSetting;
    this.tvUnlongin = tvUnlongin;
    this.tvUsername = tvUsername;
  }

  /**
   * Uses DataBindingUtil's default component, which is null unless one has been registered.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Marked deprecated. The overloads that take no component reach this method with the default
   * component filled in.
   */
  @NonNull
  @Deprecated
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, root, attachToRoot, component);
  }

  /**
   * Inflates without a parent, so the root has no layout parameters from a container until the
   * caller attaches it.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes null and false, so the inflated tree stays detached from any parent.
    return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, null, false, component);
  }

  /**
   * The view should be the root of an inflated activity_main. The default component is used as in
   * inflate.
   */
  public static ActivityMainBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityMainBinding bind(@NonNull View view, @Nullable Object component) {
    // Casts the result of ViewDataBinding.bind, so the library must resolve the view's layout to a
    // subclass of this type.
    return (ActivityMainBinding)bind(component, view, R.layout.activity_main);
  }
}
