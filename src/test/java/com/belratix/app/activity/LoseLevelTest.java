package com.belratix.app.activity;

import static com.belratix.app.activity.LevelPlayer.imageOf;
import static com.belratix.app.activity.LevelPlayer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.techdemo.models.Bubble;
import com.belratix.app.techdemo.models.LevelModel;
import com.belratix.app.views.ContinuePlayingDialogView;
import com.belratix.app.views.LevelFailedDialogView;
import com.belratix.casual.models.UserInfo;
import com.belratix.host.AppHost;
import com.belratix.host.ShadowGLThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Job: lose a level, continue with bought bubbles or undo a hit, or accept the loss; from the
 * start through the stand-ins. The stand-in's level 3 has 3 shots, a doom bubble at column 5 of
 * row 0 and a goal that the shots here never free; its extra-bubble items are +5 shots at the
 * end (5 gems) and an undo (4 gems). The player starts with 20 gems.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLThread.class, qualifiers = AppHost.DEVICE)
public class LoseLevelTest {

    @Test
    public void aLostLevelOffersToContinueChargesForItOrEndsInTheFailedDialog() throws Exception {
        try (LevelPlayer player = LevelPlayer.start()) {
            UserInfo user = GameContext.instance().userInfo;
            long cash = user.getCash();
            player.openLevel(2);
            GameActivity game = player.play();
            LevelModel level = game.levelModel;
            List<String> board = board(level);

            // A doom hit: the undo is offered; taking it charges 4 gems and puts the board back.
            player.shootAt(5, 0);
            ContinuePlayingDialogView offer = offer(player);
            assertEquals(R.drawable.header_hit_doom_bubble, imageOf(offer, R.id.header_image_view));
            assertEquals("4", text(offer, R.id.cost_label));
            player.host.tap(offer.findViewById(R.id.purchase_button));
            player.waitUntilFiringAllowed(game);
            assertEquals(16, user.favorAmount);
            assertEquals("16", text(game, R.id.gem_label));
            assertEquals(cash, user.getCash());
            assertEquals(board, board(level));
            assertEquals(3, level.bubblesRemaining());
            assertEquals(0, level.bubblesFired);
            assertFalse(level.gameOver);
            assertNull(player.first(LevelFailedDialogView.class));

            // The shots run out: +5 is offered with a countdown; buying it charges 5 gems.
            for (int i = 0; i < 3; i++) player.shootAt(3, 0);
            offer = offer(player);
            assertEquals(R.drawable.header_ran_out_bubbles, imageOf(offer, R.id.header_image_view));
            assertEquals("+5", text(offer, R.id.bubble_count_label));
            int secondsLeft = Integer.parseInt(text(offer, R.id.timer_label));
            assertTrue("countdown " + secondsLeft, secondsLeft > 0 && secondsLeft <= 10);
            player.host.tap(offer.findViewById(R.id.purchase_button));
            player.waitUntilFiringAllowed(game);
            assertEquals(11, user.favorAmount);
            assertEquals("11", text(game, R.id.gem_label));
            assertEquals(5, level.bubblesRemaining());
            assertNotNull(level.pendingBubble);
            assertTrue(player.host.pumpUntil(() -> player.sent("bi,2005") && player.sent("bi,2004"), 20000));

            // Declined: the failed dialog with the reason, no stars, the score; zero stars sent.
            player.shootAt(5, 0);
            player.host.tap(offer(player).findViewById(R.id.close_button));
            LevelFailedDialogView failed = player.first(LevelFailedDialogView.class);
            assertNotNull("no level-failed dialog", failed);
            assertEquals("You hit a doom bubble!", text(failed, R.id.failure_reason_label));
            assertEquals(R.drawable.star_results_empty, imageOf(failed, R.id.image_star1));
            assertEquals(String.valueOf(level.scoreCalculator().totalScore), text(failed, R.id.score_label));
            assertEquals(View.VISIBLE, failed.findViewById(R.id.replay_button).getVisibility());
            assertEquals(View.VISIBLE, failed.findViewById(R.id.back_button).getVisibility());
            assertEquals(11, user.favorAmount);
            assertTrue(player.host.pumpUntil(() -> finishEvents(player).contains("1,2,0"), 20000));

            // Replayed, and left while the offer shows: abandoned (-1), no failure dialog or 0.
            player.host.tap(failed.findViewById(R.id.replay_button));
            assertTrue(player.host.pumpUntil(() -> player.host.current() instanceof HomeActivity, 20000));
            game = player.play();
            player.shootAt(5, 0);
            offer(player);
            player.server.clearRequests();
            game.finish();
            assertTrue(player.host.pumpUntil(() -> player.host.current() instanceof HomeActivity
                    && !finishEvents(player).isEmpty(), 20000));
            player.host.pump(1000);
            assertEquals("[1,2,-1]", finishEvents(player).toString());
        }
    }

    /** Waits for the continue offer. */
    private static ContinuePlayingDialogView offer(LevelPlayer player) {
        assertTrue("no continue offer", player.host.pumpUntil(
                () -> player.first(ContinuePlayingDialogView.class) != null, 20000));
        return player.first(ContinuePlayingDialogView.class);
    }

    /** The static bubbles: type and slot of each, in order. */
    private static List<String> board(LevelModel level) {
        List<String> board = new ArrayList<String>();
        for (Bubble b : level.bubbles) {
            if (b.isStatic()) board.add(b.type + "@" + b.target.x + "," + b.target.y);
        }
        return board;
    }

    /** The island, level and stars of each FinishLevel event sent so far. */
    private static List<String> finishEvents(LevelPlayer player) {
        List<String> found = new ArrayList<String>();
        for (String event : player.sentEvents("flce")) {
            String[] f = event.split(",");
            found.add(f[3] + "," + f[4] + "," + f[6]);
        }
        return found;
    }
}
