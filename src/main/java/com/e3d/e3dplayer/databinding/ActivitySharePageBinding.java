/*
 * Exposes the views of the share-page layout as typed, final fields, and offers static factories
 * that either inflate R.layout.activity_share_page or wrap a view that is already inflated. Every
 * factory ends in ViewDataBinding.inflateInternal or ViewDataBinding.bind with that layout id. The
 * data binding runtime then builds the concrete binding registered for the layout and casts it to
 * this abstract type. The non-deprecated overloads pass DataBindingUtil.getDefaultComponent()
 * themselves, so callers never need to supply a component.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.e3d.e3dplayer.R;
import com.rey.material.widget.RelativeLayout;

public abstract class ActivitySharePageBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatImageView ivImg;

  @NonNull
  public final LinearLayoutCompat llDange;

  @NonNull
  public final LinearLayoutCompat llDuoge;

  @NonNull
  public final RelativeLayout llLoginBack;

  @NonNull
  public final RadioButton rbEntryList;

  @NonNull
  public final RadioButton rbSBS;

  @NonNull
  public final RadioButton rbs;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final RadioGroup rg;

  @NonNull
  public final AppCompatTextView tvFilePath;

  @NonNull
  public final AppCompatTextView tvFileSize;

  @NonNull
  public final AppCompatTextView tvFileType;

  @NonNull
  public final AppCompatTextView tvName;

  @NonNull
  public final TextView tvPlay;

  @NonNull
  public final View view1;

  /**
   * After ViewDataBinding records the component, root and observed-field count, this constructor
   * only stores the views the subclass passes in. The subclass decides which mapped view reaches
   * which parameter, so the parameter order here must match its casts.
   */
  protected ActivitySharePageBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageView ivImg, LinearLayoutCompat llDange, LinearLayoutCompat llDuoge,
      RelativeLayout llLoginBack, RadioButton rbEntryList, RadioButton rbSBS, RadioButton rbs,
      RecyclerView recyclerView, RadioGroup rg, AppCompatTextView tvFilePath,
      AppCompatTextView tvFileSize, AppCompatTextView tvFileType, AppCompatTextView tvName,
      TextView tvPlay, View view1) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ivImg = ivImg;
    this.llDange = llDange;
    this.llDuoge = llDuoge;
    this.llLoginBack = llLoginBack;
    this.rbEntryList = rbEntryList;
    this.rbSBS = rbSBS;
    this.rbs = rbs;
    this.recyclerView = recyclerView;
    this.rg = rg;
    this.tvFilePath = tvFilePath;
    this.tvFileSize = tvFileSize;
    this.tvFileType = tvFileType;
    this.tvName = tvName;
    this.tvPlay = tvPlay;
    this.view1 = view1;
  }

  /**
   * Inflates with the app-wide default component. With attachToRoot true the layout is added to
   * root; otherwise root only supplies layout parameters.
   */
  @NonNull
  public static ActivitySharePageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object.
   */
  @Deprecated
  @NonNull
  public static ActivitySharePageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // This is the single inflation path for the overloads that take a parent. The runtime inflates
    // the layout id, creates the binding registered for it and returns it typed as this class.
    return ViewDataBinding.<ActivitySharePageBinding>inflateInternal(inflater, R.layout.activity_share_page, root, attachToRoot, component);
  }

  @NonNull
  public static ActivitySharePageBinding inflate(@NonNull LayoutInflater inflater) {
    // This variant has no parent: it reaches inflateInternal with a null parent and attachToRoot
    // false, so the returned root is not attached to any view.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object.
   */
  @Deprecated
  @NonNull
  public static ActivitySharePageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivitySharePageBinding>inflateInternal(inflater, R.layout.activity_share_page, null, false, component);
  }

  /**
   * Wraps an existing view instead of inflating one. The view is expected to be the root of
   * activity_share_page.
   */
  public static ActivitySharePageBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object.
   */
  @Deprecated
  public static ActivitySharePageBinding bind(@NonNull View view, @Nullable Object component) {
    // The runtime's bind returns the common ViewDataBinding type, so the cast narrows it to this
    // layout's binding.
    return (ActivitySharePageBinding)bind(component, view, R.layout.activity_share_page);
  }
}
