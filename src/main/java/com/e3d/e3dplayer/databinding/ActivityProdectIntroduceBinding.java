/*
 * Gives typed access to the activity_prodect_introduce layout, which exposes no views as fields.
 * Its binding only adds the common ViewDataBinding behaviour to the inflated root. The static
 * inflate and bind methods let the binding library build the concrete subclass.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Holds the views of activity_prodect_introduce; this layout has no bound
 * variables.
 */
public abstract class ActivityProdectIntroduceBinding extends ViewDataBinding {
  /**
   * No view parameters, because the layout declares no ids the binding exposes.
   */
  protected ActivityProdectIntroduceBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  @NonNull
  public static ActivityProdectIntroduceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Forwards with the default component, which is null unless one was set through
    // DataBindingUtil.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityProdectIntroduceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true, the inflated view is added to root as well as being wrapped in
    // the returned binding.
    return ViewDataBinding.<ActivityProdectIntroduceBinding>inflateInternal(inflater, R.layout.activity_prodect_introduce, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityProdectIntroduceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityProdectIntroduceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with a null parent and without attaching, so the layout_ attributes on the root
    // element are ignored.
    return ViewDataBinding.<ActivityProdectIntroduceBinding>inflateInternal(inflater, R.layout.activity_prodect_introduce, null, false, component);
  }

  public static ActivityProdectIntroduceBinding bind(@NonNull View view) {
    // The view should be the root of an inflated activity_prodect_introduce layout.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityProdectIntroduceBinding bind(@NonNull View view, @Nullable Object component) {
    // The library builds the binding by layout id, and the cast narrows the result to this type.
    return (ActivityProdectIntroduceBinding)bind(component, view, R.layout.activity_prodect_introduce);
  }
}
