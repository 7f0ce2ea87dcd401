package com.belratix.app.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.belratix.app.R;
import com.belratix.app.activity.LevelPlayer;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.host.AppHost;
import com.belratix.host.ShadowGLThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
		// Too few coins for the level's 100-coin bomb.
		try (LevelPlayer player = LevelPlayer.start(world -> world.getJSONObject("userInfo").put("cash", 60))) {
			AppHost host = player.host;
			Activity home = host.current();

			host.tap(home.findViewById(R.id.cash_button));
			CoinsStoreDialogView coins = player.first(CoinsStoreDialogView.class);
			assertEquals("500 | Bag of Coins | $0.99", AppHost.texts(coins.findViewById(R.id.item_view1)));
			// Two of the cheapest pack for $1.98 give 1,000 coins: the bigger pack is 20% more.
			assertEquals("20% | more | 1,200 | 1,000 | Chest of Coins | $1.99",
					AppHost.texts(coins.findViewById(R.id.item_view2)));
			buyEndsUnpaid(player, coins.findViewById(R.id.item_view1).findViewById(R.id.buy_button));
			host.tap(coins.findViewById(R.id.close_button));

			host.tap(home.findViewById(R.id.gem_button));
			GemStoreDialogView gems = player.first(GemStoreDialogView.class);
			assertEquals("20 | $0.99", AppHost.texts(gems.findViewById(R.id.item_view1)));
			buyEndsUnpaid(player, gems.findViewById(R.id.item_view1).findViewById(R.id.buy_button));
			host.tap(gems.findViewById(R.id.close_button));

			// Level 1's bomb costs more than the player has: the coin offer.
			LevelSelectDialogView levelSelect = player.openLevel(0);
			host.tap(levelSelect.findViewById(R.id.power_up1_view).findViewById(R.id.button));
			OutOfCoinDialogView offer = player.first(OutOfCoinDialogView.class);
			assertEquals("500 | for $0.99 | Buy coins | Close", AppHost.texts(offer));
			buyEndsUnpaid(player, offer.findViewById(R.id.buy_button));

			assertEquals(0, player.server.requests("processAppleStoreTransactions").size());
			assertEquals("60", LevelPlayer.text(home, R.id.cash_label));
			assertEquals("20", LevelPlayer.text(home, R.id.gem_label));
		}
	}

	/** A buy tap shows the spinner; the stand-in's unpaid answer clears it with the failure message. */
	private static void buyEndsUnpaid(LevelPlayer player, View buyButton) {
		player.host.tap(buyButton);
		player.host.pump(200);
		assertFalse(ViewUtil.isProcessingShowing());
		MessageDialogView failure = player.top(MessageDialogView.class);
		assertTrue(AppHost.texts(failure).contains(FAILED));
		player.host.tap(failure.findViewById(R.id.main_button));
		assertEquals(60, GameContext.instance().userInfo.getCash());
		assertEquals(20, GameContext.instance().userInfo.favorAmount);
	}
}
