/*
 * Gives typed access to the twenty-three views of the simple-player layout. These include an
 * ASPlaybackView surface, a standard SeekBar, SwitchButton toggles from the kyleduo library, and
 * the app's own BubbleSeekBar, VideoGestureRelativeLayout and ShowChangeLayout views. Static
 * factories inflate R.layout.activity_simple_player or bind an existing view. Each factory goes
 * through ViewDataBinding.inflateInternal or ViewDataBinding.bind with that layout id, and the
 * non-deprecated ones fill in the default component. All fields are set once, by the subclass
 * constructor, from the views it finds when it maps the layout.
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
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.gesture.ShowChangeLayout;
import com.e3d.e3dplayer.gesture.VideoGestureRelativeLayout;
import com.e3d.e3dplayer.seekbar.BubbleSeekBar;
import com.kyleduo.switchbutton.SwitchButton;
import com.ixlavio.qas.ASPlaybackView;

/**
 * The fields are public, final and non-null, so activity code reads and configures the views
 * directly through this object.
 */
public abstract class ActivitySimplePlayerBinding extends ViewDataBinding {
  @NonNull
  public final ImageView ivNext;

  @NonNull
  public final ImageView ivPlay;

  @NonNull
  public final ImageView ivSetting;

  @NonNull
  public final ImageView ivUp;

  @NonNull
  public final ImageView ivVolume;

  @NonNull
  public final LinearLayout ll3dFormat;

  @NonNull
  public final LinearLayout llBack;

  /**
   * The subclass fills this field from bindings[0], the slot for the layout root, so it is the
   * outermost view of the screen.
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
  public final LinearLayoutCompat rlPlayerController;

  @NonNull
  public final SwitchButton sb3D;

  @NonNull
  public final SeekBar sbPress;

  @NonNull
  public final SwitchButton sbReveral;

  @NonNull
  public final BubbleSeekBar seekbar3dFocus;

  @NonNull
  public final BubbleSeekBar seekbar3dStrength;

  @NonNull
  public final ShowChangeLayout showChangeLayout;

  @NonNull
  public final TextView tv3dFormat;

  @NonNull
  public final TextView tvCurrentPosition;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView view;

  /**
   * Receives the mapped views in a fixed parameter order, which the subclass's casts must follow
   * exactly. After ViewDataBinding stores the component, root and observed-field count, the
   * constructor only assigns fields.
   */
  protected ActivitySimplePlayerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView ivNext, ImageView ivPlay, ImageView ivSetting, ImageView ivUp, ImageView ivVolume,
      LinearLayout ll3dFormat, LinearLayout llBack, VideoGestureRelativeLayout llRootview,
      LinearLayout llSetting, LinearLayout llTopView, ASPlaybackView playerSurface,
      LinearLayoutCompat rlPlayerController, SwitchButton sb3D, SeekBar sbPress,
      SwitchButton sbReveral, BubbleSeekBar seekbar3dFocus, BubbleSeekBar seekbar3dStrength,
      ShowChangeLayout showChangeLayout, TextView tv3dFormat, TextView tvCurrentPosition,
      TextView tvDuration, TextView tvName, TextView view) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ivNext = ivNext;
    this.ivPlay = ivPlay;
    this.ivSetting = ivSetting;
    this.ivUp = ivUp;
    this.ivVolume = ivVolume;
    this.ll3dFormat = ll3dFormat;
    this.llBack = llBack;
    this.llRootview = llRootview;
    this.llSetting = llSetting;
    this.llTopView = llTopView;
    this.playerSurface = playerSurface;
    this.rlPlayerController = rlPlayerController;
    this.sb3D = sb3D;
    this.sbPress = sbPress;
    this.sbReveral = sbReveral;
    this.seekbar3dFocus = seekbar3dFocus;
    this.seekbar3dStrength = seekbar3dStrength;
    this.showChangeLayout = showChangeLayout;
    this.tv3dFormat = tv3dFormat;
    this.tvCurrentPosition = tvCurrentPosition;
    this.tvDuration = tvDuration;
    this.tvName = tvName;
    this.view = view;
  }

  /**
   * Uses the default component. attachToRoot decides whether the inflated tree is added to root or
   * only takes root's layout parameters.
   */
  @NonNull
  public static ActivitySimplePlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object.
   */
  @Deprecated
  @NonNull
  public static ActivitySimplePlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Shared inflation path for the parented overloads. The runtime inflates the layout id and
    // returns the binding class registered for it.
    return ViewDataBinding.<ActivitySimplePlayerBinding>inflateInternal(inflater, R.layout.activity_simple_player, root, attachToRoot, component);
  }

  @NonNull
  public static ActivitySimplePlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, ending in inflateInternal with a null parent and attachToRoot
    // false.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object.
   */
  @Deprecated
  @NonNull
  public static ActivitySimplePlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivitySimplePlayerBinding>inflateInternal(inflater, R.layout.activity_simple_player, null, false, component);
  }

  public static ActivitySimplePlayerBinding bind(@NonNull View view) {
    // Binds a view that was already inflated from activity_simple_player instead of creating a new
    // tree.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object.
   */
  @Deprecated
  public static ActivitySimplePlayerBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast is needed because the runtime's bind is typed as the common ViewDataBinding.
    return (ActivitySimplePlayerBinding)bind(component, view, R.layout.activity_simple_player);
  }
}
