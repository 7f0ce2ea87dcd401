/*
 * Wraps leaderboard data keyed by island and a map from fbuid values to names. Both lookups return
 * null when their map is absent.
 */
package com.belratix.app.model;

import com.belratix.base.ModelObject;
import com.belratix.base.StormHashMap;

public class BubbleLeaderboard extends ModelObject {
    
    // <island key, island leaderboard>
    public StormHashMap leaderData;
    public StormHashMap fbuidNameMapping;
    
    public StormHashMap leaderboardDataForIsland(int islandNumber) {
        // The island number is converted to its map key through Island.islandKey.
        return (this.leaderData != null)?this.leaderData.getDictionary(Island.islandKey(islandNumber)):null;
    }
    
    protected String nameForFbuid(String fbuid) {
        return (this.fbuidNameMapping != null)?this.fbuidNameMapping.getString(fbuid):null;
    }
}
