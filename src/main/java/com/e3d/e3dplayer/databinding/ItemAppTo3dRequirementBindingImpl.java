/*
 * Concrete binding for item_app_to_3d_requirement that locates four text views under a
 * LinearLayout root and binds no data to them. The views are found once during construction. After
 * that, the dirty flag only records whether executeBindings, which just clears it, still has to
 * run.
 */
package com.e3d.e3dplayer.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

public class ItemAppTo3dRequirementBindingImpl extends ItemAppTo3dRequirementBinding {

	private static final ViewDataBinding.IncludedLayouts sIncludes = null;

	/**
	 * Slot 0 is the root and the four text views take slots 1 to 4, which is why mapBindings is
	 * asked for 5 entries.
	 */
	private static final SparseIntArray sViewsWithIds;

	static {
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.tv_title, 1);
		sViewsWithIds.put(R.id.tv_state, 2);
		sViewsWithIds.put(R.id.tv_action, 3);
		sViewsWithIds.put(R.id.tv_desc, 4);
	}

	// views
	private final android.widget.LinearLayout mboundView0;

	public ItemAppTo3dRequirementBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
		this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
	}
	private ItemAppTo3dRequirementBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
		// Slots are passed in the parameter order action, desc, state, title, so the indices run
		// 3, 4, 2, 1 rather than ascending.
		super(bindingComponent, root, 0
			, (android.widget.TextView) bindings[3]
			, (android.widget.TextView) bindings[4]
			, (android.widget.TextView) bindings[2]
			, (android.widget.TextView) bindings[1]
			);
		this.mboundView0 = (android.widget.LinearLayout) bindings[0];
		this.mboundView0.setTag(null);
		setRootTag(root);
		invalidateAll();
	}

	@Override
	public void invalidateAll() {
		synchronized(this) {
				mDirtyFlags = 0x1L;
		}
		requestRebind();
	}

	@Override
	public boolean hasPendingBindings() {
		synchronized(this) {
			if (mDirtyFlags != 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean setVariable(int variableId, Object variable) {
		boolean variableSet = true;
		return variableSet;
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		return false;
	}

	@Override
	protected void executeBindings() {
		synchronized(this) {
			mDirtyFlags = 0;
		}
	}
	// dirty flag
	private long mDirtyFlags = 0xffffffffffffffffL;
	/* flag mapping
        flag 0 (0x1L): null
	flag mapping end*/
}
