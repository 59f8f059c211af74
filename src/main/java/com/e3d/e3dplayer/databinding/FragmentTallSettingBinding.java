/*
 * Declares the six typed view fields of the fragment_tall_setting layout and the static factories
 * that produce them. inflate hands the layout id to the library's inflateInternal, which builds
 * the concrete binding; bind wraps an existing view tree. Overloads without a component use
 * DataBindingUtil's default component.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.kyleduo.switchbutton.SwitchButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Holds the views of fragment_tall_setting; this layout has no bound
 * variables.
 */
public abstract class FragmentTallSettingBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout llBack;

  @NonNull
  public final LinearLayout llDisplay;

  @NonNull
  public final LinearLayout llGotoTest;

  @NonNull
  public final LinearLayout llImmediatelyCalibration;

  /**
   * This switch comes from the SwitchButton library; the concrete class casts slot 5 to this type.
   */
  @NonNull
  public final SwitchButton sbSystemParam;

  @NonNull
  public final TextView tvDisplay;

  /**
   * The views arrive in slot order 1 to 6. The concrete subclass passes 0 for _localFieldCount
   * because the layout observes nothing.
   */
  protected FragmentTallSettingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout llBack,
      LinearLayout llDisplay,
      LinearLayout llGotoTest,
      LinearLayout llImmediatelyCalibration,
      SwitchButton sbSystemParam,
      TextView tvDisplay) {
    super(_bindingComponent, _root, _localFieldCount);
    this.llBack = llBack;
    this.llDisplay = llDisplay;
    this.llGotoTest = llGotoTest;
    this.llImmediatelyCalibration = llImmediatelyCalibration;
    this.sbSystemParam = sbSystemParam;
    this.tvDisplay = tvDisplay;
  }

  @NonNull
  public static FragmentTallSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTallSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true, the inflated layout is also added to root; otherwise root only
    // supplies layout parameters.
    return ViewDataBinding.<FragmentTallSettingBinding>inflateInternal(inflater, R.layout.fragment_tall_setting, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentTallSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTallSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the result is detached and has no container layout parameters.
    return ViewDataBinding.<FragmentTallSettingBinding>inflateInternal(inflater, R.layout.fragment_tall_setting, null, false, component);
  }

  public static FragmentTallSettingBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentTallSettingBinding bind(@NonNull View view, @Nullable Object component) {
    // The library chooses the concrete class from the layout id, so the cast succeeds only when
    // that id maps to this type.
    return (FragmentTallSettingBinding)bind(component, view, R.layout.fragment_tall_setting);
  }
}
