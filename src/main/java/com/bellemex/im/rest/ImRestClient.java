/*
 * Builds the HTTP stack the IM SDK talks over: a main OkHttpClient whose interceptors add a bearer
 * token and app id header and replay a request once after a 401, a second client with its own
 * dispatcher and short timeouts, and a Retrofit service bound to the main client. Callers set the
 * token and an optional reauthenticator, then run calls through enqueue, enqueuePcmStream or exec.
 * The async paths post results to the main thread; exec returns or throws on the calling thread.
 * Non-success responses are reduced to an effective status by ImRestErrorPolicy and turned into a
 * customer-facing message, with raw transport detail kept only in the exception cause.
 */
package com.bellemex.im.rest;

import android.os.Handler;
import android.os.Looper;

import com.bellemex.im.ImConfig;
import com.bellemex.im.core.ImCallback;
import com.bellemex.im.core.ImException;
import com.bellemex.im.smartlive.SmartLivePcmStream;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** OkHttp + Retrofit2 封装：注入 Authorization（IM Token）、App 标识。 */
public class ImRestClient {

    /**
     * 主动刷新回调：非鉴权端点收到 401 时回调此接口，返回新的 IM token；
     * SDK 用新 token 重试一次。返回 null 或与旧 token 相同时不重试。
     */
    public interface Reauthenticator {
        /**
         * Runs synchronously inside the interceptor on whichever thread is executing the call, so
         * it may block; the argument is the imToken field as read after the 401 arrived.
         */
        String reauthenticate(String rejectedImToken);
    }

    private final OkHttpClient okHttpClient;
    private final OkHttpClient mediaSignalingClient;
    private final ImApiService api;
    /**
     * Every async success or error callback is posted through this main-looper handler, so
     * callbacks never run on OkHttp's threads.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Volatile and read once per request by the auth interceptor, so a setImToken call affects the
     * next request without locking.
     */
    private volatile String imToken;
    private volatile Reauthenticator reauth;

    public ImRestClient(ImConfig config) {
        HttpLoggingInterceptor log = new HttpLoggingInterceptor();
        log.setLevel(config.debugLogging() ? HttpLoggingInterceptor.Level.BODY
            : HttpLoggingInterceptor.Level.NONE);

        okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            // 拦截器顺序：reauthOn401 在外层看到 401；auth 在内层注入 Bearer。
            // 内层二次执行的重试请求会再走一遍 auth 链、自动带上刷新后的 token。
            .addInterceptor(this::reauthOn401)
            .addInterceptor(chain -> {
                Request.Builder b = chain.request().newBuilder();
                // Copied to a local so the null check and the header use the same value even if
                // setImToken runs concurrently; with no token the request goes out without
                // Authorization.
                String t = imToken;
                if (t != null) {
                    // header() replaces any Authorization already on the request instead of adding
                    // a second one; X-App-Id below is handled the same way.
                    b.header("Authorization", "Bearer " + t);
                }
                if (config.appId() != null) {
                    b.header("X-App-Id", config.appId());
                }
                return chain.proceed(b.build());
            })
            .addInterceptor(log)
            .build();

        // 媒体信令使用独立调度器和严格超时。
        Dispatcher mediaDispatcher = new Dispatcher();
        // Raises the per-host limit from OkHttp's default of 5 so bursts of signaling calls to one
        // host are not queued behind each other.
        mediaDispatcher.setMaxRequestsPerHost(16);
        // newBuilder keeps the interceptors, so this client also signs requests and retries once
        // on 401; callTimeout caps the whole call at 12 s, including that retry.
        mediaSignalingClient = okHttpClient.newBuilder()
            .dispatcher(mediaDispatcher)
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .build();

        // Retrofit only gets the main client, so every ImApiService call uses the 120 s read and
        // write timeouts.
        Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(config.apiBaseUrl())
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build();
        this.api = retrofit.create(ImApiService.class);
    }

    public void setImToken(String t) {
        this.imToken = t;
    }

    public String imToken() {
        return imToken;
    }

    public void setReauthenticator(Reauthenticator r) {
        this.reauth = r;
    }

