/*
 * Renders this WebView's page into an externally supplied Surface rather than onto the screen, at
 * a reduced scale and throttled to one frame per 40 ms. In normal mode onDraw does the capture. In
 * fullscreen video mode, the inner chrome client puts the custom view over the window, and a
 * pre-draw listener captures that view's first child instead. Both paths share the same throttle,
 * scale, surface and update_flag. Whenever the mode, size or scale changes, the next captured
 * frame first reports the scaled capture size to the registered Surface_state_listener.
 */
package com.ixlavio.qas;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ixlavio.Shader.compute.Compute_mix_depth;

public class Surface_webview extends WebView {

    /**
     * 40,000,000 ns is 40 ms, so at most about 25 captures per second. onDraw and the fullscreen
     * listener share this limit through lastDrawTime.
     */
    private static final long FRAME_INTERVAL_NS = 40_000_000L;
    private long lastDrawTime = 0;

    /**
     * scrollL/scrollT follow the page scroll, and scrollL2/scrollT2 follow the fullscreen child's
     * scroll. Each pair is subtracted by translate so the visible region starts at the Surface
     * origin.
     */
    private int scrollL=0;
    private int scrollT=0;
    private int scrollL2=0;
    private int scrollT2=0;
    /**
     * When non-null, onDraw sends page content into this Surface and nothing to the view's own
     * canvas.
     */
    public Surface surfaceTexture = null;
    private WebSettings webSettings;
    private boolean is_full = false;
    /**
     * Set on any size, scale or mode change. The next captured frame calls the listener with the
     * new size and then clears the flag.
     */
    private boolean update_flag = true;
    private View mCustomView;
    private View draw_view;
    private Surface_state_listener surfaceStateListener = null;
    private Context context;
    /**
     * Used both as the canvas scale and for the reported size, so the two always agree.
     */
    private float surfaceCaptureScale = 0.5f;

    /**
     * Example: width 1080 at 0.5 gives 540. Width 1 at 0.25 rounds to 0, which max raises to 1.
     */
    private int getCaptureSize(int source) {
        return Math.max(1, Math.round(source * surfaceCaptureScale));
    }

    /**
     * A rejected call leaves lastDrawTime unchanged, so the interval is always measured from the
     * last frame actually drawn.
     */
    private boolean shouldDraw() {
        long now = System.nanoTime();
        if (now - lastDrawTime < FRAME_INTERVAL_NS) return false;
        lastDrawTime = now;
        return true;
    }

    public Surface_webview(Context context) {
        this(context, null);
    }

    public Surface_webview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // 1. 基础设置
        webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // 2. 关键：以兼容模式允许混合内容（如 https 页面加载 http 图片、媒体资源）
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // 3. 关键：启用 CookieManager
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, which is why this instance is passed.
        cookieManager.setAcceptThirdPartyCookies(this, true);

        // 4. 关键：启用缓存（网页可以缓存静态资源）
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // 5. 刷新 CookieManager
        cookieManager.flush();

