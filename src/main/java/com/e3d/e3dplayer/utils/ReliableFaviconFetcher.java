/*
 * Finds an icon URL for a web page and reports it through FaviconCallback. fetchFavicon loads the
 * page in an off-screen WebView on the main thread. When loading finishes, a script reads the
 * first icon link or social image tag. If that finds nothing, the URL is invalid, or 4 seconds
 * pass first, checkFallbackPaths sends HEAD requests on a worker thread to well-known icon paths
 * and then to the Google favicon service. The fallbackStarted flag keeps the fallback from
 * starting twice, and cleanup cancels pending timeouts and destroys the WebView.
 */
package com.e3d.e3dplayer.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.e3d.e3dplayer.AppE3D;
import com.pelvevik.base.utitls.LogUtil;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class ReliableFaviconFetcher {
    private static final String TAG = "FaviconFetcher";
    private final Context context;
    /**
     * Created and destroyed only on the main thread; null before a fetch and after cleanup.
     */
    private WebView webView;
    /**
     * Main-looper handler that carries the WebView setup, the timeout and result delivery. cleanup
     * empties it, which is how a finished fetch cancels its timeout.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // 回调接口
    public interface FaviconCallback {
        void onFaviconFound(String faviconUrl);
        void onFaviconNotFound();
    }

    private final FaviconCallback callback;

    // 备用路径查找是否已开始（仅在主线程读写）
    private boolean fallbackStarted = false;

    public ReliableFaviconFetcher(Context context, FaviconCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
       * 清理URL，确保格式正确
     */
    private String sanitizeUrl(String rawUrl) {
        // Null or empty input gives null, which fetchFavicon turns into a not-found result.
        if (rawUrl == null || rawUrl.isEmpty()) {
            return null;
        }

        // 移除锚点和查询参数
        String cleanUrl = rawUrl.split("#")[0].split("\\?")[0];

        // 确保有协议头
        if (!cleanUrl.startsWith("http://") && !cleanUrl.startsWith("https://")) {
            cleanUrl = "https://" + cleanUrl;
        }

        // 验证URL格式
        try {
            // Only checks that the string parses; no network access happens here.
            new URL(cleanUrl);
            return cleanUrl;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
       * 主入口：启动图标获取流程
     */
    public void fetchFavicon(String inputUrl) {
        // 清理并验证URL
        final String urlNew = sanitizeUrl(inputUrl);

        // All WebView work runs on the main thread through this post.
        handler.post(() -> {
            // Reset for each fetch so that a previous fetch's fallback does not block this one.
            fallbackStarted = false;
            try {
                // For a null URL this throws, so the catch below reports not found through
                // checkFallbackPaths(null) without creating a WebView.
                new URL(urlNew);

                webView = new WebView(context);
                WebSettings settings = webView.getSettings();
                // JavaScript must be enabled for the extraction script in extractFaviconUrl to
                // run.
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // 页面加载完成后提取图标URL
                        extractFaviconUrl(view);
                    }
                });

                // 加载清理后的URL
                webView.loadUrl(urlNew);

            } catch (Exception e) {
                checkFallbackPaths(urlNew);
            }
        });

        // 设置超时
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs only if cleanup has not removed it, and returns at once when a fallback is
                // already running. It probes from the sanitized input URL, not the URL reached
                // after redirects.
                checkFallbackPaths(urlNew);
            }
        }, 4000); // 4秒超时
    }

    /**
       * 从页面中提取图标URL
     */
    private void extractFaviconUrl(WebView view) {
        // Looks for the first link whose rel contains icon, then an og:image meta tag, then a
        // twitter:image tag; the rel*=icon selector already matches shortcut icon.
        String js = "(function() {" +
                "var links = document.querySelectorAll('link[rel*=\"icon\"], link[rel=\"shortcut icon\"]');" +
                "if (links.length > 0) {" +
                "  var icon = links[0];" +
                "  return icon.href;" +
                "}" +
                "var ogImage = document.querySelector('meta[property=\"og:image\"]');" +
                "if (ogImage) return ogImage.content;" +
                "var twitterImage = document.querySelector('meta[name=\"twitter:image\"]');" +
                "if (twitterImage) return twitterImage.content;" +
                "return null;" +
                "})();";

        // evaluateJavascript delivers the result as JSON on the main thread: a found string
        // arrives wrapped in quotes, and a missing value as the text null.
        view.evaluateJavascript(js, result -> {
            // Once the fallback has begun, after a timeout or an earlier failure, a late script
            // result is ignored.
            if (fallbackStarted) {
                return;
            }
            if (result != null && !result.equals("null")) {
                // 清理并处理返回的URL
                String faviconUrl = result.replaceAll("^\"|\"$", "");
                String absoluteUrl = makeAbsoluteUrl(view.getUrl(), faviconUrl);
                callback.onFaviconFound(absoluteUrl);
                cleanup();
            } else {
                // Uses the loaded page's URL, so the fallback probes follow any redirect the
                // WebView took.
                checkFallbackPaths(view.getUrl());
            }
        });
    }

    private void checkFallbackPaths() {
        // Passes null, and so gives a not-found result, when no WebView exists.
        checkFallbackPaths(webView != null ? webView.getUrl() : null);
    }
    /**
       * 检查常见图标路径
     */
    private static final Set<String> FALLBACK_PATHS = new HashSet<String>() {{
        // HashSet does not keep insertion order, so the paths are not probed in the order they are
        // added here.
        add("/favicon.ico");
        add("/apple-touch-icon.png");
        add("/favicon.png");
        add("/logo.png");
    }};

    /**
     * 检查备用路径
     */
    private void checkFallbackPaths(final String currentUrl) {
        // Every shown caller runs on the main thread, where the flag is checked and set, so only
        // the first trigger goes on.
        if (fallbackStarted) {
            return;
        }
        fallbackStarted = true;
        if (currentUrl == null) {
            callback.onFaviconNotFound();
            cleanup();
            return;
        }

        // HEAD requests block, so they run on a new thread; each probe can take up to 3 seconds to
        // connect plus 3 to read.
        new Thread(() -> {
            try {
                URL urlObj = new URL(currentUrl);
                 String baseUrl = urlObj.getProtocol() + "://" + urlObj.getHost();

                // 检查每个备用路径
                for (String path : FALLBACK_PATHS) {
                    String faviconUrl = baseUrl + path;
                    if (isUrlAccessible(faviconUrl)) {
                        // 回调与清理放在同一消息中，避免清理时移除尚未执行的回调
                        handler.post(() -> {
                            callback.onFaviconFound(faviconUrl);
                            cleanup();
                        });
                        return;
                    }
                }

                // 尝试使用Google的favicon服务
                String host = urlObj.getHost();
                // Last attempt before giving up: the Google favicon service is queried for the
                // bare host.
                String googleUrl = "https://www.google.com/s2/favicons?domain=" + host;
                if (isUrlAccessible(googleUrl)) {
                    handler.post(() -> {
                        callback.onFaviconFound(googleUrl);
                        cleanup();
                    });
                    return;
                }

                // 所有尝试都失败
                handler.post(() -> {
                    callback.onFaviconNotFound();
                    cleanup();
                });

            } catch (Exception e) {
                // A URL that cannot be parsed on this thread also ends as not found.
                handler.post(() -> {
                    callback.onFaviconNotFound();
                    cleanup();
                });
            }
        }).start();
    }

    /**
       * 检查URL是否可访问（返回200状态码）
     */
    public boolean isUrlAccessible(String urlString) {
        // Blocking call. Only a 200 response counts, and any exception such as a bad URL, a
        // timeout or no network gives false.
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // HEAD asks for the status without downloading the body.
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);

            int responseCode = connection.getResponseCode();
            connection.disconnect();

            return responseCode == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks a known candidate icon URL first and reports it directly when it answers 200;
     * otherwise it starts the full fetch for the page link. fetchFavicon does its WebView work
     * through handler posts, so it can be started from this worker thread.
     */
    public void threedCheckUrlAccessible(String link,String urlString) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(urlString);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("HEAD");
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(3000);

                    int responseCode = connection.getResponseCode();
                    connection.disconnect();

                    if(responseCode == HttpURLConnection.HTTP_OK){
                        handler.post(()->{
                            callback.onFaviconFound(urlString);
                            cleanup();
                        });
                    }
                    else {
                        fetchFavicon(link);
                    }
                } catch (Exception e) {
                    fetchFavicon(link);
                }
            }
        }).start();
    }

    /**
       * 将相对URL转换为绝对URL
     */
    private String makeAbsoluteUrl(String baseUrl, String relativeUrl) {
        if (relativeUrl == null) return null;

        try {
            // Absolute http and https URLs pass through unchanged. Protocol-relative ones such as
            // //cdn.example.com/i.png get https: added. Anything else is resolved against the page
            // URL, and the input is returned unchanged if that fails.
            if (relativeUrl.startsWith("http")) {
                return relativeUrl;
            }

            if (relativeUrl.startsWith("//")) {
                return "https:" + relativeUrl;
            }

            URL base = new URL(baseUrl);
            URL absolute = new URL(base, relativeUrl);
            return absolute.toString();

        } catch (Exception e) {
            return relativeUrl;
        }
    }


    /**
       * 清理资源
     */
    private void cleanup() {
        LogUtil.e( "web 获取图片异常: ==========: cleanup:");
        // Clears every pending message on this fetcher's handler, including the 4-second timeout,
        // so no second result follows.
        handler.removeCallbacksAndMessages(null);

        // The WebView teardown goes through the app's main handler rather than handler, so the
        // removal above cannot cancel it.
        AppE3D.mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // 在主线程中执行清理
                if (webView != null) {
                    webView.stopLoading();
                    webView.destroy();
                    webView = null;
                }
            }
        });
    }

}
