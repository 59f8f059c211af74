// Stand-in for EasyHttp's HttpMethod (com.hjq.http.model).
package com.hjq.http.model;

public enum HttpMethod {
    GET
}
