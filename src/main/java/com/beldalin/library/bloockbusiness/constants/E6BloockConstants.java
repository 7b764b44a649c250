/*
 * Fixed HTTP settings for the core's requests: 15 s timeouts, method names, JSON content type and
 * format, plus deviceType and sdkVersion values.
 */
package com.beldalin.library.bloockbusiness.constants;

public interface E6BloockConstants {
    int HTTP_CONNECT_TIME_OUT = 15000;
    int HTTP_READ_TIME_OUT = 15000;
    String HTTP_METHOD_GET = "GET";
    String HTTP_METHOD_POST = "POST";
    String HTTP_REQUEST_PROPERTY = "application/json;charset=utf-8";
    String HTTP_FORMAT = "json";
    int DEVICE_TYPE = 4;
    int SDK_VERSION = 1;
}
