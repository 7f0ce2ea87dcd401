package com.belratix.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belratix.app.model.GameContext;
import com.belratix.app.model.Island;
import com.belratix.app.model.IslandData;
import com.belratix.app.model.IslandProgress;
import com.belratix.app.model.LevelProgress;
import com.belratix.app.techdemo.models.LevelModel;
import com.belratix.base.ModelObjectManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Island locking on the map (by the parent island and by the star threshold) and the unlock a
 * won level brings (GameActivity.unlockIslands), on two islands parsed as the server sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class IslandUnlockTest {

	/** Island 1 (two levels, level 0 done with 3 stars), island 2 behind it needing 5 stars. */
	private static final String WORLD = "{'islands':{"
			+ "'island1':{'type':'IslandData','islandNumber':1,'parentId':0,'childIds':[2],'starThreshold':0,'bundled':true,"
			+ "'levels':[{'type':'LevelDescriptor','name':'1'},{'type':'LevelDescriptor','name':'2'}]},"
			+ "'island2':{'type':'IslandData','islandNumber':2,'parentId':1,'childIds':[],'starThreshold':5,'bundled':true,"
			+ "'levels':[{'type':'LevelDescriptor','name':'3'}]}},"
			+ "'userInfo':{'type':'UserInfo','userData':{'type':'UserData','islandProgress':{"
			+ "'island1':{'type':'IslandProgress','isUnlocked':true,'maxLevelCompleted':0,"
			+ "'levelProgress':{'level0':{'type':'LevelProgress','stars':3}}}}}},"
			+ "'appConstants':{'type':'AppConstants','maximumGameHeight':13,"
			+ "'bubblesRemovedBonusTiersMultipliersString':'1|1','bubblesDroppedBonusTiersMultipliersString':'1|1',"
			+ "'bubblesChainBonusTiersMultipliersString':'1|1','bubblesChainDroppedBonusTiersMultipliersString':'1|1',"
			+ "'bubblesRemainingBonusTiersMultipliersString':'1|1'}}";

	private GameContext gc;

	@Before
	public void setUp() throws Exception {
		gc = GameContext.instance();
		gc.mergeChanges(new ModelObjectManager().parseHashMap(new JSONObject(WORLD)));
	}

	private IslandProgress island1() {
		return (IslandProgress) gc.userInfo.userData.islandProgress.get("island1");
	}

	private Island island2() {
		Island island = new Island((IslandData) gc.islands.get("island2"));
		island.checkIfUnlocked();
		island.checkShowLockBillboard();
		return island;
	}

	/** The level won on island 1 as the level model the game ends with. */
	private List<Integer> winLevel1(int stars) {
		LevelProgress lp = new LevelProgress();
		lp.stars = stars;
		island1().levelProgress().put("level1", lp);
		GameActivity ga = Robolectric.buildActivity(GameActivity.class).get();
		ga.levelModel = new LevelModel(11, 13);
		ga.levelModel.islandNumber = 1;
		ga.levelModel.levelNumber = 1;
		List<Integer> unlockedThresholdIslands = new ArrayList<Integer>();
		ga.unlockIslands(stars, unlockedThresholdIslands);
		return unlockedThresholdIslands;
	}

	@Test
	public void lockedByParentUntilItsLastLevelThenByStars() {
		// Island 1 unfinished: the parent message, whatever the stars.
		Island locked = island2();
		assertFalse(locked.unlocked());
		assertTrue(locked.showLockBillboard());
		assertFalse(locked.showLockThresholdBillboard());

		// Island 1 finished with 3 of the 5 stars: the star-threshold message.
		island1().maxLevelCompleted = 1;
		locked = island2();
		assertFalse(locked.unlocked());
		assertFalse(locked.showLockBillboard());
		assertTrue(locked.showLockThresholdBillboard());
	}

	@Test
	public void winningTheLastLevelWithTooFewStarsLeavesTheNextIslandLocked() {
		assertTrue(winLevel1(1).isEmpty());
		assertEquals(1, island1().maxLevelCompleted);
		assertEquals(null, gc.userInfo.userData.islandProgress.get("island2"));
		assertTrue(island2().showLockThresholdBillboard());
	}

	@Test
	public void winningTheLastLevelWithEnoughStarsUnlocksTheNextIsland() {
		assertEquals(java.util.Arrays.asList(2), winLevel1(2));
		IslandProgress unlocked = (IslandProgress) gc.userInfo.userData.islandProgress.get("island2");
		assertTrue(unlocked.isUnlocked);
		assertEquals(-1, unlocked.maxLevelCompleted);
		Island island = island2();
		assertTrue(island.unlocked());
		assertFalse(island.showLockBillboard());
		assertFalse(island.showLockThresholdBillboard());
		assertEquals(2, gc.userInfo.userData.furthestIslandNumber());
	}
}
