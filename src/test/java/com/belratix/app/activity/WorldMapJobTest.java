package com.belratix.app.activity;

import static com.belratix.app.activity.LevelPlayer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.belratix.app.R;
import com.belratix.app.contextmenuviews.radialcontextmenuview.RadialContextMenuItemView;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Island;
import com.belratix.app.model.IslandData;
import com.belratix.app.model.WorldMap;
import com.belratix.app.views.IslandDriveStar;
import com.belratix.app.views.LevelSelectDialogView;
import com.belratix.app.views.PreGamePowerUpView;
import com.belratix.base.ModelObjectManager;
import com.belratix.base.view.MessageDialogView;
import com.belratix.host.AppHost;
import com.belratix.host.ShadowGLThread;

import java.io.File;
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

	@Test
	public void pickAnIslandALevelAPowerUpAndPlay() throws Exception {
		try (LevelPlayer player = LevelPlayer.start()) {
			AppHost host = player.host;
			JSONObject world = player.server.world();
			HomeActivity home = (HomeActivity) host.current();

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
			assertEquals(user.getString("cash"), text(home, R.id.cash_label));
			assertEquals(user.getString("favorAmount"), text(home, R.id.gem_label));
			assertEquals(user.getJSONObject("userData").getString("energy"), text(home, R.id.energy_label));
			assertEquals(islands.getJSONObject("island1").getString("name"), text(home, R.id.island_name_label));

			// Back to the whole map, dragged down to island 2: locked behind the unfinished island 1.
			host.tap(home.findViewById(R.id.back_button));
			long down = host.touch(home.glview, MotionEvent.ACTION_DOWN, 360, 600, 0);
			for (int y = 630; y <= 900; y += 30) {
				host.pump(16);
				host.touch(home.glview, MotionEvent.ACTION_MOVE, 360, y, down);
			}
			host.touch(home.glview, MotionEvent.ACTION_UP, 360, 900, down);
			host.pump(1500);
			player.tapIsland(2);
			MessageDialogView locked = player.first(MessageDialogView.class);
			assertEquals(world.getJSONObject("appStrings").getString("ERROR:LOCKED_PARENT_ISLAND"), text(locked, R.id.message_label));
			host.tap(locked.findViewById(R.id.main_button));

			// Island 1: its level menu, one item per level.
			player.tapIsland(1);
			Island island1 = map.findIsland(1);
			assertSame(island1, map.selectedIsland);
			List<RadialContextMenuItemView> items = player.shown(RadialContextMenuItemView.class);
			assertEquals(island1.levels().size(), items.size());

			// The second level, with the first pre-game power-up chosen, then Play.
			host.tap(items.get(1).findViewById(R.id.action_button));
			LevelSelectDialogView levelSelect = player.first(LevelSelectDialogView.class);
			assertEquals(island1.levels().get(1).name, text(levelSelect, R.id.level_number));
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
			assertTrue(host.pumpUntil(() -> player.sent("slce,1,1,1," + powerUp.powerUp.id), 20000));
		}
	}

	/** An island's star count adds the stars of every level with progress, with a level without progress between them. */
	@Test
	public void anIslandsStarCountAddsEveryLevelWithProgress() throws Exception {
		JSONObject world = new GameServerStandIn(new File("stubs/server")).world();
		JSONObject levels = world.getJSONObject("userInfo").getJSONObject("userData")
				.getJSONObject("islandProgress").getJSONObject("island1").getJSONObject("levelProgress");
		levels.remove("level1");
		levels.getJSONObject("level0").put("stars", 3);
		levels.getJSONObject("level2").put("stars", 2);
		GameContext gc = GameContext.instance();
		gc.mergeChanges(new ModelObjectManager().parseHashMap(world));

		Island island1 = new Island((IslandData) gc.islands.get("island1"));
		assertEquals(3, island1.levels().size());
		// Without a refresh timer: no game loop runs here.
		IslandDriveStar view = new IslandDriveStar(island1, 0);
		assertEquals(5, AppHost.field(view, "islandStarCount"));
		assertEquals(9, AppHost.field(view, "islandMaxStarCount"));
	}
}
