package com.belratix.base.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.activity.GameActivity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static switchboard between the app's pages. A page's name is its activity's class name without
 * the package ("HomeActivity", "GameActivity"). It keeps the game and background activities,
 * gives explicit intents for page names, and sets and reads an activity's public fields by name.
 * Values set for a page that is not running are kept and set on its activity when it is created,
 * before its onCreate() hook runs.
 */
public class CallCenter {
	private static GameActivity gameActivity;
	private static S8ActivityBase backgroundActivity;

	/** Page name to activity class, filled by RootAppBase.registerActivities(). */
	private static final Map<String, Class<? extends S8ActivityBase>> activityClasses = new HashMap<String, Class<? extends S8ActivityBase>>();

	/** Page name to the field values waiting for its activity, in the order they were set. */
	private static final Map<String, Map<String, Object>> pendingValues = new HashMap<String, Map<String, Object>>();

	public static GameActivity getGameActivity() {
		return gameActivity;
	}

	public static void registerGameActivity(GameActivity activity) {
		gameActivity = activity;
	}

	public static S8ActivityBase getBackgroundActivity() {
		return backgroundActivity;
	}

	public static void registerBackgroundActivity(S8ActivityBase activity) {
		backgroundActivity = activity;
	}

	public static void registerActivity(Class<? extends S8ActivityBase> activityClass) {
		activityClasses.put(activityClass.getSimpleName(), activityClass);
	}

	/**
	 * An explicit intent for the page, or null for a name that is no page. A page already running
	 * is brought to the front instead of being made again.
	 */
	public static Intent getActivityIntent(Context context, String name) {
		Class<? extends S8ActivityBase> activityClass = activityClasses.get(name);
		if (activityClass == null)
			return null;
		Intent intent = new Intent(context, activityClass);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return intent;
	}

	/**
	 * The installed app's launch intent (ACTION_MAIN), or else its store page.
	 */
	public static Intent getGameAppIntent(Context context, String appId) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(appId);
		if (intent == null)
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
		return intent;
	}

	/**
	 * Sets the public field on the page's running activity, or keeps the value for the activity
	 * the page gets next.
	 */
	public static void set(String name, String field, Object value) {
		S8ActivityBase activity = runningActivity(name);
		if (activity != null) {
			setField(activity, field, value);
		} else {
			Map<String, Object> values = pendingValues.get(name);
			if (values == null) {
				values = new LinkedHashMap<String, Object>();
				pendingValues.put(name, values);
			}
			values.put(field, value);
		}
	}

	/**
	 * The public field of the page's running activity; for a page not running, the value kept
	 * for it, or null.
	 */
	public static Object get(String name, String field) {
		S8ActivityBase activity = runningActivity(name);
		if (activity == null) {
			Map<String, Object> values = pendingValues.get(name);
			return values == null ? null : values.get(field);
		}
		try {
			return activity.getClass().getField(field).get(activity);
		} catch (Exception e) {
			Log.d(AppConfig.LOG_TAG, "CallCenter: cannot read " + name + "." + field, e);
			return null;
		}
	}

	/**
	 * Called by S8ActivityBase when the activity is created: the kept values are set on it and
	 * dropped.
	 */
	static void applyPendingValues(S8ActivityBase activity) {
		Map<String, Object> values = pendingValues.remove(activity.getClass().getSimpleName());
		if (values != null) {
			for (Map.Entry<String, Object> entry : values.entrySet())
				setField(activity, entry.getKey(), entry.getValue());
		}
	}

	/**
	 * The newest created activity of the page that is not finishing, or null.
	 */
	private static S8ActivityBase runningActivity(String name) {
		for (int i = S8ActivityBase.liveActivities.size() - 1; i >= 0; i--) {
			S8ActivityBase activity = S8ActivityBase.liveActivities.get(i);
			if (activity.getClass().getSimpleName().equals(name) && !activity.isFinishing())
				return activity;
		}
		return null;
	}

	private static void setField(S8ActivityBase activity, String field, Object value) {
		try {
			activity.getClass().getField(field).set(activity, value);
		} catch (Exception e) {
			// e.g. "currentSection", which no page has
			Log.d(AppConfig.LOG_TAG, "CallCenter: cannot set " + activity.getClass().getSimpleName() + "." + field, e);
		}
	}
}
