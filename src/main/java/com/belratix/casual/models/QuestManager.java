/*
 * Tracks the current user's quests: which quests are available, the progress of each task, skips
 * and completions. Changes are reported as change events for the server and as notifications to
 * observers. Most progress paths end in setProgress, which writes into questProgressMap, and then
 * in tryToCompleteQuest, which posts the completion to the UI thread. After start, the single
 * instance shares its progress map and completed quest ids with GameContext's userInfo, and start
 * runs again on data updates to rebuild current quests. Notifications are queued while blocked,
 * which is the state after construction, and flushed when unblocked.
 */
package com.belratix.casual.models;

import android.os.Handler;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.casual.StormApi;
import com.belratix.casual.controllers.AppBase;
import com.belratix.casual.controllers.PostGameDataUpdateDelegate;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * It is notified of game data reloads and of StormApi replies. The only request it makes in this
 * class is the installed-binary list.
 */
public class QuestManager implements PostGameDataUpdateDelegate, StormApiRequestDelegate {
	/**
	 * Pairs a name with a payload. The constants below are the five notification names that
	 * addObserver subscribes to and the post helpers use.
	 */
	public static class Notification {
		private String name;
		private StormHashMap info;

		public Notification(String name, StormHashMap info) {
			this.name = name;
			this.info = info;
		}

		public StormHashMap info() {
			return this.info;
		}

		public String name() {
			return this.name;
		}

		public static final String PROGRESSED_QUEST_TASKS = "progressedQuestTasks";
		public static final String UNSTARTED_QUESTS = "unstartedQuests";
		public static final String COMPLETED_QUESTS = "completedQuests";
		public static final String EXPIRED_QUESTS = "expiredQuests";
		public static final String HIDDEN_QUESTS = "hiddenQuests";
	}

	/**
	 * Decides when setProgress reports a progress write to the server: on every write, only when
	 * the write leaves the task complete, or never. The numbers are what app-specific progress
	 * maps carry under "sendQuestTaskEvent".
	 */
	public enum SendQuestTaskChangeEvent {
		AlwaysSendQT(1),
		SendQTOnTaskCompletion(2),
		NeverSendQT(3);
		
		private int value;
		private SendQuestTaskChangeEvent(int val) {
			value = val;
		}

		// Public Methods
		public int value() {
			return this.value;
		}

		/**
		 * Searches all constants in turn. An int that matches none, such as 0, gives null.
		 */
		public static SendQuestTaskChangeEvent valueOf(int type) {
	    	   Iterator<SendQuestTaskChangeEvent> iter = EnumSet.allOf(SendQuestTaskChangeEvent.class).iterator();
	    	   SendQuestTaskChangeEvent eventType = null;

	           while (iter.hasNext()) {
	        	   eventType = iter.next();
	        	   if(eventType.value() == type){
	        		   return eventType;
	        	   }
	        	 }

	           return null;
		}
		
		public static int valueOf(SendQuestTaskChangeEvent type) {
	           return type.value;
		}

	}
	
	/**
	 * These are game-specific hooks the manager calls back into: stat and rating lookups for
	 * progress, item matching for ItemGain tasks, and notices of completion and of a guided quest
	 * starting.
	 */
	public static interface QuestManagerAssistant {
		public int valueForStat(String statName);
		public boolean isArenaFightQuest(Quest quest);
		public boolean criteriaMatchesItem(ItemBase item, List<StormHashMap> criteria);
		public int userStatOffense();
		public int userStatDefense();
		public int experience();
		public StormHashMap puzzleRatingsByName(); 
		public StormHashMap puzzleRatingsByRegion();
		public StormHashMap getAppSpecificProgress();
		public void questCompleted(Quest quest);
		public void startGuidedQuest(Quest quest);
	}
	
	public static interface NotificationObserver {
		public void questManagerNotification(NSNotificationCenter.NSNotification notification);
	}

	// Instance
	private static QuestManager instance;
	/**
	 * Creates the instance on the first call. The constructor also registers it with
	 * GameController for game data updates.
	 */
	public static QuestManager instance(){
		if(instance == null){
			instance = new QuestManager();
		}
		return instance;
	}

	// Private Vars
	private QuestManagerAssistant assistant;
	/**
	 * True from construction until setBlockNotifications(false). While true, posts go into
	 * queuedNotification instead of NSNotificationCenter.
	 */
	private boolean blockNotifications;
	/**
	 * Ids from the last installed-binary API reply; null until a reply arrives.
	 */
	private List<Integer> installedBinaries;
	private HashSet<Quest> currentQuests;
	private HashSet<Quest> completedQuests;
	/**
	 * Keyed by quest id as a string. Each value is a map that may hold "startTime", "progress" and
	 * "customTargets" (task index string to int), "tracking", and "skippedTasks" (a list of task
	 * indexes). A quest with an entry counts as started for completion. After start this is the
	 * same object as userInfo.questProgressMap.
	 */
	private StormHashMap questProgressMap;
	/**
	 * Maps a quest id string to the GameContext time of the quest's last start, progress write or
	 * skip. It is kept only in memory and is not cleared by clear.
	 */
	private StormHashMap lastTouchedTimeByQuestId;
	/**
	 * Maps a notification name to the items held back while blocked. It is set to null once
	 * flushed.
	 */
	private StormHashMap queuedNotification;
	private Quest activeGuidedQuest;
	/**
	 * Holds the copy of appConstants.hiddenQuestIds from the last updateCurrentQuests, so that
	 * quests newly hidden can be told from quests newly shown.
	 */
	public ArrayList<Integer> hiddenQuestIds;
	
	// Public Methods
	public void awardUserForCompletingQuest(Quest quest)
	{
		// Experience is added directly, while the cash and favor rewards are passed to the adjust
		// methods negated. The assistant, if one is installed, is told afterwards.
		UserInfo userInfo = GameContext.instance().userInfo;
		userInfo.adjustCashAmount(-(quest.rewardCash));
		userInfo.setExperience(userInfo.getExperience() + quest.rewardExperience);
		userInfo.adjustFavorAmount(-(quest.rewardFavorPoints));
		
		if(this.assistant != null){
			this.assistant.questCompleted(quest);
		}
	}

	/**
	 * Only PuzzleHaveRatingForRegion tasks produce a value; every other type returns 0. Named
	 * regions' ratings are summed in criteria order, and an unnamed criterion ends the sum by
	 * adding the lowest rating among all regions. With ratings A=3, B=5, C=2, criteria A, unnamed,
	 * B give 3 + 2 = 5, and criteria A, B give 8.
	 */
	public int progressForCriteria(QuestTask task) {

		int progress = 0;
		
		if (task.taskType == QuestTaskType.PuzzleHaveRatingForRegion) {
			// -1 means no rating has been seen yet. With an empty ratings map it stays -1, and an
			// unnamed criterion then does not end the sum.
			int lowestRating = -1;
			int ratingsSum = 0;

			StormHashMap ratings = assistant.puzzleRatingsByRegion();
			for(String key : ratings.keySet()){
				int rating = ratings.getInt(key);
				if (lowestRating < 0) {
					lowestRating = rating;
				}
				else if (rating < lowestRating) {
					lowestRating = rating;
				}
			}

			for (StormHashMap criterion : task.criteria) {
				String regionName = criterion.getString("name");
				
				// An unnamed criterion ends the sum with the lowest rating of any region
				if ((regionName == null) || (regionName.length() <= 0)) {
					if (lowestRating >= 0) {
						return ratingsSum + lowestRating;
					}
				}
				
				int rating = ratings.getInt(regionName);
				ratingsSum += rating;
			}
			progress = ratingsSum;
		}
		
		
		return progress;
	}
	
