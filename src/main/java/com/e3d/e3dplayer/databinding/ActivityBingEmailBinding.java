/*
 * Holds a button, a text view, two edit texts and a linear layout from activity_bing_email, and
 * offers static factories that inflate that layout or wrap a view already inflated from it. The
 * overloads without a component look up DataBindingUtil's default component and forward it. The
 * deprecated overloads do the work, calling inflateInternal or bind with this layout's id. The
 * five view fields are assigned once in the constructor, which a subclass calls after finding the
 * views in the layout.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Holds the views of activity_bing_email; this layout has no bound
 * variables.
 */
public abstract class ActivityBingEmailBinding extends ViewDataBinding {
  @NonNull
  public final Button btLogin;

  @NonNull
  public final TextView btSendVcode;

  @NonNull
  public final EditText etMobileEmail;

  @NonNull
  public final EditText etVcode;

  @NonNull
  public final LinearLayout llLoginBack;

  protected ActivityBingEmailBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btLogin,
      TextView btSendVcode,
      EditText etMobileEmail,
      EditText etVcode,
      LinearLayout llLoginBack) {
    // The local field count is passed through unchanged; the subclass shown for this layout passes
    // 0 because nothing is observed.
    super(_bindingComponent, _root, _localFieldCount);
    this.btLogin = btLogin;
    this.btSendVcode = btSendVcode;
    this.etMobileEmail = etMobileEmail;
    this.etVcode = etVcode;
    this.llLoginBack = llLoginBack;
  }

  @NonNull
  public static ActivityBingEmailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityBingEmailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // If attachToRoot is true and root is given, the inflated layout becomes a child of root.
    return ViewDataBinding.<ActivityBingEmailBinding>inflateInternal(inflater, R.layout.activity_bing_email, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityBingEmailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityBingEmailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so layout parameters from the root element are not resolved against
    // any container.
    return ViewDataBinding.<ActivityBingEmailBinding>inflateInternal(inflater, R.layout.activity_bing_email, null, false, component);
  }

  public static ActivityBingEmailBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityBingEmailBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id here decides which binding type is created for the view, so the view must have
    // been inflated from activity_bing_email or the cast cannot hold.
    return (ActivityBingEmailBinding)bind(component, view, R.layout.activity_bing_email);
  }
}