    /** 401 兜底：若请求携带的 IM Token 已无效，主动刷新再重放一次。 */
    private Response reauthOn401(Interceptor.Chain chain) throws IOException {
        Request req = chain.request();
        Response resp = chain.proceed(req);
        if (resp.code() != 401) {
            return resp;
        }
        Reauthenticator r = reauth;
        // With no reauthenticator set, or on an auth endpoint, the 401 is handed back as is.
        if (r == null || isAuthEndpoint(req)) {
            return resp;
        }
        String rejected = imToken;
        String fresh = r.reauthenticate(rejected);
        // Giving up when the token did not change stops a replay that would carry the same
        // rejected credentials.
        if (fresh == null || fresh.equals(rejected)) {
            return resp;
        }
        // The first response is closed to release its connection before the request is sent again.
        resp.close();
        // 内层拦截器会按刷新后的 token 重新签名
        return chain.proceed(req.newBuilder().build());
    }

    /** 鉴权端点自身 401 时不再嵌套刷新（避免无限递归）。 */
    private static boolean isAuthEndpoint(Request req) {
        // Matches on the encoded path suffix, e.g. "/v1/auth/token" is excluded, as is any path
        // containing a "/guest/" segment.
        String path = req.url().encodedPath();
        return path.endsWith("/auth/refresh")
            || path.endsWith("/auth/token")
            || path.contains("/guest/");
    }

    public ImApiService api() {
        return api;
    }

    public OkHttpClient okHttpClient() {
        return okHttpClient;
    }

    public OkHttpClient mediaSignalingClient() {
        return mediaSignalingClient;
    }

    /** 异步执行 Call<ApiResp<T>>，结果切回主线程。 */
    public <T> void enqueue(Call<ApiResp<T>> call, ImCallback<T> cb) {
        call.enqueue(new Callback<ApiResp<T>>() {
            @Override
            public void onResponse(Call<ApiResp<T>> c, retrofit2.Response<ApiResp<T>> r) {
                // Success needs a 2xx status, a parsed body and body.ok(); data itself may be null
                // and is passed through unchanged.
                if (r.isSuccessful() && r.body() != null && r.body().ok()) {
                    T data = r.body().data;
                    if (cb != null) main.post(() -> cb.onSuccess(data));
                } else {
                    // Retrofit leaves body() null for non-2xx responses, so HTTP errors use the
                    // HTTP status; e.g. HTTP 200 with body code 409 gives effective status 409,
                    // SDK code 7, and the server message if isSafeBusinessMessage accepts it.
                    int bizCode = r.body() != null ? r.body().code : r.code();
                    String serverMsg = (r.body() != null && r.body().message != null)
                        ? r.body().message : "HTTP " + r.code();
                    int effectiveStatus = ImRestErrorPolicy.effectiveStatus(r.code(), bizCode);
                    deliverError(cb, new ImException(
                        ImRestErrorPolicy.sdkCode(effectiveStatus),
                        customerMessage(effectiveStatus, serverMsg),
                        new IOException("HTTP " + r.code() + " / business " + bizCode
                            + ": " + serverMsg)));
                }
            }

            @Override
            public void onFailure(Call<ApiResp<T>> c, Throwable t) {
                // Transport failures (no response at all) get SDK code 1, with a separate message
                // for socket timeouts.
                deliverError(cb, new ImException(
                    1,
                    t instanceof SocketTimeoutException ? "请求超时，请稍后重试" : "网络连接失败，请检查网络后重试",
                    t));
            }
        });
    }

