package com.belratix.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.HomeActivity;
import com.belratix.app.model.Island;
import com.belratix.app.model.WorldMap;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.images.Texture;
import com.belratix.host.AppHost;
import com.belratix.host.ShadowGLThread;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.GameServerStandIn;

/**
 * Job: content downloads, from the launch. The server's content version differs from the bundled
 * one, so the file it lists is fetched (with ?v=version), stored and drawn instead of the bundled
 * copy; island 2, unlocked but neither bundled nor downloaded (its content host is down at
 * first), answers that it is still downloading, and once its package has come in it opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLThread.class, qualifiers = AppHost.DEVICE)
public class ContentDownloadJobTest {

	@Test
	public void listedFilesAndIslandPackagesAreFetchedStoredAndUsed() throws Exception {
		try (AppHost host = new AppHost()) {
			GameServerStandIn server = host.startServer();
			GameServerStandIn contentHost = GameServerStandIn.start(0);
			int contentPort = contentHost.port();
			contentHost.stop();

			JSONObject world = server.world();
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

			host.androidId(AppHost.ANDROID_ID);
			host.launch();
			assertTrue(host.pumpUntil(() -> AppHost.field(host.current(), "titleScreenView") == null
					&& Boolean.TRUE.equals(AppHost.field(host.current(), "initialized")), 120000));
			host.pump(3000);
			for (int i = 0; i < 10 && ViewUtil.showingOverlay(); i++) {
				host.current().onBackPressed();
				host.pump(300);
			}

			GameServerStandIn.Request fetched = server.requests("/content/animations/map_background.s8i").get(0);
			assertEquals("1021", fetched.params.get("v"));
			assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "saved_images/map_0background.s8i_2v_31021").isFile());
			Texture background = TextureManager.instance.textureForTexKey(TextureManager.instance.texKeyForTexFile("map_background.s8i"));
			assertTrue(host.pumpUntil(() -> background.texID != 0 && !background.showingLoadingTexture, 5000));

			Island island = WorldMap.instance().findIsland(2);
			tapIsland(host, island);
			MessageDialogView notice = first(host, MessageDialogView.class);
			assertNotNull(notice);
			assertEquals("This island is still downloading.", ((TextView) notice.findViewById(R.id.message_label)).getText().toString());
			host.tap(notice.findViewById(R.id.main_button));

			// The content host comes up; the package's download is retried and completes.
			contentHost.listen(contentPort);
			assertTrue(host.pumpUntil(() -> DownloadManager.instance().hasPackage("island2"), 40000));
			assertEquals("1021", contentHost.requests("/content/animations/island2_icon.s8i").get(0).params.get("v"));

			tapIsland(host, island);
			host.pump(1500);
			assertTrue(WorldMap.instance().selectedIsland == island);
			assertTrue(AppHost.texts(host.current().getWindow().getDecorView()).contains("Misty Isle"));
			assertFalse(AppHost.texts(host.current().getWindow().getDecorView()).contains("still downloading"));
			contentHost.stop();
		}
	}

	private static void tapIsland(AppHost host, Island island) {
		CGPoint p = DriveEngine.currentScene().screenCoordinatesForVertex(island.position());
		host.tap(((HomeActivity) host.current()).glview, p.x, p.y);
		host.pump(500);
	}

	private static <T extends View> T first(AppHost host, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(host.current().getWindow().getDecorView(), type, found);
		return found.isEmpty() ? null : found.get(0);
	}

	private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
		if (!v.isShown()) return;
		if (type.isInstance(v)) found.add(type.cast(v));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, found);
		}
	}
}
