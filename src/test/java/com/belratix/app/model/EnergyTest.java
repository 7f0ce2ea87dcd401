package com.belratix.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.belratix.app.views.OutOfEnergyDialogView;
import com.belratix.base.ModelObjectManager;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.util.ViewUtil;
import com.belratix.casual.models.ChangeEvent;
import com.belratix.host.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Energy: regeneration by one unit per energyRecoveryTime on the server's clock, the cap at
 * maxEnergy, and a refill the gems don't cover (the paid refill is in EnergyJobTest). The user
 * comes parsed as the server sends it, with the server's clock an hour ahead of the device's.
 */
@RunWith(RobolectricTestRunner.class)
public class EnergyTest {

	private static final int RECOVERY = 600;

	private GameContext gc;
	private UserData userData;
	private int serverNow;

	@Before
	public void setUp() throws Exception {
		serverNow = (int) (System.currentTimeMillis() / 1000L) + 3600;
		String world = "{'userInfo':{'type':'UserInfo','favorAmount':20,'serverTime':" + serverNow + ","
				+ "'userData':{'type':'UserData','energy':2,'maxEnergy':5,'energyLastCheckpoint':" + (serverNow - 2 * RECOVERY - 100) + "}},"
				+ "'items':{'2100':{'type':'BubbleItem','id':2100,'icon':'item_energy.png','cost':0,'favorCost':10,'bonusAmount':5}},"
				+ "'appStrings':{'ERROR:INSUFFICIENT_GEMS':'Not enough gems.'},"
				+ "'appConstants':{'type':'AppConstants','energyRecoveryTime':" + RECOVERY + ",'energyIncrement':1,"
				+ "'energyRefillItemId':2100,'levelEnergyCost':1}}";
		gc = GameContext.instance();
		gc.mergeChanges(new ModelObjectManager().parseHashMap(new JSONObject(world)));
		userData = gc.userInfo.userData;
	}

	/** Seconds to the next unit, allowing for the device clock's second ticking over meanwhile. */
	private void assertNextUnitIn(int seconds) {
		int next = userData.energyNextUpdateInSeconds();
		assertTrue("next unit in " + next + " s, expected " + seconds, next <= seconds && next >= seconds - 2);
	}

	@Test
	public void energyRegeneratesOneUnitPerPeriodUpToTheCap() {
		// 2 periods and 100 s since the checkpoint: two more units, 500 s to the third.
		assertEquals(4, userData.energy());
		assertNextUnitIn(RECOVERY - 100);
		// Spending keeps the part period already earned.
		assertEquals(3, userData.addToEnergy(-1));
		assertNextUnitIn(RECOVERY - 100);

		// Long past: full, and time spent full is not stored up.
		userData.energyLastCheckpoint -= 10 * RECOVERY;
		assertEquals(5, userData.energy());
		assertEquals(5, userData.addToEnergy(3));
		assertEquals(4, userData.addToEnergy(-1));
		assertNextUnitIn(RECOVERY);
	}

	@Test
	public void aRefillWithTooFewGemsChargesNothingAndSaysSo() {
		S8ActivityBase activity = Robolectric.buildActivity(S8ActivityBase.class).setup().get();
		ViewUtil.popAllOverlays();
		userData.energy = 0;
		userData.energyLastCheckpoint = serverNow;

		gc.userInfo.favorAmount = 5;
		OutOfEnergyDialogView.dialog(activity).buyItem(null);
		assertEquals(0, userData.energy());
		assertEquals(5, gc.userInfo.favorAmount);
		assertTrue(gc.changeEvents.stream().noneMatch(e -> e instanceof ChangeEvent.BuyItemChangeEvent));
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals("Not enough gems.", AppHost.texts(content.getChildAt(content.getChildCount() - 1)).split(" \\| ")[0]);
	}
}
