/*
 * Exposes two text views and a linear layout from activity_auto_calition_start as final fields,
 * with static ways to get them: inflate the layout fresh, or bind a view that was inflated from it
 * earlier. Every overload without a component falls back to DataBindingUtil's default component.
 * All of them end in ViewDataBinding's inflateInternal or bind with this layout's id, so that id
 * is the only value specific to this layout on the path. The fields are filled once by the
 * constructor.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Views of activity_auto_calition_start.
 */
public abstract class ActivityAutoCalitionStartBinding extends ViewDataBinding {
  @NonNull
  public final TextView btJiaocheng;

  @NonNull
  public final TextView btStart;

  @NonNull
  public final LinearLayout llLoginBack;

  protected ActivityAutoCalitionStartBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView btJiaocheng,
      TextView btStart,
      LinearLayout llLoginBack) {
    // The parent constructor runs first; the three views are only stored here, already found by
    // the caller.
    super(_bindingComponent, _root, _localFieldCount);
    this.btJiaocheng = btJiaocheng;
    this.btStart = btStart;
    this.llLoginBack = llLoginBack;
  }

  @NonNull
  public static ActivityAutoCalitionStartBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAutoCalitionStartBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With a parent given, attachToRoot decides whether the inflated root is added to it or only
    // uses its layout parameters.
    return ViewDataBinding.<ActivityAutoCalitionStartBinding>inflateInternal(inflater, R.layout.activity_auto_calition_start, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityAutoCalitionStartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAutoCalitionStartBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Passing null and false means the returned root has no parent, and the caller must add it,
    // for example by handing getRoot() to setContentView.
    return ViewDataBinding.<ActivityAutoCalitionStartBinding>inflateInternal(inflater, R.layout.activity_auto_calition_start, null, false, component);
  }

  public static ActivityAutoCalitionStartBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityAutoCalitionStartBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must come from this layout, because R.layout.activity_auto_calition_start picks
    // which binding type is built before the cast.
    return (ActivityAutoCalitionStartBinding)bind(component, view, R.layout.activity_auto_calition_start);
  }
}
