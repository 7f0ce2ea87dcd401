package com.belratix.base.promotion.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.HomeActivity;
import com.belratix.app.model.WorldMap;
import com.belratix.app.views.CoinsStoreDialogView;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.promotion.model.PromotionAdBillboard;
import com.belratix.host.AppHost;
import com.belratix.host.ShadowGLThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.GameServerStandIn;

/**
 * The promotions job from the start, on a device with the promoted game installed: the server's
 * notice blocks until its button, its ad dialog shows at login and closes, the promotion button
 * counts the menu's notifications and its menu entry starts the other game, and the billboard ad
 * on the map opens the ad dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLThread.class, qualifiers = AppHost.DEVICE)
public class PromotionJobTest {

	@Test
	public void promotionsAndNoticeFromTheServer() throws Exception {
		ComponentName otherGame = PromotionTest.installLaunchableApp("com.example.othergame");

		// Launched without LevelPlayer, which closes the login's dialogs, and so also without the
		// store's referrer broadcast: the first login waits its 5 s for one.
		try (AppHost host = new AppHost()) {
			GameServerStandIn server = host.startServer();
			host.androidId(AppHost.ANDROID_ID);
			Activity home = host.launch();
			assertTrue(host.pumpUntil(() -> find(host, MessageDialogView.class) != null
					&& find(host, PromotionAdDialogView.class) != null, 120000));

			// The notice blocks the header until its button is pressed.
			MessageDialogView notice = find(host, MessageDialogView.class);
			assertTrue(AppHost.texts(notice).startsWith("Welcome back!"));
			host.tap(home.findViewById(R.id.cash_button));
			assertNull(find(host, CoinsStoreDialogView.class));
			host.tap(notice.findViewById(R.id.main_button));
			assertNull(find(host, MessageDialogView.class));

			PromotionAdDialogView ad = find(host, PromotionAdDialogView.class);
			assertEquals("Try our other game!", AppHost.texts(ad));
			host.tap(ad.findViewById(R.id.close_button));
			assertNull(find(host, PromotionAdDialogView.class));

			TextView count = (TextView) home.findViewById(R.id.promotion_notification_button);
			assertTrue(count.isShown());
			assertEquals("1", count.getText().toString());
			host.tap(home.findViewById(R.id.promotion_button));
			assertTrue(host.pumpUntil(() -> find(host, PromotionMenuView.class) != null
					&& find(host, PromotionMenuView.class).findViewById(R.id.promotion_item_action_button) != null, 5000));
			PromotionMenuView menu = find(host, PromotionMenuView.class);
			assertTrue(AppHost.texts(menu).contains("Other Game | Play our other game"));
			// Touched without letting the host take the started intent away.
			View entry = menu.findViewById(R.id.promotion_item_action_button);
			long down = host.touch(entry, MotionEvent.ACTION_DOWN, entry.getWidth() / 2f, entry.getHeight() / 2f, 0);
			host.touch(entry, MotionEvent.ACTION_UP, entry.getWidth() / 2f, entry.getHeight() / 2f, down);
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(otherGame, started.getComponent());
			assertTrue(host.pumpUntil(() -> server.requests("/ads/engage").size() == 1, 5000));

			// Back from the island to the map, where the billboard ad is.
			host.tap(home.findViewById(R.id.back_button));
			host.pump(1500);
			PromotionAdBillboard billboard = WorldMap.instance().bubbleAds.get(0).ad;
			CGPoint at = DriveEngine.currentScene().screenCoordinatesForVertex(
					Vertex.make(billboard.billboardOffsetX, 0, billboard.billboardOffsetZ));
			host.tap(((HomeActivity) home).glview, at.x, at.y);
			assertTrue(host.pumpUntil(() -> find(host, PromotionAdDialogView.class) != null, 2000));
		}
	}

	/** The front-most view of the type laid over the window's content, or null. */
	private static <T extends View> T find(AppHost host, Class<T> type) {
		T found = null;
		for (View v : host.contentViews()) {
			if (type.isInstance(v) && v.isShown()) found = type.cast(v);
		}
		return found;
	}
}