    /** 实时语音：取得 PCM 音频流及其格式头。 */
    public void enqueuePcmStream(Call<ResponseBody> call, ImCallback<SmartLivePcmStream> cb) {
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> c, retrofit2.Response<ResponseBody> r) {
                ResponseBody body = r.body();
                if (!r.isSuccessful() || body == null) {
                    // On failure the body is closed here to free the connection; on success it is
                    // not, because the stream takes ownership of it.
                    if (body != null) body.close();
                    deliverError(cb, new ImException(
                        4,
                        customerMessage(r.code(), null),
                        new IOException("stream request failed: HTTP " + r.code())));
                    return;
                }
                // Missing, zero, negative or non-numeric headers fall back to 24000 Hz, mono and
                // "pcm_s16le".
                int sampleRate = positiveHeader(r, "X-Egg-Audio-Sample-Rate", 24000);
                int channels = positiveHeader(r, "X-Egg-Audio-Channels", 1);
                String format = r.headers().get("X-Egg-Audio-Format");
                if (format == null || format.trim().isEmpty()) {
                    format = "pcm_s16le";
                }
                final SmartLivePcmStream stream = new SmartLivePcmStream(
                    body, format.trim(), sampleRate, channels);
                if (cb != null) {
                    main.post(() -> cb.onSuccess(stream));
                } else {
                    // With no callback to hand the stream to, it is closed immediately so the open
                    // response body is not leaked.
                    stream.close();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> c, Throwable t) {
                deliverError(cb, new ImException(
                    1,
                    t instanceof SocketTimeoutException ? "实时语音等待超时，请稍后重试"
                        : "网络连接失败，请检查网络后重试",
                    t));
            }
        });
    }

    /**
     * Examples: header "48000" gives 48000; absent gives 0 and so the fallback; "-1" and "abc"
     * also give the fallback.
     */
    private static int positiveHeader(retrofit2.Response<?> response, String name, int fallback) {
        try {
            String raw = response.headers().get(name);
            int value = raw == null ? 0 : Integer.parseInt(raw);
            return value > 0 ? value : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * A null callback drops the error silently; otherwise it is posted to the main thread like
     * successes.
     */
    private <T> void deliverError(ImCallback<T> cb, ImException error) {
        if (cb != null) {
            main.post(() -> cb.onError(error));
        }
    }

    /** 同步执行，在调用线程上返回结果。 */
    public <T> T exec(Call<ApiResp<T>> call) throws ImException {
        try {
            // execute() blocks the calling thread until the response or a transport failure.
            retrofit2.Response<ApiResp<T>> r = call.execute();
            if (r.isSuccessful() && r.body() != null && r.body().ok()) {
                return r.body().data;
            }
            int code = r.body() != null ? r.body().code : r.code();
            // Same status reduction as enqueue, but the cause records only the HTTP status, not
            // the server text.
            int effectiveStatus = ImRestErrorPolicy.effectiveStatus(r.code(), code);
            throw new ImException(
                ImRestErrorPolicy.sdkCode(effectiveStatus),
                customerMessage(effectiveStatus, r.body() == null ? null : r.body().message),
                new IOException("request failed: HTTP " + r.code()));
        } catch (IOException e) {
            throw new ImException(
                1,
                e instanceof SocketTimeoutException ? "请求超时，请稍后重试" : "网络连接失败，请检查网络后重试",
                e);
        }
    }

    /** Customer-facing message; transport details stay internal. */
    private static String customerMessage(int status, String serverMessage) {
        // Only 400, 409 and 422 may echo server text; e.g. 503 gives the generic
        // service-unavailable message and 418 the generic not-completed one.
        switch (status) {
            case 400:
            case 409:
            case 422:
                return isSafeBusinessMessage(serverMessage)
                    ? serverMessage.trim() : "提交的内容有误，请检查后重试";
            case 401: return "登录状态已过期，请重新登录";
            case 403: return "当前账号无权执行此操作";
            case 404: return "请求的内容不存在或已失效";
            case 408:
            case 504: return "服务响应超时，请稍后重试";
            case 429: return "操作太频繁，请稍后再试";
            default:
                return status >= 500 ? "服务暂时不可用，请稍后重试"
                    : "操作未完成，请稍后重试";
        }
    }

    /**
     * Accepts server text only if, after trimming, it is 1 to 120 characters long, contains none
     * of the markers below in any letter case, and has at least one CJK unified ideograph.
     */
    private static boolean isSafeBusinessMessage(String value) {
        if (value == null) {
            return false;
        }
        String text = value.trim();
        if (text.isEmpty() || text.length() > 120) {
            return false;
        }
        // Locale.US keeps lowercasing independent of the device locale, so marker matching cannot
        // be thrown off by locale-specific case rules.
        String lower = text.toLowerCase(Locale.US);
        String[] internal = {
            "http://", "https://", "dial tcp", "connection refused", "exception",
            "stack", "sql", "localhost", "172.", "192.168.", "voiceegg",
            "doubao", "502", "503", "504"
        };
        for (String marker : internal) {
            if (lower.contains(marker)) {
                return false;
            }
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // U+4E00 to U+9FFF is the CJK Unified Ideographs block; text with no character in it,
            // such as plain English, is rejected.
            if (c >= '\u4e00' && c <= '\u9fff') {
                return true;
            }
        }
        return false;
    }
}
