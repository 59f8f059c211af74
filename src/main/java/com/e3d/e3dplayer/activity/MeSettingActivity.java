/*
 * Shows the signed-in user's profile settings and handles avatar change, account binding and
 * logout. setUserinfo reads the user from UserUtils into the userInfo field and fills the rows;
 * onClick later tests that same snapshot to decide whether a binding row opens a flow. A new
 * avatar goes from a gallery pick through onActivityResult and getFileFromUri into
 * head_image_file, which saveUserInfo uploads. Logout goes through a confirmation dialog and then
 * clears local state whatever the server replies. EventBus subscribers close the screen on a
 * status-0 login event and redraw the rows on a user-info event.
 */
package com.e3d.e3dplayer.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.constant.E3DConstant;
import com.e3d.e3dplayer.bean.EmptyBean;
import com.e3d.e3dplayer.bean.UpdatePasswordBean;
import com.e3d.e3dplayer.constant.E3DConstantUrl;
import com.e3d.e3dplayer.databinding.ActivityMeSettingBinding;
import com.e3d.e3dplayer.dialog.ShutLogoutDialog;
import com.e3d.e3dplayer.event.LoginStatusEvent;
import com.e3d.e3dplayer.event.LogoutRefreshDataEvent;
import com.e3d.e3dplayer.event.UserInfoRefreshEvent;
import com.e3d.e3dplayer.greendao.utitls.DaoUtilsStore;
import com.e3d.e3dplayer.http.api.UpdateUserInfoApi;
import com.e3d.e3dplayer.http.model.HttpData;
import com.e3d.e3dplayer.user.UserBean;
import com.e3d.e3dplayer.user.UserUtils;
import com.e3d.e3dplayer.wxapi.WXEntryActivity;
import com.hjq.http.EasyHttp;
import com.hjq.http.listener.OnHttpListener;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.glide.GlideUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeSettingActivity extends BaseActivity<ActivityMeSettingBinding> implements View.OnClickListener {

    @Override
    protected void onEventBus(EventModel event) {

    }

    /**
     * Snapshot of the user taken by setUserinfo and replaced on each refresh event.
     */
    private UserBean userInfo;
    /**
     * Kept so showExitLogout can tell whether a dialog is already on screen.
     */
    private ShutLogoutDialog shutLogoutDialog;
    /**
     * Image picked for the avatar; null when the picked Uri gave no file path, in which case
     * saveUserInfo sends nothing.
     */
    private File head_image_file;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginStatusEvent(LoginStatusEvent event) {
        // Only status 0 closes the screen; other statuses are ignored.
        if (event.getStatus() == 0)
            this.finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginStatusEvent(UserInfoRefreshEvent event) {
        // Re-reads the user from UserUtils and redraws every row.
        setUserinfo();
    }

    @Override
    protected void initView() {
        binding.llBack.setOnClickListener(this);
        binding.llCancelAccount.setOnClickListener(this);
        binding.ivHeadImage.setOnClickListener(this);
        binding.llNickName.setOnClickListener(this);
        binding.llWxusername.setOnClickListener(this);
        binding.llPhone.setOnClickListener(this);
        binding.llEmail.setOnClickListener(this);
        binding.btExit.setOnClickListener(this);

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setUserinfo();
    }

    private void setUserinfo() {
        userInfo = UserUtils.getUserInfo();
        //设置昵称和头像
        binding.tvNickname.setText(userInfo.getUserName());
        GlideUtils.loadCircleImage(this, userInfo.getAvatarUrl(), binding.ivHeadImage);

        //微信名
        if (TextUtils.isEmpty(userInfo.getWxOpenId())) {
            // For both WeChat and Google, the bound test uses the id field while the text shown
            // comes from the separate user-name field.
            binding.tvWxusername.setText(getString(R.string.un_bind));
        } else {
            binding.tvWxusername.setText(userInfo.getWxUserName());
        }
        //手机号
        if (TextUtils.isEmpty(userInfo.getPhone())) {
            binding.tvPhone.setText(getString(R.string.un_bind));
        } else {
            binding.tvPhone.setText(userInfo.getPhone());
        }
        // 邮箱
        if (TextUtils.isEmpty(userInfo.getEmail())) {
            binding.tvEmail.setText(getString(R.string.un_bind));
        } else {
            binding.tvEmail.setText(userInfo.getEmail());
        }
        //google名
        if (TextUtils.isEmpty(userInfo.getGoogleUnionid())) {
            binding.tvGooglename.setText(getString(R.string.un_bind));
        } else {
            binding.tvGooglename.setText(userInfo.getGoogleUserName());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_Back:
                finish();
                break;
            case R.id.ll_cancel_account:
                startActivity(new Intent(this, CancelAccountHintActivity.class));
                break;
            case R.id.iv_head_image:
                //跳到相册
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // 0x64 (100) is the request code that onActivityResult matches to recognize this
                // pick.
                startActivityForResult(intent, 0x64);
                break;
            case R.id.ll_nickName:
                startActivity(new Intent(this, UserNameEditActivity.class));
                break;
            case R.id.ll_wxusername:
                // Binding flows start only for unbound accounts; tapping a bound WeChat, phone or
                // email row does nothing.
                if (TextUtils.isEmpty(userInfo.getWxOpenId())) {
                    btgowx();
                }
                break;
            case R.id.ll_phone://绑定手机号
                if ((TextUtils.isEmpty(userInfo.getPhone()))) {
                    binding.tvPhone.setText(getString(R.string.un_bind));
                    //绑定手机号
                    startActivity(new Intent(this, BindPhoneE3DActivity.class));
                }
                break;
            case R.id.ll_email://绑定邮箱
                if (TextUtils.isEmpty(userInfo.getEmail())) {
                    binding.tvEmail.setText(getString(R.string.un_bind));
                    //绑定邮箱
                    startActivity(new Intent(this, BindEmailE3DActivity.class));
                }
                break;
            case R.id.bt_exit:
                showExitLogout();
                break;
        }
    }

    private void btgowx() {
        // Both static fields on WXEntryActivity are set before the request goes out, because the
        // WeChat SDK delivers its reply to that activity rather than to this one.
        WXEntryActivity.wxapiSendauthReqState = false;
        //用作微信返回后，跳转使用
        WXEntryActivity.type = 2;
        IWXAPI api = WXAPIFactory.createWXAPI(this, E3DConstant.WX_APP_ID, true);
        api.registerApp(E3DConstant.WX_APP_ID);
        // Without the WeChat app installed, no request is sent and only a toast appears.
        if (!api.isWXAppInstalled()) {
            showErrorToast(getResources().getString(R.string.un_install_wx));
        } else {
            // send oauth request
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "false";
            api.sendReq(req);
        }
    }

    private void showExitLogout() {
        // Returns early while a dialog is showing, so repeated taps on exit do not stack dialogs.
        if (shutLogoutDialog != null && shutLogoutDialog.isShow()) return;
        shutLogoutDialog = new ShutLogoutDialog(this, new ShutLogoutDialog.ClickListener() {
            @Override
            public void onOKClick(ShutLogoutDialog dialog, boolean isClean) {
                // isClean comes from the dialog and decides whether logout also deletes the stored
                // play-file records.
                logout(isClean);
            }

            @Override
            public void onCancelClick(ShutLogoutDialog dialog) {
            }
        });
        shutLogoutDialog.show();
    }

    private void logout(boolean isClean) {
        // Success and failure run the same steps, so the user is logged out locally even when the
        // server call fails: clear the user info, optionally delete every play-file record, post
        // LogoutRefreshDataEvent, open the login page, then finish this screen.
        EasyHttp.post(this)
                .api(E3DConstantUrl.LOGINOUT_URL)
                .request(new OnHttpListener<HttpData<EmptyBean>>() {
                    @Override
                    public void onHttpSuccess(HttpData<EmptyBean> result) {
                        showProgressBar(false);
                        UserUtils.clearUserInfo();
                        if (isClean) {
                            DaoUtilsStore.getInstance().getPlayFileDaoUtils().deleteAll();
                        }
                        EventBus.getDefault().post(new LogoutRefreshDataEvent());
                        UserUtils.goLoginPage();
                        MeSettingActivity.this.finish();
                    }

                    @Override
                    public void onHttpFail(Throwable throwable) {
                        showProgressBar(false);
                        UserUtils.clearUserInfo();
                        if (isClean) {
                            DaoUtilsStore.getInstance().getPlayFileDaoUtils().deleteAll();
                        }
                        EventBus.getDefault().post(new LogoutRefreshDataEvent());
                        UserUtils.goLoginPage();
                        MeSettingActivity.this.finish();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and RESULT_OK must match, so a cancelled pick leaves the avatar
        // unchanged.
        if (requestCode == 0x64 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            head_image_file = getFileFromUri(uri);
            //保存用户数据
            saveUserInfo();
        }
    }

    /**
     * Resolves a content Uri to a file path through the MediaStore DATA column. When the query
     * returns no cursor, no row or no path, null is returned.
     */
    public File getFileFromUri(Uri uri) {
        String[] columns = {MediaStore.Images.Media.DATA};
        Cursor cursor = this.getContentResolver().query(uri, columns, null, null, null);

        String filePath = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // getColumnIndex returns -1 when the column is absent, and that case leaves
                // filePath null instead of reading a bad index.
                int columnIndex = cursor.getColumnIndex(columns[0]);
                if (columnIndex >= 0) filePath = cursor.getString(columnIndex);
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }

        return filePath == null ? null : new File(filePath);
    }

    private void saveUserInfo() {
        // No upload happens when the picked image resolved to no file.
        if (head_image_file == null) return;
        showProgressBar(true, getResources().getString(R.string.updateing));
        EasyHttp.post(this)
                .api(new UpdateUserInfoApi(head_image_file))
                .request(new OnHttpListener<HttpData<UpdatePasswordBean>>() {
                    @Override
                    public void onHttpSuccess(HttpData<UpdatePasswordBean> result) {
                        showProgressBar(false);
                        if (result.getCode() == 0) {
                            // On code 0 the stored user is refreshed through UserUtils; any other
                            // code shows the server message.
                            UserUtils.refreshUserInfo();
                            showToast(getString(R.string.update_success));
                        } else {
                            showErrorToast(result.getMsg());
                        }
                    }

                    @Override
                    public void onHttpFail(Throwable throwable) {
                        showProgressBar(false);
                        // A transport failure shows a fixed network-error string instead of the
                        // exception message.
                        showErrorToast(getResources().getString(R.string.notwork_error_please_check));
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