	/**
	 * Sums each criterion's "rating" for PuzzleHaveRatingForRegion tasks and gives 0 for other
	 * types. Criteria ratings 3 and 4 give a target of 7, which is the counterpart of
	 * progressForCriteria.
	 */
	public int targetForCriteria(QuestTask task) 
	{
		int target = 0;
		
		if (task.taskType == QuestTaskType.PuzzleHaveRatingForRegion) {
			for (StormHashMap criterion : task.criteria) {
				int requiredRating = criterion.getInt("rating");
				target += requiredRating;
			}
		}

		return target;
	}

	/**
	 * Carries a quest into delayedQuestCompletion on the UI thread. It reaches the manager through
	 * instance() rather than holding a reference to it.
	 */
	private static class DelayedQuestCompletionRunnable implements Runnable{
		Quest quest;
		
		DelayedQuestCompletionRunnable(Quest questToComplete){this.quest = questToComplete;}
			
		@Override
		public void run() {
			QuestManager.instance().delayedQuestCompletion(this.quest);
		}
	}
	
	// Private Methods
	private QuestManager(){
		// queuedNotification is still null here, so this call only sets the flag, and anything
		// posted during setup is queued until a caller unblocks.
		this.setBlockNotifications(true);
		this.currentQuests = new HashSet<Quest>();
		this.completedQuests = new HashSet<Quest>();
		this.hiddenQuestIds = new ArrayList<Integer>();
		this.questProgressMap = new StormHashMap();
		this.queuedNotification = new StormHashMap();
		this.lastTouchedTimeByQuestId = new StormHashMap();
		// gameDataDidUpdate acts only on userInfo, quests and appConstants. groupMembers and
		// storedItems updates reach it but do nothing there.
		GameController.instance().registerPostGameDataUpdateDelegate("groupMembers", this);
		GameController.instance().registerPostGameDataUpdateDelegate("userInfo", this);
		GameController.instance().registerPostGameDataUpdateDelegate("storedItems", this);
		GameController.instance().registerPostGameDataUpdateDelegate("quests", this);
		GameController.instance().registerPostGameDataUpdateDelegate("appConstants", this);
	}

	public void addObserver(NotificationObserver observer)
	{
		// Each of the five names is delivered through the observer's questManagerNotification
		// method. removeObserver drops all five at once.
		NSNotificationCenter.defaultCenter().addObserver(observer, "questManagerNotification", Notification.PROGRESSED_QUEST_TASKS);
		NSNotificationCenter.defaultCenter().addObserver(observer, "questManagerNotification", Notification.COMPLETED_QUESTS);
		NSNotificationCenter.defaultCenter().addObserver(observer, "questManagerNotification", Notification.UNSTARTED_QUESTS);
		NSNotificationCenter.defaultCenter().addObserver(observer, "questManagerNotification", Notification.EXPIRED_QUESTS);
		NSNotificationCenter.defaultCenter().addObserver(observer, "questManagerNotification", Notification.HIDDEN_QUESTS);
	}
	
	public void removeObserver(NotificationObserver observer)
	{
		NSNotificationCenter.defaultCenter().removeObserver(observer);
	}
	
	public void installAssistant(QuestManagerAssistant assistant){
		this.assistant = assistant;
	}
	
	/**
	 * The assistant, the active guided quest, the blocking flag, touch times and installed
	 * binaries are left in place.
	 */
	public void clear(){
		if(this.currentQuests != null){
			this.currentQuests.clear();
		}
		if(this.completedQuests != null){
			this.completedQuests.clear();
		}
		if(this.hiddenQuestIds != null){
			this.hiddenQuestIds.clear();
		}
		// A new map: the old one is the userInfo's own (see start), which keeps its progress.
		this.questProgressMap = new StormHashMap();
		if(this.queuedNotification != null){
			this.queuedNotification.clear();
		}
	}
	
	/**
	 * Rebuilds completed quests from userInfo, skipping ids whose quest no longer loads, and keeps
	 * progress in userInfo's own map, so both are written back as they change. Runs again on every
	 * userInfo, quests or appConstants update.
	 */
	public void start(){
		UserInfo userInfo = GameContext.instance().userInfo;
		
		if (userInfo.completedQuestIds == null) {
			userInfo.completedQuestIds = new ArrayList<Integer>();
		}
		if (userInfo.questProgressMap == null) {
			userInfo.questProgressMap = new StormHashMap();
		}
		// A userInfo sent anew by the server lacks what happened here after its request left, and
		// progress that is never sent: that is carried over, so it is neither lost nor paid twice.
		if (userInfo.questProgressMap != this.questProgressMap) {
			userInfo.questProgressMap.putAll(this.questProgressMap);
			for(Quest quest : this.completedQuests){
				if(!userInfo.completedQuestIds.contains(quest.questId)){
					userInfo.completedQuestIds.add(quest.questId);
				}
			}
		}
		ArrayList<Integer> completedQuestIds = userInfo.completedQuestIds;

		// Ids whose quest no longer loads are left out of this set but stay in
		// userInfo.completedQuestIds.
		this.completedQuests = new HashSet<Quest>(completedQuestIds.size());
		for(Integer questId : completedQuestIds){
			Quest quest = Quest.loadById(questId);
			if(quest != null){
				this.completedQuests.add(quest);
			}
		}

		// From here on, writes into questProgressMap are writes into userInfo's map. For the same
		// reason, a rerun with the same userInfo skips the merge above.
		this.questProgressMap = userInfo.questProgressMap;
		
		this.updateCurrentQuests();
		this.getInstalledBinaryList();

		Runnable r = new Runnable(){
			public void run() {
				QuestManager.this.refreshTasks();
		    }
		};
		// The no-argument Handler posts to the calling thread's Looper, so start must run on a
		// thread that has one. refreshTasks then runs about a second later on that thread.
		new Handler().postDelayed(r, 1000);
	}
	private boolean isTutorialMode(){
		return false;
	}
	public int currentQuestCount() {
		return this.currentQuests.size();
	}
	/**
	 * Returns the live set. updateCurrentQuests replaces the set instead of editing it, so a
	 * reference held by a caller goes stale after a rebuild.
	 */
	public HashSet<Quest> currentQuests(){
		return this.currentQuests;
	}
	public HashSet<Quest> completedQuest() {
		return this.completedQuests;
	}

