/*
 * Holds a level's leaderboard progress list and high-score map, without behavior.
 */
package com.belratix.app.model;

import com.belratix.base.ModelObject;
import com.belratix.base.StormHashMap;

import java.util.List;

public class BubbleLeaderboardLevelInfo extends ModelObject 
{
    public List<Object> progress;
    public StormHashMap highScores;

}
