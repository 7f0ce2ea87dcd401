/*
 * Runs StormApiBase against GameServerStandIn on a free loopback port, or against a raw HttpServer
 * for broken replies. Each delegate callback is recorded in calls, tagged "+merged" once
 * GameContext.islands is non-null. That tag shows at which callback the login result entered the
 * shared context. call() starts one asynchronous request and pumps the main looper until all three
 * callbacks have arrived. setUp clears the offline cache so that each test begins with no cached
 * login.
 */
package com.belratix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belratix.app.model.BubbleItem;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.IslandData;
import com.belratix.app.model.LevelDescriptor;
import com.belratix.base.util.GameContextOfflineCacheManager;
import com.belratix.casual.models.Quest;
import com.belratix.casual.models.QuestTask;
import com.belratix.casual.models.QuestTaskType;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServerStandIn;

/**
 * The client half of the server API against the server stand-in on loopback: the order of the
 * callbacks, the merge of a login result into GameContext, failed and malformed replies, and the
 * offline cache of the last login.
 */
@RunWith(RobolectricTestRunner.class)
public class StormApiBaseTest {

	private GameServerStandIn server;
	private StormApiBase api;
	/**
	 * Callback names in arrival order; call() clears it, and its size tells when a request has
	 * finished.
	 */
	private final List<String> calls = new ArrayList<String>();
	/**
	 * The result handed to the request delegate, read back by call().
	 */
	private StormHashMap lastResult;

	@Before
	public void setUp() throws Exception {
		server = GameServerStandIn.start(0);
		ConfigManager.instance().setValue(ConfigManager.C_BASE_HOST, server.host());
		GameContextOfflineCacheManager.instance().clear();
		api = new StormApiBase();
		// The API's own delegate only records its two callbacks, so their position can be compared
		// with the request delegate's.
		api.delegate = new StormApiDelegate() {
			public void willReceiveResult(StormHashMap result) {
				calls.add("will" + merged());
			}

			public void didReceiveResult(StormHashMap result) {
				calls.add("did" + merged());
			}
		};
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private StormApiRequestDelegate requestDelegate() {
		return new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap result) {
				// Fails unless the request callback runs on the main thread.
				assertTrue(Looper.myLooper() == Looper.getMainLooper());
				calls.add("request" + merged());
				lastResult = result;
			}
		};
	}

	private static String merged() {
		// A null islands field is the marker that no login result has been merged yet; tests set
		// it to null before calling.
		return GameContext.instance().islands != null ? "+merged" : "";
	}

	/**
	 * Runs the main looper's due tasks until the condition holds (for 20 s at most): how the
	 * tests that do without the app's start wait for replies and downloads.
	 */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Gives up after 20 seconds with "timed out"; each turn runs the main looper's due tasks,
		// and the short sleep lets network threads make progress in between.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	private StormHashMap call(String method) throws InterruptedException {
		calls.clear();
		lastResult = null;
		api.asyncCallMethod(method, new StormHashMap(), requestDelegate());
		// A finished request means exactly three callbacks: will, request, did.
		waitFor(() -> calls.size() == 3);
		return lastResult;
	}

	@Test
	public void loginResultIsMergedIntoGameContextBetweenWillReceiveAndTheRequestDelegate() throws Exception {
		GameContext gc = GameContext.instance();
		// Clearing islands makes the "+merged" tag show where the merge happens.
		gc.islands = null;

		StormHashMap result = call("login");

		// willReceiveResult runs before the merge, while the request delegate and didReceiveResult
		// both run after it.
		assertEquals("[will, request+merged, did+merged]", calls.toString());
		assertTrue(StormApiBase.callSucceeded(result));
		IslandData island = (IslandData) gc.islands.get("island1");
		assertEquals(3, island.levels.size());
		LevelDescriptor level = island.levels.get(0);
		assertEquals(3, level.levelJSON.getArray("target_scores").size());
		assertTrue(gc.items.get("2001") instanceof BubbleItem);
		assertEquals(BubbleItem.BonusType.BonusTypeBomb, ((BubbleItem) gc.items.get("2001")).bonusType);
		QuestTask task = (QuestTask) ((Quest) gc.quests.get("101")).tasks.get("1");
		assertEquals(QuestTaskType.PuzzleCompleteWithRating, task.taskType);
		assertTrue(gc.userInfo.userData.hasCompletedFirstLevel());
		assertNotNull(gc.appConstants.hugeTextJsonMapping);
		assertTrue(gc.appStrings.getString("FAILURE:NO_BUBBLES").length() > 0);

		// The session the login gave goes back with the next call.
		call("applyChanges");
		assertEquals(gc.session, server.requests("applyChanges").get(0).params.get("session"));
	}

	@Test
	public void failedOrMalformedReplyEndsInARequestErrorAndMergesNothing() throws Exception {
		// A raw server on a free loopback port whose status and body sit in one-element arrays, so
		// the handler lambda can be given a different reply for each call.
		HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		final int[] status = {200};
		final String[] body = {"not json"};
		bad.createContext("/", exchange -> {
			byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status[0], bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		bad.start();
		GameContext.instance().islands = null;
		try {
			ConfigManager.instance().setValue(ConfigManager.C_BASE_HOST, "localhost:" + bad.getAddress().getPort());
			// Text that is not JSON gives MALFORMED_REPLY.
			assertFailure(call("login"), StormApiBase.MALFORMED_REPLY);

			body[0] = "[1, 2]";
			// Valid JSON that is an array rather than an object is also MALFORMED_REPLY.
			assertFailure(call("login"), StormApiBase.MALFORMED_REPLY);

			status[0] = 500;
			body[0] = "{\"success\": true, \"islands\": {}}";
			// With status 500 the error code is the HTTP status itself, even though the body is a
			// well-formed success.
			assertFailure(call("login"), 500);
		} finally {
			bad.stop(0);
		}

		server.stop();
		assertFailure(call("login"), StormApiBase.CONNECTION_FAILED);
		assertNull(GameContextOfflineCacheManager.instance().readFromDisk());
	}

	private void assertFailure(StormHashMap result, int requestErrorCode) {
		// On every failure all three callbacks still fire, none of them after a merge.
		assertEquals("[will, request, did]", calls.toString());
		assertEquals(requestErrorCode, result.getInt("requestErrorCode").intValue());
		assertFalse(StormApiBase.callSucceeded(result));
		assertFalse(result.getBoolean("success"));
		assertTrue(result.getBoolean("connectionError"));
	}

	@Test
	public void lastSuccessfulLoginIsTheOfflineCacheUntilCleared() throws Exception {
		// A successful applyChanges writes no cache; only a login does.
		call("applyChanges");
		assertNull(GameContextOfflineCacheManager.instance().readFromDisk());

		call("login");
		JSONObject cached = GameContextOfflineCacheManager.instance().readFromDisk();
		// The cache holds the login's full response, equal to the API's cachedJsonResponse,
		// including systemDataVersion and every island.
		assertEquals(api.cachedJsonResponse.toString(), cached.toString());
		assertEquals("1", cached.getString("systemDataVersion"));
		assertTrue(cached.getJSONObject("islands").has("island2"));

		GameContextOfflineCacheManager.instance().clear();
		assertNull(GameContextOfflineCacheManager.instance().readFromDisk());
	}
}
