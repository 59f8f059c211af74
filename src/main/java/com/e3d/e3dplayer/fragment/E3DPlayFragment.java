/*
 * Shows the stored play list in a grid, either pictures or videos, for one of the two modes chosen
 * by the isSBS argument. It also sends a tapped item, or a newly captured or picked file, through
 * a chain of checks before opening a 3D player activity. Records go from the DAO through
 * loadDataFiles into the shared fileDatas list. The adapter, the drag-select helper and both
 * delete paths index into that list by position, and a background pass then flags entries whose
 * files are gone. A tap on an existing item runs clickItem, handlerPlayerActivity,
 * goPlayFileActivity, checkS24S24Resolution and then startPlay. A capture result returns through
 * onActivityResult to the same gates and ends in startPlayFile, which stores the file before
 * playing it. Edit mode is switched on from the more menu and ended by exitEdit or deleteDatas;
 * while it is on, taps select items and pull-to-refresh is off.
 */
package com.e3d.e3dplayer.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.activity.EditModeHost;
import com.e3d.e3dplayer.activity.TakePhotoE3DActivity;
import com.e3d.e3dplayer.activity.UnAuthDeviceActivity;
import com.e3d.e3dplayer.activity.UnAuthDiaphragmActivity;
import com.e3d.e3dplayer.adapter.E3DHomeAdapter;
import com.e3d.e3dplayer.authdevice.AuthDeviceUtils;
import com.e3d.e3dplayer.bean.SampleFileBean;
import com.e3d.e3dplayer.constant.E3DConstant;
import com.e3d.e3dplayer.databinding.FragmentPlay2to3Binding;
import com.e3d.e3dplayer.device.E3DDeviceUtils;
import com.e3d.e3dplayer.dialog.DowloadSampleFileDialog;
import com.e3d.e3dplayer.dialog.E3DAddLocalPlayFileDialog;
import com.e3d.e3dplayer.dialog.E3DDeleteVideoDialog;
import com.e3d.e3dplayer.dialog.FileExistHintDialog;
import com.e3d.e3dplayer.dialog.ParamErrorDialog;
import com.e3d.e3dplayer.dialog.PermissionApplyHintDialog;
import com.e3d.e3dplayer.dialog.PermissionCloseHintDialog;
import com.e3d.e3dplayer.dialog.QasSDkInitDialog;
import com.e3d.e3dplayer.dialog.SelectDiaphragmDialog;
import com.e3d.e3dplayer.dialog.ShowCheckS24s24ResoluDialog;
import com.e3d.e3dplayer.dialog.ShowUnLoginDialog;
import com.e3d.e3dplayer.event.HomeDatasRefrshEvent;
import com.e3d.e3dplayer.event.LogoutRefreshDataEvent;
import com.e3d.e3dplayer.greendao.bean.VideoFile;
import com.e3d.e3dplayer.greendao.utitls.DaoUtilsStore;
import com.e3d.e3dplayer.player.PlayImage3DActivity;
import com.e3d.e3dplayer.player.PlayVideo3DActivity;
import com.e3d.e3dplayer.user.UserUtils;
import com.e3d.e3dplayer.utils.DialogUtils;
import com.e3d.e3dplayer.utils.FileTool;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.e3d.e3dplayer.widget.Divider;
import com.e3d.e3dplayer.widget.DragSelectTouchHelper;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.pelvevik.base.base.BaseFragment;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.pop2.EasyPopup;
import com.pelvevik.base.utitls.FastDoubleUtils;
import com.pelvevik.base.utitls.JsonUtil;
import com.pelvevik.base.utitls.LogUtil;
import com.pelvevik.base.utitls.SPUtils;
import com.pelvevik.base.utitls.SizeUtils;
import com.pelvevik.base.utitls.ThreadTask;
import com.pelvevik.base.view.LoadingDialog;
import com.qw.download.DownloadInfo;
import com.qw.download.manager.FileDownload;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.ixlavio.qas.Qas3DEngineManage;
import com.nordanix.licensemanager.LicenseManager;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Play list screen for one mode; the host activity drives batch edit through the public exitEdit
 * and deleteDatas, and receives edit-bar visibility through EditModeHost.
 */
public class E3DPlayFragment extends BaseFragment<FragmentPlay2to3Binding> implements View.OnClickListener {//播放
    /**
     * Rebuilt on every initRecycler call, so other methods must read this field rather than keep
     * their own reference.
     */
    private E3DHomeAdapter homeAdapter;
    /**
     * Single list instance that is cleared and refilled in place, so the adapter, the drag-select
     * callback and the delete handlers all see the same positions.
     */
    private List<VideoFile> fileDatas = new ArrayList<>();
    /**
     * Counts background missing-file checks; a check only refreshes the adapter if no newer check
     * started after it.
     */
    private int loadGeneration = 0;
    private PermissionCloseHintDialog permissionHintDialog;
    private E3DAddLocalPlayFileDialog addLocalPlayFileDialog;
    private E3DDeleteVideoDialog deleteVideoDialog;
    /**
     * Replaced together with the adapter each time the grid is rebuilt.
     */
    private DragSelectTouchHelper dragSelectHelper;
    private EasyPopup popupWindowSelectFileMenu;
    private EasyPopup popupWindowMoreMenu;
    private EasyPopup popupWindowYiwen;
    private EasyPopup popupWindowDowning;
    /**
     * File produced by the camera flows, read by startPlayFile once the result has passed the auth
     * and resolution gates.
     */
    private File selectFile;
    /**
     * Type of the file in selectFile, set with it; this is separate from the tab type below.
     */
    private int fileType;//1图片，2视频
    /**
     * Type of the tab currently shown; it drives the DAO query, the player chosen in startPlay and
     * the type passed to the add and sample dialogs.
     */
    private int currentFileType = 2;//1图片，2视频
    private ParamErrorDialog paramErrorDialog;
    private QasSDkInitDialog qasSDkInitDialog;
    private DowloadSampleFileDialog dowloadSampleFileDialog;
    /**
     * Kept so the previous decoration can be removed before a new one is added when the grid is
     * rebuilt.
     */
    private Divider divider;
    /**
     * Column count after adaptive adjustment; starts at 2 until initRecycler reads the stored
     * preference.
     */
    private int spanCount = 2;
    /**
     * Read by the drag-select callback and passed to a freshly built adapter, so edit mode
     * survives a grid rebuild.
     */
    public boolean isEdit = false;
    /**
     * Overwritten from the fragment arguments in initData; true also shows the sample-file menu
     * entry and makes the add button skip the source popup.
     */
    private boolean isSBS = true;

    /**
     * Builds the fragment with its mode in the arguments, which the framework keeps across
     * recreation, unlike a constructor field.
     */
    public static E3DPlayFragment getInstance(boolean isSBS) {
        E3DPlayFragment shareFragment = new E3DPlayFragment();
        Bundle args = new Bundle();
        args.putBoolean("isSBS", isSBS);
        shareFragment.setArguments(args);
        return shareFragment;
    }

