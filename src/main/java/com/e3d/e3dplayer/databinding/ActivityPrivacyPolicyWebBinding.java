/*
 * Declares four public view fields for the privacy-policy screen: two buttons, a title and a
 * WebView. Static factories either inflate the activity_privacy_policy_web layout or attach to a
 * view already inflated from it. The non-deprecated overloads pass DataBindingUtil's default
 * component to the deprecated ones, which do the work.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

public abstract class ActivityPrivacyPolicyWebBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatButton toAgree;

  @NonNull
  public final AppCompatButton toExit;

  @NonNull
  public final AppCompatTextView tvTitle;

  @NonNull
  public final WebView webview;

  /**
   * _localFieldCount is the number of observed fields, handed to ViewDataBinding; the four views
   * are stored once and never reassigned.
   */
  protected ActivityPrivacyPolicyWebBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatButton toAgree, AppCompatButton toExit, AppCompatTextView tvTitle, WebView webview) {
    super(_bindingComponent, _root, _localFieldCount);
    this.toAgree = toAgree;
    this.toExit = toExit;
    this.tvTitle = tvTitle;
    this.webview = webview;
  }

  /**
   * root and attachToRoot carry the same meaning as in LayoutInflater; root may be null.
   */
  @NonNull
  public static ActivityPrivacyPolicyWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityPrivacyPolicyWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityPrivacyPolicyWebBinding>inflateInternal(inflater, R.layout.activity_privacy_policy_web, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and without attaching, which matches the other overload called with a
   * null root and false.
   */
  @NonNull
  public static ActivityPrivacyPolicyWebBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityPrivacyPolicyWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityPrivacyPolicyWebBinding>inflateInternal(inflater, R.layout.activity_privacy_policy_web, null, false, component);
  }

  /**
   * Intended for a view already inflated from this layout, with the default component.
   */
  public static ActivityPrivacyPolicyWebBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityPrivacyPolicyWebBinding bind(@NonNull View view, @Nullable Object component) {
    // Passing the layout id lets the lookup check which layout the view came from; the result is
    // then cast to this type.
    return (ActivityPrivacyPolicyWebBinding)bind(component, view, R.layout.activity_privacy_policy_web);
  }
}
