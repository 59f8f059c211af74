/*
 * Lets a logged-in user pick or capture an image or video, choose conversion settings, and upload
 * the file for 3D conversion. The shared file field holds the current selection. onActivityResult
 * sets it from the file picker (request 1), the app camera screen (101) or system capture (100),
 * and it is cleared when the preview is closed or an upload succeeds. Uploading takes two
 * requests: startUpdate posts the settings as JSON, and on code 0 updateFile sends the file as
 * multipart to the endpoint that response returns. The remaining/total conversion space label is
 * redrawn from cached user info on each UserInfoRefreshEvent, and onResume asks UserUtils to
 * refresh that info.
 */
package com.e3d.e3dplayer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.activity.ConvertRecordActivity;
import com.e3d.e3dplayer.activity.PdfPreviewActivity;
import com.e3d.e3dplayer.activity.TakePhotoE3DActivity;
import com.e3d.e3dplayer.bean.E3DUpdateApiBean;
import com.e3d.e3dplayer.bean.E3DUpdateApiV0;
import com.e3d.e3dplayer.constant.E3DConstant;
import com.e3d.e3dplayer.constant.E3DConstantUrl;
import com.e3d.e3dplayer.databinding.FragmentConvertServiceBinding;
import com.e3d.e3dplayer.dialog.PermissionApplyHintDialog;
import com.e3d.e3dplayer.dialog.PermissionCloseHintDialog;
import com.e3d.e3dplayer.dialog.ShowConvertSuccessDialog;
import com.e3d.e3dplayer.dialog.ShowUnLoginDialog;
import com.e3d.e3dplayer.event.UserInfoRefreshEvent;
import com.e3d.e3dplayer.http.model.HttpData;
import com.e3d.e3dplayer.user.UserBean;
import com.e3d.e3dplayer.user.UserUtils;
import com.e3d.e3dplayer.utils.FormatterUtils;
import com.e3d.e3dplayer.widget.view.HFNumTipSeekBar;
import com.e3d.e3dplayer.widget.view.HNumTipSeekBar;
import com.hjq.http.EasyHttp;
import com.hjq.http.config.IRequestApi;
import com.hjq.http.listener.OnHttpListener;
import com.hjq.http.listener.OnUpdateListener;
import com.hjq.http.request.PostRequest;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.pelvevik.base.base.BaseFragment;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.glide.GlideUtils;
import com.pelvevik.base.pop2.EasyPopup;
import com.pelvevik.base.utitls.JsonUtil;
import com.pelvevik.base.utitls.LogUtil;
import com.pelvevik.base.utitls.SizeUtils;
import com.zlylib.fileselectorlib.FileSelector;
import com.zlylib.fileselectorlib.bean.EssFile;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the single click listener for every bound button, dispatching on view id in onClick.
 */
