package com.belratix.app.activity;

import static com.belratix.app.activity.LevelPlayer.imageOf;
import static com.belratix.app.activity.LevelPlayer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Island;
import com.belratix.app.model.IslandProgress;
import com.belratix.app.model.LevelProgress;
import com.belratix.app.techdemo.models.LevelModel;
import com.belratix.app.views.LevelCompletedDialogView;
import com.belratix.app.views.LevelSelectDialogView;
import com.belratix.casual.models.Quest;
import com.belratix.casual.models.UserInfo;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.host.AppHost;
import com.belratix.host.ShadowGLThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job: play a level to a win, from the start through the stand-ins. The stand-in's level 1 holds
 * only red bubbles (so every bubble to shoot is red): reds at columns 2, 3, 7 and 8 of row 0, a
 * dead weight hanging under 2 and 3, and a red goal bubble under 7 and 8.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLThread.class, qualifiers = AppHost.DEVICE)
public class PlayLevelTest {

    @Test
    public void levelPlayedToAWinPaysItsRewardsAndReportsIt() throws Exception {
        try (LevelPlayer player = LevelPlayer.start()) {
            UserInfo user = GameContext.instance().userInfo;
            long cashBefore = user.getCash();
            List<Integer> questsDoneBefore = new ArrayList<Integer>(user.completedQuestIds);

            player.openLevel(0);
            GameActivity game = player.play();
            LevelModel level = game.levelModel;

            // Left of the left pair: three reds pop and the dead weight under them drops.
            player.shootAt(1, 0);
            assertEquals(3, level.scoreCalculator().totalBubblesPopped);
            assertEquals(1, level.scoreCalculator().totalBubblesDropped);
            assertEquals(1, level.goalsRemaining);

            // Right of the right pair: the reds and the goal pop, the baby is freed, the level is won.
            player.shootAt(9, 0);
            assertEquals(0, level.goalsRemaining);
            assertEquals(1, level.babiesSaved);
            assertTrue("no level-completed dialog", player.host.pumpUntil(
                    () -> player.first(LevelCompletedDialogView.class) != null, 30000));
            LevelCompletedDialogView dialog = player.first(LevelCompletedDialogView.class);

            // 3 + 4 pops, a drop, the goal bonus and the eight bubbles left launched for bonus.
            int score = level.scoreCalculator().totalScore;
            assertTrue("score " + score, score >= 300 && score < 1000); // targets 100, 300, 1000: two stars
            assertEquals(String.valueOf(score), text(dialog, R.id.score_label));
            assertEquals(String.valueOf(score), text(dialog, R.id.high_score_label)); // above the old 350
            assertEquals("20", text(dialog, R.id.reward_cash_label)); // coinsAwarded[2]
            // The star bar: two thirds for two stars, and a part of the last third.
            Rect bar = (Rect) AppHost.field(game, "starFillOriginalSize");
            int fill = game.findViewById(R.id.star_fill).getLayoutParams().height;
            assertTrue("star bar " + fill + " of " + bar.height, fill > bar.height * 2 / 3 && fill < bar.height);
            assertEquals(R.drawable.star_results_fill, imageOf(dialog, R.id.image_star2));
            assertTrue(R.drawable.star_results_fill != imageOf(dialog, R.id.image_star3));

            IslandProgress islandProgress = (IslandProgress) user.userData.islandProgress.get(Island.islandKey(1));
            LevelProgress progress = (LevelProgress) islandProgress.levelProgress.get(Island.levelKey(0));
            assertEquals(score, progress.highScore);
            assertEquals(2, progress.stars);
            long questCash = 0;
            for (Integer id : user.completedQuestIds) {
                if (!questsDoneBefore.contains(id)) questCash += Quest.loadById(id).rewardCash;
            }
            assertEquals(cashBefore + 20, user.getCash() - questCash);

            assertTrue(player.host.pumpUntil(() -> !player.sentEvents("flce").isEmpty(), 20000));
            String[] flce = player.sentEvents("flce").get(0).split(",");
            // island 1, level index 0, score, stars, coins
            assertEquals("1,0," + score + ",2,20", String.join(",", Arrays.copyOfRange(flce, 3, 8)));

            // Next: back on the map, with the next level's dialog open.
            player.host.tap(dialog.findViewById(R.id.next_button));
            assertTrue(player.host.pumpUntil(() -> player.host.current() instanceof HomeActivity
                    && player.first(LevelSelectDialogView.class) != null, 20000));
            assertEquals("2", text(player.first(LevelSelectDialogView.class), R.id.level_number));
        }
    }
}
