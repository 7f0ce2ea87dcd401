/*
 * Models a quest stored in the game context's quest map, keyed by the quest id as a decimal
 * string, and answers questions about it: lookup by id, root quests, chain position, the last
 * quest of a chain, custom-type tests and task access. Chains are walked upward through parentId
 * and downward through childIds, each step requiring the same chainName. Start and completion
 * state come from QuestManager, hidden status from appConstants. Three comparators order quests
 * for display, ranking guided quests first.
 */
package com.belratix.casual.models;

import com.belratix.app.model.GameContext;
import com.belratix.base.ModelObject;
import com.belratix.base.StormHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Quest extends ModelObject
{
	public enum CustomType
	{
		None,
		MasterySet,
		Tutorial,
		Guided,
		GuestBook,
		HiddenTrigger,
		HiddenTriggerNoPopup,
		HiddenAutoStart;
		
		/**
		 * Maps a numeric server code by ordinal, so 2 gives Tutorial, while -1 or 8 (past the last
		 * constant) falls back to None instead of throwing.
		 */
		public static CustomType valueOf(int i)
		{
			CustomType[] values = CustomType.values();
			if (i < 0 || i >= values.length)
				return CustomType.None;
			else
				return values[i];
		}
	}

	public int questId;
	public String title;
	public String icon;
	public int displayPriority; 
	public int externalPriority;
	public int parentId;
	public String chainName;
	public int minLevel;
	public String rewardImageName;
	public CustomType customType;
	public StormHashMap rewardView;
	public List<StormHashMap> illustrationViews;
	public StormHashMap introView;
	public StormHashMap detailsView;
	public StormHashMap expirationView;
	
	public int rewardExperience;
	public int rewardCash;
	public int rewardFood;
	public int rewardItemId;
	public int rewardItemQuantity;
	public boolean rewardHidden;
	public int rewardUnlockCraftId;
	public int rewardUnlockExpansionId;
	public int rewardUnlockItemId;
	
	public int timeLimit;
	public int expirationRewardFavorCost;
	public int rewardFavorPoints;
	
	public ArrayList<Integer> childIds; 
	public StormHashMap tasks;
	
	public int releaseTime;
	public int expirationTime;
	
	/**
	 * Returns null when the quest map is absent, the id is missing, or the stored value is not a
	 * Quest.
	 */
	public static Quest loadById(int questId)
	{
		StormHashMap dict = GameContext.instance().quests;
		
		if (dict != null)
		{
			Object quest = dict.get(Integer.toString(questId));
			
			if (quest instanceof Quest)
				return (Quest)quest;
		}
		
		return null;
	}

	/**
	 * Root quests are those with parentId 0; the list order follows the map's iteration order.
	 */
	public static ArrayList<Quest> rootQuests()
	{
		ArrayList<Quest> a = new ArrayList<Quest>();
		
		StormHashMap dict = GameContext.instance().quests;
		
		if (dict != null)
		{
			for (Object questObj : dict.values())
			{
				if (questObj instanceof Quest)
				{
					Quest quest = (Quest)questObj;
					
					if (quest.parentId == 0)
						a.add(quest);
				}
			}
		}
		
		return a;
	}
	
	@Override
	public boolean equals(Object otherQuest)
	{
		// Quests are equal exactly when the other object is a Quest with the same questId; other
		// fields are ignored.
		return !(otherQuest == null || !(otherQuest instanceof Quest) || ((Quest)otherQuest).questId != questId);
	}
	
	public boolean isAutoStart()
	{
		return (customType == CustomType.MasterySet || customType == CustomType.HiddenAutoStart);
	}	
	
	public QuestTask taskAtIndex(int index)
	{
		return tasks != null ? (QuestTask)tasks.get(Integer.toString(index)) : null;
	}

	/**
	 * Counts consecutive ancestors in the same chain; for C whose parent B and grandparent A share
	 * chainName, with A's parent 0, the result is 2.
	 */
	public int chainPart()
	{
		// Walk back up parents looking for stuff
		if (chainName == null || chainName.length() == 0)
			return 0;
		
		int part = 0;
		
		Quest q2;
		
		for (int parentId = this.parentId; parentId != 0; parentId = q2.parentId)
		{
			q2 = Quest.loadById(parentId);
			
			// The walk stops at the first ancestor that is missing or belongs to a different
			// chain, so a gap cuts the count short.
			if (q2 == null || q2.chainName == null || !q2.chainName.equals(chainName))
				break;
			
			part++;
		}
		
		return part;
	}
	
	/**
	 * Length is ancestors plus this quest plus descendants in the chain; for B with A above and C
	 * below, 1 + 1 + 1 = 3.
	 */
	public int chainLength()
	{
		int length = 0;
		
		if (chainName != null && chainName.length() > 0)
		{
			length = chainPart() + 1;
			
			Quest q0 = this;
			
			boolean done = false;
			
			while (!done)
			{
				done = true;
				
				ArrayList<Integer> childIds = q0.childIds;
				
				if (childIds == null)
					break;
				
				// Only the first child in the same chain is followed, so any further branching
				// children are not counted.
				for (Integer childId : childIds)
				{
					Quest q = Quest.loadById(childId.intValue());
					
					if (q != null && q.chainName != null && q.chainName.equals(chainName))
					{
						done = false;
						q0 = q;
						length++;
						break;
					}
				}
			}
		}
		
		return length;
	}
	
	/**
	 * Returns null without a chain name; otherwise follows the same first-matching-child path as
	 * chainLength and returns this quest when no child continues the chain.
	 */
	public Quest finalChainQuest()
	{
		Quest q0 = null;
		
		if (chainName != null && chainName.length() > 0)
		{
			q0 = this;
			
			boolean done = false;
			
			while (!done)
			{
				done = true;
				
				ArrayList<Integer> childIds = q0.childIds;
				
				if (childIds == null)
					break;
				
				for (Integer childId : childIds)
				{
					Quest q = Quest.loadById(childId.intValue());
					
					if (q != null && q.chainName != null && q.chainName.equals(chainName))
					{
						done = false;
						q0 = q;
						break;
					}
				}
			}
		}
		
		return q0;
	}
	
	public String chainRewardImageName()
	{
		Quest finalQuest = finalChainQuest();
		return finalQuest == null ? null : finalQuest.rewardImageName;
	}
	
	public String expiredChainRewardText()
	{
		Quest finalQuest = finalChainQuest();
		
		if (finalQuest != null && finalQuest.expirationView != null)
		{
			return finalQuest.expirationView.getString("text");
		}
		
		return null;
	}
	
	/**
	 * Prefers the final quest's expiration image and falls back to its details image.
	 */
	public String expiredChainImage()
	{
		Quest finalQuest = finalChainQuest();
		String image = null;
		
		if (finalQuest != null)
		{
			if (finalQuest.expirationView != null)
				image = finalQuest.expirationView.getString("image");
			
			if (image == null && finalQuest.detailsView != null)
				image = finalQuest.detailsView.getString("image");
		}
		
		return image;
	}
	
	public int chainRewardItemId()
	{
		Quest finalQuest = finalChainQuest();
		
		return finalQuest == null ? 0 : finalQuest.rewardItemId;
	}
	
	public int expiredChainRewardCost()
	{
		Quest finalQuest = finalChainQuest();
	
		return finalQuest == null ? 0 : finalQuest.expirationRewardFavorCost;
	}
	
	/**
	 * The result is stored in the icon field, so the details lookup runs once; a null detailsView
	 * leaves icon null.
	 */
	public String icon()
	{
		if (icon == null && detailsView != null)
		{
			String s = detailsView == null ? null : detailsView.getString("image");
			
			if (s != null)
				icon = s;
			else
				icon = "guide_01_thumb.png";
		}
		
		return icon;
	}

	public boolean isNew()
	{
		return (!QuestManager.instance().isQuestStarted(this) && 
				!QuestManager.instance().isCompletedQuest(this));
	}
	
	public boolean isCompleted()
	{
		return QuestManager.instance().isCompletedQuest(this);
	}
	
	public boolean isExpired()
	{
		return false;
	}
	
	public boolean isChain()
	{
		return false;
	}
	
	public boolean isHidden()
	{
		GameContext gcontext = GameContext.instance();
		// Hidden ids come from the app constants list; with no list every quest counts as visible.
		List<Integer> hiddenQuestIds = (List<Integer>)gcontext.appConstants.hiddenQuestIds;
		return hiddenQuestIds != null ? hiddenQuestIds.contains(new Integer(questId)) : false;
	}
	
	public boolean isExpansionQuest()
	{
		return rewardUnlockExpansionId > 0;
	}

	public boolean isCostlessExpiredQuest()
	{
	    return isExpired() && expirationRewardFavorCost <= 0;
	}
	
	
	public boolean isCustomType()
	{
		return (customType != null && customType != CustomType.None);
	}
	
	public boolean isMasterySet()
	{
		return (customType == CustomType.MasterySet);
	}

	public boolean isTutorial()
	{
		return (customType == CustomType.Tutorial);
	}
	
	public boolean isGuided()
	{
		return (customType == CustomType.Guided);
	}

	/**
	 * Parses a decimal string, so a non-numeric value throws NumberFormatException from
	 * Integer.valueOf.
	 */
	public void setCustomType(String num_customType) {
		customType = CustomType.valueOf(Integer.valueOf(num_customType));
	}
	
	public boolean isGuestbook() {
		return customType == CustomType.GuestBook;
	}
	
	/**
	 * A quest counts as cross-promo when any task is an install, level-up or login binary task.
	 */
	public boolean isCrossPromoQuest()
	{
		for (Object taskObj : tasks.values())
		{
			QuestTask task=(QuestTask)taskObj;
			
			if (task.taskType == QuestTaskType.InstallBinary ||
					task.taskType == QuestTaskType.LevelUpBinary ||
					task.taskType == QuestTaskType.LoginBinary)
				return true;
		}
		
		return false;
	}
	
	public boolean displaysAsNew()
	{
		return isNew() || isCrossPromoQuest();
	}
	
	public boolean hasMandatoryIllustrationView()
	{	
		for (StormHashMap view : illustrationViews)
		{
			if (view.getBoolean("mandatory"))
				return true;
		}
		
		return false;
	}
	
	public enum DisplayPriorityComparator implements Comparator<Quest>
	{
		instance;
		
		/**
		 * Orders guided quests first, then by ascending displayPriority, then by questId;
		 * priorities 5 and 3 give 2, putting the right-hand quest first.
		 */
		@Override
		public int compare(Quest lhs, Quest rhs)
		{
			// Guided quests go to the front always
			if (lhs.isGuided() && !rhs.isGuided())
				return -1;
			else if (rhs.isGuided() && !lhs.isGuided())
				return 1;
			
			int diff = lhs.displayPriority - rhs.displayPriority;
			
			if (diff == 0)
				diff = lhs.questId - rhs.questId;
			
			return diff;
		}
	}
	
	public enum LastTouchedComparator implements Comparator<Quest>
	{
		instance;
		
		@Override
		public int compare(Quest lhs, Quest rhs)
		{
			int diff = 0;
			
			// Guided quests go to the front always
			if (lhs.isGuided() && !rhs.isGuided())
				return -1;
			else if (rhs.isGuided() && !lhs.isGuided())
				return 1;

			// The external priority difference is clamped to -1, 0 or 1; ties fall through to
			// display priority order.
			diff = lhs.externalPriority - rhs.externalPriority;
		
			if (diff > 0)
				diff = 1;
			else if (diff < 0)
				diff = -1;
			else 
			{
				GameContext.instance().now();
				diff = DisplayPriorityComparator.instance.compare(lhs, rhs);
			}
			
			return diff;
		}
	}
	
	public enum ExternalPriorityComparator implements Comparator<Quest>
	{
		instance;
		
		@Override
		public int compare(Quest lhs, Quest rhs)
		{
			// Unlike LastTouchedComparator, guided quests are ranked first only among quests whose
			// external priorities tie.
			int diff = lhs.externalPriority - rhs.externalPriority;
			
			if (diff == 0)
				diff = DisplayPriorityComparator.instance.compare(lhs, rhs);
			
			return diff;
		}
	}

}
