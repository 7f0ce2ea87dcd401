/*
 * Change records that each serialize through csv() into one comma-separated line. Each line starts
 * with version, time and a short type tag, followed by the subclass's fields in a fixed order. No
 * csv() method in this class writes collectionItemId. Lists are written as a count followed by
 * their entries, so a reader knows how many values follow before any trailing columns. Booleans
 * are written as 1 or 0.
 */
package com.belratix.casual.models;

import java.util.ArrayList;
import java.util.List;

public abstract class ChangeEvent {
	public int collectionItemId;
	public int version;
	public int time;
	
	public abstract String csv();
	
	/**
	 * islandNumber and levelNumber are boxed and have toString() called on them, so both must be
	 * set before csv() is called.
	 */
	public static class StartLevelChangeEvent extends ChangeEvent {
		public Integer islandNumber;
		public Integer levelNumber;
		public List<Integer> items = new ArrayList<Integer>();
		
		@Override
		public String csv()
		{
			// Example: version 3, time 100, island 2, level 5, items [7,9] gives
			// "3,100,slce,2,5,2,7,9".
			String csvString = version + "," + time + "," + "slce" +
					"," + islandNumber.toString() + 
					"," + levelNumber.toString() +
					"," + items.size();
			if (items.size() > 0) {
				for (Integer itemId : items) {
					csvString = csvString.concat("," + itemId.toString());
				}
			}

			return csvString;	
		}
	}
	
	
	/**
	 * itemIds has no initializer and csv() calls size() on it, so it must be assigned before
	 * serializing.
	 */
	public static class FinishLevelChangeEvent extends ChangeEvent {
		public int islandNumber;
		public int levelNumber;
		public int currentScore;
		public int stars;
		public int coinsAwarded;
		
		public int bubblesUncleared;
		public int goalsRemaining;
		public int bubblesRemaining;
		
		public int gemsAwarded;
		public List<String> itemIds;
		
		public int timeSpent;
		
		public int maxChainCount;		
		public int totalDroppedScore;
		public int totalPoppedScore;
		public int bubblesFired;
		public int totalBubblesDropped;
		public int totalBubblesPopped;
		public int babiesSaved;
		
		@Override
		public String csv() {
			// Column order differs from field order: timeSpent comes before gemsAwarded, followed
			// by the item count.
			String csvString = String.format("%d,%d,flce,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d", version, time, islandNumber,
					levelNumber, currentScore, stars, coinsAwarded, bubblesUncleared,
					goalsRemaining, bubblesRemaining, timeSpent, gemsAwarded, itemIds.size());
			if(itemIds.size() > 0){
				for (String itemId : itemIds) {
					csvString = csvString.concat(","+itemId);
				}
			}
			
			// The seven play statistics come after the variable-length item list, so their column
			// position depends on how many items were written.
			csvString = csvString.concat(String.format(",%d,%d,%d,%d,%d,%d,%d", maxChainCount, totalDroppedScore, totalPoppedScore, bubblesFired,
					totalBubblesDropped, totalBubblesPopped, babiesSaved));
			
			return csvString;
		}
	}
	
	public static class BuyItemChangeEvent extends ChangeEvent {
		public int itemId;
		public int quantity;
		
		@Override
		public String csv() {
			// Example: item 12, quantity 3 at version 1, time 50 gives "1,50,bi,12,3".
			String csvString = String.format("%d,%d,bi,%d,%d", version, time, itemId, quantity);
			return csvString;
		}
	}
	
	public static class FacebookIdChangeEvent extends ChangeEvent {
		public String facebookId;
		
		@Override
		public String csv() {
			// String.format writes a null facebookId as the text "null".
			String csvString = String.format("%d,%d,fbuid,%s", version, time, facebookId);
			return csvString;
		}
	}
	
	public static class CollectBonusChangeEvent extends ChangeEvent {
		public String bonus;
		public long bonusCash;
		public boolean bonusExtraCollected;
		
		@Override
		public String csv() {
			// Example: bonus "daily", cash 500, extra collected gives "v,t,cbce,daily,500,1".
			String csvString = String.format("%d,%d,cbce,%s,%d,%d", version, time, bonus, bonusCash, bonusExtraCollected ? 1 : 0);
			return csvString;
		}
	}
	
