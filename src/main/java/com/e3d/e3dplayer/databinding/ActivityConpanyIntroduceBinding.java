/*
 * Gives typed ways to get a binding for the activity_conpany_introduce layout. The inflate
 * overloads build a new view tree, and the bind overloads wrap a tree that is already inflated.
 * Each overload without a component argument supplies DataBindingUtil's default component and
 * forwards to a deprecated overload that names R.layout.activity_conpany_introduce for
 * ViewDataBinding. The class declares no view fields, so callers receive a subclass instance.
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
 * Holds the views of activity_conpany_introduce; this layout has no bound
 * variables.
 */
public abstract class ActivityConpanyIntroduceBinding extends ViewDataBinding {
  /**
   * The count passed up is the number of observed local fields; the layout's implementation passes
   * 0.
   */
  protected ActivityConpanyIntroduceBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  @NonNull
  public static ActivityConpanyIntroduceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityConpanyIntroduceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is false, root only supplies layout parameters and the new tree is not
    // added to it.
    return ViewDataBinding.<ActivityConpanyIntroduceBinding>inflateInternal(inflater, R.layout.activity_conpany_introduce, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityConpanyIntroduceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityConpanyIntroduceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent, the inflated root gets no layout parameters from a container and stays
    // detached.
    return ViewDataBinding.<ActivityConpanyIntroduceBinding>inflateInternal(inflater, R.layout.activity_conpany_introduce, null, false, component);
  }

  public static ActivityConpanyIntroduceBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityConpanyIntroduceBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id decides which binding class is created for the given view.
    return (ActivityConpanyIntroduceBinding)bind(component, view, R.layout.activity_conpany_introduce);
  }
}
