package com.nordanix.licensemanager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Minimal GET client using OkHttpClient internally.
 * It builds a full URL from a base server URL and a relative path,
 * appends query parameters, and issues an HTTP GET.
 */
public final class HttpGetClient {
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
   * Issues a GET request to ${serverUrl}${relativePath} with optional query params.
   * Errors are surfaced via listener.error(message).
   *
   * @param serverUrl base server URL
   * @param relativePath path appended to the server URL
   * @param params map of query parameters to append as key=value
   * @param listener callback for success or error
   */
  public void get2(String serverUrl, String relativePath, Map<String, String> params, ResponseListener listener) {
    try {
      // Build URL from server and path, then append query parameters.
      HttpUrl.Builder urlBuilder = HttpUrl.parse(serverUrl + relativePath).newBuilder();

      if (params != null) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
          urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }
      }

      String fullUrl = urlBuilder.build().toString();

      Request request = new Request.Builder()
          .url(fullUrl)
          .get()
          .build();

      call = client.newCall(request);
      call.enqueue(new ResponseCallback(this, listener));
    } catch (Exception ex) {
      if (listener != null) {
        String msg = ex.getMessage() != null ? ex.getMessage() : "Request creation error";
        ((ActivationResponseListener) listener).error(msg);
      }
    }
  }

  public HttpGetClient() {
    // Client with short connect and read timeouts.
    client = new OkHttpClient.Builder()
      .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
      .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
      .build();
  }
}
