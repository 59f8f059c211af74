/*
 * Sends a JSON POST built from string parameters and hands the reply to the listener through
 * JsonResponseCallback, which runs on OkHttp's thread once the call completes. Only the most
 * recent call is kept in the field, so cancel reaches just that one. Problems while building the
 * request are reported synchronously, on the caller's thread, through the same listener.
 */
package com.nordanix.licensemanager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Minimal POST JSON client using OkHttpClient internally.
 */
public final class HttpPostClient {
  private static final int CONNECT_TIMEOUT_SECONDS = 3;
  private static final int READ_TIMEOUT_SECONDS = 10;

  private Call call;
  private OkHttpClient client;

  /** Cancels the in-flight call if any. */
  public void cancel() {
    if (call != null && !call.isCanceled()) {
      call.cancel();
    }
  }

  /**
   * Issues a POST with JSON body composed from params.
   * Errors are surfaced via listener.error(message).
   */
  public void post2(String serverUrl, String relativePath, Map<String, String> params, JsonResponseListener listener) {
    try {
      // Each entry becomes a string member, so {a=1} is sent as {"a":"1"}, and null params send an
      // empty object {}.
      JSONObject jsonObject = new JSONObject();
      if (params != null) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
          jsonObject.put(entry.getKey(), entry.getValue());
        }
      }

      RequestBody body = RequestBody.create(
          jsonObject.toString(),
          MediaType.parse("application/json; charset=utf-8"));

      // The URL is plain concatenation, so serverUrl or relativePath must carry the separating
      // slash; a malformed result makes the builder throw, and the catch below reports it.
      Request request = new Request.Builder()
          .url(serverUrl + relativePath)
          .post(body)
          .header("Content-Type", "application/json")
          .build();

      call = client.newCall(request);
      call.enqueue(new JsonResponseCallback(this, listener));
    } catch (Exception ex) {
      if (listener != null) {
        listener.error(ex.getMessage() != null ? ex.getMessage() : "Request creation error");
      }
    }
  }

  public HttpPostClient() {
    // Client with short connect and read timeouts.
    client = new OkHttpClient.Builder()
      .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
      .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
      .build();
  }
}
