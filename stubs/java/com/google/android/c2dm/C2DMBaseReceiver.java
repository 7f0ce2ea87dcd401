package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the C2DM push client library, which can't be had (the push service is gone). It
 * is not a push client: it hands out a registration id for the sender it is asked about, as the
 * service would, keeping one id per sender in the app's preferences, so the app goes on to send
 * it to its server. No messages arrive, so there is nothing to show or hold back while the game
 * is in front. The app's C2DMReceiver extends it and is declared as a receiver.
 */
public class C2DMBaseReceiver extends BroadcastReceiver {
	private static final String PREFERENCES = "c2dm_stand_in";

	public C2DMBaseReceiver() {
	}

	/**
	 * The registration id of this app for the sender, made on the first request.
	 */
	public static synchronized String registerC2DM(Context context, String senderId) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String key = "registration_id:" + senderId;
		String registrationId = preferences.getString(key, null);
		if (registrationId == null) {
			registrationId = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString(key, registrationId).commit();
		}
		return registrationId;
	}

	public static void gameStarted(Context context) {
	}

	public static void gameStopped(Context context) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