	/**
	 * Rebuilds currentQuests from scratch, first from incomplete children of completed quests,
	 * then from incomplete root quests, keeping each only if the user's level meets its minLevel.
	 * Auto-start quests are started and reported to the server. Other quests are announced as
	 * unstarted only if they were not current before this rebuild. Changes in appConstants' hidden
	 * list are announced too: ids dropped from it join the unstarted list, and ids added to it are
	 * posted as hidden.
	 */
	private void updateCurrentQuests()
	{
		ArrayList<Quest> unstartedQuests = new ArrayList<Quest>();
		// This snapshot is taken before the field is replaced, so newly available quests can be
		// told apart from ones already shown.
		HashSet<Quest> oldCurrentQuests = new HashSet<Quest>(this.currentQuests);
		// The old hidden list is kept by reference, which works because the field is reassigned
		// below and never edited.
		ArrayList<Integer> oldHiddenQuestIds = this.hiddenQuestIds;
		this.currentQuests = new HashSet<Quest>();
		
		List<Integer> hiddenQuestIds = GameContext.instance().appConstants.hiddenQuestIds;
		if (hiddenQuestIds != null) {
			this.hiddenQuestIds = new ArrayList<Integer>(hiddenQuestIds);
		}
		else {
			this.hiddenQuestIds = new ArrayList<Integer>();
		}

		// isTutorialMode returns false, so the tutorial clauses below never exclude a quest.
		boolean tutorialMode = this.isTutorialMode();
		for(Quest completedQuest : this.completedQuests){
			if((completedQuest != null) && (completedQuest.childIds != null)){
				for(Integer childQuestId : completedQuest.childIds){
					Quest childQuest = Quest.loadById(childQuestId);
					
					// Only display currect quests that are incomplete.
					if((childQuest != null) && (this.completedQuests.contains(childQuest) == false)){

						// Check for tutorial and minimum level requirements
						if((childQuest.minLevel <= GameContext.instance().userInfo.getLevel()) && (!tutorialMode || childQuest.isTutorial())){
							this.currentQuests.add(childQuest);
							
							if(childQuest.isAutoStart()){
								this.startQuest(childQuest, true);
							}else{
								if(oldCurrentQuests.contains(childQuest) == false){
									unstartedQuests.add(childQuest);
								}
							}
						}
					}
				}
			}
		}
		
		for(Quest rootQuest : Quest.rootQuests()){
			// Only display currect quests that are incomplete.
			if(this.completedQuests.contains(rootQuest) == false){
				
				// Check for tutorial and minimum level requirements
				if((rootQuest.minLevel <= GameContext.instance().userInfo.getLevel()) && (!tutorialMode || rootQuest.isTutorial() || rootQuest.isGuided())){
					this.currentQuests.add(rootQuest);
					
					if(rootQuest.isAutoStart()){
						this.startQuest(rootQuest, true);
					}else{
						if(oldCurrentQuests.contains(rootQuest) == false){
							unstartedQuests.add(rootQuest);
						}
					}
				}
			}
		}
		
		// Check for no longer hidden quests
		if(oldHiddenQuestIds != null){
			for(Integer oldHiddenQuestId : oldHiddenQuestIds){
				if(this.hiddenQuestIds.contains(oldHiddenQuestId) == false){
					Quest unHiddenQuest = Quest.loadById(oldHiddenQuestId);
					if((unHiddenQuest != null) && (unstartedQuests.contains(unHiddenQuest) == false)){
						unstartedQuests.add(unHiddenQuest);
					}
				}
			}
		}
		
		// Find newly hidden quests
		ArrayList<Quest> newHiddenQuests = new ArrayList<Quest>();
		if(this.hiddenQuestIds != null){
			for(Integer newHiddenQuestId : this.hiddenQuestIds){
				if(oldHiddenQuestIds == null || oldHiddenQuestIds.contains(newHiddenQuestId) == false){
					Quest nowHiddenQuest = Quest.loadById(newHiddenQuestId);
					if((nowHiddenQuest != null) && (newHiddenQuests.contains(nowHiddenQuest) == false)){
						newHiddenQuests.add(nowHiddenQuest);
					}
				}
			}
		}
		
		// postNotificationHelper drops empty lists, so a rebuild with no changes posts nothing.
		this.postNotificationWithUnstartedQuests(unstartedQuests);
		this.postNotificationWithHiddenQuests(newHiddenQuests);
	}
	
	/**
	 * Walks every task of every current quest and skips values in the tasks map that are not
	 * QuestTask. Tasks that are skipped, have reached their target or belong to a completed quest
	 * are left out through isCompleteTask.
	 */
	private ArrayList<QuestTask> incompleteTasksForType(QuestTaskType type){
		ArrayList<QuestTask> tasks = new ArrayList<QuestTask>();
		
		for(Quest quest : this.currentQuests){
			for(Object taskObj : quest.tasks.values()){
				if(taskObj instanceof QuestTask){
					QuestTask task = (QuestTask) taskObj;

					if((task.taskType == type) && this.isCompleteTask(task) == false){
						tasks.add(task);
					}
				}
			}
		}
		
		return tasks;
	}
	
	/**
	 * Unlike incompleteTasksForType, this keeps complete tasks and casts every tasks value to
	 * QuestTask.
	 */
	private ArrayList<QuestTask> allTasksForType(QuestTaskType type){
		ArrayList<QuestTask> tasks = new ArrayList<QuestTask>();
		
		for(Quest quest : this.currentQuests){
			for(String taskStr : quest.tasks.keySet()){
				QuestTask task = (QuestTask) quest.tasks.get(taskStr);

				if(task.taskType == type){
					tasks.add(task);
				}
			}
		}
		
		return tasks;
	}

	/**
	 * Reads the quest entry, then "tracking", then the task index. It gives null when any level is
	 * missing.
	 */
	private Object trackingForTask(QuestTask task){
		
		if(this.questProgressMap != null){
			StormHashMap questProgress = this.questProgressMap.getDictionary(Integer.toString(task.questId));
            if(questProgress != null){
                StormHashMap tracking = questProgress.getDictionary("tracking");
                if(tracking != null){
                	return tracking.get(Integer.toString(task.taskIndex));
                }
            }
		}
		
		return null;
	}
	
	private void setTracking( Object tracking, QuestTask task ){
		// Starting the quest first makes sure an entry exists. A completed quest gets no entry, so
		// nothing is stored for it.
		this.startQuest(task.quest(), false);
		String questIdString = Integer.toString(task.questId);
		String taskIndexString = Integer.toString(task.taskIndex);
		
		if(this.questProgressMap != null){
            StormHashMap questProgress = this.questProgressMap.getDictionary(questIdString);
            if(questProgress != null){
                StormHashMap taskTracking = questProgress.getDictionary("tracking");
                if(taskTracking == null){
                	taskTracking = new StormHashMap();
                	questProgress.put("tracking", taskTracking);
                }
                taskTracking.put(taskIndexString, tracking);
            }
		}
	}

	/**
	 * A missing level reads as 0, so a task of an unstarted quest has progress 0.
	 */
	public int progressForTask(QuestTask task){
		
		if(task != null){
			if(this.questProgressMap != null){
				StormHashMap questProgress = this.questProgressMap.getDictionary(Integer.toString(task.questId));
	            if(questProgress != null){
	                StormHashMap progress = questProgress.getDictionary("progress");
	                if(progress != null){
	                	return progress.getInt(Integer.toString(task.taskIndex));
	                }
	            }
			}
		}
		
		return 0;
	}

