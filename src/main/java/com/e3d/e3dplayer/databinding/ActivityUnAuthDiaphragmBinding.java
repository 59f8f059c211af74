/*
 * Declares the typed view fields for layout activity_un_auth_diaphragm and the static inflate and
 * bind factories that produce a binding for it. The no-component overloads forward
 * DataBindingUtil.getDefaultComponent() to the deprecated overloads that take a component, which
 * call inflateInternal or the protected bind with R.layout.activity_un_auth_diaphragm.
 * ActivityUnAuthDiaphragmBindingImpl supplies the five views to the protected constructor, which
 * stores them in final fields.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Holds the views of activity_un_auth_diaphragm; this layout has no bound
 * variables.
 */
public abstract class ActivityUnAuthDiaphragmBinding extends ViewDataBinding {
  @NonNull
  public final Button btApply;

  @NonNull
  public final EditText etDeviceName;

  @NonNull
  public final EditText etSerialSn;

  @NonNull
  public final ImageView ivQrcodeSerialSn;

  @NonNull
  public final TextView tvDeviceId;

  protected ActivityUnAuthDiaphragmBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btApply,
      EditText etDeviceName,
      EditText etSerialSn,
      ImageView ivQrcodeSerialSn,
      TextView tvDeviceId) {
    // Hands the component, root and local field count to ViewDataBinding before the views are
    // stored.
    super(_bindingComponent, _root, _localFieldCount);
    this.btApply = btApply;
    this.etDeviceName = etDeviceName;
    this.etSerialSn = etSerialSn;
    this.ivQrcodeSerialSn = ivQrcodeSerialSn;
    this.tvDeviceId = tvDeviceId;
  }

  @NonNull
  public static ActivityUnAuthDiaphragmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityUnAuthDiaphragmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout and returns the binding created for its root, typed as
    // this class by the type argument.
    return ViewDataBinding.<ActivityUnAuthDiaphragmBinding>inflateInternal(inflater, R.layout.activity_un_auth_diaphragm, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityUnAuthDiaphragmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityUnAuthDiaphragmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Without a parent the layout is inflated unattached; the caller must add the root view to a
    // hierarchy.
    return ViewDataBinding.<ActivityUnAuthDiaphragmBinding>inflateInternal(inflater, R.layout.activity_un_auth_diaphragm, null, false, component);
  }

  public static ActivityUnAuthDiaphragmBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityUnAuthDiaphragmBinding bind(@NonNull View view, @Nullable Object component) {
    // The protected bind in ViewDataBinding returns a general binding, cast here to this type.
    return (ActivityUnAuthDiaphragmBinding)bind(component, view, R.layout.activity_un_auth_diaphragm);
  }
}
