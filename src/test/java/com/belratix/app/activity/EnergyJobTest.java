package com.belratix.app.activity;

import static com.belratix.app.activity.LevelPlayer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belratix.app.R;
import com.belratix.app.model.BubbleItem;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.UserData;
import com.belratix.app.views.EnergyStoreDialogView;
import com.belratix.app.views.LevelCompletedDialogView;
import com.belratix.app.views.LevelSelectDialogView;
import com.belratix.app.views.OutOfEnergyDialogView;
import com.belratix.casual.models.ItemBase;
import com.belratix.casual.models.UserInfo;
import com.belratix.host.AppHost;
import com.belratix.host.ShadowGLThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The energy job, from the start as a user plays it: energy shown in the map's header with its
 * countdown and store button, one unit back when the clock has moved on by the recovery time, the unit a level
 * costs, and with none left the out-of-energy dialog, whose refill charges gems, fills energy and
 * opens the level the user asked for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLThread.class, qualifiers = AppHost.DEVICE)
public class EnergyJobTest {

	@Test
	public void spendRegenerateRunOutAndRefill() throws Exception {
		try (LevelPlayer player = LevelPlayer.start()) {
			AppHost host = player.host;
			HomeActivity home = (HomeActivity) host.current();
			UserInfo user = GameContext.instance().userInfo;
			UserData userData = user.userData;
			int recovery = GameContext.instance().appConstants.energyRecoveryTime;

			// Out of energy since just now: 0 in the header, the whole recovery time to wait.
			userData.energy = 0;
			userData.energyLastCheckpoint = GameContext.instance().now();
			host.pump(300);
			assertEquals("0", text(home, R.id.energy_label));
			assertTimer(home, recovery);
			// The header's energy button opens the energy store.
			host.tap(home.findViewById(R.id.energy_button));
			assertNotNull(player.first(EnergyStoreDialogView.class));
			player.back();

			// The clock moved on by the recovery time and 30 s: one unit back, 30 s into the next.
			user.serverTime += recovery + 30;
			host.pump(300);
			assertEquals("1", text(home, R.id.energy_label));
			assertTimer(home, recovery - 30);

			// One unit is what the level costs: it opens, and winning it gives none back.
			player.openLevel(0);
			player.play();
			assertEquals(0, userData.energy());
			player.shootAt(1, 0);
			player.shootAt(9, 0);
			assertTrue(host.pumpUntil(() -> player.first(LevelCompletedDialogView.class) != null, 30000));

			// Next level, with no energy left: the out-of-energy dialog instead.
			host.tap(player.first(LevelCompletedDialogView.class).findViewById(R.id.next_button));
			assertTrue(host.pumpUntil(() -> host.current() == home && player.first(OutOfEnergyDialogView.class) != null, 20000));
			assertEquals("0", text(home, R.id.energy_label));
			int gems = user.favorAmount;

			// The refill: gems charged, energy full, the purchase sent, and the level opens.
			host.tap(player.first(OutOfEnergyDialogView.class).findViewById(R.id.refill_button));
			int item = GameContext.instance().appConstants.energyRefillItemId;
			assertEquals(gems - ((BubbleItem) ItemBase.loadById(item)).favorCost, user.favorAmount);
			host.pump(300);
			assertEquals(String.valueOf(userData.maxEnergy), text(home, R.id.energy_label));
			assertEquals("", text(home, R.id.energy_timer_label));
			LevelSelectDialogView levelSelect = player.first(LevelSelectDialogView.class);
			assertNotNull("the level did not open after the refill", levelSelect);
			assertEquals("2", text(levelSelect, R.id.level_number));
			assertTrue(host.pumpUntil(() -> player.sent("bi," + item + ",1"), 20000));
		}
	}

	/** The header's countdown "+1 in mm:ss" shows the seconds, less the few the test takes. */
	private static void assertTimer(HomeActivity home, int seconds) {
		String timer = text(home, R.id.energy_timer_label);
		assertTrue(timer, timer.startsWith("+1 in "));
		String[] mmss = timer.substring(6).split(":");
		int shown = Integer.parseInt(mmss[0]) * 60 + Integer.parseInt(mmss[1]);
		assertTrue(timer + " for " + seconds + " s", shown <= seconds && shown >= seconds - 3);
	}
}
