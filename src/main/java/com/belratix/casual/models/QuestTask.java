/*
 * Represents one task of a quest, tied to it by questId; progress, target and completion are
 * delegated to QuestManager. Criteria maps narrow which game events count: each match method
 * treats null or empty criteria as matching everything and otherwise passes when any single
 * criterion passes.
 */
package com.belratix.casual.models;

import com.belratix.base.ModelObject;
import com.belratix.base.StormHashMap;

import java.util.ArrayList;

public class QuestTask extends ModelObject
{
    public int questId;
    public int taskIndex;
    public String text;
    public String hint;
    public String actionButtonText;
    public boolean consumed;
    public QuestTaskType taskType;
    public int value;
    public ArrayList<StormHashMap> criteria;
    public boolean canAskFriends;
    public String action;
    private String image;
    public String appHandler;
    public String engagementUrl;
    public int skipCost;
    public int delta;
    
    public Quest quest()
    {		
    	return Quest.loadById(questId);
    }
    
    /**
     * Parses a decimal code through QuestTaskType.valueOf(int), so a code with no matching
     * constant leaves taskType null.
     */
    public void setTaskType(String num_taskType) {
    	taskType = QuestTaskType.valueOf(Integer.valueOf(num_taskType));
    }
    
    /**
     * A region rating task with value 1 measures progress against its criteria instead of the task
     * total.
     */
    public int displayProgress()
    {
    	if (taskType == QuestTaskType.PuzzleHaveRatingForRegion && value == 1)
    		return QuestManager.instance().progressForCriteria(this);
    	
    	return QuestManager.instance().progressForTask(this);
    }
    
    public int displayTarget()
    {
    	int result;
    	
    	// The same region case takes its target from criteria; a SpendCoins task always shows a
    	// target of 1.
    	if (taskType == QuestTaskType.PuzzleHaveRatingForRegion && value == 1)
    		result = QuestManager.instance().targetForCriteria(this);
    	else if (taskType == QuestTaskType.SpendCoins)
    		result = 1;
    	else
    		result = QuestManager.instance().targetForTask(this);
    	
    	return result;
    }
    
    public boolean displayComplete()
    {
    	return QuestManager.instance().isCompleteTask(this);
    }
    
    
    public boolean isEqualToOrLowerThanLevel(int level)
    {
    	if (criteria == null || criteria.isEmpty())
    		return true;
    	
    	for (StormHashMap criterion : criteria)
    	{    		    		
    		// Passes when the level is at or below any criterion's level; level 5 against criteria
    		// levels 3 and 7 passes via 7.
    		if (level <= criterion.getInt("level"))
    			return true;
    	}
    	
    	return false;
	}
    
    public boolean criteriaMatchesMissionId(int missionId)
    {
    	if (criteria == null || criteria.isEmpty())
		{
			return true;
		}
		
		for (StormHashMap criterion : criteria)
		{    		
			if (missionId == criterion.getInt("itemId"))
			{
				return true;
			}
		}
		
		return false;
	}
    
    public boolean criteriaMatchesNameWithRating(String name, int rating)
    {
		if (criteria == null || criteria.isEmpty())
		{
			return true;
		}
		
		for (StormHashMap criterion : criteria)
		{    		
			String criterionName = criterion.getString("name");
			int criterionRating = criterion.getInt("rating");

			// A criterion passes when the rating reaches its minimum and its name is empty or
			// equals the given name; rating 3 passes {rating 2, name ""}.
			if (rating >= criterionRating)
			{
				if (criterionName == null || criterionName.length() == 0)
				{
					return true;
				}
				else if (criterionName.equals(name))
				{
					return true;
				}
			}
		}
		
		return false;
	}
    
    public boolean criteriaMatchesNameWithExact(String name, int exact)
    {
		if (criteria == null || criteria.isEmpty())
		{
			return true;
		}
		
		for (StormHashMap criterion : criteria)
		{    		
			String criterionName = criterion.getString("name");
			int criterionExact = criterion.getInt("exact");
			
			// Unlike the rating check, the exact value must match the criterion exactly.
			if (exact == criterionExact)
			{
				if (criterionName == null || criterionName.length() == 0)
				{
					return true;
				}
				else if (criterionName.equals(name))
				{
					return true;
				}
			}
		}
		
		return false;
	}
    
    public String image()    
    {
    	return image;    	
    }
}
