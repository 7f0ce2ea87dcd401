/*
 * Calls GameActivity's game-over, exit and replay code directly on a TestLevels page that counts
 * restarts and lost levels instead of acting on them. setUp fills GameContext with fixed
 * constants, a user with 2 of 10 energy, a one-level island 1 and an island 2 behind it that needs
 * 3 stars. play and end build a new LevelModel from the descriptor with a chosen score. end then
 * runs updateGameStateForGameOver. Results build up on the same user within a test, so a later end
 * sees the progress, stars and cash of the earlier ones.
 */
package com.belratix.app.activity;

import static com.belratix.app.techdemo.models.Bubble.BubbleFlag.BubbleFlagGoal;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeBlue;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeRed;
import static com.belratix.app.techdemo.models.TestLevels.bubble;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Island;
import com.belratix.app.model.IslandData;
import com.belratix.app.model.IslandProgress;
import com.belratix.app.model.LevelDescriptor;
import com.belratix.app.model.LevelProgress;
import com.belratix.app.model.UserData;
import com.belratix.app.techdemo.models.TestLevels;
import com.belratix.app.utilities.RemainingBubblesLauncher;
import com.belratix.app.views.GamePauseDialogView;
import com.belratix.base.StormHashMap;
import com.belratix.casual.models.ChangeEvent;
import com.belratix.casual.models.QuestManager;
import com.belratix.casual.models.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What a level's end gives and records (stars, coins or first-mastery gems, energy, progress,
 * islands unlocked, the FinishLevel event), the locks the map shows on the next island until
 * then, the energy given back when a level is left early, and when a replay waiting for energy
 * goes ahead.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelResultRulesTest {

    /** The page, recording restarts and lost levels. */
    public static class Page extends TestLevels.Page {
        int restarts;
        int failures;

        /**
         * Counting replaces the real restart, so the replay test checks only whether a restart was
         * asked for.
         */
        @Override public void restart(boolean goHome) { restarts++; }
        @Override public void handleFailure() { failures++; }
    }

    private Page page;
    private UserInfo user;
    private LevelDescriptor descriptor;

    @Before
    public void setUp() {
        page = TestLevels.setUp(Page.class);
        GameContext gc = GameContext.instance();
        // Coins are capped at 25, and a level left after at most 3 shots gives its energy back.
        gc.appConstants.maximumCoinsAwarded = 25;
        gc.appConstants.giveBackEnergyOnExitThreshold = 3;
        gc.appConstants.levelEnergyCost = 1;
        gc.appConstants.energyIncrement = 1;
        gc.appConstants.energyRecoveryTime = 600;
        // Cleared so lastFinishEvent reads only events this test produced.
        gc.changeEvents.clear();

        user = new UserInfo();
        user.userData = new UserData();
        user.userData.maxEnergy = 10;
        // Starting at 2, a win's energy reward shows as a change, e.g. 2 + 1 = 3 after the first
        // win.
        user.userData.energy = 2;
        user.userData.islandProgress = new StormHashMap();
        IslandProgress ip = new IslandProgress();
        ip.isUnlocked = true;
        // -1 means no level of the island done yet, the same value a newly unlocked island 2 gets.
        ip.maxLevelCompleted = -1;
        user.userData.islandProgress.put(Island.islandKey(1), ip);
        gc.userInfo = user;
        QuestManager.instance().installAssistant(GameController.instance()); // as the login does

        descriptor = new LevelDescriptor();
        descriptor.name = "1";
        // Indexed by stars: 2 stars pay 20 coins, 3 stars 30 before the cap of 25.
        descriptor.coinsAwarded = new ArrayList<Object>(Arrays.asList(0, 10, 20, 30));
        descriptor.levelMasteryGemsAwarded = 2;
        // Energy by result, "-1" for a level left early: a first 3-star win gives 2, a mastered
        // 3-star replay 1, and leaving a mastered level 0.
        descriptor.energySchedule = schedule(1, 0, 0, 1, 2);
        descriptor.energyMasterySchedule = schedule(0, 0, 0, 0, 1);
        // A single red bubble at column 2, row 0.
        descriptor.levelJSON = TestLevels.levelData(bubble(2, 0, BubbleTypeRed));
        descriptor.preGamePowerUps = new ArrayList<String>();

        // Island 1 of one level; island 2 opens after it with 3 stars in all.
        gc.islands = new StormHashMap();
        gc.islands.put(Island.islandKey(1), island(1, 0, 0, descriptor));
        // Island 2 hangs under island 1 and needs 3 stars; its own level descriptor stays empty.
        gc.islands.put(Island.islandKey(2), island(2, 1, 3, new LevelDescriptor()));
    }

    /**
     * Keys are the star count as a string, with "-1" for a level that was left.
     */
    private static StormHashMap schedule(int abandoned, int zero, int one, int two, int three) {
        StormHashMap s = new StormHashMap();
        s.put("-1", abandoned);
        s.put("0", zero);
        s.put("1", one);
        s.put("2", two);
        s.put("3", three);
        return s;
    }

    private static IslandData island(int number, int parent, int starThreshold, LevelDescriptor level) {
        IslandData data = new IslandData();
        data.islandNumber = number;
        data.parentId = parent;
        data.starThreshold = starThreshold;
        data.childIds = new ArrayList<Integer>();
        data.levels = new ArrayList<LevelDescriptor>(Arrays.asList(level));
        return data;
    }

    private void set(String field, Object value) throws Exception {
        // The fields are private to GameActivity, so they are looked up on that class and set on
        // the page, which is a subclass.
        Field f = GameActivity.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(page, value);
    }

    /** A new play of the level, with this score. */
    private void play(int score) {
        // A new model each play resets shot counts and bubbles; the score is set directly instead
        // of played.
        page.levelModel = TestLevels.level(descriptor.levelJSON);
        page.levelModel.levelDescriptor = descriptor;
        page.levelModel.scoreCalculator().totalScore = score;
    }

    /** Plays the level to a score, as ended with or without a failure. */
    private StormHashMap end(int score, String failureReason) throws Exception {
        play(score);
        set("failureReason", failureReason);
        // The returned map carries the stars, rewards and unlocked islands the tests check.
        return page.updateGameStateForGameOver();
    }

    private LevelProgress progress() {
        IslandProgress ip = (IslandProgress) user.userData.islandProgress.get(Island.islandKey(1));
        return (LevelProgress) ip.levelProgress().get(Island.levelKey(0));
    }

    private ChangeEvent.FinishLevelChangeEvent lastFinishEvent() {
        List<ChangeEvent> events = GameContext.instance().changeEvents;
        // The cast expects the FinishLevel event to be the last one queued and fails otherwise.
        return (ChangeEvent.FinishLevelChangeEvent) events.get(events.size() - 1);
    }

    /** Island 2 as the map shows it. */
    private static Island island2() {
        // Built fresh each time, so the lock flags reflect the user's progress at that moment.
        Island island = new Island((IslandData) GameContext.instance().islands.get(Island.islandKey(2)));
        island.checkIfUnlocked();
        island.checkShowLockBillboard();
        return island;
    }

    @Test
    public void aWinPaysCoinsByStarsOrFirstMasteryGemsAndUnlocksTheNextIslandByStars() throws Exception {
        // Island 2 waits behind the unfinished island 1: the parent's lock.
        assertTrue(island2().showLockBillboard());
        assertFalse(island2().showLockThresholdBillboard());

        // 500 gives 2 stars: 20 coins from coinsAwarded[2], and energy 2 + 1 = 3 from the energy
        // schedule.
        StormHashMap result = end(500, null);
        assertEquals(2, (int) result.getInt("numStars"));
        assertEquals(20, (int) result.getInt("rewardCoins"));
        assertEquals(20, user.getCash());
        assertEquals(1, (int) result.getInt("energyReward"));
        assertEquals(3, user.userData.energy());
        assertEquals(500, progress().highScore);
        assertEquals(2, progress().stars);
        assertEquals(2, lastFinishEvent().stars);
        assertEquals(20, lastFinishEvent().coinsAwarded);
        // Island 1 done with 2 of the 3 stars island 2 needs: still locked, now by the stars.
        assertNull(user.userData.islandProgress.get(Island.islandKey(2)));
        assertFalse(island2().unlocked());
        assertFalse(island2().showLockBillboard());
        assertTrue(island2().showLockThresholdBillboard());

        // Three stars for the first time: gems, no coins; the last level done opens island 2.
        result = end(1200, null);
        assertEquals(2, (int) result.getInt("rewardGems"));
        assertEquals(2, user.favorAmount);
        assertEquals(20, user.getCash());
        assertEquals(2, (int) result.getInt("energyReward"));
        assertEquals(Arrays.asList(2), result.get("unlockedThresholdIslands"));
        IslandProgress unlocked = (IslandProgress) user.userData.islandProgress.get(Island.islandKey(2));
        assertTrue(unlocked.isUnlocked);
        assertEquals(-1, unlocked.maxLevelCompleted);
        Island island = island2();
        assertTrue(island.unlocked());
        assertFalse(island.showLockBillboard());
        assertFalse(island.showLockThresholdBillboard());
        assertEquals(2, user.userData.furthestIslandNumber());

        // Mastered before: coins for three stars, capped, and the mastery energy schedule.
        result = end(1500, null);
        assertEquals(0, (int) result.getInt("rewardGems"));
        assertEquals(25, (int) result.getInt("rewardCoins"));
        assertEquals(45, user.getCash());
        assertEquals(1, (int) result.getInt("energyReward"));
        assertEquals(1500, progress().highScore);
    }

    @Test
    public void theEndIsJudgedOnTheScoreWithItsFinalMultiplier() throws Exception {
        // 80 falls short of the first target, 80 times 1.5 reaches it. The remaining bubbles have
        // been launched; this is the pass that decides between the win and a zero-star loss.
        play(80);
        page.levelModel.scoreCalculator().finalScoreMultiplier = 1.5f;
        page.gameOverShowedDialog = true;
        set("shouldShowCompletionDialog", true);
        set("remainingBubblesLauncher", new RemainingBubblesLauncher());
        page.handleGameOverShowDialog();
        assertEquals(0, page.failures);
        assertEquals(1, progress().stars);
        // 80 times 1.5 is 120, which is stored as the high score with 1 star.
        assertEquals(120, progress().highScore);
    }

    @Test
    public void theRemainingBubblesPreviewTotalsWhatTheirLaunchesScore() {
        GameContext.instance().appConstants.bubblesRemainingScore = 50;
        GameContext.instance().appConstants.maximumBubblesRemainingToLaunch = 2;
        // Two bubbles, the second flagged as a goal.
        descriptor.levelJSON = TestLevels.levelData(bubble(2, 0, BubbleTypeRed), bubble(6, 0, BubbleTypeBlue, BubbleFlagGoal));
        play(0);
        // Five left: the fifth reaches the second tier of "5|0|10|10|100|20".
        page.levelModel.setBubblesRemaining(5);
        RemainingBubblesLauncher launcher = new RemainingBubblesLauncher();
        int preview = launcher.calculateTotalScore();
        launcher.start();
        TestLevels.runUntilSettled(page.levelModel);
        // Five bubbles at 50 each plus the tier bonus of 10 gives 260, and the preview taken
        // before start must match it.
        assertEquals(5 * 50 + 10, page.levelModel.scoreCalculator().totalScore);
        assertEquals(page.levelModel.scoreCalculator().totalScore, preview);
    }

    @Test
    public void aLossGivesNoStarsAndKeepsTheBestResult() throws Exception {
        end(500, null);
        // A higher score on a lost level counts for nothing: 0 stars in the event, and the 2-star
        // best, the 500 high score and the 20 coins all stay.
        StormHashMap result = end(2000, "You ran out of bubbles.");
        assertEquals(0, (int) result.getInt("numStars"));
        assertEquals(0, lastFinishEvent().stars);
        assertEquals(500, progress().highScore);
        assertEquals(2, progress().stars);
        assertEquals(20, user.getCash());
    }

    @Test
    public void leavingEarlyGivesTheLevelsEnergyBack() throws Exception {
        end(500, null);
        // 3 shots is at the threshold, so the energySchedule "-1" value of 1 comes back; at 4
        // shots nothing comes back.
        page.levelModel.bubblesFired = 3;
        assertEquals(1, page.energyGainOnExit());
        page.levelModel.bubblesFired = 4;
        assertEquals(0, page.energyGainOnExit());
        // A mastered level gives back by its mastery schedule.
        end(1200, null);
        // After mastery the mastery schedule's "-1" value of 0 applies, even with no shots fired.
        page.levelModel.bubblesFired = 0;
        assertEquals(0, page.energyGainOnExit());
    }

    @Test
    public void aReplayWaitingForEnergyGoesAheadOnlyWithEnoughEnergy() throws Exception {
        end(500, null);
        GamePauseDialogView pause = new GamePauseDialogView(RuntimeEnvironment.getApplication());
        // With levelEnergyCost 1, closing the pause dialog restarts at 1 energy and does nothing
        // at 0.
        user.userData.energy = 0;
        pause.dialogDidClose(null);
        assertEquals(0, page.restarts);
        user.userData.energy = 1;
        pause.dialogDidClose(null);
        assertEquals(1, page.restarts);
    }
}
