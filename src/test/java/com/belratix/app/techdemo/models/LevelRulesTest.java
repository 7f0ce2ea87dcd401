package com.belratix.app.techdemo.models;

import static com.belratix.app.techdemo.models.Bubble.BubbleFlag.BubbleFlagGoal;
import static com.belratix.app.techdemo.models.Bubble.BubbleFlag.BubbleFlagPlus;
import static com.belratix.app.techdemo.models.Bubble.BubbleFlag.BubbleFlagPoison;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeBlue;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeCrystal;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeDeadWeight;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeDoom;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeElectric;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeInk;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeMagnifier;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeRainbow;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeRed;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeStar;
import static com.belratix.app.techdemo.models.TestLevels.at;
import static com.belratix.app.techdemo.models.TestLevels.bubble;
import static com.belratix.app.techdemo.models.TestLevels.level;
import static com.belratix.app.techdemo.models.TestLevels.ofType;
import static com.belratix.app.techdemo.models.TestLevels.shootUpInto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belratix.app.model.Baby;
import com.belratix.app.model.BubbleItem;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.LevelDescriptor;
import com.belratix.app.model.LevelTutorial;
import com.belratix.app.model.TutorialStep;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.NSNotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules of a shot, at model level: landing, popping groups, dropping what hangs free, freeing
 * goals and winning, each special bubble's effect, how a level is lost, the checkpoint a rewind
 * or an undo puts back, and the starting bubbles of a tutorial that opens with a swap.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelRulesTest {
    private TestLevels.Page page;
    private final GameOverObserver observer = new GameOverObserver();

    @Before
    public void setUp() {
        page = TestLevels.setUp();
        GameContext.instance().appStrings.put("FAILURE:INK_LOSS", "The ink reached the bottom.");
        NSNotificationCenter.defaultCenter().addObserver(observer, "gameOver", "didReceiveGameOverNotification");
    }

    @After
    public void tearDown() {
        NSNotificationCenter.defaultCenter().removeObserver(observer);
    }

    @Test
    public void aShotLandsInTheNearestFreeSlotAndPopsAGroupOfThreeWithWhatHangsFromIt() {
        // Two reds; a blue hangs from the right one, and a goal from the blue.
        LevelModel level = level(
                bubble(2, 0, BubbleTypeRed), bubble(3, 0, BubbleTypeRed), bubble(6, 0, BubbleTypeBlue),
                bubble(3, 1, BubbleTypeBlue), bubble(4, 2, BubbleTypeBlue, BubbleFlagGoal));
        // A third red: the three pop, the blue and the goal fall, the goal's baby is freed.
        Bubble shot = shootUpInto(level, 1, 0, BubbleTypeRed);
        assertEquals(1, page.landings);
        assertFalse(level.bubbles.contains(shot));
        assertTrue(ofType(level, BubbleTypeRed).isEmpty());
        assertEquals(3, level.scoreCalculator().totalBubblesPopped);
        assertEquals(0, level.goalsRemaining);
        assertEquals(1, level.babiesSaved);
        // Every goal freed: the level is won and the rest of the map falls.
        assertTrue(level.gameOver);
        assertTrue(ofType(level, BubbleTypeBlue).isEmpty());

        // A shot that hits a bubble takes the free slot nearest to where it hit; two reds stay.
        level = level(bubble(2, 0, BubbleTypeRed), bubble(5, 0, BubbleTypeBlue, BubbleFlagGoal));
        shot = shootUpInto(level, 2, 1, BubbleTypeRed);
        assertSame(shot, at(level, 2, 1));
        assertEquals(2, ofType(level, BubbleTypeRed).size());
        assertEquals(1, level.goalsRemaining);
        assertFalse(level.gameOver);
    }

    @Test
    public void aRainbowPopsWithOneBubbleOfAnyColourAndAloneItselfOnly() {
        LevelModel level = level(bubble(2, 0, BubbleTypeBlue), bubble(6, 0, BubbleTypeRed, BubbleFlagGoal));
        shootUpInto(level, 2, 1, BubbleTypeRainbow);
        assertNull(at(level, 2, 0));
        assertNull(at(level, 2, 1));
        shootUpInto(level, 9, 0, BubbleTypeRainbow);
        assertNull(at(level, 9, 0));
        assertEquals(1, ofType(level, BubbleTypeRed).size());
    }

    @Test
    public void aTutorialThatOpensWithASwapStartsWithTwoBubblesOfDifferentColours() {
        TutorialStep swap = new TutorialStep();
        swap.actionType = TutorialStep.TutorialActionType.TutorialActionTypePressSwap;
        LevelDescriptor descriptor = new LevelDescriptor();
        descriptor.levelTutorial = new LevelTutorial();
        descriptor.levelTutorial.levelStartSteps = Arrays.asList(swap);
        StormHashMap data = TestLevels.levelData(bubble(2, 0, BubbleTypeRed), bubble(6, 0, BubbleTypeBlue, BubbleFlagGoal));
        for (int i = 0; i < 30; i++) {
            LevelModel level = new LevelModel(data, 1, 0, descriptor);
            assertNotEquals(level.pendingBubble.type, level.nextPendingBubble.type);
        }
    }

    /** As many freed babies as the level picked stay on screen, while the others walk off. */
    @Test
    public void thePickedNumberOfFreedBabiesStaysOnScreen() {
        StormHashMap[] goals = new StormHashMap[10];
        for (int x = 0; x < 10; x++) goals[x] = bubble(x, 0, BubbleTypeBlue, BubbleFlagGoal);
        LevelModel level = level(goals);
        // Babies freed one at a time, each left to land and walk off if it is not staying.
        for (int i = 0; i < 10; i++) {
            Baby baby = new Baby();
            baby.setPosition(1, 0, 0);
            level.addBaby(baby);
            for (int step = 0; step < 300; step++) level.simulate(0.05);
        }
        assertEquals(GameContext.instance().appConstants.maximumBabiesOnScreen, level.babies.size());
        for (Baby baby : level.babies) {
            assertTrue(baby.position.x >= 1 && baby.position.x <= 11);
        }
    }

    /** Hears the game-over notification as the game page does. */
    public static class GameOverObserver {
        String reason;

        public void gameOver(NSNotificationCenter.NSNotification n) {
            reason = (String) n.object;
        }
    }

    @Test
    public void landingNextToADoomBubbleLosesUnlessAGuardianHaloIsOn() {
        LevelModel level = level(bubble(2, 0, BubbleTypeDoom), bubble(6, 0, BubbleTypeRed, BubbleFlagGoal));
        level.hasGuardianHalo = true;
        shootUpInto(level, 2, 1, BubbleTypeBlue);
        assertFalse(level.gameOver);
        level.hasGuardianHalo = false;
        shootUpInto(level, 1, 1, BubbleTypeBlue);
        assertTrue(level.gameOver);
        assertEquals(GameContext.instance().appStrings.getString("FAILURE:HIT_DOOM"), observer.reason);
    }

    @Test
    public void aStarHitPopsEveryBubbleOfTheShotsColour() {
        LevelModel level = level(bubble(2, 0, BubbleTypeStar), bubble(8, 0, BubbleTypeRed), bubble(9, 0, BubbleTypeBlue),
                bubble(0, 0, BubbleTypeRed), bubble(5, 0, BubbleTypeBlue, BubbleFlagGoal));
        shootUpInto(level, 2, 1, BubbleTypeRed);
        assertTrue(ofType(level, BubbleTypeRed).isEmpty());
        assertTrue(ofType(level, BubbleTypeStar).isEmpty());
        assertEquals(2, ofType(level, BubbleTypeBlue).size());
    }

    @Test
    public void aMagnifierHitPopsTheMagnifierAndAnElectricHitItsWholeRow() {
        LevelModel level = level(bubble(2, 0, BubbleTypeMagnifier), bubble(3, 0, BubbleTypeBlue),
                bubble(5, 0, BubbleTypeBlue, BubbleFlagGoal));
        shootUpInto(level, 1, 1, BubbleTypeRed);
        assertNull(at(level, 2, 0));
        assertEquals(2, ofType(level, BubbleTypeBlue).size());

        // Reds and dead weights hold a row of an electric bubble and blues.
        level = level(bubble(2, 0, BubbleTypeRed), bubble(3, 0, BubbleTypeRed),
                bubble(5, 0, BubbleTypeDeadWeight), bubble(6, 0, BubbleTypeDeadWeight), bubble(7, 0, BubbleTypeDeadWeight),
                bubble(2, 1, BubbleTypeElectric), bubble(5, 1, BubbleTypeBlue), bubble(6, 1, BubbleTypeBlue),
                bubble(10, 0, BubbleTypeBlue, BubbleFlagGoal));
        shootUpInto(level, 2, 2, BubbleTypeRed);
        for (int x = 0; x < 11; x++) assertNull(at(level, x, 1));
        assertEquals(2, ofType(level, BubbleTypeRed).size());
        assertEquals(3, ofType(level, BubbleTypeDeadWeight).size());
    }

    @Test
    public void aCrystalNextToAPopTakesThePoppedColour() {
        LevelModel level = level(bubble(2, 0, BubbleTypeRed), bubble(3, 0, BubbleTypeRed), bubble(4, 0, BubbleTypeCrystal),
                bubble(8, 0, BubbleTypeBlue, BubbleFlagGoal));
        shootUpInto(level, 1, 0, BubbleTypeRed);
        Bubble crystal = at(level, 4, 0);
        assertEquals(BubbleTypeRed, crystal.type);
    }

    @Test
    public void aPoisonBubbleCostsShotsUnlessAntiVenomIsOnAndAPlusBubbleGivesShots() {
        LevelModel level = level(bubble(1, 0, BubbleTypeRed, BubbleFlagPoison), bubble(2, 0, BubbleTypeRed),
                bubble(5, 0, BubbleTypeRed, BubbleFlagPoison), bubble(6, 0, BubbleTypeRed),
                bubble(8, 0, BubbleTypeBlue, BubbleFlagPlus), bubble(9, 0, BubbleTypeBlue),
                bubble(10, 0, BubbleTypeDeadWeight, BubbleFlagGoal));
        int shots = level.bubblesRemaining();
        shootUpInto(level, 1, 1, BubbleTypeRed);
        assertEquals(shots - 3, level.bubblesRemaining()); // poisonCount
        level.hasAntiVenom = true;
        shootUpInto(level, 5, 1, BubbleTypeRed);
        assertEquals(shots - 3, level.bubblesRemaining());
        shootUpInto(level, 8, 1, BubbleTypeBlue);
        assertEquals(5, page.bubblesAdded); // plusCount
    }

    @Test
    public void theLevelIsLostWhenTheLastShotLandsOrInkReachesAGoal() {
        LevelModel level = level(bubble(2, 0, BubbleTypeRed), bubble(8, 0, BubbleTypeBlue, BubbleFlagGoal));
        // One shot left after this one: play goes on; none left: lost once it has landed.
        level.setBubblesRemaining(1);
        shootUpInto(level, 5, 0, BubbleTypeRed);
        assertFalse(level.gameOver);
        level.setBubblesRemaining(0);
        shootUpInto(level, 2, 1, BubbleTypeBlue);
        TestLevels.runUntilSettled(level); // the frames after it, with nothing moving
        assertTrue(level.gameOver);
        assertEquals("You ran out of bubbles.", observer.reason);

        // The ink under the roof spreads on its third landing, to the goal hanging from it.
        level = level(bubble(2, 0, BubbleTypeInk), bubble(2, 1, BubbleTypeRed, BubbleFlagGoal));
        shootUpInto(level, 6, 0, BubbleTypeRed);
        shootUpInto(level, 8, 0, BubbleTypeBlue);
        assertFalse(level.gameOver);
        shootUpInto(level, 10, 0, BubbleTypeRed);
        assertTrue(level.gameOver);
        assertEquals("The ink reached the bottom.", observer.reason);
    }

    @Test
    public void theCheckPointPutsBackTheBoardCountsAndScoreOfBeforeTheShot() {
        // Two reds, a blue hanging from one, a doom bubble and a goal.
        LevelModel level = level(bubble(2, 0, BubbleTypeRed), bubble(3, 0, BubbleTypeRed),
                bubble(3, 1, BubbleTypeBlue), bubble(6, 0, BubbleTypeDoom), bubble(9, 0, BubbleTypeBlue, BubbleFlagGoal));
        level.powerUpCount.increment(BubbleItem.BonusType.BonusTypeRainbow.ordinal(), 1);
        level.setInitialPendingBubbleType(BubbleTypeRed);
        level.nextPendingBubble.type = BubbleTypeBlue;
        List<String> board = board(level);

        // A shot as the page fires it: checkpoint, counts, the next bubble moves up; then three
        // reds pop and the blue drops.
        level.createCheckPoint();
        level.bubblesFired++;
        level.setInitialPendingBubbleType(BubbleTypeBlue);
        level.nextPendingBubble.type = BubbleTypeRed;
        level.setBubblesRemaining(19);
        level.powerUpCount.decrement(BubbleItem.BonusType.BonusTypeRainbow.ordinal(), 1);
        shootUpInto(level, 1, 0, BubbleTypeRed);
        assertTrue(level.scoreCalculator().totalScore > 0);
        assertNull(at(level, 3, 1));

        level.applyCheckPoint();
        assertEquals(board, board(level));
        assertEquals(BubbleTypeBlue, at(level, 3, 1).type);
        assertEquals(0, level.scoreCalculator().totalScore);
        assertEquals(0, level.scoreCalculator().totalPoppedScore);
        assertEquals(20, level.bubblesRemaining());
        assertEquals(0, level.bubblesFired);
        assertEquals(1, level.powerUpCount.countForKey(BubbleItem.BonusType.BonusTypeRainbow.ordinal()));
        assertEquals(1, level.goalsRemaining);
        assertEquals(BubbleTypeRed, level.pendingBubble.type);
        assertEquals(BubbleTypeBlue, level.nextPendingBubble.type);

        // A doom hit is taken back: the game goes on, and the reds pop as before.
        level.createCheckPoint();
        shootUpInto(level, 6, 1, BubbleTypeBlue);
        assertTrue(level.gameOver);
        level.applyCheckPoint();
        assertFalse(level.gameOver);
        assertEquals(board, board(level));
        shootUpInto(level, 1, 0, BubbleTypeRed);
        assertTrue(ofType(level, BubbleTypeRed).isEmpty());
    }

    /** The static bubbles: type, flag and slot of each, in order. */
    private static List<String> board(LevelModel level) {
        List<String> board = new ArrayList<String>();
        for (Bubble b : level.bubbles) {
            if (b.isStatic()) board.add(b.type + "/" + b.flag + "@" + b.target.x + "," + b.target.y);
        }
        return board;
    }
}
