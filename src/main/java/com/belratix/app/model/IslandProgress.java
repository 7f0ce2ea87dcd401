/*
 * Per-island progress for the player: highest completed level, unlock flags and per-level
 * progress. levelProgress() creates the map on first access, so it never returns null.
 */
package com.belratix.app.model;

import com.belratix.base.ModelObject;
import com.belratix.base.StormHashMap;

public class IslandProgress extends ModelObject {
    public int maxLevelCompleted;
    public boolean isUnlocked;
    public boolean isPromoUnlocked;
    public StormHashMap levelProgress;

    public StormHashMap levelProgress() {
        if (levelProgress == null) {
            levelProgress = new StormHashMap();
        }

        return levelProgress;
    }
}
