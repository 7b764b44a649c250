/*
 * Listens, for as long as this started service lives, for the "tms.scan.bgy.action" broadcast, and
 * forwards the "ScanKey" string it carries to MainActivity's handler as message 3. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.galrifen.Tmsp7.bgservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Message;

import com.galrifen.Tmsp7.MainActivity;

public class BgyScanResultService extends Service {

    private ComandReceiver cr;


    @Override
    public void onCreate() {
        super.onCreate();
        cr = new ComandReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("tms.scan.bgy.action");
        // Registration is tied to the service lifetime, so scan broadcasts are delivered only
        // while the service runs.
        registerReceiver(cr, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        //关闭广播接收器
        if (cr != null) {
            unregisterReceiver(cr);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it works only as a started service.
        return null;
    }

    /**
     * 广播接收器
     */
    public class ComandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 获取扫描结果并交给MainActivity的Handler处理
            String result = intent.getStringExtra("ScanKey");
            // MainActivity.instance and its mHandler must already be set when a broadcast arrives,
            // since both are used directly; the result, which may be null if the extra is missing,
            // travels in msg.obj.
            Message msg=MainActivity.instance.mHandler.obtainMessage(3);
            msg.obj = result;
            MainActivity.instance.mHandler.sendMessage(msg);
        }
    }
}
