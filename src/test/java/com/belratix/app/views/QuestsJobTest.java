package com.belratix.app.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.LevelPlayer;
import com.belratix.app.model.GameContext;
import com.belratix.casual.views.QuestXpromoDialogView;
import com.belratix.host.AppHost;
import com.belratix.host.ShadowGLThread;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.GameServerStandIn;

/**
 * The quests job through the app as it starts: the header's quest button lists the stand-in
 * server's quests, a cross-promotion row opens its dialog, winning a level finishes the "win a
 * level" quest (reward in the header, alert, completion sent with the next save) and brings on
 * its child, and a row's button goes where its task's action says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLThread.class, qualifiers = AppHost.DEVICE)
public class QuestsJobTest {

	private LevelPlayer player;
	private AppHost host;

	/** Waits for the one shown view of the type in the front window. */
	private <T extends View> T shown(Class<T> type) {
		host.pumpUntil(() -> !player.shown(type).isEmpty(), 5000);
		List<T> found = player.shown(type);
		assertEquals(type.getSimpleName() + " showing", 1, found.size());
		return found.get(0);
	}

	/** The list's rows, one "title | reward | button" text each. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (QuestListRowView row : player.shown(QuestListRowView.class)) {
			rows.add(AppHost.texts(row));
		}
		return rows;
	}

	private View rowButton(String title, int buttonId) {
		for (QuestListRowView row : player.shown(QuestListRowView.class)) {
			if (AppHost.texts(row).startsWith(title)) return row.findViewById(buttonId);
		}
		throw new AssertionError("no row " + title + " in " + rows());
	}

	@Test
	public void questsFromTheHeaderButtonToTheReward() throws Exception {
		try (LevelPlayer player = LevelPlayer.start()) {
			this.player = player;
			host = player.host;
			GameServerStandIn server = player.server;

			// The quest button lists the current quests: regular ones with their reward, the
			// cross-promotion one with its gems.
			host.tap(host.current().findViewById(R.id.quest_manager_button));
			QuestListDialogView list = shown(QuestListDialogView.class);
			assertEquals("[Win a level | +100 | Go, Three stars | +200 | Go, Try our other game | +5 | Play]", rows().toString());

			// The cross-promotion row starts its quest and opens its dialog, whose button pings
			// the other game's engagement address.
			host.tap(rowButton("Try our other game", R.id.cross_promo_quest_button));
			QuestXpromoDialogView xpromo = shown(QuestXpromoDialogView.class);
			assertEquals("Install our other game and earn 5 gems. | Install it from the store. | PLAY | Close", AppHost.texts(xpromo));
			host.tap(xpromo.findViewById(R.id.quest_action_button));
			assertTrue(host.pumpUntil(() -> !server.requests("/engage/104").isEmpty(), 5000));
			assertTrue(host.pumpUntil(() -> player.sent("sq,104,0"), 10000));

			// Level 1 won (its two shots, as the play job has them): back on the map the quest's
			// alert shows, its coins are in the header and its completion goes with the next save.
			long cashBefore = GameContext.instance().userInfo.getCash();
			player.openLevel(0);
			player.play();
			player.shootAt(1, 0);
			player.shootAt(9, 0);
			assertTrue(host.pumpUntil(() -> player.first(LevelCompletedDialogView.class) != null, 30000));
			LevelCompletedDialogView levelCompleted = player.first(LevelCompletedDialogView.class);
			long levelCoins = Long.parseLong(LevelPlayer.text(levelCompleted, R.id.reward_cash_label));
			host.tap(levelCompleted.findViewById(R.id.next_button));
			QuestAlertView alert = shown(QuestAlertView.class);
			assertEquals("Win a level | 100", AppHost.texts(alert));
			TextView cash = (TextView) host.current().findViewById(R.id.cash_label);
			assertTrue(host.pumpUntil(() -> String.valueOf(cashBefore + levelCoins + 100).equals(cash.getText().toString()), 5000));
			assertTrue(host.pumpUntil(() -> player.sent("qc,101,0"), 10000));

			// Once the alert has gone, the list has the child quest (no reward: a plain row with its
			// button) and the finished quest under the completed header.
			assertTrue(host.pumpUntil(() -> player.shown(QuestAlertView.class).isEmpty(), 10000));
			player.closeOverlays();
			host.tap(host.current().findViewById(R.id.quest_manager_button));
			list = shown(QuestListDialogView.class);
			assertEquals("[Three stars | +200 | Go, Win another level | Go, Try our other game | +5 | Play, Win a level | +100]", rows().toString());
			assertTrue(AppHost.texts(list).contains("Completed"));

			// Its button follows the task's action: to the first level without stars.
			host.tap(rowButton("Win another level", R.id.regular_plain_quest_button));
			LevelSelectDialogView levelSelect = shown(LevelSelectDialogView.class);
			assertEquals("2", LevelPlayer.text(levelSelect, R.id.level_number));
		}
	}
}
