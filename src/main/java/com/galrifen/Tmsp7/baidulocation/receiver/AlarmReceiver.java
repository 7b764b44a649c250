/*
 * Maps three custom broadcast actions to starting one service each; any other action is only
 * logged. Each match is exact, so an action that extends another doesn't also trigger the shorter
 * one.
 */
package com.galrifen.Tmsp7.baidulocation.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galrifen.Tmsp7.baidulocation.service.AutoTrackService;
import com.galrifen.Tmsp7.baidulocation.service.EasonService;
import com.galrifen.Tmsp7.baidulocation.service.EvanService;

/**
 * 闹钟及守护服务广播：定时闹钟拉起定位上传服务，两个守护服务互相拉起。
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("[AlarmReceiver]", "action = " + action);
		if ("com.galrifen.Tmsp7.eason.alarm".equals(action)) {
			// A service that is already running just gets another onStartCommand.
			context.startService(new Intent(context, AutoTrackService.class));
		} else if ("com.galrifen.Tmsp7.eason".equals(action)) {
			context.startService(new Intent(context, EasonService.class));
		} else if ("com.galrifen.Tmsp7.eason.evan".equals(action)) {
			context.startService(new Intent(context, EvanService.class));
		}
	}
}
