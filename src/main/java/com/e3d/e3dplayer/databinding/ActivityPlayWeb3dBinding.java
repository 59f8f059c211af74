/*
 * Holds typed references to ten views of the activity_play_web3d layout, and creates that holder
 * either by inflating the layout or by wrapping a tree that was already inflated. Overloads
 * without a component fill in the default one and delegate to ViewDataBinding, which creates the
 * concrete subclass. That subclass sets each final field once through the protected constructor.
 * The root field is typed as the com.rey.material RelativeLayout, not the platform one, so callers
 * who need platform-only types must keep that distinction in mind.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.seekbar.BubbleSeekBar;
import com.rey.material.widget.RelativeLayout;
import com.ixlavio.qas.ASPlaybackView;
import com.ixlavio.qas.Surface_webview;

public abstract class ActivityPlayWeb3dBinding extends ViewDataBinding {
  @NonNull
  public final ImageView imageEyeLost;

  @NonNull
  public final ImageView ivImg;

  /**
   * The layout's root: the subclass fills this from slot 0 of its mapped array, not by ID.
   */
  @NonNull
  public final RelativeLayout llRootview;

  @NonNull
  public final LinearLayout llSetting;

  @NonNull
  public final ASPlaybackView playerSurface;

  @NonNull
  public final BubbleSeekBar seekbar3dStrength;

  @NonNull
  public final AppCompatImageView suspendbutton;

  @NonNull
  public final TextView tvDistin;

  @NonNull
  public final TextView tvStatusText;

  @NonNull
  public final Surface_webview webview;

  /**
   * Each argument is cast from a fixed slot of the subclass's mapped array, so this order must
   * match those casts. Swapping positions either fails the cast or assigns a view to the wrong
   * field.
   */
  protected ActivityPlayWeb3dBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView imageEyeLost, ImageView ivImg, RelativeLayout llRootview, LinearLayout llSetting,
      ASPlaybackView playerSurface, BubbleSeekBar seekbar3dStrength,
      AppCompatImageView suspendbutton, TextView tvDistin, TextView tvStatusText,
      Surface_webview webview) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imageEyeLost = imageEyeLost;
    this.ivImg = ivImg;
    this.llRootview = llRootview;
    this.llSetting = llSetting;
    this.playerSurface = playerSurface;
    this.seekbar3dStrength = seekbar3dStrength;
    this.suspendbutton = suspendbutton;
    this.tvDistin = tvDistin;
    this.tvStatusText = tvStatusText;
    this.webview = webview;
  }

  /**
   * Attaches to root only when attachToRoot is true and root is non-null; otherwise the caller
   * adds the returned root view itself.
   */
  @NonNull
  public static ActivityPlayWeb3dBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Passes the layout resource so inflateInternal inflates activity_play_web3d and returns this
   * holder type.
   */
  @NonNull
  @Deprecated
  public static ActivityPlayWeb3dBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityPlayWeb3dBinding>inflateInternal(inflater, R.layout.activity_play_web3d, root, attachToRoot, component);
  }

  /**
   * Inflates without a parent, so the returned root view is not attached anywhere.
   */
  @NonNull
  public static ActivityPlayWeb3dBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityPlayWeb3dBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityPlayWeb3dBinding>inflateInternal(inflater, R.layout.activity_play_web3d, null, false, component);
  }

  /**
   * Wraps an existing tree of this layout with the default component instead of inflating.
   */
  public static ActivityPlayWeb3dBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityPlayWeb3dBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the lookup for this layout resource returning this class's
    // implementation.
    return (ActivityPlayWeb3dBinding)bind(component, view, R.layout.activity_play_web3d);
  }
}
