/*
 * Each test points the app at a newly started test server and gives GameContext a fresh UserInfo
 * with both clock values set. It also empties the change-event queue and marks the network up,
 * since that flag is static. The first test queues a tracker event and checks that a non-blocking
 * call sends no piggyBackedInfo. It then follows saveFarmStateToServer through its wire lines, the
 * pruning after success, and a failed save. The other two tests drive populateCachedData and
 * completedLoginApiCall, and read the private RootAppBase fields offlineCachePopulated and
 * loginCallResult by reflection.
 */
package com.belratix.casual.controllers;

import static com.belratix.base.StormApiBaseTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belratix.app.model.GameContext;
import com.belratix.base.ConfigManager;
import com.belratix.base.RootAppBase;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.GameContextOfflineCacheManager;
import com.belratix.casual.StormApi;
import com.belratix.casual.models.ChangeEvent;
import com.belratix.casual.models.UserInfo;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServerStandIn;

/**
 * Keeping the server in step: change events ride on blocking calls in the wire format and are
 * pruned after a successful save, except those queued after the request left; the offline cache
 * is read at start and lets a login answer that came first be processed.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

	private GameServerStandIn server;
	private AppBase app;

	@Before
	public void setUp() throws Exception {
		server = GameServerStandIn.start(0);
		ConfigManager.instance().setValue(ConfigManager.C_BASE_HOST, server.host());
		app = AppBase.instance();
		GameContext gc = GameContext.instance();
		gc.userInfo = new UserInfo();
		// clientTime is in seconds, derived from the current time in milliseconds divided by 1000.
		gc.userInfo.clientTime = (int) (System.currentTimeMillis() / 1000);
		gc.userInfo.serverTime = 1700000000;
		gc.removeAllChangeEvents();
		// The flag is static and an earlier test may have left it false.
		RootAppBase.isNetworkAlive = true;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Queues the event and also returns it, so the test can compare its version and time with the
	 * wire line.
	 */
	private static ChangeEvent tracker(String key) {
		ChangeEvent.TrackerChangeEvent event = new ChangeEvent.TrackerChangeEvent();
		event.time = GameContext.instance().now();
		event.key = key;
		event.value = "1";
		GameContext.instance().addChangeEvent(event);
		return event;
	}

	@Test
	public void blockingCallsCarryTheEventsAndASavePrunesOnlyThoseItSent() throws Exception {
		GameContext gc = GameContext.instance();
		ChangeEvent sent = tracker("sent");

		// resetUser is not blocking: no events go with it.
		StormApi.instance().resetUser(null);
		waitFor(() -> server.requests("resetUser").size() == 1);
		assertNull(server.requests("resetUser").get(0).params.get("piggyBackedInfo"));

		app.saveFarmStateToServer();
		// The reply waits on the UI thread, which is not run until the event below is queued.
		long end = System.currentTimeMillis() + 15000;
		// Polls with plain sleeps until the request has reached the server. The event queued right
		// after therefore comes after the request left.
		while (server.requests("applyChanges").isEmpty()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		ChangeEvent later = tracker("later");

		List<String> events = server.requests("applyChanges").get(0).changeEvents;
		// Two lines are sent. The first is the tracker line: version, time, "tracker", key, value,
		// 0. The second is a dps line with the next version. For example, with version 5 and time
		// 1700000010, the lines are "5,1700000010,tracker,sent,1,0" and one starting "6,".
		assertEquals(2, events.size());
		assertEquals(sent.version + "," + sent.time + ",tracker,sent,1,0", events.get(0));
		assertTrue(events.get(1).matches((sent.version + 1) + ",-?\\d+,dps,.*,0"));

		// Only the event queued after the request left survives the prune.
		waitFor(() -> gc.changeEvents.size() == 1);
		assertEquals(later, gc.changeEvents.get(0));

		// A failed save prunes nothing.
		server.stop();
		StormApi.instance().delegate = null;
		final boolean[] answered = {false};
		// answered is set only after receiveSaveFarmStateResponse returns, so the checks below see
		// the failure already handled.
		StormApi.instance().applyChanges(new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap result) {
				app.receiveSaveFarmStateResponse(result);
				answered[0] = true;
			}
		});
		waitFor(() -> answered[0]);
		assertEquals(later, gc.changeEvents.get(0));
		// "later" is still first and nothing was removed.
		assertEquals(2, gc.changeEvents.size());
	}

	@Test
	public void emptyOfflineCacheStillLetsALoginAnswerThatCameFirstBeProcessed() throws Exception {
		// This waits for the cache read that runs at start, so the flag is not set back to true
		// after the test clears it.
		waitFor(() -> populated());
		StormHashMap answer = new StormHashMap();
		answer.put("requestErrorCode", -1);

		// With population marked unfinished, the login answer is kept in loginCallResult rather
		// than processed.
		setPopulated(false);
		app.completedLoginApiCall(answer);
		assertNotNull(loginCallResult());

		// Even a null cache finishes population and then processes the kept answer, which clears
		// it.
		app.populateCachedData(null);
		waitFor(() -> loginCallResult() == null);
		assertTrue(populated());
	}

	@Test
	public void cachedLoginGivesItsSystemDataVersionToTheNextStart() throws Exception {
		JSONObject cached = new JSONObject("{\"systemDataVersion\": \"7\", \"userInfo\": {\"type\": \"UserInfo\", \"id\": 3}}");
		GameContextOfflineCacheManager.instance().writeToDisk(cached);
		// Cleared so that the wait below can only end once the value has been read from the cache.
		GameContext.instance().cachedSystemDataVersion = null;

		app.populateCachedData(GameContextOfflineCacheManager.instance().readFromDisk());
		waitFor(() -> GameContext.instance().cachedSystemDataVersion != null);

		assertEquals("7", GameContext.instance().cachedSystemDataVersion);
		// Only the version is taken over; the live context keeps its own user.
		assertFalse(GameContext.instance().userInfo.id == 3);
		// The cache file is cleared so that later tests do not start from this cached login.
		GameContextOfflineCacheManager.instance().clear();
	}

	private boolean populated() {
		return (Boolean) field("offlineCachePopulated");
	}

	private void setPopulated(boolean value) throws Exception {
		Field f = RootAppBase.class.getDeclaredField("offlineCachePopulated");
		f.setAccessible(true);
		f.setBoolean(app, value);
	}

	private StormHashMap loginCallResult() {
		return (StormHashMap) field("loginCallResult");
	}

	/**
	 * Any reflection failure, such as a renamed field, is turned into an AssertionError, so the
	 * test fails instead of reading a wrong value.
	 */
	private Object field(String name) {
		try {
			Field f = RootAppBase.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(app);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
