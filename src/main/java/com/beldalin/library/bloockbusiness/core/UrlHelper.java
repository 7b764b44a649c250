/*
 * Builds the three endpoint URLs by joining a root address with fixed API paths. The root is
 * picked by the ENVIRONMENT constant, and a JVM system property named bloock.rootUrl replaces it
 * whenever set.
 */
package com.beldalin.library.bloockbusiness.core;

public class UrlHelper {
    public enum Environment {
        PUBLIC,
        PRIVATE,
        TEST
    }

    private final static String URL_PUBLIC_ROOT = "https://api.vendor.example/public/v4/BL-MODULE-SMART-TRACE-WEB/api/sdk/trace";
    private final static String URL_PRIVATE_ROOT = "http://172.16.57.89:50203/api/sdk/trace";
    private final static String URL_TEST_ROOT = "http://apitest.vendor-test.example/public/v4/BL-MODULE-SMART-TRACE-WEB/api/sdk/trace";
    /**
     * Changing this constant selects the built-in root; the switch also starts from the public
     * root as its fallback.
     */
    public final static Environment ENVIRONMENT = Environment.PUBLIC; // 此处修改测试时的环境 ：public、private、test

    private static String getRootUrl() {
        String rootUrl = URL_PUBLIC_ROOT;
        switch (ENVIRONMENT) {
            case PUBLIC:
                rootUrl = URL_PUBLIC_ROOT;
                break;
            case PRIVATE:
                rootUrl = URL_PRIVATE_ROOT;
                break;
            case TEST:
                rootUrl = URL_TEST_ROOT;
                break;
            default:
                break;
        }
        return System.getProperty("bloock.rootUrl", rootUrl); // 另一个服务器地址（测试用），未设置时用上面的地址
    }

    /**
     * Paths appended to the root; E6BloockCore takes the method query value from the last segment
     * of GET_BLOOCK_LIST, slash included.
     */
    interface APIS {
        String GET_BLOOCK_LIST = "/bluetoothElock/queryBluetoothElock";
        String REPORT_EVENT ="/bluetoothElock/uploadOperateRecord";
        String SAVE_ERROR_LOG="/bluetoothElock/saveBluetoothleLockErrorOprRecord";
    }
    /**
     * Each getter reads the root again, so a system property set at runtime affects the next URL
     * built.
     */
    public static String getBloockList(){
        return new StringBuffer().append(getRootUrl()).append(APIS.GET_BLOOCK_LIST).toString();
    }
    public static String getReportEvent(){
        return new StringBuffer().append(getRootUrl()).append(APIS.REPORT_EVENT).toString();
    }
    public static String getSaveErrorLog(){
        return new StringBuffer().append(getRootUrl()).append(APIS.SAVE_ERROR_LOG).toString();
    }
}
