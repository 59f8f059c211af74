/*
 * Binds the player screen's views to two inputs: a PlayVideo3DActivity that receives clicks, and a
 * PlayVideoModel whose observable landscape flag and mode string set the visibility of two layouts
 * and the text of two labels. The constructor fills a 49-slot view array, clears the tags of the
 * bound views and calls invalidateAll. After that, each setter or observed field change ORs a bit
 * into mDirtyFlags and requests a rebind. executeBindings takes and clears those bits under the
 * lock, then updates only the views whose inputs changed. Clicks reach the activity either through
 * six cached holder listeners or through two numbered callbacks that come back through
 * _internalCallbackOnClick.
 */
package com.e3d.e3dplayer.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.e3d.e3dplayer.R;

/**
 * Implementing the callback Listener lets mCallback1 and mCallback2 call back into
 * _internalCallbackOnClick with their source ids.
 */
public class ActivityPlayerBindingImpl extends ActivityPlayerBinding implements com.e3d.e3dplayer.generated.callback.OnClickListener.Listener {

    /**
     * Null because this layout has no included sub-layouts for mapBindings to resolve.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps resource ids to slots 17 through 48 of the bindings array that mapBindings fills;
        // slots 0 through 16 are absent from this table.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.playerSurface, 17);
        sViewsWithIds.put(R.id.tv_distin, 18);
        sViewsWithIds.put(R.id.rl_player_controller, 19);
        sViewsWithIds.put(R.id.sb_press, 20);
        sViewsWithIds.put(R.id.iv_up, 21);
        sViewsWithIds.put(R.id.iv_play, 22);
        sViewsWithIds.put(R.id.iv_next, 23);
        sViewsWithIds.put(R.id.iv_volume, 24);
        sViewsWithIds.put(R.id.tv_current_position, 25);
        sViewsWithIds.put(R.id.view, 26);
        sViewsWithIds.put(R.id.tv_duration, 27);
        sViewsWithIds.put(R.id.vScreenType2, 28);
        sViewsWithIds.put(R.id.ll_top_view, 29);
        sViewsWithIds.put(R.id.ll_back, 30);
        sViewsWithIds.put(R.id.iv_back, 31);
        sViewsWithIds.put(R.id.tv_name, 32);
        sViewsWithIds.put(R.id.ll_setting, 33);
        sViewsWithIds.put(R.id.ll_3d_strength, 34);
        sViewsWithIds.put(R.id.seekbar_3d_strength, 35);
        sViewsWithIds.put(R.id.ll_3d_enhance, 36);
        sViewsWithIds.put(R.id.ll_3d_enhance_tags, 37);
        sViewsWithIds.put(R.id.ll_3d_enhance_true, 38);
        sViewsWithIds.put(R.id.seekbar_3d_enhance_true, 39);
        sViewsWithIds.put(R.id.sb_is_full, 40);
        sViewsWithIds.put(R.id.iv_img, 41);
        sViewsWithIds.put(R.id.imageEyeLost, 42);
        sViewsWithIds.put(R.id.tv_status_text, 43);
        sViewsWithIds.put(R.id.tv_update_rotation, 44);
        sViewsWithIds.put(R.id.showChangeLayout, 45);
        sViewsWithIds.put(R.id.ll_loadview, 46);
        sViewsWithIds.put(R.id.iv_loading_view, 47);
        sViewsWithIds.put(R.id.tv_loading_text, 48);
    }
    // views
    @NonNull
    private final android.widget.ImageView mboundView14;
    /**
     * mboundView15 and mboundView7 show the model's mode string and open the mode handler on
     * click; mboundView14, mboundView16 and mboundView6 are ImageViews wired to the screen and
     * setting handlers.
     */
    @NonNull
    private final android.widget.TextView mboundView15;
    @NonNull
    private final android.widget.ImageView mboundView16;
    @NonNull
    private final android.widget.ImageView mboundView6;
    @NonNull
    private final android.widget.TextView mboundView7;
    // listeners
    private final android.view.View.OnClickListener mCallback2;
    /**
     * mCallback1 and mCallback2 carry source ids 1 and 2 and read mViewA only at click time. They
     * are therefore attached once, on the full-refresh pass, and need no rebinding when the
     * activity changes.
     */
    private final android.view.View.OnClickListener mCallback1;
    /**
     * Cached holder listeners, created on first use and reused on every later rebind; each
     * forwards clicks to one onClick method of the bound activity.
     */
    private OnClickListenerImpl mViewAOnClickSortAndroidViewViewOnClickListener;
    private OnClickListenerImpl1 mViewAOnClickSettingAndroidViewViewOnClickListener;
    private OnClickListenerImpl2 mViewAOnClickFangdaAndroidViewViewOnClickListener;
    private OnClickListenerImpl3 mViewAOnClickScreenAndroidViewViewOnClickListener;
    private OnClickListenerImpl4 mViewAOnClickScreenTypeAndroidViewViewOnClickListener;
    private OnClickListenerImpl5 mViewAOnClickModeAndroidViewViewOnClickListener;