	/**
	 * A custom target stored for the task wins. If there is no customTargets map, or its entry
	 * reads 0, the task's own value is used. A task with value 5 and customTargets {"2": 8} at
	 * index 2 targets 8.
	 */
	public int targetForTask(QuestTask task) {
		int target = 0;
		if(task != null){
			if(this.questProgressMap != null){
				String questIdString = Integer.toString(task.questId);
				String taskIndexString = Integer.toString(task.taskIndex);
                StormHashMap questProgress = this.questProgressMap.getDictionary(questIdString);
                if(questProgress != null){
                	StormHashMap customTargets = questProgress.getDictionary("customTargets");
                	if (customTargets != null) {
                		target = customTargets.getInt(taskIndexString);
                	}
                }
			}
			if (target == 0) {
				target = task.value;
			}
		}
		return target;
	}
	/**
	 * Pulls current values for state-based tasks (puzzle ratings, app-specific progress, XP and
	 * cash) and writes them as progress, then sweeps current quests for completion. The
	 * installed-binary check is asynchronous and reports back through apiCalledWithResult.
	 */
	public void refreshTasks(){
		this.updateHavePuzzleRating(QuestTaskType.PuzzleHaveRating);
		this.updateHavePuzzleRating(QuestTaskType.PuzzleHaveRatingForRegion);
		this.updateGameSpecificProgress();
		
		this.updateUserHaveXp();
		this.updateUserHaveCash();
		this.getInstalledBinaryList();
		this.checkForCurrentQuestCompletion();
	}

	/**
	 * Each incomplete task's progress is the number of rated puzzles, by name or by region, that
	 * its criteria accept. Three entries of which two match give progress 2. Only changed counts
	 * are written, and only increases are announced. The assistant must be installed.
	 */
	public void updateHavePuzzleRating(QuestTaskType type){
		if((type == QuestTaskType.PuzzleHaveRating) || (type == QuestTaskType.PuzzleHaveRatingForRegion)){
			ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
			List<QuestTask> tasks = this.incompleteTasksForType(type);
			
			if((tasks != null) && (tasks.size() > 0)){
				StormHashMap ratings = null;
				if(type == QuestTaskType.PuzzleHaveRating){ 
					ratings = this.assistant.puzzleRatingsByName();
				}else{
					ratings = this.assistant.puzzleRatingsByRegion();
				}
				
				if(ratings != null){
					for(QuestTask task : tasks){
						int oldProgress = this.progressForTask(task);
						int totalCount = 0;
						
						for(String collectableName : ratings.keySet()){
							int collectableRating = ratings.getInt(collectableName);
							if(task.criteriaMatchesNameWithRating(collectableName, collectableRating)){
								totalCount++;
							}
						}
						
						if(totalCount != oldProgress) {
							boolean updated = setProgress(totalCount, task, true, SendQuestTaskChangeEvent.SendQTOnTaskCompletion);
							if(updated && (totalCount > oldProgress)){				
								if(progressedQuestTasks.contains(task) == false){
									progressedQuestTasks.add(task);
								}
							}
						}
					}
					this.postNotificationWithProgressedQuestTasks(progressedQuestTasks);
				}
			}
		}
	}

	/**
	 * Writes an absolute value rather than a maximum, so progress can also fall. Expired quests
	 * are never written. With startQuest the quest is started first; a completed quest gets no
	 * entry that way and is skipped. Without startQuest, a quest with no entry is left alone and
	 * false is returned. After the write the quest is touched, a change event is sent as
	 * sendQuestTaskEvent says, and the quest is checked for completion.
	 */
	private boolean setProgress(int progress, QuestTask task, boolean startQuest, SendQuestTaskChangeEvent sendQuestTaskEvent){
		boolean updated = false;

		if(task != null && task.quest() != null){
			if(!task.quest().isExpired()){
				if(this.questProgressMap != null){
					String questIdString = Integer.toString(task.questId);
					String taskIndexString = Integer.toString(task.taskIndex);
	                StormHashMap questProgress = this.questProgressMap.getDictionary(questIdString);
	                if(startQuest){
	                	this.startQuest(task.quest(), false);
	                	// Read again because startQuest may just have created the entry.
	                	questProgress = this.questProgressMap.getDictionary(questIdString);
	                }else if(questProgress == null){
	                	return updated;
	                }
	                
	                if(questProgress != null){
	                	this.touchQuest(task.quest());
		                StormHashMap progressDictionary = questProgress.getDictionary("progress");
		                if(progressDictionary == null){
		                	progressDictionary = new StormHashMap();
		                	questProgress.put("progress", progressDictionary);
		                }
		            	progressDictionary.put(taskIndexString, progress);
		            	
		            	switch (sendQuestTaskEvent) {
						case AlwaysSendQT:
							this.sendChangeEventForTask(task, progress);
							break;
							
						// Checked after the write, so the event goes out for the write that
						// completes the task. Every later write also sends one while the task
						// stays complete.
						case SendQTOnTaskCompletion:
							if (this.isCompleteTask(task)) {
								this.sendChangeEventForTask(task, progress);
							}
							break;
							
						default:
							break;
						}
		            	
		            	this.tryToCompleteQuest(task.quest());
		                updated = true;
	                }
				}
			}
		}
		
		return updated;
	}
	/**
	 * This form sends no change event.
	 */
	private boolean setProgress(int progress, QuestTask task, boolean startQuest){
		return setProgress(progress, task, startQuest, SendQuestTaskChangeEvent.NeverSendQT);	
	}
	
	/**
	 * Starts the quest and sends no change event. incrementProgress uses this form.
	 */
	private boolean setProgress(int progress, QuestTask task){
		return setProgress(progress, task, true);
	}
	
	public boolean isCompletedQuest(Quest quest){
		return ((this.completedQuests != null) && (this.completedQuests.contains(quest)));
	}
	
	/**
	 * A task is complete when it is skipped, when its progress has reached the target, or when its
	 * quest is completed. Target 5 with progress 5 is complete and progress 4 is not. A target of
	 * 0 counts as complete even at progress 0.
	 */
	public boolean isCompleteTask(QuestTask task){
		return this.isSkippedTask(task) || 
			this.targetForTask(task) <= this.progressForTask(task) ||
			this.isCompletedQuest(task.quest());
	}
	
	/**
	 * A quest with no tasks passes the loop at once. Completion is posted to the UI thread rather
	 * than done here, so several posts for one quest can queue up. delayedQuestCompletion's checks
	 * turn the later ones into no-ops.
	 */
	private void tryToCompleteQuest(Quest quest){
		for(String str : quest.tasks.keySet()){
			QuestTask task = (QuestTask) quest.tasks.get(str);
			
			if(this.isCompleteTask(task) == false){
				// Didn't complete this task, so we can't complete the quest.
				return;
			}
		}

		// If we made it here, we can complete the quest
		AppBase.runOnUiThread(new DelayedQuestCompletionRunnable(quest));
	}
	
	/**
	 * The state is checked again when this runs, since it may have changed after the post. The
	 * quest must still be incomplete, unexpired, current, and started, meaning it has a progress
	 * entry.
	 */
	private void delayedQuestCompletion(Quest quest)
	{
		// Can't complete an already completed quest.
		if(this.isCompletedQuest(quest) == false && !quest.isExpired()){
			if((this.currentQuests == null) || (this.currentQuests.contains(quest) == false)){
				return;
			}

			String questIdString = Integer.toString(quest.questId);
			if((this.questProgressMap == null) || (this.questProgressMap.containsKey(questIdString) == false)){
				return;
			}
			
			// Complete the Quest
			this.questProgressMap.remove(questIdString);
			this.completedQuests.add(quest);
			GameContext.instance().userInfo.completedQuestIds.add(quest.questId);
			this.currentQuests.remove(quest);
			this.awardUserForCompletingQuest(quest);

			GameContext gc = GameContext.instance();
			ChangeEvent.QuestCompleted event = new ChangeEvent.QuestCompleted();
			event.time = gc.now();
			event.questId = quest.questId;
			gc.addChangeEvent( event );
			
			// Quest is Complete - Post Notification
			ArrayList<Quest> notificationQuests = new ArrayList<Quest>();
			notificationQuests.add(quest);
			this.postNotificationWithCompletedQuests(notificationQuests);
			
			if (this.activeGuidedQuest() == quest) {
				this.setActiveGuidedQuest(null);
			}
			
			// Rebuilt last, so this quest's children become current and are announced.
			this.updateCurrentQuests();
		}
	}
	
