/*
 * Declares the two typed view fields, a Button and an EditText, for layout
 * activity_update_diaphragm, plus static factories that inflate the layout or bind an existing
 * view. Every inflate overload ends in inflateInternal and every bind overload in the protected
 * bind, both given R.layout.activity_update_diaphragm; overloads without a component use
 * DataBindingUtil.getDefaultComponent().
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Holds the views of activity_update_diaphragm; this layout has no bound
 * variables.
 */
public abstract class ActivityUpdateDiaphragmBinding extends ViewDataBinding {
  @NonNull
  public final Button btApply;

  @NonNull
  public final EditText etDeviceName;

  protected ActivityUpdateDiaphragmBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btApply,
      EditText etDeviceName) {
    // ActivityUpdateDiaphragmBindingImpl passes 0 here, meaning no observable fields are tracked.
    super(_bindingComponent, _root, _localFieldCount);
    this.btApply = btApply;
    this.etDeviceName = etDeviceName;
  }

  @NonNull
  public static ActivityUpdateDiaphragmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // When attachToRoot is true the inflated layout is added to root; when false, root only
    // supplies layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityUpdateDiaphragmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityUpdateDiaphragmBinding>inflateInternal(inflater, R.layout.activity_update_diaphragm, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityUpdateDiaphragmBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, through the overload that passes null and false.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityUpdateDiaphragmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityUpdateDiaphragmBinding>inflateInternal(inflater, R.layout.activity_update_diaphragm, null, false, component);
  }

  public static ActivityUpdateDiaphragmBinding bind(@NonNull View view) {
    // Wraps a view already inflated from this layout rather than inflating a new one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityUpdateDiaphragmBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityUpdateDiaphragmBinding)bind(component, view, R.layout.activity_update_diaphragm);
  }
}
