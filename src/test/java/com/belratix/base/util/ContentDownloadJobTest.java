package com.belratix.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.belratix.app.R;
import com.belratix.app.activity.LevelPlayer;
import com.belratix.app.model.Island;
import com.belratix.app.model.WorldMap;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.drive.images.Texture;
import com.belratix.host.AppHost;
import com.belratix.host.ShadowGLThread;
import com.google.android.c2dm.C2DMBaseReceiver;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.GameServerStandIn;

/**
 * Job: content downloads, push registration and the install referrer, from the launch. The
 * store's referrer broadcast, received before the first start, goes with the first login as
 * refId; the login's push sender gets a registration id from the push service, which is sent to
 * the server. The server's content version differs from the bundled one, so the file it lists is
 * fetched (with ?v=version), stored and drawn instead of the bundled copy; island 2, unlocked but
 * neither bundled nor downloaded (its content host is down at first), answers that it is still
 * downloading, and once its package has come in it opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLThread.class, qualifiers = AppHost.DEVICE)
public class ContentDownloadJobTest {

	@Test
	public void referrerPushAndContentDownloadsFromTheFirstStart() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=ad&utm_campaign=spring"));
		GameServerStandIn contentHost = GameServerStandIn.start(0);
		int contentPort = contentHost.port();
		contentHost.stop();
		try (LevelPlayer player = LevelPlayer.start(world -> {
			world.put("c2dmSenderId", "push@game.example");
			world.put("contentCdnVersion", "1021");
			world.put("filesToDownload", new JSONObject().put("http://{host}/content/animations/map_background.s8i",
					new JSONObject().put("priority", 1)));
			JSONObject island2 = world.getJSONObject("islands").getJSONObject("island2");
			island2.put("bundled", false);
			island2.getJSONObject("iconView").put("frames", new JSONArray().put("island2_icon.s8i"));
			world.getJSONObject("userInfo").getJSONObject("userData").getJSONObject("islandProgress")
					.getJSONObject("island2").put("isUnlocked", true);
			world.put("contentPackages", new JSONObject().put("island2", new JSONObject().put("info", new JSONObject())
					.put("files", new JSONArray().put("http://localhost:" + contentPort + "/content/animations/island2_icon.s8i"))));
		})) {
			AppHost host = player.host;
			GameServerStandIn server = player.server;
			assertEquals("android:utm_source=ad&utm_campaign=spring", server.requests("login").get(0).params.get("refId"));
			assertTrue(host.pumpUntil(() -> server.requests("setDeviceToken").size() == 1, 20000));
			assertEquals(C2DMBaseReceiver.registerC2DM(app, "push@game.example"),
					server.requests("setDeviceToken").get(0).params.get("deviceToken"));

			File stored = new File(app.getCacheDir(), "saved_images/map_0background.s8i_2v_31021");
			assertTrue(host.pumpUntil(stored::isFile, 5000));
			assertEquals("1021", server.requests("/content/animations/map_background.s8i").get(0).params.get("v"));
			Texture background = TextureManager.instance.textureForTexKey(TextureManager.instance.texKeyForTexFile("map_background.s8i"));
			assertTrue(host.pumpUntil(() -> background.texID != 0 && !background.showingLoadingTexture, 5000));

			player.tapIsland(2);
			MessageDialogView notice = player.first(MessageDialogView.class);
			assertNotNull(notice);
			assertEquals("This island is still downloading.", LevelPlayer.text(notice, R.id.message_label));
			host.tap(notice.findViewById(R.id.main_button));

			// The content host comes up; the package's download is retried and completes.
			contentHost.listen(contentPort);
			assertTrue(host.pumpUntil(() -> DownloadManager.instance().hasPackage("island2"), 40000));
			assertEquals("1021", contentHost.requests("/content/animations/island2_icon.s8i").get(0).params.get("v"));

			Island island = WorldMap.instance().findIsland(2);
			player.tapIsland(2);
			assertTrue(host.pumpUntil(() -> WorldMap.instance().selectedIsland == island
					&& AppHost.texts(host.current().getWindow().getDecorView()).contains("Misty Isle"), 1500));
			assertFalse(AppHost.texts(host.current().getWindow().getDecorView()).contains("still downloading"));
			contentHost.stop();
		}
	}
}