	/**
	 * Adds delta to the stored progress, which for an unstarted quest counts from 0.
	 */
	private boolean incrementProgress(int delta, QuestTask task){
		int currentProgress = this.progressForTask(task);
		int newProgress= delta + currentProgress;
		return this.setProgress(newProgress, task);
	}
	
	/**
	 * Closes an expired quest without completing it normally. Costless quests skip the
	 * bookkeeping; only the expired notification is posted and current quests are rebuilt. Other
	 * quests are recorded with a FinishExpiredQuest change event and moved to completed. If
	 * buyReward is set and buyQuestReward returns false, nothing is recorded or posted. A quest
	 * with a chainName also closes the rest of its chain, each step following the first child with
	 * the same chainName.
	 */
	public void finishExpiredQuest(Quest quest, boolean buyReward)
	{
		if (quest != null) {
			boolean finishedQuest = true;
			if (!quest.isCostlessExpiredQuest()) {
				if (buyReward && !buyQuestReward(quest)) {
					finishedQuest = false;
				}
				if (finishedQuest) {
					GameContext gc = GameContext.instance();
					ChangeEvent.FinishExpiredQuest event = new ChangeEvent.FinishExpiredQuest();
					event.time = gc.now();
					event.questId = quest.questId;
					event.buyReward = buyReward;
					gc.addChangeEvent( event );
					
					String questIdString = Integer.toString(quest.questId);
					this.questProgressMap.remove(questIdString);
					this.completedQuests.add(quest);
					this.currentQuests.remove(quest);
					
					if (quest.chainName != null) {
						Quest currentQuest = quest;
						boolean foundChild = true;
						while (foundChild == true) {
							foundChild = false;
							if (currentQuest.childIds != null) {
								for(Integer childQuestId : currentQuest.childIds){
									Quest childQuest = Quest.loadById(childQuestId);
									if ((childQuest != null) && (quest.chainName.equals(childQuest.chainName))) {
										foundChild = true;
										currentQuest = childQuest;
										String childQuestIdString = Integer.toString(currentQuest.questId);
										this.questProgressMap.remove(childQuestIdString);
										this.completedQuests.add(currentQuest);
										this.currentQuests.remove(currentQuest);
										break;
									}
								}
							}
						}
					}
				}
			}
			
			if (finishedQuest) {
				// Quest is Expired - Post Notification
				ArrayList<Quest> notificationQuests = new ArrayList<Quest>();
				notificationQuests.add(quest);
				this.postNotificationWithExpiredQuests(notificationQuests);
				
				this.updateCurrentQuests();
			}
		}
	}
	
	private boolean buyQuestReward(Quest quest) {
		return false;
	}

	private void touchQuest(Quest quest){
		String questIdString = Integer.toString(quest.questId);
		int now = GameContext.instance().now();
		this.lastTouchedTimeByQuestId.put(questIdString, now);
	}
	
	/**
	 * Reads the in-memory map that touchQuest fills.
	 */
	public int lastTouchedTimeForQuest(Quest quest){
		String questIdString = Integer.toString(quest.questId);
		return this.lastTouchedTimeByQuestId.getInt(questIdString);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// PostGameDataUpdateDelegate
	/////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void gameDataDidUpdate(String updatedDataName) {
		// Each of these updates reruns start, which carries unsent state into the new userInfo and
		// rebuilds the quest lists.
		if(updatedDataName.equals("userInfo") || updatedDataName.equals("quests")){
			this.start();
		}else if(updatedDataName.equals("appConstants")){
			this.start();
		}
	}
	
	// Change Event Helper
	private void sendChangeEventForTask(QuestTask task, int value)
	{
		// Queues a QuestTask change event in GameContext with the task type's number and the value
		// just written.
		GameContext gc = GameContext.instance();
		ChangeEvent.QuestTask event = new ChangeEvent.QuestTask();
		event.time = gc.now();
		event.value = value;
		event.questId = task.questId;
		event.taskIndex = task.taskIndex;
		event.taskType = task.taskType.value();
		gc.addChangeEvent( event );		
	}
	
	// Skip Task 
	public int skipCostForTask(QuestTask task)
	{
		// No skip cost or task complete (not skippable). Early exit.
		int skipCost = 0;
		if((task.skipCost <= 0) || this.isCompleteTask(task)){
			return skipCost;
		}
		
		// The cost scales with the remaining work, and reaching here means the target exceeds
		// progress. With delta > 0 it is skipCost times remaining/delta, capped at skipCost:
		// skipCost 10, delta 5, target 20 and progress 18 give 10*2/5 = 4, while progress 5 and
		// delta 10 give 15, capped to 10. Otherwise it is the remaining fraction of the target,
		// rounded up: target 20 and progress 5 give 7.5, so 8.
		int progress = this.progressForTask(task);
		int target = this.targetForTask(task);
		if(task.delta > 0)
		{
			double rawSkipCost = task.skipCost * ((double) (target - progress) / (double) task.delta);
			if (rawSkipCost > task.skipCost) {
				rawSkipCost = task.skipCost;
			}
			skipCost = (int) Math.ceil(rawSkipCost);
		}
		else
		{
			double rawSkipCost = task.skipCost * ((double) (target - progress) / target);
			skipCost = (int) Math.ceil(rawSkipCost);
		}
		return skipCost;
	}
	
	/**
	 * Looks for the task index in the quest entry's "skippedTasks" list. It gives false when the
	 * quest has no entry.
	 */
	public boolean isSkippedTask(QuestTask task){
		
		if(this.questProgressMap != null){
			StormHashMap questProgress = this.questProgressMap.getDictionary(Integer.toString(task.questId));
            if(questProgress != null){
                ArrayList<Integer> skippedTasks = (ArrayList<Integer>) questProgress.getArray("skippedTasks");
                if(skippedTasks != null){
                	return skippedTasks.contains(task.taskIndex);
                }
            }
		}
		
		return false;
	}
	
	public boolean canSkipTask(QuestTask task){
		
		int skipCost = this.skipCostForTask(task);
		
		// If the skip cost isn't > 0 or they don't have enough Favor or the task is already complete; this cannot be skipped.
		if((skipCost <= 0) || (skipCost > GameContext.instance().userInfo.favorAmount) || this.isCompleteTask(task)){
			return false;
		}
		
		// Task can be skipped.
		return true;
	}
	
