/*
 * Holds the game's single shared context, created on the first call to instance() and then reused,
 * and also handed out as its base type. Island data, map decorations, a leaderboard and lookup
 * maps live here as public fields that the island and level models read.
 */
package com.belratix.app.model;

import com.belratix.base.StormHashMap;
import com.belratix.casual.models.GameContextBase;

import java.util.ArrayList;
import java.util.List;

public class GameContext extends GameContextBase {

    /**
     * Created by instance() on first use and returned by every later call.
     */
    private static GameContext instance;

    public List<MapDecoration> mapDecorations;
    /**
     * Island data keyed by Island.islandKey, such as "island3"; Island casts each value to
     * IslandData.
     */
    public StormHashMap islands;
    public StormHashMap fbuidUrlMap;
    public StormHashMap appleStoreGemProductInfo;

    public BubbleLeaderboard leaderboard;

    public static GameContextBase baseInstance() {
        return instance();
    }

    public static GameContext instance() {
        if (instance == null) {
            instance = new GameContext();
        }
        return instance;
    }

    /**
     * Static and filled only once, so every call returns the same list of five keys.
     */
    private static List<String> keys;
    
    protected List<String> versionedSystemDataKeys() {
        if (keys == null) {
            keys = new ArrayList<String>();
            keys.add("islands");
            keys.add("mapDecorations");
            keys.add("items");
            keys.add("particleSystemSchemes");
            keys.add("quests");
        }
        return keys;
    }
}
