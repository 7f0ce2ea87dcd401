/*
 * Player save state: energy, stars, settings, island progress and user stats, plus logic that
 * regenerates energy over time. Energy reads go through addToEnergy, which asks
 * computeValueFromCheckpoint for the value and checkpoint after the elapsed whole recovery
 * periods. The star and rating queries walk islandProgress and look up each key in GameContext's
 * island table, skipping islands absent there or with a nonzero promoAppleAppId.
 */
package com.belratix.app.model;

import com.belratix.base.StormHashMap;
import com.belratix.casual.models.UserDataBase;

import java.lang.reflect.Field;
import java.util.List;

public class UserData extends UserDataBase  {
	/**
	 * Result map returned by computeValueFromCheckpoint, cleared at the start of every call, so a
	 * caller must read what it needs before calling again.
	 */
	private static StormHashMap cachedResult = new StormHashMap();
	
	public int energyLastCheckpoint;
	public int energy;
	public int maxEnergy;
	
	public int totalStars;
	
	public int controlType;
	public boolean colorBlindModeEnabled;
	
	public boolean pushNotificationEnabled;
		
	/**
	 * Keyed by Island.islandKey strings, the same keys used to look up GameContext.islands, with
	 * IslandProgress values.
	 */
	public StormHashMap islandProgress;
	
	public List<Object> tutorialProgress;
	
	public int prevSpecialBonusTime; 
	public int islandToCenterOn;
	
	/**
	 * Seconds until the next energy unit: with recovery time 300, now 1000 and checkpoint 650,
	 * elapsed 350 mod 300 is 50, giving 250. A zero recovery time returns -1 instead of dividing
	 * by zero.
	 */
	public int energyNextUpdateInSeconds() {		
		final GameContext gc = GameContext.instance();

		int energyRecoveryTime = gc.appConstants.energyRecoveryTime;
		
		return energyRecoveryTime == 0 ? -1 : energyRecoveryTime - (gc.now() - this.energyLastCheckpoint) % energyRecoveryTime;
	}
	
	public int energy()
	{
		return updateEnergy();
	}
	
	private int updateEnergy() {
		return addToEnergy(0);
	}
	
	/**
	 * Brings energy up to date first, then adds energyChange and caps the sum at maxEnergy,
	 * storing the moved checkpoint. A negative energyChange lowers energy with no floor at zero;
	 * energy() passes 0 to refresh only.
	 */
	public int addToEnergy(int energyChange) {
		AppConstants appConstants = GameContext.instance().appConstants;
		int energyIncrement = appConstants.energyIncrement;
		int energyRecoveryTime = appConstants.energyRecoveryTime;
		
		StormHashMap energyInfo = UserData.computeValueFromCheckpoint(this.energyLastCheckpoint,
																   this.energy,
																   energyRecoveryTime,
																   energyIncrement,
																   this.maxEnergy);
		if(energyInfo != null)	{
			this.energyLastCheckpoint = energyInfo.getInt("newCheckpoint");
			this.energy = Math.min(this.maxEnergy, energyInfo.getInt("newValue") + energyChange);
		}
		
		return this.energy;
	}
	
