/*
 * Shows either the user agreement or the privacy policy in a WebView, taking the URL for the app
 * language from E3DProtocolUrl constants. The intent extra "type" chooses which document to show
 * and which title to display. Links open inside the same WebView, and the back icon closes the
 * screen.
 */
package com.e3d.e3dplayer.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.e3d.e3dplayer.R;
import com.e3d.e3dplayer.databinding.ActivityWebBinding;
import com.e3d.e3dplayer.utils.LanguageUtils;
import com.pelvevik.base.base.BaseActivity;
import com.pelvevik.base.bus.EventModel;
import com.pelvevik.base.utitls.LogUtil;
import com.ssv.e3dplayer.constant.E3DProtocolUrl;

/**
 * @desction: 隐私协议
 */
public class ProtocolWebActivity extends BaseActivity<ActivityWebBinding> {
    private String url = "";

    @Override
    protected void initView() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Type 1 selects the *_AGREEMENT_URL set; any other value, including a missing extra (0),
        // selects the *_PRIVACY_URL set.
        int type = getIntent().getIntExtra("type", 0);
        String language = LanguageUtils.getLanguage();
        LogUtil.e("alex============language:" + language);
        if (type == 1) {
            binding.tvTitle.setText(getResources().getString(R.string.user_agreement));
            // Default for a language not listed in the switch; the CN case sets the same value.
            url = E3DProtocolUrl.ZH_AGREEMENT_URL;

            // Only CN, EN, TC, KR and JA are matched; a null language would make this String
            // switch throw NullPointerException.
            switch (language) {
                case "CN":
                    url = E3DProtocolUrl.ZH_AGREEMENT_URL;
                    break;
                case "EN":
                    url = E3DProtocolUrl.EN_AGREEMENT_URL;
                    break;
                case "TC":
                    url = E3DProtocolUrl.TC_AGREEMENT_URL;
                    break;
                case "KR":
                    url = E3DProtocolUrl.KR_AGREEMENT_URL;
                    break;
                case "JA":
                    url = E3DProtocolUrl.JA_AGREEMENT_URL;
                    break;
            }
        } else {
            binding.tvTitle.setText(getResources().getString(R.string.privacy_policy));
            // Same fallback as the agreement branch, but using the privacy URL set.
            url = E3DProtocolUrl.ZH_PRIVACY_URL;
            switch (language) {
                case "CN":
                    url = E3DProtocolUrl.ZH_PRIVACY_URL;
                    break;
                case "EN":
                    url = E3DProtocolUrl.EN_PRIVACY_URL;
                    break;
                case "TC":
                    url = E3DProtocolUrl.TC_PRIVACY_URL;
                    break;
                case "KR":
                    url = E3DProtocolUrl.KR_PRIVACY_URL;
                    break;
                case "JA":
                    url = E3DProtocolUrl.JA_PRIVACY_URL;
                    break;
            }
        }
        LogUtil.e("alex=======url===" + url);
        binding.webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        binding.webview.getSettings().setJavaScriptEnabled(true);
        binding.webview.getSettings().setSupportZoom(true);
        // Built-in zoom controls are turned on here, in addition to gesture zoom.
        binding.webview.getSettings().setBuiltInZoomControls(true);
        binding.webview.getSettings().setUseWideViewPort(true);
        binding.webview.getSettings().setLoadWithOverviewMode(true);
        binding.webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);//不启用缓存
        binding.webview.getSettings().setDomStorageEnabled(true);

        binding.webview.loadUrl(url);
        binding.webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in place, and returning true stops the WebView from also
                // handling it by default.
                view.loadUrl(url);
                return true;
            }
        });
        ((ImageView) findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onEventBus(EventModel eventModel) {

    }


}
