/*
 * Holds typed references to the eleven id-bearing views of fragment_play_2to3: two image views, a
 * RecyclerView, a SmartRefreshLayout, three text views including tvEmptyText, two plain View
 * fields and two LinearLayout containers. A concrete subclass finds and casts these views and
 * passes them to the protected constructor, which stores them in final fields. Static inflate
 * overloads create the layout through ViewDataBinding.inflateInternal, and the bind overloads wrap
 * an existing root. Overloads lacking a component forward with DataBindingUtil's default.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Holds the views of fragment_play_2to3; this layout has no bound
 * variables.
 */
public abstract class FragmentPlay2to3Binding extends ViewDataBinding {
  @NonNull
  public final ImageView ivAdd;

  @NonNull
  public final ImageView ivYiwen;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SmartRefreshLayout refreshLayout;

  /**
   * tvEmptyText sits between refreshLayout and tvPicture in the argument order, so each later view
   * shifts one slot compared with a list without it.
   */
  @NonNull
  public final TextView tvEmptyText;

  @NonNull
  public final TextView tvPicture;

  @NonNull
  public final TextView tvVideo;

  /**
   * Declared as plain View, so only View methods such as setVisibility are available without a
   * cast.
   */
  @NonNull
  public final View vPicture;

  @NonNull
  public final View vVideo;

  @NonNull
  public final LinearLayout videoData;

  @NonNull
  public final LinearLayout videoEmpty;

  /**
   * Arguments are stored as given, in the order a subclass passes its mapped views; ivAdd comes
   * first and videoEmpty eleventh, and same-type neighbours swapped here would still compile.
   */
  protected FragmentPlay2to3Binding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView ivAdd,
      ImageView ivYiwen,
      RecyclerView recyclerView,
      SmartRefreshLayout refreshLayout,
      TextView tvEmptyText,
      TextView tvPicture,
      TextView tvVideo,
      View vPicture,
      View vVideo,
      LinearLayout videoData,
      LinearLayout videoEmpty) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ivAdd = ivAdd;
    this.ivYiwen = ivYiwen;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
    this.tvEmptyText = tvEmptyText;
    this.tvPicture = tvPicture;
    this.tvVideo = tvVideo;
    this.vPicture = vPicture;
    this.vVideo = vVideo;
    this.videoData = videoData;
    this.videoEmpty = videoEmpty;
  }

  @NonNull
  public static FragmentPlay2to3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentPlay2to3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates fragment_play_2to3 and returns the binding built for it;
    // attachToRoot true adds the new tree to root.
    return ViewDataBinding.<FragmentPlay2to3Binding>inflateInternal(inflater, R.layout.fragment_play_2to3, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentPlay2to3Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentPlay2to3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and false attachToRoot, so the caller gets a detached root to add
    // itself.
    return ViewDataBinding.<FragmentPlay2to3Binding>inflateInternal(inflater, R.layout.fragment_play_2to3, null, false, component);
  }

  public static FragmentPlay2to3Binding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentPlay2to3Binding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view is the root of a fragment_play_2to3 layout; a view from another
    // layout would not yield this type.
    return (FragmentPlay2to3Binding)bind(component, view, R.layout.fragment_play_2to3);
  }
}
