/*
 * Scores bubble removals and drops, tracks the chain length and turns a committed total into a
 * star rating. calculateScoreWithBubbles adds per-bubble, tier, goal and chain bonuses into
 * running popped and dropped totals and returns what it added. totalScore changes only through
 * commitScoreForBubble and applyFinalScoreMultiplier. resetChain lowers the chain by a penalty.
 * Each step posts notifications so observers can react, and all counts and tier lists come from
 * the app constants at construction.
 */
package com.belratix.app.model;

import com.belratix.app.techdemo.models.Bubble;
import com.belratix.base.util.NSNotificationCenter;

import java.util.List;

public class BubbleScoreCalculator {

    public static final String BUBBLE_SCORE_CALCULATOR_INITIAL_CALCULATION_NOTIFICATION = "didReceiveBubbleScoreCalculatorInitialCalculationNotification";
    public static final String BUBBLE_SCORE_CALCULATOR_COMMIT_NOTIFICATION = "didReceiveBubbleScoreCalculatorCommitNotification";
    public static final String BUBBLE_SCORE_CALCULATOR_UPDATED_NOTIFICATION = "didReceiveBubbleScoreCalculatorUpdateNotification";
    public static final String BUBBLE_SCORE_CALCULATOR_STAR_LEVEL_CHANGE_NOTIFICATION = "didReceiveBubbleScoreCalculatorStarLevelChangeNotification";
    public static final String BUBBLE_SCORE_CALCULATOR_CHAIN_COUNT_CHANGE_NOTIFICATION = "didReceiveBubbleScoreCalculatorChainCountChangeNotification";

    public int  maxChainCount;
    public int  totalBubblesPopped;
    public int  totalBubblesDropped;
    /**
     * Running totals across all scoring calls, including tier, goal and chain bonuses. They are
     * kept apart from totalScore.
     */
    public int totalDroppedScore;
    public int totalPoppedScore;

    public int totalDroppedScore()
    {
        return this.totalDroppedScore;
    }

    public int totalPoppedScore()
    {
        return this.totalPoppedScore;
    }

    /**
     * Changed only by commitScoreForBubble and applyFinalScoreMultiplier, never by the per-bubble
     * scoring.
     */
    public int totalScore = 0;
    public int chainCount = 0;
    /**
     * Reset to zero at the start of each calculateScoreWithBubbles call, so they describe only the
     * latest call.
     */
    public int lastNumBubblesDropped;
    public int lastNumBubblesRemoved;
    public float finalScoreMultiplier = 1.0f;
    /**
     * Star thresholds read in order by calculateStarRating. They must be set before
     * commitScoreForBubble runs.
     */
    public List<Integer> targetScores;

    // constants read from the app constants in the constructor
    private int bubblesRemovedMultiplier;
    private int bubblesDroppedMultiplier;
    private int bubblesGoalMultiplier;
    private int bubblesRemovedMinCount;
    private int bubblesDroppedMinCount;
    private int chainMinCount;

    private List<ScoreTierMultiplier> bubblesRemovedBonusTMArray;
    private List<ScoreTierMultiplier> bubblesDroppedBonusTMArray;
    private List<ScoreTierMultiplier> chainBonusTMArray;
    private List<ScoreTierMultiplier> chainDroppedBonusTMArray;
    
    /**
     * The removed and dropped tier lists must each hold at least one entry, because scoring starts
     * from element 0 of both.
     */
    public BubbleScoreCalculator() {
        super();
        // init all constants
        AppConstants appConstants = GameContext.instance().appConstants;
        this.bubblesRemovedMultiplier = appConstants.bubblesRemovedScoreMultiplier;
        this.bubblesDroppedMultiplier = appConstants.bubblesDroppedScoreMultiplier;
        this.bubblesGoalMultiplier = appConstants.bubblesGoalScoreMultiplier;
        this.bubblesRemovedMinCount = appConstants.bubblesRemovedBonusMinCount;
        this.bubblesDroppedMinCount = appConstants.bubblesDroppedBonusMinCount;
        this.chainMinCount = appConstants.bubblesChainBonusMinCount;
        this.bubblesRemovedBonusTMArray = ScoreTierMultiplier
                .scoreTierMultipliersArrayWithString(appConstants.bubblesRemovedBonusTiersMultipliersString);
        this.bubblesDroppedBonusTMArray = ScoreTierMultiplier
                .scoreTierMultipliersArrayWithString(appConstants.bubblesDroppedBonusTiersMultipliersString);
        this.chainBonusTMArray = ScoreTierMultiplier
                .scoreTierMultipliersArrayWithString(appConstants.bubblesChainBonusTiersMultipliersString);
        this.chainDroppedBonusTMArray = ScoreTierMultiplier
                .scoreTierMultipliersArrayWithString(appConstants.bubblesChainDroppedBonusTiersMultipliersString);

    }

