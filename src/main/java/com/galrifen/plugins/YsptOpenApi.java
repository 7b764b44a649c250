/*
 * Forwards waybill location reporting to LocationOpenApi. start, pause, stop and restart first
 * record the given car, driver, remark and waybills as current. send reuses the recorded waybills,
 * so it reports for whatever the last of those calls set, or for the constructor's values. Each
 * call wraps the Cordova callback in a listener that logs the result and answers success or error;
 * with a null callback it only logs.
 */
package com.galrifen.plugins;

import android.app.Activity;

import com.yspt.sdk.LocationOpenApi;

import org.apache.cordova.CallbackContext;

/**
 * 网络货运平台 位置上报（YSPT）：运单的开始、发送、暂停、重新开始、结束
 */
public class YsptOpenApi {

    private Activity main;
    // 当前上报的车辆、司机、备注、运单（跟踪服务每次发送用）
    private String carNo;
    private String driver;
    private String remark;
    private String[] shipments;

    public YsptOpenApi(Activity _main, String carNo, String driver, String remark, String shipments) {
        this.main = _main;
        this.carNo = carNo;
        this.driver = driver;
        this.remark = remark;
        // The constructor takes the waybills as one semicolon-separated string, so "A;B" gives
        // {"A", "B"}; the other methods take an array. A null string throws here.
        this.shipments = shipments.split(";");
    }

    public void start(String carNo, String driver, String remark, String[] shipments, CallbackContext callbackContext) {
        // The values are recorded before the SDK call, so the fields change even if that call then
        // fails.
        use(carNo, driver, remark, shipments);
        LocationOpenApi.start(main, carNo, driver, remark, shipments, answer("start", callbackContext));
    }

    // 发送当前运单的位置；跟踪服务调用时 callbackContext 为 null
    public void send(CallbackContext callbackContext) {
        // Only the stored waybills are sent; carNo, driver and remark appear only in the success
        // log.
        LocationOpenApi.send(main, shipments, answer("send", callbackContext));
    }

    public void pause(String carNo, String driver, String remark, String[] shipments, CallbackContext callbackContext) {
        use(carNo, driver, remark, shipments);
        LocationOpenApi.pause(main, shipments, answer("pause", callbackContext));
    }

    public void stop(String carNo, String driver, String remark, String[] shipments, CallbackContext callbackContext) {
        use(carNo, driver, remark, shipments);
        LocationOpenApi.stop(main, shipments, answer("stop", callbackContext));
    }

    public void restart(String carNo, String driver, String remark, String[] shipments, CallbackContext callbackContext) {
        use(carNo, driver, remark, shipments);
        LocationOpenApi.restart(main, carNo, driver, remark, shipments, answer("restart", callbackContext));
    }

    private void use(String carNo, String driver, String remark, String[] shipments) {
        this.carNo = carNo;
        this.driver = driver;
        this.remark = remark;
        this.shipments = shipments;
    }

    private LocationOpenApi.OnResultListener answer(final String act, final CallbackContext callbackContext) {
        return new LocationOpenApi.OnResultListener() {
            @Override
            public void onSuccess() {
                // Logs the fields as they are when the answer arrives, which a later call may have
                // changed; String.join throws if shipments is null.
                System.out.println("【YSPT】 " + act + " 成功 " + carNo + " " + driver + " " + remark + " " + String.join(";", shipments));
                if (callbackContext != null) {
                    callbackContext.success("");
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                System.out.println("【YSPT】 " + act + " 失败 " + errorCode + " " + errorMsg);
                if (callbackContext != null) {
                    // The error code goes only to the log; the page gets just the message.
                    callbackContext.error(errorMsg);
                }
            }
        };
    }
}
