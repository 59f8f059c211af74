/*
 * Exposes the seventeen id-bearing views of R.layout.activity_login as public final fields,
 * including a CommonTabLayout from the flyco library, and offers static inflate and bind entry
 * points. The protected constructor fills the fields once. The concrete subclasses cast their slot
 * arrays in the same order as its parameters, so adding or reordering a view means changing both
 * sides. Inflate calls reach ViewDataBinding.inflateInternal and bind calls reach
 * ViewDataBinding.bind, each with R.layout.activity_login. Which subclass serves the default, land
 * or port layout is decided there, not in this class.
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
import com.flyco.tablayout.CommonTabLayout;

/**
 * Holds the views of activity_login (default, land and port variants share these fields); this
 * layout has no bound variables.
 */
public abstract class ActivityLoginBinding extends ViewDataBinding {
  /**
   * Every field below is final and set exactly once, from the constructor argument of the same
   * name.
   */
  @NonNull
  public final TextView btGmail;

  @NonNull
  public final Button btLogin;

  @NonNull
  public final TextView btSendVcode;

  @NonNull
  public final TextView btWx;

  @NonNull
  public final CheckBox ckProtol;

  @NonNull
  public final EditText etLoginAccount;

  @NonNull
  public final EditText etLoginUserName;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final EditText etVcode;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout llPassword;

  @NonNull
  public final LinearLayout llVcode;

  @NonNull
  public final RelativeLayout rlLogin;

  /**
   * Typed as the flyco CommonTabLayout, so each subclass must cast slot 14 to that class. An
   * inflated view of another type would fail that cast.
   */
  @NonNull
  public final CommonTabLayout tab;

  @NonNull
  public final TextView tvForgetPassword;

  @NonNull
  public final TextView tvProtocol;

  @NonNull
  public final TextView tvSkip;

  /**
   * _localFieldCount sizes the base class's table of observed fields. The three subclasses pass 0
   * because nothing is observed. Each view argument is stored exactly as received.
   */
  protected ActivityLoginBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView btGmail,
      Button btLogin,
      TextView btSendVcode,
      TextView btWx,
      CheckBox ckProtol,
      EditText etLoginAccount,
      EditText etLoginUserName,
      EditText etPassword,
      EditText etVcode,
      ImageView ivBack,
      LinearLayout llPassword,
      LinearLayout llVcode,
      RelativeLayout rlLogin,
      CommonTabLayout tab,
      TextView tvForgetPassword,
      TextView tvProtocol,
      TextView tvSkip) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btGmail = btGmail;
    this.btLogin = btLogin;
    this.btSendVcode = btSendVcode;
    this.btWx = btWx;
    this.ckProtol = ckProtol;
    this.etLoginAccount = etLoginAccount;
    this.etLoginUserName = etLoginUserName;
    this.etPassword = etPassword;
    this.etVcode = etVcode;
    this.ivBack = ivBack;
    this.llPassword = llPassword;
    this.llVcode = llVcode;
    this.rlLogin = rlLogin;
    this.tab = tab;
    this.tvForgetPassword = tvForgetPassword;
    this.tvProtocol = tvProtocol;
    this.tvSkip = tvSkip;
  }

  /**
   * Uses the process-wide default component from DataBindingUtil, which is null unless one has
   * been registered.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Marked deprecated. The non-deprecated overloads reach this method with
    // DataBindingUtil.getDefaultComponent() as the component.
    return ViewDataBinding.<ActivityLoginBinding>inflateInternal(inflater, R.layout.activity_login, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given and attachToRoot is false, so the tree is inflated detached. The caller
    // must add the root view to a hierarchy itself.
    return ViewDataBinding.<ActivityLoginBinding>inflateInternal(inflater, R.layout.activity_login, null, false, component);
  }

  public static ActivityLoginBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * The result of ViewDataBinding.bind is cast to ActivityLoginBinding. This only works if the
   * view is the root of an inflated activity_login layout in one of its variants.
   */
  @Deprecated
  public static ActivityLoginBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityLoginBinding)bind(component, view, R.layout.activity_login);
  }
}
