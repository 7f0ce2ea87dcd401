/*
 * Shared game controller logic: it sets up the drive scene camera on construction, runs per-frame
 * work in updateGameState(), and reacts to login and game-data updates. Each frame fires the timed
 * selectors registered with addGameLoopTimerSelector(); setupGameLoopTimer() adds two that call
 * AppBase.saveFarmStateToServer() and updateFramePerSec(). Game actions are recorded with
 * trackKey() as change events in GameContext, which gate the save path. After new game data is
 * merged, postUpdateGameData() refreshes dependent state and notifies the delegates registered for
 * each data name present in the update; several hooks are empty here.
 */
package com.belratix.casual.controllers;

import android.view.View;

import com.belratix.app.AppConfig;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.HomeActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.controllers.MusicController;
import com.belratix.base.controllers.RootGameController;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.StoreManager;
import com.belratix.casual.StormApi;
import com.belratix.casual.models.ChangeEvent;
import com.belratix.casual.models.FpsTracker;
import com.belratix.casual.models.ItemBase;
import com.belratix.casual.models.QuestManager;
import com.belratix.casual.models.UserInfo;
import com.belratix.casual.views.GLView;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveScene;
import com.belratix.dolphin.motionLib.MotionSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GameControllerBase extends RootGameController {
    private double lastPromotionClickTime;
	private long reportTimeForMemUsage = 0;
	private static final long REPORT_CYCLE_FOR_MEM_USAGE = 3000;
	private long updates = 0;
	private long reportTime = 0;
	private static final long REPORT_CYCLE = 60000;//one minute
	public int currentScore;

    public Map<Integer, ItemBase> itemMap = new HashMap<Integer,ItemBase>();
    public long totalUpdates;

    public float currentZoomMinRatio;
    public float currentZoomMaxModifier;

	protected GameControllerBase()
    {
		// The scene singleton becomes the engine's current scene before its zoom limits and camera
		// are set, since the following calls go through DriveEngine.currentScene.
		DriveEngine.currentScene = DriveScene.instance();

		currentZoomMinRatio = 0.255f;
		currentZoomMaxModifier = 3.0f;

		DriveEngine.currentScene.setZoomMinByRatio(currentZoomMinRatio);
		DriveEngine.currentScene.camera().setMinBoundsModifier(currentZoomMaxModifier);
		DriveEngine.currentScene.camera().setZoom(300);

		// The only assignment of this map; register, unregister and postUpdateGameData rely on it
		// being non-null.
		postGameDataUpdateDelegates = new HashMap<String, List<PostGameDataUpdateDelegate>>();
    }

	public void processLoginResponse(StormHashMap callResult)
    {
		//process quest manager
		QuestManager qm = QuestManager.instance();
		// Quest state is cleared and restarted on every login response, when a QuestManager
		// exists.
		if (qm != null){
			qm.clear();
			qm.start();
			qm.getInstalledBinaryList();
		}

		// Two-step gate on the inherited dialogPending flag: if it is already set, the notice pass
		// runs now; otherwise it is only set here and this call shows nothing.
		if (AppBase.dialogPending){
			AppBase.instance().showDialogOnLogin();
		}else
			AppBase.dialogPending = true;
		// Adds the four activity names on every login response.
		AppConfig.activitiesThatClearDrawables.add("HomeActivity");
		AppConfig.activitiesThatClearDrawables.add("PayTableActivity");
		AppConfig.activitiesThatClearDrawables.add("GameActivity");
		AppConfig.activitiesThatClearDrawables.add("SettingActivity");
    }

    public void processUserInput()
    {
	}

    public void endGameWithScore(int score)
    {
		StormApi.instance().sendUserInfo();
    }

    public void trackKey(String key, int value)
    {
		// Stores the number as its decimal string, e.g. 42 as "42".
		trackKey(key, String.valueOf(value));
    }

    public void trackKey(String key, String value)
    {
    	// Timestamped with the game clock, not the device clock, and queued in GameContext; queued
    	// change events are what let AppBase.saveFarmStateToServer() call applyChanges().
    	ChangeEvent.TrackerChangeEvent event = new ChangeEvent.TrackerChangeEvent();
		event.time = GameContext.instance().now();
		event.key = key;
		event.value = value;
		GameContext.instance().addChangeEvent(event);
    }

    public int currentScore()
    {
    	return 0;
    }

    public boolean isLoginRequired() {
    	return false;
    }

    public void drawView(View sender, double elapsed)
    {
    }

    @Override
    public void updateGameState(double elapsed) {
        // Base state first, then music, the timed selectors and motion billboards, in that order
        // each frame.
        super.updateGameState(elapsed);

    	++totalUpdates;

		MusicController.instance().handleFrame(elapsed);

		// Firing and removal are two passes under the same lock: valid selectors fire by index,
		// then the iterator pass removes those no longer valid, including any invalidated during
		// this frame's firing.
		synchronized (timedSelectors) {
			for (int i = 0; i < timedSelectors.size(); i++) {
				GameLoopTimerSelector timerSelector = timedSelectors.get(i);
				if (timerSelector != null && timerSelector.isValid) {
					timerSelector.fireIfReady();
				}
			}
			for (Iterator<GameLoopTimerSelector> iterator = timedSelectors.iterator(); iterator
					.hasNext();) {
				GameLoopTimerSelector timerSelector = iterator.next();
				if (!timerSelector.isValid) {
					iterator.remove();
				}
			}
		}
		
		MotionSystem.instance.updateMotionBillboardDelegates();
    }

    public void updateFramePerSec()
    {
        // Only GameActivity and HomeActivity hold a GLView here; on any other screen no sample is
        // taken.
        S8ActivityBase currentActivity = AppBase.instance().currentActivity();
        GLView glview = null;
        if(currentActivity instanceof GameActivity)
        {
            glview = ((GameActivity)currentActivity).glview;
        }
        else if(currentActivity instanceof HomeActivity)
        {
            glview = ((HomeActivity)currentActivity).glview;
        }
        if (glview != null)
        {
            float frameRate = glview.getCurrentFrameRate();
            FpsTracker.instance.addSample(frameRate);
        }
    }

    @Override
    public void setupGameLoopTimer() {
		super.setupGameLoopTimer();
        // Added on top of the base selectors: one saves queued changes through AppBase, the other
        // samples the frame rate; both fire from updateGameState().
        addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("App.saveFarmStateToServer()", new Runnable() {
            @Override
            public void run()
            {
                AppBase.instance().saveFarmStateToServer();
            }}, 0, 3.0, true));

		addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("GameController.updateFramePerSec()", new Runnable() {
            @Override
            public void run()
            {
                GameController.instance().updateFramePerSec();
            }
        }, 0, 1.0, true));

	}

    public ArrayList<Object> texturesToPreload()
    {
    	return null;
    }

    public static boolean readyForIAP()
    {
    	// Purchases require both a ready store and a user at or above the configured minimum
    	// level.
    	return (StoreManager.instance().readyForTransaction() &&
    			GameContext.instance().userInfo.getLevel() >= GameContext.instance().appConstants.minimumLevelForIAP);
    }
    public void tryingToReconnect()
    {
    }

    public void willReceiveResult(StormHashMap callResult)
	{
    }

    public void didReceiveResult(StormHashMap callResult)
	{
    }

    public boolean checkpointWasReached(boolean includeInventoryChanges)
	{
		boolean rtnVal = false;
		return rtnVal;
	}

    public void hideConnectionError()
	{
    }

    public void connectionErrorWillShow()
	{
    }

    public void loadGame()
    {
    	// Starts the inherited timer; AppBase calls this on the first successful login.
    	timer.start();
    }

    public void handleSaveFarmStateResponse(StormHashMap result)
    {

    }

    public boolean needsPromotionAd()
    {
    	//this is to check if we should pop up a new promotion ad or not
        double now = GameContext.instance().nowAsDouble();
        // lastPromotionClickTime starts at 0, so the first check passes once now exceeds the
        // interval. E.g. interval 600, last click at 1000: now 1500 gives 500, not above 600, so
        // false; now 1700 gives true.
        if (now - lastPromotionClickTime > GameContext.instance().appConstants.crossPromoteInterval)
            return true;
        else
            return false;

    }

    public void sawPromotionAd()
    {
     // Restarts the interval checked by needsPromotionAd().
     lastPromotionClickTime = GameContext.instance().nowAsDouble();
    }

    /**
     * Delegates per game data key, in registration order; filled by
     * registerPostGameDataUpdateDelegate() and read by postUpdateGameData().
     */
    private Map<String, List<PostGameDataUpdateDelegate>> postGameDataUpdateDelegates;
    public void registerPostGameDataUpdateDelegate(String gameDataName, PostGameDataUpdateDelegate updateDelegate)
	{
        List<PostGameDataUpdateDelegate> delegates = postGameDataUpdateDelegates.get(gameDataName);
        if (delegates != null)
		{
            // Check if there is one already
            for (PostGameDataUpdateDelegate d : delegates)
			{
                // Duplicates are found by identity, so the same object is not added twice under
                // one name.
                if (d == updateDelegate) return;
            }

            delegates.add(updateDelegate);
        }
		else
		{
            // The first delegate for a name creates its list.
            postGameDataUpdateDelegates.put(gameDataName, new ArrayList<PostGameDataUpdateDelegate>());
            delegates = postGameDataUpdateDelegates.get(gameDataName);
            delegates.add(updateDelegate);
        }
    }

    public void unregisterPostGameDataUpdateDelegate(String gameDataName, PostGameDataUpdateDelegate updateDelegate)
	{
        List<PostGameDataUpdateDelegate> delegates = postGameDataUpdateDelegates.get(gameDataName);
        // Unknown names are ignored; removal matches by equals().
        if (delegates != null) delegates.remove(updateDelegate);
    }

    public void postUpdateGameData(StormHashMap newGameData)
	{
        // Re-set the current experience on the userInfo
        UserInfo userInfo = GameContext.instance().userInfo;
        long newExp = userInfo.getExperience();
        userInfo.setExperience(newExp);
        // The game screen's button is refreshed only when the update carries availableGameApps and
        // a game activity exists.
        if (newGameData.get("availableGameApps") != null && CallCenter.getGameActivity() != null)
		{
            CallCenter.getGameActivity().refreshMisaVikButton();
        }

        this.postUpdateGameDataForced(newGameData);
        // Only names with a non-null value in newGameData are notified. E.g. delegates under
        // "items" and "quests" with an update holding only "items": just the items delegates run,
        // each receiving "items".
        for (String dataName : postGameDataUpdateDelegates.keySet())
		{
            if (newGameData.get(dataName) != null)
			{
                for (PostGameDataUpdateDelegate d : postGameDataUpdateDelegates.get(dataName))
				{
                    d.gameDataDidUpdate(dataName);
                }
            }
        }
    }

    public void postUpdateGameDataForced(StormHashMap newGameData)
	{
        //when game data updated need to check if there are any items being on sale
        if (GameContext.instance().androidMarketProductInfos != null
			&& GameContext.instance().androidMarketProductInfos.size() > 0
			&& newGameData.get("androidMarketProductInfos") != null)
		{
            // Reset first, then set again on the first discounted product: e.g. discounts 0, 0, 15
            // leave the flag true after the third product; all zeros leave it false.
            StoreManager.instance().setHasProductsOnSale(false);
            for (Iterator<ProductInfo> i = GameContext.instance().androidMarketProductInfos.iterator(); i.hasNext();)
			{
                ProductInfo product = i.next();
                if (product.discount != 0)
				{
                    StoreManager.instance().setHasProductsOnSale(true);
                    break;
                }
            }
        }
    }
}
