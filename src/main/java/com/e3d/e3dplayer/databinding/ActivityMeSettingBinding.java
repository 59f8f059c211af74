/*
 * Declares the view fields of the activity_me_setting layout and the static ways to get a binding
 * for it. The inflate overloads inflate the layout through ViewDataBinding.inflateInternal, and
 * the bind overloads wrap a view that is already inflated. Either way the binding library builds
 * the concrete subclass, which calls the protected constructor with the views it looked up. The
 * fields are final and set only in that constructor, so they refer to the same view objects for
 * the binding's whole life.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Holds the views of activity_me_setting; this layout has no bound
 * variables.
 */
public abstract class ActivityMeSettingBinding extends ViewDataBinding {
  /**
   * Fields are filled in the order of the constructor parameters, and the subclass must pass its
   * views in that order. Swapping two views of the same type would still compile but bind the
   * wrong view.
   */
  @NonNull
  public final Button btExit;

  @NonNull
  public final ImageView ivHeadImage;

  @NonNull
  public final LinearLayout llBack;

  @NonNull
  public final LinearLayout llCancelAccount;

  @NonNull
  public final LinearLayout llEmail;

  @NonNull
  public final LinearLayout llNickName;

  @NonNull
  public final LinearLayout llPhone;

  @NonNull
  public final LinearLayout llWxusername;

  @NonNull
  public final TextView tvEmail;

  @NonNull
  public final TextView tvGooglename;

  @NonNull
  public final TextView tvNickname;

  @NonNull
  public final TextView tvPhone;

  @NonNull
  public final TextView tvWxusername;

  /**
   * _localFieldCount goes to ViewDataBinding, which sizes its observed-field tracking by it. The
   * shown subclass passes 0.
   */
  protected ActivityMeSettingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btExit,
      ImageView ivHeadImage,
      LinearLayout llBack,
      LinearLayout llCancelAccount,
      LinearLayout llEmail,
      LinearLayout llNickName,
      LinearLayout llPhone,
      LinearLayout llWxusername,
      TextView tvEmail,
      TextView tvGooglename,
      TextView tvNickname,
      TextView tvPhone,
      TextView tvWxusername) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btExit = btExit;
    this.ivHeadImage = ivHeadImage;
    this.llBack = llBack;
    this.llCancelAccount = llCancelAccount;
    this.llEmail = llEmail;
    this.llNickName = llNickName;
    this.llPhone = llPhone;
    this.llWxusername = llWxusername;
    this.tvEmail = tvEmail;
    this.tvGooglename = tvGooglename;
    this.tvNickname = tvNickname;
    this.tvPhone = tvPhone;
    this.tvWxusername = tvWxusername;
  }

  @NonNull
  public static ActivityMeSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passes the app-wide default component, which stays null unless it was set through
    // DataBindingUtil.setDefaultComponent.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMeSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true the inflated view is added to root. Otherwise root only supplies
    // the layout params for the new view.
    return ViewDataBinding.<ActivityMeSettingBinding>inflateInternal(inflater, R.layout.activity_me_setting, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityMeSettingBinding inflate(@NonNull LayoutInflater inflater) {
    // The shortest form: it uses no parent and the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMeSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent, LayoutInflater ignores the layout_ attributes on the layout's root
    // element, and the view is returned unattached.
    return ViewDataBinding.<ActivityMeSettingBinding>inflateInternal(inflater, R.layout.activity_me_setting, null, false, component);
  }

  public static ActivityMeSettingBinding bind(@NonNull View view) {
    // The view should be the root of an inflated activity_me_setting layout. The layout id tells
    // the library which binding class to build for it.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityMeSettingBinding bind(@NonNull View view, @Nullable Object component) {
    // The library returns a general ViewDataBinding, and this cast narrows it to this type.
    return (ActivityMeSettingBinding)bind(component, view, R.layout.activity_me_setting);
  }
}
