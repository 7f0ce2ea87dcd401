package com.belratix.base.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belratix.app.controllers.GameController;

/**
 * Registered by RootAppBase for the screen going off and on and the user unlocking it, and
 * tells the game controller, which stops the game while the screen is off.
 */
public class DeviceStateBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			GameController.instance().screenOff();
		} else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
			GameController.instance().screenOn();
		}
	}
}
