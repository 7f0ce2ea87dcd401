/*
 * Tests two promotion rules under Robolectric: a server ad dialog is ready only once its
 * background image is cached, and the promotion button sums the notification counts of menu
 * entries whose app is installed and launchable. installLaunchableApp is also used by
 * PromotionJobTest to put the promoted game on the device. setMenuAds swaps GameContext's whole
 * ads map, so each showPromotionButton call reads only the latest list.
 */
package com.belratix.base.promotion.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormApiBaseTest;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.promotion.model.PromotionAdDialog;
import com.belratix.base.promotion.model.PromotionAdMenuItem;
import com.belratix.base.util.DownloadManager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GameServerStandIn;

/**
 * When a server ad may be shown, and the count the promotion button shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

	@Test
	public void adDialogIsReadyOnlyOnceItsImagesAreDownloaded() throws Exception {
		GameServerStandIn server = GameServerStandIn.start(0);
		try {
			PromotionAdDialog ad = new PromotionAdDialog();
			ad.backgroundImageUrl = "http://" + server.host() + "/content/ads/ad_dialog_bg.png";

			// The first isReady answers false and, as the next assertion shows, has itself started
			// the image download.
			assertFalse(ad.isReady());
			assertTrue(DownloadManager.instance().isDownloadStarted(ad.backgroundImageUrl));
			// waitFor polls until the file is in the cache; only then may isReady turn true.
			StormApiBaseTest.waitFor(() -> DownloadManager.instance().isFileCached(ad.backgroundImageUrl));
			assertTrue(ad.isReady());
		} finally {
			server.stop();
		}
	}

	@Test
	public void buttonCountsNotificationsOfInstalledAppsOnly() {
		installLaunchableApp("com.example.installed");
		S8ActivityBase activity = Robolectric.buildActivity(S8ActivityBase.class).setup().get();

		ArrayList<PromotionAdMenuItem> ads = new ArrayList<PromotionAdMenuItem>();
		// Two entries for the installed package (2 + 1) and one for a missing package (5): the
		// label must read "3", so the missing app's 5 is left out.
		ads.add(menuItem("com.example.installed", 2));
		ads.add(menuItem("com.example.missing", 5));
		ads.add(menuItem("com.example.installed", 1));
		setMenuAds(ads);

		PromotionButtonView button = new PromotionButtonView(activity);
		button.showPromotionButton(true);
		Button count = (Button) button.findViewById(R.id.promotion_notification_button);
		assertEquals(View.VISIBLE, count.getVisibility());
		assertEquals("3", count.getText().toString());

		// A new list is counted again: only uninstalled apps leave no count to show.
		ArrayList<PromotionAdMenuItem> others = new ArrayList<PromotionAdMenuItem>();
		others.add(menuItem("com.example.missing", 5));
		// Only a missing app remains, so the count is hidden while the button stays, since the
		// list is not empty.
		setMenuAds(others);
		button.showPromotionButton(true);
		assertEquals(View.INVISIBLE, count.getVisibility());
		assertEquals(View.VISIBLE, button.getVisibility());

		// No ads: no button.
		setMenuAds(new ArrayList<PromotionAdMenuItem>());
		// An empty list hides the button itself, not just its count.
		button.showPromotionButton(true);
		assertEquals(View.INVISIBLE, button.getVisibility());
	}

	/** Installs an app with a launcher activity on the device, as the promoted games are. */
	static ComponentName installLaunchableApp(String packageName) {
		// The activity class name only has to be distinct within the package.
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		// The MAIN action with the LAUNCHER category is what a lookup for a package's launcher
		// activity matches, so without this filter the app would not count as launchable.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
		return component;
	}

	private static PromotionAdMenuItem menuItem(String appHandler, int notifications) {
		PromotionAdMenuItem item = new PromotionAdMenuItem();
		item.appHandler = appHandler;
		item.notificationBubble = notifications;
		return item;
	}

	private static void setMenuAds(ArrayList<PromotionAdMenuItem> ads) {
		StormHashMap menu = new StormHashMap();
		menu.put("ads", ads);
		// A new ads map each time, so no entry from an earlier call survives; the list sits under
		// "menu" then "ads".
		GameContext.instance().ads = new StormHashMap();
		GameContext.instance().ads.put("menu", menu);
	}
}
