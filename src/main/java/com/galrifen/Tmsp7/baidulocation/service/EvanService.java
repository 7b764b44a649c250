package com.galrifen.Tmsp7.baidulocation.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.galrifen.Tmsp7.baidulocation.ClientApplication;
import com.galrifen.Tmsp7.baidulocation.util.EasonStrong;

/**
 * @Description：这个是守护eason服务
 */
public class EvanService extends Service {

	/**
	 * This checks once per Auto_RunTime, half as often as EasonService checks.
	 */
	private long EVAN_CHECK_TIME = ClientApplication.Auto_RunTime;
	private Thread checker;

	@Override
	public void onCreate() {
		Log.d("test==","Evan   onCreate");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// EasonStrong.start is called off the main thread so onCreate does not wait on it.
				EasonStrong.start(EvanService.this, Process.myPid(), EvanService.class, "", true);
			}
		}).start();
		super.onCreate();
	}

	//当服务销毁的时候拉起另一个（进程保活）
	public void onDestroy() {
		Log.d("test==","Evan onDestory");
		if (checker != null)
			checker.interrupt();
		// This is the same action CheckEasonService sends, so each service brings the other back.
		Intent intent = new Intent("com.galrifen.Tmsp7.eason");
		sendBroadcast(intent);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// A repeated start command must not start a second checker loop.
		if (checker != null && checker.isAlive())
			return super.onStartCommand(intent, flags, Service.START_STICKY);
		checker = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						CheckEasonService();
						Thread.sleep(EVAN_CHECK_TIME);
						System.gc();
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		checker.start();
		return super.onStartCommand(intent, flags, Service.START_STICKY);
	}
		//内存不足的时候拉起另一个服务
	public void onLowMemory() {
		Intent intent = new Intent("com.galrifen.Tmsp7.eason");
		sendBroadcast(intent);
		super.onLowMemory();
	}

	@TargetApi(14)
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	private void CheckEasonService() {
		boolean isServiceRunning = false;
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		try {
			for (ActivityManager.RunningServiceInfo service : 
				manager.getRunningServices(Integer.MAX_VALUE)) {
				if ("com.galrifen.Tmsp7.baidulocation.service.EasonService".equals(service.service.getClassName())) {
					isServiceRunning = true;
				}
			}
		} catch (Exception e) {}
		// If the lookup threw, this still sees false and sends the start broadcast.
		if (!isServiceRunning) {
			Log.d("test==", "开启，EasonService");
			Intent i = new Intent("com.galrifen.Tmsp7.eason");
			sendBroadcast(i);
		}
	}
}
