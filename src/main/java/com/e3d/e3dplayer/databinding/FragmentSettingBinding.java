/*
 * Declares the typed view fields of the fragment_setting layout and the static entry points that
 * produce them. The inflate overloads pass the layout id to the library's inflateInternal, which
 * inflates the layout and builds the matching concrete binding; bind wraps a view tree that is
 * already inflated. Overloads without a component fall back to DataBindingUtil's default
 * component. The subclass constructor fills every field once, which is why the fields can be
 * final.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.kyleduo.switchbutton.SwitchButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Holds the views of fragment_setting; this layout has no bound
 * variables.
 */
public abstract class FragmentSettingBinding extends ViewDataBinding {
  @NonNull
  public final ImageView ivApplyIcon;

  @NonNull
  public final ImageView ivCut2to3;

  @NonNull
  public final ImageView ivGotall;

  @NonNull
  public final ImageView ivJiaozhun;

  @NonNull
  public final ImageView ivUpdateIcon;

  @NonNull
  public final LinearLayout llAboutUs;

  @NonNull
  public final LinearLayout llAuthStatus;

  @NonNull
  public final LinearLayout llInit2to3;

  @NonNull
  public final LinearLayout llPermit;

  @NonNull
  public final LinearLayout llUnpermit;

  @NonNull
  public final LinearLayout llYejinggsStatus;

  /**
   * These two switch widgets come from the SwitchButton library; the concrete class casts slots 12
   * and 13 to this type.
   */
  @NonNull
  public final SwitchButton sbOpenStart;

  @NonNull
  public final SwitchButton sbYejinggs;

  @NonNull
  public final TextView tvActivate;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvAuthStatus;

  @NonNull
  public final TextView tvDeviceId;

  @NonNull
  public final TextView tvDeviceModel;

  @NonNull
  public final TextView tvInit2to3Status;

  @NonNull
  public final TextView tvJiaozhunStatus;

  @NonNull
  public final TextView tvParam;

  @NonNull
  public final TextView tvTrialTime;

  /**
   * The views arrive in the same order as the subclass's slot numbers 1 to 22. _localFieldCount is
   * the number of observed fields, and the concrete class passes 0.
   */
  protected FragmentSettingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView ivApplyIcon,
      ImageView ivCut2to3,
      ImageView ivGotall,
      ImageView ivJiaozhun,
      ImageView ivUpdateIcon,
      LinearLayout llAboutUs,
      LinearLayout llAuthStatus,
      LinearLayout llInit2to3,
      LinearLayout llPermit,
      LinearLayout llUnpermit,
      LinearLayout llYejinggsStatus,
      SwitchButton sbOpenStart,
      SwitchButton sbYejinggs,
      TextView tvActivate,
      TextView tvAppVersion,
      TextView tvAuthStatus,
      TextView tvDeviceId,
      TextView tvDeviceModel,
      TextView tvInit2to3Status,
      TextView tvJiaozhunStatus,
      TextView tvParam,
      TextView tvTrialTime) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ivApplyIcon = ivApplyIcon;
    this.ivCut2to3 = ivCut2to3;
    this.ivGotall = ivGotall;
    this.ivJiaozhun = ivJiaozhun;
    this.ivUpdateIcon = ivUpdateIcon;
    this.llAboutUs = llAboutUs;
    this.llAuthStatus = llAuthStatus;
    this.llInit2to3 = llInit2to3;
    this.llPermit = llPermit;
    this.llUnpermit = llUnpermit;
    this.llYejinggsStatus = llYejinggsStatus;
    this.sbOpenStart = sbOpenStart;
    this.sbYejinggs = sbYejinggs;
    this.tvActivate = tvActivate;
    this.tvAppVersion = tvAppVersion;
    this.tvAuthStatus = tvAuthStatus;
    this.tvDeviceId = tvDeviceId;
    this.tvDeviceModel = tvDeviceModel;
    this.tvInit2to3Status = tvInit2to3Status;
    this.tvJiaozhunStatus = tvJiaozhunStatus;
    this.tvParam = tvParam;
    this.tvTrialTime = tvTrialTime;
  }

  @NonNull
  public static FragmentSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the app-wide default component, which is null unless one was set through
    // DataBindingUtil.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The parent supplies layout parameters, and with attachToRoot true the inflated view is also
    // added to it.
    return ViewDataBinding.<FragmentSettingBinding>inflateInternal(inflater, R.layout.fragment_setting, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the root gets no layout parameters from a container and stays
    // detached.
    return ViewDataBinding.<FragmentSettingBinding>inflateInternal(inflater, R.layout.fragment_setting, null, false, component);
  }

  public static FragmentSettingBinding bind(@NonNull View view) {
    // Wraps a view already inflated from fragment_setting, such as a fragment's root, using the
    // default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentSettingBinding bind(@NonNull View view, @Nullable Object component) {
    // The library picks the concrete class from the layout id, so this cast holds only when that
    // layout maps to this binding type.
    return (FragmentSettingBinding)bind(component, view, R.layout.fragment_setting);
  }
}
