/*
 * Holds typed references to the views of the activity_play_image3 layout, and offers static ways
 * to get that holder: inflate the layout fresh, or wrap a view tree that was already inflated. The
 * overloads without a component fill in DataBindingUtil's default component and call the overloads
 * that take one. Those hand off to ViewDataBinding, which creates the concrete subclass, and that
 * subclass sets every field once through the protected constructor. Because the fields are final,
 * a holder stays tied to the one view tree it was made for, and each inflate call yields a new
 * holder over new views.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.gesture.ShowChangeLayout;
import com.e3d.e3dplayer.seekbar.BubbleSeekBar;
import com.kyleduo.switchbutton.SwitchButton;
import com.ixlavio.qas.ASPlaybackView;

public abstract class ActivityPlayImage3Binding extends ViewDataBinding {
  /**
   * Each view field is public and final, and the constructor assigns it once from the argument of
   * the same name.
   */
  @NonNull
  public final ImageView imageEyeLost;

  @NonNull
  public final ImageView iv3d;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivImg;

  @NonNull
  public final ImageView ivScreen;

  @NonNull
  public final ImageView ivScreenType;

  @NonNull
  public final ImageView ivSetting;

  @NonNull
  public final ImageView ivSort;

  @NonNull
  public final LinearLayout ll3dEnhance;

  @NonNull
  public final LinearLayout ll3dEnhanceTags;

  @NonNull
  public final LinearLayout ll3dEnhanceTrue;

  @NonNull
  public final LinearLayout ll3dStrength;

  @NonNull
  public final LinearLayout llBack;

  /**
   * The layout's root view: the subclass fills this from slot 0 of its mapped array, not from an
   * ID lookup like the other fields.
   */
  @NonNull
  public final RelativeLayout llRootview;

  @NonNull
  public final LinearLayout llSetting;

  @NonNull
  public final ASPlaybackView playerSurface;

  @NonNull
  public final RelativeLayout rlController;

  @NonNull
  public final SwitchButton sbIsFull;

  @NonNull
  public final BubbleSeekBar seekbar3dEnhanceTrue;

  @NonNull
  public final BubbleSeekBar seekbar3dStrength;

  @NonNull
  public final ShowChangeLayout showChangeLayout;

  @NonNull
  public final TextView tvDistin;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvPlayIndex;

  /**
   * The subclass casts each argument from a fixed slot of the mapped view array, so this parameter
   * order must match its casts one for one. A shifted position either fails the cast or puts a
   * view in the wrong field. _localFieldCount is the number of observed fields the base class
   * tracks.
   */
  protected ActivityPlayImage3Binding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView imageEyeLost, ImageView iv3d, ImageView ivBack, ImageView ivImg, ImageView ivScreen,
      ImageView ivScreenType, ImageView ivSetting, ImageView ivSort, LinearLayout ll3dEnhance,
      LinearLayout ll3dEnhanceTags, LinearLayout ll3dEnhanceTrue, LinearLayout ll3dStrength,
      LinearLayout llBack, RelativeLayout llRootview, LinearLayout llSetting,
      ASPlaybackView playerSurface, RelativeLayout rlController, SwitchButton sbIsFull,
      BubbleSeekBar seekbar3dEnhanceTrue, BubbleSeekBar seekbar3dStrength,
      ShowChangeLayout showChangeLayout, TextView tvDistin, TextView tvName, TextView tvPlayIndex) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imageEyeLost = imageEyeLost;
    this.iv3d = iv3d;
    this.ivBack = ivBack;
    this.ivImg = ivImg;
    this.ivScreen = ivScreen;
    this.ivScreenType = ivScreenType;
    this.ivSetting = ivSetting;
    this.ivSort = ivSort;
    this.ll3dEnhance = ll3dEnhance;
    this.ll3dEnhanceTags = ll3dEnhanceTags;
    this.ll3dEnhanceTrue = ll3dEnhanceTrue;
    this.ll3dStrength = ll3dStrength;
    this.llBack = llBack;
    this.llRootview = llRootview;
    this.llSetting = llSetting;
    this.playerSurface = playerSurface;
    this.rlController = rlController;
    this.sbIsFull = sbIsFull;
    this.seekbar3dEnhanceTrue = seekbar3dEnhanceTrue;
    this.seekbar3dStrength = seekbar3dStrength;
    this.showChangeLayout = showChangeLayout;
    this.tvDistin = tvDistin;
    this.tvName = tvName;
    this.tvPlayIndex = tvPlayIndex;
  }

  /**
   * Inflates into the given parent and attaches only when attachToRoot is true. If root is null,
   * LayoutInflater ignores attachToRoot and the root view gets no layout params from a parent.
   */
  @NonNull
  public static ActivityPlayImage3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Names the layout resource so inflateInternal inflates that layout and returns a holder of this
   * type. A null component means no custom binding component is used.
   */
  @NonNull
  @Deprecated
  public static ActivityPlayImage3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityPlayImage3Binding>inflateInternal(inflater, R.layout.activity_play_image3, root, attachToRoot, component);
  }

  /**
   * Shorthand for inflating with no parent and no attachment, through the component overload
   * below.
   */
  @NonNull
  public static ActivityPlayImage3Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Same as the four-argument form with root fixed to null and attachToRoot to false, so the
   * caller must add the returned root view to a parent.
   */
  @NonNull
  @Deprecated
  public static ActivityPlayImage3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityPlayImage3Binding>inflateInternal(inflater, R.layout.activity_play_image3, null, false, component);
  }

  /**
   * Wraps a view that already holds this layout's inflated tree instead of inflating a new one,
   * using the default component.
   */
  public static ActivityPlayImage3Binding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityPlayImage3Binding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the lookup for this layout resource returning this class's
    // implementation.
    return (ActivityPlayImage3Binding)bind(component, view, R.layout.activity_play_image3);
  }
}
