/*
 * Abstract view holder for the item_ai_center_card layout that exposes its icon, title and
 * description views as final fields. Every static factory ends in ViewDataBinding.inflateInternal
 * or the base bind call with this one layout id, and a concrete subclass supplies the view lookup.
 * Overloads without a component pass DataBindingUtil.getDefaultComponent(), while the forms taking
 * a component are deprecated.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

public abstract class ItemAiCenterCardBinding extends ViewDataBinding {

	public final ImageView ivIcon;

	public final AppCompatTextView tvDesc;

	public final AppCompatTextView tvTitle;

	/**
	 * Stores the views the subclass has already located and passes _localFieldCount through to
	 * ViewDataBinding.
	 */
	protected ItemAiCenterCardBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView ivIcon,
									  AppCompatTextView tvDesc, AppCompatTextView tvTitle) {
		super(_bindingComponent, _root, _localFieldCount);
		this.ivIcon = ivIcon;
		this.tvDesc = tvDesc;
		this.tvTitle = tvTitle;
	}

	public static ItemAiCenterCardBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
		return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
	}

	@Deprecated
	public static ItemAiCenterCardBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
		return ViewDataBinding.<ItemAiCenterCardBinding>inflateInternal(inflater, R.layout.item_ai_center_card, root, attachToRoot, component);
	}

	/**
	 * Inflates with no parent and without attaching, so the caller must add the returned root view
	 * to a container itself.
	 */
	public static ItemAiCenterCardBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, DataBindingUtil.getDefaultComponent());
	}

	@Deprecated
	public static ItemAiCenterCardBinding inflate(LayoutInflater inflater, Object component) {
		return ViewDataBinding.<ItemAiCenterCardBinding>inflateInternal(inflater, R.layout.item_ai_center_card, null, false, component);
	}

	public static ItemAiCenterCardBinding bind(View view) {
		return bind(view, DataBindingUtil.getDefaultComponent());
	}

	@Deprecated
	public static ItemAiCenterCardBinding bind(View view, Object component) {
		return (ItemAiCenterCardBinding)bind(component, view, R.layout.item_ai_center_card);
	}
}