    public void resetChain()
    {
        // Lowers the chain by the configured penalty but never below zero. A chain of 3 with
        // penalty 5 becomes 0, and with penalty 1 it becomes 2.
        this.chainCount = Math.max(0, this.chainCount - GameContext.instance().appConstants.chainMissPenalty);
        NSNotificationCenter.defaultCenter().postNotification(
                BUBBLE_SCORE_CALCULATOR_CHAIN_COUNT_CHANGE_NOTIFICATION, this, null);
    }

    public int calculateScoreWithBubbles(List<Bubble> flaggedBubbles)

    {
        int bubblesRemovedBonusMultiplier = 0;
        int bubblesDroppedBonusMultiplier = 0;
        int numGoals = 0;
        int numDrops = 0;
        int goalTotal = 0;

        int lastTotalScore = this.totalDroppedScore + this.totalPoppedScore;
        ScoreTierMultiplier currentDroppedTM = this.bubblesDroppedBonusTMArray.get(0);
        ScoreTierMultiplier currentRemovedTM = this.bubblesRemovedBonusTMArray.get(0);
        Bubble lowestRemovedBubble = null;
        Bubble lowestDroppedBubble = null;
        Bubble lowestGoalBubble = null;
        boolean chained = false;

        // The chain grows before any bonus is computed, so this call's chain bonus already counts
        // this call.
        this.chainCount++;
        this.maxChainCount = Math.max(this.maxChainCount, this.chainCount);
        this.lastNumBubblesDropped = this.lastNumBubblesRemoved = 0;

        for (Bubble bubble : flaggedBubbles) {
            if (bubble.flag == Bubble.BubbleFlag.BubbleFlagGoal) {
                if (lowestGoalBubble != null) {
                    // A larger y wins here. The goal, removal and drop bonuses below are each
                    // credited to the bubble with the greatest y in its group.
                    if (lowestGoalBubble.position.y < bubble.position.y) {
                        lowestGoalBubble = bubble;
                    }
                } else {
                    lowestGoalBubble = bubble;
                }
            }

            switch (bubble.scoreFlag) {
                case BubbleScoreRemoved:
                    totalBubblesPopped += 1;
                    // Any removed bubble of a non-normal type suppresses the initial-calculation
                    // notification at the end of the call.
                    if (!Bubble.isNormalType(bubble.type)) {
                    	chained = true;
                    }
                    
                    if (lowestRemovedBubble != null) {
                        if (lowestRemovedBubble.position.y < bubble.position.y) {
                            lowestRemovedBubble = bubble;
                        }
                    } else {
                        lowestRemovedBubble = bubble;
                    }

                    // A removed bubble adds to its existing score, while a dropped bubble below
                    // overwrites its score.
                    bubble.score += this.bubblesRemovedMultiplier;
                    // The tier is checked against the number of removed bubbles before this one.
                    // Take a first tier at location 0, length 3, multiplier 0 and a second tier at
                    // location 3, multiplier 10: the fourth removed bubble is the first to get
                    // +10.
                    currentRemovedTM = updateTier(bubblesRemovedBonusMultiplier, this.bubblesRemovedBonusTMArray,
                            currentRemovedTM);
                    bubble.score += currentRemovedTM.tierMultiplier;
                    // The goal bonus goes into the totals and goalTotal but not into this bubble's
                    // score. It is credited afterwards to the lowest goal bubble.
                    if (bubble.flag == Bubble.BubbleFlag.BubbleFlagGoal) {
                        goalTotal += this.bubblesGoalMultiplier;
                        this.totalPoppedScore += this.bubblesGoalMultiplier;
                        numGoals++;
                    }
                    this.totalPoppedScore += bubble.score;
                    bubblesRemovedBonusMultiplier++;
                    this.lastNumBubblesRemoved++;
                    break;

                case BubbleScoreDropped:
                    this.totalBubblesDropped += 1;
                    numDrops++;

                    if (lowestDroppedBubble != null) {
                        if (lowestDroppedBubble.position.y < bubble.position.y) {
                            lowestDroppedBubble = bubble;
                        }
                    } else {
                        lowestDroppedBubble = bubble;
                    }

                    bubble.score = this.bubblesDroppedMultiplier;
                    currentDroppedTM = updateTier(bubblesDroppedBonusMultiplier, this.bubblesDroppedBonusTMArray,
                            currentDroppedTM);
                    bubble.score += currentDroppedTM.tierMultiplier;

                    if (bubble.flag == Bubble.BubbleFlag.BubbleFlagGoal) {
                        goalTotal += this.bubblesGoalMultiplier;
                        totalDroppedScore += this.bubblesGoalMultiplier;
                        numGoals++;
                    }
                    this.totalDroppedScore += bubble.score;
                    bubblesDroppedBonusMultiplier++;
                    this.lastNumBubblesDropped++;
                    break;

                default:
                    break;
            }
            // Clearing the flag means a bubble passed in again falls to the default case and is
            // not scored twice.
            bubble.scoreFlag = Bubble.BubbleScoreFlag.BubbleScoreNone;
        }

        // The chain bonus is paid once per call and the dropped-chain bonus once per dropped
        // bubble. Both are zero while chainCount is below chainMinCount.
        int chainBonus = calculateScoreWithTiersMultipliers(this.chainBonusTMArray, this.chainMinCount,
                this.chainCount);
        int droppedChainBonus = calculateScoreWithTiersMultipliers(this.chainDroppedBonusTMArray, this.chainMinCount,
                this.chainCount) * numDrops;

        // The chain bonus enters the popped total even when no bubble was removed. It is added to
        // a bubble's bonusScore only when one was removed.
        this.totalPoppedScore += chainBonus;
        if (lowestRemovedBubble != null) {
            lowestRemovedBubble.chainCount = this.chainCount;
            lowestRemovedBubble.bonusScore += chainBonus;
        }

        if (lowestGoalBubble != null) {
            lowestGoalBubble.goalCount = numGoals;
            lowestGoalBubble.bonusScore += goalTotal;
        }

        this.totalDroppedScore += droppedChainBonus;
        if (lowestDroppedBubble != null) {
            lowestDroppedBubble.dropCount = numDrops;
            lowestDroppedBubble.bonusScore += droppedChainBonus;
        }
        
        if (!chained)
            NSNotificationCenter.defaultCenter().postNotification(
                    BUBBLE_SCORE_CALCULATOR_INITIAL_CALCULATION_NOTIFICATION, this, null);
        
        NSNotificationCenter.defaultCenter().postNotification(BUBBLE_SCORE_CALCULATOR_CHAIN_COUNT_CHANGE_NOTIFICATION, this, null);
        
        // Returns only this call's growth, for example 120 when the totals go from 500 to 620.
        return (this.totalDroppedScore + this.totalPoppedScore) - lastTotalScore;
    }

