package com.belratix.base.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.belratix.base.RootAppBase;

/**
 * Receives the store's install referrer broadcast (com.android.vending.INSTALL_REFERRER). The
 * referrer is kept in the app's preferences for the first login, and "has_set_install_referrer"
 * is set so the login stops waiting for it.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
	private static final String REFERRER_KEY = "install_referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		String value = intent.getStringExtra("referrer");
		// Same preferences file as RootAppBase and StormApi: named after the package.
		SharedPreferences preferences = context.getSharedPreferences(context.getApplicationInfo().packageName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		if (value != null) {
			editor.putString(REFERRER_KEY, value);
		}
		editor.putBoolean("has_set_install_referrer", true);
		editor.commit();
	}

	/**
	 * The referrer received in this or an earlier run, or null when none came.
	 */
	public static String getReferrer() {
		return RootAppBase.instance() == null ? null : RootAppBase.preferences().getString(REFERRER_KEY, null);
	}
}