	public static class FinishTutorialChangeEvent extends ChangeEvent {
		public String tutorialName;
		
		@Override
		public String csv() {
			String csvString = String.format("%d,%d,ftce,%s", version, time, tutorialName);
			return csvString;
		}
	}
	
	public static class BonusGameChangeEvent extends ChangeEvent {
		public long clientWinAmount;
		public int boxesOpened;
		
		@Override
		public String csv() {
			String csvString = String.format("%d,%d,bgce,%d,%d", version, time, clientWinAmount, boxesOpened);
			return csvString;
		}
	}
	
	public static class MachineSettingsChangeEvent extends ChangeEvent {
		public int machineId;
		public int lines;
		public long betPerLine;
		
		@Override
		public String csv() {
			// betPerLine is a long, which %d accepts.
			String csvString = String.format("%d,%d,msce,%d,%d,%d", version, time, machineId, lines, betPerLine);
			return csvString;
		}
	}
	
	public static class TrackerChangeEvent extends ChangeEvent {
		public String key;
		public String value;
		
		@Override
		public String csv() {
			// key and value are written as they are, with no quoting.
			String csvString = String.format("%d,%d,tracker,%s,%s", version, time, key, value);
			return csvString;
		}
	}
	
	public static class StartQuest extends ChangeEvent {
		public int questId;
		
		@Override
		public String csv() {
			// Example: quest 42 at version 2, time 9 gives "2,9,sq,42".
			return version + "," + time + "," + "sq" + "," + questId;
		}
	}
	
	public static class PerformAction extends ChangeEvent {
		public String action;
		
		@Override
		public String csv() {
			return version + "," + time + "," + "pace" + "," + action;
		}
	}
	
	public static class QuestAction extends ChangeEvent {
		public int questId;
		public int itemId;
		
		@Override
		public String csv() {
			return version + "," + time + "," + "qa" + "," + questId + "," + itemId;
		}
	}
	
	public static class QuestTask extends ChangeEvent {
		public int taskType;
		public int value;
		public int questId;
		public int taskIndex;
		
		@Override
		public String csv() {
			// Columns are task type, value, quest id, then task index.
			return version + "," + time + "," + "qt" + "," + taskType + "," + value + "," + questId + "," + taskIndex;
		}
	}
	
	public static class QuestCompleted extends ChangeEvent {
		public int questId;
		
		@Override
		public String csv() {
			return version + "," + time + "," + "qc" + "," + questId;
		}
	}
	
	public static class FinishExpiredQuest extends ChangeEvent {
		public int questId;
		public boolean buyReward;
		
		@Override
		public String csv() {
			// buyReward is written as 1 or 0 in the last column.
			return version + "," + time + "," + "feqc" + "," + questId + "," + (buyReward? 1 : 0);
		}
	}
	
	public static class SkipQuestTask extends ChangeEvent {
		public int questId;
		public int taskIndex;
		public int skipCost;
		
		@Override
		public String csv() {
			// Example: quest 7, task 1, cost 20 gives "v,t,sqt,7,1,20".
			return version + "," + time + "," + "sqt" + "," + questId + "," + taskIndex + "," + skipCost;
		}
	}
	
	public static class UserInfoChangeEvent extends ChangeEvent {
		public String setting;
		public String value;
		
		@Override
		public String csv() {
			String csvString = String.format("%d,%d,user,%s,%s", version, time, setting, value);
			return csvString;
		}
	}
	
	public static class DevicePerformanceStats extends ChangeEvent {
		public int bestFrameRate;
		public int averageFrameRate;
		public int frameRateDeviation;
		public int worstFrameRate;
		public int numberOfFrameRateSamples;
		
		@Override
		public String csv() {
			// Columns run average, deviation, worst, best, then sample count, which is not the
			// order the fields are declared in.
			String csvString = version + "," + time + "," + "dps" + "," + averageFrameRate+","+
			frameRateDeviation+","+worstFrameRate+","+bestFrameRate+","+numberOfFrameRateSamples;
			return csvString;
		}
	}
	
	
}