	/**
	 * Charges the cost through adjustFavorAmount and a SkipQuestTask change event. It then records
	 * the index under "skippedTasks", creating the quest entry if it is missing, which also lets
	 * delayedQuestCompletion accept the quest. From then on isSkippedTask marks the task complete,
	 * and it is announced as progressed before the completion check.
	 */
	public void skipTask(QuestTask task)
	{
		if(this.canSkipTask(task)){
			
			int skipCost = this.skipCostForTask(task);

			ChangeEvent.SkipQuestTask event = new ChangeEvent.SkipQuestTask();
			event.time = GameContext.instance().now();
			event.questId = task.questId;
			event.taskIndex = task.taskIndex;
			event.skipCost = skipCost;
			GameContext.instance().addChangeEvent( event );
			
			// Update the users favor
			GameContext.instance().userInfo.adjustFavorAmount(skipCost);

			String questIdString = Integer.toString(task.questId);
			StormHashMap questProgressDict = this.questProgressMap.getDictionary(questIdString);
			if(questProgressDict == null){
				questProgressDict = new StormHashMap();
				this.questProgressMap.put(questIdString, questProgressDict);
			}
			
			ArrayList<Integer> skippedTasks = (ArrayList<Integer>) questProgressDict.getArray("skippedTasks");
			if(skippedTasks == null){
				skippedTasks = new ArrayList<Integer>();
				questProgressDict.put("skippedTasks", skippedTasks);
			}
			
			skippedTasks.add(task.taskIndex);
			this.touchQuest(task.quest());
			ArrayList<QuestTask> progressedTasks = new ArrayList<QuestTask>();
			progressedTasks.add(task);
			this.postNotificationWithProgressedQuestTasks(progressedTasks);
			
			this.tryToCompleteQuest(task.quest());
		}
	}
	
	// Block Notifications
	public void setBlockNotifications(boolean shouldBlock){
		this.blockNotifications = shouldBlock;
		if(this.blockNotifications == false && this.queuedNotification != null){
			for(String name : this.queuedNotification.keySet()){
				ArrayList<?> queuedItems = (ArrayList<?>) this.queuedNotification.getArray(name);
				this.postNotificationHelper(name, queuedItems);
			}
			this.queuedNotification = null;
		}
	}
	
	// Notification Helpers
	@SuppressWarnings("unchecked")
	private void postNotificationHelper(String name, ArrayList<?> array){

		// Empty lists are never posted or queued. While blocked, items are merged into the queued
		// list for their name without duplicates, so several posts reach observers as one.
		// Otherwise the notification carries a map from the name to the list.
		if(!array.isEmpty()){
				
			if(this.blockNotifications){
				if(this.queuedNotification == null){this.queuedNotification = new StormHashMap();}
				
				ArrayList<Object> queuedItems = (ArrayList<Object>) this.queuedNotification.getArray(name);
				if(queuedItems == null){
					queuedItems = new ArrayList<Object>();
					this.queuedNotification.put(name, queuedItems);
				}
				
				for(Object item : array){
					if(!queuedItems.contains(item)){queuedItems.add(item);}
				}
				
			}else{
				StormHashMap userInfo = new StormHashMap();
				userInfo.put(name, array);
				
				NSNotificationCenter.defaultCenter().postNotification(name, this, userInfo);
			}
		}
	}
	
	/**
	 * Tasks whose quest is already in completedQuests are dropped, since the completion
	 * notification covers them.
	 */
	private void postNotificationWithProgressedQuestTasks(ArrayList<QuestTask> progressedQuestTasks){
		
		// Filter the Completed Quests
		ArrayList<Object> filteredArray = new ArrayList<Object>(progressedQuestTasks.size());
		for(QuestTask questTask : progressedQuestTasks){
			if(!this.completedQuests.contains(questTask.quest())){
				filteredArray.add(questTask);
			}
		}
		this.postNotificationHelper(Notification.PROGRESSED_QUEST_TASKS, filteredArray);
	}
	
	private void postNotificationWithUnstartedQuests(ArrayList<Quest> unstartedQuests){ this.postNotificationHelper(Notification.UNSTARTED_QUESTS, unstartedQuests);}
	private void postNotificationWithCompletedQuests(ArrayList<Quest> completedQuests){this.postNotificationHelper(Notification.COMPLETED_QUESTS, completedQuests);}
	private void postNotificationWithExpiredQuests(ArrayList<Quest> expiredQuests){this.postNotificationHelper(Notification.EXPIRED_QUESTS, expiredQuests);}
	private void postNotificationWithHiddenQuests(ArrayList<Quest> hiddenQuests){this.postNotificationHelper(Notification.HIDDEN_QUESTS, hiddenQuests);}
	
	/**
	 * A task counts a victim only if the victim's level is at least the user's level plus the
	 * task's delta. User level 10 and delta 2 need victim level 12 or more. Each match adds 1 and
	 * starts the quest.
	 */
	public void incrementTasksOfType(QuestTaskType taskType, int victimLevel)
	{
		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
		int userLevel = GameContext.instance().userInfo.getLevel();
		
		for(QuestTask task : this.incompleteTasksForType(taskType)){
			int requiredLevel = userLevel + task.delta;
			if(victimLevel >= requiredLevel){
				if(this.incrementProgress(1, task)){
					progressedQuestTasks.add(task);
				}
			}
		}
		
		this.postNotificationWithProgressedQuestTasks(progressedQuestTasks);
	}	
	
	// Gengame Helper Methods
	
	public HashSet<Integer> currentMissionIds() {
		// Takes, from each incomplete MissionFinish task, the first criterion whose "itemId" is
		// positive. Tasks without criteria add nothing.
		HashSet<Integer> result = new HashSet<Integer>();

		ArrayList<QuestTask> missionTasks = this.incompleteTasksForType(QuestTaskType.MissionFinish);
		for(QuestTask missionTask : missionTasks){
			ArrayList<StormHashMap> missionTaskCriteria = missionTask.criteria;
			if((missionTaskCriteria == null) || (missionTaskCriteria.size() == 0)){
				continue;
			}
			
			for(StormHashMap criterion : missionTaskCriteria){
				int missionId = criterion.getInt("itemId");
				if(missionId > 0){
					result.add(missionId);	
					break;
				}
			}
		}
		
		return result;
	}
	
	public boolean isQuestStarted(Quest quest){
		return this.startTimeForQuest(quest) > 0;
	}
	/**
	 * Does nothing for completed quests. It creates the progress entry if needed and stamps
	 * startTime once, so repeat calls send no second StartQuest event and do not restart the
	 * tasks.
	 */
	public void startQuest(Quest quest, boolean postToServer) 
	{
		if((this.questProgressMap != null) && (quest != null) && (this.completedQuests.contains(quest) == false)){

			String questIdString = Integer.toString(quest.questId);
            StormHashMap questProgress = this.questProgressMap.getDictionary(questIdString);
            
            if(questProgress == null){
            	questProgress = new StormHashMap();
            	this.questProgressMap.put(questIdString, questProgress);
            }
            
            int startTime = questProgress.getInt("startTime");
            if(startTime == 0){
            	int now = GameContext.instance().now();
            	questProgress.put("startTime", now);
            	this.touchQuest(quest);

    			if (postToServer) {
    				ChangeEvent.StartQuest event = new ChangeEvent.StartQuest();
    				event.time = now;
    				event.questId = quest.questId;
    				GameContext gc = GameContext.instance();
    				gc.addChangeEvent(event);
    			}
    			
            	// Loop through the Quests Tasks & Update Quest Progress Info as Necessary.
            	if(quest.tasks != null){
	            	for(String key : quest.tasks.keySet()){
	            		QuestTask task = (QuestTask) quest.tasks.get(key);
	            		this.startTask(task);
	            	}
            	}
            }
		}
	}

