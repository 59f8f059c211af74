/*
 * Exposes the views of the test-mode layout as typed, final fields: two RecyclerViews, a back
 * ImageView, a LinearLayout and eleven TextViews. Static factories inflate
 * R.layout.activity_test_mode or bind an existing view. All of them go through
 * ViewDataBinding.inflateInternal or ViewDataBinding.bind with that layout id, and the three
 * non-deprecated ones pass DataBindingUtil.getDefaultComponent().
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
import androidx.recyclerview.widget.RecyclerView;

import com.e3d.e3dplayer.R;

/**
 * All fifteen view fields are non-null and final, so activity code can read them directly without
 * looking views up by id.
 */
public abstract class ActivityTestModeBinding extends ViewDataBinding {
  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final RecyclerView recyclerView0;

  @NonNull
  public final RecyclerView recyclerView1;

  @NonNull
  public final LinearLayout rlLogin;

  @NonNull
  public final TextView tvConvertShixiao;

  @NonNull
  public final TextView tvConvertStatus;

  @NonNull
  public final TextView tvDownloadNum;

  @NonNull
  public final TextView tvFileSize;

  @NonNull
  public final TextView tvFileType;

  @NonNull
  public final TextView tvParamL;

  @NonNull
  public final TextView tvParamP;

  @NonNull
  public final TextView tvParamPlayL;

  @NonNull
  public final TextView tvParamPlayP;

  @NonNull
  public final TextView tvParamUseL;

  @NonNull
  public final TextView tvParamUseP;

  /**
   * Assigns the views the concrete subclass passes in. The subclass's casts must follow this
   * parameter order, or a view would land in the wrong field or fail its cast.
   */
  protected ActivityTestModeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView ivBack, RecyclerView recyclerView0, RecyclerView recyclerView1,
      LinearLayout rlLogin, TextView tvConvertShixiao, TextView tvConvertStatus,
      TextView tvDownloadNum, TextView tvFileSize, TextView tvFileType, TextView tvParamL,
      TextView tvParamP, TextView tvParamPlayL, TextView tvParamPlayP, TextView tvParamUseL,
      TextView tvParamUseP) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ivBack = ivBack;
    this.recyclerView0 = recyclerView0;
    this.recyclerView1 = recyclerView1;
    this.rlLogin = rlLogin;
    this.tvConvertShixiao = tvConvertShixiao;
    this.tvConvertStatus = tvConvertStatus;
    this.tvDownloadNum = tvDownloadNum;
    this.tvFileSize = tvFileSize;
    this.tvFileType = tvFileType;
    this.tvParamL = tvParamL;
    this.tvParamP = tvParamP;
    this.tvParamPlayL = tvParamPlayL;
    this.tvParamPlayP = tvParamPlayP;
    this.tvParamUseL = tvParamUseL;
    this.tvParamUseP = tvParamUseP;
  }

  /**
   * With attachToRoot true the inflated layout joins root; otherwise root only lends its layout
   * parameters.
   */
  @NonNull
  public static ActivityTestModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object.
   */
  @Deprecated
  @NonNull
  public static ActivityTestModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Single inflation path for the parented overloads. The runtime picks the binding class
    // registered for the layout id.
    return ViewDataBinding.<ActivityTestModeBinding>inflateInternal(inflater, R.layout.activity_test_mode, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityTestModeBinding inflate(@NonNull LayoutInflater inflater) {
    // Parentless inflation, which ends in inflateInternal with a null parent and attachToRoot
    // false.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object.
   */
  @Deprecated
  @NonNull
  public static ActivityTestModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityTestModeBinding>inflateInternal(inflater, R.layout.activity_test_mode, null, false, component);
  }

  public static ActivityTestModeBinding bind(@NonNull View view) {
    // Binds a view already inflated from activity_test_mode instead of inflating a new one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object.
   */
  @Deprecated
  public static ActivityTestModeBinding bind(@NonNull View view, @Nullable Object component) {
    // The runtime returns the common ViewDataBinding type, so the result is cast to this layout's
    // binding.
    return (ActivityTestModeBinding)bind(component, view, R.layout.activity_test_mode);
  }
}
