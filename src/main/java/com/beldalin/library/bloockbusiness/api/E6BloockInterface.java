package com.beldalin.library.bloockbusiness.api;

import android.content.Context;

import com.beldalin.library.bloockbusiness.core.E6BloockCore;
import com.beldalin.library.bloockbusiness.listener.E6BloockListener;

/**
 * E6导出接口
 */
public class E6BloockInterface {
    /**
     * 业务逻辑成功结果获取蓝牙设备列表
     */
    public static final int GET_BLOOCK_SUCCESS = 1001;
    /**
     * 业务逻辑失败结果蓝牙设备列表为null
     */
    public static final int BLOOCK_LIST_NULL = 1002;
    /**
     * 网络断开
     */
    public static final int INTERNET_ERROR = 2000;

    /**
     * <p/>
     * 调用本方法开始蓝牙连接业务流程
     * 调用result方法回调结果，并在回调方法中写业务处理逻辑
     *
     * @param context     上下文
     * @param appKey      appKey
     * @param appSecret   appSecret
     * @param mListenner  蓝牙控制结果
     */
    public static void start(Context context, String appKey, String appSecret, E6BloockListener mListenner) {
        // A null context returns without calling the listener, so no result callback ever fires
        // for this call.
        if (context == null) {
            return;
        }
        // All settings go into the core before start(), because start() reads them on a background
        // thread. The same singleton holds them until stop() clears it.
        E6BloockCore.the().setContext(context);
        E6BloockCore.the().setAppKey(appKey);
        E6BloockCore.the().setSecret(appSecret);
        E6BloockCore.the().setListener(mListenner);
        E6BloockCore.the().start();
    }

    /**
     * <p/>
     * 设置经纬度 内置 当前位置
     *
     * @param lon 经度
     * @param lat 纬度
     */
    public static void setLocation(double lon, double lat) {
        E6BloockCore.the().setLocation(lon, lat);
    }

    /**
     * 停止蓝牙连接业务
     */
    public static void stop() {
        E6BloockCore.the().stop();
    }

    /**
     * Only affects the current core instance. stop() drops that instance, so logging is off again
     * after the next start() unless this is called again.
     */
    public static void setDebugMode(boolean isDebug) {
        E6BloockCore.the().setIsShowLog(isDebug);
    }

}
