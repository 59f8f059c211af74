package com.nordanix.licensemanager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * OkHttp Callback that forwards the response body to a provided
 * JsonResponseListener for JSON parsing or error handling.
 */
public final class JsonResponseCallback implements Callback {

  final HttpPostClient client;
  final JsonResponseListener listener;

  public JsonResponseCallback(HttpPostClient client, JsonResponseListener listener) {
    this.client = client;
    this.listener = listener;
  }

  @Override
  public void onFailure(Call call, IOException e) {
    if (listener != null) {
      String msg = e.getMessage();
      listener.error(msg == null ? "Network error" : msg);
    }
  }

  @Override
  public void onResponse(Call call, Response response) throws IOException {
    try {
      if (listener != null) {
        if (response.isSuccessful()) {
          String body = response.body() != null ? response.body().string() : "";
          listener.onSuccess(body);
        } else {
          String body = response.body() != null ? response.body().string() : "";
          listener.error(response.code() + ": " + body);
        }
      }
    } finally {
      // Always close the response to return the connection to the pool
      response.close();
    }
  }
}
