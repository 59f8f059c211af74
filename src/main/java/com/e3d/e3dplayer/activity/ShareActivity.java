/*
 * Receives files shared into the app through a send or send-multiple intent, shows them, and hands
 * them to a 3D image or video player after a chain of checks. initData routes by action and MIME
 * type: a single file fills the one-file panel through setShowView, several files fill a
 * two-column grid through initAdapter, and shared text is only logged. Both file paths copy each
 * uri to a File, wrap it in a VideoFile and append it to fileDatas, while videoFile and position
 * mark the entry to play. A play request, from the button or a grid tap, runs playLineContent,
 * startPlay, playOnlineFile, checkS24S24Resolution and startPlayLine in that order, and any step
 * can stop the chain with a dialog or another screen. fileDatas is shared by the rbSBS listener,
 * the adapter and the intents sent to the players.
 */
package com.e3d.e3dplayer.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.GridLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.adapter.E3DShareAdapter;
import com.e3d.e3dplayer.authdevice.AuthDeviceUtils;
import com.e3d.e3dplayer.databinding.ActivitySharePageBinding;
import com.e3d.e3dplayer.device.E3DDeviceUtils;
import com.e3d.e3dplayer.dialog.ParamErrorDialog;
import com.e3d.e3dplayer.dialog.PermissionApplyHintDialog;
import com.e3d.e3dplayer.dialog.PermissionCloseHintDialog;
import com.e3d.e3dplayer.dialog.QasSDkInitDialog;
import com.e3d.e3dplayer.dialog.SelectDiaphragmDialog;
import com.e3d.e3dplayer.dialog.ShowCheckS24s24ResoluDialog;
import com.e3d.e3dplayer.greendao.bean.VideoFile;
import com.e3d.e3dplayer.greendao.utitls.DaoUtilsStore;
import com.e3d.e3dplayer.player.PlayImage3DActivity;
import com.e3d.e3dplayer.player.PlayVideo3DActivity;
import com.e3d.e3dplayer.utils.FileUtils;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.e3d.e3dplayer.utils.VideoInfoUtils;
import com.e3d.e3dplayer.widget.Divider;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.glide.GlideUtils;
import com.pelvevik.base.utitls.LogUtil;
import com.pelvevik.base.utitls.SPUtils;
import com.pelvevik.base.utitls.SizeUtils;
import com.ixlavio.qas.Qas3DEngineManage;
import com.nordanix.licensemanager.LicenseManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 分享界面
 */
public class ShareActivity extends BaseActivity<ActivitySharePageBinding> {
    /**
     * Current entry whose fileType and sbs flag pick the player in startPlayLine; in the
     * multi-file path it is set to the first entry and grid taps change only position.
     */
    private VideoFile videoFile;
    /**
     * Index into fileDatas sent to the player as the "position" extra; set to 0 when files arrive
     * and to the tapped index on a grid click.
     */
    private int position = 0;
    /**
     * Set only by handleSendImage (1 for image, 2 for video) and read by setShowView for the type
     * label, where any value other than 1 is labelled video.
     */
    private int fileType;
    /**
     * Every accepted shared file in arrival order; the same list object is handed to the adapter
     * and put into the player intents as the "list" extra.
     */
    private List<VideoFile> fileDatas = new ArrayList<>();
    /**
     * Scratch value reset to 0 for each file and filled only for videos before it is stored in
     * that file's VideoFile.
     */
    private int duration; //视频时长


    /**
     * Kept so a second tap while this dialog is up returns early instead of stacking another; set
     * back to null when either button is pressed.
     */
    private QasSDkInitDialog qasSDkInitDialog;
    /**
     * Same repeat guard for the calibration dialog; it is dismissed but not cleared, so the guard
     * relies on isShow.
     */
    private ParamErrorDialog paramErrorDialog;

    /**
     * Bus events are ignored on this screen.
     */
    @Override
    protected void onEventBus(EventModel eventModel) {

    }

