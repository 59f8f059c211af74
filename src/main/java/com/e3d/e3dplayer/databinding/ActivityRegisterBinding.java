/*
 * Declares the fifteen view fields of the activity_register layout: buttons, text inputs, a
 * checkbox, images and containers. It also has the static inflate and bind methods through which
 * the binding library creates the concrete subclass. That subclass finds the views once and passes
 * them to the protected constructor, which stores them in final fields. The binding holds no
 * variables, so any reading of inputs or handling of clicks happens in the code that uses these
 * fields.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Holds the views of activity_register; this layout has no bound
 * variables.
 */
public abstract class ActivityRegisterBinding extends ViewDataBinding {
  @NonNull
  public final Button btRegister;

  /**
   * Typed as TextView, unlike btRegister, so the subclass must cast slot 2 to TextView to match.
   */
  @NonNull
  public final TextView btSendVcode;

  @NonNull
  public final CheckBox ckProtol;

  /**
   * The six EditText fields are separate parameters of the same type. Only the argument order in
   * the subclass decides which input ends up in which field.
   */
  @NonNull
  public final EditText etInvitationCode;

  @NonNull
  public final EditText etLoginPassword;

  @NonNull
  public final EditText etLoginUserName;

  @NonNull
  public final EditText etNick;

  @NonNull
  public final EditText etSerialSn;

  @NonNull
  public final EditText etVcode;

  @NonNull
  public final ImageView ivEye;

  @NonNull
  public final ImageView ivQrcodeSerialSn;

  @NonNull
  public final LinearLayout llLoginBack;

  @NonNull
  public final LinearLayout llPermit;

  /**
   * A RelativeLayout, while the other containers here are LinearLayouts; the subclass's cast for
   * this slot has to match.
   */
  @NonNull
  public final RelativeLayout rlLogin;

  @NonNull
  public final TextView tvProtocol;

  /**
   * The parameter order defines the contract with the subclass. For example, the fourth view,
   * etInvitationCode, must be the view the subclass reads from its fourth slot.
   */
  protected ActivityRegisterBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btRegister,
      TextView btSendVcode,
      CheckBox ckProtol,
      EditText etInvitationCode,
      EditText etLoginPassword,
      EditText etLoginUserName,
      EditText etNick,
      EditText etSerialSn,
      EditText etVcode,
      ImageView ivEye,
      ImageView ivQrcodeSerialSn,
      LinearLayout llLoginBack,
      LinearLayout llPermit,
      RelativeLayout rlLogin,
      TextView tvProtocol) {
    // The local field count goes to ViewDataBinding to size its tracking of observed fields.
    super(_bindingComponent, _root, _localFieldCount);
    this.btRegister = btRegister;
    this.btSendVcode = btSendVcode;
    this.ckProtol = ckProtol;
    this.etInvitationCode = etInvitationCode;
    this.etLoginPassword = etLoginPassword;
    this.etLoginUserName = etLoginUserName;
    this.etNick = etNick;
    this.etSerialSn = etSerialSn;
    this.etVcode = etVcode;
    this.ivEye = ivEye;
    this.ivQrcodeSerialSn = ivQrcodeSerialSn;
    this.llLoginBack = llLoginBack;
    this.llPermit = llPermit;
    this.rlLogin = rlLogin;
    this.tvProtocol = tvProtocol;
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's default component, which is null unless one was set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, root only provides layout params, and the caller adds the view
    // itself.
    return ViewDataBinding.<ActivityRegisterBinding>inflateInternal(inflater, R.layout.activity_register, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent means the inflated view is unattached and its root's layout_ attributes are
    // ignored.
    return ViewDataBinding.<ActivityRegisterBinding>inflateInternal(inflater, R.layout.activity_register, null, false, component);
  }

  public static ActivityRegisterBinding bind(@NonNull View view) {
    // The view should be the root of an inflated activity_register layout.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityRegisterBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id tells the library which binding to build, and the cast narrows the result to
    // this type.
    return (ActivityRegisterBinding)bind(component, view, R.layout.activity_register);
  }
}
