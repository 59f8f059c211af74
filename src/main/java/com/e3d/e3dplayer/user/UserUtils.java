/*
 * Keeps the signed-in user's state in the SPUtils preference store under fixed keys: the profile
 * as a JSON UserBean, the token, the user name and an AES-GCM encrypted password whose key lives
 * in the Android Keystore. A non-empty token is what counts as logged in, so isLogin,
 * isBindEmailPhone and refreshUserInfo each check it first. refreshUserInfo pulls the profile from
 * the server, merges it into the saved copy and posts a UserInfoRefreshEvent. clearUserInfo
 * empties the token and profile and posts the same event, so listeners re-read state after either
 * one.
 */
package com.e3d.e3dplayer.user;

import android.content.Intent;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.activity.LoginE3DActivity;
import com.e3d.e3dplayer.constant.E3DConstantUrl;
import com.e3d.e3dplayer.event.UserInfoRefreshEvent;
import com.e3d.e3dplayer.http.model.HttpData;
import com.e3d.e3dplayer.mqtt.MqttService;
import com.hjq.http.EasyHttp;
import com.hjq.http.lifecycle.ApplicationLifecycle;
import com.hjq.http.listener.OnHttpListener;
import com.pelvevik.base.utitls.JsonUtil;
import com.pelvevik.base.utitls.SPUtils;

