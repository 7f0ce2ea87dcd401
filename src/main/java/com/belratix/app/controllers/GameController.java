/*
 * Runs the game as a single shared controller that sets up the 3D camera and sky gradient when it
 * is first created, moves the player between the home and game screens, and turns request and
 * server errors into connection-error dialogs. On login it registers itself with the QuestManager
 * as its assistant, lets the base class process the response, then rebuilds the item map from
 * GameContext. Level starts are queued as change events in GameContext. The quest-assistant
 * methods answer from the user data in GameContext.instance().
 */
package com.belratix.app.controllers;

import com.belratix.app.activity.HomeActivity;
import com.belratix.app.model.BubbleItem;
import com.belratix.app.model.BubbleLeaderboard;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Island;
import com.belratix.app.model.IslandProgress;
import com.belratix.app.model.WorldMap;
import com.belratix.app.utilities.GameUtils;
import com.belratix.app.views.GameHeaderView;
import com.belratix.base.ConfigManager;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.casual.controllers.AppBase;
import com.belratix.casual.controllers.GameControllerBase;
import com.belratix.casual.controllers.InputHandling.GameInputHandler;
import com.belratix.casual.models.ChangeEvent;
import com.belratix.casual.models.ItemBase;
import com.belratix.casual.models.Quest;
import com.belratix.casual.models.QuestManager;
import com.belratix.casual.models.QuestTaskType;
import com.belratix.dolphin.drive.Camera;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveScene;
import com.belratix.dolphin.drive.TextureManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GameController extends GameControllerBase implements QuestManager.QuestManagerAssistant {

	private static GameController instance;
	
	/**
	 * Replaced as a whole by didReceiveInstalledBinaryList with the result's "ids" array.
	 */
	public List<?> installedBinaries = new ArrayList<Object>();
	private double lastGameStateUpdateTime;
	public GameHeaderView.GameHeaderViewRefreshDelegate gameHeaderViewRefreshDelegate;
	
	/**
	 * Lazily creates the single controller on the first call; later calls return the same object.
	 */
	public static GameController instance() {
		if (instance == null) {
			instance = new GameController();
		}
		return instance;
	}
	
	protected GameController() {
		super();
        
        // Touches the engine singleton first so that currentScene() below has a scene to return.
        DriveEngine.instance();
		
		DriveScene mainScene = DriveEngine.currentScene();
		Camera mainCamera = mainScene.camera();
		mainCamera.cameraType = Camera.CameraType.Camera3d;
		mainCamera.setNearPlane(1);
		mainCamera.setFarPlane(100);
		
		// Places the camera on the y axis above the origin, looking straight down at it, and
		// points the animation target at the same spot so the camera starts at rest.
		mainCamera.setPosition(0, 765, 0);
		mainCamera.setTarget(0, 0, 0);
		mainCamera.setAnimateToPosition(mainCamera.target);

        //8ee0f6
		mainScene.setTopGradientColor(142, 224, 246, 255);
        //b8e9f9
		mainScene.setBottomGradientColor(184, 233, 249, 255);
	}

	public boolean hasAppLoaded()
	{
		return AppBase.hasLoaded;
	}
	
	@Override
	public boolean checkpointWasReached(boolean forceProceedToGame)
	{
		return false;
	}

	@Override
	public void hideConnectionError() {
		// Does nothing until the app has loaded.
		if(hasAppLoaded()) {
			ViewUtil.setProcessing(false);
			// Looks up the progress entry for island 1; the player returns home only if that entry
			// exists and at least one of its levels has been completed (maxLevelCompleted > -1).
			IslandProgress vcmTutorialIsland = (IslandProgress) GameContext.instance().userInfo.userData.islandProgress.get(Island.islandKey(1));
			if (vcmTutorialIsland != null && vcmTutorialIsland.maxLevelCompleted > -1){
				AppBase.jumpToPage("HomeActivity", 0, 0, 0);
			}
			
			// The background activity must be a HomeActivity, or this cast throws.
			HomeActivity homeActivity = (HomeActivity) CallCenter.getBackgroundActivity();
			homeActivity.skipCheckpoint = false;
		}
	}

	
	@Override
	public void updateGameState(double playTime) {
		// Runs the base update first, then refreshes the header, then drains queued input for this
		// frame.
		super.updateGameState(playTime);
		 
		if (gameHeaderViewRefreshDelegate != null) {
			gameHeaderViewRefreshDelegate.refreshHeader();
		}
		GameInputHandler.instance().processInputQueue();
	}
	
	@Override
	public boolean isLoginRequired() {
		return ConfigManager.instance().boolValue("CASUAL_LOGIN_REQUIRED");
	}
	

	public void goToGame() {

		AppBase.jumpToPage("GameActivity", 0, 0, 0);  
		// The flag is set after the jump is requested; the home screen is hidden only when it has
		// no title screen view.
		HomeActivity.instance().jumpingHomeToGameActivity = true;
		if(HomeActivity.instance().titleScreenView == null) {
			HomeActivity.instance().hide(true);
		}

	}
	
	public void goToLobby() {
		
		// Only acts when the player is outside the home screen, so repeated calls from home have
		// no effect.
		if(!(AppBase.instance().currentActivity() instanceof HomeActivity)) {
			CallCenter.getGameActivity().hide(true);
			CallCenter.getGameActivity().didJumpOutOfPage();
			AppBase.jumpToPage("HomeActivity", 0, 0, 0);
			// Forces texture collection after leaving the game screen.
			TextureManager.instance.forceGarbageCollect();
		}
	}

	@Override
	public void connectionErrorWillShow() {
		GameUtils.playErrorSound();
	}
	
	@Override
	public void willReceiveResult(StormHashMap result) {
		super.willReceiveResult(result);
		
		Integer requestErrorCode = result.getInt("requestErrorCode");
		
		// A nonzero request code always shows a connection error, for example "Request Error
		// -1999"; -1999 also shows the mandatory notices first.
		if (requestErrorCode != 0) {	
			if (requestErrorCode == -1999) {
				//app version update error: display the mandatory notices.
				AppBase.instance().displayMandatoryNotices();
			}
			AppBase.instance().showConnectionError("Request Error " + requestErrorCode.toString());
			
		}
		else {
			String serverErrorCode = result.getString("serverErrorCode");
			// With no request error, only the "sessionTimeOut" server code produces a dialog;
			// other server codes are ignored here.
			if (serverErrorCode.equals("sessionTimeOut")) {
				AppBase.instance().showConnectionError("Server Error " + serverErrorCode);
			}
		}
	}

	@Override
	public ArrayList<Object> texturesToPreload() {
		ArrayList<Object> texturesArray = new ArrayList<Object>();
		texturesArray.add("itemLoading.s8i");
		return texturesArray;
	}
	
	protected void handleFacebookConnectFields(StormHashMap callResults) {
	}
	
	protected String facebookConnectFields() {
		return null;
	}

	protected void facebookLoginStateChanged() {
	}

	protected void delayedTimedOutLogin() {
		// Login is skipped while change events are still queued in GameContext.
		if(!GameContext.instance().hasChangeEvents()) {
			AppBase.instance().login();
		}
	}

	/**
	 * Records the login time, then defers the actual login to delayedTimedOutLogin through a
	 * game-loop timer (arguments 5, 0, true), and always reports true.
	 */
	protected boolean performTimedOutLogin()
	{
		GameContext.instance().updateLoginTime();

		GameLoopTimerSelector gameLoopTimerSelector = GameLoopTimerSelector.timerSelector("GameController.delayedTimedOutLogin()",
				new Runnable() {
					@Override
					public void run() {
						delayedTimedOutLogin();						
					}
				},
				5, 0, true);
		
		addGameLoopTimerSelector(gameLoopTimerSelector, true);
		return true;
	}
	
	protected void setupItemMap() {

		// Clears first so that items missing from the new GameContext contents do not stay in the
		// map.
		if (!itemMap.isEmpty()) {
			itemMap.clear();
		}

		Iterator<?> iterator = GameContext.instance().items.values().iterator();

		while (iterator.hasNext()) {
			ItemBase item = (ItemBase) iterator.next();		
			Integer itemKey = item.id;
			// Keys each item by its id; every GameContext item value must be an ItemBase or the
			// cast throws.
			itemMap.put(itemKey, (ItemBase) item);		
		}
	}
	
	@Override
	public void  processLoginResponse(StormHashMap result) {

		// The assistant is installed before the base login handling runs, and the item map is
		// rebuilt only after it.
		QuestManager.instance().installAssistant(this);

		AppBase.dialogPending = true;
		super.processLoginResponse(result);
		
		setupItemMap();
	}

	protected void getLeaderboard()
	{
	}
	
	protected void didReceiveLeaderboard(StormHashMap result)
	{
		BubbleLeaderboard leaderboard = (BubbleLeaderboard)GameContext.instance().leaderboard;
	}

	public int calculatedLevel() {

		return GameContext.instance().userInfo.userData.furthestIslandNumber();
	
	}

	/**
	 * preGamePowerUps must not be null; an empty list sends an event with no items. For example,
	 * island 2, level 5 and power-ups with ids 7 and 9 give items [7, 9], timestamped with
	 * GameContext's now().
	 */
	public void startLevel(int islandNumber, int levelNumber, List<BubbleItem> preGamePowerUps) {

		ChangeEvent.StartLevelChangeEvent startEvent = new ChangeEvent.StartLevelChangeEvent();
		startEvent.time = GameContext.instance().now();
		startEvent.islandNumber = islandNumber;
		startEvent.levelNumber = levelNumber;
		startEvent.items = new ArrayList<>();

		for (BubbleItem i : preGamePowerUps) {
			startEvent.items.add(i.id);
		}

		GameContext.instance().addChangeEvent(startEvent);
	}
	
	public boolean isOfflinePlayAllowed() {
		return hasAppLoaded();
	}
    
    protected void updateInstalledBinaryList() {
	}
    
    protected void didReceiveInstalledBinaryList(StormHashMap result) {
        installedBinaries = result.getArray("ids");
        WorldMap.instance().refreshPromotionAdBillboardModel();
    }
    
    @Override
    public void postUpdateGameData(StormHashMap gameData)
    {
		gameData.get("ads");
        
        super.postUpdateGameData(gameData);
    }

	@Override
	protected void screenIsOn() {
		// Resumes if the game was not stopped, or if it was stopped but the home screen is active;
		// a stopped game with an inactive home screen stays stopped.
		if (isGameStopped==false || HomeActivity.instance().isActive()) {
			isGameStopped = false;
			gameDidResume();
		}
	}

	/**
	 * True only when both Android product maps are non-null and non-empty, the user level is at
	 * least minimumLevelForIAP and the store supports in-app purchases. For example, level 3
	 * against a minimum of 5 gives false.
	 */
	public static boolean readyForIAP() {
        StormHashMap androidGoldProducts = GameContext.instance().appConstants.androidStoreProducts;
        StormHashMap androidGemProducts = GameContext.instance().appConstants.androidStoreGemProducts;
        
		return (!(androidGoldProducts == null || androidGoldProducts.size() <= 0) && !(androidGemProducts == null || androidGemProducts.size() <= 0) && (GameContext.instance().userInfo.getLevel() >= GameContext.instance().appConstants.minimumLevelForIAP) && StoreManager.instance().isIAPSupported());
	}
	
	@Override
	public void mainDialogButtonClicked() {
		// Returns to the lobby before the base dialog handling runs.
		this.goToLobby();
		super.mainDialogButtonClicked();
	}
	// MARK: -
	// MARK: QuestManager Assistant delegate methods
	//
	// -----------------------------------
	
	@Override
	public void questCompleted( Quest quest) {
	}
	
	@Override
	public int userStatOffense()
	{
		// No offense stats
		return 0;
	}
	
	@Override
	public int userStatDefense()
	{
		// No defense stats
		return 0;
	}
	
	@Override
	public void startGuidedQuest( Quest quest) {
		
	}
	
	@Override
	public boolean isArenaFightQuest(Quest quest) {
		return false;
	}
	
	@Override
	public StormHashMap puzzleRatingsByName()
	{
		return GameContext.instance().userInfo.userData.puzzleRatingsByName();
	}
	
	@Override
	public StormHashMap puzzleRatingsByRegion()
	{
		return GameContext.instance().userInfo.userData.puzzleRatingsByRegion();
	}

	
	@Override
	public int experience() {
		// Quest experience is measured as the user's star count.
		return GameContext.instance().userInfo.userData.userStars();
	}
	
	@Override
	public boolean criteriaMatchesItem(ItemBase itemBase, List<StormHashMap> criterias) {
			
		// itemBase must be a BubbleItem or the cast throws.
		BubbleItem item = (BubbleItem)itemBase;
		boolean result = false;
		// Returns true on the first criterion that matches, either by item id or by category; an
		// empty list gives false.
		for (StormHashMap criteria : criterias) {
					
			if (criteria.get("itemId") != null) {
				Integer itemId = criteria.getInt("itemId");
				ItemBase compareItem = ItemBase.loadById(itemId);
				if (compareItem != null && item.id == compareItem.id) {
					result = true;
					break;
				}
			}
			
			// Only positive categories are compared, against the ordinal of the item's bonus type;
			// for example, category 2 matches an item whose bonusType ordinal is 2.
			if (criteria.getInt("category") > 0) {
				int category = criteria.getInt("category");
				if (item.bonusType.ordinal() == category) {
					result = true;
					break;
				}
			}
		}
		
		return result;
		
	}
		
	public int valueForStat(String statName){
		// Returns 0 when the user has no stats map.
		if(GameContext.instance().userInfo.userData.userStats != null) {
			return GameContext.instance().userInfo.userData.userStats.getInt(statName);
		}
		return 0;
	}

			
	@Override
	public StormHashMap getAppSpecificProgress() {
		
		StormHashMap progress = new StormHashMap();
		QuestTaskType taskTypes[] = {
			QuestTaskType.BubbleTotalDroppedBubbles,
			QuestTaskType.BubbleTotalPoppedBubbles,
			QuestTaskType.BubbleTotalGoalsSaved
		};

		int bubblesDroppedCount = valueForStat("totalDropped");
		int bubblesPoppedCount = valueForStat("totalPopped");
		int babiesSavedCount = valueForStat("babiesSaved");
		
		Integer taskProgress[] = {bubblesDroppedCount,bubblesPoppedCount,babiesSavedCount};
		
		// The three arrays are paired by index, so the loop bound of 3 must stay in step with
		// taskTypes and taskProgress. Each entry is keyed by the task type's value() as a string
		// and carries its progress, a start flag of 1 and the send-on-completion setting.
		for (int i = 0;i < 3; i++){
			StormHashMap questInfo = new StormHashMap();
			questInfo.put("progress", taskProgress[i]);
			questInfo.put("startQuest", 1);
			questInfo.put("sendQuestTaskEvent", (Integer)QuestManager.SendQuestTaskChangeEvent.valueOf(QuestManager.SendQuestTaskChangeEvent.SendQTOnTaskCompletion));
			progress.put(String.valueOf(taskTypes[i].value()), questInfo);
		}
		return progress;
	}

	
/* END QuestManagerAssistant delegate methods */
}
