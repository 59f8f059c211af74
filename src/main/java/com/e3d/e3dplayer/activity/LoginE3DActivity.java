/*
 * Drives the sign-in screen, which offers three ways to log in: a verification code, a password,
 * or a third-party account through Google (with Firebase) or WeChat. Every login action first
 * requires the protocol checkbox; if it is unticked, a dialog only ticks it and the user must tap
 * again. The code and password logins post the form to the login endpoint. The Google login sends
 * the signed-in account to a third-party endpoint, and the WeChat login hands off to
 * WXEntryActivity. A successful server login subscribes to a per-user MQTT topic, stores the token
 * and user, posts a LoginStatusEvent with status 1, and closes the screen. When the screen was
 * opened at startup, it also opens MainE3DActivity.
 */
package com.e3d.e3dplayer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.authdevice.AuthDeviceUtils;
import com.e3d.e3dplayer.bean.EmptyBean;
import com.e3d.e3dplayer.bean.TabEntity;
import com.e3d.e3dplayer.constant.E3DConstant;
import com.e3d.e3dplayer.constant.E3DConstantUrl;
import com.e3d.e3dplayer.databinding.ActivityLoginBinding;
import com.e3d.e3dplayer.dialog.ProtolCheckDialog;
import com.e3d.e3dplayer.event.LoginStatusEvent;
import com.e3d.e3dplayer.http.model.HttpData;
import com.e3d.e3dplayer.mqtt.MqttService;
import com.e3d.e3dplayer.user.UserBean;
import com.e3d.e3dplayer.user.UserUtils;
import com.e3d.e3dplayer.utils.CountDownTimerUtils;
import com.e3d.e3dplayer.utils.LanguageUtils;
import com.e3d.e3dplayer.utils.ToastUtil;
import com.e3d.e3dplayer.wxapi.WXEntryActivity;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.hjq.http.EasyHttp;
import com.hjq.http.listener.OnHttpListener;
import com.hjq.http.request.PostRequest;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.utitls.JsonUtil;
import com.pelvevik.base.utitls.LogUtil;
import com.pelvevik.base.utitls.SPUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Login screen bound to ActivityLoginBinding; it also handles every click on the screen through
 * onClick.
 */
public class LoginE3DActivity extends BaseActivity<ActivityLoginBinding> implements View.OnClickListener {

    /**
     * Read once from the intent extra. True means the screen is the app's entry point: Skip is
     * shown instead of Back, a successful login opens MainE3DActivity, and the value is forwarded
     * to the WeChat flow.
     */
    private boolean isStartEnter;
    /**
     * Replaced with a new dialog each time a login action finds the protocol box unticked.
     * Pressing OK only ticks the box and does not resume the login.
     */
    private ProtolCheckDialog protolCheckDialog;
    // Firebase 相关
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Stays null when Firebase setup throws. mAuth is assigned after mGoogleSignInClient, so a
     * non-null mAuth also means the Google client was built.
     */
    private FirebaseAuth mAuth;

