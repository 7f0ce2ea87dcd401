/*
 * Carries out dialog action strings for a DialogManager and returns whether the action was
 * handled. Actions are matched by prefix, with numeric parts split on colons: goToLobby,
 * goToIsland:island, goToLevel:name, startLevel:island:level and goToIncompleteLevel. Every level
 * jump funnels through goToLevel, which checks the island and level index before selecting the
 * island on the world map and opening the level. A single shared instance is created lazily on
 * first call.
 */
package com.belratix.app.utilities;

import android.util.Log;

import com.belratix.app.activity.HomeActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Island;
import com.belratix.app.model.IslandProgress;
import com.belratix.app.model.LevelProgress;
import com.belratix.app.model.WorldMap;
import com.belratix.base.StormHashMap;
import com.belratix.casual.util.DialogManager;

import java.util.Iterator;

public class DialogManagerDelegate
  implements DialogManager.Delegate
{
  private static DialogManagerDelegate instance = null;
  
  public static DialogManagerDelegate instance()
  {
    if (instance == null) {
      instance = new DialogManagerDelegate();
    }
    return instance;
  }
  
  /**
   * Returns false without moving when the island is unknown or levelNumber is not below its level
   * count, for example level 5 on a five-level island.
   */
  private boolean goToLevel(int islandNumber, int levelNumber)
  {
    Log.d("Quest", String.format("goto island %d, level %d", new Object[] { Integer.valueOf(islandNumber), Integer.valueOf(levelNumber) }));
    WorldMap map = WorldMap.instance();
    Island destination = WorldMap.instance().findIsland(islandNumber);
    if ((destination == null) || (levelNumber >= destination.levels().size())) {
      return false;
    }
    map.selectedIsland = null;
    map.selectIslandAndMoveToPosition(destination);
    HomeActivity.instance().gotoIslandLevel(String.valueOf(levelNumber), true);
    return true;
  }
  
  public boolean handleAction(String action)
  {
    WorldMap map = WorldMap.instance();
    if (action.equals("goToLobby"))
    {
      GameController.instance().goToLobby();
      return true;
    }
    else if (action.startsWith("goToIsland"))
    {
      // Numeric parts go through Integer.parseInt, so a non-numeric part throws
      // NumberFormatException instead of returning false.
      String[] islandParts = action.split("\\:");
      if (islandParts.length >= 2)
      {
        int destinationIslandNumber = Integer.parseInt(islandParts[1]);
        Island destination = map.findIsland(destinationIslandNumber);
        if (destination != null)
        {
          map.selectIslandAndMoveToPosition(destination);
          return true;
        }
      }
      return false;
    }
    if (action.startsWith("goToLevel"))
    {
      String[] levelParts = action.split("\\:");
      if (levelParts.length >= 2)
      {
        int destinationLevelNumber = Integer.parseInt(levelParts[1]);
        // The number is a level name, resolved through the map into an island and level index.
        StormHashMap levelInfo = map.findLevelWithName(destinationLevelNumber);
        if (levelInfo != null)
        {
          int islandNumber = levelInfo.getInt("island").intValue();
          int levelNumber = levelInfo.getInt("level").intValue();
          return goToLevel(islandNumber, levelNumber);
        }
      }
      return false;
    }
    if (action.startsWith("startLevel"))
    {
      String[] startParts = action.split("\\:");
      if (startParts.length >= 3)
      {
        int destinationIslandNumber = Integer.parseInt(startParts[1]);
        int destinationLevelNumber = Integer.parseInt(startParts[2]);
        return goToLevel(destinationIslandNumber, destinationLevelNumber);
      }
      return false;
    }
    if (action.startsWith("goToIncompleteLevel"))
    {
      // Finds the earliest open level by island then level, preferring zero stars, then one, then
      // two; levels with any other star count are never chosen. Integer.MAX_VALUE marks a tier
      // with no candidate yet.
      int leastFurthestZeroStarIsland = Integer.MAX_VALUE;
      int leastFurthestZeroStarLevel = Integer.MAX_VALUE;
      int leastFurthestOneStarIsland = Integer.MAX_VALUE;
      int leastFurthestOneStarLevel = Integer.MAX_VALUE;
      int leastFurthestTwoStarIsland = Integer.MAX_VALUE;
      int leastFurthestTwoStarLevel = Integer.MAX_VALUE;
      Iterator islandIterator = map.islands.iterator();
      while (islandIterator.hasNext())
      {
        Island island = (Island)islandIterator.next();
        // Islands with a promo app id or marked coming soon are skipped, as are islands without a
        // progress record.
        if ((island.islandData.promoAppleAppId == 0) && (!island.islandData.comingSoon))
        {
          IslandProgress islandProgress = (IslandProgress)GameContext.instance().userInfo.userData.islandProgress.get(Island.islandKey(island.islandNumber));
          if (islandProgress != null)
          {
            // Scans up to one level past the highest completed one, capped at the last level: with
            // five levels and maxLevelCompleted 3 the limit is min(4, 4) = 4.
            int limit = Math.min(island.islandData.levels.size() - 1, islandProgress.maxLevelCompleted + 1);
            for (int j = 0; j <= limit; j++)
            {
              LevelProgress levelProgress = (LevelProgress)islandProgress.levelProgress().get(Island.levelKey(j));
              // A missing progress record counts the same as zero stars.
              if ((levelProgress != null) && (levelProgress.stars != 0)) {
                if (levelProgress.stars == 1)
                {
                  // Replaces the candidate only when this island and level pair is strictly
                  // earlier, meaning a lower island or the same island with a lower level, so
                  // island iteration order does not matter.
                  if ((leastFurthestOneStarIsland >= island.islandNumber) && ((leastFurthestOneStarIsland > island.islandNumber) || (leastFurthestOneStarLevel > j)))
                  {
                    leastFurthestOneStarLevel = j;
                    leastFurthestOneStarIsland = island.islandNumber;
                  }
                }
                else if ((levelProgress.stars == 2) && (leastFurthestTwoStarIsland >= island.islandNumber) && ((leastFurthestTwoStarIsland > island.islandNumber) || (leastFurthestTwoStarLevel > j)))
                {
                  leastFurthestTwoStarLevel = j;
                  leastFurthestTwoStarIsland = island.islandNumber;
                }
              }
              else if ((leastFurthestZeroStarIsland >= island.islandNumber) && ((leastFurthestZeroStarIsland > island.islandNumber) || (leastFurthestZeroStarLevel > j)))
              {
                leastFurthestZeroStarLevel = j;
                leastFurthestZeroStarIsland = island.islandNumber;
              }
            }
          }
        }
      }
      // When no tier has a candidate the action falls through to return false.
      if (leastFurthestZeroStarIsland != Integer.MAX_VALUE) {
        return goToLevel(leastFurthestZeroStarIsland, leastFurthestZeroStarLevel);
      }
      if (leastFurthestOneStarIsland != Integer.MAX_VALUE) {
        return goToLevel(leastFurthestOneStarIsland, leastFurthestOneStarLevel);
      }
      if (leastFurthestTwoStarIsland != Integer.MAX_VALUE) {
        return goToLevel(leastFurthestTwoStarIsland, leastFurthestTwoStarLevel);
      }
    }
    return false;
  }
}
