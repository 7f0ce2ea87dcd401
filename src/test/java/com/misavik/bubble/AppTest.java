package com.misavik.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.HomeActivity;
import com.belratix.casual.controllers.AppBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app as the manifest starts it: the Application, then the launcher page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void theAppStartsAndItsLauncherEntryOpensTheHomePage() {
		Application application = RuntimeEnvironment.getApplication();
		assertSame(application, AppBase.instance());
		assertTrue(App.startLoading > 0);

		Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
		assertSame(home, AppBase.instance().currentActivity());
		assertSame(home, HomeActivity.instance());
		// The title screen shows while the login runs.
		assertNotNull(home.titleScreenView);

		// The home controller is this page, so nothing starts; the game page is started by name.
		AppBase.jumpToPage("HomeViewController", 0, 0, 0);
		assertNull(shadowOf(home).getNextStartedActivity());
		AppBase.jumpToPage("GameActivity", 0, 0, 0);
		assertEquals(GameActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
