/*
 * Gives typed, final access to the thirteen id-bearing views of fragment_onlinevideo: an EditText,
 * two text views, three image views, three LinearLayout containers and four RecyclerViews. A
 * concrete subclass finds and casts each view and passes them to the protected constructor in a
 * fixed order. Static inflate overloads create the layout through ViewDataBinding.inflateInternal,
 * while the bind overloads wrap a root that already exists. Overloads without a component forward
 * with DataBindingUtil's default component, so both routes reach the same library call.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Holds the views of fragment_onlinevideo; this layout has no bound
 * variables.
 */
public abstract class FragmentOnlinevideoBinding extends ViewDataBinding {
  /**
   * Typed as EditText, so callers can read and change the entered text through this field; the
   * binding itself never reads it.
   */
  @NonNull
  public final EditText etAddress;

  /**
   * goPlay is a TextView, not an image view; a subclass cast to another type would fail at
   * construction.
   */
  @NonNull
  public final TextView goPlay;

  @NonNull
  public final ImageView ivAddWebUrl;

  @NonNull
  public final ImageView ivScan;

  @NonNull
  public final ImageView ivWebYiwen;

  @NonNull
  public final LinearLayout llDanmuplay;

  @NonNull
  public final LinearLayout llSbsplay;

  @NonNull
  public final LinearLayout llYouxiplay;

  /**
   * Four RecyclerView fields share one type and are told apart only by which id-mapped slot fills
   * them.
   */
  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final RecyclerView recyclerView0;

  @NonNull
  public final RecyclerView recyclerView2;

  @NonNull
  public final RecyclerView recyclerViewYouxi;

  @NonNull
  public final TextView tvAddYouxi;

  /**
   * The argument order must follow the subclass's slots 1 to 13; swapping two of the RecyclerView
   * arguments would still compile but wire each list to the wrong view.
   */
  protected FragmentOnlinevideoBinding(Object _bindingComponent, View _root, int _localFieldCount,
      EditText etAddress,
      TextView goPlay,
      ImageView ivAddWebUrl,
      ImageView ivScan,
      ImageView ivWebYiwen,
      LinearLayout llDanmuplay,
      LinearLayout llSbsplay,
      LinearLayout llYouxiplay,
      RecyclerView recyclerView,
      RecyclerView recyclerView0,
      RecyclerView recyclerView2,
      RecyclerView recyclerViewYouxi,
      TextView tvAddYouxi) {
    super(_bindingComponent, _root, _localFieldCount);
    this.etAddress = etAddress;
    this.goPlay = goPlay;
    this.ivAddWebUrl = ivAddWebUrl;
    this.ivScan = ivScan;
    this.ivWebYiwen = ivWebYiwen;
    this.llDanmuplay = llDanmuplay;
    this.llSbsplay = llSbsplay;
    this.llYouxiplay = llYouxiplay;
    this.recyclerView = recyclerView;
    this.recyclerView0 = recyclerView0;
    this.recyclerView2 = recyclerView2;
    this.recyclerViewYouxi = recyclerViewYouxi;
    this.tvAddYouxi = tvAddYouxi;
  }

  @NonNull
  public static FragmentOnlinevideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentOnlinevideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates fragment_onlinevideo and returns the binding built for it; with
    // attachToRoot false, root only supplies layout params.
    return ViewDataBinding.<FragmentOnlinevideoBinding>inflateInternal(inflater, R.layout.fragment_onlinevideo, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentOnlinevideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentOnlinevideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Null parent and false attachToRoot: the returned root is detached, and the caller must add
    // it to a container.
    return ViewDataBinding.<FragmentOnlinevideoBinding>inflateInternal(inflater, R.layout.fragment_onlinevideo, null, false, component);
  }

  public static FragmentOnlinevideoBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentOnlinevideoBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view is the root of a fragment_onlinevideo layout; a view from another
    // layout would not yield this type.
    return (FragmentOnlinevideoBinding)bind(component, view, R.layout.fragment_onlinevideo);
  }
}
