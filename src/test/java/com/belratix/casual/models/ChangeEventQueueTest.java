/*
 * Exercises GameContext's change-event queue through a helper that stamps each event with one
 * fixed time before adding it. One test queues an event of every kind and fills in its fields
 * afterwards. It then compares the whole queue with a wire string built from the expected records.
 * The other test fills the queue to MAX_CHANGE_EVENTS and checks the trim that one more event
 * causes. Both tests use the shared GameContext singleton, so setUp empties the queue, and each
 * test reads the version counter first and checks versions relative to it.
 */
package com.belratix.casual.models;

import static org.junit.Assert.assertEquals;

import com.belratix.app.model.GameContext;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The change-event queue: every kind the game queues in its wire format, numbered in order, and
 * the queue's bound (at MAX_CHANGE_EVENTS the oldest go, MIN_CHANGE_EVENTS stay).
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeEventQueueTest {

	/**
	 * Fixed time given to every queued event, so the expected records can include it as it stands.
	 */
	private static final int T = 1700000000;
	private GameContext gc;

	@Before
	public void setUp() {
		gc = GameContext.instance();
		// The singleton keeps its queue between tests; emptying it makes sizes and indexes start
		// at zero, while changeEventVersion is left as it was.
		gc.removeAllChangeEvents();
	}

	/**
	 * Sets the time before adding and returns the same event typed as passed in, so callers can
	 * fill its fields afterwards, as in queue(...).questId = 101.
	 */
	private <E extends ChangeEvent> E queue(E event) {
		event.time = T;
		gc.addChangeEvent(event);
		return event;
	}

	@Test
	public void eachKindTravelsInItsWireFormat() {
		// Versions come from this counter as events are added, so the first event queued here gets
		// v + 1.
		int v = gc.changeEventVersion;

		ChangeEvent.StartLevelChangeEvent slce = queue(new ChangeEvent.StartLevelChangeEvent());
		slce.islandNumber = 1;
		slce.levelNumber = 0;
		slce.items.addAll(Arrays.asList(2001, 2002));
		ChangeEvent.FinishLevelChangeEvent flce = queue(new ChangeEvent.FinishLevelChangeEvent());
		flce.islandNumber = 1;
		flce.levelNumber = 0;
		flce.currentScore = 12345;
		flce.stars = 3;
		flce.coinsAwarded = 40;
		flce.bubblesRemaining = 5;
		flce.timeSpent = 100;
		flce.gemsAwarded = 2;
		flce.itemIds = Arrays.asList("2001");
		flce.maxChainCount = 4;
		flce.totalDroppedScore = 300;
		flce.totalPoppedScore = 1200;
		flce.bubblesFired = 20;
		flce.totalBubblesDropped = 10;
		flce.totalBubblesPopped = 40;
		flce.babiesSaved = 3;
		ChangeEvent.BuyItemChangeEvent bi = queue(new ChangeEvent.BuyItemChangeEvent());
		bi.itemId = 2100;
		bi.quantity = 1;
		queue(new ChangeEvent.StartQuest()).questId = 101;
		ChangeEvent.QuestTask qt = queue(new ChangeEvent.QuestTask());
		qt.taskType = 224;
		qt.value = 1;
		qt.questId = 101;
		qt.taskIndex = 1;
		queue(new ChangeEvent.QuestCompleted()).questId = 101;
		ChangeEvent.FinishExpiredQuest feqc = queue(new ChangeEvent.FinishExpiredQuest());
		feqc.questId = 102;
		feqc.buyReward = true;
		ChangeEvent.SkipQuestTask sqt = queue(new ChangeEvent.SkipQuestTask());
		sqt.questId = 101;
		sqt.taskIndex = 2;
		sqt.skipCost = 5;
		queue(new ChangeEvent.FinishTutorialChangeEvent()).tutorialName = "intro";
		ChangeEvent.UserInfoChangeEvent user = queue(new ChangeEvent.UserInfoChangeEvent());
		user.setting = "music";
		user.value = "0";
		ChangeEvent.TrackerChangeEvent tracker = queue(new ChangeEvent.TrackerChangeEvent());
		tracker.key = "shop";
		tracker.value = "open";
		queue(new ChangeEvent.PerformAction()).action = "login--callTime-2";
		ChangeEvent.DevicePerformanceStats dps = queue(new ChangeEvent.DevicePerformanceStats());
		dps.averageFrameRate = 58;
		dps.frameRateDeviation = 2;
		dps.worstFrameRate = 40;
		dps.bestFrameRate = 60;
		dps.numberOfFrameRateSamples = 9;

		// Records in queue order, without their version, time and trailing 0. Lists go out as a
		// count followed by the entries: slce items give 2,2001,2002 and flce itemIds gives
		// 1,2001. feqc's buyReward true goes out as 1. Every field is set after its event was
		// queued, so a match also shows that those later values reach the wire.
		String[] expected = {
				"slce,1,0,2,2001,2002",
				"flce,1,0,12345,3,40,0,0,5,100,2,1,2001,4,300,1200,20,10,40,3",
				"bi,2100,1",
				"sq,101",
				"qt,224,1,101,1",
				"qc,101",
				"feqc,102,1",
				"sqt,101,2,5",
				"ftce,intro",
				"user,music,0",
				"tracker,shop,open",
				"pace,login--callTime-2",
				"dps,58,2,40,60,9"};
		StringBuilder wire = new StringBuilder();
		for (int i = 0; i < expected.length; i++) {
			// Each record becomes version,time,record,0 and records are joined by ';'; the first
			// is (v + 1),T,slce,1,0,2,2001,2002,0 and the i-th carries version v + 1 + i.
			wire.append(i == 0 ? "" : ";").append(v + 1 + i).append(',').append(T).append(',').append(expected[i]).append(",0");
		}
		assertEquals(wire.toString(), gc.getChangeEvents());
		// Sending keeps them: they go only when a save is answered.
		assertEquals(expected.length, gc.changeEvents.size());
	}

	@Test
	public void aFullQueueKeepsOnlyTheNewest() {
		int v = gc.changeEventVersion;
		// Exactly MAX_CHANGE_EVENTS events with versions v + 1 to v + MAX_CHANGE_EVENTS; reaching
		// the bound does not trim yet.
		for (int i = 0; i < GameContextBase.MAX_CHANGE_EVENTS; i++) {
			queue(new ChangeEvent.TrackerChangeEvent());
		}
		assertEquals(GameContextBase.MAX_CHANGE_EVENTS, gc.changeEvents.size());

		ChangeEvent newest = queue(new ChangeEvent.TrackerChangeEvent());
		// One event past the bound drops the oldest, keeping the last MIN_CHANGE_EVENTS of the old
		// events plus the new one.
		assertEquals(GameContextBase.MIN_CHANGE_EVENTS + 1, gc.changeEvents.size());
		// The kept old events are versions v + MAX - MIN + 1 through v + MAX, so the one at the
		// front is the first of those.
		assertEquals(v + GameContextBase.MAX_CHANGE_EVENTS - GameContextBase.MIN_CHANGE_EVENTS + 1, gc.changeEvents.get(0).version);
		assertEquals(newest, gc.changeEvents.get(GameContextBase.MIN_CHANGE_EVENTS));
		// Trimming does not reuse versions: the new event still gets the next number after the
		// last old one.
		assertEquals(v + GameContextBase.MAX_CHANGE_EVENTS + 1, newest.version);
	}
}
