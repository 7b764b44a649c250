/*
 * Blocks the calling thread as a watchdog for a service, so call it off the main thread. Each pass
 * of the loop sets a one-shot restart alarm two Auto_RunTime periods ahead, then waits one period,
 * so while the loop runs the alarm keeps moving and never fires. A preference listener on the
 * "safe" key cancels the alarm and wakes the wait once "true" is written, and the loop then ends
 * on its own check.
 */
package com.galrifen.Tmsp7.baidulocation.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.galrifen.Tmsp7.baidulocation.ClientApplication;

/**
 * 进程保活：进程pid被杀后由AlarmManager重新拉起serviceClass。
 * 进程活着时每个Auto_RunTime把重启闹钟往后推一次（进程一死闹钟就到点）；用户正常退出（safe=true）时取消闹钟并返回。
 * 在调用者的线程中一直运行到正常退出。
 */
public class EasonStrong {

	public static void start(Context context, int pid, Class<?> serviceClass, String args, boolean strong) {
		final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, serviceClass);
		intent.putExtra("args", args);
		// pid is the request code, so each watched pid gets its own PendingIntent;
		// FLAG_UPDATE_CURRENT refreshes the args extra when an existing one is reused.
		final PendingIntent restart = PendingIntent.getService(context, pid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// strong selects a wakeup alarm, which also fires while the device sleeps.
		int type = strong ? AlarmManager.ELAPSED_REALTIME_WAKEUP : AlarmManager.ELAPSED_REALTIME;
		final Object lock = new Object();
		SharedPreferences share = ClientApplication.getInstance().getShare();
		// 正常退出时立即取消重启闹钟
		SharedPreferences.OnSharedPreferenceChangeListener exit = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
				if ("safe".equals(key) && "true".equals(sp.getString(key, ""))) {
					synchronized (lock) {
						am.cancel(restart);
						lock.notifyAll();
					}
				}
			}
		};
		share.registerOnSharedPreferenceChangeListener(exit);
		Log.d("[EasonStrong]", "watch " + pid + " " + serviceClass.getName());
		synchronized (lock) {
			try {
				while (!"true".equals(ClientApplication.getInstance().getIsSafeExit())) {
					// With an Auto_RunTime of 60 s, the alarm is set for now + 120 s, and after
					// the 60 s wait it moves to a new now + 120 s.
					am.set(type, SystemClock.elapsedRealtime() + ClientApplication.Auto_RunTime * 2, restart);
					lock.wait(ClientApplication.Auto_RunTime);
				}
			} catch (InterruptedException e) {
				Log.d("[EasonStrong]", "interrupted");
			}
			// Cancelled here as well, so an interrupt also leaves no alarm set.
			am.cancel(restart);
		}
		share.unregisterOnSharedPreferenceChangeListener(exit);
	}
}
