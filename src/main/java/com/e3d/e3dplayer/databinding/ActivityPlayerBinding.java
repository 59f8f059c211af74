/*
 * Holds typed references to the views of the activity_player layout, plus two @Bindable variables:
 * a PlayVideo3DActivity and a PlayVideoModel. Callers get an instance from the inflate or bind
 * overloads. These fill in the default component when none is given and delegate to
 * ViewDataBinding, which creates the concrete subclass. That subclass sets every view field
 * through the protected constructor and must supply the two abstract setters. The getters return
 * mViewA and mViewModel as they stand, so both are null until something writes them. The views
 * stay fixed to one tree, while the variables can be replaced at any time.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.gesture.ShowChangeLayout;
import com.e3d.e3dplayer.gesture.VideoGestureRelativeLayout;
import com.e3d.e3dplayer.player.PlayVideo3DActivity;
import com.e3d.e3dplayer.player.PlayVideoModel;
import com.e3d.e3dplayer.seekbar.BubbleSeekBar;
import com.kyleduo.switchbutton.SwitchButton;
import com.ixlavio.qas.ASPlaybackView;

public abstract class ActivityPlayerBinding extends ViewDataBinding {
  /**
   * Each view field is public and final, and the constructor assigns it once from the argument of
   * the same name.
   */
  @NonNull
  public final ImageView imageEyeLost;

  @NonNull
  public final ImageView iv3D1;

  @NonNull
  public final ImageView iv3D2;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivImg;

  @NonNull
  public final ImageView ivLoadingView;

  @NonNull
  public final ImageView ivNext;

  @NonNull
  public final ImageView ivPlay;

  @NonNull
  public final ImageView ivScreenType1;

  @NonNull
  public final ImageView ivScreenType2;

  @NonNull
  public final ImageView ivSetting;

  @NonNull
  public final ImageView ivSort1;

  @NonNull
  public final ImageView ivSort2;

  @NonNull
  public final ImageView ivUp;

  @NonNull
  public final ImageView ivVolume;

  @NonNull
  public final ImageView ivfangda1;

  @NonNull
  public final ImageView ivfangda2;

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

  @NonNull
  public final LinearLayout llControlL;

  @NonNull
  public final LinearLayout llControlP;

  @NonNull
  public final LinearLayout llLoadview;

  /**
   * Typed as the custom VideoGestureRelativeLayout, so callers can use its own methods without a
   * cast.
   */
  @NonNull
  public final VideoGestureRelativeLayout llRootview;

  @NonNull
  public final LinearLayout llSetting;

  @NonNull
  public final LinearLayout llTopView;

  @NonNull
  public final ASPlaybackView playerSurface;

  @NonNull
  public final LinearLayout rlPlayerController;

  @NonNull
  public final SwitchButton sbIsFull;

  /**
   * A platform SeekBar, unlike the two BubbleSeekBar fields below, so it uses the standard SeekBar
   * listener API.
   */
  @NonNull
  public final SeekBar sbPress;

  @NonNull
  public final BubbleSeekBar seekbar3dEnhanceTrue;

  @NonNull
  public final BubbleSeekBar seekbar3dStrength;

  @NonNull
  public final ShowChangeLayout showChangeLayout;

  @NonNull
  public final TextView tvCurrentPosition;

  @NonNull
  public final TextView tvDistin;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvLoadingText;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvStatusText;

  @NonNull
  public final TextView tvUpdateRotation;

  /**
   * Declared as a plain View, so only View methods are reachable without a cast.
   */
  @NonNull
  public final View vScreenType2;

  /**
   * Written by the subclass's setViewA; it is null until then, and getViewA returns it as it is.
   */
  @Bindable
  protected PlayVideo3DActivity mViewA;

  /**
   * Written by the subclass's setViewModel; it is null until then, and getViewModel returns it as
   * it is.
   */
  @Bindable
  protected PlayVideoModel mViewModel;

  /**
   * Filled like the other views, as the constructor's last argument, even though it is declared
   * after the two variables.
   */
  @NonNull
  public final TextView view;

  /**
   * The subclass passes views in this exact order, so adding or moving a view means changing this
   * signature, the assignments and the subclass's casts together.
   */
  protected ActivityPlayerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView imageEyeLost, ImageView iv3D1, ImageView iv3D2, ImageView ivBack, ImageView ivImg,
      ImageView ivLoadingView, ImageView ivNext, ImageView ivPlay, ImageView ivScreenType1,
      ImageView ivScreenType2, ImageView ivSetting, ImageView ivSort1, ImageView ivSort2,
      ImageView ivUp, ImageView ivVolume, ImageView ivfangda1, ImageView ivfangda2,
      LinearLayout ll3dEnhance, LinearLayout ll3dEnhanceTags, LinearLayout ll3dEnhanceTrue,
      LinearLayout ll3dStrength, LinearLayout llBack, LinearLayout llControlL,
      LinearLayout llControlP, LinearLayout llLoadview, VideoGestureRelativeLayout llRootview,
      LinearLayout llSetting, LinearLayout llTopView, ASPlaybackView playerSurface,
      LinearLayout rlPlayerController, SwitchButton sbIsFull, SeekBar sbPress,
      BubbleSeekBar seekbar3dEnhanceTrue, BubbleSeekBar seekbar3dStrength,
      ShowChangeLayout showChangeLayout, TextView tvCurrentPosition, TextView tvDistin,
      TextView tvDuration, TextView tvLoadingText, TextView tvName, TextView tvStatusText,
      TextView tvUpdateRotation, View vScreenType2, TextView view) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imageEyeLost = imageEyeLost;
    this.iv3D1 = iv3D1;
    this.iv3D2 = iv3D2;
    this.ivBack = ivBack;
    this.ivImg = ivImg;
    this.ivLoadingView = ivLoadingView;
    this.ivNext = ivNext;
    this.ivPlay = ivPlay;
    this.ivScreenType1 = ivScreenType1;
    this.ivScreenType2 = ivScreenType2;
    this.ivSetting = ivSetting;
    this.ivSort1 = ivSort1;
    this.ivSort2 = ivSort2;
    this.ivUp = ivUp;
    this.ivVolume = ivVolume;
    this.ivfangda1 = ivfangda1;
    this.ivfangda2 = ivfangda2;
    this.ll3dEnhance = ll3dEnhance;
    this.ll3dEnhanceTags = ll3dEnhanceTags;
    this.ll3dEnhanceTrue = ll3dEnhanceTrue;
    this.ll3dStrength = ll3dStrength;
    this.llBack = llBack;
    this.llControlL = llControlL;
    this.llControlP = llControlP;
    this.llLoadview = llLoadview;
    this.llRootview = llRootview;
    this.llSetting = llSetting;
    this.llTopView = llTopView;
    this.playerSurface = playerSurface;
    this.rlPlayerController = rlPlayerController;
    this.sbIsFull = sbIsFull;
    this.sbPress = sbPress;
    this.seekbar3dEnhanceTrue = seekbar3dEnhanceTrue;
    this.seekbar3dStrength = seekbar3dStrength;
    this.showChangeLayout = showChangeLayout;
    this.tvCurrentPosition = tvCurrentPosition;
    this.tvDistin = tvDistin;
    this.tvDuration = tvDuration;
    this.tvLoadingText = tvLoadingText;
    this.tvName = tvName;
    this.tvStatusText = tvStatusText;
    this.tvUpdateRotation = tvUpdateRotation;
    this.vScreenType2 = vScreenType2;
    this.view = view;
  }

  /**
   * The concrete subclass supplies the body. Because getViewA reads mViewA, the setter must write
   * that field for a value to be visible through the getter.
   */
  public abstract void setViewA(@Nullable PlayVideo3DActivity viewA);

  @Nullable
  public PlayVideo3DActivity getViewA() {
    return mViewA;
  }

  /**
   * The concrete subclass supplies the body. Because getViewModel reads mViewModel, the setter
   * must write that field for a value to be visible through the getter.
   */
  public abstract void setViewModel(@Nullable PlayVideoModel viewModel);

  @Nullable
  public PlayVideoModel getViewModel() {
    return mViewModel;
  }

  /**
   * Inflates into the given parent and attaches only when attachToRoot is true and root is
   * non-null.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Names activity_player so inflateInternal inflates that layout and returns this holder type.
   */
  @NonNull
  @Deprecated
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityPlayerBinding>inflateInternal(inflater, R.layout.activity_player, root, attachToRoot, component);
  }

  /**
   * Inflates without a parent, through the component overload below.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Same as the four-argument form with root fixed to null and attachToRoot to false, so the
   * caller must attach the returned root view.
   */
  @NonNull
  @Deprecated
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityPlayerBinding>inflateInternal(inflater, R.layout.activity_player, null, false, component);
  }

  /**
   * Wraps a tree of this layout that was already inflated, using the default component.
   */
  public static ActivityPlayerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityPlayerBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the lookup for activity_player returning an ActivityPlayerBinding
    // implementation.
    return (ActivityPlayerBinding)bind(component, view, R.layout.activity_player);
  }
}
