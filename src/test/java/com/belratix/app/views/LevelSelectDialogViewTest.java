package com.belratix.app.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Island;
import com.belratix.app.model.IslandData;
import com.belratix.base.ModelObjectManager;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.util.ViewUtil;
import com.belratix.host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Pre-game power-ups in the level select dialog: what the selected ones cost together, in coins
 * and in gems, is checked against the balances when one is picked and again on Play.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelSelectDialogViewTest {

	private static final String WORLD = "{'islands':{'island1':{'type':'IslandData','islandNumber':1,'parentId':0,'bundled':true,"
			+ "'levels':[{'type':'LevelDescriptor','name':'1','preGamePowerUps':['2001','2005','2002']}]}},"
			+ "'items':{"
			+ "'2001':{'type':'BubbleItem','id':2001,'icon':'item_bomb.png','cost':100,'favorCost':0,'bonusAmount':1},"
			+ "'2005':{'type':'BubbleItem','id':2005,'icon':'item_bomb.png','cost':100,'favorCost':0,'bonusAmount':1},"
			+ "'2002':{'type':'BubbleItem','id':2002,'icon':'item_rainbow.png','cost':0,'favorCost':3,'bonusAmount':1}},"
			+ "'userInfo':{'type':'UserInfo','cash':150,'favorAmount':5,'userData':{'type':'UserData','islandProgress':{"
			+ "'island1':{'type':'IslandProgress','isUnlocked':true,'maxLevelCompleted':-1}}}},"
			+ "'appStrings':{'ERROR:INSUFFICIENT_COINS':'Not enough coins.','ERROR:INSUFFICIENT_GEMS':'Not enough gems.'},"
			+ "'appConstants':{'type':'AppConstants','androidStoreProducts':{},'androidStoreGemProducts':{}}}";

	private S8ActivityBase activity;

	/** Taps the power-up's button; true if it stays selected. */
	private boolean pick(LevelSelectDialogView dialog, int id) {
		PreGamePowerUpView view = (PreGamePowerUpView) dialog.findViewById(id);
		view.findViewById(R.id.button).performClick();
		return view.selected;
	}

	/** The first text of the view shown last over the activity. */
	private String frontMessage() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		View front = content.getChildAt(content.getChildCount() - 1);
		return AppHost.texts(front).split(" \\| ")[0];
	}

	@Test
	public void selectedPowerUpsMustBeAffordableTogether() throws Exception {
		GameContext gc = GameContext.instance();
		gc.mergeChanges(new ModelObjectManager().parseHashMap(new JSONObject(WORLD)));
		activity = Robolectric.buildActivity(S8ActivityBase.class).setup().get();
		ViewUtil.popAllOverlays();
		LevelSelectDialogView dialog = LevelSelectDialogView.dialog(activity, new Island((IslandData) gc.islands.get("island1")), 0);
		dialog.show();

		// 100 of 150 coins: taken. Another 100 would make 200: refused, with the coin message.
		assertTrue(pick(dialog, R.id.power_up1_view));
		assertFalse(pick(dialog, R.id.power_up2_view));
		assertEquals("Not enough coins.", frontMessage());
		// 3 of 5 gems, on top of the coins: taken.
		assertTrue(pick(dialog, R.id.power_up3_view));

		// The gems spent meanwhile: Play is refused with the gem message and no game is set up.
		gc.userInfo.favorAmount = 2;
		ViewUtil.popAllOverlays();
		ViewUtil.showOverlay(dialog);
		dialog.findViewById(R.id.play_button).performClick();
		assertEquals("Not enough gems.", frontMessage());
		assertNull(CallCenter.get("GameActivity", "selectedPowerUps"));
		assertEquals(150, gc.userInfo.getCash());
	}
}
