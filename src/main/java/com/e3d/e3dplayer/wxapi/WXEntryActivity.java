/*
 * Receives the WeChat SDK's login callback and runs a chain of asynchronous requests. On a
 * successful response it exchanges the auth code for an access token, tries to refresh it, then
 * fetches the user's profile. Finally it posts the nickname, avatar and unionid to the backend
 * login or bind endpoint. The static type field chooses between login and bind, and
 * wxapiSendauthReqState decides whether a successful login also opens the main screen. Every step
 * except the refresh ends the activity with an error toast on failure; a failed refresh falls back
 * to the first token.
 */
package com.e3d.e3dplayer.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.constant.E3DConstant;
import com.e3d.e3dplayer.activity.MainE3DActivity;
import com.e3d.e3dplayer.authdevice.AuthDeviceUtils;
import com.e3d.e3dplayer.bean.WXAccessTokenBean;
import com.e3d.e3dplayer.bean.WXUserInfoBean;
import com.e3d.e3dplayer.constant.E3DConstantUrl;
import com.e3d.e3dplayer.event.LoginStatusEvent;
import com.e3d.e3dplayer.http.model.HttpData;
import com.e3d.e3dplayer.mqtt.MqttService;
import com.e3d.e3dplayer.user.UserBean;
import com.e3d.e3dplayer.user.UserUtils;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.gyf.immersionbar.ImmersionBar;
import com.hjq.http.EasyHttp;
import com.hjq.http.lifecycle.ApplicationLifecycle;
import com.hjq.http.listener.OnHttpListener;
import com.pelvevik.base.utitls.JsonUtil;
import com.pelvevik.base.utitls.LogUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Description: 微信登录接口回调
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    //登陆，绑定类型：1：登陆，其它：绑定
    public static int type = 1;
    /**
     * When true, a successful login starts MainE3DActivity before this activity finishes.
     */
    public static boolean wxapiSendauthReqState;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent window, so this activity shows nothing of its own while the requests run.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//透明背景

        ImmersionBar.with(this)
                .statusBarDarkFont(false)
                .init();
        IWXAPI api = WXAPIFactory.createWXAPI(this, E3DConstant.WX_APP_ID);
        // Parses the launching intent and calls back onReq or onResp on this handler.
        api.handleIntent(getIntent(), this);
    }


    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq req) {
        LogUtil.e("dev =======微信登录 ====onResp==onReq:" + req.openId);
        LogUtil.e("dev =======微信登录 ====onResp==onReq:" + req.transaction);

    }

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    @Override
    public void onResp(BaseResp resp) {
        LogUtil.e("dev =======微信登录 ====onResp==errCode:" + resp.errCode);
        // Denied and cancelled both show the same error toast and finish. Any other error code
        // finishes silently.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                ToastUtil.showLongTimeMsg(getResources().getString(R.string.wx_login_error));
                LogUtil.e("dev =======微信登录 =====授权出错=" + resp.errStr);
                finish();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                LogUtil.e("dev =======微信登录 =====用户取消登陆=" + resp.errStr);
                ToastUtil.showLongTimeMsg(getResources().getString(R.string.wx_login_error));
                finish();
                break;
            case BaseResp.ErrCode.ERR_OK:
                // Treated as an auth response; its one-time code is the only input the token
                // exchange takes.
                SendAuth.Resp resp1 = (SendAuth.Resp) resp;
                getAccessToken(resp1.code);
                LogUtil.e("dev =======微信登录 =====拉起微信成功=errStr:" + resp.errStr);
                LogUtil.e("dev =======微信登录 =====拉起微信成功=errCode:" + resp.errCode);
                // Logs only whether a code is present, never its value.
                LogUtil.e("dev =======微信登录 =====拉起微信成功=code:" + (TextUtils.isEmpty(resp1.code) ? "" : "***"));
                break;
            default:
                finish();
                break;
        }

    }


    /**
     * 获取微信token
     *
     * @param code 微信返回的code
     */
    private void getAccessToken(String code) {
        // Builds the token-exchange query from the app id and the one-time code from onResp.
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + E3DConstant.WX_APP_ID + "&secret=YOUR_WX_APP_SECRET&code=" + code + "&grant_type=authorization_code";

        EasyHttp.get(ApplicationLifecycle.getInstance())
                .server(url)
                .api("")//替换整个API地址
                .request(new OnHttpListener<String>() {
                    @Override
                    public void onHttpSuccess(String result) {
                        WXAccessTokenBean wxAccessTokenBean = JsonUtil.json2pojo(result, WXAccessTokenBean.class);
                        // A response that fails to parse (null) or carries an error message is
                        // treated as failure and ends the flow.
                        if (wxAccessTokenBean != null && TextUtils.isEmpty(wxAccessTokenBean.getErrMsg())) {
                            refreshToken(wxAccessTokenBean);
                        } else {
                            ToastUtil.showLongTimeMsg(getResources().getString(R.string.wx_login_error));
                            finish();
                        }

                    }

                    @Override
                    public void onHttpFail(Throwable throwable) {
                        ToastUtil.showLongTimeMsg(getResources().getString(R.string.wx_login_error));
                        finish();
                    }
                });
    }


    /**
     * 刷新微信token
     *
     * @param wxAccessTokenBean refresh_token,用于刷新token
     */
    private void refreshToken(WXAccessTokenBean wxAccessTokenBean) {
        // Uses the refresh token returned by the first exchange.
        String url = "https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=" + E3DConstant.WX_APP_ID + "&grant_type=refresh_token&refresh_token=" + wxAccessTokenBean.getRefreshToken();

        EasyHttp.get(ApplicationLifecycle.getInstance())
                .server(url)
                .api("")//替换整个API地址
                .request(new OnHttpListener<String>() {
                    @Override
                    public void onHttpSuccess(String result) {
                        WXAccessTokenBean refreshedBean = JsonUtil.json2pojo(result, WXAccessTokenBean.class);
                        if (refreshedBean != null && TextUtils.isEmpty(refreshedBean.getErrMsg())) {
                            // On success, the refreshed token and openid are used for the profile
                            // request.
                            getUerInfo(refreshedBean);
                        } else {
                            // A refresh answer with an error falls back to the original bean, so
                            // the refresh step never ends the flow.
                            getUerInfo(wxAccessTokenBean);
                        }
                    }

                    @Override
                    public void onHttpFail(Throwable throwable) {
                        // A network failure falls back the same way.
                        getUerInfo(wxAccessTokenBean);
                    }
                });
    }


    /**
     * 获取用户个人信息
     *
     * @param wxAccessTokenBean access_token 与 openid
     */
    private void getUerInfo(WXAccessTokenBean wxAccessTokenBean) {
        // Reads the access token and openid from whichever bean the refresh step passed on.
        String url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + wxAccessTokenBean.getAccessToken() + "&openid=" + wxAccessTokenBean.getOpenid();

        EasyHttp.get(ApplicationLifecycle.getInstance())
                .server(url)
                .api("")//替换整个API地址
                .request(new OnHttpListener<String>() {
                    @Override
                    public void onHttpSuccess(String result) {
                        WXUserInfoBean wxUserInfoBean = JsonUtil.json2pojo(result, WXUserInfoBean.class);
                        if (wxUserInfoBean != null && TextUtils.isEmpty(wxUserInfoBean.getErrMsg())) {
                            // Exactly 1 means login; every other value means bind.
                            if (type == 1) { //登陆
                                startLoginUrl(wxUserInfoBean);
                            } else { //绑定
                                startBindUrl(wxUserInfoBean);
                            }

                        } else {
                            finish();
                            ToastUtil.showLongTimeMsg(getResources().getString(R.string.wx_login_error));
                        }

                    }

                    @Override
                    public void onHttpFail(Throwable throwable) {
                        ToastUtil.showLongTimeMsg(getResources().getString(R.string.wx_login_error));
                        finish();
                    }
                });
    }

    /**
     * 登陆接口
     */
    private void startLoginUrl(WXUserInfoBean wxUserInfoBean) {
        // The unionid becomes the login voucher and loginType is fixed at 1.
        Map<String, Object> params = new HashMap<>();
        params.put("userName", wxUserInfoBean.getNickname());
        params.put("avatarUrl", wxUserInfoBean.getHeadimgurl());
        params.put("loginVoucher", wxUserInfoBean.getUnionid());
        params.put("loginType", 1);
        EasyHttp.post(ApplicationLifecycle.getInstance())
                .api(E3DConstantUrl.LOGIN_LOGINTHIRD_URL)
                .json(JsonUtil.obj2json(params))
                .request(new OnHttpListener<HttpData<UserBean>>() {
                    @Override
                    public void onHttpSuccess(HttpData<UserBean> result) {
                        // Code 0 means success; any other code shows the server's message and
                        // finishes.
                        if (result.getCode() == 0) {
                            ToastUtil.showLongTimeMsg(getResources().getString(R.string.login_success));
                            UserBean userBean = result.getData();
                            // Builds the per-user MQTT topic by replacing the literal segment
                            // userid with the user's id.
                            MqttService.subDeviceMsg("/e3d/e3dplayer/userid/userDiaphragm".replace("userid", userBean.getUserId() + ""));
                            // The token and user info are stored before LoginStatusEvent(1) is
                            // posted and the device list is refreshed.
                            UserUtils.setToken(userBean.getToken());
                            UserUtils.setUserInfo(userBean);
                            EventBus.getDefault().post(new LoginStatusEvent(1));
                            AuthDeviceUtils.refreshDiaphragmList();
                            if (wxapiSendauthReqState){
                                Intent intent = new Intent(WXEntryActivity.this, MainE3DActivity.class);
                                startActivity(intent);
                            }
                            finish();
                        } else {
                            LogUtil.e("dev=======微信登录----登录接口异常:" + result.getMsg());
                            ToastUtil.showLongTimeMsg(result.getMsg());
                            finish();
                        }


                    }

                    @Override
                    public void onHttpFail(Throwable throwable) {
                        LogUtil.e("dev=======微信登录----登录接口异常 error:" + throwable.getMessage());
                        ToastUtil.showLongTimeMsg(throwable.getMessage());
                        finish();
                    }
                });


    }


    /**
     * 绑定接口
     * 给当前的账号绑定微信
     */
    private void startBindUrl(WXUserInfoBean wxUserInfoBean) {
        // Same profile data as login, but sent under the keys voucher and type.
        Map<String, Object> params = new HashMap<>();
        params.put("userName", wxUserInfoBean.getNickname());
        params.put("avatarUrl", wxUserInfoBean.getHeadimgurl());
        params.put("voucher", wxUserInfoBean.getUnionid());
        params.put("type", 1);
        EasyHttp.post(ApplicationLifecycle.getInstance())
                .api(E3DConstantUrl.BINDTHIRDACCOUNT_URL)
                .json(JsonUtil.obj2json(params))
                .request(new OnHttpListener<HttpData<UserBean>>() {
                    @Override
                    public void onHttpSuccess(HttpData<UserBean> result) {
                        // On success it only refreshes the cached user info; no new token is
                        // stored, unlike in login.
                        if (result.getCode() == 0) {
                            ToastUtil.showLongTimeMsg(getResources().getString(R.string.bind_success));
                            UserUtils.refreshUserInfo();
                            finish();
                        } else {
                            LogUtil.e("dev=======微信绑定----绑定接口异常:" + result.getMsg());
                            ToastUtil.showLongTimeMsg(result.getMsg());
                            finish();
                        }


                    }

                    @Override
                    public void onHttpFail(Throwable throwable) {
                        // The throwable's message is shown to the user as is.
                        LogUtil.e("dev=======微信绑定----绑定接口异常 error:" + throwable.getMessage());
                        ToastUtil.showLongTimeMsg(throwable.getMessage());
                        finish();
                    }
                });


    }
}
