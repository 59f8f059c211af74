/*
 * Exposes the five views of the take-photo layout: a CameraX PreviewView, a VideoView, an
 * ImageView, a CaptureLayout from the cameralibrary package, and the RelativeLayout root. Static
 * factories inflate R.layout.activity_takephoto or bind an existing view, always passing that
 * layout id to ViewDataBinding.inflateInternal or ViewDataBinding.bind. The non-deprecated
 * overloads supply the default component themselves.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cjt2325.cameralibrary.CaptureLayout;
import com.e3d.e3dplayer.R;

/**
 * Each field is final and non-null and is filled once from the mapped layout by the subclass
 * constructor.
 */
public abstract class ActivityTakephotoBinding extends ViewDataBinding {
  @NonNull
  public final CaptureLayout captureLayout;

  @NonNull
  public final ImageView imagePhoto;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final VideoView videoPreview;

  /**
   * The parameter order must match the subclass's casts. The body only assigns the views after the
   * base class records the component, root and field count.
   */
  protected ActivityTakephotoBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CaptureLayout captureLayout, ImageView imagePhoto, PreviewView previewView,
      RelativeLayout rootView, VideoView videoPreview) {
    super(_bindingComponent, _root, _localFieldCount);
    this.captureLayout = captureLayout;
    this.imagePhoto = imagePhoto;
    this.previewView = previewView;
    this.rootView = rootView;
    this.videoPreview = videoPreview;
  }

  @NonNull
  public static ActivityTakephotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Inflates with the default component. attachToRoot controls whether the layout is added to
    // root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object.
   */
  @Deprecated
  @NonNull
  public static ActivityTakephotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Common inflation path for the parented overloads, keyed by the layout id.
    return ViewDataBinding.<ActivityTakephotoBinding>inflateInternal(inflater, R.layout.activity_takephoto, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityTakephotoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent: inflateInternal gets null and false, so the result stays
    // unattached.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object.
   */
  @Deprecated
  @NonNull
  public static ActivityTakephotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityTakephotoBinding>inflateInternal(inflater, R.layout.activity_takephoto, null, false, component);
  }

  public static ActivityTakephotoBinding bind(@NonNull View view) {
    // Wraps a view already inflated from activity_takephoto.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object.
   */
  @Deprecated
  public static ActivityTakephotoBinding bind(@NonNull View view, @Nullable Object component) {
    // Narrows the runtime's ViewDataBinding result to this layout's binding type.
    return (ActivityTakephotoBinding)bind(component, view, R.layout.activity_takephoto);
  }
}
