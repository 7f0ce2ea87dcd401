package com.belratix.casual.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belratix.app.model.GameContext;
import com.belratix.host.AppHost;
import com.belratix.host.ShadowGLThread;
import com.misavik.bubble.App;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.GameServerStandIn;

/**
 * Job: a second start. The last login's result, left on disk by the first run, is read while the
 * app starts, and the new login goes out with its data version.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLThread.class, qualifiers = AppHost.DEVICE, application = SecondStartJobTest.SecondStart.class)
public class SecondStartJobTest {

	/** The app as it starts the second time: the first run left its login result and preferences. */
	public static class SecondStart extends App {
		@Override
		public void onCreate() {
			try {
				JSONObject lastLogin = new GameServerStandIn(new File("stubs/server")).world();
				lastLogin.put("success", true);
				Files.write(new File(getFilesDir(), "gamecontext_offline_cache.json").toPath(),
						lastLogin.toString().getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			getSharedPreferences(getPackageName(), 0).edit().putBoolean("has_set_install_referrer", true).commit();
			super.onCreate();
		}
	}

	@Test
	public void secondStartLogsInWithTheCachedDataVersion() throws Exception {
		try (AppHost host = new AppHost()) {
			GameServerStandIn server = host.startServer();
			host.androidId(AppHost.ANDROID_ID);
			assertTrue(host.pumpUntil(() -> GameContext.instance().cachedSystemDataVersion != null, 5000));
			host.launch();
			assertTrue(host.pumpUntil(() -> AppHost.field(host.current(), "titleScreenView") == null
					&& Boolean.TRUE.equals(AppHost.field(host.current(), "initialized")), 120000));

			// A first start sends "0".
			assertEquals("1", server.requests("login").get(0).params.get("systemDataVersion"));
		}
	}
}
