package com.belratix.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Debug;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belratix.app.controllers.GameController;
import com.belratix.base.RootAppBase;
import com.belratix.base.RootAppConfig;

import java.util.ArrayList;

/**
 * The Activity every screen extends. It keeps the app's activity stack current (an activity is
 * pushed when created, moved to the top when it comes to the front and popped when destroyed),
 * gives a new activity the values CallCenter kept for it, and runs the game loop again when a
 * page comes back to the front. Subclasses override the no-argument onCreate().
 */
public class S8ActivityBase extends Activity {

	/**
	 * Created and not yet destroyed activities, oldest first. Read by instance(Class) and
	 * CallCenter.
	 */
	static final ArrayList<S8ActivityBase> liveActivities = new ArrayList<S8ActivityBase>();

	/**
	 * Set while this activity starts another page of the app, until it comes to the front again,
	 * so that its stop is not taken for the app leaving the screen.
	 */
	private boolean internalTransition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		liveActivities.add(this);
		// Values set through CallCenter before this activity existed are in place before the hook
		// reads them.
		CallCenter.applyPendingValues(this);
		RootAppBase.instance().pushActivity(this);
		onCreate();
	}

	/**
	 * The creation hook subclasses override.
	 */
	protected void onCreate() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		internalTransition = false;
		// Moved to the top, so each activity is on the stack at most once.
		RootAppBase app = RootAppBase.instance();
		app.popActivity(this);
		app.pushActivity(this);
		// The home page stops the game loop when it leaves the screen; it runs again on return.
		if (RootAppBase.hasLoaded)
			GameController.instance().gameResumed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		liveActivities.remove(this);
		RootAppBase.instance().popActivity(this);
		dealloc();
	}

	/**
	 * Teardown when the activity is destroyed. Pages named in activitiesThatClearDrawables let go
	 * of their drawables.
	 */
	public void dealloc() {
		if (RootAppConfig.activitiesThatClearDrawables.contains(getClass().getSimpleName()))
			unbindDrawables(getWindow().getDecorView());
	}

	public Context getContext() {
		return this;
	}

	/**
	 * Redraws the page from the current data; pages with data override it.
	 */
	public void refresh() {
	}

	/**
	 * Switches to a section inside this page; pages with sections override it.
	 */
	public void jumpToSection(String section) {
	}

	/**
	 * Pages with a settings view override it.
	 */
	public void openSettingsPage() {
	}

	/**
	 * Starts another page over this one, which stays. effect is the entering animation (0 for
	 * none) and sound a loaded sound id (0 for none).
	 */
	public void startActivity(Intent intent, int effect, int sound) {
		internalTransition = true;
		if (sound != 0)
			RootAppBase.instance().playSound(sound);
		startActivity(intent);
		overridePendingTransition(effect, 0);
	}

	/**
	 * Starts another page and leaves this one. effect and dir are the entering and leaving
	 * animations (0 for none), sound a loaded sound id (0 for none). This page leaves the app's
	 * stack at once, so what is shown meanwhile goes to the page coming to the front.
	 */
	public void transitToActivity(Intent intent, int effect, int dir, int sound) {
		internalTransition = true;
		if (sound != 0)
			RootAppBase.instance().playSound(sound);
		startActivity(intent);
		finish();
		RootAppBase.instance().popActivity(this);
		overridePendingTransition(effect, dir);
	}

	public boolean isInternalActivityTransition() {
		return internalTransition;
	}

	/**
	 * The newest live activity that is a cls, or null.
	 */
	public static <T extends S8ActivityBase> T instance(Class<T> cls) {
		for (int i = liveActivities.size() - 1; i >= 0; i--) {
			S8ActivityBase activity = liveActivities.get(i);
			if (cls.isInstance(activity))
				return cls.cast(activity);
		}
		return null;
	}

	/**
	 * Pairs with instance(Class). The activity belongs to the system and instance(Class) holds
	 * nothing for the caller, so there is nothing to let go of.
	 */
	public static void releaseInstance(S8ActivityBase activity) {
	}

	/**
	 * Detaches the drawables of a view and all its descendants from their views, so images kept
	 * elsewhere no longer hold on to the views and their activity.
	 */
	public static void unbindDrawables(View view) {
		if (view == null)
			return;
		Drawable background = view.getBackground();
		if (background != null)
			background.setCallback(null);
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
			((ImageView) view).getDrawable().setCallback(null);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				unbindDrawables(group.getChildAt(i));
		}
	}

	/**
	 * True for large and extra-large screens.
	 */
	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Bytes left: the maximum Java heap minus the used Java heap minus the native heap.
	 */
	public static double getAvailableMemory() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory()) - (double) Debug.getNativeHeapAllocatedSize();
	}
}
