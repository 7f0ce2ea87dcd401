/*
 * Tests DownloadManager against a JDK HttpServer on loopback. The server records each request
 * path, holds /slow/ paths until the test releases a semaphore permit, answers /missing/ with 404
 * and anything else with "data". Before each test the content version is reset to 1021 with no
 * listed files or packages, and the singleton is cleared by reflection so each test gets a new
 * manager. Completions reach the shared delegate and are collected in order. Tests drive loadFile
 * and startPendingDownloads, then poll with waitFor.
 */
package com.belratix.base.util;

import static com.belratix.base.StormApiBaseTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belratix.app.model.GameContext;
import com.belratix.base.ModelObjectManager;
import com.belratix.base.StormHashMap;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DownloadManager's rules against a content server on loopback: bundled copies serve only the
 * bundled content version; a missing file is dropped while an unreachable one is retried;
 * downloads wanted for immediate use go first, then the server's listed files by their
 * priority; and a completed package is remembered by the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	private HttpServer server;
	private String host;
	/** Requests as they arrive, by path. */
	private final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
	/** Requests for /slow/ wait for a permit each. */
	private final Semaphore slowPermits = new Semaphore(0);
	/**
	 * Downloads handed to the delegate, in the order they completed.
	 */
	private final List<DownloadManager.Download> completed = new ArrayList<DownloadManager.Download>();
	private final DownloadManager.DownloadDelegate delegate = new DownloadManager.DownloadDelegate() {
		public void downloadComplete(DownloadManager.Download download) {
			completed.add(download);
		}
	};

	@Before
	public void setUp() throws Exception {
		// Port 0 takes a free port; a backlog of 0 leaves the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A thread pool, so a handler held on the semaphore does not stop other requests being
		// served; on the default dispatcher thread one blocked /slow/ request would stall the
		// whole server.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requested.add(path);
			// Each held request uses one permit, which lets the ordering test free workers one at
			// a time.
			if (path.startsWith("/slow/")) slowPermits.acquireUninterruptibly();
			byte[] body = "data".getBytes();
			// The 4-byte body goes with either status, so a 404 still sends content that must not
			// be cached.
			exchange.sendResponseHeaders(path.startsWith("/missing/") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		host = "http://localhost:" + server.getAddress().getPort();
		// GameContext is a shared singleton, so these fields are reset so that tests don't see
		// each other's values.
		GameContext.instance().contentCdnVersion = "1021";
		GameContext.instance().filesToDownload = null;
		GameContext.instance().contentPackages = null;
		freshStart();
	}

	@After
	public void tearDown() {
		// Frees any handler still waiting; 100 permits is more than the five slow requests a test
		// makes.
		slowPermits.release(100);
		server.stop(0);
	}

	/** Forgets the DownloadManager, as a new start of the app does. */
	private static void freshStart() throws Exception {
		// Nulling the private static _instance makes the next instance() build a new manager,
		// which must load what save() stored.
		Field instance = DownloadManager.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static StormHashMap map(String json) throws Exception {
		// Parses JSON into the StormHashMap form that GameContext fields hold.
		return new ModelObjectManager().parseHashMap(new JSONObject(json));
	}

	@Test
	public void bundledCopiesServeOnlyTheBundledContentVersion() throws Exception {
		// The v matches the bundled version set next, so the bundled copy completes the call at
		// once: it is checked with no wait, and no request is made.
		String url = host + "/animations/map_background.s8i?v=1020";
		GameContext.instance().contentCdnVersion = "1020";
		DownloadManager.instance().loadFile(url, delegate);
		assertEquals(1, completed.size());
		assertTrue(completed.get(0).inBundle);
		assertTrue(requested.isEmpty());

		// Once the version moves on, the bundled copy no longer serves and the file is fetched;
		// the recorded path has no query because getPath drops it.
		GameContext.instance().contentCdnVersion = "1021";
		url = host + "/animations/map_background.s8i?v=1021";
		DownloadManager.instance().loadFile(url, delegate);
		waitFor(() -> completed.size() == 2);
		assertEquals(Collections.singletonList("/animations/map_background.s8i"), requested);
		assertFalse(completed.get(1).inBundle);
		assertEquals(completed.get(1).targetFile, DownloadManager.instance().getCachedFile(url));
	}

	@Test
	public void aMissingFileIsDroppedAndAnUnreachableOneRetried() throws Exception {
		DownloadManager dm = DownloadManager.instance();
		int port;
		// Opening and closing a ServerSocket leaves a free port with nothing listening, so
		// connections to it are refused.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String missing = host + "/missing/a.png?v=1021";
		String unreachable = "http://localhost:" + port + "/b.png?v=1021";
		dm.loadFile(missing, delegate);
		dm.loadFile(unreachable, delegate);
		// Waits until the 404 has been requested once and both downloads have left the started
		// state; the unreachable one never reached the server.
		waitFor(() -> requested.size() == 1 && !dm.isDownloadStarted(missing) && !dm.isDownloadStarted(unreachable));

		// The unreachable host comes up: the retry, 10 s after the failure, fetches the file.
		HttpServer late = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		late.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("late".getBytes());
			exchange.close();
		});
		late.start();
		try {
			waitFor(() -> completed.size() == 1);
		} finally {
			late.stop(0);
		}
		// Only the retried download completes; the 404 reaches no delegate and is never requested
		// again.
		assertEquals(unreachable, completed.get(0).url);
		assertEquals(Collections.singletonList("/missing/a.png"), requested);
		assertFalse(dm.isFileCached(missing));
	}

	@Test
	public void aTransferCutShortLeavesNoCachedFile() throws Exception {
		server.createContext("/cut/", exchange -> {
			requested.add(exchange.getRequestURI().getPath());
			// Declares 4096 bytes but sends 4 and closes, so the client gets a short body.
			exchange.sendResponseHeaders(200, 4096);
			exchange.getResponseBody().write("part".getBytes());
			exchange.getResponseBody().flush();
			exchange.close();
		});
		DownloadManager dm = DownloadManager.instance();
		String url = host + "/cut/c.png?v=1021";
		dm.loadFile(url, delegate);
		// After the attempt ends, the partial body must not be cached and the delegate must not be
		// called.
		waitFor(() -> requested.size() == 1 && !dm.isDownloadStarted(url));
		waitFor(() -> !dm.isFileCached(url));
		assertTrue(completed.isEmpty());
	}

	@Test
	public void immediateUseGoesFirstThenListedFilesByPriority() throws Exception {
		DownloadManager dm = DownloadManager.instance();
		for (int i = 0; i < 5; i++) {
			// A null delegate: these only have to hold the workers.
			dm.loadFile(host + "/slow/" + i + ".png?v=1021", null);
		}
		waitFor(() -> requested.size() == 5);

		// All five workers are busy; these wait in the queue.
		GameContext.instance().filesToDownload = map("{\"" + host + "/low.png\": {}, \"" + host + "/high.png\": {\"priority\": 2}}");
		dm.startPendingDownloads();
		// Queued after the listed files, yet expected to be fetched first.
		dm.loadFile(host + "/now.png?v=1021", delegate);

		// Each permit frees one worker, which takes the next queued download; waiting for exactly
		// one new request per release fixes the order.
		for (int i = 0; i < 3; i++) {
			int seen = requested.size();
			slowPermits.release();
			waitFor(() -> requested.size() == seen + 1);
		}
		// Requests 6 to 8 come after the five slow ones: now, then high, then low.
		assertEquals(java.util.Arrays.asList("/now.png", "/high.png", "/low.png"), requested.subList(5, 8));
	}

	@Test
	public void aCompletedPackageIsRememberedByTheNextStart() throws Exception {
		// Package island2 lists two files on the test server.
		GameContext.instance().contentPackages = map("{\"island2\": {\"info\": {}, \"files\": [\"" + host + "/p/1.s8i\", \"" + host + "/p/2.s8i\"]}}");
		final List<String> packages = new ArrayList<String>();
		DownloadManager.instance().packageDelegates.add(id -> packages.add(id));
		assertFalse(DownloadManager.instance().hasPackage("island2"));

		DownloadManager.instance().startPendingDownloads();
		// The delegate is called once with the package id, after both files are fetched.
		waitFor(() -> packages.size() == 1);
		assertEquals("island2", packages.get(0));
		// Persists the package state that the new manager reads after freshStart.
		DownloadManager.instance().save();

		freshStart();
		assertTrue(DownloadManager.instance().hasPackage("island2"));
		// Another content version is another package.
		GameContext.instance().contentCdnVersion = "1022";
		assertFalse(DownloadManager.instance().hasPackage("island2"));
		// No cached file is found for the other version's URL.
		assertNull(DownloadManager.instance().getCachedFile(host + "/p/1.s8i?v=1022"));
	}
}