	private static StormHashMap computeValueFromCheckpoint(int lastCheckpoint, int lastValue, int timePeriod, int increment, int maxValue) {
		StormHashMap changeInfo;
		
		final GameContext gc = GameContext.instance();
								   
		final int now = gc.now();
										   
		UserData.cachedResult.clear();

		// Already full: keep the value and restart the checkpoint at now, so time spent full never
		// becomes pending regeneration.
		if (maxValue != 0 && lastValue == maxValue) {
            UserData.cachedResult.put("newValue", maxValue);
            UserData.cachedResult.put("newCheckpoint", now);

            changeInfo = UserData.cachedResult;
        }
		else if (lastCheckpoint == 0 || timePeriod == 0 || now <= lastCheckpoint) {
				UserData.cachedResult.put("newValue", lastValue);
				UserData.cachedResult.put("newCheckpoint", now);

				changeInfo = UserData.cachedResult;
		}
		else {			
			StormHashMap timeInfo = timeUnitBetweenTime(now, lastCheckpoint, timePeriod);			    	
			int change = timeInfo.getInt("units");			    	
			// Example: period 300, checkpoint 1000, now 1700, value 2, max 5: 700 seconds give 2
			// units with 100 left over, so the value becomes 4 and the checkpoint 1600, keeping
			// those 100 seconds toward the next unit.
			int newValue = Math.min(lastValue + change, maxValue);
			
			int checkpoint;
			
			// Once the cap is reached the leftover seconds are dropped and the checkpoint is set
			// to now.
			if(timePeriod > 0 && newValue == maxValue) {
				checkpoint = now;
			}
			else {
				checkpoint = now - timeInfo.getInt("remainder");
			}
			 
			UserData.cachedResult.put("newValue", newValue);
			UserData.cachedResult.put("newCheckpoint", checkpoint);
			
			changeInfo = UserData.cachedResult;
		}
	    
	    return changeInfo;
	}
	
	// number of whole time periods between the two times, plus the leftover seconds
	private static StormHashMap timeUnitBetweenTime(int time1, int time2, int timePeriod) {
		StormHashMap result = new StormHashMap();
		int secondsSinceLastCheckPoint = time1 - time2;
		// Only called with time1 after time2 and a nonzero period, so the remainder is not
		// negative and the division is exact.
		int remainder = secondsSinceLastCheckPoint % timePeriod;
		result.put("units", (secondsSinceLastCheckPoint - remainder) / timePeriod);
		result.put("remainder", remainder);
		return result;
	}
	
	/**
	 * Named integer counters changed through updateUserStat.
	 */
	public StormHashMap userStats = new StormHashMap();	
	/**
	 * islandProgress must not be null; null progress or level entries are skipped rather than
	 * counted.
	 */
	public int userStars() {
		int stars = 0;
		GameContext gc = GameContext.instance();
		
		// add up stars on all non-promo islands
		for(Object o : islandProgress.keySet()) {
			String key = (String)o;
			IslandData islandData = (IslandData)gc.islands.get(key);
			
			if (islandData == null || islandData != null && islandData.promoAppleAppId != 0)
				continue;
			
			IslandProgress ip = (IslandProgress)islandProgress.get(key);
			
			if(ip != null && ip.levelProgress != null)
			{
				for (Object o2 : ip.levelProgress.keySet())
				{
					LevelProgress lp = (LevelProgress)ip.levelProgress.get((String)o2);
			
					if(lp != null)
						stars = stars + lp.stars;				
				}
			}
		}
		
		return stars;
	}
	
	/**
	 * True once island 1's progress has maxLevelCompleted other than -1, which the code treats as
	 * no level done.
	 */
	public boolean hasCompletedFirstLevel()
	{
		boolean hasCompleted = false;
		
		if (islandProgress != null)
		{
			IslandProgress ip = (IslandProgress)islandProgress.get(Island.islandKey((1)));
			
			if (ip != null)
			{			
				if( ip.maxLevelCompleted != -1)
					hasCompleted = true;
			}
		}
		
		return hasCompleted;			
	}
	
	/**
	 * Highest islandNumber among islands that are unlocked, not promo and not comingSoon; 0 when
	 * none qualify or the island table is null. The >= check skips progress lookups for numbers
	 * below the current best.
	 */
	public int furthestIslandNumber() {		
		int maxIndex = 0;
		if(GameContext.instance().islands != null)
		{
			for(Object o : GameContext.instance().islands.values()) {
				IslandData islandData = (IslandData)o;
				
				int currentIndex = islandData.islandNumber;
				
				if(currentIndex >= maxIndex)
				{
					String islandKey = Island.islandKey(currentIndex);
					IslandProgress ip = (IslandProgress)islandProgress.get(islandKey);
			
					if(ip != null && ip.isUnlocked && islandData.promoAppleAppId == 0 && !islandData.comingSoon) {
						maxIndex = currentIndex;
					}
				}
			}
		}
		
		return maxIndex;
	}
	
