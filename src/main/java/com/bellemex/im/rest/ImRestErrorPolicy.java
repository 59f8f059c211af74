/*
 * Reduces an HTTP status and a business code to one effective status, then maps that status to an
 * SDK error code for ImRestClient's failure paths.
 */
package com.bellemex.im.rest;

/** HTTP/业务状态码到 SDK 错误码的映射。 */
final class ImRestErrorPolicy {
    private ImRestErrorPolicy() { }

    /**
     * Examples: (404, 0) gives 404; (200, 409) gives 409; (200, 0) or (200, 700) gives 500.
     */
    static int effectiveStatus(int httpStatus, int businessCode) {
        if (httpStatus >= 400) {
            return httpStatus;
        }
        if (businessCode >= 400 && businessCode <= 599) {
            return businessCode;
        }
        return 500;
    }

    static int sdkCode(int effectiveStatus) {
        switch (effectiveStatus) {
            case 401:
                return 2;
            case 403:
                return 6;
            case 400:
            case 409:
            case 422:
                return 7;
            default:
                return 4;
        }
    }
}
