/*
 * Stand-in for the freight platform's location-reporting SDK (the national road-freight monitoring
 * platform's "网络货运" SDK, YSPT), which needs issued credentials and the platform's government server.
 * Like the platform, it keeps each shipment's reporting state (on the phone, in SharedPreferences) and
 * answers each call with success, or failure and a message where the call does not fit that state.
 */
package com.yspt.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class LocationOpenApi {

    public interface OnResultListener {
        void onSuccess();

        void onFailure(String errorCode, String errorMsg);
    }

    private static final String NEW = "未开始";
    private static final String RUNNING = "运输中";
    private static final String PAUSED = "已暂停";
    private static final String STOPPED = "已结束";

    public static void start(Context context, String vehicleNumber, String driverName, String remark, String[] shippingNoteNumbers, OnResultListener listener) {
        withVehicle(context, vehicleNumber, driverName, remark, shippingNoteNumbers, "开始", Arrays.asList(NEW, STOPPED), listener);
    }

    public static void send(Context context, String[] shippingNoteNumbers, OnResultListener listener) {
        // In this stub, send only checks that every note is running and writes the same state
        // back; no position is read or uploaded, unlike the platform SDK, which reports the
        // vehicle's location to the platform.
        change(context, null, shippingNoteNumbers, "发送位置", Arrays.asList(RUNNING), RUNNING, listener);
    }

    public static void pause(Context context, String[] shippingNoteNumbers, OnResultListener listener) {
        change(context, null, shippingNoteNumbers, "暂停", Arrays.asList(RUNNING), PAUSED, listener);
    }

    public static void restart(Context context, String vehicleNumber, String driverName, String remark, String[] shippingNoteNumbers, OnResultListener listener) {
        withVehicle(context, vehicleNumber, driverName, remark, shippingNoteNumbers, "重新开始", Arrays.asList(PAUSED), listener);
    }

    public static void stop(Context context, String[] shippingNoteNumbers, OnResultListener listener) {
        change(context, null, shippingNoteNumbers, "结束", Arrays.asList(RUNNING, PAUSED), STOPPED, listener);
    }

    // 开始和重新开始：运单由这辆车、这个司机运输，车牌号和司机必填
    private static void withVehicle(Context context, String vehicleNumber, String driverName, String remark, String[] shippingNoteNumbers,
                                    String act, List<String> from, OnResultListener listener) {
        if (TextUtils.isEmpty(vehicleNumber) || TextUtils.isEmpty(driverName)) {
            listener.onFailure("400", "车牌号和司机不能为空");
            return;
        }
        try {
            JSONObject vehicle = new JSONObject().put("vehicleNumber", vehicleNumber).put("driverName", driverName).put("remark", remark);
            change(context, vehicle, shippingNoteNumbers, act, from, RUNNING, listener);
        } catch (JSONException e) {
            listener.onFailure("500", e.getMessage());
        }
    }

    // 检查每个运单的状态都允许该操作，全部通过才改变状态；开始和重新开始时记下车辆、司机、备注
    private static void change(Context context, JSONObject vehicle, String[] shippingNoteNumbers,
                               String act, List<String> from, String to, OnResultListener listener) {
        SharedPreferences prefs = context.getSharedPreferences("LocationOpenApi", Context.MODE_PRIVATE);
        try {
            JSONObject[] notes = new JSONObject[shippingNoteNumbers.length];
            for (int i = 0; i < shippingNoteNumbers.length; i++) {
                notes[i] = new JSONObject(prefs.getString(shippingNoteNumbers[i], "{\"state\":\"" + NEW + "\"}"));
                String state = notes[i].getString("state");
                if (TextUtils.isEmpty(shippingNoteNumbers[i])) {
                    listener.onFailure("400", "运单号不能为空");
                    return;
                }
                if (!from.contains(state)) {
                    listener.onFailure("409", "运单" + shippingNoteNumbers[i] + state + "，不能" + act);
                    return;
                }
            }
            SharedPreferences.Editor editor = prefs.edit();
            for (int i = 0; i < shippingNoteNumbers.length; i++) {
                notes[i].put("state", to);
                if (vehicle != null) {
                    notes[i].put("vehicle", vehicle);
                }
                editor.putString(shippingNoteNumbers[i], notes[i].toString());
            }
            editor.apply();
            // In this stub, the listener is called on the calling thread before the method
            // returns; the platform SDK gets its answer from the platform's server.
            listener.onSuccess();
        } catch (JSONException e) {
            listener.onFailure("500", e.getMessage());
        }
    }
}
