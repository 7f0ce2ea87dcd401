/*
 * Plain record of one moment of a level's state: the bubbles, the pending bubble types, counters
 * and score totals.
 */
package com.belratix.app.model;

import com.belratix.app.techdemo.models.Bubble;
import com.belratix.app.utilities.Counter;

import java.util.ArrayList;
import java.util.List;

public class LevelModelCheckPoint {
    /**
     * Starts empty rather than null, so a new checkpoint can be filled by adding.
     */
    public List<BubbleCheckPoint> bubbles = new ArrayList<BubbleCheckPoint>();
    public Bubble.BubbleType nextPendingBubbleType;
    public Bubble.BubbleType originalPendingType;

    public int height;
    public int blowerBlockerCount;
    public int numBabies;

    public int bubblesRemaining;
    public int bubblesFired;

    public int numRowsOffScreen;
    public int swapPreventedCount;

    /**
     * The same three per-shot counters that BubbleScoreCalculator exposes and HugeTextDriveModel
     * reads to pick its message.
     */
    public int lastNumBubblesRemoved;
    public int chainCount;
    public int lastNumBubblesDropped;

    public int totalScore;
    public int totalPoppedScore;
    public int totalDroppedScore;

    public Counter powerUpCount = new Counter();
}