	/**
	 * Takes the island flagged isLastIsland (the last seen if several) and is true when its
	 * progress shows index levels.size()-1 completed; false when no island is flagged or it has no
	 * progress.
	 */
	public boolean doneWithLastLevel()
	{
		int maxLevel = 0;
		IslandData lastIslandData = null;
		
		for(Object o : GameContext.instance().islands.values()) {
			IslandData islandData = (IslandData)o;
			
			if (islandData.isLastIsland) {
				lastIslandData = islandData;
				maxLevel = islandData.islandNumber;
			}
		}
		
		String islandKey = Island.islandKey(maxLevel);
		IslandProgress ip = (IslandProgress)islandProgress.get(islandKey);
		
		return (ip != null && lastIslandData != null && ip.maxLevelCompleted == lastIslandData.levels.size()-1);
	}
	
	/**
	 * Sets the public boolean field of this name by reflection; an unknown name or a type mismatch
	 * is printed and ignored.
	 */
	public void setValue(String field, boolean value)
	{
		try {
			Field targetField = UserData.class.getField(field);
			targetField.setBoolean(this, value);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Same as the boolean overload, for int fields.
	 */
	public void setValue(String field, int value)
	{
		try {
			Field targetField = UserData.class.getField(field);
			targetField.setInt(this, value);
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Maps each level's name to its stars. Level keys are "level" plus an index, e.g. "level3"
	 * gives index 3 into islandData.levels; out-of-range indexes are skipped, and a later level
	 * with the same name overwrites an earlier one.
	 */
	public StormHashMap puzzleRatingsByName() {
		StormHashMap puzzleRatings = new StormHashMap();
		
		GameContext gc = GameContext.instance();
				
		for(Object o : islandProgress.keySet()) {
			String key = (String)o;						
			IslandData islandData = (IslandData)gc.islands.get(key);
			
			if (islandData == null || islandData != null && islandData.promoAppleAppId != 0)
				continue;
			
			IslandProgress ip = (IslandProgress)islandProgress.get(key);
			
			for (Object o2 : ip.levelProgress().keySet()) {
				LevelProgress lp = (LevelProgress)ip.levelProgress().get((String)o2);
								
				int levelIndex = Integer.parseInt(((String)o2).substring("level".length()));
				
				if (levelIndex >= 0 && levelIndex < islandData.levels.size()) {
					LevelDescriptor level = (LevelDescriptor)islandData.levels.get(levelIndex);				
					if(level != null) {
						Integer stars = lp.stars;
						puzzleRatings.put(level.name, stars);
					}
				}						
			}
		}
		
		return puzzleRatings;
	}
	
	/**
	 * Totals stars per non-promo island, keyed by the number after "island" as a string, e.g.
	 * "island2" becomes "2". Progress and level entries here must be non-null.
	 */
	public StormHashMap puzzleRatingsByRegion() {
		StormHashMap puzzleRatings = new StormHashMap();
		
		GameContext gc = GameContext.instance();
						
		for(Object o : islandProgress.keySet()) {
			String key = (String)o;						
			IslandData islandData = (IslandData)gc.islands.get(key);
			
			if (islandData == null || (islandData != null && islandData.promoAppleAppId != 0))
				continue;
			
			IslandProgress ip = (IslandProgress)islandProgress.get(key);
			
			Integer totalStars = 0;
			
			for (Object o2 : ip.levelProgress().keySet()) {
				LevelProgress lp = (LevelProgress)ip.levelProgress().get((String)o2);
				totalStars = totalStars + lp.stars;
			}
			
			Integer islandIndex = Integer.parseInt(key.substring("island".length()));
			puzzleRatings.put(islandIndex.toString(), totalStars);
		}		
		
		return puzzleRatings;
	}
	
	/**
	 * Adds diff to the named counter and stores the sum back.
	 */
	public void updateUserStat(String name, int diff) {
		Integer oldValue = userStats.getInt(name);
		userStats.put(name, oldValue + diff);
	}
}