	/**
	 * Gives 0 when the quest, the map or the quest's entry is missing, which isQuestStarted reads
	 * as not started.
	 */
	public int startTimeForQuest(Quest quest){
		
		if((quest != null) && (this.questProgressMap != null)){
			String questIdString = Integer.toString(quest.questId);
            StormHashMap questProgress = this.questProgressMap.getDictionary(questIdString);
            if(questProgress != null){
            	return questProgress.getInt("startTime");
            }
		}
		
		return 0;
	}
	
	private void startTask(QuestTask task){
		
		if((this.questProgressMap == null) || (task == null) || (task.taskType == null)){
			return;
		}
		
		switch (task.taskType) {
		case NeighborHave:
		case NeighborInvite:{
            int requiredNeighborCount = task.delta;
            break;
		}
		default:
			break;
		}
	}
	
	public void levelUp(){
		// updateCurrentQuests gates quests on minLevel, which is how a level-up unlocks quests.
		this.updateCurrentQuests();
	}
	
	public void tutorialEnded(){
		this.updateCurrentQuests();
	}
	
	public void requestRefreshingCurrentQuests(){
		this.updateCurrentQuests();
	}
	
	// See if any current quests can be completed
	private void checkForCurrentQuestCompletion() {
		// Iterates a copy because completing a quest removes it from currentQuests and replaces
		// the set.
		for (Quest quest : new HashSet<Quest>(this.currentQuests)) 
		{
			// New and expired quests are left out of the sweep.
			if ((quest.isNew() == false) && (quest.isExpired() == false)) {
				this.tryToCompleteQuest(quest);
			}
		}
	}
	
	/**
	 * A task counts as done once its value, the binary id, is in the installed list. Progress is
	 * set to that value, which meets the default target, and a change event is always sent.
	 */
	private void updateInstalledBinaries()
	{
		ArrayList<QuestTask> progressedTasks = new ArrayList<QuestTask>();
		ArrayList<QuestTask> installBinaryTasks = this.incompleteTasksForType(QuestTaskType.InstallBinary);

		for(QuestTask task : installBinaryTasks){
			
			if((this.installedBinaries != null) && this.installedBinaries.contains(task.value)){
				if(this.setProgress(task.value, task, true, SendQuestTaskChangeEvent.AlwaysSendQT)){
					progressedTasks.add(task);
				}
			}
		}
		
		this.postNotificationWithProgressedQuestTasks(progressedTasks);
	}

	/**
	 * Asks the API only while some incomplete InstallBinary task exists. The reply comes back
	 * through apiCalledWithResult.
	 */
	public void getInstalledBinaryList()
	{
		ArrayList<QuestTask> installBinaryTasks = this.incompleteTasksForType(QuestTaskType.InstallBinary);
		if ((installBinaryTasks != null) && (installBinaryTasks.size() > 0)) {
			StormApi.instance().getInstalledBinaryList(this);
		}
	}
	
	private void didReceiveInstalledBinaryList(StormHashMap info)
	{
		this.installedBinaries = (List<Integer>) info.getArray("ids");
		this.updateInstalledBinaries();
	}

	/**
	 * Runs the completion check for each current, unexpired, started quest that has a task of this
	 * type, whether or not that task is complete. A quest with several such tasks is checked once
	 * per task.
	 */
	public void tryToCompleteQuestsOfType(QuestTaskType type){

		ArrayList<QuestTask> tasks = this.allTasksForType(type);
		if(!tasks.isEmpty()){
			for(QuestTask task : tasks){
				if (task.quest() != null && !task.quest().isExpired()) {
					// Check if this quest is started
					String questIdString = Integer.toString(task.questId);
					StormHashMap questProgress = this.questProgressMap.getDictionary(questIdString);
					if(questProgress != null){
						this.tryToCompleteQuest(task.quest());
					}
				}
			}
		}
	}
	public void updateGiftQuests()
	{
		this.tryToCompleteQuestsOfType(QuestTaskType.GiftSend);
	}

	public void updateUserNameQuests()
	{
		this.tryToCompleteQuestsOfType(QuestTaskType.UserHaveName);
	}

	public void updateS8IdQuests()
	{
		this.tryToCompleteQuestsOfType(QuestTaskType.UserHaveS8Id);
	}

	/**
	 * Adds value to each incomplete task of the type whose criteria accept the mission id.
	 * startMission and finishMission pass 1.
	 */
	public void incrementTasksOfType(QuestTaskType taskType, int missionId, int value)
	{
		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
		
		for(QuestTask task : this.incompleteTasksForType(taskType))
		{
			if(task.criteriaMatchesMissionId(missionId))
			{
				if(this.incrementProgress(value, task)){
					progressedQuestTasks.add(task);
				}
			}
		}
		
		this.postNotificationWithProgressedQuestTasks(progressedQuestTasks);
	}

	public void startMission(int missionId) 
	{
		this.incrementTasksOfType(QuestTaskType.MissionStart, missionId, 1);
	}

	public void finishMission(int missionId) 
	{
		this.incrementTasksOfType(QuestTaskType.MissionFinish, missionId, 1);
	}

	public HashSet<Quest> currentQuestsWithCustomType(Quest.CustomType type) {
		HashSet<Quest> matchingQuests = new HashSet<Quest>();
		
		for (Quest quest : this.currentQuests) {
			if (quest.customType == type) {
				matchingQuests.add(quest);
			}
		}
		
		return matchingQuests;
	}

	public HashSet<Quest> completedQuestsWithCustomType(Quest.CustomType type) {
		HashSet<Quest> matchingQuests = new HashSet<Quest>();
		
		for (Quest quest : this.completedQuests) {
			if (quest.customType == type) {
				matchingQuests.add(quest);
			}
		}
		
		return matchingQuests;
	}

	/**
	 * Keyed by quest id string. If a quest is in both sets, the completed entry is written second
	 * and is the one kept.
	 */
	public StormHashMap allQuestsWithCustomType(Quest.CustomType type) {
		HashSet<Quest> _currentQuests = this.currentQuestsWithCustomType(type);
		HashSet<Quest> _completedQuests = this.completedQuestsWithCustomType(type);
		StormHashMap allQuestsDictionary = new StormHashMap();
		for (Quest quest : _currentQuests) {
			allQuestsDictionary.put(String.valueOf(quest.questId), quest);
		}
		for (Quest quest : _completedQuests) {
			allQuestsDictionary.put(String.valueOf(quest.questId), quest);
		}
		return allQuestsDictionary;
	}

	/**
	 * The assistant is told only when a quest is set; clearing to null notifies nobody.
	 */
	public void setActiveGuidedQuest(Quest newActiveGuidedQuest) 
	{
		Quest oldActiveGuidedQuest = this.activeGuidedQuest;
		
		this.activeGuidedQuest = newActiveGuidedQuest;
		if (this.assistant != null && this.activeGuidedQuest != null) {
			this.assistant.startGuidedQuest(this.activeGuidedQuest);
		}
	}

	public Quest activeGuidedQuest()
	{
		return this.activeGuidedQuest;
	}

