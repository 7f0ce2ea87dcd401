package com.belratix.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.contextmenuviews.radialcontextmenuview.RadialContextMenuItemView;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Island;
import com.belratix.app.model.WorldMap;
import com.belratix.app.views.LevelSelectDialogView;
import com.belratix.app.views.PreGamePowerUpView;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.host.AppHost;
import com.belratix.host.ShadowGLThread;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.GameServerStandIn;

/**
 * The world map job, from the start as a user plays it: the stand-in's islands on the map, a
 * locked island answering with its message, an island's level menu, a level with a pre-game
 * power-up chosen, and Play opening the game on that island and level with the power-up charged.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLThread.class, qualifiers = AppHost.DEVICE)
public class WorldMapJobTest {

	/** The shown views of the type under root, in drawing order. */
	static <T extends View> List<T> shown(View root, Class<T> type) {
		List<T> out = new ArrayList<T>();
		collect(root, type, out);
		return out;
	}

	private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
		if (!v.isShown()) return;
		if (type.isInstance(v)) out.add(type.cast(v));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
		}
	}

	static String label(HomeActivity home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	/**
	 * Starts the app and waits for the map, closing with the back key the dialogs the start shows
	 * (the server's ad and notices) until none has come for three seconds.
	 */
	static HomeActivity startOnTheMap(AppHost host) {
		HomeActivity home = (HomeActivity) host.launch();
		assertTrue(host.pumpUntil(() -> Boolean.TRUE.equals(AppHost.field(home, "initialized"))
				&& home.titleScreenView == null, 120000));
		closeStartDialogs(host);
		return home;
	}

	static void closeStartDialogs(AppHost host) {
		for (int quiet = 0; quiet < 3000; quiet += 100) {
			host.pump(100);
			if (ViewUtil.showingOverlay()) {
				host.current().onBackPressed();
				quiet = 0;
			}
		}
	}

	/** Taps the island where the map's camera shows it on the GL view. */
	static void tapIsland(AppHost host, HomeActivity home, int islandNumber) {
		CGPoint p = DriveEngine.currentScene().screenCoordinatesForVertex(WorldMap.instance().findIsland(islandNumber).position());
		host.tap(home.glview, p.x, p.y);
		host.pump(500);
	}

	@Test
	public void pickAnIslandALevelAPowerUpAndPlay() throws Exception {
		try (AppHost host = new AppHost()) {
			GameServerStandIn server = host.startServer();
			JSONObject world = server.world();
			host.androidId(AppHost.ANDROID_ID);
			HomeActivity home = startOnTheMap(host);

			// The stand-in's islands where its data puts them, with the header and the footer.
			WorldMap map = WorldMap.instance();
			JSONObject islands = world.getJSONObject("islands");
			assertEquals(islands.length(), map.islands.size());
			for (Island island : map.islands) {
				JSONObject data = islands.getJSONObject(Island.islandKey(island.islandNumber));
				assertEquals(data.getDouble("positionY"), island.position().z, 0.001);
			}
			assertEquals(world.getJSONArray("mapDecorations").length(), map.decorations.size());
			JSONObject user = world.getJSONObject("userInfo");
			assertEquals(user.getString("cash"), label(home, R.id.cash_label));
			assertEquals(user.getString("favorAmount"), label(home, R.id.gem_label));
			assertEquals(user.getJSONObject("userData").getString("energy"), label(home, R.id.energy_label));
			assertEquals(islands.getJSONObject("island1").getString("name"), label(home, R.id.island_name_label));

			// Back to the whole map, dragged down to island 2: locked behind the unfinished island 1.
			host.tap(home.findViewById(R.id.back_button));
			long down = host.touch(home.glview, MotionEvent.ACTION_DOWN, 360, 600, 0);
			for (int y = 630; y <= 900; y += 30) {
				host.pump(16);
				host.touch(home.glview, MotionEvent.ACTION_MOVE, 360, y, down);
			}
			host.touch(home.glview, MotionEvent.ACTION_UP, 360, 900, down);
			host.pump(1500);
			tapIsland(host, home, 2);
			MessageDialogView locked = shown(home.contentView.getRootView(), MessageDialogView.class).get(0);
			assertEquals(world.getJSONObject("appStrings").getString("ERROR:LOCKED_PARENT_ISLAND"), AppHost.texts(locked).split(" \\| ")[0]);
			host.tap(shown(locked, Button.class).get(0));

			// Island 1: its level menu, one item per level.
			tapIsland(host, home, 1);
			Island island1 = map.findIsland(1);
			assertSame(island1, map.selectedIsland);
			List<RadialContextMenuItemView> items = shown(home.contentView, RadialContextMenuItemView.class);
			assertEquals(island1.levels().size(), items.size());

			// The second level, with the first pre-game power-up chosen, then Play.
			host.tap(items.get(1).findViewById(R.id.action_button));
			LevelSelectDialogView levelSelect = shown(home.contentView.getRootView(), LevelSelectDialogView.class).get(0);
			assertEquals(island1.levels().get(1).name, ((TextView) levelSelect.findViewById(R.id.level_number)).getText().toString());
			PreGamePowerUpView powerUp = (PreGamePowerUpView) levelSelect.findViewById(R.id.power_up1_view);
			host.tap(powerUp.findViewById(R.id.button));
			assertTrue(powerUp.selected);
			long cash = GameContext.instance().userInfo.getCash();
			host.tap(levelSelect.findViewById(R.id.play_button));
			assertTrue(host.pumpUntil(() -> host.current() instanceof GameActivity, 20000));

			GameActivity game = (GameActivity) host.current();
			assertSame(island1, game.currentIsland);
			assertEquals(1, game.currentLevelNumber);
			assertEquals(1, game.selectedPowerUps.size());
			assertSame(powerUp.powerUp, game.selectedPowerUps.get(0));
			assertEquals(cash - powerUp.powerUp.cost, GameContext.instance().userInfo.getCash());
			String started = "slce,1,1,1," + powerUp.powerUp.id;
			assertTrue(host.pumpUntil(() -> sent(server, started), 20000));
		}
	}

	/** Whether a change event containing the text reached the server. */
	static boolean sent(GameServerStandIn server, String text) {
		for (GameServerStandIn.Request r : server.requests()) {
			for (String event : r.changeEvents) {
				if (event.contains(text)) return true;
			}
		}
		return false;
	}
}
