package com.misavik.bubble;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.HomeActivity;
import com.belratix.base.activity.CallCenter;
import com.belratix.casual.controllers.AppBase;

/**
 * The Application the manifest names: the game's AppBase, with the time loading started and the
 * app's pages.
 */
public class App extends AppBase {
	/**
	 * Epoch milliseconds when loading started; the login time is reported against it.
	 */
	public static long startLoading;

	@Override
	public void onCreate() {
		startLoading = System.currentTimeMillis();
		super.onCreate();
	}

	@Override
	protected void registerActivities() {
		CallCenter.registerActivity(HomeActivity.class);
		CallCenter.registerActivity(GameActivity.class);
	}
}
