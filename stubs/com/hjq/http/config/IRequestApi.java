// Stand-in for EasyHttp's IRequestApi (com.hjq.http.config): a request object naming its path; its
// other fields are sent as the request's parameters.
package com.hjq.http.config;

public interface IRequestApi {
    String getApi();
}
