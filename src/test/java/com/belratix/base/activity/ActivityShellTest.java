package com.belratix.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.belratix.base.ConfigManager;
import com.belratix.base.RootAppBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Pages: values passed to a page through CallCenter, the activity stack currentActivity() reads,
 * and jumpToPage's page names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityShellTest {

	/** A page that notes what its fields held when its onCreate hook ran. */
	public static class ShopActivity extends S8ActivityBase {
		public int currentLevelNumber;
		public Object currentIsland;
		public String currentSection;
		int levelInOnCreate = -1;
		Object islandInOnCreate;
		String section;

		@Override
		protected void onCreate() {
			levelInOnCreate = currentLevelNumber;
			islandInOnCreate = currentIsland;
		}

		@Override
		public void jumpToSection(String section) {
			this.section = section;
		}
	}

	public static class MapActivity extends S8ActivityBase {
	}

	/** The app object as far as its activity stack; MapActivity is its background page. */
	static class TestApp extends RootAppBase {
		TestApp() {
			attachBaseContext(RuntimeEnvironment.getApplication());
			activityStack = new LinkedList<S8ActivityBase>();
		}

		@Override
		public boolean isBackgroundActivity(S8ActivityBase a) {
			return a instanceof MapActivity;
		}
	}

	private TestApp app;
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() {
		app = new TestApp();
		ConfigManager.instance().setValue(ConfigManager.C_APP_BASE, app);
		CallCenter.registerBackgroundActivity(null);
		CallCenter.registerActivity(ShopActivity.class);
		CallCenter.registerActivity(MapActivity.class);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> controller : controllers)
			if (!controller.get().isDestroyed())
				controller.destroy();
	}

	private <T extends S8ActivityBase> ActivityController<T> start(Class<T> page) {
		ActivityController<T> controller = Robolectric.buildActivity(page).setup();
		controllers.add(controller);
		return controller;
	}

	@Test
	public void valuesReachThePageBeforeItsOnCreateAndThenTheRunningPage() {
		Object island = new Object();
		CallCenter.set("ShopActivity", "currentLevelNumber", 4);
		CallCenter.set("ShopActivity", "currentIsland", island);
		assertEquals(4, CallCenter.get("ShopActivity", "currentLevelNumber"));

		ShopActivity shop = start(ShopActivity.class).get();
		assertEquals(4, shop.levelInOnCreate);
		assertSame(island, shop.islandInOnCreate);

		// A running page gets the value at once and is read back from its field.
		CallCenter.set("ShopActivity", "currentLevelNumber", 7);
		assertEquals(7, shop.currentLevelNumber);
		assertEquals(7, CallCenter.get("ShopActivity", "currentLevelNumber"));

		// One that is finishing is not the page any more: the value waits for the next one.
		shop.finish();
		CallCenter.set("ShopActivity", "currentLevelNumber", 9);
		assertEquals(7, shop.currentLevelNumber);
		assertEquals(9, start(ShopActivity.class).get().levelInOnCreate);
	}

	@Test
	public void currentActivityIsThePageInFrontUntilItIsDestroyed() {
		ActivityController<MapActivity> map = start(MapActivity.class);
		CallCenter.registerBackgroundActivity(map.get());
		assertSame(map.get(), app.currentActivity());

		ActivityController<ShopActivity> shop = start(ShopActivity.class);
		assertSame(shop.get(), app.currentActivity());
		assertSame(shop.get(), S8ActivityBase.instance(ShopActivity.class));

		// The map comes back to the front with the shop still alive behind it.
		shop.pause();
		map.pause().resume();
		assertSame(map.get(), app.currentActivity());
		shop.resume();
		assertSame(shop.get(), app.currentActivity());

		shop.pause().stop().destroy();
		assertSame(map.get(), app.currentActivity());
		assertNull(S8ActivityBase.instance(ShopActivity.class));
	}

	@Test
	public void jumpToPageMapsControllerNamesToExplicitIntentsForTheirPages() {
		MapActivity map = start(MapActivity.class).get();

		// The background page stays and the shop is started over it, with its section kept for it.
		RootAppBase.jumpToPage("ShopViewController.gems", 0, 0, 0);
		Intent started = shadowOf(map).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), started.getComponent().getClassName());
		assertFalse(map.isFinishing());
		ShopActivity shop = start(ShopActivity.class).get();
		assertEquals("gems", shop.currentSection);

		// On the page already: only its section changes.
		RootAppBase.jumpToPage("ShopViewController.coins", 0, 0, 0);
		assertEquals("coins", shop.section);
		assertNull(shadowOf(shop).getNextStartedActivity());

		// From another page the jump leaves it; a name that is no page starts nothing.
		RootAppBase.jumpToPage("MapActivity", 0, 0, 0);
		assertEquals(MapActivity.class.getName(), shadowOf(shop).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shop.isFinishing());
		RootAppBase.jumpToPage("PauseActivity", 0, 0, 0);
		assertNull(shadowOf(shop).getNextStartedActivity());
	}
}
