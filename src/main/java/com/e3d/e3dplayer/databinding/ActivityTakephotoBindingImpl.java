/*
 * Concrete binding for the take-photo layout. It maps the root and four id-tagged views into a
 * five-slot array once, fills the parent's fields, and otherwise only keeps a dirty-flag word.
 * invalidateAll sets that word and schedules a pass, executeBindings clears it, and
 * hasPendingBindings tests it, each under the instance lock.
 */
package com.e3d.e3dplayer.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.e3d.e3dplayer.R;

public class ActivityTakephotoBindingImpl extends ActivityTakephotoBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slots start at 1 because mapBindings puts the root in slot 0.
        sViewsWithIds.put(R.id.preview_view, 1);
        sViewsWithIds.put(R.id.video_preview, 2);
        sViewsWithIds.put(R.id.image_photo, 3);
        sViewsWithIds.put(R.id.capture_layout, 4);
    }

    public ActivityTakephotoBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The size is 5: the root plus the four mapped ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ActivityTakephotoBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // For example, R.id.capture_layout was put at 4, so bindings[4] becomes captureLayout, and
        // rootView is bindings[0], the root itself.
        super(bindingComponent, root, 0
            , (com.cjt2325.cameralibrary.CaptureLayout) bindings[4]
            , (android.widget.ImageView) bindings[3]
            , (androidx.camera.view.PreviewView) bindings[1]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.VideoView) bindings[2]
            );
        // Clears the root's tag through the exposed rootView field once mapping has finished.
        this.rootView.setTag(null);
        setRootTag(root);
        // Sets the flag and queues the first pass, so pending bindings are reported until it runs.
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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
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
            // There are no bound expressions, so the pass only resets the flags.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
