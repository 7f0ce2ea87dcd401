package com.belratix.casual.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.IslandProgress;
import com.belratix.app.model.LevelProgress;
import com.belratix.base.ModelObjectManager;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.NSNotificationCenter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Quests as QuestManager runs them: each task type takes its progress from its own source and
 * sends its task event by its own rule; a finished quest pays its reward once, queues its
 * completion and brings on its children; quest state is kept in the userInfo and survives a
 * userInfo the server sends anew.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestManagerTest {

	private static final String QUESTS = "{"
			+ quest(11, 0, "", "", 224, 5, "{'name':'1','rating':2}") + ","
			+ quest(12, 0, "", "", 222, 5, "{'name':'','rating':500}") + ","
			+ quest(13, 0, "", "", 223, 5, "{'name':'','exact':4}") + ","
			+ quest(14, 0, "", "", 10, 5, "{'category':5}") + ","
			+ quest(15, 0, "", "", 220, 5, "{'name':'2','rating':3}") + ","
			+ quest(16, 0, "", "", 230, 100, "") + ","
			+ quest(17, 0, "", "", 66, 100000, "") + ","
			+ quest(21, 0, "22", ",'rewardCash':100,'rewardFavorPoints':3,'rewardExperience':7", 224, 1, "{'name':'3','rating':1}") + ","
			+ quest(22, 21, "", "", 10, 2, "{'itemId':2001}") + "}";

	private QuestManager qm;
	private GameContext gc;
	private final List<String> completedNotified = new ArrayList<String>();

	/** A quest with one task, as the server sends it. */
	private static String quest(int id, int parentId, String childIds, String rewards, int taskType, int value, String criterion) {
		return ("'" + id + "':{'type':'Quest','questId':" + id + ",'title':'Q" + id + "','icon':'q.png','parentId':" + parentId
				+ ",'childIds':[" + childIds + "]" + rewards + ",'tasks':{'1':{'type':'QuestTask','questId':" + id
				+ ",'taskIndex':1,'taskType':" + taskType + ",'value':" + value + ",'criteria':[" + criterion + "]}}}")
				.replace('\'', '"');
	}

	/** The stand-in server's world and user, with the quests above, as a login brings them. */
	private static StormHashMap loginData() throws Exception {
		ModelObjectManager parser = new ModelObjectManager();
		StormHashMap data = parser.parseHashMap(new JSONObject(new String(
				Files.readAllBytes(Paths.get("stubs/server/world.json")), StandardCharsets.UTF_8)));
		data.put("quests", parser.parseHashMap(new JSONObject(QUESTS)));
		return data;
	}

	@Before
	public void setUp() throws Exception {
		gc = GameContext.instance();
		gc.mergeChanges(loginData());
		gc.removeAllChangeEvents();
		qm = QuestManager.instance();
		qm.installAssistant(GameController.instance());
		qm.setBlockNotifications(false);
		NSNotificationCenter.defaultCenter().addObserver(this, "questsCompleted", QuestManager.Notification.COMPLETED_QUESTS);
		qm.clear();
		qm.start();
	}

	public void questsCompleted(NSNotificationCenter.NSNotification note) {
		for (Object quest : note.userInfo.getArray(note.name)) {
			completedNotified.add(String.valueOf(((Quest) quest).questId));
		}
	}

	private int progress(int questId) {
		return qm.progressForTask(Quest.loadById(questId).taskAtIndex(1));
	}

	/** The queued change events without their version and time, e.g. "qt,222,1,12,1". */
	private List<String> events(String kind) {
		List<String> found = new ArrayList<String>();
		for (ChangeEvent event : gc.changeEvents) {
			String record = event.csv().replaceFirst("^-?\\d+,-?\\d+,", "");
			if (record.startsWith(kind + ",")) {
				found.add(record);
			}
		}
		return found;
	}

	private boolean isCurrent(int questId) {
		return qm.currentQuests().contains(Quest.loadById(questId));
	}

	@Test
	public void eachTaskTypeProgressesFromItsOwnSource() {
		qm.completePuzzleWithRating(1, "1"); // below the rating asked
		qm.completePuzzleWithRating(3, "2"); // another level
		qm.completePuzzleWithRating(2, "1");
		qm.completeMoveWithScore(400, "1");
		qm.completeMoveWithScore(600, "1");
		qm.reachChain(5, "1");
		qm.reachChain(4, "1");
		qm.gainItem(ItemBase.loadById(2002)); // a rainbow, not a bomb
		qm.gainItem(ItemBase.loadById(2001));
		// The stats and ratings refreshTasks reads.
		gc.userInfo.userData.userStats.put("totalPopped", 40);
		LevelProgress threeStars = new LevelProgress();
		threeStars.stars = 3;
		((IslandProgress) gc.userInfo.userData.islandProgress.get("island1")).levelProgress().put("level1", threeStars);
		qm.refreshTasks();

		assertEquals(Arrays.asList(1, 1, 1, 1, 1, 40),
				Arrays.asList(progress(11), progress(12), progress(13), progress(14), progress(15), progress(16)));
		assertEquals((int) gc.userInfo.getCash(), progress(17));
		// Move scores and chains always send their progress; the others wait for completion or never send.
		assertEquals(Arrays.asList("qt,222,1,12,1", "qt,223,1,13,1"), events("qt"));
	}

	@Test
	public void aFinishedQuestPaysItsRewardQueuesItsCompletionAndStartsItsChildren() {
		long cash = gc.userInfo.getCash();
		int gems = gc.userInfo.favorAmount;
		long experience = gc.userInfo.getExperience();
		assertTrue(isCurrent(21));
		assertFalse(isCurrent(22));

		qm.completePuzzleWithRating(1, "3");
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(cash + 100, gc.userInfo.getCash());
		assertEquals(gems + 3, gc.userInfo.favorAmount);
		assertEquals(experience + 7, gc.userInfo.getExperience());
		assertEquals(Arrays.asList("qc,21"), events("qc"));
		assertEquals(Arrays.asList("21"), completedNotified);
		assertFalse(isCurrent(21));
		assertTrue(isCurrent(22));
	}

	@Test
	public void questStateIsKeptInTheUserInfoAndAFinishedQuestPaysOnce() throws Exception {
		qm.completePuzzleWithRating(1, "3");
		shadowOf(Looper.getMainLooper()).idle();
		qm.gainItem(ItemBase.loadById(2001));
		assertEquals(Arrays.asList(21), gc.userInfo.completedQuestIds);
		assertEquals(1, (int) gc.userInfo.questProgressMap.getDictionary("22").getDictionary("progress").getInt("1"));

		// The server sends its userInfo anew before it has seen any of this.
		StormHashMap reply = new StormHashMap();
		reply.put("userInfo", loginData().get("userInfo"));
		gc.mergeChanges(reply);
		GameController.instance().postUpdateGameData(reply);
		long cash = gc.userInfo.getCash();
		qm.refreshTasks();
		qm.completePuzzleWithRating(1, "3");
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(cash, gc.userInfo.getCash());
		assertFalse(isCurrent(21));
		assertEquals(Arrays.asList("qc,21"), events("qc"));
		assertEquals(1, progress(22));
		assertTrue(gc.userInfo.completedQuestIds.contains(21));
	}

	/** A completed quest's child that the quest list no longer has is passed over; its other children become current. */
	@Test
	public void aChildQuestMissingFromTheQuestListIsPassedOver() throws Exception {
		qm.completePuzzleWithRating(1, "3");
		shadowOf(Looper.getMainLooper()).idle();

		// The server's quest list now names a child of quest 21 that the list lacks.
		StormHashMap reply = new StormHashMap();
		reply.put("quests", new ModelObjectManager().parseHashMap(new JSONObject(QUESTS.replace("\"childIds\":[22]", "\"childIds\":[23,22]"))));
		gc.mergeChanges(reply);
		GameController.instance().postUpdateGameData(reply);

		assertEquals(Arrays.asList(23, 22), Quest.loadById(21).childIds);
		assertFalse(isCurrent(21));
		assertTrue(isCurrent(22));
		assertTrue(isCurrent(11));
	}
}
