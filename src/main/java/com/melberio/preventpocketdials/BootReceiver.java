/*
 * Starts SensorService after boot, but only when the isOn flag in the settings app's
 * PreventPocketDials preferences is true. Those preferences are read through a package context for
 * com.android.settings, so the switch state lives in that app's storage rather than this one's.
 */
package com.melberio.preventpocketdials;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
	private Context settingsContext;
	private String TAG = "preventpocketdials";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG,"bootReceived");
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			try {
				settingsContext = context.createPackageContext(
						"com.android.settings", Context.CONTEXT_IGNORE_SECURITY);
				SharedPreferences preferences = settingsContext
						.getSharedPreferences("PreventPocketDials",
								Context.MODE_WORLD_READABLE);
				// isOn defaults to false, so a missing preference file or key leaves the service
				// stopped.
				boolean isOn = preferences.getBoolean("isOn", false);
				if (isOn) {
					Intent serviceIntent = new Intent().setClassName(
							"com.melberio.preventpocketdials",
							"com.melberio.preventpocketdials.SensorService");
					context.startService(serviceIntent);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		}
	}
}
