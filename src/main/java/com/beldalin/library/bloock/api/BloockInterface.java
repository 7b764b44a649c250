/*
 * Entry point for the lock library. start stores the context, the allowed MAC list and the
 * listener in the shared BloockCore singleton, then starts BloockService, so those values are in
 * place before the service runs. stop stops that service through the stored context and clears the
 * context.
 */
package com.beldalin.library.bloock.api;

import android.content.Context;
import android.content.Intent;

import com.beldalin.library.bloock.core.BloockCore;
import com.beldalin.library.bloock.listener.BloockListener;
import com.beldalin.library.bloock.service.BloockService;

import java.util.List;

/**
 * 蓝牙锁导出接口
 */
public class BloockInterface {

    /**
     * 开始蓝牙通信服务：扫描、连接、认证、锁车或开锁
     *
     * @param context   上下文
     * @param listMac   允许操作的蓝牙锁MAC地址列表
     * @param mListener 每一步的结果回调
     */
    public static void start(Context context, List<String> listMac, BloockListener mListener) {
        // A null context makes start do nothing: no value is stored and no service starts.
        if (context == null) {
            return;
        }
        BloockCore.the().setContext(context);
        BloockCore.the().setListMac(listMac);
        BloockCore.the().setListener(mListener);
        context.startService(new Intent(context, BloockService.class));
    }

    /**
     * 停止蓝牙通信服务
     */
    public static void stop() {
        Context context = BloockCore.the().getContext();
        if (context == null) {
            return;
        }
        context.stopService(new Intent(context, BloockService.class));
        // The context is cleared last, so a second stop returns early at the null check.
        BloockCore.the().setContext(null);
    }
}
