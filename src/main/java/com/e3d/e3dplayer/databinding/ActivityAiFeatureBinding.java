/*
 * Exposes the six views of activity_ai_feature as public final fields and offers the inflate and
 * bind factories that create a binding for that layout. inflate turns the layout resource into a
 * view tree through ViewDataBinding.inflateInternal, bind wraps a tree already built, and both
 * hand the component argument on; the plain overloads fill it with
 * DataBindingUtil.getDefaultComponent(). The views are assigned once, in the constructor that
 * ActivityAiFeatureBindingImpl calls.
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
 * Holds the views of activity_ai_feature; this layout has no bound
 * variables.
 */
public abstract class ActivityAiFeatureBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout headerContainer;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivDelete;

  @NonNull
  public final ImageView ivExitEdit;

  @NonNull
  public final LinearLayout llDeleteCmd;

  @NonNull
  public final TextView tvTitle;

  /**
   * The view arguments come in the order of the ids numbered 1 to 6 in
   * ActivityAiFeatureBindingImpl, so reordering a parameter also means reordering the casts there.
   */
  protected ActivityAiFeatureBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout headerContainer,
      ImageView ivBack,
      ImageView ivDelete,
      ImageView ivExitEdit,
      LinearLayout llDeleteCmd,
      TextView tvTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.headerContainer = headerContainer;
    this.ivBack = ivBack;
    this.ivDelete = ivDelete;
    this.ivExitEdit = ivExitEdit;
    this.llDeleteCmd = llDeleteCmd;
    this.tvTitle = tvTitle;
  }

  @NonNull
  public static ActivityAiFeatureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAiFeatureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Passing root with attachToRoot true adds the inflated layout to root; with false, root only
    // supplies layout parameters for the new root view.
    return ViewDataBinding.<ActivityAiFeatureBinding>inflateInternal(inflater, R.layout.activity_ai_feature, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityAiFeatureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAiFeatureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates without a parent, so the layout parameters written on the root element are not
    // applied until it is attached somewhere.
    return ViewDataBinding.<ActivityAiFeatureBinding>inflateInternal(inflater, R.layout.activity_ai_feature, null, false, component);
  }

  public static ActivityAiFeatureBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityAiFeatureBinding bind(@NonNull View view, @Nullable Object component) {
    // The result is cast to this type, so the view must come from activity_ai_feature.
    return (ActivityAiFeatureBinding)bind(component, view, R.layout.activity_ai_feature);
  }
}
