/*
 * Opens the IM hub after making sure the user is logged in and an IM session exists. open first
 * asks for notification permission, sends logged-out users to the login page, and opens the hub
 * directly if the IM client already has a uid and the stored token has not expired. Otherwise it
 * fetches an IM token from the host server, connects a session with it, and then opens the hub.
 * The tab argument picks the hub's starting tab: 0 from open and 1 from openLive.
 */
package com.e3d.e3dplayer.im;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.constant.E3DConstantUrl;
import com.e3d.e3dplayer.http.model.HttpData;
import com.e3d.e3dplayer.user.UserUtils;
import com.bellemex.im.ImSdk;
import com.bellemex.im.session.ImSessionStore;
import com.hjq.http.EasyHttp;
import com.hjq.http.lifecycle.ApplicationLifecycle;
import com.hjq.http.listener.OnHttpListener;

/**
 * IM 启动入口:确认已登录,必要时从宿主服务取 im-token 并经
 * {@code ImIntegration.connectWithSession} 建立 IM 会话,再打开 {@link ImHubActivity}。
 */
public final class ImEntryLauncher {

    private static final int REQ_POST_NOTIFICATIONS = 20260710;

    private ImEntryLauncher() {
    }

    public static void open(Activity host) {
        open(host, 0);
    }

    public static void openLive(Activity host) {
        open(host, 1);
    }

    private static void open(Activity host, int tab) {
        // The permission request runs before the login check, so it is shown even when the user is
        // then sent to log in.
        requestNotificationPermission(host);
        if (!UserUtils.isLogin()) {
            UserUtils.goLoginPage();
            return;
        }

        // All three conditions must hold to skip the network round trip; if any fails, a fresh
        // token is fetched.
        if (ImSdk.isInitialized() && ImSdk.client().selfUid() != null && !ImSessionStore.isTokenExpired(host)) {
            go(host, tab);
            return;
        }

        EasyHttp.post(ApplicationLifecycle.getInstance())
                .api(E3DConstantUrl.IM_TOKEN_URL)
                .request(new OnHttpListener<HttpData<ImTokenData>>() {
                    @Override
                    public void onHttpSuccess(HttpData<ImTokenData> result) {
                        ImTokenData d = result != null ? result.getData() : null;
                        // A token and a uid are both required; the websocket URL is passed on
                        // unchecked.
                        if (result == null || result.getCode() != 0 || d == null
                                || TextUtils.isEmpty(d.getImToken()) || TextUtils.isEmpty(d.getUid())) {
                            Toast.makeText(host, "IM 暂不可用", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The session connect is called before the hub activity is launched.
                        ImIntegration.connectWithSession((AppE3D) host.getApplication(),
                                d.getUid(), d.getImToken(), d.getWsUrl());
                        go(host,tab);
                    }

                    @Override
                    public void onHttpFail(Throwable throwable) {
                        Toast.makeText(host, "IM 暂不可用", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private static void requestNotificationPermission(Activity host) {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33; below that level the
        // request is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (ContextCompat.checkSelfPermission(host, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(host,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_POST_NOTIFICATIONS);
        }
    }

    private static void go(Activity host, int tab) {
        host.startActivity(ImHubActivity.intent(host, tab));
    }
}
