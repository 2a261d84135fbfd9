/*
 * On boot, starts RObnolixService with the foreground-start action, but only when a username and
 * password are saved. Push delivery must also rely on it: either push_item is "mqtt", or the token
 * is missing, blank or the literal "null" written when FCM registration gave up.
 */
package com.obnolix.passenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartServiceReceiver extends BroadcastReceiver {

	Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			// Each token test reads the preference again, with a default that fits that test.
			if (SharedPreferencesManager.read("USERNAME", null) != null && SharedPreferencesManager.read("PASSWORDUSER", null) != null && (SharedPreferencesManager.read("push_item", "").equals("mqtt") || SharedPreferencesManager.read("TOKEN", "").equals("null") || SharedPreferencesManager.read("TOKEN", null) == null || SharedPreferencesManager.read("TOKEN", "").trim().equals(""))) {
				Intent in = new Intent(context, RObnolixService.class);
				in.setAction(ConstantsURL.STARTFOREGROUND_ACTION);
				context.startService(in);
			}

		}
	}

}