    /**
     * Left empty because the framework recreates fragments through a no-argument constructor;
     * setup comes from the arguments.
     */
    public E3DPlayFragment() {
    }

    @Override
    protected void onEventBus(EventModel event) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Only the two tabs and the two toolbar buttons go to onClick; grid items get their listeners
     * in initRecycler.
     */
    @Override
    protected void initView(View rootView) {
        binding.tvPicture.setOnClickListener(this);
        binding.tvVideo.setOnClickListener(this);
        binding.ivAdd.setOnClickListener(this);
        binding.ivYiwen.setOnClickListener(this);
    }

    /**
     * Sets the empty-state text for the mode and builds the grid, which also performs the first
     * load.
     */
    @Override
    protected void initData(Bundle bundle) {
        // Expects the fragment to come from getInstance; getArguments() has no other source in
        // this code.
        isSBS = getArguments().getBoolean("isSBS");//true是SBS,false是2转3
        LogUtil.e("huang =====isSBS=" + isSBS);
        if (isSBS) {
            binding.tvEmptyText.setText(getString(R.string.play_sbs_titile_hint));
        } else {
            binding.tvEmptyText.setText(getString(R.string.play_2to3_titile_hint));
        }
        initRecycler();
    }

    /**
     * Builds the grid, adapter, spacing, drag-select helper and refresh listener, then loads data;
     * called at start, on configuration change and after the column toggle.
     */
    private void initRecycler() {
        // The stored preference is only 2 or 4 when written by the more menu, and defaults to 2
        // when nothing is stored.
        int spanCounts = (int) SPUtils.get(myActivity, "banmian_sort_count", 2);
        // The stored value is only a request; the helper may return a different count for the
        // current screen, and that result is what the grid uses.
        spanCounts = SizeUtils.getAdaptiveSpanCount(myActivity, spanCounts);
        spanCount = spanCounts;
        GridLayoutManager manager = new GridLayoutManager(myActivity, spanCount);
        binding.recyclerView.setLayoutManager(manager);
        // The adapter gets the current edit flag and column count at construction, so a change to
        // either needs this whole method to run again.
        homeAdapter = new E3DHomeAdapter(myActivity, isEdit, spanCount);
        homeAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> baseQuickAdapter, @NonNull View view, int i) {
                clickItem(i);
            }
        });
        // In edit mode it returns false so the long press is not consumed; otherwise it opens the
        // single-item delete dialog and consumes it.
        homeAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                if (homeAdapter.isEdit()) {
                    return false;
                } else {
                    handlerDeleteVideo(view, i, fileDatas.get(i));
                    return true;
                }
            }
        });
        // Delete icon and content area are child views, so taps on them come here and are routed
        // the same way as a direct item tap.
        homeAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter<?, ?> baseQuickAdapter, View view, int i) {
                if (view.getId() == R.id.iv_delete) {
                    handlerDeleteVideo(view, i, fileDatas.get(i));
                }
                if (view.getId() == R.id.ll_content) {
                    clickItem(i);
                }
            }
        });
        // Without this removal, each rebuild would stack another 10 dp spacing decoration onto the
        // same RecyclerView.
        if (divider != null) {
            binding.recyclerView.removeItemDecoration(divider);
        }
        divider = Divider.builder().
                height(SizeUtils.dp2px(myActivity, 10)).
                width(SizeUtils.dp2px(myActivity, 10)).
                color(Color.TRANSPARENT).build();
        binding.recyclerView.addItemDecoration(divider);
        binding.recyclerView.setAdapter(homeAdapter);

        // Bridges drag selection to fileDatas; every callback bounds-checks the position because
        // the list can shrink while a drag is in progress.
        dragSelectHelper = new DragSelectTouchHelper(new DragSelectTouchHelper.Callback() {
            @Override
            public boolean isEditMode() {
                return isEdit;
            }

            @Override
            public void setSelected(int position, boolean selected) {
                if (position >= 0 && position < fileDatas.size()) {
                    VideoFile item = fileDatas.get(position);
                    // Only changed items are redrawn, so dragging back and forth over a cell does
                    // not trigger repeated redraws.
                    if (item.isSelect() != selected) {
                        item.setSelect(selected);
                        homeAdapter.notifyItemChanged(position);
                    }
                }
            }

            @Override
            public boolean isSelected(int position) {
                if (position >= 0 && position < fileDatas.size()) {
                    return fileDatas.get(position).isSelect();
                }
                return false;
            }

            @Override
            public int getItemCount() {
                return fileDatas.size();
            }
        });
        // A new helper is attached on each rebuild, alongside the new adapter.
        dragSelectHelper.attachToRecyclerView(binding.recyclerView);

        // Pull-to-refresh reloads from the database.
        binding.refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                binding.refreshLayout.getParent().requestDisallowInterceptTouchEvent(false);
                // Closes the refresh indicator after a 2000 ms delay; the reload below runs
                // synchronously on this thread.
                refreshLayout.finishRefresh(2000);
                loadDataFiles();
            }
        });
        // First load happens here, so any rebuild also re-queries the list.
        loadDataFiles();
    }

    /**
     * In edit mode a tap toggles selection; otherwise it needs the camera permission before
     * starting the play chain.
     */
    private void clickItem(int i) {
        // The edit check is on the adapter's flag, which setEdit keeps in step with isEdit.
        if (homeAdapter.isEdit()) {
            VideoFile videoFile = fileDatas.get(i);
            videoFile.setSelect(!videoFile.getSelect());
            homeAdapter.notifyItemChanged(i);
            LogUtil.e("huang =========videoFile===" + videoFile.isSelect());
            return;
        }
        // If the permission is already granted, play starts at once; otherwise an explanation
        // dialog comes first, then the system request, and on denial a dialog that opens the app's
        // permission settings.
        boolean granted = XXPermissions.isGranted(myActivity, Permission.CAMERA);
        if (granted) {
            VideoFile videoFile = fileDatas.get(i);
            handlerPlayerActivity(videoFile, i);
        } else {
            VideoFile videoFile = fileDatas.get(i);
            String videoPermissionHint = myActivity.getResources().getString(R.string.paly_camera_permission_hint);
            new PermissionApplyHintDialog(myActivity, videoPermissionHint, new PermissionApplyHintDialog.ClickListener() {
                @Override
                public void onOKClick(PermissionApplyHintDialog dialog) {
                    XXPermissions.with(myActivity)
                            .permission(Permission.CAMERA)
                            .request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(List<String> permissions, boolean allGranted) {
                                    if (allGranted) {
                                        // Plays only when every requested permission was granted;
                                        // a partial grant does nothing.
                                        handlerPlayerActivity(fileDatas.get(i), i);
                                    }
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                                    String storagePermissionHint = getResources().getString(R.string.please_auth_camera_permission);
                                    new PermissionCloseHintDialog(myActivity, storagePermissionHint, new PermissionCloseHintDialog.ClickListener() {
                                        @Override
                                        public void onOKClick(PermissionCloseHintDialog dialog) {
                                            XXPermissions.startPermissionActivity(myActivity);
                                        }
                                    }).show();
                                }
                            });
                }
            }).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Rebuilding recomputes the adaptive column count for the new screen configuration.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initRecycler();
    }

    /**
     * Deletes one record after confirmation; it is ignored in edit mode and while a delete dialog
     * is already showing, so repeated long presses cannot stack dialogs.
     */
    private void handlerDeleteVideo(View view, int position, VideoFile videoFile) {
        if (homeAdapter.isEdit()) {
            return;
        }
        if (deleteVideoDialog != null && deleteVideoDialog.isShow()) {
            return;
        }
        deleteVideoDialog = new E3DDeleteVideoDialog(myActivity, new E3DDeleteVideoDialog.CommonDialogClickListener() {
            @Override
            public void onOKClick(E3DDeleteVideoDialog deleteVideoDialog1) {
                deleteVideoDialog.dismiss();
                // Only the database record is removed; the file on disk is left alone.
                DaoUtilsStore.getInstance().getPlayFileDaoUtils().delete(videoFile);
                // Removes by the position captured when the dialog opened, then redraws the whole
                // list and updates the empty state, without a new query.
                fileDatas.remove(position);
                homeAdapter.notifyDataSetChanged();
                setDataViewChange();
            }

            @Override
            public void onCancelClick(E3DDeleteVideoDialog deleteVideoDialog) {
            }
        });
        // Centers the dialog within this fragment instead of the whole window.
        DialogUtils.setDialogInFragmentsCenter(deleteVideoDialog.getmDialog(), this, true);
        deleteVideoDialog.show();
    }

    /**
     * Gates playback of a list item in order: SDK init, missing files, engine status, then a
     * stored flag. Each failing gate shows feedback and stops; the player only opens through
     * goPlayFileActivity.
     */
    public void handlerPlayerActivity(VideoFile videoFile, int position) {
        // If the SDK is not initialised, this starts initialisation and returns, so the user has
        // to tap again once it is ready.
        if (!AppE3D.qascSDKInit) {
            AppE3D.init3DSDk();
            ToastUtil.showLongTimeMsg(getResources().getString(R.string.play_3d_init_ing));
            return;
        }
        // Returns the index of the first missing file, or -1 when all exist or media permission is
        // missing; any missing file stops play here and raises the cleanup dialog.
        int i = checkFileExists();
        if (i >= 0) {
            return;
        }

        // Any status other than the exact string OK counts as not ready.
        String qasSDKStatus = Qas3DEngineManage.getQasSDKStatus();
        if (!"OK".equals(qasSDKStatus)) {  //Qas3DEngineManage初始化没完成或失败，验证弹窗
            // Only one engine-status dialog at a time.
            if (qasSDkInitDialog != null && qasSDkInitDialog.isShow()) {
                return;
            }

            qasSDkInitDialog = new QasSDkInitDialog(getActivity(), new QasSDkInitDialog.ClickListener() {
                @Override
                public void onOKClick(QasSDkInitDialog dialog) {
                    // The OK button goes on to play even though the engine status was not OK.
                    qasSDkInitDialog.dismiss();
                    qasSDkInitDialog = null;
                    goPlayFileActivity(videoFile, position);
                }

                @Override
                public void onCancelClick(QasSDkInitDialog dialog) {
                    // Cancel re-runs engine init with a progress indicator and only reports the
                    // outcome by toast; the user has to start playback again.
                    qasSDkInitDialog.dismiss();
                    qasSDkInitDialog = null;
                    showProgressBar(true);
                    Qas3DEngineManage.init(getContext(), new LicenseManager.OnReceivedLicenseDataChangedListener() {
                        @SuppressLint("ShowToast")
                        @Override
                        public void onReceivedLicenceData(String s) {
                            showProgressBar(false);
                            if ("OK".equals(s)) {
                                showToast(R.string.sdk_3D_init_success);
                            } else {
                                showToast(R.string.sdk_3D_init_fail);
                            }
                        }
                    });

                }
            });
            qasSDkInitDialog.show();
            return;
        }
        // Defaults to false when nothing is stored; false shows ParamErrorDialog, whose OK still
        // goes on to play and whose cancel stops.
        Object jiaozhunSuccess = SPUtils.get(AppE3D.getInstance(), "JIAOZHUNSUCCESS_L", false);
        if ((Boolean) jiaozhunSuccess) {
            goPlayFileActivity(videoFile, position);
        } else {
            if (paramErrorDialog != null && paramErrorDialog.isShow()) {
                return;
            }
            paramErrorDialog = new ParamErrorDialog(myActivity, new ParamErrorDialog.ClickListener() {
                @Override
                public void onOKClick(ParamErrorDialog dialog) {
                    paramErrorDialog.dismiss();
                    goPlayFileActivity(videoFile, position);
                }

                @Override
                public void onCancelClick(ParamErrorDialog dialog) {
                    paramErrorDialog.dismiss();
                }
            });
            paramErrorDialog.show();
        }
    }

    /**
     * Auth gate shared with the capture results: device-id auth first, then diaphragm status when
     * the device is not permitted, then the resolution check.
     */
    private void goPlayFileActivity(Serializable videoFile, int position) {
        // Device-id auth takes priority; play does not resume after that activity returns.
        if (AuthDeviceUtils.shouldGoDeviceIdAuth()) {
            startActivity(new Intent(myActivity, UnAuthDeviceActivity.class));
            return;
        }
        // Diaphragm status 0 sends the user to the auth screen, 2 asks for a choice before going
        // on, and any other value continues straight to the resolution check.
        if (!AuthDeviceUtils.isPermit()) {
            int status = AuthDeviceUtils.getAuthDiaphragmStatus();
            if (status == 0) {
                startActivity(new Intent(myActivity, UnAuthDiaphragmActivity.class));
                return;
            } else if (status == 2) {
                new SelectDiaphragmDialog(myActivity, new SelectDiaphragmDialog.ClickListener() {
                    @Override
                    public void onOKClick() {
                        checkS24S24Resolution(1, position);
                    }
                }).show();
                return;
            }
        }
        // Type 1 marks a list item, so checkS24S24Resolution ends in startPlay with this position.
        checkS24S24Resolution(1, position);
    }

    /**
     * Re-queries the records for the current tab and mode, resets the tab highlight and empty
     * state, then starts the background missing-file check.
     */
    private void loadDataFiles() {
        // Tab styling is applied here as well as in onClick, so reloads from events or refresh
        // leave the highlight matching currentFileType.
        if (currentFileType == 2) {
            binding.tvVideo.setTextColor(getResources().getColor(R.color.themeColor));
            binding.vVideo.setVisibility(View.VISIBLE);
            binding.tvPicture.setTextColor(Color.parseColor("#999999"));
            binding.vPicture.setVisibility(View.INVISIBLE);
        } else {
            binding.tvPicture.setTextColor(getResources().getColor(R.color.themeColor));
            binding.vPicture.setVisibility(View.VISIBLE);
            binding.tvVideo.setTextColor(Color.parseColor("#999999"));
            binding.vVideo.setVisibility(View.INVISIBLE);
        }
        // The query filters by both file type and mode, so SBS and the other mode keep separate
        // lists.
        List<VideoFile> fileList = DaoUtilsStore.getInstance().getPlayFileDaoUtils().queryBytype(currentFileType, isSBS);
        // Cleared and refilled instead of reassigned, so the adapter and helper callbacks keep
        // pointing at the same list object.
        fileDatas.clear();
        fileDatas.addAll(fileList);
        homeAdapter.setNewInstance(fileDatas);
        homeAdapter.notifyDataSetChanged();
        setDataViewChange();
        // Runs after the adapter already shows the new rows; missing flags arrive in a later
        // redraw.
        detectMissingFilesAsync();
    }

    /**
     * Shows the grid when there is at least one record, otherwise the empty-state view.
     */
    public void setDataViewChange() {
        if (fileDatas.size() > 0) {
            binding.videoData.setVisibility(View.VISIBLE);
            binding.videoEmpty.setVisibility(View.GONE);
        } else {
            binding.videoData.setVisibility(View.GONE);
            binding.videoEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both bus events just trigger a full reload on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LogoutRefreshDataEvent event) {
        loadDataFiles();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HomeDatasRefrshEvent event) {
        loadDataFiles();
    }

    /**
     * Taps arriving too soon after the previous one are dropped by the fast-double-click guard.
     */
    @Override
    public void onClick(View v) {
        if (FastDoubleUtils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            // Switching tabs sets the type before reloading, because loadDataFiles queries by
            // currentFileType.
            case R.id.tv_picture:
                binding.tvPicture.setTextColor(getResources().getColor(R.color.themeColor));
                binding.vPicture.setVisibility(View.VISIBLE);
                binding.tvVideo.setTextColor(Color.parseColor("#999999"));
                binding.vVideo.setVisibility(View.INVISIBLE);
                currentFileType = 1;
                loadDataFiles();
                break;
            case R.id.tv_video:
                binding.tvVideo.setTextColor(getResources().getColor(R.color.themeColor));
                binding.vVideo.setVisibility(View.VISIBLE);
                binding.tvPicture.setTextColor(Color.parseColor("#999999"));
                binding.vPicture.setVisibility(View.INVISIBLE);
                currentFileType = 2;
                loadDataFiles();
                break;
            // SBS mode goes straight to the local file picker; the other mode first offers picker
            // or camera in a popup.
            case R.id.iv_add:
                if (isSBS) {
                    addFile();
                } else {
                    showPopSelectFile();
                }
                break;
            case R.id.iv_yiwen:
                showPopMoreMenu();
                break;
        }
    }

    /**
     * Clears every selection flag, leaves edit mode and turns pull-to-refresh back on; it does not
     * hide the host edit bar, unlike the delete path.
     */
    public void exitEdit() {
        for (int i = 0; i < fileDatas.size(); i++) {
            VideoFile remoteFile = fileDatas.get(i);
            remoteFile.setSelect(false);
        }
        isEdit = false;
        homeAdapter.setEdit(false);
        binding.refreshLayout.setEnabled(true);
    }

    /**
     * Collects the selected records, then deletes them after confirmation.
     */
    public void deleteDatas() {
        List<VideoFile> deleteDatas = new ArrayList<>();
        for (int i = 0; i < fileDatas.size(); i++) {
            if (fileDatas.get(i).isSelect()) {
                deleteDatas.add(fileDatas.get(i));
            }
        }
        // With no selection the user gets a toast and no dialog.
        if (deleteDatas.size() == 0) {
            ToastUtil.showLongTimeMsg(getString(R.string.please_select_file));
            return;
        }
        // Only one delete dialog can be open, shared with the single-item delete path.
        if (deleteVideoDialog != null && deleteVideoDialog.isShow()) {
            return;
        }
        deleteVideoDialog = new E3DDeleteVideoDialog(myActivity, new E3DDeleteVideoDialog.CommonDialogClickListener() {
            @Override
            public void onOKClick(E3DDeleteVideoDialog deleteVideoDialog1) {
                deleteVideoDialog.dismiss();
                // Deletes database records only, one call per selected item.
                for (VideoFile remoteFile : deleteDatas) {
                    DaoUtilsStore.getInstance().getPlayFileDaoUtils().delete(remoteFile);
                }
                homeAdapter.setEdit(false);
                isEdit = false;
                binding.refreshLayout.setEnabled(true);
                showEditBar(false);
                // Reloads from the database instead of removing by index, so positions cannot
                // shift partway through the deletions.
                loadDataFiles();
            }

            @Override
            public void onCancelClick(E3DDeleteVideoDialog deleteVideoDialog) {

            }
        });
        DialogUtils.setDialogInFragmentsCenter(deleteVideoDialog.getmDialog(), this, true);
        deleteVideoDialog.show();
    }

    /**
     * Popup for the non-SBS add button: one entry opens the local picker, the other starts the
     * camera flow.
     */
    private void showPopSelectFile() {
        popupWindowSelectFileMenu = EasyPopup.create()
                .setContentView(getContext(), R.layout.pop_select_update_type_menu)
                .setWidth(SizeUtils.dp2px(myActivity, 120))
                .setAnimationStyle(R.style.TopPopAnim)
                .setFocusAndOutsideEnable(true)
                .setBackgroundDimEnable(false)
                .setDimValue(0)
                .setDimColor(Color.YELLOW)
                .apply();
        // Offsets are in pixels relative to the add button, shifting the popup 300 left and 15
        // down.
        popupWindowSelectFileMenu.showAsDropDown(binding.ivAdd, -300, 15);
        popupWindowSelectFileMenu.findViewById(R.id.ll_xiangce).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFile();
                popupWindowSelectFileMenu.dismiss();
            }
        });
        popupWindowSelectFileMenu.findViewById(R.id.ll_xiangji).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPaizhao();
                popupWindowSelectFileMenu.dismiss();
            }
        });
    }

    /**
     * More-menu popup: batch edit, instructions, column toggle and, in SBS mode only, sample
     * downloads.
     */
    private void showPopMoreMenu() {
        popupWindowMoreMenu = EasyPopup.create()
                .setContentView(getContext(), R.layout.pop_play_more_type_menu)
                .setWidth(SizeUtils.dp2px(myActivity, 120))
                .setAnimationStyle(R.style.TopPopAnim)
                .setFocusAndOutsideEnable(true)
                .setBackgroundDimEnable(false)
                .setDimValue(0.1f)
                .setDimColor(Color.BLACK)
                .apply();
        popupWindowMoreMenu.showAsDropDown(binding.ivAdd, -80, 15);
        // Entering batch edit turns off pull-to-refresh and asks the host to show its edit bar;
        // exitEdit and deleteDatas undo this.
        popupWindowMoreMenu.findViewById(R.id.ll_pilxus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowMoreMenu.dismiss();
                if (homeAdapter != null) {
                    homeAdapter.setEdit(true);
                }
                isEdit = true;
                binding.refreshLayout.setEnabled(false);

                showEditBar(true);
            }
        });
        popupWindowMoreMenu.findViewById(R.id.ll_chakanshuoming).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showYiwen();
                popupWindowMoreMenu.dismiss();
            }
        });
        popupWindowMoreMenu.findViewById(R.id.ll_banmian_sort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between 2 and 4 columns; any stored value other than 2 becomes 2. For
                // example 2 is saved as 4, then initRecycler reads 4 and adapts it to the screen.
                int spanCounts = (int) SPUtils.get(myActivity, "banmian_sort_count", 2);
                if (spanCounts == 2) {
                    spanCounts = 4;
                } else {
                    spanCounts = 2;
                }
                SPUtils.put(myActivity, "banmian_sort_count", spanCounts);
                initRecycler();
                popupWindowMoreMenu.dismiss();
            }
        });
        // The sample entry and its separator are hidden outside SBS mode, so the listener below
        // can only fire in SBS mode.
        if (isSBS) {
            popupWindowMoreMenu.findViewById(R.id.ll_sample_file).setVisibility(View.VISIBLE);
            popupWindowMoreMenu.findViewById(R.id.v_sample_file).setVisibility(View.VISIBLE);
        } else {
            popupWindowMoreMenu.findViewById(R.id.ll_sample_file).setVisibility(View.GONE);
            popupWindowMoreMenu.findViewById(R.id.v_sample_file).setVisibility(View.GONE);
        }
        popupWindowMoreMenu.findViewById(R.id.ll_sample_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowMoreMenu.dismiss();
                showAddSampleFile(isSBS);
            }
        });
    }

    /**
     * Lets the user pick sample files for the current tab type and queues one download per pick
     * into the sample directory.
     */
    private void showAddSampleFile(boolean isSBS) {
        int[] widthAndHeight = SizeUtils.getDialogWidthHeight2(myActivity);
        dowloadSampleFileDialog = new DowloadSampleFileDialog(myActivity, isSBS, currentFileType,
                widthAndHeight[0], widthAndHeight[1],
                new DowloadSampleFileDialog.CommonDialogClickListener() {
                    @Override
                    public void onOKClick(DowloadSampleFileDialog dowloadSampleFileDialog, List<SampleFileBean> datas) {
                        // An empty pick just returns, with no downloads and no hint.
                        if (datas.size() == 0) {
                            return;
                        }
                        for (int i = 0; i < datas.size(); i++) {
                            SampleFileBean sampleFileBean = datas.get(i);
                            String playUrl = sampleFileBean.getPlayUrl();
                            // Takes the last URL path segment and uses the part after its first
                            // dot as the extension; for example .../demo.mp4 gives demo.mp4, then
                            // mp4. The segment must contain a dot for index 1 to exist.
                            String substring = playUrl.substring(playUrl.lastIndexOf("/") + 1);
                            String[] split = substring.split("\\.");
                            String suffix = split[1];
                            String fileName = sampleFileBean.getName();
                            // A display name with dots keeps only the part before the first dot,
                            // so Beach.v2 with suffix mp4 becomes Beach.mp4.
                            if (sampleFileBean.getName().contains(".")) {
                                String[] split1 = sampleFileBean.getName().split("\\.");
                                fileName = split1[0];
                            }
                            fileName = fileName + "." + suffix;
                            LogUtil.e("haung ============fileName:" + fileName);
                            // If any picked URL is already downloading, the method reports it and
                            // returns, so later picks are not queued and the hint popup is
                            // skipped; earlier picks in the loop stay queued.
                            DownloadInfo info = FileDownload.getInfo(playUrl);
                            if (info != null && info.isDownloading()) {
                                showErrorToast(getResources().getString(R.string.download_ing));
                                return;
                            } else {
                                File sampleFilePath = new File(E3DConstant.SAMPLE_FILE_PATH);
                                if (!sampleFilePath.exists()) {
                                    sampleFilePath.mkdirs();
                                }
                                // Stores the sample metadata as JSON under a key built from the
                                // URL.
                                SPUtils.put(myActivity, "download-" + playUrl, JsonUtil.obj2json(sampleFileBean));
                                new FileDownload.Builder(playUrl)
                                        .setRange(false)
                                        .setName(fileName)
                                        .setUrl(playUrl)
                                        .setDir(E3DConstant.SAMPLE_FILE_PATH)
                                        .add();
                            }
                        }
                        // Shown once after every pick was queued.
                        downloadIngHint();
                    }

                    @Override
                    public void onCancelClick(DowloadSampleFileDialog downloadFileDialog) {
                    }
                }
        );
        dowloadSampleFileDialog.show();
    }

    /**
     * Centered popup over the fragment root with a 40% black dim; OK only dismisses it.
     */
    private void downloadIngHint() {
        popupWindowDowning = EasyPopup.create()
                .setContentView(myActivity, R.layout.pop_downing_hint)
                .setWidth(SizeUtils.dp2px(myActivity, 250))
                .setAnimationStyle(R.style.BottomPopAnim)
                .setFocusAndOutsideEnable(true)
                .setBackgroundDimEnable(true)
                .setDimValue(0.4f)
                .setDimColor(Color.BLACK)
                .apply();
        popupWindowDowning.showAtAnchorView(binding.getRoot(), 0, 0, 0, 0);
        TextView tvYiwen = popupWindowDowning.findViewById(R.id.tv_yiwen);
        popupWindowDowning.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowDowning.dismiss();
            }
        });
        tvYiwen.setText(getString(R.string.download_ing_hint));
    }

    /**
     * Instructions popup with the same layout behaviour as the download hint, but its own text.
     */
    private void showYiwen() {
        popupWindowYiwen = EasyPopup.create()
                .setContentView(myActivity, R.layout.pop_yiwen)
                .setWidth(SizeUtils.dp2px(myActivity, 250))
                .setAnimationStyle(R.style.BottomPopAnim)
                .setFocusAndOutsideEnable(true)
                .setBackgroundDimEnable(true)
                .setDimValue(0.4f)
                .setDimColor(Color.BLACK)
                .apply();
        popupWindowYiwen.showAtAnchorView(binding.getRoot(), 0, 0, 0, 0);
        TextView tvYiwen = popupWindowYiwen.findViewById(R.id.tv_yiwen);
        popupWindowYiwen.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowYiwen.dismiss();
            }
        });
        tvYiwen.setText(getString(R.string.play_2to3_yiwen_hint));
    }

    /**
     * Opens the local file picker dialog for the current tab type once both media read permissions
     * are granted; closing the dialog reloads the list.
     */
    public void addFile() {
        // Both image and video read permissions have to be granted; otherwise the user goes
        // through the explain, request and settings dialogs.
        boolean granted = XXPermissions.isGranted(myActivity, Permission.READ_MEDIA_IMAGES, Permission.READ_MEDIA_VIDEO);
        if (granted) {
            int[] widthAndHeight = SizeUtils.getDialogWidthHeight(myActivity);
            addLocalPlayFileDialog = new E3DAddLocalPlayFileDialog(myActivity, isSBS,
                    widthAndHeight[0], widthAndHeight[1],
                    new E3DAddLocalPlayFileDialog.BackListener() {
                        @Override
                        public void back(Dialog dialog) {
                            loadDataFiles();
                        }
                    });
            addLocalPlayFileDialog.show();
            // The tab type is handed over after show(), so the dialog lists files of the type
            // currently displayed.
            addLocalPlayFileDialog.setDatas(currentFileType);
        } else {
            String videoPermissionHint = getResources().getString(R.string.duxieimagevdeio_permission_hint);
            new PermissionApplyHintDialog(myActivity, videoPermissionHint, new PermissionApplyHintDialog.ClickListener() {
                @Override
                public void onOKClick(PermissionApplyHintDialog dialog) {
                    XXPermissions.with(myActivity)
                            .permission(Permission.READ_MEDIA_IMAGES, Permission.READ_MEDIA_VIDEO)
                            .request(new OnPermissionCallback() {
                                // Builds the same dialog as the granted branch, and only when
                                // every permission was granted.
                                @Override
                                public void onGranted(List<String> permissions, boolean allGranted) {
                                    LogUtil.e("huang===allGranted==eerer=" + allGranted);
                                    if (allGranted) {
                                        int[] widthAndHeight = SizeUtils.getDialogWidthHeight(myActivity);
                                        addLocalPlayFileDialog = new E3DAddLocalPlayFileDialog(myActivity, isSBS,
                                                widthAndHeight[0], widthAndHeight[1],
                                                new E3DAddLocalPlayFileDialog.BackListener() {
                                                    @Override
                                                    public void back(Dialog dialog) {
                                                        loadDataFiles();
                                                    }
                                                });
                                        addLocalPlayFileDialog.show();
                                        addLocalPlayFileDialog.setDatas(currentFileType);
                                    }
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                                    String storagePermissionHint = getResources().getString(R.string.please_storage_permission);
                                    new PermissionCloseHintDialog(myActivity, storagePermissionHint, new PermissionCloseHintDialog.ClickListener() {
                                        @Override
                                        public void onOKClick(PermissionCloseHintDialog dialog) {
                                            XXPermissions.startPermissionActivity(myActivity);
                                        }
                                    }).show();
                                }
                            });
                }
            }).show();
        }
    }


    /**
     * Camera flow: requires login, then camera and audio permissions, then opens the capture
     * activity with request code 101, whose result onActivityResult handles.
     */
    private void startPaizhao() {
        // A logged-out user only sees the login dialog.
        if (!UserUtils.isLogin()) {
            new ShowUnLoginDialog(myActivity).show();
            return;
        }
        // Both permissions are needed; the early return below keeps the capture activity from
        // starting until the request callback grants them.
        boolean granted = XXPermissions.isGranted(myActivity, Permission.CAMERA, Permission.RECORD_AUDIO);
        if (!granted) {
            String videoPermissionHint = getResources().getString(R.string.pailux_permission_hint);
            new PermissionApplyHintDialog(myActivity, videoPermissionHint, new PermissionApplyHintDialog.ClickListener() {
                @Override
                public void onOKClick(PermissionApplyHintDialog dialog) {
                    XXPermissions.with(myActivity)
                            .permission(Permission.CAMERA, Permission.RECORD_AUDIO)
                            .request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(List<String> permissions, boolean allGranted) {
                                    if (allGranted) {
                                        Intent intent = new Intent(myActivity, TakePhotoE3DActivity.class);
                                        startActivityForResult(intent, 101);
                                    }
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                                    String storagePermissionHint = getResources().getString(R.string.please_auth_camera_audio_permission);
                                    // With exactly one denied permission the message names that
                                    // permission; with both denied the combined message stays.
                                    if (permissions.size() == 1) {
                                        if (Permission.CAMERA.equals(permissions.get(0))) {
                                            storagePermissionHint = getResources().getString(R.string.please_auth_camera_permission);
                                        }
                                        if (Permission.RECORD_AUDIO.equals(permissions.get(0))) {
                                            storagePermissionHint = getResources().getString(R.string.please_record_audio_permission);
                                        }
                                    }
                                    new PermissionCloseHintDialog(myActivity, storagePermissionHint, new PermissionCloseHintDialog.ClickListener() {
                                        @Override
                                        public void onOKClick(PermissionCloseHintDialog dialog) {
                                            XXPermissions.startPermissionActivity(myActivity);
                                        }
                                    }).show();
                                }
                            });
                }
            }).show();
            return;
        }
        // Already-granted path, same request code as the callback path.
        Intent intent = new Intent(myActivity, TakePhotoE3DActivity.class);
        startActivityForResult(intent, 101);
    }

    //拍照
    private void pailuxiang() {
        // Launches the system camera for a still image only when some app can handle the intent;
        // it writes to a timestamped JPEG and sets selectFile and fileType to 1 before launch so
        // request 103 can find them.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(myActivity.getPackageManager()) != null) {
            String path = E3DConstant.BASE_PATH + "/e3d/image";
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String date = format.format(new Date());
            //照片保存目录
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            String mFileName = "image_" + date + ".jpg";
            selectFile = new File(path, mFileName);
            fileType = 1;
            Uri photoURI = getUriForFile(myActivity, selectFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(intent, 103);
        }
    }

    //录像
    private void luxiang() {
        // Launches the system video recorder into a timestamped MP4, with selectFile and fileType
        // 2 set before launch for request 152; extras ask for high quality, a 10 second cap and a
        // 200 MiB size cap (209,715,200 bytes).
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        String path = E3DConstant.BASE_PATH + "/e3d/video";
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = format.format(new Date());
        //录像保存目录
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        String mFileName = "MP4_" + date + ".mp4";
        selectFile = new File(path, mFileName);
        fileType = 2;
        String videoPath = selectFile.getAbsolutePath();
        Uri photoURI = getUriForFile(myActivity, selectFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024 * 1024 * 200L);
        startActivityForResult(intent, 152);
    }

    /**
     * Wraps FileProvider, so the URI can be handed to another app; the authority is the package
     * name plus .fileProvider, which has to match the provider declared for this app.
     */
    public static Uri getUriForFile(Context context, File file) {
        if (context == null || file == null) {
            throw new NullPointerException();
        }
        Uri uri;
        // The application context is used so the URI does not depend on the passed component.
        uri = FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".fileProvider", file);
        return uri;
    }


    /**
     * Handles the three capture request codes; resultCode -1 is the platform's RESULT_OK, so
     * cancelled captures are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //拍照返回
        if (requestCode == 103 && resultCode == -1) {
            // For request 103, selectFile and fileType were set before launch; the shared auth
            // gate then ends in checkS24S24Resolution with type 2.
            if (AuthDeviceUtils.shouldGoDeviceIdAuth()) {
                startActivity(new Intent(myActivity, UnAuthDeviceActivity.class));
                return;
            }
            if (!AuthDeviceUtils.isPermit()) {
                int status = AuthDeviceUtils.getAuthDiaphragmStatus();
                if (status == 0) {
                    startActivity(new Intent(myActivity, UnAuthDiaphragmActivity.class));
                    return;
                } else if (status == 2) {
                    new SelectDiaphragmDialog(myActivity, new SelectDiaphragmDialog.ClickListener() {
                        @Override
                        public void onOKClick() {
                            checkS24S24Resolution(2, 0);
                        }
                    }).show();
                    return;
                }
            }
            checkS24S24Resolution(2, 0);
        }
        //录像返回
        if (requestCode == 152 && resultCode == -1) {
            // Request 152 follows the same gate as 103; the file details come from the fields set
            // before the recorder was launched.
            if (AuthDeviceUtils.shouldGoDeviceIdAuth()) {
                startActivity(new Intent(myActivity, UnAuthDeviceActivity.class));
                return;
            }
            if (!AuthDeviceUtils.isPermit()) {
                int status = AuthDeviceUtils.getAuthDiaphragmStatus();
                if (status == 0) {
                    startActivity(new Intent(myActivity, UnAuthDiaphragmActivity.class));
                    return;
                } else if (status == 2) {
                    new SelectDiaphragmDialog(myActivity, new SelectDiaphragmDialog.ClickListener() {
                        @Override
                        public void onOKClick() {
                            checkS24S24Resolution(2, 0);
                        }
                    }).show();
                    return;
                }
            }
            checkS24S24Resolution(2, 0);
        }

        // Request 101 returns the file through extras, so selectFile and fileType are set before
        // the gate; fileType defaults to 1 when the extra is absent.
        if (requestCode == 101 && resultCode == -1) {
            fileType = data.getIntExtra("fileType", 1);//1图片，2视频
            String path = data.getStringExtra("path");
            selectFile = new File(path);
            if (AuthDeviceUtils.shouldGoDeviceIdAuth()) {
                startActivity(new Intent(myActivity, UnAuthDeviceActivity.class));
                return;
            }
            if (!AuthDeviceUtils.isPermit()) {
                int status = AuthDeviceUtils.getAuthDiaphragmStatus();
                if (status == 0) {
                    startActivity(new Intent(myActivity, UnAuthDiaphragmActivity.class));
                    return;
                } else if (status == 2) {
                    new SelectDiaphragmDialog(myActivity, new SelectDiaphragmDialog.ClickListener() {
                        @Override
                        public void onOKClick() {
                            checkS24S24Resolution(2, 0);
                        }
                    }).show();
                    return;
                }
            }
            checkS24S24Resolution(2, 0);
        }
    }

    /**
     * If the device check returns true, only a dialog offering display settings is shown and
     * nothing plays. Otherwise type 1 plays list position, type 2 plays selectFile, and any other
     * type does nothing.
     */
    private void checkS24S24Resolution(int type, int position) {//type1列表文件，2拍摄
        if (E3DDeviceUtils.checkS24S24Resolution()) {
            new ShowCheckS24s24ResoluDialog(myActivity, new ShowCheckS24s24ResoluDialog.ClickListener() {
                @Override
                public void onOKClick(ShowCheckS24s24ResoluDialog dialog) {
                    Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
                    // Display settings open only if some activity resolves the intent; otherwise
                    // OK does nothing.
                    if (intent.resolveActivity(myActivity.getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }

                @Override
                public void onCancelClick(ShowCheckS24s24ResoluDialog dialog) {
                }
            }).show();
        } else {
            if (type == 1) {
                startPlay(position);
            } else if (type == 2) {
                startPlayFile();
            }
        }
    }

    /**
     * Records the captured or picked file in the database, reloads the list, then opens the
     * matching player on a one-item list after a 1200 ms loading dialog.
     */
    private void startPlayFile() {
        if (selectFile != null) {
            String mPath = selectFile.getPath();
            File mFile = new File(mPath);
            String fileName = mFile.getName();
            // The record name is the file name up to its last dot, so MP4_20240101_120000.mp4
            // gives MP4_20240101_120000; the name must contain a dot.
            String localFileName = fileName.substring(0, fileName.lastIndexOf("."));
            if (fileType == 1) {//图片
                VideoFile videoFile = new VideoFile(null, localFileName, fileName, fileType, mPath, 0, false, true, mFile.length(), false, false);//1图片，2视频
                DaoUtilsStore.getInstance().getPlayFileDaoUtils().insert(videoFile);
                // The reload makes the new record appear in the list under the player; the player
                // itself gets its own one-item list.
                loadDataFiles();
                List<VideoFile> datas = new ArrayList<>();
                datas.add(videoFile);
                Intent intent = new Intent(myActivity, PlayImage3DActivity.class);
                intent.putExtra("is2To3", !isSBS);
                intent.putExtra("list", (Serializable) datas);
                intent.putExtra("position", 0);
                intent.putExtra("isAutoPlay", false);
                LoadingDialog loadingDialog = new LoadingDialog(myActivity);
                loadingDialog.show();
                loadingDialog.setText(getString(R.string.data_parea_ing));
                // The player opens from the main-thread handler after the delay, and the loading
                // dialog closes right before it starts.
                AppE3D.mMainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        startActivity(intent);
                    }
                }, 1200);
            }
            if (fileType == 2) {//视频
                // Videos store their duration read from the file; images store 0.
                int videoDuration = FileTool.getLocalVideoDuration(mPath);
                VideoFile videoFile = new VideoFile(null, localFileName, fileName, fileType, mPath, videoDuration, false, true, mFile.length(), false, false);//1图片，2视频
                DaoUtilsStore.getInstance().getPlayFileDaoUtils().insert(videoFile);
                loadDataFiles();
                List<VideoFile> datas = new ArrayList<>();
                datas.add(videoFile);
                Intent intent = new Intent(myActivity, PlayVideo3DActivity.class);
                intent.putExtra("is2To3", !isSBS);
                intent.putExtra("list", (Serializable) datas);
                intent.putExtra("position", 0);
                intent.putExtra("isAutoPlay", false);
                LoadingDialog loadingDialog = new LoadingDialog(myActivity);
                loadingDialog.show();
                loadingDialog.setText(getString(R.string.data_parea_ing));
                AppE3D.mMainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        startActivity(intent);
                    }
                }, 1200);
            }
        }
    }

    /**
     * Opens the player for the current tab on the whole shown list, starting at the tapped
     * position; is2To3 is the inverse of isSBS.
     */
    private void startPlay(int position) {
        if (currentFileType == 2) {
            Intent intent = new Intent(myActivity, PlayVideo3DActivity.class);
            intent.putExtra("is2To3", !isSBS);
            intent.putExtra("list", (Serializable) fileDatas);
            intent.putExtra("position", position);
            intent.putExtra("isAutoPlay", false);
            startActivity(intent);
        } else {
            Intent intent = new Intent(myActivity, PlayImage3DActivity.class);
            intent.putExtra("is2To3", !isSBS);
            intent.putExtra("list", (Serializable) fileDatas);
            intent.putExtra("position", position);
            intent.putExtra("isAutoPlay", false);
            startActivity(intent);
        }

    }

    /**
     * Shows a one-time media permission prompt 2000 ms later, but only after the first app entry
     * and only when the list is non-empty and permission is missing.
     */
    public void showPermission() {
        // Defaults to true when no value is stored, so nothing happens until other code stores
        // false.
        boolean isFirstEntyApp = (boolean) SPUtils.get(myActivity, "isFirstEntyApp", true);
        if (!isFirstEntyApp) {
            // This field is only set here and never cleared, so the prompt is built at most once
            // per fragment instance.
            if (permissionHintDialog == null) {
                boolean granted = XXPermissions.isGranted(myActivity, Permission.READ_MEDIA_IMAGES, Permission.READ_MEDIA_VIDEO);
                if (!granted && fileDatas.size() > 0) {//如果文件列表为空不申请权限，文件列表非空再申请
                    String storagePermissionHint = getResources().getString(R.string.please_storage_permission);
                    permissionHintDialog = new PermissionCloseHintDialog(myActivity, storagePermissionHint, new PermissionCloseHintDialog.ClickListener() {
                        @Override
                        public void onOKClick(PermissionCloseHintDialog dialog) {
                            XXPermissions.with(myActivity)
                                    .permission(Permission.READ_MEDIA_IMAGES, Permission.READ_MEDIA_VIDEO)
                                    .request(new OnPermissionCallback() {
                                        @Override
                                        public void onGranted(List<String> permissions, boolean allGranted) {
                                        }

                                        @Override
                                        public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                                            XXPermissions.startPermissionActivity(myActivity);
                                            showToast(getResources().getString(R.string.go_setting_open_permission));
                                        }
                                    });
                        }
                    });
                    // Delayed by 2000 ms through the main-thread handler instead of shown at once.
                    AppE3D.mMainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            permissionHintDialog.show();
                        }
                    }, 2000);
                }
            }
        }
    }

    /**
     * Checks every listed file on the calling thread, marks missing ones, scrolls to the first
     * missing and offers to delete their records; returns that first index, or -1.
     */
    private int checkFileExists() {
        boolean granted = XXPermissions.isGranted(myActivity, Permission.READ_MEDIA_IMAGES, Permission.READ_MEDIA_VIDEO);
        // Without media read permission existence cannot be checked, so -1 is returned and play
        // goes on.
        if (!granted) {
            return -1;
        }
        int index = -1;
        List<VideoFile> needDeletes = new ArrayList<>();
        for (int i = 0; i < fileDatas.size(); i++) {
            VideoFile videoFile = fileDatas.get(i);
            boolean fileExist;
            // A SecurityException counts as the file being present, so an unreadable path never
            // blocks play or gets its record deleted.
            try {
                File file = new File(videoFile.getPath());
                fileExist = file.exists();
            } catch (SecurityException e) {
                fileExist = true;
            }
            videoFile.setMissing(!fileExist);
            if (!fileExist) {
                // Keeps the first missing index for scrolling and the return value; every missing
                // record goes into needDeletes.
                if (index < 0) {
                    index = i;
                }
                needDeletes.add(videoFile);
            }
        }
        // The dialog is shown only when something is missing, and the caller stops playback in
        // that case.
        if (index >= 0) {
            homeAdapter.notifyDataSetChanged();
            binding.recyclerView.smoothScrollToPosition(index);
            String hintText = myActivity.getString(R.string.list_file_exists_hint);
            new FileExistHintDialog(myActivity, hintText, new FileExistHintDialog.ClickListener() {
                @Override
                public void onDelete(FileExistHintDialog dialog) {
                    // Deletes only the records, then reloads so the list and empty state match the
                    // database.
                    for (VideoFile videoFile1 : needDeletes) { //删除失效文件的记录
                        DaoUtilsStore.getInstance().getPlayFileDaoUtils().delete(videoFile1);
                    }
                    loadDataFiles();
                }
            }).show();
        }
        return index;
    }

    /**
     * Background version of the missing-file marking: it checks a copy of the list off the main
     * thread and redraws only if the result is still current.
     */
    private void detectMissingFilesAsync() {
        // Nothing to check for an empty list, and without permission the checks would not be
        // meaningful.
        if (fileDatas.isEmpty()) return;
        if (!XXPermissions.isGranted(
                myActivity, Permission.READ_MEDIA_IMAGES, Permission.READ_MEDIA_VIDEO)) return;
        // Each call takes a new generation, so a later load cancels the redraw of any earlier
        // check still running.
        final int generation = ++loadGeneration;
        // A shallow copy: the list can change during the scan, but the flags below are set on the
        // same VideoFile objects the adapter shows.
        final List<VideoFile> snapshot = new ArrayList<>(fileDatas);
        ThreadTask.getInstance().executorOtherThread(new Runnable() {
            @Override
            public void run() {
                // 在后台线程逐个检查文件是否存在 (I/O 操作可能阻塞)
                for (VideoFile vf : snapshot) {
                    boolean exist = true;
                    try {
                        exist = new File(vf.getPath()).exists();
                    } catch (SecurityException ignored) {
                    }
                    // A SecurityException keeps exist true, matching checkFileExists.
                    vf.setMissing(!exist);
                }
                // 回主线程刷新列表
                AppE3D.mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached or its view released while the scan
                        // ran.
                        if (binding == null || !isAdded()) return;
                        // A newer load replaced fileDatas, so this result is stale and the redraw
                        // is skipped.
                        if (loadGeneration != generation) return;
                        homeAdapter.notifyDataSetChanged();
                    }
                });
            }
        }, 1);
    }

    /**
     * The edit bar belongs to the host activity; hosts that do not implement EditModeHost get no
     * call.
     */
    private void showEditBar(boolean isShow) {
        if (myActivity instanceof EditModeHost) {
            ((EditModeHost) myActivity).isShowEdit(isShow);
        }
    }

}
