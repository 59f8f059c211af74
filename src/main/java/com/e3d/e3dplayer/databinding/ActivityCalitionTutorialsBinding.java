/*
 * Exposes a text view, an image view and a media3 PlayerView from activity_calition_tutorials as
 * final fields. Static factories either inflate that layout or wrap a view already inflated from
 * it. Overloads without a component use DataBindingUtil's default component and forward to the
 * deprecated overloads. Those call inflateInternal or bind with this layout's id. The three views
 * are handed in once by a subclass constructor and are not reassigned.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.media3.ui.PlayerView;

import com.e3d.e3dplayer.R;

/**
 * Views of activity_calition_tutorials.
 */
public abstract class ActivityCalitionTutorialsBinding extends ViewDataBinding {
  @NonNull
  public final TextView btBack;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final PlayerView playerview;

  protected ActivityCalitionTutorialsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView btBack,
      ImageView ivBack,
      PlayerView playerview) {
    // The parent constructor has to run before the fields can be assigned.
    super(_bindingComponent, _root, _localFieldCount);
    this.btBack = btBack;
    this.ivBack = ivBack;
    this.playerview = playerview;
  }

  @NonNull
  public static ActivityCalitionTutorialsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCalitionTutorialsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Given a parent and attachToRoot true, the inflated root is added to that parent.
    return ViewDataBinding.<ActivityCalitionTutorialsBinding>inflateInternal(inflater, R.layout.activity_calition_tutorials, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityCalitionTutorialsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityCalitionTutorialsBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // No parent and no attaching, so the caller must place the returned root view itself.
    return ViewDataBinding.<ActivityCalitionTutorialsBinding>inflateInternal(inflater, R.layout.activity_calition_tutorials, null, false, component);
  }

  public static ActivityCalitionTutorialsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityCalitionTutorialsBinding bind(@NonNull View view, @Nullable Object component) {
    // This layout's id picks the binding type built for the view, so a view from any other layout
    // does not fit this cast.
    return (ActivityCalitionTutorialsBinding)bind(component, view, R.layout.activity_calition_tutorials);
  }
}
