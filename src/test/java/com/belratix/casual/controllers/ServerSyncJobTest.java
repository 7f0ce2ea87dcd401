package com.belratix.casual.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belratix.app.R;
import com.belratix.app.activity.HomeActivity;
import com.belratix.app.activity.LevelPlayer;
import com.belratix.app.model.GameContext;
import com.belratix.base.RootAppBase;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.ConnectionErrorDialogView;
import com.belratix.casual.models.ChangeEvent;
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
 * Job: keeping the server in step, from the launch. A level's start event reaches the server
 * stand-in with the next save and then leaves the queue; with the server gone mid-game, the save
 * of the level's end fails into the connection error over the map, and Retry once the server is
 * back logs in again and sends what was kept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLThread.class, qualifiers = AppHost.DEVICE)
public class ServerSyncJobTest {

	@Test
	public void levelEventsReachTheServerAndSurviveALostConnection() throws Exception {
		try (LevelPlayer player = LevelPlayer.start()) {
			AppHost host = player.host;
			GameServerStandIn server = player.server;
			player.openLevel(0);
			player.play();

			// Within one save cycle (3 s) the start event reaches the server, then leaves the queue
			// (as does all else sent: nothing is left to save).
			assertTrue(host.pumpUntil(() -> player.sentEvents("slce").size() == 1, 5000));
			assertTrue(player.sentEvents("slce").get(0).matches("\\d+,\\d+,slce,1,0,0,0"));
			assertTrue(host.pumpUntil(() -> GameContext.instance().changeEvents.isEmpty(), 8000));

			// The server goes away mid-game: the level is won, its end is kept, the save fails and
			// the connection error shows over the map.
			server.stop();
			player.shootAt(1, 0);
			player.shootAt(9, 0);
			assertTrue(host.pumpUntil(ViewUtil::isConnectionErrorShowing, 20000));
			assertTrue(host.current() instanceof HomeActivity);
			assertFalse(RootAppBase.isNetworkAlive);
			assertEquals(1, queued("flce").size());

			// Back again: Retry logs in, and the kept event goes out with the next save.
			server.listen(GameServerStandIn.DEFAULT_PORT);
			host.tap(player.first(ConnectionErrorDialogView.class).findViewById(R.id.retry_button));
			assertTrue(host.pumpUntil(() -> RootAppBase.isNetworkAlive, 5000));
			assertEquals(2, server.requests("login").size());
			assertTrue(host.pumpUntil(() -> player.sentEvents("flce").size() > 0 && queued("flce").isEmpty(), 8000));
			assertFalse(ViewUtil.isConnectionErrorShowing());
		}
	}

	private static List<ChangeEvent> queued(String kind) {
		List<ChangeEvent> found = new ArrayList<ChangeEvent>();
		for (ChangeEvent event : new ArrayList<ChangeEvent>(GameContext.instance().changeEvents)) {
			if (event.csv().split(",")[2].equals(kind)) found.add(event);
		}
		return found;
	}
}
