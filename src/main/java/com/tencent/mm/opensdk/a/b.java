/*
 * Sends event reports over HTTP POST in the background. Events passed with immediate set are
 * copied and submitted at once to the two-thread pool D. Other events collect in E until flush()
 * submits a task that takes them and clears E. Each report task runs a(List): b(List) builds a
 * JSON array, b(String) turns it into a URL-encoded form body, and c(String) posts it; a null from
 * either builder stops the chain. Failures are only logged, and a failed batch is not queued
 * again.
 */
package com.tencent.mm.opensdk.a;

import com.tencent.mm.opensdk.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 支付端点统计上报实现。
 * <ul>
 *   <li>HTTP POST 在两个线程的线程池中完成，不阻塞调用线程。</li>
 *   <li>可批量事件先缓存在 {@link #E} 中（最多 200 条），由 {@link #flush()} 统一上报。</li>
 * </ul>
 */
public final class b implements a {

    /**
     * Every access synchronizes on this list itself, both when events are added and in the flush
     * task.
     */
    final List<f> E = new ArrayList<>();
    private final ExecutorService D = Executors.newFixedThreadPool(2, new c(this));

    // ========== 上报逻辑 ==========

    /**
     * 将事件列表序列化为 JSON、拼接 body 后通过 HTTP POST 上报。
     *
     * @param list 待上报的事件列表快照
     */
    private static void a(List<f> list) {
        String json = b(list);
        if (json == null) return;

        String postBody = b(json);
        if (postBody == null) return;

        c(postBody);
    }

    /**
     * 将事件列表序列化为 JSON 数组字符串
     */
    private static String b(List<f> list) {
        try {
            JSONArray arr = new JSONArray();
            // Null elements and null b() results are skipped. If none remain, the method returns
            // null and no request is made.
            for (int i = 0; i < list.size(); i++) {
                f ev = list.get(i);
                if (ev == null) continue;
                JSONObject o = ev.b();
                if (o != null) arr.put(o);
            }
            if (arr.length() == 0) return null;
            return arr.toString();
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "buildEventsJson fail: " + t.getMessage());
            return null;
        }
    }

    /**
     * 拼接 keyid 与 events 为 application/x-www-form-urlencoded body
     */
    private static String b(String eventsJson) {
        try {
            StringBuilder sb = new StringBuilder();
            // Both values are URL-encoded as UTF-8, so characters such as & and = inside the JSON
            // cannot break the form fields apart.
            sb.append("keyid=").append(URLEncoder.encode("YOUR_REPORT_KEY_ID", "UTF-8"));
            sb.append("&events=").append(URLEncoder.encode(eventsJson, "UTF-8"));
            return sb.toString();
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "buildBody fail: " + t.getMessage());
            return null;
        }
    }

    /**
     * HTTP POST 上传
     *
     * @return true 表示 2xx 成功，false 表示失败（已记录日志）
     */
    private static boolean c(String body) {
        HttpURLConnection conn = null;
        OutputStream os = null;
        try {
            URL url = new URL("https://log.wechatpay.cn/mmpayendpointreport/opensdkreport");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Connecting and each read wait at most 5000 ms before throwing a timeout, which ends
            // in the IOException branch below.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] bodyBytes = body.getBytes("UTF-8");
            conn.setRequestProperty("Content-Length", String.valueOf(bodyBytes.length));

            os = conn.getOutputStream();
            os.write(bodyBytes);
            os.flush();

            int code = conn.getResponseCode();
            // Any code from 200 to 299 counts as success. The caller a(List) ignores the returned
            // value.
            boolean success = code >= 200 && code < 300;
            // 消费响应体避免连接泄漏
            InputStream is = null;
            try {
                is = success ? conn.getInputStream() : conn.getErrorStream();
                a(is);
            } finally {
                if (is != null) {
                    try { is.close(); } catch (Throwable ignore) { }
                }
            }
            if (!success) {
                Log.w("MicroMsg.SDK.PayReport", "report http code=" + code);
            }
            return success;
        } catch (IOException e) {
            Log.w("MicroMsg.SDK.PayReport", "report io ex: " + e.getMessage());
            return false;
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "report ex: " + t.getMessage());
            return false;
        } finally {
            if (os != null) {
                try { os.close(); } catch (Throwable ignore) { }
            }
            if (conn != null) {
                try { conn.disconnect(); } catch (Throwable ignore) { }
            }
        }
    }

    private static void a(InputStream is) {
        if (is == null) return;
        try {
            // Reads and discards the stream in 512-byte chunks until it ends; a read error simply
            // stops the drain.
            byte[] buf = new byte[512];
            while (is.read(buf) != -1) {
                // discard
            }
        } catch (Throwable ignore) {
            // ignore
        }
    }

    // ========== a 接口实现 ==========

    @Override
    public final void a(List<f> list, boolean immediate) {
        // Null or empty input is ignored, so no empty task is submitted and nothing is added to
        // the buffer.
        if (list == null || list.isEmpty()) return;
        try {
            if (immediate) {
                // 独立事件：创建独立快照直接交线程池上报，不与 buffer 混用
                final List<f> snapshot = new ArrayList<>(list);
                D.execute(new Runnable() {
                    @Override
                    public void run() {
                        a(snapshot);
                    }
                });
            } else {
                // 可批量事件：追加到 buffer，由 flush 统一上报
                synchronized (E) {
                    E.addAll(list);
                    // 丢最老的，保留最新的事件
                    while (E.size() > 200) {
                        E.remove(0);
                    }
                }
            }
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "report drop: " + t.getMessage());
        }
    }

    @Override
    public final void flush() {
        try {
            // A task is submitted even when E is empty; the emptiness check runs later on the pool
            // thread under the lock.
            D.execute(new Runnable() {
                @Override
                public void run() {
                    List<f> snapshot;
                    synchronized (E) {
                        if (E.isEmpty()) return;
                        // 在锁内取出快照并清空缓存，上报在锁外进行
                        snapshot = new ArrayList<>(E);
                        E.clear();
                    }
                    // Events added while this upload runs stay in E for the next flush. If the
                    // upload fails, this snapshot is lost.
                    a(snapshot);
                }
            });
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "flush drop: " + t.getMessage());
        }
    }
}