    /**
     * Any status of 1 closes this screen. The success handlers below post exactly that status.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginStatusEvent(LoginStatusEvent event) {
        if (event.getStatus() == 1) {
            finish();
        }
    }

    @Override
    protected void initView() {
        // startHandler must run first because it sets isStartEnter from the intent. This method
        // also runs again from onConfigurationChanged, so each step overwrites earlier state
        // instead of adding to it.
        startHandler();
        initProtol();
        initListeners();

        ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();

        // Tab 0 holds the verification-code login and tab 1 the password login. Both tabs use the
        // same icon for the selected and unselected states.
        TabEntity entity0 = new TabEntity(getResources().getString(R.string.vcode), R.mipmap.about_icon, R.mipmap.about_icon);
        TabEntity entity1 = new TabEntity(getResources().getString(R.string.password), R.mipmap.about_icon, R.mipmap.about_icon);

        tabEntities.add(entity0);
        tabEntities.add(entity1);

        binding.tab.setTabData(tabEntities);
        binding.tab.setCurrentTab(0);
        // The panels are set directly so that the starting view matches tab 0 without depending on
        // the select listener.
        binding.llPassword.setVisibility(View.GONE);
        binding.llVcode.setVisibility(View.VISIBLE);
        binding.tab.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Position 0 shows the code panel and position 1 the password panel. Any other
                // position leaves the panels as they are.
                if (position == 0) {
                    binding.llPassword.setVisibility(View.GONE);
                    binding.llVcode.setVisibility(View.VISIBLE);
                }
                if (position == 1) {
                    binding.llPassword.setVisibility(View.VISIBLE);
                    binding.llVcode.setVisibility(View.GONE);
                }

            }

            @Override
            public void onTabReselect(int position) {

            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        AuthDeviceUtils.refreshPermitModel();
        
        // 初始化 Firebase Auth 和 Google 登录
        initGoogleLogin();
    }

    private void initGoogleLogin() {
        try {
            // 配置 Google 登录
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(E3DConstant.google_clent_id)
                    .requestEmail()
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

            mAuth = FirebaseAuth.getInstance();
            
            // 如果上面的调用没有抛出异常，说明初始化成功
            LogUtil.e("Firebase===Google登录初始化成功");
        } catch (IllegalStateException e) {
            // Firebase 未初始化，不支持google登录
            LogUtil.e("Firebase===getInstance=异常无google 登录: " + e.getMessage());
            // Firebase was not initialised, so Google login is turned off by leaving mAuth null.
            mAuth = null;
            
        } catch (Exception e) {
            // 其他 初始化失败的处理
            LogUtil.e("Firebase===Google登录初始化失败: " + e.getMessage());
            mAuth = null;
        }
    }

    private void startHandler() {
        // Defaults to true when the extra is missing, so a bare launch behaves like an app-start
        // login.
        isStartEnter = getIntent().getBooleanExtra("isStartEnter", true);
        if (isStartEnter) {
            binding.ivBack.setVisibility(View.GONE);
            binding.tvSkip.setVisibility(View.VISIBLE);
        } else {
            binding.ivBack.setVisibility(View.VISIBLE);
            binding.tvSkip.setVisibility(View.GONE);
        }
    }

    private void initListeners() {
        binding.ivBack.setOnClickListener(this);
        binding.btLogin.setOnClickListener(this);
        binding.rlLogin.setOnClickListener(this);
        binding.btWx.setOnClickListener(this);
        binding.btGmail.setOnClickListener(this);
        binding.btSendVcode.setOnClickListener(this);
        binding.tvSkip.setOnClickListener(this);
        binding.tvForgetPassword.setOnClickListener(this);

        //获取本地记住的登录邮箱或者手机号
        String userName = (String) SPUtils.get(this, "login_userName", "");
        binding.etLoginUserName.setText(userName);
    }

    /**
     * Builds the agreement sentence with two tappable spans, the user agreement and the privacy
     * policy. Span offsets depend on where each piece sits in the sentence, and that position
     * changes with the language.
     */
    private void initProtol() {
        String agreePrefix = getResources().getString(R.string.tips2);
        String andSeparator = " " + getResources().getString(R.string.tips3) + " ";

        String agreementText = getResources().getString(R.string.user_agreement);
        String privacyText = getResources().getString(R.string.privacy_policy);
        // Default order is prefix, agreement, separator, privacy. For example, with a prefix of 5
        // characters, an agreement of 4, a separator of 5 and privacy of 6, the content has 20
        // characters.
        String content = agreePrefix + agreementText + andSeparator + privacyText;
        //韩语部分
        if (LanguageUtils.getLanguage().equals("KR")) {
            // Korean and Japanese move the prefix to the end, so the agreement starts at index 0.
            content = agreementText + andSeparator + privacyText + agreePrefix;
        }
        //日语部分
        if (LanguageUtils.getLanguage().equals("JA")) {
            content = agreementText + andSeparator + privacyText + agreePrefix;
        }


        SpannableString spanableInfo = new SpannableString(content);
        ClickableSpan agreementClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(LoginE3DActivity.this, ProtocolWebActivity.class);
                // The type extra tells ProtocolWebActivity which page to open: 1 here, 0 for the
                // privacy span.
                intent.putExtra("type",1);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Colours the link in the theme colour and underlines it, instead of the default
                // link style.
                ds.setColor(getColor(R.color.themeColor));
                ds.setUnderlineText(true);
            }
        };
        //韩语、日语时协议文字在开头
        if (LanguageUtils.getLanguage().equals("KR")) {
            // With the example lengths, the Korean and Japanese agreement span covers 0 to 4, and
            // the default span covers 5 to 9 (prefix length up to prefix plus agreement).
            spanableInfo.setSpan(agreementClick, 0, agreementText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (LanguageUtils.getLanguage().equals("JA")) {
            spanableInfo.setSpan(agreementClick, 0, agreementText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            spanableInfo.setSpan(agreementClick, agreePrefix.length(), agreePrefix.length() + agreementText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        ClickableSpan privacyClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(LoginE3DActivity.this, ProtocolWebActivity.class);
                intent.putExtra("type",0);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getColor(R.color.themeColor));
                ds.setUnderlineText(true);
            }
        };

        // Without LinkMovementMethod, the ClickableSpans would draw but would not receive taps.
        binding.tvProtocol.setMovementMethod(LinkMovementMethod.getInstance());
        //韩语、日语时协议文字在开头
        if (LanguageUtils.getLanguage().equals("KR")) {
            // With the example lengths, privacy covers 9 to 15 in Korean and Japanese, and the
            // 5-character prefix fills 15 to 20.
            spanableInfo.setSpan(privacyClick, agreementText.length() + andSeparator.length(), agreementText.length() + andSeparator.length() + privacyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (LanguageUtils.getLanguage().equals("JA")) {
            spanableInfo.setSpan(privacyClick, agreementText.length() + andSeparator.length(), agreementText.length() + andSeparator.length() + privacyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // Privacy is the last piece in the default order, so it ends at content.length(). With
            // the example lengths that is 14 to 20.
            spanableInfo.setSpan(privacyClick, agreePrefix.length() + agreementText.length() + andSeparator.length(), content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        binding.tvProtocol.setText(spanableInfo);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebinds the views and reruns initView, which rebuilds the tabs, the protocol text and
        // the listeners for the new configuration. The selected tab resets to 0.
        initViewBinding();
        initView();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.bt_login) {
            // The selected tab decides which form's fields are read and which loginType is sent.
            if (binding.tab.getCurrentTab() == 0) {
                login();
            } else {
                loginPassword();
            }
        } else if (id == R.id.rl_login) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Tapping the background hides the keyboard using the code field's window token.
            imm.hideSoftInputFromWindow(binding.etVcode.getWindowToken(), 0);
        } else if (id == R.id.bt_wx) {
            btgowx();
        } else if (id == R.id.bt_gmail) {
            btGmail();
        } else if (id == R.id.bt_send_vcode) {
            sendVCode();
        } else if (id == R.id.tv_skip) {
            // Saves the skip choice before leaving for the main screen, which only happens in the
            // app-start mode.
            SPUtils.put(this, "login_skip", true);
            Intent i = new Intent(LoginE3DActivity.this, MainE3DActivity.class);
            startActivity(i);
            finish();
        } else if (id == R.id.tv_forget_password) {
            Intent i = new Intent(LoginE3DActivity.this, ForgetE3DActivity.class);
            startActivity(i);
        }
    }

    /**
     * Runs its checks in order: protocol box, then Play services, then Firebase setup. It only
     * starts the sign-in intent after the asynchronous Google sign-out finishes.
     */
    private void btGmail() {
        // 检查是否同意协议
        if (!binding.ckProtol.isChecked()) {
            protolCheckDialog = new ProtolCheckDialog(this, new ProtolCheckDialog.ClickListener() {
                @Override
                public void onOKClick(ProtolCheckDialog dialog) {
                    binding.ckProtol.setChecked(true);
                }

                @Override
                public void onCancelClick(ProtolCheckDialog dialog) {
                }
            });
            protolCheckDialog.show();
            return;
        }

        // 检查设备是否支持 Google Play 服务
        if (!isGooglePlayServicesAvailable(this)) {
            showToast(getResources().getString(R.string.nusupport_google_login));
            return;
        }

        // 检查 Firebase 是否成功初始化
        if (mAuth == null) {
            // This message is hard-coded rather than taken from a string resource.
            showErrorToast("Google登录服务未正确初始化，请重试");
            LogUtil.e("Firebase Auth未初始化，无法进行Google登录");
            return;
        }

        // 先退出当前登录，再开始新的登录流程
        showProgressBar(true, getResources().getString(R.string.login_ing));
        // Signing out of both Firebase and Google first clears the cached account, so the account
        // picker appears instead of silently reusing the last choice. The progress bar stays
        // visible until onActivityResult or the HTTP callback hides it.
        mAuth.signOut();

        // 先调用signOut()清除Google登录状态
        mGoogleSignInClient.signOut().addOnCompleteListener(this, task -> {
            LogUtil.e("dev==============google===退出成功，开始登录====");
            // 现在开始真正的登录流程
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            // Request code 12 is the value onActivityResult matches to recognise the Google
            // sign-in result.
            startActivityForResult(signInIntent, 12);
        });
    }

    /**
     * 检查设备上是否有Google Play Services
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Any result code other than SUCCESS counts as unavailable, such as a missing or
        // out-of-date Play services install.
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the Google sign-in request is handled here. Other request codes pass through to the
        // superclass.
        if (requestCode == 12) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in failed or was cancelled, which moves
                // control to the catch block.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                String avatar = "";
                // A missing photo leaves the avatar as an empty string rather than null.
                if (account.getPhotoUrl() != null) {
                    avatar = account.getPhotoUrl().toString();
                }
                LogUtil.e("dev======google--登录成功 Avatar:" + avatar);
                LogUtil.e("dev======google--登录成功 name:" + account.getDisplayName());
                LogUtil.e("dev======google--登录成功 Email:" + account.getEmail());
                LogUtil.e("dev======google--登录成功 getId:" + account.getId());

                // The server login and the Firebase sign-in both start here. Only the server login
                // affects the outcome; the Firebase result is just logged.
                onLoginResp(account);
                firebaseAuthWithGoogle(account.getIdToken());

            } catch (ApiException e) {
                // Hides the progress bar shown in btGmail, whether the user cancelled or the
                // sign-in failed.
                showProgressBar(false);
                // 检查是否是用户取消登录 (错误码12501)
                if (e.getStatusCode() == 12501) {
                    LogUtil.e("dev======google-用户取消登录");
                } else {
                    LogUtil.e("dev======google-登录失败 code=" + e.getStatusCode() + " msg=" + e.getMessage());
                    // 登录异常时，切换到验证码登录
                    switchToVcodeLogin();
                }
            }
        }
    }

    /**
     * Wraps the Google ID token in a Firebase credential, with null for the access token. The
     * completion task is serialised to the log and does not change the screen state.
     */
    private void firebaseAuthWithGoogle(String idToken) {
        // Google 登录成功后，进行第二次验证
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, task -> {
                    LogUtil.e("dev======google--signInWithCredential:" + JsonUtil.obj2json(task));
                    if (task.isSuccessful()) {
                        mAuth.getCurrentUser();
                    }
                });
    }

    /**
     * Posts the Google account's email, display name, avatar and account ID to the third-party
     * login endpoint with loginType 3. The account ID is sent as loginVoucher.
     */
    private void onLoginResp(GoogleSignInAccount currentUser) {
        LogUtil.e("dev======google--登录成功 currentUser:" + JsonUtil.obj2json(currentUser));

        Map<String, Object> map = new HashMap<>();
        map.put("email", currentUser.getEmail());
        map.put("userName", currentUser.getDisplayName());
        String avatar = "";
        if (currentUser.getPhotoUrl() != null) {
            avatar = currentUser.getPhotoUrl().toString();
        }
        map.put("avatarUrl", avatar);
        map.put("loginVoucher", currentUser.getId());
        map.put("loginType", 3);

        PostRequest loginRequest = EasyHttp.post(this).api(E3DConstantUrl.LOGIN_LOGINTHIRD_URL).json(JsonUtil.obj2json(map));
        loginRequest.request(new OnHttpListener<HttpData<UserBean>>() {
            @Override
            public void onHttpSuccess(HttpData<UserBean> result) {
                showProgressBar(false);
                // Code 0 means success. Any other code, or a network failure, falls back to the
                // code-login tab through switchToVcodeLogin.
                if (result.getCode() == 0) {
                    ToastUtil.showLongTimeMsg(getResources().getString(R.string.login_success));
                    UserBean data = result.getData();
                    // Fills the user ID into the topic template. For example, user ID 42 gives
                    // "/e3d/e3dplayer/42/userDiaphragm".
                    String topic = "/e3d/e3dplayer/userid/userDiaphragm".replace("userid", "" + data.getUserId());
                    MqttService.subDeviceMsg(topic);

                    // The token and user info are stored before the event is posted and the list
                    // is refreshed, so later handlers see the logged-in user.
                    UserUtils.setToken(data.getToken());
                    UserUtils.setUserInfo(data);
                    EventBus.getDefault().post(new LoginStatusEvent(1));

                    AuthDeviceUtils.refreshDiaphragmList();
                    // The main screen is opened only in app-start mode. Otherwise finish returns
                    // to the screen beneath.
                    if (isStartEnter) {
                        Intent intent = new Intent(LoginE3DActivity.this, MainE3DActivity.class);
                        startActivity(intent);
                    }
                    finish();
                } else {
                    // The Google login does not save login_userName, unlike the code and password
                    // logins.
                    LogUtil.e("dev=======Google登录----登录接口异常:" + result.getMsg());
                    // 登录异常时，切换到验证码登录
                    switchToVcodeLogin();
                }
            }

            @Override
            public void onHttpFail(Throwable throwable) {
                showProgressBar(false);
                LogUtil.e("dev=======Google登录----登录接口异常 error:" + throwable.getMessage());
                // 登录异常时，切换到验证码登录
                switchToVcodeLogin();
            }
        });

    }

    /**
     * 切换到验证码登录
     */
    private void switchToVcodeLogin() {
        // Called only from the Google failure paths. It shows the failure tip and selects tab 0,
        // setting the panels directly so they match the tab.
        ToastUtil.showLongTimeMsg(getResources().getString(R.string.google_login_fail_tip));
        binding.tab.setCurrentTab(0);
        binding.llPassword.setVisibility(View.GONE);
        binding.llVcode.setVisibility(View.VISIBLE);
    }

    private void btgowx() {
        if (!binding.ckProtol.isChecked()) {
            protolCheckDialog = new ProtolCheckDialog(this, new ProtolCheckDialog.ClickListener() {
                @Override
                public void onOKClick(ProtolCheckDialog dialog) {
                    binding.ckProtol.setChecked(true);
                }

                @Override
                public void onCancelClick(ProtolCheckDialog dialog) {
                }
            });
            protolCheckDialog.show();
            return;
        }

        // The entry mode and type 1 are stored in static fields of WXEntryActivity before the
        // request is sent.
        WXEntryActivity.wxapiSendauthReqState = isStartEnter;
        WXEntryActivity.type = 1;
        IWXAPI mIWXAPI = WXAPIFactory.createWXAPI(this, E3DConstant.WX_APP_ID, true);
        // The app is registered with its ID before checking that WeChat is installed. If it is
        // missing, the method stops with a toast and no request is sent.
        mIWXAPI.registerApp(E3DConstant.WX_APP_ID);
        if (!mIWXAPI.isWXAppInstalled()) {
            showErrorToast(getResources().getString(R.string.un_install_wx));
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state string carries isStartEnter as "true" or "false".
        req.state = isStartEnter + "";
        mIWXAPI.sendReq(req);
    }

    /**
     * Checks the account, then the code, then the protocol box, so an empty field is reported
     * before the agreement dialog appears. It sends loginType 1 to LOGIN_URL.
     */
    private void login() {
        String loginAccount = binding.etLoginUserName.getText().toString();
        String loginVoucher = binding.etVcode.getText().toString();
        if (TextUtils.isEmpty(loginAccount)) {
            showErrorToast(getResources().getString(R.string.please_input_new_login));
            return;
        }

        if (TextUtils.isEmpty(loginVoucher)) {
            showErrorToast(getResources().getString(R.string.please_input_vcode));
            return;
        }

        if (!binding.ckProtol.isChecked()) {
            protolCheckDialog = new ProtolCheckDialog(this, new ProtolCheckDialog.ClickListener() {
                @Override
                public void onOKClick(ProtolCheckDialog dialog) {
                    binding.ckProtol.setChecked(true);
                }

                @Override
                public void onCancelClick(ProtolCheckDialog dialog) {
                }
            });
            protolCheckDialog.show();
            return;
        }

        Map<String, Object> map = new HashMap<>();
        map.put("loginAccount", loginAccount);
        map.put("loginVoucher", loginVoucher);
        map.put("loginType", 1);

        // The progress bar is shown only after every check has passed, so the early returns never
        // leave it visible.
        showProgressBar(true, getResources().getString(R.string.login_ing));
        PostRequest loginRequest = EasyHttp.post(this).api(E3DConstantUrl.LOGIN_URL).json(JsonUtil.obj2json(map));
        loginRequest.request(new OnHttpListener<HttpData<UserBean>>() {
            @Override
            public void onHttpSuccess(HttpData<UserBean> result) {
                showProgressBar(false);
                if (result.getCode() == 0) {
                    ToastUtil.showLongTimeMsg(getResources().getString(R.string.login_success));
                    UserBean data = result.getData();

                    String topic = "/e3d/e3dplayer/userid/userDiaphragm".replace("userid", "" + data.getUserId());
                    MqttService.subDeviceMsg(topic);

                    UserUtils.setToken(data.getToken());
                    UserUtils.setUserInfo(data);
                    // Saves the account under the key that initListeners reads to prefill the
                    // field on the next start.
                    SPUtils.put(LoginE3DActivity.this, "login_userName", loginAccount);
                    EventBus.getDefault().post(new LoginStatusEvent(1));
                    AuthDeviceUtils.refreshDiaphragmList();
                    if (isStartEnter) {
                        Intent intent = new Intent(LoginE3DActivity.this, MainE3DActivity.class);
                        startActivity(intent);
                    }
                    finish();
                } else {
                    // A non-zero code shows the server's message and leaves the user on this
                    // screen.
                    showErrorToast(result.getMsg());
                }
            }

            @Override
            public void onHttpFail(Throwable throwable) {
                showProgressBar(false);
                // On a network failure the exception message is shown as a long toast.
                ToastUtil.showLongTimeMsg(throwable.getMessage());
            }
        });
    }

    /**
     * Same flow as login, but it reads the password form's fields and sends loginType 2 to the
     * same LOGIN_URL.
     */
    private void loginPassword() {
        String loginAccount = binding.etLoginAccount.getText().toString();
        String loginVoucher = binding.etPassword.getText().toString();
        if (TextUtils.isEmpty(loginAccount)) {
            showErrorToast(getResources().getString(R.string.please_input_mobile_email));
            return;
        }

        if (TextUtils.isEmpty(loginVoucher)) {
            showErrorToast(getResources().getString(R.string.pleas_inport_password));
            return;
        }

        if (!binding.ckProtol.isChecked()) {
            protolCheckDialog = new ProtolCheckDialog(this, new ProtolCheckDialog.ClickListener() {
                @Override
                public void onOKClick(ProtolCheckDialog dialog) {
                    binding.ckProtol.setChecked(true);
                }

                @Override
                public void onCancelClick(ProtolCheckDialog dialog) {
                }
            });
            protolCheckDialog.show();
            return;
        }

        Map<String, Object> map = new HashMap<>();
        map.put("loginAccount", loginAccount);
        map.put("loginVoucher", loginVoucher);
        map.put("loginType", 2);

        showProgressBar(true, getResources().getString(R.string.login_ing));
        PostRequest loginRequest = EasyHttp.post(this).api(E3DConstantUrl.LOGIN_URL).json(JsonUtil.obj2json(map));
        loginRequest.request(new OnHttpListener<HttpData<UserBean>>() {
            @Override
            public void onHttpSuccess(HttpData<UserBean> result) {
                showProgressBar(false);
                if (result.getCode() == 0) {
                    ToastUtil.showLongTimeMsg(getResources().getString(R.string.login_success));
                    UserBean data = result.getData();

                    String topic = "/e3d/e3dplayer/userid/userDiaphragm".replace("userid", "" + data.getUserId());
                    MqttService.subDeviceMsg(topic);

                    UserUtils.setToken(data.getToken());
                    UserUtils.setUserInfo(data);
                    // The password account is saved under the same key, so it is later prefilled
                    // into the code form's account field.
                    SPUtils.put(LoginE3DActivity.this, "login_userName", loginAccount);
                    EventBus.getDefault().post(new LoginStatusEvent(1));
                    AuthDeviceUtils.refreshDiaphragmList();
                    if (isStartEnter) {
                        Intent intent = new Intent(LoginE3DActivity.this, MainE3DActivity.class);
                        startActivity(intent);
                    }
                    finish();
                } else {
                    showErrorToast(result.getMsg());
                }
            }

            @Override
            public void onHttpFail(Throwable throwable) {
                showProgressBar(false);
                ToastUtil.showLongTimeMsg(throwable.getMessage());
            }
        });
    }

    /**
     * Needs only a non-empty account and does not check the protocol box.
     */
    private void sendVCode() {
        String sendAccount = binding.etLoginUserName.getText().toString();

        if (TextUtils.isEmpty(sendAccount)) {
            showErrorToast(getResources().getString(R.string.please_input_new_login));
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("sendAccount", sendAccount);
        // An account containing "@" is sent with vcodeType 10, and any other account with 1. For
        // example, "abc@mail" gives 10 and "12345" gives 1.
        if (sendAccount.contains("@")) {
            map.put("vcodeType", 10);
        } else {
            map.put("vcodeType", 1);
        }

        showProgressBar(true, getResources().getString(R.string.loading));
        PostRequest loginRequest = EasyHttp.post(this).api(E3DConstantUrl.SENDVCODE_URL).json(JsonUtil.obj2json(map));
        loginRequest.request(new OnHttpListener<HttpData<EmptyBean>>() {
            @Override
            public void onHttpSuccess(HttpData<EmptyBean> result) {
                showProgressBar(false);
                if (result.getCode() == 0) {
                    // The countdown runs for 60000 ms with a 1000 ms tick on the send button,
                    // which is 60 ticks. It starts only after the server confirms the send.
                    new CountDownTimerUtils(getApplicationContext(), binding.btSendVcode, 60000, 1000).start();
                } else {
                    showErrorToast(result.getMsg());
                }
            }

            @Override
            public void onHttpFail(Throwable throwable) {
                showProgressBar(false);
                ToastUtil.showLongTimeMsg(throwable.getMessage());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onEventBus(EventModel model) {

    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On a finger-down event, the keyboard is hidden when the focused EditText exists and the
        // touch falls outside it. The event is then dispatched normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 获得当前得到焦点的View
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * Returns true when the touch lies outside the view's window-location rectangle. The
     * comparisons are strict, so edges count as outside. For example, left 100 and width 200 give
     * right 300, and a touch at x 300 hides the keyboard.
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // 点击的是输入框区域，保留点击EditText的事件
            return !(event.getX() > left) || !(event.getX() < right) || !(event.getY() > top) || !(event.getY() < bottom);
        }
        // No focused view, or a focus that is not an EditText, never hides the keyboard.
        return false;
    }
}
