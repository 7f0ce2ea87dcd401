package com.belratix.app.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.ConfigManager;
import com.belratix.base.promotion.view.PromotionAdDialogView;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.host.AppHost;
import com.belratix.host.ShadowGLThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.GameServerStandIn;

/**
 * The stores job from the start: the header's coin and gem buttons open the stores with the
 * server's packages; buying one, and the out-of-coins offer for a power-up the player can't
 * afford, end unpaid with the billing stand-in, and nothing is credited.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLThread.class, qualifiers = AppHost.DEVICE)
public class StoreJobTest {

	private static final String FAILED = "Purchase failed. Please try again.";

	@Test
	public void storesAndOfferEndUnpaid() throws Exception {
		GameServerStandIn server = GameServerStandIn.start(0);
		try (AppHost host = new AppHost()) {
			// Too few coins for the level's 100-coin bomb.
			server.world().getJSONObject("userInfo").put("cash", 60);
			ConfigManager.instance().setValue(ConfigManager.C_BASE_HOST, server.host());
			host.androidId(AppHost.ANDROID_ID);
			Activity home = host.launch();
			// The login's notice (the last of the login dialogs) and the ad before it are closed.
			assertTrue(host.pumpUntil(() -> find(host, MessageDialogView.class) != null, 120000));
			host.tap(find(host, MessageDialogView.class).findViewById(R.id.main_button));
			if (find(host, PromotionAdDialogView.class) != null) {
				host.tap(find(host, PromotionAdDialogView.class).findViewById(R.id.close_button));
			}

			host.tap(home.findViewById(R.id.cash_button));
			CoinsStoreDialogView coins = find(host, CoinsStoreDialogView.class);
			assertEquals("500 | Bag of Coins | $0.99", AppHost.texts(coins.findViewById(R.id.item_view1)));
			// Two of the cheapest pack for $1.98 give 1,000 coins: the bigger pack is 20% more.
			assertEquals("20% | more | 1,200 | 1,000 | Chest of Coins | $1.99",
					AppHost.texts(coins.findViewById(R.id.item_view2)));
			buyEndsUnpaid(host, coins.findViewById(R.id.item_view1).findViewById(R.id.buy_button));
			host.tap(coins.findViewById(R.id.close_button));

			host.tap(home.findViewById(R.id.gem_button));
			GemStoreDialogView gems = find(host, GemStoreDialogView.class);
			assertEquals("20 | $0.99", AppHost.texts(gems.findViewById(R.id.item_view1)));
			buyEndsUnpaid(host, gems.findViewById(R.id.item_view1).findViewById(R.id.buy_button));
			host.tap(gems.findViewById(R.id.close_button));

			// Level 1's bomb costs more than the player has: the coin offer.
			host.tap((View) findText(home.getWindow().getDecorView(), "1").getParent());
			LevelSelectDialogView levelSelect = find(host, LevelSelectDialogView.class);
			host.tap(levelSelect.findViewById(R.id.power_up1_view).findViewById(R.id.button));
			OutOfCoinDialogView offer = find(host, OutOfCoinDialogView.class);
			assertEquals("500 | for $0.99 | Buy coins | Close", AppHost.texts(offer));
			buyEndsUnpaid(host, offer.findViewById(R.id.buy_button));

			assertEquals(0, server.requests("processAppleStoreTransactions").size());
			assertEquals("60", ((TextView) home.findViewById(R.id.cash_label)).getText().toString());
			assertEquals("20", ((TextView) home.findViewById(R.id.gem_label)).getText().toString());
		} finally {
			server.stop();
		}
	}

	/** A buy tap shows the spinner; the stand-in's unpaid answer clears it with the failure message. */
	private static void buyEndsUnpaid(AppHost host, View buyButton) {
		host.tap(buyButton);
		host.pump(200);
		assertFalse(ViewUtil.isProcessingShowing());
		MessageDialogView failure = find(host, MessageDialogView.class);
		assertTrue(AppHost.texts(failure).contains(FAILED));
		host.tap(failure.findViewById(R.id.main_button));
		assertEquals(60, GameContext.instance().userInfo.getCash());
		assertEquals(20, GameContext.instance().userInfo.favorAmount);
	}

	/** The front-most view of the type laid over the window's content, or null. */
	private static <T extends View> T find(AppHost host, Class<T> type) {
		T found = null;
		for (View v : host.contentViews()) {
			if (type.isInstance(v) && v.isShown()) found = type.cast(v);
		}
		return found;
	}

	private static View findText(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
