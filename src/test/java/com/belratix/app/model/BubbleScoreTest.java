/*
 * Checks BubbleScoreCalculator against the TestLevels scoring constants. It covers how tier
 * strings become ranges of counts, per-bubble scores for pops and drops, chain bonuses across
 * shots, the goal bonus, and star ratings from the committed total. Each test gets a fresh
 * calculator whose star targets are 100, 300 and 1000. Within a test, calls must stay in order,
 * because chainCount, maxChainCount and the running totals carry over from one call to the next.
 */
package com.belratix.app.model;

import static org.junit.Assert.assertEquals;

import com.belratix.app.techdemo.models.Bubble;
import com.belratix.app.techdemo.models.TestLevels;
import com.belratix.dolphin.drive.geometry.Vertex;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Scoring (constants of TestLevels: 10 per pop, 20 per drop, 100 per goal, tiers
 * "5|0|10|10|100|20", chains from 2 with "3|0|6|50|100|100" and per drop "3|0|6|10|100|20"),
 * chains and the star rating.
 */
@RunWith(RobolectricTestRunner.class)
public class BubbleScoreTest {
    private BubbleScoreCalculator calculator;

    @Before
    public void setUp() {
        TestLevels.setUp();
        calculator = new BubbleScoreCalculator();
        // One star is reached at 100, two at 300, three at 1000.
        calculator.targetScores = Arrays.asList(100, 300, 1000);
    }

    /**
     * Bubbles are exploding reds in row 0, at columns 0 to count-1; the score flag alone decides
     * whether each is scored as a pop or a drop.
     */
    private static List<Bubble> bubbles(int count, Bubble.BubbleScoreFlag flag) {
        List<Bubble> list = new ArrayList<Bubble>();
        for (int i = 0; i < count; i++) {
            Bubble b = new Bubble(Bubble.BubbleType.BubbleTypeRed, i, 0, Vertex.make(), 0, Bubble.BubbleState.BubbleExploding, null);
            b.scoreFlag = flag;
            list.add(b);
        }
        return list;
    }

    @Test
    public void tierStringsGiveRangesOfCounts() {
        // The string is read as pairs of upper bound and multiplier, each range starting where the
        // last ended: 0..5 at 0, 5..10 at 10, and 10..100 at 20, so the last range has length 90.
        List<ScoreTierMultiplier> tiers = ScoreTierMultiplier.scoreTierMultipliersArrayWithString("5|0|10|10|100|20");
        assertEquals(3, tiers.size());
        assertEquals(5, tiers.get(1).tierRange.location);
        assertEquals(5, tiers.get(1).tierRange.length);
        assertEquals(10, tiers.get(1).tierMultiplier);
        assertEquals(90, tiers.get(2).tierRange.length);
    }

    @Test
    public void popsAndDropsScoreByTierAndChainsAddABonus() {
        // Seven pops: five at 10, two at 10 + 10.
        List<Bubble> popped = bubbles(7, Bubble.BubbleScoreFlag.BubbleScoreRemoved);
        // That is 5 x 10 + 2 x 20 = 90, and the first scoring shot sets the chain to 1.
        assertEquals(90, calculator.calculateScoreWithBubbles(popped));
        assertEquals(20, popped.get(6).score);
        assertEquals(1, calculator.chainCount);

        // A second scoring shot is chain 2 (no bonus in the first chain tier); three drops at 20.
        assertEquals(60, calculator.calculateScoreWithBubbles(bubbles(3, Bubble.BubbleScoreFlag.BubbleScoreDropped)));
        // Chain 3 still gets no pop bonus: 30 is just three pops at 10.
        assertEquals(30, calculator.calculateScoreWithBubbles(bubbles(3, Bubble.BubbleScoreFlag.BubbleScoreRemoved)));
        // Chain 4: 50 for the pop chain, and 10 per drop for the drop chain.
        List<Bubble> last = bubbles(3, Bubble.BubbleScoreFlag.BubbleScoreRemoved);
        last.addAll(bubbles(2, Bubble.BubbleScoreFlag.BubbleScoreDropped));
        // The sum is three pops at 10, the chain-4 pop bonus of 50, two drops at 20, and a
        // drop-chain bonus of 10 for each drop.
        assertEquals(30 + 50 + 40 + 2 * 10, calculator.calculateScoreWithBubbles(last));
        assertEquals(4, calculator.maxChainCount);

        // A miss costs the chain penalty (1).
        calculator.resetChain();
        // The penalty takes chain 4 down to 3, while maxChainCount keeps its peak; the totals add
        // up all four shots.
        assertEquals(3, calculator.chainCount);
        assertEquals(4, calculator.maxChainCount);
        assertEquals(7 + 3 + 3, calculator.totalBubblesPopped);
        assertEquals(3 + 2, calculator.totalBubblesDropped);
    }

    @Test
    public void aGoalAddsItsBonusToTheLowestGoalBubble() {
        List<Bubble> popped = bubbles(3, Bubble.BubbleScoreFlag.BubbleScoreRemoved);
        popped.get(1).flag = Bubble.BubbleFlag.BubbleFlagGoal;
        popped.get(2).flag = Bubble.BubbleFlag.BubbleFlagGoal;
        popped.get(2).position.y = 2;
        // Both goals' bonus, 2 x 100, is given to the goal bubble at y = 2 rather than the one at
        // y = 0.
        assertEquals(30 + 200, calculator.calculateScoreWithBubbles(popped));
        assertEquals(200, popped.get(2).bonusScore);
        assertEquals(0, popped.get(1).bonusScore);
    }

    @Test
    public void starsCountTheTargetsReachedByTheCommittedScore() {
        Bubble b = bubbles(1, Bubble.BubbleScoreFlag.BubbleScoreNone).get(0);
        assertEquals(0, calculator.calculateStarRating());
        calculator.commitScoreForBubble(b, 99);
        assertEquals(0, calculator.calculateStarRating());
        calculator.commitScoreForBubble(b, 1);
        assertEquals(1, calculator.calculateStarRating());
        // The committed total is now 99 + 1 + 200 = 300, which reaches the second target exactly.
        calculator.commitScoreForBubble(b, 200);
        assertEquals(2, calculator.calculateStarRating());

        // The final multiplier (a power-up) is applied once, truncated: 300 * 3.334 = 1000.
        calculator.finalScoreMultiplier = 3.334f;
        calculator.applyFinalScoreMultiplier();
        assertEquals(1000, calculator.totalScore);
        // The truncated product, 1000, sits exactly on the third target.
        assertEquals(3, calculator.calculateStarRating());
    }
}
