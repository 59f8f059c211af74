/*
 * Shows the locally stored 3D videos or images for one type at a time, read from the database, and
 * lets the user add, delete and play them. The list in fileDatas backs the adapter. loadDataFiles
 * refills it on first load, on a tab switch, on pull-to-refresh, on two bus events and when the
 * add dialog closes. A tap on an item passes a chain of checks before a player opens: camera
 * permission, the 3D SDK init flag, a check that every listed file still exists, the SDK status, a
 * stored flag, device authorisation and a resolution check. A storage-permission hint is posted
 * with a delay on resume and cancelled on pause.
 */
package com.e3d.e3dplayer.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.activity.UnAuthDeviceActivity;
import com.e3d.e3dplayer.activity.UnAuthDiaphragmActivity;
import com.e3d.e3dplayer.adapter.E3DHomeAdapter;
import com.e3d.e3dplayer.authdevice.AuthDeviceUtils;
import com.e3d.e3dplayer.databinding.FragmentHomeBinding;
import com.e3d.e3dplayer.device.E3DDeviceUtils;
import com.e3d.e3dplayer.dialog.E3DAddLocalPlayFileDialog;
import com.e3d.e3dplayer.dialog.E3DDeleteVideoDialog;
import com.e3d.e3dplayer.dialog.FileExistHintDialog;
import com.e3d.e3dplayer.dialog.ParamErrorDialog;
import com.e3d.e3dplayer.dialog.PermissionApplyHintDialog;
import com.e3d.e3dplayer.dialog.PermissionCloseHintDialog;
import com.e3d.e3dplayer.dialog.QasSDkInitDialog;
import com.e3d.e3dplayer.dialog.SelectDiaphragmDialog;
import com.e3d.e3dplayer.dialog.ShowCheckS24s24ResoluDialog;
import com.e3d.e3dplayer.event.HomeDatasRefrshEvent;
import com.e3d.e3dplayer.event.LogoutRefreshDataEvent;
import com.e3d.e3dplayer.greendao.bean.VideoFile;
import com.e3d.e3dplayer.greendao.utitls.DaoUtilsStore;
import com.e3d.e3dplayer.player.PlayImage3DActivity;
import com.e3d.e3dplayer.player.PlayVideo3DActivity;
import com.e3d.e3dplayer.utils.DialogUtils;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.e3d.e3dplayer.widget.Divider;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.pelvevik.base.base.BaseFragment;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.pop2.EasyPopup;
import com.pelvevik.base.utitls.FastDoubleUtils;
import com.pelvevik.base.utitls.LogUtil;
import com.pelvevik.base.utitls.SPUtils;
import com.pelvevik.base.utitls.SizeUtils;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.ixlavio.qas.Qas3DEngineManage;
import com.nordanix.licensemanager.LicenseManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 纯3D界面
 **/
public class HomeFragment extends BaseFragment<FragmentHomeBinding> implements View.OnClickListener {
    /**
     * Created in initData before the first loadDataFiles call, which uses it to show the list.
     */
    private E3DHomeAdapter homeAdapter;
    /**
     * The same list instance is handed to the adapter, so a click position indexes straight into
     * it. It is only cleared and refilled in place, never reassigned.
     */
    private List<VideoFile> fileDatas = new ArrayList<>();
    /**
     * Works as an "already built" marker for showPermission: while non-null, no new hint is built.
     * onPause resets it to null only if the hint was still waiting to be shown.
     */
    private PermissionCloseHintDialog permissionHintDialog;
    /**
     * The pending delayed task that shows permissionHintDialog. It is null when nothing is
     * scheduled, because the task clears it when it runs and onPause clears it when it cancels the
     * task.
     */
    private Runnable permissionHintRunnable;
    /**
     * A new popup is built on every showYiwen call, and this field keeps the latest one so its OK
     * button can dismiss it.
     */
    private EasyPopup popupWindowYiwen;
    // 2 = 视频, 1 = 图片
    private int currentFileType = 2;
    /**
     * 添加本地播放文件的弹框
     */
    private E3DAddLocalPlayFileDialog addLocalPlayFileDialog;
    /**
     * 删除视频弹框
     */
    private E3DDeleteVideoDialog deleteVideoDialog;