    /**
     * mapBindings walks the view tree under root and returns a 49-slot array, placing views that
     * match sViewsWithIds at their mapped slots.
     */
    public ActivityPlayerBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 49, sIncludes, sViewsWithIds));
    }
    private ActivityPlayerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 is the number of observed local fields: slot 0 for islandscape and slot 1 for
        // mode, the same numbers onFieldChange switches on. The casts must follow the parameter
        // order of the base constructor, or a view lands in the wrong public field.
        super(bindingComponent, root, 2
            , (android.widget.ImageView) bindings[42]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ImageView) bindings[31]
            , (android.widget.ImageView) bindings[41]
            , (android.widget.ImageView) bindings[47]
            , (android.widget.ImageView) bindings[23]
            , (android.widget.ImageView) bindings[22]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.ImageView) bindings[21]
            , (android.widget.ImageView) bindings[24]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.LinearLayout) bindings[36]
            , (android.widget.LinearLayout) bindings[37]
            , (android.widget.LinearLayout) bindings[38]
            , (android.widget.LinearLayout) bindings[34]
            , (android.widget.LinearLayout) bindings[30]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.LinearLayout) bindings[46]
            , (com.e3d.e3dplayer.gesture.VideoGestureRelativeLayout) bindings[0]
            , (android.widget.LinearLayout) bindings[33]
            , (android.widget.LinearLayout) bindings[29]
            , (com.ixlavio.qas.ASPlaybackView) bindings[17]
            , (android.widget.LinearLayout) bindings[19]
            , (com.kyleduo.switchbutton.SwitchButton) bindings[40]
            , (android.widget.SeekBar) bindings[20]
            , (com.e3d.e3dplayer.seekbar.BubbleSeekBar) bindings[39]
            , (com.e3d.e3dplayer.seekbar.BubbleSeekBar) bindings[35]
            , (com.e3d.e3dplayer.gesture.ShowChangeLayout) bindings[45]
            , (android.widget.TextView) bindings[25]
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[27]
            , (android.widget.TextView) bindings[48]
            , (android.widget.TextView) bindings[32]
            , (android.widget.TextView) bindings[43]
            , (android.widget.TextView) bindings[44]
            , (android.view.View) bindings[28]
            , (android.widget.TextView) bindings[26]
            );
        // Clears the tag of each view that has a binding expression once the view has been looked
        // up.
        this.iv3D1.setTag(null);
        this.iv3D2.setTag(null);
        this.ivScreenType1.setTag(null);
        this.ivScreenType2.setTag(null);
        this.ivSetting.setTag(null);
        this.ivSort1.setTag(null);
        this.ivSort2.setTag(null);
        this.ivfangda1.setTag(null);
        this.ivfangda2.setTag(null);
        this.llControlL.setTag(null);
        this.llControlP.setTag(null);
        this.llRootview.setTag(null);
        this.mboundView14 = (android.widget.ImageView) bindings[14];
        this.mboundView14.setTag(null);
        this.mboundView15 = (android.widget.TextView) bindings[15];
        this.mboundView15.setTag(null);
        this.mboundView16 = (android.widget.ImageView) bindings[16];
        this.mboundView16.setTag(null);
        this.mboundView6 = (android.widget.ImageView) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = (android.widget.TextView) bindings[7];
        this.mboundView7.setTag(null);
        // Tags the root with this binding, so a later lookup on the same root finds this instance.
        setRootTag(root);
        // listeners
        mCallback2 = new com.e3d.e3dplayer.generated.callback.OnClickListener(this, 2);
        mCallback1 = new com.e3d.e3dplayer.generated.callback.OnClickListener(this, 1);
        // Replaces the all-ones initial value of mDirtyFlags with 0x10. The first executeBindings
        // therefore runs every branch, including the one-time wiring of mCallback1 and mCallback2.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 is the full-refresh bit; every mask that executeBindings tests (0x14, 0x1b,
                // 0x19, 0x1a, 0x10) contains it.
                mDirtyFlags = 0x10L;
        }
        // Schedules executeBindings instead of running it now, so several changes in a row are
        // applied in one pass.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Returns true from any setter call, observed change or invalidateAll until
            // executeBindings resets the field to 0.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (1 == variableId) {
            setViewA((com.e3d.e3dplayer.player.PlayVideo3DActivity) variable);
        }
        else if (2 == variableId) {
            setViewModel((com.e3d.e3dplayer.player.PlayVideoModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewA(@Nullable com.e3d.e3dplayer.player.PlayVideo3DActivity ViewA) {
        this.mViewA = ViewA;
        synchronized(this) {
            // Bit 0x4 is tested only by mask 0x14, so a new activity rebuilds the six holder
            // listeners and leaves visibility and text alone.
            mDirtyFlags |= 0x4L;
        }
        // Tells observers of this binding that variable 1 changed before the rebind is queued.
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    public void setViewModel(@Nullable com.e3d.e3dplayer.player.PlayVideoModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x8 falls in masks 0x1b, 0x19 and 0x1a. A new model therefore re-reads both
            // observable fields and moves both registrations to the new model's fields.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot passed to updateRegistration in executeBindings. Returning true
        // reports that the change marked something dirty, and unknown slots return false.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelIslandscape((androidx.databinding.ObservableField<java.lang.Boolean>) object, fieldId);
            case 1 :
                return onChangeViewModelMode((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelIslandscape(androidx.databinding.ObservableField<java.lang.Boolean> ViewModelIslandscape, int fieldId) {
        // Only fieldId 0, the id an ObservableField reports when its value is set, marks bit 0x1.
        // Other property ids return false and leave the flags unchanged.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelMode(androidx.databinding.ObservableField<java.lang.String> ViewModelMode, int fieldId) {
        // Same rule for the mode field, which marks bit 0x2.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and zeroing under the lock means a change that arrives during this pass sets
        // fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Locals default to false, null or 0 when their branch is skipped. Each one is written to
        // a view only under the same mask that computes it, so a default never reaches a view by
        // itself.
        boolean viewModelIslandscapeAndroidxDatabindingViewDataBindingSafeUnboxViewModelIslandscapeGetBooleanTrueViewModelIslandscapeGetBooleanFalse = false;
        java.lang.String viewModelModeGet = null;
        com.e3d.e3dplayer.player.PlayVideo3DActivity viewA = mViewA;
        com.e3d.e3dplayer.player.PlayVideoModel viewModel = mViewModel;
        int viewModelIslandscapeViewVISIBLEViewGONE = 0;
        com.e3d.e3dplayer.databinding.ActivityPlayerBindingImpl.OnClickListenerImpl mViewAOnClickSortAndroidViewViewOnClickListener = null;
        com.e3d.e3dplayer.databinding.ActivityPlayerBindingImpl.OnClickListenerImpl1 mViewAOnClickSettingAndroidViewViewOnClickListener = null;
        com.e3d.e3dplayer.databinding.ActivityPlayerBindingImpl.OnClickListenerImpl2 mViewAOnClickFangdaAndroidViewViewOnClickListener = null;
        com.e3d.e3dplayer.databinding.ActivityPlayerBindingImpl.OnClickListenerImpl5 mViewAOnClickModeAndroidViewViewOnClickListener = null;
        int viewModelIslandscapeViewGONEViewVISIBLE = 0;
        com.e3d.e3dplayer.databinding.ActivityPlayerBindingImpl.OnClickListenerImpl3 mViewAOnClickScreenAndroidViewViewOnClickListener = null;
        com.e3d.e3dplayer.databinding.ActivityPlayerBindingImpl.OnClickListenerImpl4 mViewAOnClickScreenTypeAndroidViewViewOnClickListener = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelMode = null;
        java.lang.Boolean viewModelIslandscapeModel = null;
        androidx.databinding.ObservableField<java.lang.Boolean> viewModelIslandscape = null;

        // If viewA is null, the six listener locals stay null, and the setOnClickListener calls
        // below detach those handlers from their views.
        if ((dirtyFlags & 0x14L) != 0) {

                // Each holder field is created on first use, and its setValue points it at the
                // current activity, so the same listener objects are reused on every rebind.
                if (viewA != null) {
                    // read viewA::onClickSort
                    mViewAOnClickSortAndroidViewViewOnClickListener = (((this.mViewAOnClickSortAndroidViewViewOnClickListener == null) ? (this.mViewAOnClickSortAndroidViewViewOnClickListener = new OnClickListenerImpl()) : this.mViewAOnClickSortAndroidViewViewOnClickListener).setValue(viewA));
                    // read viewA::onClickSetting
                    mViewAOnClickSettingAndroidViewViewOnClickListener = (((this.mViewAOnClickSettingAndroidViewViewOnClickListener == null) ? (this.mViewAOnClickSettingAndroidViewViewOnClickListener = new OnClickListenerImpl1()) : this.mViewAOnClickSettingAndroidViewViewOnClickListener).setValue(viewA));
                    // read viewA::onClickFangda
                    mViewAOnClickFangdaAndroidViewViewOnClickListener = (((this.mViewAOnClickFangdaAndroidViewViewOnClickListener == null) ? (this.mViewAOnClickFangdaAndroidViewViewOnClickListener = new OnClickListenerImpl2()) : this.mViewAOnClickFangdaAndroidViewViewOnClickListener).setValue(viewA));
                    // read viewA::onClickScreen
                    mViewAOnClickScreenAndroidViewViewOnClickListener = (((this.mViewAOnClickScreenAndroidViewViewOnClickListener == null) ? (this.mViewAOnClickScreenAndroidViewViewOnClickListener = new OnClickListenerImpl3()) : this.mViewAOnClickScreenAndroidViewViewOnClickListener).setValue(viewA));
                    // read viewA::onClickScreenType
                    mViewAOnClickScreenTypeAndroidViewViewOnClickListener = (((this.mViewAOnClickScreenTypeAndroidViewViewOnClickListener == null) ? (this.mViewAOnClickScreenTypeAndroidViewViewOnClickListener = new OnClickListenerImpl4()) : this.mViewAOnClickScreenTypeAndroidViewViewOnClickListener).setValue(viewA));
                    // read viewA::onClickMode
                    mViewAOnClickModeAndroidViewViewOnClickListener = (((this.mViewAOnClickModeAndroidViewViewOnClickListener == null) ? (this.mViewAOnClickModeAndroidViewViewOnClickListener = new OnClickListenerImpl5()) : this.mViewAOnClickModeAndroidViewViewOnClickListener).setValue(viewA));
                }
        }
        // 0x1b is the union of the two inner masks, 0x19 for the landscape flag and 0x1a for the
        // mode string.
        if ((dirtyFlags & 0x1bL) != 0) {


                if ((dirtyFlags & 0x19L) != 0) {

                        if (viewModel != null) {
                            // read viewModel.islandscape
                            viewModelIslandscape = viewModel.islandscape;
                        }
                        // Runs even when viewModelIslandscape is null; registering null in slot 0
                        // removes the observer from any previously observed field.
                        updateRegistration(0, viewModelIslandscape);


                        if (viewModelIslandscape != null) {
                            // read viewModel.islandscape.get()
                            viewModelIslandscapeModel = viewModelIslandscape.get();
                        }
                        // safeUnbox turns a null Boolean into false. With no model, or with a flag
                        // holding null, the value is false: llControlL becomes GONE and llControlP
                        // VISIBLE.
                        viewModelIslandscapeAndroidxDatabindingViewDataBindingSafeUnboxViewModelIslandscapeGetBooleanTrueViewModelIslandscapeGetBooleanFalse = androidx.databinding.ViewDataBinding.safeUnbox(viewModelIslandscapeModel);
                    // These branch bits go into the local copy only and are dropped when the
                    // method returns; mDirtyFlags never sees them.
                    if((dirtyFlags & 0x19L) != 0) {
                        if(viewModelIslandscapeAndroidxDatabindingViewDataBindingSafeUnboxViewModelIslandscapeGetBooleanTrueViewModelIslandscapeGetBooleanFalse) {
                                dirtyFlags |= 0x100L;
                                dirtyFlags |= 0x40L;
                        }
                        else {
                                dirtyFlags |= 0x80L;
                                dirtyFlags |= 0x20L;
                        }
                    }


                    // read viewModel.islandscape.get() ? View.VISIBLE : View.GONE
                    viewModelIslandscapeViewVISIBLEViewGONE = ((viewModelIslandscapeAndroidxDatabindingViewDataBindingSafeUnboxViewModelIslandscapeGetBooleanTrueViewModelIslandscapeGetBooleanFalse) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                    // read viewModel.islandscape.get() ? View.GONE : View.VISIBLE
                    viewModelIslandscapeViewGONEViewVISIBLE = ((viewModelIslandscapeAndroidxDatabindingViewDataBindingSafeUnboxViewModelIslandscapeGetBooleanTrueViewModelIslandscapeGetBooleanFalse) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
                }

                // With no model, or with a mode field holding null, viewModelModeGet stays null
                // and is passed to both labels as null.
                if ((dirtyFlags & 0x1aL) != 0) {

                        if (viewModel != null) {
                            // read viewModel.mode
                            viewModelMode = viewModel.mode;
                        }
                        // As with slot 0, registering a null field here removes the observer from
                        // the previous mode field.
                        updateRegistration(1, viewModelMode);


                        if (viewModelMode != null) {
                            // read viewModel.mode.get()
                            viewModelModeGet = viewModelMode.get();
                        }
                }
        }
        // Tested with 0x10 alone, because these callbacks look up mViewA at click time and need no
        // re-attaching when only the activity changes.
        if ((dirtyFlags & 0x10L) != 0) {

            this.iv3D1.setOnClickListener(mCallback1);
            this.iv3D2.setOnClickListener(mCallback2);
        }
        // Both views in each pair share one holder instance, so a single setValue call updates the
        // two of them.
        if ((dirtyFlags & 0x14L) != 0) {

            this.ivScreenType1.setOnClickListener(mViewAOnClickScreenTypeAndroidViewViewOnClickListener);
            this.ivScreenType2.setOnClickListener(mViewAOnClickScreenTypeAndroidViewViewOnClickListener);
            this.ivSetting.setOnClickListener(mViewAOnClickSettingAndroidViewViewOnClickListener);
            this.ivSort1.setOnClickListener(mViewAOnClickSortAndroidViewViewOnClickListener);
            this.ivSort2.setOnClickListener(mViewAOnClickSortAndroidViewViewOnClickListener);
            this.ivfangda1.setOnClickListener(mViewAOnClickFangdaAndroidViewViewOnClickListener);
            this.ivfangda2.setOnClickListener(mViewAOnClickFangdaAndroidViewViewOnClickListener);
            this.mboundView14.setOnClickListener(mViewAOnClickScreenAndroidViewViewOnClickListener);
            this.mboundView15.setOnClickListener(mViewAOnClickModeAndroidViewViewOnClickListener);
            this.mboundView16.setOnClickListener(mViewAOnClickSettingAndroidViewViewOnClickListener);
            this.mboundView6.setOnClickListener(mViewAOnClickScreenAndroidViewViewOnClickListener);
            this.mboundView7.setOnClickListener(mViewAOnClickModeAndroidViewViewOnClickListener);
        }
        // Exactly one of the two layouts shows. For a flag of true, llControlL is VISIBLE and
        // llControlP GONE; for false or null, the reverse.
        if ((dirtyFlags & 0x19L) != 0) {

            this.llControlL.setVisibility(viewModelIslandscapeViewVISIBLEViewGONE);
            this.llControlP.setVisibility(viewModelIslandscapeViewGONEViewVISIBLE);
        }
        if ((dirtyFlags & 0x1aL) != 0) {

            // Both labels always receive the same mode string in the same pass.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView15, viewModelModeGet);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView7, viewModelModeGet);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, android.view.View view) {
        // Ids 1 and 2 come from mCallback1 and mCallback2. Both call onClick3D with the clicked
        // view, so the handler can tell iv3D1 from iv3D2 by the view it gets. Unknown ids are
        // ignored, and a click with no activity bound does nothing.
        switch(sourceId) {
            case 1: {
                // viewA
                com.e3d.e3dplayer.player.PlayVideo3DActivity viewA = mViewA;
                if (viewA != null) {
                    viewA.onClick3D(view);
                }
                break;
            }
            case 2: {
                // viewA
                com.e3d.e3dplayer.player.PlayVideo3DActivity viewA = mViewA;
                if (viewA != null) {
                    viewA.onClick3D(view);
                }
                break;
            }
        }
    }
    // Listeners
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        /**
         * The activity this holder forwards to, set by setValue on each rebind that has a non-null
         * activity.
         */
        private com.e3d.e3dplayer.player.PlayVideo3DActivity value;
        public OnClickListenerImpl setValue(com.e3d.e3dplayer.player.PlayVideo3DActivity value) {
            this.value = value;
            // Returns null for a null activity, so a caller would attach no listener rather than
            // one that would fail on click; otherwise returns this holder for reuse.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            // No null check is needed here, because executeBindings calls setValue only inside its
            // viewA null check before attaching this holder.
            this.value.onClickSort(view); 
        }
    }
    /**
     * Same holder pattern, forwarding to onClickSetting; attached to ivSetting and mboundView16.
     */
    public static class OnClickListenerImpl1 implements android.view.View.OnClickListener{
        private com.e3d.e3dplayer.player.PlayVideo3DActivity value;
        public OnClickListenerImpl1 setValue(com.e3d.e3dplayer.player.PlayVideo3DActivity value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            this.value.onClickSetting(view); 
        }
    }
    /**
     * Same holder pattern, forwarding to onClickFangda; attached to ivfangda1 and ivfangda2.
     */
    public static class OnClickListenerImpl2 implements android.view.View.OnClickListener{
        private com.e3d.e3dplayer.player.PlayVideo3DActivity value;
        public OnClickListenerImpl2 setValue(com.e3d.e3dplayer.player.PlayVideo3DActivity value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            this.value.onClickFangda(view); 
        }
    }
    /**
     * Same holder pattern, forwarding to onClickScreen; attached to mboundView14 and mboundView6.
     */
    public static class OnClickListenerImpl3 implements android.view.View.OnClickListener{
        private com.e3d.e3dplayer.player.PlayVideo3DActivity value;
        public OnClickListenerImpl3 setValue(com.e3d.e3dplayer.player.PlayVideo3DActivity value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            this.value.onClickScreen(view); 
        }
    }
    /**
     * Same holder pattern, forwarding to onClickScreenType; attached to ivScreenType1 and
     * ivScreenType2.
     */
    public static class OnClickListenerImpl4 implements android.view.View.OnClickListener{
        private com.e3d.e3dplayer.player.PlayVideo3DActivity value;
        public OnClickListenerImpl4 setValue(com.e3d.e3dplayer.player.PlayVideo3DActivity value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            this.value.onClickScreenType(view); 
        }
    }
    /**
     * Same holder pattern, forwarding to onClickMode; attached to the two mode labels,
     * mboundView15 and mboundView7.
     */
    public static class OnClickListenerImpl5 implements android.view.View.OnClickListener{
        private com.e3d.e3dplayer.player.PlayVideo3DActivity value;
        public OnClickListenerImpl5 setValue(com.e3d.e3dplayer.player.PlayVideo3DActivity value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            this.value.onClickMode(view); 
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
