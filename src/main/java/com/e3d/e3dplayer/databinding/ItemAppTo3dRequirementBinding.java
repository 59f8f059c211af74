/*
 * Abstract view holder for the item_app_to_3d_requirement layout, exposing its action,
 * description, state and title text views as final fields. All inflate and bind factories resolve
 * to the base ViewDataBinding calls with that one layout id. The forms without a component pass
 * DataBindingUtil.getDefaultComponent(), and the ones taking a component are deprecated.
 */
package com.e3d.e3dplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

public abstract class ItemAppTo3dRequirementBinding extends ViewDataBinding {

	public final TextView tvAction;

	public final TextView tvDesc;

	public final TextView tvState;

	public final TextView tvTitle;

	protected ItemAppTo3dRequirementBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView tvAction,
											TextView tvDesc, TextView tvState, TextView tvTitle) {
		super(_bindingComponent, _root, _localFieldCount);
		this.tvAction = tvAction;
		this.tvDesc = tvDesc;
		this.tvState = tvState;
		this.tvTitle = tvTitle;
	}

	/**
	 * When attachToRoot is true the inflated views are added to root; when false, root only
	 * supplies layout parameters for the item's root view.
	 */
	public static ItemAppTo3dRequirementBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
		return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
	}

	@Deprecated
	public static ItemAppTo3dRequirementBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
		return ViewDataBinding.<ItemAppTo3dRequirementBinding>inflateInternal(inflater, R.layout.item_app_to_3d_requirement, root, attachToRoot, component);
	}

	public static ItemAppTo3dRequirementBinding inflate(LayoutInflater inflater) {
		return inflate(inflater, DataBindingUtil.getDefaultComponent());
	}

	@Deprecated
	public static ItemAppTo3dRequirementBinding inflate(LayoutInflater inflater, Object component) {
		return ViewDataBinding.<ItemAppTo3dRequirementBinding>inflateInternal(inflater, R.layout.item_app_to_3d_requirement, null, false, component);
	}

	public static ItemAppTo3dRequirementBinding bind(View view) {
		return bind(view, DataBindingUtil.getDefaultComponent());
	}

	/**
	 * The cast throws if the base call yields a binding of another class.
	 */
	@Deprecated
	public static ItemAppTo3dRequirementBinding bind(View view, Object component) {
		return (ItemAppTo3dRequirementBinding)bind(component, view, R.layout.item_app_to_3d_requirement);
	}
}
