/*
 * Exposes the six card sub-bindings of the fragment_ai_center layout as final fields and offers
 * static inflate and bind entry points that hand the layout id to ViewDataBinding. A concrete
 * layout variant builds the card bindings first and passes them into the protected constructor, so
 * a caller only ever receives an object that is already wired. The inflate and bind overloads
 * without a component forward to the overloads that take one, supplying DataBindingUtil's default
 * component, so both routes end in the same library call.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;


import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

/**
 * Holds the views of fragment_ai_center; this layout has no bound
 * variables.
 */
public abstract class FragmentAiCenterBinding extends ViewDataBinding {
  @NonNull
  public final ItemAiCenterCardBinding cardApp;

  @NonNull
  public final ItemAiCenterCardBinding cardCall;

  @NonNull
  public final ItemAiCenterCardBinding cardLive;

  @NonNull
  public final ItemAiCenterCardBinding cardMake;

  @NonNull
  public final ItemAiCenterCardBinding cardRealtime;

  @NonNull
  public final ItemAiCenterCardBinding cardWeb;

  /**
   * Receives each card binding already built by the subclass; because the fields are final, they
   * cannot be re-pointed to other card views later.
   */
  protected FragmentAiCenterBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ItemAiCenterCardBinding cardApp,
      ItemAiCenterCardBinding cardCall,
      ItemAiCenterCardBinding cardLive,
      ItemAiCenterCardBinding cardMake,
      ItemAiCenterCardBinding cardRealtime,
      ItemAiCenterCardBinding cardWeb) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cardApp = cardApp;
    this.cardCall = cardCall;
    this.cardLive = cardLive;
    this.cardMake = cardMake;
    this.cardRealtime = cardRealtime;
    this.cardWeb = cardWeb;
  }

  @NonNull
  public static FragmentAiCenterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the inflated tree is added to root; with false, root only supplies
    // layout params and the caller attaches the view itself.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAiCenterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentAiCenterBinding>inflateInternal(inflater, R.layout.fragment_ai_center, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentAiCenterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAiCenterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and attachToRoot false, so the returned root view is detached and has
    // no parent layout params.
    return ViewDataBinding.<FragmentAiCenterBinding>inflateInternal(inflater, R.layout.fragment_ai_center, null, false, component);
  }

  public static FragmentAiCenterBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentAiCenterBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentAiCenterBinding)bind(component, view, R.layout.fragment_ai_center);
  }
}
