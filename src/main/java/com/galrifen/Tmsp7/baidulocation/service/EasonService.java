package com.galrifen.Tmsp7.baidulocation.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.galrifen.Tmsp7.baidulocation.ClientApplication;
import com.galrifen.Tmsp7.baidulocation.receiver.AlarmReceiver;

/**
 * @Description:这个是守护service 守护另一个service
 */
public class EasonService extends Service {
	/**
	 * Checks run every half Auto_RunTime. For example, with Auto_RunTime at 60000 ms a check runs
	 * every 30 s, and a timestamp older than 120 s triggers a restart.
	 */
	private long EASON_CHECK_TIME = ClientApplication.Auto_RunTime/2 ;
	private Thread checker;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void onCreate() {
		super.onCreate();
	}	

	public int onStartCommand(Intent intent, int flags, int startId) {
		// A repeated start command while the checker thread is alive must not start a second loop.
		if (checker != null && checker.isAlive())
			return super.onStartCommand(intent, flags, Service.START_STICKY);
		checker = new Thread(new Runnable() {
			@Override
			public void run() {

				while (true) {
					try {
						CheckEvanService();
						Thread.sleep(EASON_CHECK_TIME);
						CheckLBS();
						System.gc();
					} catch (InterruptedException e) {
						// The interrupt from onDestroy ends the loop here.
						return;
					}
				}
			}
		});
		checker.start();
		return super.onStartCommand(intent, flags, Service.START_STICKY);
	}
	
	//检测LBS的service 上次时间和当前时间的间隔超过Auto_RunTime的两倍时重新开启闹钟
	public void CheckLBS(){
		// When "safe" was never written it reads as "error", so a missing flag is treated as not
		// logged out.
		if (getIsLoginOut().equals("true")){
			Log.d("test==","EasonServiceCheckLBS:正常退出");

			// A non-null notification marks tracking as running, and clearing it means the stop
			// runs only once per logout.
			if (AutoTrackService.notification != null){
				stopForeground(true);
				stopAlarmManager();
				AutoTrackService.notification = null;
			}
		}else{
			Log.d("test==","EasonServiceCheckLBS:未退出");
			// When no time was ever stored, getLastTime returns 0, so diff equals the current time
			// and the first check starts the alarm.
			long diff = System.currentTimeMillis() -getLastTime();
			Log.d("test==","EasonService检测LBSService，当前时间"+System.currentTimeMillis());
			Log.d("test==","EasonService检测LBSService，上次时间"+getLastTime());

			if (diff > (ClientApplication.Auto_RunTime * 2)){
				Log.d("test==","EasonService检测LBSService，重启服务"+diff/1000+"s前");
				startAlarmManager();
			}
		}
	}
	/**
	 * 开启 AlarmManager
	 */
	private void startAlarmManager(){
		Log.d("plugin  test====", "startAlarmManager");
		AlarmManager alarmManager = (AlarmManager) getSystemService (ALARM_SERVICE);
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.setAction("com.galrifen.Tmsp7.eason.alarm");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this,0, intent, 0);
		// Cancelling first makes the repeating alarm replace the earlier one rather than add a
		// second one. stopAlarmManager relies on the same action and receiver to match it.
		alarmManager.cancel(pendingIntent);
		long triggerAtTime = SystemClock.elapsedRealtime();
		int interval = 60 * 1000;
		// The alarm fires at once, then every 60 s, waking the device.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,triggerAtTime, interval, pendingIntent);
	}

	public void stopAlarmManager(){
		Log.d("plugin  test====", "stopAlarmManager");
		AlarmManager alarmManager = (AlarmManager) getSystemService (ALARM_SERVICE);
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.setAction("com.galrifen.Tmsp7.eason.alarm");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this,0, intent, 0);
		alarmManager.cancel(pendingIntent);
	}
	/**
	 * 获取最后执行的时间
	 */
	public long getLastTime() {
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(
				"yunitms", Context.MODE_MULTI_PROCESS);
		return sharedPreferences.getLong("yunitms",0);
	}

	public String getIsLoginOut() {
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(
				"yunitms", Context.MODE_MULTI_PROCESS);
		return  sharedPreferences.getString("safe","error");
	}
	//当服务销毁的时候拉起另一个（进程保活）
	public void onDestroy() {
		if (checker != null)
			checker.interrupt();
		stopForeground(true);
		// This is the same action CheckEvanService sends to bring EvanService back.
		Intent intent = new Intent("com.galrifen.Tmsp7.eason.evan");
		sendBroadcast(intent);
		super.onDestroy();
	}

	//内存不足的时候拉起另一个服务
	public void onLowMemory() {
		Intent intent = new Intent("com.galrifen.Tmsp7.eason.evan");
		sendBroadcast(intent);
		super.onLowMemory();
	}

	@TargetApi(14)
	public void onTrimMemory(int level) {
		Log.d("test==","Eason   level:"+level);
		System.gc();
		super.onTrimMemory(level);
	}
	//EvanService未运行时发广播拉起它
	private void CheckEvanService() {
		boolean isServiceRunning = false;
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		try {
			// If the lookup throws, isServiceRunning stays false and the start broadcast is still
			// sent.
			for (ActivityManager.RunningServiceInfo service : 
			manager.getRunningServices(Integer.MAX_VALUE)) {
				if ("com.galrifen.Tmsp7.baidulocation.service.EvanService".equals(service.service.getClassName())) {
					isServiceRunning = true;
				}
			}
		} catch (Exception e) {	
			Log.d("test==", "EasonService error"+e.toString());
		}
		if (!isServiceRunning) {
			Log.d("test==", "开启，EvanService");
			Intent i = new Intent("com.galrifen.Tmsp7.eason.evan");
			sendBroadcast(i);
		}
	}
}