	/**
	 * The category index comes from the first criterion, defaulting to 0, and picks a rating that
	 * is truncated to int. An index past the list's end gives 0. With ratings [3.7, 4.2] and
	 * category 1, progress becomes 4. Progress is set absolutely, starting the quest, and no
	 * change event is sent.
	 */
	public void updateBoardRating(List<Float> ratings) {
		ArrayList<QuestTask> ratingTasks = this.incompleteTasksForType(QuestTaskType.StatRating);
		
		for (QuestTask task : ratingTasks) {
			int category = 0;
			
			if ((task != null) && (task.criteria != null) && (task.criteria.size() > 0)) {
				StormHashMap criterion = (StormHashMap) task.criteria.get(0);
				if (criterion != null) {
					category = criterion.getInt("category");
				}
			}
			
			int rating = 0;
			if (category < ratings.size()) {
				rating = ratings.get(category).intValue();
			}
			
			this.setProgress(rating, task, true, SendQuestTaskChangeEvent.NeverSendQT);
		}
	}

	/**
	 * Uses all tasks of the type, complete ones included, so progress follows the current cash up
	 * or down. Cash is narrowed to int.
	 */
	public void updateUserHaveCash() {
		GameContext gc = GameContext.instance();
		int myCash = (int) gc.userInfo.getCash();
		ArrayList<QuestTask> cashTasks = this.allTasksForType(QuestTaskType.UserHaveCash);
		for (QuestTask task : cashTasks) {
			boolean updated = this.setProgress(myCash, task, true, SendQuestTaskChangeEvent.SendQTOnTaskCompletion);
		}
	}

	public void updateUserHaveXp() 
	{
		// Nothing is written while experience is 0 or less. The assistant must be installed.
		int experience = this.assistant.experience();
		
		if (experience > 0) {
			ArrayList<QuestTask> xpTasks = this.allTasksForType(QuestTaskType.UserHaveXP);
			for (QuestTask task : xpTasks) {
				boolean updated = this.setProgress(experience, task, true, SendQuestTaskChangeEvent.SendQTOnTaskCompletion);
			}
		}
	}
	
	/**
	 * The assistant's map is keyed by task type numbers as strings. Each value is a map with
	 * "progress", "startQuest" and "sendQuestTaskEvent", a SendQuestTaskChangeEvent number. The
	 * same total goes to every incomplete task of that type; it is written only when it differs
	 * and announced only when it rose. Keys must be numeric, because Integer.parseInt throws
	 * otherwise.
	 */
	public void updateGameSpecificProgress() 
	{
		StormHashMap progresses = null;

		if(this.assistant != null){
			progresses = this.assistant.getAppSpecificProgress();
		}
		
		if( (progresses == null) || (progresses.size() <= 0)){
			return;
		}
		
		ArrayList<QuestTask> progressTasks = new ArrayList<QuestTask>();
		for(String taskType : progresses.keySet()){
			QuestTaskType type = QuestTaskType.valueOf(Integer.parseInt(taskType));
			StormHashMap dict = progresses.getDictionary(taskType);
			ArrayList<QuestTask> tasks = this.incompleteTasksForType(type);
			
			if(tasks != null){
				
				for (QuestTask task : tasks) {
					int oldProgress = this.progressForTask(task);
					int totalCount = dict.getInt("progress");
					
					if(totalCount != oldProgress){
						boolean updated = this.setProgress(totalCount, task, dict.getBoolean("startQuest"), SendQuestTaskChangeEvent.valueOf(dict.getInt("sendQuestTaskEvent")));
						if(updated && (totalCount > oldProgress) && (progressTasks.contains(task) == false)){
							progressTasks.add(task);
						}
					}
				}
			}
		}
		
		this.postNotificationWithProgressedQuestTasks(progressTasks);
	}
	
	/**
	 * Same as the two-argument form, but the caller chooses whether to start the quest and which
	 * event mode to use.
	 */
	private boolean incrementProgress(int delta, QuestTask task, boolean startQuest, SendQuestTaskChangeEvent sendQuestTaskEvent){
		int currentProgress = this.progressForTask(task);
		int newProgress = delta + currentProgress;
		return this.setProgress(newProgress, task, startQuest, sendQuestTaskEvent);
	}

	/**
	 * A null item matches every incomplete task of the type; otherwise the assistant judges the
	 * task's criteria. It posts the tasks actually written and returns them.
	 */
	ArrayList<QuestTask> incrementTasksOfTypeWithItem(QuestTaskType taskType, ItemBase item, int value, boolean startQuest, SendQuestTaskChangeEvent sendQuestTaskEvent){
		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
		for(QuestTask task : this.incompleteTasksForType(taskType)){
			if((item == null) || this.assistant.criteriaMatchesItem(item, task.criteria)){
				if(this.incrementProgress(value, task, startQuest, sendQuestTaskEvent)){
					progressedQuestTasks.add(task);
				}
			}
		}
		this.postNotificationWithProgressedQuestTasks(progressedQuestTasks);
		return progressedQuestTasks;
	}

	ArrayList<QuestTask> incrementTasksOfTypeWithRating(QuestTaskType taskType, String criterionName, int criterionRating, int value, boolean startQuest, SendQuestTaskChangeEvent sendQuestTaskEvent)
	{
		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
		for (QuestTask task : this.incompleteTasksForType(taskType)) {
			// Matching is the task's own name-and-rating test, the same one updateHavePuzzleRating
			// uses to count rated puzzles.
			if (task.criteriaMatchesNameWithRating(criterionName, criterionRating)) {
				if (this.incrementProgress(value, task, startQuest, sendQuestTaskEvent)) {
					progressedQuestTasks.add(task);
				}
			}
		}
		this.postNotificationWithProgressedQuestTasks(progressedQuestTasks);
		return progressedQuestTasks;
	}
	
	ArrayList<QuestTask> incrementTasksOfTypeWithExact(QuestTaskType taskType, String criterionName, int criterionExact, int delta, boolean startQuest, SendQuestTaskChangeEvent sendQuestTaskEvent) 
	{
		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
		for (QuestTask task : this.incompleteTasksForType(taskType)) {
			// Matching uses the task's exact-value test against the criterion name, as opposed to
			// the rating test above.
			if (task.criteriaMatchesNameWithExact(criterionName, criterionExact)) {
				if (this.incrementProgress(delta, task, startQuest, sendQuestTaskEvent)) {
					progressedQuestTasks.add(task);
				}
			}
		}
		this.postNotificationWithProgressedQuestTasks(progressedQuestTasks);
		return progressedQuestTasks;
	}
	
	public void gainItem(ItemBase item) 
	{
		this.incrementTasksOfTypeWithItem(QuestTaskType.ItemGain, item, 1, true, SendQuestTaskChangeEvent.NeverSendQT);
	}

	public void completePuzzleWithRating(int rating, String name){
		this.incrementTasksOfTypeWithRating(QuestTaskType.PuzzleCompleteWithRating, name, rating, 1, true, SendQuestTaskChangeEvent.NeverSendQT);
	}

	public void completeMoveWithScore(int score, String name){
		this.incrementTasksOfTypeWithRating(QuestTaskType.PuzzleHighScoreForMove, name, score, 1, true, SendQuestTaskChangeEvent.AlwaysSendQT);
	}

	public void reachChain(int chain, String name){
		this.incrementTasksOfTypeWithExact(QuestTaskType.PuzzleChainLevelReached, name, chain, 1, true, SendQuestTaskChangeEvent.AlwaysSendQT);
	}
	
	// StormApiRequestDelegate:
	@Override
	public void apiCalledWithResult(StormHashMap info) {
		// Every API reply delivered here is read as the installed-binary list, the only request
		// this class issues.
		this.didReceiveInstalledBinaryList(info);
	}
}