public class E3DConvertServiceFragment extends BaseFragment<FragmentConvertServiceBinding>
        implements View.OnClickListener {

    /**
     * Each popup is rebuilt every time it is shown; the fields exist so the anonymous click
     * listeners can dismiss the instance they belong to.
     */
    private EasyPopup popupWindowSelectFileMenu, popupWindowConvertSpaceHint, popupWindowYiwen;
    /**
     * Strength slider, looked up in initView; its value is sent to the server unscaled, so
     * initView must have run before startUpdate reads it.
     */
    private HNumTipSeekBar sprogress;
    /**
     * Zero-plane slider; its 0–100 position is divided by 100 and rounded to one decimal before
     * sending.
     */
    private HFNumTipSeekBar mprogress;
    /**
     * Null means nothing is selected; startUpdate refuses to run on null, while updateFile and
     * showImage dereference it without a check and rely on it being set.
     */
    private File file;
    /**
     * Set by the capture paths and from the camera screen's "fileType" extra; the upload request
     * derives its own fileType from isImageFile instead of reading this field.
     */
    private int fileType;

    /**
     * Runs on the main thread because setUserInfo touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoRefreshEvent(UserInfoRefreshEvent event) {
        setUserInfo();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    /**
     * Wires all click targets and the three-position preset bar, then fills the space label.
     */
    @Override
    protected void initView(View view) {
        binding.tvUpdate.setOnClickListener(this);
        binding.tvFl.setOnClickListener(this);
        binding.tvConvertRecord.setOnClickListener(this);
        binding.llAdd.setOnClickListener(this);
        binding.ivCloseImg.setOnClickListener(this);
        binding.ivYiwen.setOnClickListener(this);
        sprogress = binding.getRoot().findViewById(R.id.sprogress);
        mprogress = binding.getRoot().findViewById(R.id.mprogress);

        binding.seekBarThree.setSelectedPosition(0);
        // Positions 0 and 1 are fixed presets that hide the adjustment panel; position 2 shows it
        // and resets both sliders to 10 and 50. Choosing position 1, for example, later sends
        // strength3DParam 12 and zeroPlaneParam 0.3.
        binding.seekBarThree.setOnPointChangeListener(left -> {
            switch (left) {
                case 0:
                    sprogress.setSelectProgress(10);
                    mprogress.setSelectProgress(50);
                    //自定义时显示调整部分，其他两种显示默认值
                    binding.lldiaozheng.setVisibility(View.GONE);
                    break;
                case 1:
                    sprogress.setSelectProgress(12);
                    mprogress.setSelectProgress(30);
                    //自定义时显示调整部分，其他两种显示默认值
                    binding.lldiaozheng.setVisibility(View.GONE);
                    break;
                case 2:
                    //自定义时显示调整部分，其他两种显示默认值
                    binding.lldiaozheng.setVisibility(View.VISIBLE);
                    sprogress.setSelectProgress(10);
                    mprogress.setSelectProgress(50);
                    break;
            }
        });
        // Called at the end so the space label matches the login state on first display, before
        // any refresh event arrives.
        setUserInfo();
    }


    /**
     * Upload, add-file and convert-record require login and show the login prompt instead; the
     * help popup and the PDF preview open without a login check.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_update:
                if (!UserUtils.isLogin()) {
                    new ShowUnLoginDialog(myActivity).show();
                    return;
                }
                startUpdate();
                break;
            case R.id.ll_add:
                if (!UserUtils.isLogin()) {
                    new ShowUnLoginDialog(myActivity).show();
                    return;
                }
                showPopSelectFile();
                break;
            case R.id.iv_close_img:
                // Closing the preview restores the add-file prompt and drops the file, so
                // startUpdate will refuse until a new file is chosen.
                if (binding.ivCloseImg.isShown()) {
                    binding.llUpdate.setVisibility(View.VISIBLE);
                    binding.ivCloseImg.setVisibility(View.GONE);
                    binding.ivImg.setVisibility(View.GONE);
                    file = null;
                }
                break;
            case R.id.iv_yiwen:
                showYiwen();
                break;
            case R.id.tv_convert_record:
                if (!UserUtils.isLogin()) {
                    new ShowUnLoginDialog(myActivity).show();
                    return;
                }
                startActivity(new Intent(myActivity, ConvertRecordActivity.class));
                break;
            case R.id.tv_fl:
                startActivity(new Intent(myActivity, PdfPreviewActivity.class));
                break;
        }
    }

    /**
     * Shows a dimmed, centered help popup whose OK button only dismisses it.
     */
    private void showYiwen() {
        popupWindowYiwen = EasyPopup.create()
                .setContentView(getContext(), R.layout.pop_yiwen)
                .setWidth(SizeUtils.dp2px(myActivity, 250))
                .setAnimationStyle(R.style.BottomPopAnim)
                .setFocusAndOutsideEnable(true)
                .setBackgroundDimEnable(true)
                .setDimValue(0.4f)
                .setDimColor(Color.BLACK)
                .apply();
        popupWindowYiwen.showAtAnchorView(binding.getRoot(), 0, 0, 0, 0);
        // The text view is looked up and filled after the popup is shown, so it comes from the
        // popup's own inflated layout.
        TextView tvYiwen = (TextView) popupWindowYiwen.findViewById(R.id.tv_yiwen);
        popupWindowYiwen.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowYiwen.dismiss();
            }
        });
        tvYiwen.setText(getString(R.string.convert_service_yiwen));
    }

    /**
     * Drop-down under the add button with two entries: the gallery entry opens the file picker and
     * the camera entry starts the camera flow; each dismisses the menu after starting its action.
     */
    private void showPopSelectFile() {
        popupWindowSelectFileMenu = EasyPopup.create()
                .setContentView(getContext(), R.layout.pop_select_update_type_menu)
                .setWidth(SizeUtils.dp2px(myActivity, 120))
                .setAnimationStyle(R.style.TopPopAnim)
                .setFocusAndOutsideEnable(true)
                .setBackgroundDimEnable(false)
                .setDimValue(0f)
                .setDimColor(Color.YELLOW)
                .apply();
        // Anchored to llAdd with a vertical offset of 25 and no dimming.
        popupWindowSelectFileMenu.showAsDropDown(binding.llAdd, 0, 25);
        popupWindowSelectFileMenu.findViewById(R.id.ll_xiangce).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFile();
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
     * Checks are ordered so nothing goes to the network until a file is selected and the
     * disclaimer box is ticked; each failed check shows its own toast and returns.
     */
    public void startUpdate() {
        if (file == null) {
            showToast(getString(R.string.please_select_file));
            return;
        }
        if (!binding.ckFl.isChecked()) {
            showToast(getString(R.string.please_agree_mianzeh));
            return;
        }

        float zeroPlaneProgress = mprogress.getSelectProgress();
        // Exact decimal division first gives a fraction, which is then rounded half-up to one decimal. For
        // example, a zero-plane slider at 50 sends 0.5 and at 30 sends 0.3. The strength value
        // goes out unscaled, so 10 or 12 is sent as is.
        BigDecimal decimal = new BigDecimal(zeroPlaneProgress).divide(new BigDecimal(100));
        double result = decimal.setScale(1, BigDecimal.ROUND_HALF_UP)
                .doubleValue();
        float strengthProgress = sprogress.getSelectProgress();
        // Raw map serialized by JsonUtil; exportFormat and convertFormat are fixed here regardless
        // of the sliders.
        Map map = new HashMap();
        map.put("zeroPlaneParam", result);
        map.put("strength3DParam", strengthProgress);
        map.put("exportFormat", 0);
        map.put("convertFormat", "SBS");
        // A decodable image sends 1, and anything else sends 2, such as a video or a missing file;
        // an .mp4 fails bitmap decoding and becomes 2.
        map.put("fileType", isImageFile(file.getPath()) ? 1 : 2);
        // The progress bar stays visible across both requests; every terminal branch of both
        // listeners hides it again.
        showProgressBar(true);
        setShowText(getString(R.string.start_update));
        EasyHttp.post(this)
                .api(E3DConstantUrl.GETCONVERTUPDATEAPI)
                .json(JsonUtil.obj2json(map))
                .request(new OnHttpListener<HttpData<E3DUpdateApiV0>>() {

                    @Override
                    public void onHttpSuccess(HttpData<E3DUpdateApiV0> result) {
                        // Code 0 chains straight into the upload with the progress bar still
                        // shown; 10021 switches to the space popup; any other code shows the
                        // server message.
                        if (result.getCode() == 0) {
                            updateFile(result.getData());
                        } else if (result.getCode() == 10021) {
                            //空间不足
                            showProgressBar(false);
                            showConvertSpaceHint();
                        } else {
                            showErrorToast(result.getMsg());
                            showProgressBar(false);
                        }
                    }

                    @Override
                    public void onHttpFail(Throwable throwable) {
                        // Network failures show a fixed message rather than the throwable's
                        // detail.
                        showProgressBar(false);
                        showErrorToast(getResources().getString(R.string.notwork_error_please_check));
                    }
                });
    }

    /**
     * Precondition: file is non-null and data comes from a code-0 response of startUpdate, which
     * supplies both the upload endpoint and the convertId.
     */
    public void updateFile(E3DUpdateApiV0 data) {
        LogUtil.e("demo==========file--exists:" + file.exists());
        LogUtil.e("demo==========file--Path:" + file.getPath());
        // The MIME type follows isImageFile, so any decodable image, PNG included, is labelled
        // image/jpeg and everything else video/mp4.
        RequestBody body1 = RequestBody.create(MediaType.parse(isImageFile(file.getPath()) ? "image/jpeg" : "video/mp4"), file);
        // Sent under form field "file" with the file's own name.
        MultipartBody.Part parts = MultipartBody.Part.createFormData("file", file.getName(), body1);
        // The form also carries type "0" and the convertId, which ties this upload to the job
        // created by the first request.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addPart(parts)
                .addFormDataPart("type", "0")
                .addFormDataPart("convertId", data.getConvertId())
                .build();
        // The target is data.getUpdateApi() from the first response, with the request's server set
        // to an empty string.
        PostRequest request = EasyHttp.post(this)
                .server("")
                .api(data.getUpdateApi())
                .body(requestBody);

        request.request(new OnUpdateListener<E3DUpdateApiBean>() {

            /** 上传开始 */
            @Override
            public void onUpdateStart(IRequestApi api) {
                LogUtil.e("demo==========开始上传:");
                setShowText(getString(R.string.start_update));
            }

            /** 上传进度发生变化 */
            @Override
            public void onUpdateProgressChange(int progress) {
                LogUtil.e("demo==========progress:" + progress);
                // Shows the percentage after the localized label; progress 42 shows the label
                // followed by ":42%".
                setShowText(getResources().getString(R.string.updatefile_ing) + ":" + progress + "%");
            }

            /** 上传成功回调 */
            @Override
            public void onUpdateSuccess(E3DUpdateApiBean result) {
                LogUtil.e("demo==========result:" + JsonUtil.obj2json(result));
                // This response counts code 1 as success, unlike code 0 for the first request;
                // success resets the UI the same way the close button does, then shows the success
                // dialog.
                if (result.getCode() == 1) {//上传成功
                    showProgressBar(false);
                    file = null;
                    binding.llUpdate.setVisibility(View.VISIBLE);
                    binding.ivCloseImg.setVisibility(View.GONE);
                    binding.ivImg.setVisibility(View.GONE);

                    new ShowConvertSuccessDialog(myActivity).show();
                } else {
                    // On any other code the file and preview are kept, so the user can press
                    // upload again.
                    showErrorToast(result.getMsg());
                    showProgressBar(false);
                }
            }

            /** 上传失败回调 */
            @Override
            public void onUpdateFail(Throwable throwable) {
                // A failed upload also keeps the file and preview, allowing a retry.
                LogUtil.e("demo==========异常:" + throwable.getMessage());
                showErrorToast(getResources().getString(R.string.notwork_error_please_check));
                showProgressBar(false);
            }

            /** 上传结束 */
            @Override
            public void onUpdateEnd(IRequestApi api) {

            }
        });

    }

    /**
     * Decodes only the header bounds, so no pixel memory is allocated; BitmapFactory leaves
     * outWidth at -1 when decoding fails, which covers videos, unreadable data and missing files.
     */
    public static boolean isImageFile(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return options.outWidth != -1;
    }

    /**
     * Re-checks login, then opens the picker directly when both media-read permissions are held;
     * otherwise it shows an explanation dialog first and requests them only after OK.
     */
    private void selectFile() {
        if (!UserUtils.isLogin()) {
            new ShowUnLoginDialog(myActivity).show();
            return;
        }
        if (XXPermissions.isGranted(myActivity, Permission.READ_MEDIA_IMAGES, Permission.READ_MEDIA_VIDEO)) {
            // Single selection restricted to the listed extensions; request code 1 is what
            // onActivityResult matches to read the picker's result list.
            FileSelector.from(this)
                    .setTilteBg(R.color.white)
                    .setTitleColor(R.color.text_main)
                    .setTitleLiftColor(R.color.text_main)
                    .setTitleRightColor(R.color.text_main)
                    .isSingle()
                    .setFileTypes("png", "jpg", "jpeg", "mp4", "wmv", "mov", "flv", "mkv")
                    .setSortType(0)
                    .requestCode(1)
                    .setTargetPath("/storage/emulated/0/")
                    .start();
        } else {
            //未申请
            String permissionHint = getResources().getString(R.string.duxieimagevdeio_permission_hint);
            new PermissionApplyHintDialog(myActivity, permissionHint, new PermissionApplyHintDialog.ClickListener() {
                @Override
                public void onOKClick(PermissionApplyHintDialog dialog) {
                    XXPermissions.with(myActivity).permission(Permission.READ_MEDIA_IMAGES, Permission.READ_MEDIA_VIDEO)
                            .request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(List<String> permissions, boolean all) {
                                    LogUtil.e("demo===allGranted==eerer=" + all);
                                    // The picker opens only when every requested permission was
                                    // granted; a partial grant does nothing further.
                                    if (all) {
                                        FileSelector.from(E3DConvertServiceFragment.this)
                                                .setTilteBg(R.color.white)
                                                .setTitleColor(R.color.text_main)
                                                .setTitleLiftColor(R.color.text_main)
                                                .setTitleRightColor(R.color.text_main)
                                                .isSingle()
                                                .setFileTypes("png", "jpg", "jpeg", "mp4", "wmv", "mov", "flv", "mkv")
                                                .setSortType(0)
                                                .requestCode(1)
                                                .setTargetPath("/storage/emulated/0/")
                                                .start();
                                    }
                                }

                                // On denial the hint dialog's OK sends the user to the system
                                // permission screen; no new request is made.
                                @Override
                                public void onDenied(List<String> permissions, boolean never) {
                                    String permissionHint = getResources().getString(R.string.please_storage_permission);
                                    new PermissionCloseHintDialog(myActivity, permissionHint, new PermissionCloseHintDialog.ClickListener() {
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
     * Same dimmed popup shape as the help popup, reusing its tv_yiwen id for the message text.
     */
    private void showConvertSpaceHint() {
        popupWindowConvertSpaceHint = EasyPopup.create()
                .setContentView(getContext(), R.layout.pop_convert_space_buzhu)
                .setWidth(SizeUtils.dp2px(myActivity, 250))
                .setFocusAndOutsideEnable(true)
                .setBackgroundDimEnable(true)
                .setDimValue(0.4f)
                .setDimColor(Color.BLACK)
                .apply();
        popupWindowConvertSpaceHint.showAtAnchorView(binding.getRoot(), 0, 0, 0, 0);
        // The text is set after the popup is shown and replaces the layout's own text.
        TextView tvHint = (TextView) popupWindowConvertSpaceHint.findViewById(R.id.tv_yiwen);
        tvHint.setText(getString(R.string.convert_space_buzhu));
        popupWindowConvertSpaceHint.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowConvertSpaceHint.dismiss();
            }
        });

    }

    /**
     * Clears file before anything else, so the previous selection is dropped even when the login
     * check or permission request stops the flow.
     */
    private void startPaizhao() {
        file = null;
        if (!UserUtils.isLogin()) {
            new ShowUnLoginDialog(myActivity).show();
            return;
        }
        //检查摄像头和录音权限
        if (!XXPermissions.isGranted(myActivity, Permission.CAMERA, Permission.RECORD_AUDIO)) {
            //未申请
            String permissionHint = getResources().getString(R.string.pailux_permission_hint);
            new PermissionApplyHintDialog(myActivity, permissionHint, new PermissionApplyHintDialog.ClickListener() {
                @Override
                public void onOKClick(PermissionApplyHintDialog dialog) {
                    XXPermissions.with(myActivity).permission(Permission.CAMERA, Permission.RECORD_AUDIO)
                            .request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(List<String> permissions, boolean all) {
                                    if (all) {
                                        //进入相机界面
                                        Intent intent = new Intent(myActivity, TakePhotoE3DActivity.class);
                                        startActivityForResult(intent, 101);
                                    }
                                }

                                // The message is specific only when exactly one permission is
                                // reported denied; with two or more it keeps the combined
                                // camera-and-audio text.
                                @Override
                                public void onDenied(List<String> permissions, boolean never) {
                                    String permissionHint = getResources().getString(R.string.please_auth_camera_audio_permission);
                                    if (permissions.size() == 1) {
                                        if (Permission.CAMERA.equals(permissions.get(0))) {
                                            permissionHint = getResources().getString(R.string.please_auth_camera_permission);
                                        }
                                        if (Permission.RECORD_AUDIO.equals(permissions.get(0))) {
                                            permissionHint = getResources().getString(R.string.please_record_audio_permission);
                                        }
                                    }
                                    new PermissionCloseHintDialog(myActivity, permissionHint, new PermissionCloseHintDialog.ClickListener() {
                                        @Override
                                        public void onOKClick(PermissionCloseHintDialog dialog) {
                                            XXPermissions.startPermissionActivity(myActivity);
                                        }
                                    }).show();
                                }
                            });
                }
            }).show();
        } else {
            //进入相机界面
            Intent intent = new Intent(myActivity, TakePhotoE3DActivity.class);
            // Request 101 is answered in onActivityResult, which reads the "path" and "fileType"
            // extras.
            startActivityForResult(intent, 101);
        }
    }

    /**
     * System photo capture into a timestamped file under BASE_PATH/e3d/image, launched only when
     * some activity can handle the intent. file is assigned before launch because the request-100
     * result carries no path.
     */
    private void pailuxiang() {
        file = null;
        if (!UserUtils.isLogin()) {
            new ShowUnLoginDialog(myActivity).show();
            return;
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(myActivity.getPackageManager()) != null) {
            // 创建一个临时文件，用来保存拍摄的图片
            File photoDir = new File(E3DConstant.BASE_PATH + "/e3d/image");
            // The pattern gives second-level resolution, such as image_yyyyMMdd_HHmmss.jpg.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            if (!photoDir.exists()) {
                photoDir.mkdirs();
            }
            file = new File(photoDir, "image_" + timeStamp + ".jpg");
            // 将文件保存的路径传递给 Intent
            fileType = 1;
            // The target is passed as a FileProvider content URI rather than a raw path.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(myActivity, file));
            startActivityForResult(takePictureIntent, 100);
        }
    }

    /**
     * System video capture into a timestamped .mp4 under BASE_PATH/e3d/video. Unlike the photo
     * path it launches without checking that any activity resolves the intent.
     */
    private void luxiang() {
        file = null;
        if (!UserUtils.isLogin()) {
            new ShowUnLoginDialog(myActivity).show();
            return;
        }
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        File photoDir = new File(E3DConstant.BASE_PATH + "/e3d/video");
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }
        file = new File(photoDir, "MP4_" + timeStamp + ".mp4");
        fileType = 2;
        String path = file.getAbsolutePath();
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(myActivity, file));
        //hQuality In Android, there are two possible values to set for the video capture
        //quality: 0 is low and 1 is high quality
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        //Set the video maximum length. This value can take any number
        //(it expressed the duration in seconds).
        takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
        //local maximum limit required for the video app to work and more specific
        //to a mail limit. In android you can define a maximum file size
        takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 200 * 1024 * 1024L);
        // The size limit 200 * 1024 * 1024L is 209,715,200 bytes; the L suffix keeps the product
        // in long arithmetic.
        startActivityForResult(takeVideoIntent, 100);
    }


    /**
     * 获取文件的Uri
     */
    public static Uri getUriForFile(Context context, File file) {
        // Null input throws immediately. The authority is the package name plus ".fileProvider",
        // which must match the provider declared for the app, or FileProvider rejects the file.
        if (context == null || file == null) {
            throw new NullPointerException();
        }
        return FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".fileProvider", file);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshes user info on every resume; the label itself changes only through setUserInfo.
        UserUtils.refreshUserInfo();
    }

    /**
     * Hides the space row when logged out. Otherwise it shows usable over total space, both
     * formatted by FormatterUtils, with "MB" appended.
     */
    public void setUserInfo() {
        if (!UserUtils.isLogin()) {
            binding.llResidue.setVisibility(View.GONE);
        } else {
            UserBean userBean = UserUtils.getUserInfo();
            binding.llResidue.setVisibility(View.VISIBLE);
            binding.tvResidue.setText(FormatterUtils.formatFileSizeNum(myActivity,
                    userBean.getConvertUsableSpace()) + "/" +
                    FormatterUtils.formatFileSizeNum(myActivity,
                            userBean.getConvertTotalSpace()) + "MB");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Takes only the first entry of the picker's list; a missing or empty list leaves file as
        // it was.
        if (requestCode == 1 && data != null) {
            ArrayList<EssFile> essFileList = data.getParcelableArrayListExtra("extra_result_selection");
            if (essFileList != null && essFileList.size() > 0) {
                EssFile essFile = essFileList.get(0);
                file = new File(essFile.getAbsolutePath());
                showImage();
            }
        }
        // Request 100 does not check resultCode; it previews whatever file the capture method
        // assigned before launch.
        if (requestCode == 100 && file != null) {
            showImage();
        }
        // Request 101 needs RESULT_OK; fileType falls back to 1 when the extra is absent, and the
        // path string is used directly to build the file.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            fileType = data.getIntExtra("fileType", 1);
            String path = data.getStringExtra("path");
            file = new File(path);
            showImage();
        }
    }

    /**
     * Requires a non-null file; it shows the preview and close button but leaves llUpdate
     * visibility unchanged.
     */
    public void showImage() {
        binding.ivCloseImg.setVisibility(View.VISIBLE);
        binding.ivImg.setVisibility(View.VISIBLE);
        GlideUtils.loadRoundCircleImage(myActivity, file.getPath(), binding.ivImg, 12);
    }

    /**
     * Writes nothing into outState, so the selection and slider values are not kept when state is
     * saved.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onEventBus(EventModel event) {

    }
}
