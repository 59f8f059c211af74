package com.e3d.e3dplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.e3d.e3dplayer.authdevice.AuthDeviceUtils;
import com.e3d.e3dplayer.event.Init2to3Event;
import com.e3d.e3dplayer.event.LoginTokenErrorEvent;
import com.e3d.e3dplayer.greendao.utitls.DaoManager;
import com.e3d.e3dplayer.im.ImIntegration;
import com.e3d.e3dplayer.params.E3DParamsManage;
import com.e3d.e3dplayer.user.UserUtils;
import com.e3d.e3dplayer.utils.LanguageUtils;
import com.google.gson.Gson;
import com.hjq.http.EasyConfig;
import com.hjq.http.config.IRequestHandler;
import com.ixlavio.qasload.Qas3DEngineSDK;
import com.ixlavio.qasload.QasDeviceSnUtils;
import com.kongqw.network.monitor.NetworkMonitorManager;
import com.pelvevik.base.BaseApplication;
import com.pelvevik.base.utitls.LogUtil;
import com.pelvevik.base.utitls.SPUtils;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

import telviro.Realtime_2dto3d;

/**
 * The application: process-wide state read by the screens (engine and calibration status, device
 * id, 2D-to-3D backend) and the start-up wiring. What needs the user's consent (device serial, 3D
 * engine) runs in permissionInit, from onCreate once the privacy agreement is stored, or from the
 * agreement screen.
 */
public class AppE3D extends BaseApplication {

    private static AppE3D instance;
    public static Handler mMainThreadHandler;
    public static long mMainThreadId;

    // 3D engine and parameter status, written by E3DParamsManage
    public static boolean qascSDKInit;
    public static String sdkStatus;
    public static Qas3DEngineSDK.Qas3DEngine status;
    public static int qascStatusL;
    public static int qascStatusP;
    public static int paramStatusL;
    public static int paramStatusP;
    public static boolean isLoadQascL;
    public static boolean isLoadQascP;

    public static String deviceId = "";
    public static boolean isGoUnAuthDiaphragmActivity;

    // 2D-to-3D backend: "GPU", "NPU" or "QNN" (stored under SP "init2to3Type"), and the last init result
    public static String init2to3Type;
    public static String init2to3Status = "";

    public static AppE3D getInstance() {
        return instance;
    }

    public static AppE3D getApp() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mMainThreadId = Process.myTid();
        super.onCreate();
        LanguageUtils.initLanguage();
        DaoManager.getInstance().init(this);
        initHttp();
        if (UserUtils.isLogin()) {
            ImIntegration.ensureSdkReady(this);
        }
        NetworkMonitorManager.getInstance().init(this);
        init2to3Type = (String) SPUtils.get(this, "init2to3Type", "GPU");
        if ((Boolean) SPUtils.get(this, "isAgreedPrivicy", false)) {
            permissionInit();
        }
    }

    /**
     * The app backend's base address: system property "e3d.server", else the string resource
     * app_server_url (this machine).
     */
    public static String getServerUrl() {
        return System.getProperty("e3d.server", instance.getString(R.string.app_server_url));
    }

    private void initHttp() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    String token = UserUtils.getToken();
                    if (!TextUtils.isEmpty(token)) {
                        request = request.newBuilder().header("token", token).build();
                    }
                    return chain.proceed(request);
                })
                .build();
        Gson gson = new Gson();
        EasyConfig.with(client)
                .setServer(getServerUrl())
                .setHandler(new IRequestHandler() {
                    @Override
                    public Object requestSuccess(Response response, Type type) throws Exception {
                        // HTTP 401: the login token is no longer valid; the main screen asks the
                        // user to log in again.
                        if (response.code() == 401) {
                            EventBus.getDefault().post(new LoginTokenErrorEvent());
                            throw new IOException("login token expired");
                        }
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }
                        String body = response.body().string();
                        if (type == String.class) {
                            return body;
                        }
                        return gson.fromJson(body, type);
                    }

                    @Override
                    public Throwable requestFail(Throwable throwable) {
                        LogUtil.e("http fail: " + throwable);
                        return throwable;
                    }
                })
                .into();
    }

    /**
     * After the privacy agreement: reads the device serial and starts the 3D engine.
     */
    public static void permissionInit() {
        QasDeviceSnUtils.getDeviceSerial(instance, deviceSn -> {
            if (!TextUtils.isEmpty(deviceSn)) {
                deviceId = deviceSn;
            }
            AuthDeviceUtils.onDeviceIdResolved(deviceSn);
        });
        init3DSDk();
    }

    /**
     * Loads the display parameters and starts the 3D engine for the current orientation.
     */
    public static void init3DSDk() {
        boolean isLandscape = instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        E3DParamsManage.initParam(getInstance(), isLandscape);
        qascSDKInit = true;
    }

    /**
     * Starts the realtime 2D-to-3D converter on the backend named by init2to3Type.
     */
    public void init_2d_to_3d() {
        Realtime_2dto3d.TYPE type;
        if ("NPU".equals(init2to3Type)) {
            type = Realtime_2dto3d.TYPE.NNAPI;
        } else if ("QNN".equals(init2to3Type)) {
            type = Realtime_2dto3d.TYPE.QNN;
        } else {
            type = Realtime_2dto3d.TYPE.GPU;
        }
        boolean ok = Realtime_2dto3d.init_2d_to_3d(this, 1, type);
        init2to3Status = ok ? "OK" : "NOK";
        EventBus.getDefault().post(new Init2to3Event());
    }
}