import org.greenrobot.eventbus.EventBus;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class UserUtils {

    public static void setUserInfo(UserBean userBean) {
        // A null bean stores an empty string rather than removing the key, and getUserInfo treats
        // that empty value as no saved profile.
        if(userBean == null){
            SPUtils.put(AppE3D.getInstance(),"user_info","");
            return;
        }
        String jsonString = JsonUtil.obj2json(userBean);
        SPUtils.put(AppE3D.getInstance(),"user_info",jsonString);
    }

    public static UserBean getUserInfo() {
        UserBean userBean = null;
        String jsonString = (String) SPUtils.get(AppE3D.getInstance(),"user_info","");
        // With nothing saved, a fresh UserBean is returned instead of null, so callers such as
        // isBindEmailPhone and refreshUserInfo can read its fields directly.
        if (TextUtils.isEmpty(jsonString)) {
            userBean = new UserBean();
        } else {
            userBean = JsonUtil.json2pojo(jsonString,UserBean.class);
        }
        return userBean;
    }

    /**
     * Returns the empty string when no token is stored, which is the case isLogin tests for.
     */
    public static String getToken(){
        return (String) SPUtils.get(AppE3D.getInstance(),"user_token","");
    }

    public static void setToken(String token){
        SPUtils.put(AppE3D.getInstance(),"user_token",token);
    }

    public static String getUserName(){
        return (String) SPUtils.get(AppE3D.getInstance(),"user_name","");
    }

    public static void setUserName(String name){
        SPUtils.put(AppE3D.getInstance(),"user_name",name);
    }

    /** The saved password, or "" when none is saved or it can't be decrypted. */
    public static String getUserPassword(){
        String saved = (String) SPUtils.get(AppE3D.getInstance(),"user_password","");
        if (TextUtils.isEmpty(saved)) {
            return "";
        }
        try {
            // The stored bytes are the 12-byte IV followed by the ciphertext with its 16-byte GCM
            // tag, so the IV is read from offset 0 and decryption starts at offset 12.
            byte[] data = Base64.decode(saved, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, passwordKey(), new GCMParameterSpec(128, data, 0, 12));
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Saves the password AES-GCM encrypted (the 12-byte IV first) under a key that stays in the
     * Android Keystore. If it can't be encrypted, nothing is saved.
     */
    public static void setUserPassword(String password){
        String saved = "";
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed in: the cipher generates one, which is read back with getIV, because
            // Android Keystore keys by default refuse caller-chosen IVs for encryption.
            cipher.init(Cipher.ENCRYPT_MODE, passwordKey());
            byte[] sealed = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            byte[] data = new byte[12 + sealed.length];
            System.arraycopy(cipher.getIV(), 0, data, 0, 12);
            System.arraycopy(sealed, 0, data, 12, sealed.length);
            saved = Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            // saved stays empty
        }
        // Runs even after a failure, so a password that cannot be encrypted, including a null one,
        // overwrites any earlier value with an empty string.
        SPUtils.put(AppE3D.getInstance(),"user_password",saved);
    }

    /**
     * Returns the AES key stored under the alias user_password, creating it on first use; it is
     * limited to GCM without padding, matching the transformation used by both password methods.
     */
    private static SecretKey passwordKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with a null parameter, before aliases can be
        // queried.
        keyStore.load(null);
        if (keyStore.containsAlias("user_password")) {
            return (SecretKey) keyStore.getKey("user_password", null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("user_password",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    public static void refreshUserInfo(){
        // Without a token no request is made.
        if(!isLogin()){
            return;
        }
        EasyHttp.get(ApplicationLifecycle.getInstance()).api(E3DConstantUrl.GETUSERINFO_URL)
                .request(new OnHttpListener<HttpData<UserBean>>() {

                    @Override
                    public void onHttpSuccess(HttpData<UserBean> result) {
                        // Only a response code of 0 updates the store; other codes and onHttpFail
                        // leave the saved profile unchanged and post no event.
                        if(result.getCode() == 0){
                            UserBean userBean = result.getData();
                            UserBean userInfo = getUserInfo();
                            // The server's values overwrite the matching fields of the saved
                            // profile, while any field not copied here keeps its locally saved
                            // value.
                            if(userInfo != null){
                                userInfo.setUserId(userBean.getUserId());
                                userInfo.setAccount(userBean.getAccount());
                                userInfo.setUserName(userBean.getUserName());
                                userInfo.setRealName(userBean.getRealName());
                                userInfo.setAvatarUrl(userBean.getAvatarUrl());
                                userInfo.setGender(userBean.getGender());

                                userInfo.setConvertTotalSpace(userBean.getConvertTotalSpace());
                                userInfo.setConvertUsableSpace(userBean.getConvertUsableSpace());

                                userInfo.setEmail(userBean.getEmail());
                                userInfo.setInviteCode(userBean.getInviteCode());
                                userInfo.setPhone(userBean.getPhone());
                                userInfo.setVipType(userBean.getVipType());

                                userInfo.setWxUserName(userBean.getWxUserName());
                                userInfo.setWxOpenId(userBean.getWxOpenId());

                                userInfo.setIosUserName(userBean.getIosUserName());
                                userInfo.setIosAppleId(userBean.getIosAppleId());

                                userInfo.setGoogleUserName(userBean.getGoogleUserName());
                                userInfo.setGoogleUnionid(userBean.getGoogleUnionid());
                                userInfo.setWithoutAuth(userBean.getWithoutAuth());
                                setUserInfo(userInfo);
                            }else{
                                setUserInfo(userBean);
                            }
                            // Posted after the profile is saved, so subscribers that call
                            // getUserInfo see the new data.
                            EventBus.getDefault().post(new UserInfoRefreshEvent());
                        }
                    }

                    @Override
                    public void onHttpFail(Throwable throwable) {

                    }
                });

    }

    public static boolean isLogin(){
        if (TextUtils.isEmpty(getToken())) {
            return false;
        }
        return true;
    }

    /**
     * True only with a token and at least one of email or phone non-empty in the saved profile;
     * nothing is fetched from the server here.
     */
    public static boolean isBindEmailPhone(){
        if (TextUtils.isEmpty(getToken())) {
            return false;
        }
        UserBean userInfo = getUserInfo();
        if(!TextUtils.isEmpty(userInfo.getEmail()) || !TextUtils.isEmpty(userInfo.getPhone())){
            return true;
        }
        return false;
    }

    public static void clearUserInfo(){
        SPUtils.put(AppE3D.getInstance(),"login_userName","");
        SPUtils.put(AppE3D.getInstance(),"login_password","");
        // The token is cleared before the event is posted, so subscribers calling isLogin already
        // see the logged-out state.
        UserUtils.setToken("");
        UserUtils.setUserInfo(null);
        EventBus.getDefault().post(new UserInfoRefreshEvent());
        MqttService.stopSubTopic();
    }

    public static void goLoginPage(){
        Intent intent = new Intent(AppE3D.getInstance(),LoginE3DActivity.class);
        intent.putExtra("isStartEnter",false);
        // Needed because the activity is started from the application context rather than from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppE3D.getInstance().startActivity(intent);
    }
}
