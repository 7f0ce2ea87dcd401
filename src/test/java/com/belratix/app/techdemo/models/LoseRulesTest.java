package com.belratix.app.techdemo.models;

import static com.belratix.app.techdemo.models.Bubble.BubbleFlag.BubbleFlagGoal;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeBlue;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeDoom;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeInk;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeRed;
import static com.belratix.app.techdemo.models.TestLevels.at;
import static com.belratix.app.techdemo.models.TestLevels.bubble;
import static com.belratix.app.techdemo.models.TestLevels.level;
import static com.belratix.app.techdemo.models.TestLevels.ofType;
import static com.belratix.app.techdemo.models.TestLevels.shootUpInto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belratix.app.model.BubbleItem;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.NSNotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * How a level is lost at model level (the shots run out, ink reaches a goal; a doom hit is in
 * {@link LevelRulesTest}), and the checkpoint a rewind puts back.
 */
@RunWith(RobolectricTestRunner.class)
public class LoseRulesTest {
    private final LevelRulesTest.GameOverObserver observer = new LevelRulesTest.GameOverObserver();

    @Before
    public void setUp() {
        TestLevels.setUp();
        GameContext.instance().appStrings.put("FAILURE:INK_LOSS", "The ink reached the bottom.");
        NSNotificationCenter.defaultCenter().addObserver(observer, "gameOver", "didReceiveGameOverNotification");
    }

    @After
    public void tearDown() {
        NSNotificationCenter.defaultCenter().removeObserver(observer);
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
