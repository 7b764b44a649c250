/*
 * JSON field and query-parameter names used to build requests and read responses; the groups below
 * sort them by the device-list query, the event report and the error-log upload.
 */
package com.beldalin.library.bloockbusiness.constants;

public interface HttpConstants {
    String CODE = "code";
    String MSG = "msg";
    String MESSAGE = "message";
    String DATA = "data";
    String RESULT = "result";
    String ERROR_CODE = "errorCode";
    String ERROR_MSG = "errorMsg";
    String STATUS = "status";
    String TOKEN = "token";

    String ID ="id";
    /*************get list************/
    String APP_KEY = "appkey";
    String DEVICE_TYPE = "deviceType";
    String SDK_VERSION = "sdkVersion";
    String METHOD = "method";
    String TIMESTAMP = "timestamp";
    String FORMAT = "format";
    String SIGN = "sign";
    String ARRAY ="array";
    /***************report event****************/
    String OPERATE_TYPE = "operateType";
    String OPERATE_TIME = "operateTime";
    String COMMIDS = "commids";
    String DATA_TERMINAL_ID ="dataTerminalId";
    String LON = "lon";
    String LAT = "lat";
    String PARAM = "param";
    /****************upload log*******************/
    String EQUIP_CODE ="equipCode";
    String OPERATE_USER_ID ="operateUserId";
    String FILE ="file";
    String DATE ="date";
    String IMEI ="imei";

}
