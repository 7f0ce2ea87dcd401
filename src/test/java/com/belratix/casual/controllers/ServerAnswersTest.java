package com.belratix.casual.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.belratix.app.R;
import com.belratix.app.activity.HomeActivity;
import com.belratix.app.activity.LevelPlayer;
import com.belratix.app.model.GameContext;
import com.belratix.base.RootAppBase;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.ConnectionErrorDialogView;
import com.belratix.base.view.MandatoryDialogView;
import com.belratix.base.view.MessageDialogView;
import com.belratix.casual.StormApi;
import com.belratix.casual.models.ChangeEvent;
import com.belratix.host.AppHost;
import com.belratix.host.ShadowGLThread;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.GameServerStandIn;

/**
 * What the server's answers make the app show over the map: a timed-out session and a save the
 * server could not apply show the connection error and mark the network down, the update request
 * (-1999) also shows the notice it brings, one without a button staying in front, a save the
 * server refuses shows the out-of-sync dialog, and a retry that logs in clears the error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLThread.class, qualifiers = AppHost.DEVICE)
public class ServerAnswersTest {

	@Test
	public void errorAnswersShowTheirDialogsAndARetryLogsInAgain() throws Exception {
		try (LevelPlayer player = LevelPlayer.start()) {
			AppHost host = player.host;
			GameServerStandIn server = player.server;

			server.answerNext("applyChanges", new JSONObject("{\"success\": true, \"serverErrorCode\": \"sessionTimeOut\"}"));
			StormApi.instance().applyChanges(null);
			assertTrue(host.pumpUntil(ViewUtil::isConnectionErrorShowing, 5000));
			assertEquals("Server Error sessionTimeOut", message(player.first(ConnectionErrorDialogView.class)));
			assertFalse(RootAppBase.isNetworkAlive);

			// The retried login is told to update: the error stays, and the notice it brings shows.
			server.answerNext("login", new JSONObject("{\"success\": false, \"requestErrorCode\": -1999, \"mandatoryNotices\": "
					+ "[{\"type\": \"MandatoryNotice\", \"text\": \"A new version is out.\", \"hasButton\": true, \"buttonText\": \"Update\"}]}"));
			retry(player);
			assertTrue(host.pumpUntil(() -> notice(player, "A new version is out.") != null, 8000));
			assertEquals("Request Error -1999", message(player.first(ConnectionErrorDialogView.class)));
			assertFalse(RootAppBase.isNetworkAlive);

			host.tap(notice(player, "A new version is out.").findViewById(R.id.main_button));
			retry(player);
			assertTrue(host.pumpUntil(() -> RootAppBase.isNetworkAlive, 5000));
			assertFalse(ViewUtil.isConnectionErrorShowing());
			player.closeOverlays();

			server.answerNext("applyChanges", new JSONObject("{\"success\": false, \"connectionError\": true}"));
			save();
			assertTrue(host.pumpUntil(ViewUtil::isConnectionErrorShowing, 5000));
			assertEquals("Call Error", message(player.first(ConnectionErrorDialogView.class)));
			retry(player);
			assertTrue(host.pumpUntil(() -> RootAppBase.isNetworkAlive, 5000));

			server.answerNext("applyChanges", new JSONObject("{\"success\": false}"));
			save();
			assertTrue(host.pumpUntil(() -> notice(player, "Your game is out of sync with the server.") != null, 5000));
			assertFalse(ViewUtil.isConnectionErrorShowing());

			// A notice without a button shows over the map as well, after a level too, and Back
			// leaves it there.
			player.openLevel(0);
			player.play().finish();
			assertTrue(host.pumpUntil(() -> host.current() instanceof HomeActivity, 20000));
			server.answerNext("applyChanges", new JSONObject("{\"success\": true, \"serverErrorCode\": \"sessionTimeOut\"}"));
			save();
			assertTrue(host.pumpUntil(ViewUtil::isConnectionErrorShowing, 5000));
			server.answerNext("login", new JSONObject("{\"success\": false, \"requestErrorCode\": -1999, \"mandatoryNotices\": "
					+ "[{\"type\": \"MandatoryNotice\", \"text\": \"Please update.\", \"hasButton\": false}]}"));
			retry(player);
			assertTrue(host.pumpUntil(() -> notice(player, "Please update.") instanceof MandatoryDialogView, 8000));
			player.back();
			assertTrue(host.current() instanceof HomeActivity);
			assertSame(notice(player, "Please update."), player.top(MessageDialogView.class));
		}
	}

	private static void retry(LevelPlayer player) {
		player.host.tap(player.first(ConnectionErrorDialogView.class).findViewById(R.id.retry_button));
	}

	/** Queues an event and saves it, as the game loop does every 3 s. */
	private static void save() {
		ChangeEvent.TrackerChangeEvent event = new ChangeEvent.TrackerChangeEvent();
		event.time = GameContext.instance().now();
		event.key = "test";
		event.value = "1";
		GameContext.instance().addChangeEvent(event);
		AppBase.instance().saveFarmStateToServer();
	}

	private static String message(View dialog) {
		return LevelPlayer.text(dialog, R.id.message_label);
	}

	private static MessageDialogView notice(LevelPlayer player, String text) {
		for (MessageDialogView dialog : player.shown(MessageDialogView.class)) {
			if (message(dialog).equals(text)) return dialog;
		}
		return null;
	}
}
