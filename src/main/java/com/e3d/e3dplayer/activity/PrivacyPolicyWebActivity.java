/*
 * Shows the user agreement in a WebView, chosen by app language, with two buttons. Agree stores
 * the consent flag, calls AppE3D.permissionInit, opens MainE3DActivity with the extra isReceiverIN
 * set to true, and closes this screen. Exit only closes this screen.
 */
package com.e3d.e3dplayer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.databinding.ActivityPrivacyPolicyWebBinding;
import com.e3d.e3dplayer.utils.LanguageUtils;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.utitls.LogUtil;
import com.pelvevik.base.utitls.SPUtils;
import com.ssv.e3dplayer.constant.E3DProtocolUrl;

/**
 * @desction: 隐私协议
 */
public class PrivacyPolicyWebActivity extends BaseActivity<ActivityPrivacyPolicyWebBinding> {
    private String url = "";

    @Override
    protected void initView() {

        binding.toAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is stored under this exact key, spelling included, so any code that
                // reads it must use the same string.
                SPUtils.put(PrivacyPolicyWebActivity.this, "isAgreedPrivicy", true);
                AppE3D.permissionInit();
                Intent intent = new Intent(PrivacyPolicyWebActivity.this, MainE3DActivity.class);
                // Passes the extra isReceiverIN set to true to MainE3DActivity.
                intent.putExtra("isReceiverIN", true);
                startActivity(intent);
                finish();
            }
        });
        binding.toExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        String language = LanguageUtils.getLanguage();
        LogUtil.e("alex============language:" + language);
        // Used when the language matches none of the cases below. Those five cases load local
        // asset pages instead of this constant.
        url = E3DProtocolUrl.ZH_AGREEMENT_URL;
        // A switch on a String throws NullPointerException if getLanguage returns null.
        switch (language) {
            case "CN":
                url = "file:///android_asset/html/e3dplayer_agreement_ZH.html";
                break;
            case "EN":
                url = "file:///android_asset/html/e3dplayer_agreement_EN.html";
                break;
            case "TC":
                url = "file:///android_asset/html/e3dplayer_agreement_TC.html";
                break;
            case "KR":
                url = "file:///android_asset/html/e3dplayer_agreement_KR.html";
                break;
            case "JA":
                url = "file:///android_asset/html/e3dplayer_agreement_JA.html";
                break;
        }
        LogUtil.e("alex=======url===" + url);
        binding.webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        binding.webview.getSettings().setJavaScriptEnabled(true);
        binding.webview.getSettings().setSupportZoom(true);
        // Zoom is allowed by gesture, but the on-screen zoom buttons are hidden.
        binding.webview.getSettings().setBuiltInZoomControls(false);
        binding.webview.getSettings().setUseWideViewPort(true);
        binding.webview.getSettings().setLoadWithOverviewMode(true);
        binding.webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);//不启用缓存
        binding.webview.getSettings().setDomStorageEnabled(true);

        binding.webview.loadUrl(url);
        binding.webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });


    }

    @Override
    protected void onEventBus(EventModel eventModel) {

    }


}
