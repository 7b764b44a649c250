/*
 * Which broadcasts arrive depends on how this receiver is registered; each handled action only
 * updates a field on ClientApplication.
 */
package com.galrifen.Tmsp7.baidulocation.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.galrifen.Tmsp7.baidulocation.ClientApplication;

/**
 * 电量及通话状态监听：电量百分比存入ClientApplication，通话中（响铃/接听）时ClientApplication.Call为true。
 */
public class BatteryReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// The level is scaled to percent with integer division: level 45 on scale 50 gives 90.
			// A scale of zero or less uses the level as is.
			ClientApplication.getInstance().setBatteryPercent(scale > 0 ? level * 100 / scale : level);
		} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			// A missing state counts as no call; ringing and off-hook both count as in a call.
			ClientApplication.Call = state != null && !TelephonyManager.EXTRA_STATE_IDLE.equals(state);
		}
	}
}
