// Stand-in for EasyHttp's IRequestHandler (com.hjq.http.config): turns an HTTP response into the
// listener's result type, and a failure into the Throwable the listener sees.
package com.hjq.http.config;

import java.lang.reflect.Type;

import okhttp3.Response;

public interface IRequestHandler {
    Object requestSuccess(Response response, Type type) throws Exception;

    Throwable requestFail(Throwable throwable);
}