        setWebChromeClient(new FullscreenChromeClient(context));
        // Flushing after every finished page persists cookies set during that load.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 确保 Cookie 被持久化
                CookieManager.getInstance().flush();
            }
        });
    }

    @Override
    public void loadUrl(String url) {

        // This is a substring test on the whole URL, so a match anywhere, including the query,
        // switches the user agent. The setting is never reset, so it stays for later loads in this
        // view.
        if (url.contains("bilibili") || url.contains("pandalive") || url.contains("iqiyi") || url.contains("youtube")) {
            webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/85.0.4183.102 Safari/537.36");
        }
        super.loadUrl(url);
    }


    @Override
    public void onDraw(Canvas canvas) {
        try {
            if (surfaceTexture == null) {
                super.onDraw(canvas);
                return;
            }

            // 全屏时由 preDraw 监听器负责绘制
            if (is_full) {
                return;
            }
            // A throttled frame draws nothing at all, not even to the view's own canvas.
            if(!shouldDraw()){
                return;
            }
            // The listener is told the new size before the first frame at that size is drawn.
            if (update_flag) {
                if (surfaceStateListener != null) {
                    surfaceStateListener.state_change(is_full, getCaptureSize(getWidth()), getCaptureSize(getHeight()));
                }
                update_flag = false;
            }
            // 使用硬件 Canvas，让 Surface 的 Buffer 直接管理 GPU 数据
            Canvas targetCanvas = null;
            try {
                // unlockCanvasAndPost runs in finally only when the lock succeeded, so a failed
                // lock posts nothing.
                targetCanvas = surfaceTexture.lockHardwareCanvas();
                targetCanvas.save();
                // Scale is applied before translate, so the scroll offset is in unscaled page
                // pixels. For example, a scroll of 200 at scale 0.5 shifts the content 100 Surface
                // pixels.
                targetCanvas.scale(surfaceCaptureScale, surfaceCaptureScale);
                targetCanvas.translate(-scrollL, -scrollT);
                super.onDraw(targetCanvas);
                targetCanvas.restore();
            } catch (Exception e) {
                Log.e("TTT", "onDraw error: " + e.getMessage());
            } finally {
                if (targetCanvas != null) {
                    surfaceTexture.unlockCanvasAndPost(targetCanvas);
                }
            }
        } catch (Exception e) {
            // Catches failures outside the inner block, such as the listener throwing. Messages
            // that are null are not logged.
            if (e.getMessage() != null) {
                Log.e("TTT", e.getMessage());
            }
        }
    }


    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        scrollL = l;
        scrollT = t;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            update_flag = true;
        }
    }

    /**
     * Example: 2.0 becomes 1.0 and 0.1 becomes 0.25. Setting the same value again returns early,
     * so the listener is not notified again.
     */
    public void setSurfaceCaptureScale(float scale) {
        float clamped = Math.max(0.25f, Math.min(1.0f, scale));
        if (surfaceCaptureScale == clamped) return;
        surfaceCaptureScale = clamped;
        update_flag = true;
    }

    /**
     * As an inner class it reads and writes the outer view's fields (is_full, update_flag,
     * surfaceTexture, draw_view) directly.
     */
    public class FullscreenChromeClient extends WebChromeClient {

        private int savedSystemUiVisibility;
        private CustomViewCallback customViewCallback;
        private Context context;

        // 缓存 preDraw 回调，避免每帧创建新对象
        private final ViewTreeObserver.OnPreDrawListener preDrawListener =
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Always returns true, so normal drawing proceeds. Capture is skipped when
                        // not fullscreen, when there is no surface, or when throttled.
                        if (!is_full || surfaceTexture == null || !shouldDraw()) return true;

                        if (update_flag) {
                            if (surfaceStateListener != null) {
                                // In fullscreen the size comes from draw_view, not the WebView.
                                surfaceStateListener.state_change(is_full, getCaptureSize(draw_view.getWidth()), getCaptureSize(draw_view.getHeight()));
                            }
                            update_flag = false;
                        }

                        // 使用硬件 Canvas，让 Surface 的 Buffer 直接管理 GPU 数据
                        Canvas targetCanvas = null;
                        try {
                            targetCanvas = surfaceTexture.lockHardwareCanvas();
                            targetCanvas.save();
                            targetCanvas.scale(surfaceCaptureScale, surfaceCaptureScale);
                            targetCanvas.translate(-scrollL2, -scrollT2);
                            draw_view.draw(targetCanvas);
                            targetCanvas.restore();
                        } catch (Exception e) {
                            Log.e("TTT", "preDraw error: " + e.getMessage());
                        } finally {
                            if (targetCanvas != null) {
                                surfaceTexture.unlockCanvasAndPost(targetCanvas);
                            }
                        }
                        return true;
                    }
                };


        public FullscreenChromeClient(Context context) {
            this.context = context;
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            if (mCustomView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(context.getResources(), 2130837573);
        }

        @Override
        public void onHideCustomView() {
            Compute_mix_depth.have_seek = true;
            is_full = false;
            update_flag = true;
            // 移除缓存的 preDraw 监听器
            draw_view.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);

            ((FrameLayout) ((Activity) context).getWindow().getDecorView()).removeView(mCustomView);

            mCustomView = null;
            draw_view = null;

            ((Activity) context).getWindow().getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        @Override
        public void onShowCustomView(View caller, CustomViewCallback callback) {
            if (mCustomView != null) {
                onHideCustomView();
                return;
            }
            Compute_mix_depth.have_seek = true;

            mCustomView = caller;
            savedSystemUiVisibility = ((Activity) context).getWindow().getDecorView()
                    .getSystemUiVisibility();
            customViewCallback = callback;
            FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            l.leftMargin = 0;
            ((FrameLayout) ((Activity) context).getWindow().getDecorView()).addView(mCustomView,
                    0, l);
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            ((Activity) context).getWindow().getDecorView().setSystemUiVisibility(uiOptions);

            // Expects the caller to be a FrameLayout. Its first child is the view that gets
            // captured.
            FrameLayout ll = (FrameLayout) mCustomView;
            draw_view = ll.getChildAt(0);

            // 只添加一次 preDraw 监听器
            draw_view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

            // The new view starts unscrolled, so offsets left over from an earlier fullscreen
            // session are cleared.
            scrollL2 = 0;
            scrollT2 = 0;
            draw_view.setOnScrollChangeListener(new OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    scrollL2 = scrollX;
                    scrollT2 = scrollY;
                }
            });
            // Setting update_flag here makes the first fullscreen frame report is_full true with
            // the child's size.
            is_full = true;
            update_flag = true;

        }
    }


    public interface Surface_state_listener {
        /**
         * width and height are already multiplied by the capture scale.
         */
        void state_change(boolean is_full, int width, int height);
    }

    public void set_surface_state_listener(Surface_state_listener listener) {
        this.surfaceStateListener = listener;
    }
}
