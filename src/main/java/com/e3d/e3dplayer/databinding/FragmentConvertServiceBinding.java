/*
 * Gives typed, final access to the thirteen id-bearing views of fragment_convert_service: a
 * CheckBox, three image views, layout containers, four text views and a ThreePointSeekBar from the
 * app's widget package. A concrete subclass casts each view and passes it to the protected
 * constructor, so the field types declared here must match the casts made there. Static inflate
 * overloads create the layout through ViewDataBinding.inflateInternal, while the bind overloads
 * wrap an already-inflated root. Overloads without a component forward with DataBindingUtil's
 * default component.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.e3d.e3dplayer.widget.view.ThreePointSeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Holds the views of fragment_convert_service; this layout has no bound
 * variables.
 */
public abstract class FragmentConvertServiceBinding extends ViewDataBinding {
  @NonNull
  public final CheckBox ckFl;

  @NonNull
  public final ImageView ivCloseImg;

  @NonNull
  public final ImageView ivImg;

  @NonNull
  public final ImageView ivYiwen;

  /**
   * Typed as RelativeLayout, unlike the LinearLayout fields that follow; the cast at slot 5 in the
   * subclass must use the same type.
   */
  @NonNull
  public final RelativeLayout llAdd;

  @NonNull
  public final LinearLayout llResidue;

  @NonNull
  public final LinearLayout llUpdate;

  @NonNull
  public final LinearLayout lldiaozheng;

  /**
   * Declared with the app's own seek bar type, so callers can reach its specific methods without
   * casting.
   */
  @NonNull
  public final ThreePointSeekBar seekBarThree;

  @NonNull
  public final TextView tvConvertRecord;

  @NonNull
  public final TextView tvFl;

  @NonNull
  public final TextView tvResidue;

  @NonNull
  public final TextView tvUpdate;

  /**
   * The argument order must follow the subclass's slot order, 1 to 13; swapping two arguments of
   * the same type, such as two TextViews, would still compile but bind the wrong views.
   */
  protected FragmentConvertServiceBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CheckBox ckFl,
      ImageView ivCloseImg,
      ImageView ivImg,
      ImageView ivYiwen,
      RelativeLayout llAdd,
      LinearLayout llResidue,
      LinearLayout llUpdate,
      LinearLayout lldiaozheng,
      ThreePointSeekBar seekBarThree,
      TextView tvConvertRecord,
      TextView tvFl,
      TextView tvResidue,
      TextView tvUpdate) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ckFl = ckFl;
    this.ivCloseImg = ivCloseImg;
    this.ivImg = ivImg;
    this.ivYiwen = ivYiwen;
    this.llAdd = llAdd;
    this.llResidue = llResidue;
    this.llUpdate = llUpdate;
    this.lldiaozheng = lldiaozheng;
    this.seekBarThree = seekBarThree;
    this.tvConvertRecord = tvConvertRecord;
    this.tvFl = tvFl;
    this.tvResidue = tvResidue;
    this.tvUpdate = tvUpdate;
  }

  @NonNull
  public static FragmentConvertServiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentConvertServiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout id and returns the binding created for it, cast to this
    // type; attachToRoot follows the usual LayoutInflater meaning.
    return ViewDataBinding.<FragmentConvertServiceBinding>inflateInternal(inflater, R.layout.fragment_convert_service, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentConvertServiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentConvertServiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Null parent and false attachToRoot: the caller gets a detached root and must add it to a
    // container itself.
    return ViewDataBinding.<FragmentConvertServiceBinding>inflateInternal(inflater, R.layout.fragment_convert_service, null, false, component);
  }

  public static FragmentConvertServiceBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentConvertServiceBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from fragment_convert_service; a view from another
    // layout would not yield this type.
    return (FragmentConvertServiceBinding)bind(component, view, R.layout.fragment_convert_service);
  }
}