    @Override
    protected void initView() {
        // Toggling the switch rewrites the sbs flag on every collected entry, videoFile included,
        // so startPlayLine sees the current switch state whichever entry is played.
        binding.rbSBS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (fileDatas != null) {
                    for (VideoFile videoFile : fileDatas) {
                        videoFile.setSbs(isChecked);
                    }
                }
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // For example ACTION_SEND with "image/jpeg" goes to handleSendImage with 1, "video/mp4"
        // with 2, and "text/plain" is only logged; ACTION_SEND_MULTIPLE handles images and videos;
        // any other action or a null type leaves the screen empty.
        Intent intent = getIntent();
        String action = getIntent().getAction();
        String type = getIntent().getType();
        LogUtil.e("lin ===action===" + action);
        LogUtil.e("lin ===type===" + type);
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent); // Handle text being sent
            }
            if (type.startsWith("image/")) { // Handle single image being sent
                handleSendImage(intent, 1);
            }
            if (type.startsWith("video/")) { // Handle single video being sent
                handleSendImage(intent, 2);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) { // Handle multiple images being sent
                handleSendMultipleImages(intent, 1);
            }
            if (type.startsWith("video/")) { // 多个视频
                handleSendMultipleImages(intent, 2);
            }
        }

    }

    /**
     * 同时分享多个文件
     */
    private void handleSendMultipleImages(Intent intent, int fileType) {
        // A missing extra or an empty list leaves the screen untouched.
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null && !imageUris.isEmpty()) {
            for (Uri imageUri : imageUris) {
                File file = FileUtils.uriToFile(imageUri, this);
                // A uri whose content could not be copied is skipped; each other file's size and
                // path are logged.
                if (file == null) {
                    continue;
                }
                LogUtil.e("lin ===分享的文件:" + file.length());
                LogUtil.e("lin ===分享的文件:" + file.getPath());
                // Reset per file so an image that follows a video does not inherit that video's
                // length.
                duration = 0;

                if (fileType == 2) {
                    duration = (int) VideoInfoUtils.get_duration(this, file.getPath());
                }
                // If the switch was off, this fires its listener and marks entries already in
                // fileDatas as sbs; the new entry then copies the checked state, which is true
                // here.
                binding.rbSBS.setChecked(true);
                // The id stays null until the entry is stored; startPlayLine inserts only entries
                // whose id is still null.
                VideoFile videoFile = new VideoFile(null, file.getName(), file.getName(), fileType, file.getPath(), duration, false, true, file.length(), false, binding.rbSBS.isChecked());
                fileDatas.add(videoFile);
            }
            // If every uri failed to convert, nothing is shown and both panels keep their inflated
            // visibility.
            if (fileDatas.isEmpty()) {
                return;
            }
            position = 0;
            // Entry 0 becomes videoFile; grid taps later update position only.
            videoFile = fileDatas.get(position);
            // Hides the single-file panel and shows the grid.
            binding.llDange.setVisibility(View.GONE);
            binding.llDuoge.setVisibility(View.VISIBLE);
            initAdapter();

        }
    }

    private void initAdapter() {
        // Two columns with transparent 10dp spacers both ways, so the divider only adds gaps
        // between cells.
        binding.recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        Divider build = Divider.builder()
                .height(SizeUtils.dp2px(this, 10)) // 分隔线高度
                .width(SizeUtils.dp2px(this, 10)) // 垂直分隔线宽度
                .color(Color.TRANSPARENT) // 分隔线颜色
                .build();
        binding.recyclerView.addItemDecoration(build);
        E3DShareAdapter e3DPLayerAdapter = new E3DShareAdapter();
        binding.recyclerView.setAdapter(e3DPLayerAdapter);
        e3DPLayerAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                if (fileDatas == null || fileDatas.size() == 0) {
                    ToastUtil.showLongTimeMsg(getString(R.string.file_not_empty));
                    return;
                }
                // The outer field is named explicitly because the listener's parameter shadows it;
                // the tapped index then travels to the player as "position".
                ShareActivity.this.position = position;
                playLineContent();
            }
        });
        // fileDatas is handed to the adapter as its data.
        e3DPLayerAdapter.setNewInstance(fileDatas);
    }

    /**
     * Fills the single-file panel from videoFile; the size text comes from the base library's
     * FileUtils, a different class from the one used for uri conversion.
     */
    private void setShowView() {
        binding.tvName.setText(getString(R.string.file_name) + ":" + videoFile.getName());
        binding.tvFilePath.setText(getString(R.string.file_path) + ":" + videoFile.getPath());
        binding.tvFileType.setText(getString(R.string.file_type) + ":" + getString(fileType == 1 ? R.string.picture : R.string.video));
        binding.tvFileSize.setText(getString(R.string.file_size) + ":" + com.pelvevik.base.utitls.FileUtils.getFormatSize(videoFile.getSize()));
        // The thumbnail is loaded from the local file path through Glide.
        GlideUtils.loadImage(this, videoFile.getPath(), binding.ivImg);
    }

    /**
     * Text shares are only logged and create no entry, so a later play tap hits the empty-list
     * toast.
     */
    public void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            LogUtil.e("lin ===分享的文字:" + sharedText);
        }
    }

    public void handleSendImage(Intent intent, int fileType) {
        // Stored for setShowView, which uses it to label the file as picture or video.
        this.fileType = fileType;
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            // A uri that cannot be turned into a file ends handling with the screen unchanged.
            File file = FileUtils.uriToFile(imageUri, this);
            if (file == null) {
                return;
            }
            LogUtil.e("lin ===分享的文件:" + file.length());
            LogUtil.e("lin ===分享的文件:" + file.getPath());
            duration = 0;
            if (fileType == 2) {
                duration = (int) VideoInfoUtils.get_duration(this, file.getPath());
            }
            binding.rbSBS.setChecked(true);
            videoFile = new VideoFile(null, file.getName(), file.getName(), fileType, file.getPath(), duration, false, true, file.length(), false, binding.rbSBS.isChecked());
            // The lone entry is both videoFile and index 0 of fileDatas.
            position = 0;
            fileDatas.add(videoFile);
            setShowView();
            // Shows the single-file panel and hides the grid.
            binding.llDange.setVisibility(View.VISIBLE);
            binding.llDuoge.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Leaves by opening the main screen explicitly and finishing this one, rather than just
     * popping the back stack.
     */
    public void onClickBack(View view) {
        startActivity(new Intent(this, MainE3DActivity.class));
        finish();
    }

    public void onClickPlay(View view) {
        // An empty list, for example after a text share or failed conversions, stops here with a
        // toast.
        if (fileDatas == null || fileDatas.size() == 0) {
            ToastUtil.showLongTimeMsg(getString(R.string.file_not_empty));
            return;
        }
        playLineContent();
    }


    /**
     * 检查相机权限后播放
     */
    private void playLineContent() {
        // With camera permission already granted play starts at once; otherwise an explanation
        // dialog comes first, then the system request, and a denial offers the permission settings
        // screen instead.
        if (XXPermissions.isGranted(ShareActivity.this, Permission.CAMERA)) {
            //如果已经授权了直接播放
            startPlay();
        } else {
            //未授权
            String paly_camera_permission = getResources().getString(R.string.paly_camera_permission_hint);
            new PermissionApplyHintDialog(ShareActivity.this, paly_camera_permission, new PermissionApplyHintDialog.ClickListener() {
                @Override
                public void onOKClick(PermissionApplyHintDialog permissionApplyHintDialog) {
                    XXPermissions.with(ShareActivity.this)
                            .permission(Permission.CAMERA)
                            .request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(List<String> permissions, boolean all) {
                                    // Only camera is requested, so all is true once it is granted;
                                    // a partial result does nothing.
                                    if (all) {
                                        startPlay();
                                    }
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean never) {
                                    // 权限被拒绝时提示去设置中开启
                                    String please_auth_camera_permission = getResources().getString(R.string.please_auth_camera_permission);
                                    new PermissionCloseHintDialog(ShareActivity.this, please_auth_camera_permission, new PermissionCloseHintDialog.ClickListener() {
                                        @Override
                                        public void onOKClick(PermissionCloseHintDialog permissionCloseHintDialog) {
                                            // XXPermissions opens the permission settings screen;
                                            // play is not resumed on return, so the user must tap
                                            // again.
                                            XXPermissions.startPermissionActivity(ShareActivity.this);
                                        }
                                    }).show();
                                }
                            });

                }
            }).show();
        }
    }

    /**
     * 开始播放图片视频
     */
    private void startPlay() {
        //SDK 尚未初始化时先进行初始化
        if (!AppE3D.qascSDKInit) {
            // Starts SDK initialization and returns without playing; the user has to tap play
            // again once the flag is set.
            AppE3D.init3DSDk();
            ToastUtil.showLongTimeMsg(getResources().getString(R.string.play_3d_init_ing));
            return;
        }

        // Any status other than the exact string "OK", null included, is treated as not
        // authorized.
        if (!"OK".equals(Qas3DEngineManage.getQasSDKStatus())) {
            //还没有授权，弹框进行授权弹框
            if (qasSDkInitDialog != null && qasSDkInitDialog.isShow()) {
                // A dialog already on screen means this tap is ignored.
                return;
            }
            qasSDkInitDialog = new QasSDkInitDialog(ShareActivity.this, new QasSDkInitDialog.ClickListener() {
                @Override
                public void onOKClick(QasSDkInitDialog qasSDkInitDialog) {
                    //去播放
                    ShareActivity.this.qasSDkInitDialog.dismiss();
                    // Cleared before continuing so the next tap can build a fresh dialog.
                    ShareActivity.this.qasSDkInitDialog = null;
                    // This button continues to play without authorizing.
                    playOnlineFile();
                }

                @Override
                public void onCancelClick(QasSDkInitDialog qasSDkInitDialog) {
                    //进行授权
                    ShareActivity.this.qasSDkInitDialog.dismiss();
                    ShareActivity.this.qasSDkInitDialog = null;
                    // The progress bar stays up until the license callback, which only reports the
                    // result by toast, so play must be started again afterwards.
                    showProgressBar(true);
                    Qas3DEngineManage.init(ShareActivity.this, new LicenseManager.OnReceivedLicenseDataChangedListener() {
                        @Override
                        public void onReceivedLicenceData(String licensingStatus) {
                            showProgressBar(false);
                            LogUtil.e("lin==3d===333licensingStatus=" + licensingStatus);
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
            // The stored flag defaults to false, so a device with no saved value goes to the
            // dialog, whose OK button plays anyway and whose cancel stops.
            if ((boolean) SPUtils.get(AppE3D.getInstance(), "JIAOZHUNSUCCESS_L", false)) {
                playOnlineFile();
            } else {
                if (paramErrorDialog != null && paramErrorDialog.isShow()) {
                    return;
                }
                paramErrorDialog = new ParamErrorDialog(this, new ParamErrorDialog.ClickListener() {
                    @Override
                    public void onOKClick(ParamErrorDialog paramErrorDialog) {
                        ShareActivity.this.paramErrorDialog.dismiss();
                        playOnlineFile();
                    }

                    @Override
                    public void onCancelClick(ParamErrorDialog paramErrorDialog) {
                        ShareActivity.this.paramErrorDialog.dismiss();
                    }
                });
                paramErrorDialog.show();
            }
        }
    }

    /**
     * 在线文件的播放和本地文件一样需要检查是否需要授权，是否需要去授权Deviceid
     */
    private void playOnlineFile() {
        //1、判断是否需要先授权deviceid

        if (AuthDeviceUtils.shouldGoDeviceIdAuth()) {
            //要先去授权设备
            startActivity(new Intent(this, UnAuthDeviceActivity.class));
            // The device screen opens instead of the player, and nothing here resumes play
            // afterwards.
            return;
        }
        //devideid 已经授权了,否则还是要判断当前光圈的问题

        if (!AuthDeviceUtils.isPermit()) {
            //当前没有授权当前光圈
            int authDiaphragmStatus = AuthDeviceUtils.getAuthDiaphragmStatus();
            // Status 0 blocks play with a separate screen, and 2 asks for a choice in a dialog
            // whose OK continues to checkS24S24Resolution; any other value falls through to the
            // same check as a permitted device.
            if (authDiaphragmStatus == 0) {
                //当前的光圈不支持播放
                startActivity(new Intent(this, UnAuthDiaphragmActivity.class));
                return;
            } else if (authDiaphragmStatus == 2) {
                //弹框下拉选择光圈
                SelectDiaphragmDialog selectDiaphragmDialog = new SelectDiaphragmDialog(this, new SelectDiaphragmDialog.ClickListener() {
                    @Override
                    public void onOKClick() {
                        //点击播放
                        checkS24S24Resolution(videoFile);
                    }
                });
                selectDiaphragmDialog.show();
                return;
            }
        }
        // Reached when the device is permitted or the status is neither 0 nor 2.
        checkS24S24Resolution(videoFile);

    }

    /**
     * 校验当前设备是否满足播放条件
     */
    private void checkS24S24Resolution(VideoFile videoFile) {
        // When the check returns true, play is replaced by a prompt and neither button starts the
        // player.
        boolean isNeedShowCheck24s24ResoluDialog = E3DDeviceUtils.checkS24S24Resolution();
        if (isNeedShowCheck24s24ResoluDialog) {
            //提示去开启分辨率
            ShowCheckS24s24ResoluDialog showCheck24s24ResoluDialog = new ShowCheckS24s24ResoluDialog(this, new ShowCheckS24s24ResoluDialog.ClickListener() {
                @Override
                public void onOKClick(ShowCheckS24s24ResoluDialog showCheckS24s24ResoluDialog) {
                    //跳转到系统设置界面
                    Intent intent = new Intent(android.provider.Settings.ACTION_DISPLAY_SETTINGS);
                    // resolveActivity guards against a device with no display settings screen,
                    // where startActivity would throw ActivityNotFoundException.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }

                }

                @Override
                public void onCancelClick(ShowCheckS24s24ResoluDialog showCheckS24s24ResoluDialog) {
                }
            });
            showCheck24s24ResoluDialog.show();
        } else {
            // Only a false result from the device check launches the player.
            startPlayLine();
        }
    }

    /**
     * 开始去播放
     */
    private void startPlayLine() {
        // The four launches differ only in target and the "is2To3" extra: fileType 1 goes to the
        // image player and anything else to the video player, and an entry without the sbs flag
        // adds "is2To3" true. For example, a shared video with the switch off opens
        // PlayVideo3DActivity with is2To3 true; each launch sends the whole list, the current
        // position and isAutoPlay false.
        if (videoFile.isSbs()) {
            if (videoFile.getFileType() == 1) {
                Intent intent = new Intent(this, PlayImage3DActivity.class);
                intent.putExtra("list", (Serializable) fileDatas);
                intent.putExtra("position", position);
                intent.putExtra("isAutoPlay", false);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, PlayVideo3DActivity.class);
                intent.putExtra("list", (Serializable) fileDatas);
                intent.putExtra("position", position);
                intent.putExtra("isAutoPlay", false);
                startActivity(intent);
            }
        } else {
            if (videoFile.getFileType() == 1) {
                Intent intent = new Intent(this, PlayImage3DActivity.class);
                intent.putExtra("is2To3", true);
                intent.putExtra("list", (Serializable) fileDatas);
                intent.putExtra("position", position);
                intent.putExtra("isAutoPlay", false);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, PlayVideo3DActivity.class);
                intent.putExtra("is2To3", true);
                intent.putExtra("list", (Serializable) fileDatas);
                intent.putExtra("position", position);
                intent.putExtra("isAutoPlay", false);
                startActivity(intent);
            }
        }
        // Saving runs after the player is started and only when this switch is checked; entries
        // that already carry an id are skipped.
        if (binding.rbEntryList.isChecked()) {
            for (VideoFile videoFile : fileDatas) {
                if (videoFile.getId() == null) {
                    //插入到数据库
                    DaoUtilsStore.getInstance().getPlayFileDaoUtils().insert(videoFile);
                }
            }
        }
    }


}
