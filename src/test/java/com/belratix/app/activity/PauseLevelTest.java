package com.belratix.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.UserData;
import com.belratix.app.techdemo.models.LevelModel;
import com.belratix.app.views.GamePauseDialogView;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.host.AppHost;
import com.belratix.host.ShadowGLThread;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job: pause, resume, restart or quit a level, from the start through the stand-ins, on the
 * stand-in's level 1 (see PlayLevelTest), here without pre-game boosts, so that a replay restarts
 * it in place. Its energy cost, and its refund when left after no more than 3 shots, are 1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLThread.class, qualifiers = AppHost.DEVICE)
public class PauseLevelTest {

    @Test
    public void pauseResumeReplayAndQuitALevel() throws Exception {
        try (LevelPlayer player = LevelPlayer.start(world -> world.getJSONObject("islands").getJSONObject("island1")
                .getJSONArray("levels").getJSONObject(0).put("preGamePowerUps", new JSONArray()))) {
            UserData userData = GameContext.instance().userInfo.userData;
            int energy = userData.energy();
            player.openLevel(0);
            GameActivity game = player.play();
            LevelModel level = game.levelModel;
            assertEquals(energy - 1, userData.energy());

            // Paused: a tap on the level fires nothing. Resumed: it fires.
            player.closeOverlays(); // notices
            player.host.tap(game.findViewById(R.id.pause_button));
            assertNotNull(player.first(GamePauseDialogView.class));
            CGPoint p = player.screenPointOf(1, 0);
            player.host.tap(game.glview, p.x, p.y);
            player.host.pump(2000);
            assertEquals(0, level.bubblesFired);
            player.host.tap(player.first(GamePauseDialogView.class).findViewById(R.id.resume_button));
            assertNull(player.first(GamePauseDialogView.class));
            player.shootAt(1, 0);
            assertEquals(1, level.bubblesFired);

            // Leaving the app and coming back keeps the level, which goes on.
            player.leaveAndReturn();
            assertSame(game, player.host.current());
            assertSame(level, game.levelModel);
            player.shootAt(5, 0);
            assertEquals(2, level.bubblesFired);

            // Replay after 2 shots: the level is given up (energy back, abandon event) and starts
            // again, charged again.
            player.closeOverlays();
            player.host.tap(game.findViewById(R.id.pause_button));
            player.host.tap(player.first(GamePauseDialogView.class).findViewById(R.id.replay_button));
            player.waitUntilFiringAllowed(game);
            assertSame(game, player.host.current());
            assertEquals(0, game.levelModel.bubblesFired);
            assertEquals(6, game.levelModel.bubbles.size());
            assertEquals(energy - 1, userData.energy());
            assertTrue(player.host.pumpUntil(() -> abandonEvents(player) == 1, 20000));

            // Back, confirmed: on the map, the energy given back, the level reported abandoned.
            player.shootAt(1, 0);
            player.back();
            MessageDialogView confirm = null;
            for (MessageDialogView d : player.shown(MessageDialogView.class)) {
                if (AppHost.texts(d).contains("exit this puzzle")) confirm = d;
            }
            assertNotNull(confirm);
            player.host.tap(confirm.findViewById(R.id.main_button));
            assertTrue(player.host.pumpUntil(() -> player.host.current() instanceof HomeActivity, 20000));
            assertEquals(energy, userData.energy());
            assertTrue(player.host.pumpUntil(() -> abandonEvents(player) == 2, 20000));
        }
    }

    /** FinishLevel events with -1 stars (abandoned) sent for level 1; an event can be sent in two requests. */
    private static long abandonEvents(LevelPlayer player) {
        return player.sentEvents("flce").stream().filter(e -> e.matches("[^,]+,[^,]+,flce,1,0,[^,]+,-1,.*")).distinct().count();
    }
}