    public void commitScoreForBubble(Bubble bubble, int scoreIncrement)
    {
        // The star-change notification fires only when the increment moves the rating. The commit
        // notification names the bubble as sender, and the update notification names this
        // calculator.
        int lastStarLevel = this.calculateStarRating();
        this.totalScore += scoreIncrement;
        int newStarLevel = this.calculateStarRating();

        if (newStarLevel != lastStarLevel) {
            NSNotificationCenter.defaultCenter().postNotification(
                    BUBBLE_SCORE_CALCULATOR_STAR_LEVEL_CHANGE_NOTIFICATION, this, null);
        }

        NSNotificationCenter.defaultCenter().postNotification(BUBBLE_SCORE_CALCULATOR_COMMIT_NOTIFICATION, bubble, null);
        NSNotificationCenter.defaultCenter().postNotification(BUBBLE_SCORE_CALCULATOR_UPDATED_NOTIFICATION, this, null);

    }

    public int calculateStarRating()
    {
        // Returns the index of the first threshold above totalScore, or the count when all are
        // met. With targets 1000, 3000 and 5000, a total of 3200 gives 2 and 6000 gives 3. An
        // empty list gives 0.
        int starRating = this.targetScores.size();
        for (int x = 0; x < this.targetScores.size(); x++) {
            if (this.totalScore < this.targetScores.get(x)) {
                starRating = x;
                break;
            }
        }
        return starRating;
    }

    public void applyFinalScoreMultiplier()
    {
        // The product is truncated toward zero, so 1001 times 1.5 gives 1501. Each call applies
        // the multiplier again.
        this.totalScore = (int) ((float) this.totalScore * this.finalScoreMultiplier);

        NSNotificationCenter.defaultCenter().postNotification(BUBBLE_SCORE_CALCULATOR_UPDATED_NOTIFICATION, this, null);
    }

    public static ScoreTierMultiplier updateTier(int value, List<ScoreTierMultiplier> tiersMultipliers,
            ScoreTierMultiplier tierMultiplier)
    {

        // Moves at most one tier forward per call, and only once value reaches the end of the
        // current tier's range (location plus length). The last tier is never left.
        if ((value >= (tierMultiplier.tierRange.location + tierMultiplier.tierRange.length))
                && (tierMultiplier != tiersMultipliers.get(tiersMultipliers.size() - 1))) {
            tierMultiplier = tiersMultipliers.get(tiersMultipliers.indexOf(tierMultiplier) + 1);
        }

        return tierMultiplier;
    }

    private static int calculateScoreWithTiersMultipliers(List<ScoreTierMultiplier> tiersMultipliers,
            int minMultiplies, int multipliesCount)
    {
        int score = 0;

        // Below the minimum count, no bonus is paid at all.
        if (minMultiplies > multipliesCount) {
            return score;
        }

        
        // Each tier pays its multiplier for every count inside its range. With tiers at location
        // 0, length 2, multiplier 10 and location 2, length 3, multiplier 20, a count of 4 pays
        // 2*10 plus 2*20, which is 60.
        for (ScoreTierMultiplier tierMultiplier : tiersMultipliers) {
            if (multipliesCount > tierMultiplier.tierRange.location) {
                if (multipliesCount > (tierMultiplier.tierRange.location + tierMultiplier.tierRange.length)) {
                    score += tierMultiplier.tierRange.length * tierMultiplier.tierMultiplier;
                } else {
                    score += (multipliesCount - tierMultiplier.tierRange.location) * tierMultiplier.tierMultiplier;
                }
            }
        }

        return score;
    }
}