    /**
     * All four views share this fragment as their listener, so onClick tells them apart by view
     * id.
     */
    @Override
    protected void initView(View view) {
        binding.tvPicture.setOnClickListener(this);
        binding.tvVideo.setOnClickListener(this);

        binding.ivAdd.setOnClickListener(this);
        binding.ivYiwen.setOnClickListener(this);
    }

    /**
     * The order matters: listeners are attached and the adapter is set before the first
     * loadDataFiles call fills the list.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        homeAdapter = new E3DHomeAdapter(myActivity, true,1);
        homeAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                clickItemPlay(position);
            }
        });
        homeAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                // A long press and the iv_delete child both go to the same delete flow. Returning
                // true consumes the long press, so no ordinary item click follows it.
                handlerDeleteVideo(view, position, fileDatas.get(position));
                return true;
            }
        });
        homeAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                if (view.getId() == R.id.iv_delete) {
                    handlerDeleteVideo(view, position, fileDatas.get(position));
                }

                // A tap on the ll_content child plays the item, the same as a tap on the whole
                // item.
                if (view.getId() == R.id.ll_content) {
                    clickItemPlay(position);
                }
            }
        });


        // Adds 10dp of empty space between rows. A colour of 0 is fully transparent in ARGB, so
        // the divider draws nothing visible.
        Divider divider = Divider.builder().height(SizeUtils.dp2px(myActivity, 10)).width(0).color(0).build();
        binding.recyclerView.addItemDecoration(divider);

        binding.recyclerView.setAdapter(homeAdapter);

        binding.refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Lets the parent view intercept touches again, so the refresh gesture does not
                // keep scrolling locked to this layout.
                binding.refreshLayout.getParent().requestDisallowInterceptTouchEvent(false);
                // The spinner closes after a delay of 2000 ms. The reload below runs at once and
                // does not wait for it.
                refreshLayout.finishRefresh(2000);
                loadDataFiles();
            }
        });

        loadDataFiles();
    }

    /**
     * If the camera permission is already granted, playback starts directly. Otherwise an
     * explanation dialog comes first, then the system request. A grant continues with the same
     * position, and a denial offers to open the app's permission settings.
     */
    private void clickItemPlay(int position) {
        if (XXPermissions.isGranted(myActivity, Manifest.permission.CAMERA)) {
            handlerPlayerActivity(fileDatas.get(position), position);
        } else {
            String hintMessage = myActivity.getResources().getString(R.string.paly_camera_permission_hint);
            new PermissionApplyHintDialog(myActivity, hintMessage, new PermissionApplyHintDialog.ClickListener() {
                @Override
                public void onOKClick(PermissionApplyHintDialog dialog) {
                    XXPermissions.with(myActivity).permission(Manifest.permission.CAMERA).request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean allGranted) {
                            LogUtil.e("dev===allGranted==eerer=" + allGranted);
                            // Playback only continues when every requested permission was granted.
                            if (allGranted) {
                                handlerPlayerActivity(fileDatas.get(position), position);
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                            String hintMessage = getResources().getString(R.string.please_auth_camera_permission);
                            new PermissionCloseHintDialog(myActivity, hintMessage, new PermissionCloseHintDialog.ClickListener() {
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
     * 判断是否 横屏
     */
    public static boolean isCurOriLand(Context ctx) {
        // Starts as landscape, so any orientation other than portrait, such as
        // ORIENTATION_UNDEFINED (0), or an exception, still returns true.
        boolean isLand = true;
        try {
            final int ori = ctx.getResources().getConfiguration().orientation;
            if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                isLand = true;
            } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
                isLand = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isLand;
    }

    /**
     * Does nothing while a delete dialog is already showing, so repeated taps cannot stack
     * dialogs. On OK, the database row is deleted first, then the list entry, then the adapter and
     * the empty view are updated.
     */
    private void handlerDeleteVideo(View view, int position, VideoFile videoFile) {
        if (deleteVideoDialog != null && deleteVideoDialog.isShow()) return;
        deleteVideoDialog = new E3DDeleteVideoDialog(myActivity, new E3DDeleteVideoDialog.CommonDialogClickListener() {
            @Override
            public void onOKClick(E3DDeleteVideoDialog dialog) {
                deleteVideoDialog.dismiss();
                DaoUtilsStore.getInstance().getPlayFileDaoUtils().delete(videoFile);
                // Removes by the index captured when the dialog was opened.
                fileDatas.remove(position);
                homeAdapter.notifyDataSetChanged();
                setDataViewChange();
            }

            @Override
            public void onCancelClick(E3DDeleteVideoDialog dialog) {
            }
        });
        // Centres the dialog within this fragment rather than the whole window.
        DialogUtils.setDialogInFragmentsCenter(deleteVideoDialog.getmDialog(), HomeFragment.this, true);

        deleteVideoDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume. The checks inside showPermission stop a second hint from being
        // built while one already exists.
        showPermission();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A hint still waiting to be shown is cancelled here and rebuilt on the next resume.
        if (permissionHintRunnable != null) {
            AppE3D.mMainThreadHandler.removeCallbacks(permissionHintRunnable);
            permissionHintRunnable = null;
            // Clearing the dialog as well as the runnable is what lets showPermission's null check
            // pass on the next resume.
            permissionHintDialog = null;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * If the SDK init flag is not set, init is started and a toast is shown, and the method
     * returns without playing, so the user has to tap again. Each later check can likewise stop
     * the flow by showing a dialog.
     */
    public void handlerPlayerActivity(VideoFile videoFile, int position) {

        if (!AppE3D.qascSDKInit) {
            AppE3D.init3DSDk();
            ToastUtil.showLongTimeMsg(getResources().getString(R.string.play_3d_init_ing));
            return;
        }

        // Scans the whole list, not just the tapped item. One missing file anywhere blocks this
        // play attempt and shows the cleanup dialog.
        if (checkFileExists()) return;

        // Calling equals on the literal keeps a null status from throwing; null simply counts as
        // not OK.
        if (!"OK".equals(Qas3DEngineManage.getQasSDKStatus())) {
            if (qasSDkInitDialog != null && qasSDkInitDialog.isShow()) return;

            // OK plays anyway. Cancel closes the dialog and runs engine init behind a progress
            // bar, then reports success or failure in a toast without playing.
            qasSDkInitDialog = new QasSDkInitDialog(getActivity(), new QasSDkInitDialog.ClickListener() {
                @Override
                public void onOKClick(QasSDkInitDialog dialog) {
                    qasSDkInitDialog.dismiss();
                    qasSDkInitDialog = null;
                    //执行 跳转至播放界面
                    goPlayFileActivity(videoFile, position);
                }

                @Override
                public void onCancelClick(QasSDkInitDialog dialog) {
                    qasSDkInitDialog.dismiss();
                    qasSDkInitDialog = null;

                    showProgressBar(true);
                    Qas3DEngineManage.init(getContext(), new LicenseManager.OnReceivedLicenseDataChangedListener() {
                        @Override
                        public void onReceivedLicenceData(String licensingStatus) {
                            showProgressBar(false);
                            LogUtil.e("dev==3d===333licensingStatus=" + licensingStatus);
                            if ("OK".equals(licensingStatus)) {
                                showToast(R.string.sdk_3D_init_success);
                            } else {
                                showToast(R.string.sdk_3D_init_fail);
                            }
                        }
                    });
                }
            });
            qasSDkInitDialog.show();
        } else {
            // Reads a stored boolean under the key JIAOZHUNSUCCESS_L, which defaults to false when
            // missing. When it is false, ParamErrorDialog lets the user either play anyway (OK) or
            // stop (cancel).
            if ((Boolean) SPUtils.get(AppE3D.getInstance(), "JIAOZHUNSUCCESS_L", false)) {
                //执行 跳转至播放界面
                goPlayFileActivity(videoFile, position);
            } else {
                if (paramErrorDialog != null && paramErrorDialog.isShow())
                    return;
                paramErrorDialog = new ParamErrorDialog(myActivity, new ParamErrorDialog.ClickListener() {
                    @Override
                    public void onOKClick(ParamErrorDialog dialog) {
                        paramErrorDialog.dismiss();
                        //执行 跳转至播放界面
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
    }

    /**
     * The two dialog fields below are kept so that their isShow checks in handlerPlayerActivity
     * stop duplicates from opening.
     */
    private ParamErrorDialog paramErrorDialog;
    private QasSDkInitDialog qasSDkInitDialog;

    /**
     * 执行 跳转至播放界面
     */
    private void goPlayFileActivity(Serializable serializable, int position) {

        // An unauthorised device id only leads to UnAuthDeviceActivity when isPermitDeviceIdModel
        // is also true. Otherwise, if isPermit fails, the diaphragm status decides: 0 opens
        // UnAuthDiaphragmActivity, 2 shows SelectDiaphragmDialog first, and any other value goes
        // straight to the resolution check.
        if (!AuthDeviceUtils.isPermitDeviceId() && AuthDeviceUtils.isPermitDeviceIdModel()) {
            startActivity(new Intent(myActivity, UnAuthDeviceActivity.class));
        } else {
            if (!AuthDeviceUtils.isPermit()) {
                int diaphram = AuthDeviceUtils.getAuthDiaphragmStatus();
                if (diaphram == 0) {
                    startActivity(new Intent(myActivity, UnAuthDiaphragmActivity.class));
                } else if (diaphram == 2) {
                    new SelectDiaphragmDialog(myActivity, new SelectDiaphragmDialog.ClickListener() {
                        @Override
                        public void onOKClick() {
                            checkS24S24Resolution(position);
                        }
                    }).show();
                } else {
                    checkS24S24Resolution(position);
                }
            } else {
                checkS24S24Resolution(position);
            }
        }
    }

    /**
     * When the device check returns true, a dialog offers to open the display settings and
     * playback stops there. Only a false result reaches startGoPlay.
     */
    private void checkS24S24Resolution(int position) {
        if (E3DDeviceUtils.checkS24S24Resolution()) {
            new ShowCheckS24s24ResoluDialog(myActivity, new ShowCheckS24s24ResoluDialog.ClickListener() {
                @Override
                public void onOKClick(ShowCheckS24s24ResoluDialog dialog) {
                    // 打开系统显示设置
                    final Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
                    // resolveActivity returns null when no app handles the intent, which avoids an
                    // ActivityNotFoundException from startActivity.
                    if (intent.resolveActivity(myActivity.getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }

                @Override
                public void onCancelClick(ShowCheckS24s24ResoluDialog dialog) {

                }
            }).show();
        } else {
            startGoPlay(position);
        }
    }

    private void startGoPlay(int position) {
        // Type 2 opens the video player; every other value, in practice 1, opens the image player.
        // The whole list and the tapped index are passed so the player starts at that entry. The
        // cast works because fileDatas is an ArrayList.
        if (currentFileType == 2) {
            Intent intent = new Intent(myActivity, PlayVideo3DActivity.class);
            intent.putExtra("list", (Serializable) fileDatas);
            intent.putExtra("position", position);
            intent.putExtra("isAutoPlay", false);
            startActivity(intent);
        } else {
            Intent intent = new Intent(myActivity, PlayImage3DActivity.class);
            intent.putExtra("list", (Serializable) fileDatas);
            intent.putExtra("position", position);
            intent.putExtra("isAutoPlay", false);
            startActivity(intent);
        }
    }

    /**
     * 加载本地型数据
     */
    private void loadDataFiles() {

        // The tab styling is repeated here so the highlight matches currentFileType even when the
        // load is triggered by refresh, an event or the add dialog.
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

        // The query is filtered by currentFileType, so switching tabs swaps the whole list. For
        // example, after tapping the picture tab only type 1 rows come back.
        List<VideoFile> list = DaoUtilsStore.getInstance().getPlayFileDaoUtils().queryBytype(currentFileType, true);

        // Clearing and adding keeps the list instance the adapter holds, so click positions stay
        // aligned with what is shown.
        fileDatas.clear();
        fileDatas.addAll(list);

        homeAdapter.setNewInstance(fileDatas);
        homeAdapter.notifyDataSetChanged();

        setDataViewChange();
    }


    /***
     * 根据文件的多少，决定展示图片还是文本
     */
    public void setDataViewChange() {
        // Shows either the list or the empty placeholder. It must run after any change to
        // fileDatas, which is why both the reload and the delete flow call it.
        if (fileDatas.size() > 0) {
            binding.videoData.setVisibility(View.VISIBLE);
            binding.videoEmpty.setVisibility(View.GONE);
        } else {

            binding.videoData.setVisibility(View.GONE);
            binding.videoEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Delivered on the main thread, so the view updates in loadDataFiles are allowed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LogoutRefreshDataEvent event) {
        loadDataFiles();
    }

    /**
     * Also on the main thread; any HomeDatasRefrshEvent reloads the current tab.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HomeDatasRefrshEvent event) {
        loadDataFiles();
    }


    @Override
    public void onClick(View v) {
        // A rapid second click is dropped for all four views.
        if (FastDoubleUtils.isFastDoubleClick()) return;

        switch (v.getId()) {
            case R.id.iv_add:
                addFile();
                break;
            case R.id.iv_yiwen:
                showYiwen();
                break;

            case R.id.tv_picture:
                binding.tvPicture.setTextColor(getResources().getColor(R.color.themeColor));
                binding.vPicture.setVisibility(View.VISIBLE);

                binding.tvVideo.setTextColor(Color.parseColor("#999999"));
                binding.vVideo.setVisibility(View.INVISIBLE);

                // The type must be set before loadDataFiles, because the query and the restyling
                // both read it.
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
            default:
                break;
        }
    }

    /**
     * A 250dp-wide popup anchored to the root view, with the background dimmed to 0.4 black;
     * tapping outside or on OK closes it.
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
        View tvOK = popupWindowYiwen.findViewById(R.id.tv_ok);

        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowYiwen.dismiss();
            }
        });
        // The text is set after the popup is shown, on the view found inside it.
        tvYiwen.setText(getString(R.string.sbs_play_yiwen_hint));
    }

    public void addFile() {
        // Both READ_MEDIA_IMAGES and READ_MEDIA_VIDEO must be granted. getDialogWidthHeight
        // returns width at index 0 and height at index 1.
        if (XXPermissions.isGranted(myActivity, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)) {
            int[] dialogWidthHeight = SizeUtils.getDialogWidthHeight(myActivity);

            addLocalPlayFileDialog = new E3DAddLocalPlayFileDialog(myActivity, true, dialogWidthHeight[0], dialogWidthHeight[1], new E3DAddLocalPlayFileDialog.BackListener() {
                @Override
                public void back(Dialog dialog) {
                    loadDataFiles();
                }
            });

            addLocalPlayFileDialog.show();
            // setDatas is called after show, with the current tab type. The back callback reloads
            // the list once the dialog closes, so newly added files appear.
            addLocalPlayFileDialog.setDatas(currentFileType);
        } else {
            String hintMessage = getResources().getString(R.string.duxieimagevdeio_permission_hint);
            new PermissionApplyHintDialog(myActivity, hintMessage, new PermissionApplyHintDialog.ClickListener() {
                @Override
                public void onOKClick(PermissionApplyHintDialog dialog) {
                    XXPermissions.with(myActivity).permission(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO).request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean allGranted) {
                            LogUtil.e("dev===allGranted==eerer=" + allGranted);
                            if (allGranted) {
                                // The grant path repeats the direct path, so a user who grants
                                // permission sees the add dialog without tapping again.
                                int[] dialogWidthHeight = SizeUtils.getDialogWidthHeight(myActivity);

                                addLocalPlayFileDialog = new E3DAddLocalPlayFileDialog(myActivity, true, dialogWidthHeight[0], dialogWidthHeight[1], new E3DAddLocalPlayFileDialog.BackListener() {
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
                            String hintMessage = getResources().getString(R.string.please_storage_permission);
                            new PermissionCloseHintDialog(myActivity, hintMessage, new PermissionCloseHintDialog.ClickListener() {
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
     * 启动时，未开启文件权限，进行弹窗申请
     */
    public void showPermission() {

        // Skipped while the first-entry flag is still true. Once permissionHintDialog is shown,
        // it is never rebuilt for this fragment instance.
        if (!(boolean) SPUtils.get(myActivity, "isFirstEntyApp", true) && permissionHintDialog == null) {
            // The hint only appears when media permission is missing and the list already holds
            // entries. With an empty list it is skipped.
            if (!XXPermissions.isGranted(myActivity, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO) && fileDatas.size() > 0) {
                String hintMessage = getResources().getString(R.string.please_storage_permission);
                permissionHintDialog = new PermissionCloseHintDialog(myActivity, hintMessage, new PermissionCloseHintDialog.ClickListener() {
                    @Override
                    public void onOKClick(PermissionCloseHintDialog dialog) {
                        XXPermissions.with(myActivity).permission(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO).request(new OnPermissionCallback() {
                            @Override
                            public void onGranted(List<String> permissions, boolean allGranted) {
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                                // After a refusal, the permission settings screen is opened and a
                                // toast explains what to do.
                                XXPermissions.startPermissionActivity(myActivity);
                                showToast(getResources().getString(R.string.go_setting_open_permission));
                            }
                        });
                    }
                });
                permissionHintRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The task clears its own reference before showing, so a later onPause
                        // does not try to cancel a task that has already run.
                        permissionHintRunnable = null;
                        permissionHintDialog.show();
                    }
                };
                // Posted on the shared main-thread handler with a delay of 2000 ms; onPause
                // removes it if the fragment leaves first.
                AppE3D.mMainThreadHandler.postDelayed(permissionHintRunnable, 2000);
            }
        }
    }

    /**
     * Collects every entry whose path no longer exists. For example, with three entries where only
     * the second file is gone, it returns true and needDeletes holds that one entry. On delete,
     * those rows are removed from the database and the list is reloaded; the blocked play attempt
     * is not retried.
     */
    private boolean checkFileExists() {
        boolean isNoExist = false;
        List<VideoFile> needDeletes = new ArrayList<>();
        for (int i = 0; i < fileDatas.size(); i++) {
            VideoFile videoFile = fileDatas.get(i);
            File checkFile = new File(videoFile.getPath());
            if (!checkFile.exists()) {
                isNoExist = true;
                needDeletes.add(videoFile);
            }
        }

        if (isNoExist) {
            String hintMessage = myActivity.getString(R.string.list_file_exists_hint);
            new FileExistHintDialog(myActivity, hintMessage, new FileExistHintDialog.ClickListener() {
                @Override
                public void onDelete(FileExistHintDialog dialog) {
                    for (VideoFile videoFile : needDeletes) {
                        DaoUtilsStore.getInstance().getPlayFileDaoUtils().delete(videoFile);
                    }

                    loadDataFiles();
                }
            }).show();
        }

        return isNoExist;
    }

    private void initSwipeMenu() {
    }

    @Override
    protected void onEventBus(EventModel model) {
    }

    /**
     * The empty body writes nothing into outState.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
    }
}
