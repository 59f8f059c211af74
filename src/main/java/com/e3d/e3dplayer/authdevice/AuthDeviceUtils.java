/*
 * Decides whether this device may use the player by OR-ing four checks: a device-ID authorization
 * with an expiry, a model whitelist that the server can refresh, a privileged-account flag and a
 * debug switch. The device-ID path reads the serial asynchronously through QasDeviceSnUtils and
 * posts it to the server. The returned authorization record is cached as JSON through SPUtils and
 * broadcast as AuthDeviceIDRefreshEvent. When nothing readable is cached, a local three-day trial
 * record is built and cached instead. A second path downloads the user's diaphragm list, keeps the
 * entry whose model equals Build.MODEL, remembers its position in preferences, reports it to the
 * server, stores it on the user info and posts UserInfoRefreshEvent. Network callbacks arrive
 * later, so every check reads whatever was last cached in AppE3D.deviceId, preferences or the two
 * static model lists.
 */
package com.e3d.e3dplayer.authdevice;

import android.os.Build;
import android.text.TextUtils;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.bean.E3DAuthDeviceInfoBean;
import com.e3d.e3dplayer.bean.EmptyBean;
import com.e3d.e3dplayer.bean.PermitModelBean;
import com.e3d.e3dplayer.bean.UserDiaphragmBean;
import com.e3d.e3dplayer.constant.E3DConstantUrl;
import com.e3d.e3dplayer.event.AuthDeviceIDRefreshEvent;
import com.e3d.e3dplayer.event.UserInfoRefreshEvent;
import com.e3d.e3dplayer.http.model.HttpData;
import com.e3d.e3dplayer.user.UserBean;
import com.e3d.e3dplayer.user.UserUtils;
import com.hjq.http.EasyHttp;
import com.hjq.http.lifecycle.ApplicationLifecycle;
import com.hjq.http.listener.OnHttpListener;
import com.hjq.http.request.PostRequest;
import com.pelvevik.base.utitls.JsonUtil;
import com.pelvevik.base.utitls.SPUtils;
import com.ixlavio.qasload.IDeviceSn;
import com.ixlavio.qasload.QasDeviceSnUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class AuthDeviceUtils {

    /**
     * The same pattern writes the trial expiry and parses it back, so both sides must stay in
     * step; both use the default locale and the device clock's time zone.
     */
    private static final String EXPIRE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Returns epoch milliseconds, or 0 for empty, unparsable or null-parsed text; since 0 lies in
     * the past, isPermitDeviceId treats an unreadable expiry as expired.
     */
    private static long parseTime(String expireTime) {
        if (TextUtils.isEmpty(expireTime)) {
            return 0L;
        }
        try {
            final SimpleDateFormat sdf = new SimpleDateFormat(EXPIRE_TIME_FORMAT, Locale.getDefault());
            final Date parse = sdf.parse(expireTime);
            return parse == null ? 0L : parse.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Flag set once any serial lookup has finished, even with an empty result; this lets "looked
     * up, nothing found" be told apart from "not looked up yet".
     */
    public static final String SP_DEVICE_SERIAL_RESOLVED = "DEVICE_SERIAL_RESOLVED";
    /**
     * Last non-empty serial, kept so the ID survives a restart where the lookup returns nothing.
     */
    public static final String SP_DEVICE_SERIAL_ID = "DEVICE_SERIAL_ID";

    /**
     * Prefers the in-memory AppE3D.deviceId and falls back to the stored serial; the result is ""
     * when neither exists.
     */
    public static String getCachedDeviceId() {
        String cached = AppE3D.deviceId;
        return TextUtils.isEmpty(cached) ? (String) SPUtils.get(AppE3D.getInstance(), SP_DEVICE_SERIAL_ID, "") : cached;
    }

    public static boolean hasDeviceId() {
        return !TextUtils.isEmpty(getCachedDeviceId());
    }

    /**
     * Unlike hasDeviceId, this can be true while no ID exists, because the stored flag is written
     * even for an empty lookup result.
     */
    public static boolean isDeviceIdResolved() {
        if (!TextUtils.isEmpty(AppE3D.deviceId)) {
            return true;
        }
        return (Boolean) SPUtils.get(AppE3D.getInstance(), SP_DEVICE_SERIAL_RESOLVED, false);
    }

    /**
     * The flag is written before the emptiness test, so a failed lookup still counts as resolved;
     * the stored ID is only overwritten by a non-empty value, so an empty result keeps the earlier
     * one.
     */
    public static void onDeviceIdResolved(String deviceId) {
        SPUtils.put(AppE3D.getInstance(), SP_DEVICE_SERIAL_RESOLVED, true);
        if (!TextUtils.isEmpty(deviceId)) {
            SPUtils.put(AppE3D.getInstance(), SP_DEVICE_SERIAL_ID, deviceId);
        }
    }


    //是否进入设备认证页面
    public static boolean shouldGoDeviceIdAuth() {
        // The auth page is shown only on an ID-whitelisted model that has an ID and is not
        // currently authorized; with no ID at all it is skipped.
        return isPermitDeviceIdModel() && hasDeviceId() && !isPermitDeviceId();
    }

    //刷新本机设备授权状态
    public static void refreshAuthDeviceId() {
        // Runs only on models in permitDeviceIDModels; on other models the cached record is never
        // refreshed.
        if (!isPermitDeviceIdModel()) {
            return;
        }
        // The serial arrives in a callback, so the cache and event update happen after this method
        // has returned.
        QasDeviceSnUtils.getDeviceSerial(AppE3D.getInstance(), new IDeviceSn() {
            @Override
            public void onResult(final String deviceSn) {
                //如果获取到了设备id，记录下来，以免重启后无法获取
                AuthDeviceUtils.onDeviceIdResolved(deviceSn);
                if (TextUtils.isEmpty(deviceSn)) {
                    return;
                }
                // If nothing is cached, this call creates and persists the three-day trial, so the
                // first refresh also starts the trial clock.
                E3DAuthDeviceInfoBean authDeviceIdInfo = AuthDeviceUtils.getAuthDeviceIdInfo();
                //本地试用授权信息时，附带其过期时间
                String expireTimeStr = authDeviceIdInfo.isLocal() ? authDeviceIdInfo.getExpireTime() : "";
                // deviceType is always sent as 0, and the manufacturer and model go with the
                // serial.
                Map<String, Object> map = new HashMap<>();
                map.put("deviceId", deviceSn);
                map.put("deviceType", 0);
                map.put("expireTime", expireTimeStr);
                map.put("deviceName", android.os.Build.MANUFACTURER);
                map.put("deviceModel", android.os.Build.MODEL);
                // The request is tied to the application lifecycle rather than a screen, so
                // leaving a page does not drop the reply.
                EasyHttp.post(ApplicationLifecycle.getInstance())
                        .api(E3DConstantUrl.AUTHDEVICE_INFO_URL)
                        .json(JsonUtil.obj2json(map))
                        .request(new OnHttpListener<HttpData<E3DAuthDeviceInfoBean>>() {
                            @Override
                            public void onHttpSuccess(HttpData<E3DAuthDeviceInfoBean> result) {
                                // Code 0 replaces the cached record with the server's and notifies
                                // listeners. Code 20010 empties the cache, so the next
                                // getAuthDeviceIdInfo builds a fresh trial. Other codes and
                                // failures leave the cache untouched.
                                if (result.getCode() == 0) {
                                    //成功
                                    E3DAuthDeviceInfoBean authInfo = result.getData();
                                    SPUtils.put(AppE3D.getInstance(), SP_AUTHDEVICEINFO_KEY, JsonUtil.obj2json(authInfo));
                                    EventBus.getDefault().post(new AuthDeviceIDRefreshEvent(authInfo));
                                } else if (result.getCode() == 20010) {
                                    //设备信息异常
                                    SPUtils.put(AppE3D.getInstance(), SP_AUTHDEVICEINFO_KEY, "");
                                }
                            }

                            @Override
                            public void onHttpFail(Throwable throwable) {

                            }
                        });
            }
        });
    }


    /**
     * Holds the JSON of an E3DAuthDeviceInfoBean, either from the server or the local trial.
     */
    public static final String SP_AUTHDEVICEINFO_KEY = "AUTHDEVICEINFO_KEY";

    /**
     * Does not return null: a missing or unparsable record is replaced by a newly persisted trial,
     * so callers on any model may trigger that write.
     */
    public static E3DAuthDeviceInfoBean getAuthDeviceIdInfo() {

        final String authdevice = (String) SPUtils.get(AppE3D.getInstance(), SP_AUTHDEVICEINFO_KEY, "");
        E3DAuthDeviceInfoBean authInfo = null;
        if (!TextUtils.isEmpty(authdevice)) {
            try {
                authInfo = JsonUtil.json2pojo(authdevice, E3DAuthDeviceInfoBean.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (authInfo == null) {
            authInfo = setShiYongDeviceId3Days();
        }
        return authInfo;
    }

    /**
     * 设置试用3天
     */
    private static E3DAuthDeviceInfoBean setShiYongDeviceId3Days() {

        // The local flag makes refreshAuthDeviceId send this expiry to the server; expireType 1
        // makes isPermitDeviceId compare the time.
        E3DAuthDeviceInfoBean authInfo = new E3DAuthDeviceInfoBean();
        authInfo.setLocal(true);
        authInfo.setExpireType(1);
        Calendar c = Calendar.getInstance();
        // Adds three calendar days at the current clock time; for example, a trial created at
        // 10:00 expires at 10:00 three days later.
        c.add(Calendar.DATE, 3);
        final SimpleDateFormat sdf = new SimpleDateFormat(EXPIRE_TIME_FORMAT, Locale.getDefault());
        final String newExpireTime = sdf.format(c.getTime());
        authInfo.setExpireTime(newExpireTime);

        //缓存起来
        SPUtils.put(AppE3D.getInstance(), SP_AUTHDEVICEINFO_KEY, JsonUtil.obj2json(authInfo));
        return authInfo;
    }


    /**
     * 是否是生效状态的，设备id
     */
    public static boolean isPermitDeviceId() {
        //判断型号
        boolean permitModel = isPermitDeviceIdModel();
        if (!permitModel) {
            return false;
        }
        //如果已经resolve过id，但当前已经没有了id，返回false
        final boolean deviceIdResolved = isDeviceIdResolved();
        // After a completed lookup that left no ID, access is refused even if a valid record is
        // cached.
        if (deviceIdResolved && !hasDeviceId()) {
            return false;
        }
        //waitingForResolveId就放过，是否要考虑id不变？
        E3DAuthDeviceInfoBean authDeviceId = getAuthDeviceIdInfo();
        if (authDeviceId == null) {
            return false;
        }
        //永久有效返回true
        if (authDeviceId.getExpireType() == 0) {
            return true;
        }
        //有过期时间，则判断是否过期
        if (authDeviceId.getExpireType() == 1) {
            // Type 0 is permanent and type 1 is compared with now; any other type falls through to
            // false. An expiry equal to now, or one that parses to 0, counts as expired.
            long l = parseTime(authDeviceId.getExpireTime());
            long now = System.currentTimeMillis();
            if (l > now) {
                return true;
            }
        }
        return false;
    }


    /**
     * A fixed list that no server call updates, unlike permitModels.
     */
    private static List<String> permitDeviceIDModels = new ArrayList<>(Arrays.asList(
            "F11-25-1", "G1096D", "JKW_N12"));

    //按设备型号判断
    public static boolean isPermitDeviceIdModel() {
        // Exact, case-sensitive match on Build.MODEL.
        String Model = android.os.Build.MODEL;
        if (permitDeviceIDModels.contains(Model)) {
            return true;
        }
        return false;
    }


    /**
     * Default whitelist used until refreshPermitModel succeeds; it is only held in memory, so a
     * restart returns to these two entries.
     */
    private static List<String> permitModels = new ArrayList<>(Arrays.asList("Z9101", "CP3NV1"));

    /**
     * Sends an empty JSON body. On code 0 with non-null data the list is cleared and refilled with
     * the server's models, so an empty server list leaves no model permitted; other replies keep
     * the current list.
     */
    public static void refreshPermitModel() {
        Map<String, Object> map = new HashMap<>();
        EasyHttp.post(ApplicationLifecycle.getInstance())
                .api(E3DConstantUrl.GETPERMITMODEL_URL)
                .json(JsonUtil.obj2json(map))
                .request(new OnHttpListener<HttpData<List<PermitModelBean>>>() {
                    @Override
                    public void onHttpSuccess(HttpData<List<PermitModelBean>> result) {

                        if (result.getCode() == 0) {
                            //成功
                            List<PermitModelBean> data = result.getData();
                            if (data != null) {
                                permitModels.clear();
                                for (PermitModelBean bean : data) {
                                    permitModels.add(bean.getDeviceModel());
                                }
                            }
                        }

                    }

                    @Override
                    public void onHttpFail(Throwable throwable) {

                    }
                });
    }

    //按设备型号判断
    public static boolean isPermitModel() {
        String Model = android.os.Build.MODEL;
        if (permitModels.contains(Model)) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing when logged out; on code 0 the list, possibly null, goes to saveDiaphragm,
     * which handles empty input.
     */
    public static void refreshDiaphragmList() {
        if (!UserUtils.isLogin()) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        EasyHttp.post(ApplicationLifecycle.getInstance())
                .api(E3DConstantUrl.GETUSERDIAPHRAGM_URL)
                .json(JsonUtil.obj2json(map))
                .request(new OnHttpListener<HttpData<List<UserDiaphragmBean>>>() {
                    @Override
                    public void onHttpSuccess(HttpData<List<UserDiaphragmBean>> result) {
                        if (result.getCode() == 0) {
                            List<UserDiaphragmBean> userDiaphragmBeanList = result.getData();
                            if (result.getCode() == 0) {
                                //更新光阑列表,并初始化光阑
                                AuthDeviceUtils.saveDiaphragm(userDiaphragmBeanList);
                            }
                        }
                    }

                    @Override
                    public void onHttpFail(Throwable throwable) {

                    }
                });
    }

    //使用光阑
    public static void useDiaphragm(UserDiaphragmBean userDiaphragmBean) {
        // Reports the chosen diaphragm to the server and ignores the reply; it sends the in-memory
        // AppE3D.deviceId, not the stored serial from getCachedDeviceId.
        if (!UserUtils.isLogin()) {
            return;
        }
        UserBean userInfo = UserUtils.getUserInfo();
        String userId = userInfo.getUserId();
        Map<String, Object> map = new HashMap<>();
        map.put("userId", userId);
        map.put("diaphragmId", userDiaphragmBean.getDiaphragmId());
        map.put("deviceId", AppE3D.deviceId);
        map.put("deviceName", android.os.Build.MANUFACTURER);
        map.put("deviceModel", android.os.Build.MODEL);
        EasyHttp.post(ApplicationLifecycle.getInstance())
                .api(E3DConstantUrl.USEDIAPHRAGM_URL)
                .json(JsonUtil.obj2json(map))
                .request(new OnHttpListener<HttpData<EmptyBean>>() {
                    @Override
                    public void onHttpSuccess(HttpData<EmptyBean> result) {
                    }

                    @Override
                    public void onHttpFail(Throwable throwable) {
                    }
                });
    }

    /**
     * An empty or null list clears the selection and the list on the user, but leaves the stored
     * index as it is.
     */
    private static void saveDiaphragm(List<UserDiaphragmBean> userDiaphragmBeanList) {
        UserBean userInfo = UserUtils.getUserInfo();
        if (userDiaphragmBeanList == null || userDiaphragmBeanList.size() == 0) {
            //光阑为空
            userInfo.setUserDiaphragmBean(null);
            userInfo.setUserDiaphragmBeanList(new ArrayList<>());
            UserUtils.setUserInfo(userInfo);
            EventBus.getDefault().post(new UserInfoRefreshEvent());
            return;
        }
        //更新光阑
        userInfo.setUserDiaphragmBeanList(userDiaphragmBeanList);
        // Index -1 means nothing is chosen, so the first entry whose model equals Build.MODEL is
        // adopted. For example, with entries for another model at 0 and this model at 1, index 1
        // is stored and reported.
        int diaphragmIndex = (int) SPUtils.get(AppE3D.getInstance(), SP_USER_DIAPHRAGM_INDEX, -1);
        if (diaphragmIndex == -1) {
            //本机没有指定光阑时，采用匹配方案
            String model = android.os.Build.MODEL;
            boolean found = false;
            for (int i = 0; i < userDiaphragmBeanList.size(); i++) {
                UserDiaphragmBean bean = userDiaphragmBeanList.get(i);
                if (model.equals(bean.getDeviceModel())) {
                    //找到了匹配型号，使用该光阑
                    userInfo.setUserDiaphragmBean(bean);
                    useDiaphragm(bean);
                    SPUtils.put(AppE3D.getInstance(), SP_USER_DIAPHRAGM_INDEX, i);
                    found = true;
                    break;
                }
            }
            if (!found) {
                //没有匹配型号，清空选择
                userInfo.setUserDiaphragmBean(null);
                SPUtils.put(AppE3D.getInstance(), SP_USER_DIAPHRAGM_INDEX, -1);
            }
        } else {
            //本机已指定光阑时，校验一组
            if (diaphragmIndex < userDiaphragmBeanList.size()) {
                String model = android.os.Build.MODEL;
                UserDiaphragmBean userDiaphragmBean = userDiaphragmBeanList.get(diaphragmIndex);
                if (model.equals(userDiaphragmBean.getDeviceModel())) {
                    //合法
                    useDiaphragm(userDiaphragmBean);
                    userInfo.setUserDiaphragmBean(userDiaphragmBean);
                } else {
                    //不合法，该机型光阑已改变为其他机型，清空选择
                    userInfo.setUserDiaphragmBean(null);
                    SPUtils.put(AppE3D.getInstance(), SP_USER_DIAPHRAGM_INDEX, -1);
                }
            } else {
                //不合法
                userInfo.setUserDiaphragmBean(null);
                SPUtils.put(AppE3D.getInstance(), SP_USER_DIAPHRAGM_INDEX, -1);
            }
        }

        // Every non-empty path ends here, saving the user and notifying listeners once.
        UserUtils.setUserInfo(userInfo);
        EventBus.getDefault().post(new UserInfoRefreshEvent());

    }


    /**
     * Position in the server's diaphragm list, not an ID, so a reordered list is caught only by
     * the model comparison.
     */
    public static final String SP_USER_DIAPHRAGM_INDEX = "UserDiaphragmIndex";

    //0：无可选光阑，1：已选光阑，2：有可选光阑未选择
    public static int getAuthDiaphragmStatus() {
        // A null user counts as having no diaphragms; status 1 depends only on a selection
        // existing, not on its model.
        UserBean userInfo = UserUtils.getUserInfo();
        if (userInfo == null) {
            return 0;
        }
        List<UserDiaphragmBean> userDiaphragmBeanList = userInfo.getUserDiaphragmBeanList();
        if (userDiaphragmBeanList == null || userDiaphragmBeanList.size() == 0) {

            return 0;
        }
        UserDiaphragmBean userDiaphragmBean = userInfo.getUserDiaphragmBean();
        if (userDiaphragmBean != null) {
            return 1;
        }
        return 2;
    }


    /**
     * @return 是否更新成功
     */
    public static boolean updateDiaphragm(int index) {
        // The index must be non-negative, because only the upper bound is checked. An empty list
        // or an out-of-range index clears the selection and returns false. A model mismatch
        // returns false and changes nothing.
        UserBean userInfo = UserUtils.getUserInfo();

        List<UserDiaphragmBean> userDiaphragmBeanList = userInfo.getUserDiaphragmBeanList();
        if (userDiaphragmBeanList == null || userDiaphragmBeanList.size() == 0) {
            //光阑为空,清空已选
            userInfo.setUserDiaphragmBean(null);
            UserUtils.setUserInfo(userInfo);
            SPUtils.put(AppE3D.getInstance(), SP_USER_DIAPHRAGM_INDEX, -1);
            //刷新
            EventBus.getDefault().post(new UserInfoRefreshEvent());
            return false;
        }

        if (index >= userDiaphragmBeanList.size()) {
            //光阑改变,清空已选
            SPUtils.put(AppE3D.getInstance(), SP_USER_DIAPHRAGM_INDEX, -1);
            userInfo.setUserDiaphragmBean(null);
            UserUtils.setUserInfo(userInfo);
            EventBus.getDefault().post(new UserInfoRefreshEvent());
            return false;
        }

        UserDiaphragmBean userDiaphragmBean = userDiaphragmBeanList.get(index);
        String model = android.os.Build.MODEL;
        if (model.equals(userDiaphragmBean.getDeviceModel())) {
            //合法
            userInfo.setUserDiaphragmBean(userDiaphragmBean);
            useDiaphragm(userDiaphragmBean);
            SPUtils.put(AppE3D.getInstance(), SP_USER_DIAPHRAGM_INDEX, index);
            UserUtils.setUserInfo(userInfo);
            EventBus.getDefault().post(new UserInfoRefreshEvent());
            return true;
        }

        return false;
    }


    /*
        设备母版账号，具备特权
     */
    public static boolean isPermitAccount() {
        // Returns the server-supplied getWithoutAuth flag of the logged-in user, which grants
        // access on any device.
        if (!UserUtils.isLogin()) {
            return false;
        }
        UserBean userInfo = UserUtils.getUserInfo();
        if (userInfo == null) {
            return false;
        }
        return userInfo.getWithoutAuth();
    }


    public static boolean isPermit() {
        // Short-circuits in this order, so on ID-whitelisted models isPermitDeviceId runs first
        // and may create the trial record. For example, an expired trial on a model listed in
        // permitModels still yields true.
        return isPermitDeviceId()
                || isPermitModel()
                || isPermitAccount()
                || isDubug()
                ;
    }

    public static boolean isDubug() {
        // The debug bypass is fixed off, so only the other three checks can grant access.
        return false;
    }


}
