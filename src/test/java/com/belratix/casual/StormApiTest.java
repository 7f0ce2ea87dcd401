/*
 * Each test points ConfigManager's base host at a newly started test server and clears userInfo,
 * islands and items in GameContext. After that, any non-null value in those fields came from this
 * login. login() calls "login" asynchronously, records those three fields from inside the
 * delegate, and polls until that has happened. The two tests differ only in RootAppBase.hasLoaded
 * and in whether an extra activity is pushed during the call. hasLoaded is static, so tearDown
 * resets it.
 */
package com.belratix.casual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.belratix.app.model.GameContext;
import com.belratix.base.ConfigManager;
import com.belratix.base.RootAppBase;
import com.belratix.base.StormApiBaseTest;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.casual.controllers.AppBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServerStandIn;

/**
 * When a login result reaches GameContext: on the first login all of it before the login
 * delegate runs; once loaded and away from the home screen, only session and userInfo at once and
 * the rest at the next checkpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class StormApiTest {

	private GameServerStandIn server;

	@Before
	public void setUp() throws Exception {
		server = GameServerStandIn.start(0);
		ConfigManager.instance().setValue(ConfigManager.C_BASE_HOST, server.host());
		GameContext gc = GameContext.instance();
		// These are nulled so that a non-null value afterwards can only come from this test's
		// login.
		gc.userInfo = null;
		gc.islands = null;
		gc.items = null;
	}

	@After
	public void tearDown() {
		server.stop();
		// hasLoaded is static; resetting it makes the next test's login count as the first.
		RootAppBase.hasLoaded = false;
	}

	/** Logs in and returns what GameContext held when the login delegate ran. */
	private List<Object> login() throws InterruptedException {
		// Filled in the order userInfo, islands, items; the tests index it that way.
		final List<Object> seen = new ArrayList<Object>();
		StormApi.instance().asyncCallMethod("login", new StormHashMap(), new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap result) {
				GameContext gc = GameContext.instance();
				seen.add(gc.userInfo);
				seen.add(gc.islands);
				seen.add(gc.items);
			}
		});
		// This waits until the delegate has run, since asyncCallMethod returns before the answer
		// arrives.
		StormApiBaseTest.waitFor(() -> !seen.isEmpty());
		return seen;
	}

	@Test
	public void firstLoginReachesGameContextBeforeTheLoginDelegate() throws Exception {
		List<Object> seen = login();

		assertNotNull(seen.get(0));
		assertNotNull(seen.get(1));
		assertNotNull(seen.get(2));
		// The server's login answer carries user id 1.
		assertEquals(1, GameContext.instance().userInfo.id);
	}

	@Test
	public void laterResultsAwayFromHomeWaitForTheCheckpoint() throws Exception {
		RootAppBase.hasLoaded = true;
		S8ActivityBase game = new S8ActivityBase();
		// Pushing this activity is what takes the app away from the home screen for this login. It
		// is popped straight after so the shared stack is not left changed.
		AppBase.instance().pushActivity(game);

		List<Object> seen = login();
		AppBase.instance().popActivity(game);

		assertNotNull(seen.get(0));
		assertNotNull(GameContext.instance().session);
		// Islands are held back, both in the snapshot and in the live context, until the
		// checkpoint.
		assertNull(seen.get(1));
		assertNull(GameContext.instance().islands);

		// The checkpoint applies what was held back; the server's data has 2 islands.
		StormApi.instance().checkpoint();
		assertEquals(2, GameContext.instance().islands.size());
		assertNotNull(GameContext.instance().items);
	}
}
