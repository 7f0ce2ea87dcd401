/*
 * Android application object that drives startup: it registers the game singletons, logs in
 * through StormApi, merges that login with an offline cache load, and shows queued notices and ads
 * afterwards. login() and populateCachedData() each set one of two flags, apiCallCompleted and the
 * inherited offlineCachePopulated. processLoginResponseIfReady() runs the login processing only
 * once both are set, whichever arrives last. A successful login registers for push messages, hands
 * the result to GameController, issues the first checkpoint and builds the home screen on the
 * first pass. Afterwards saveFarmStateToServer() sends queued change events, and
 * showDialogOnLogin() shows at most one ad or one notice per pass, retrying from a timer.
 */
package com.belratix.casual.controllers;

import android.content.SharedPreferences;
import android.os.Debug;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.belratix.app.R;
import com.belratix.app.activity.HomeActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.base.ConfigManager;
import com.belratix.base.MandatoryNotice;
import com.belratix.base.ModelObjectManager;
import com.belratix.base.RootAppBase;
import com.belratix.base.StormApiDelegate;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.promotion.model.PromotionAdDialog;
import com.belratix.base.promotion.view.PromotionAdDialogView;
import com.belratix.base.util.DownloadManager;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.casual.StormApi;
import com.belratix.casual.activity.HomeActivityBase;
import com.belratix.casual.activity.S8Activity;
import com.belratix.casual.models.GameContextBase;
import com.belratix.casual.models.UserInfo;
import com.belratix.casual.util.DialogManager;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveStar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class AppBase extends RootAppBase implements StormApiDelegate, GameContextBase.CacheDelegate{
    /**
     * Set in onCreate(); instance() and preferences() read it, so they are only usable after
     * onCreate() has run.
     */
    protected static AppBase instance = null;
    /**
     * SoundPool IDs filled in by loadSound(); they stay 0 until it runs.
     */
    public static int toolsSlideSound, menuSlideInSound, menuSlideOutSound, menuFlipOverSound;
    private static long timerStart = System.nanoTime();
    private static long timerLast = System.nanoTime();
    public static HashMap<DriveStar, String> currentDriveStars = new HashMap<>();
    public static HashMap<BillboardPrimitive, String> currentBillboards = new HashMap<>();

    public static AppBase instance()
    {
        return instance;
    }

    public S8Activity currentActivity;

    protected boolean canJump;

    protected boolean apiCallCompleted;
    protected boolean firstCheckpointApplied;
    protected boolean hasRequestedPushNotification;

    public boolean isRunningEagleView;

    @Override
    public void onCreate()
    {
        // Assigned before super.onCreate() so instance() already returns this object while the
        // base class starts up.
        instance = this;
        super.onCreate();

        // Publishes the two game singletons in ConfigManager under string keys.
        ConfigManager.instance().setValue("GameContext", GameContext.instance());
        ConfigManager.instance().setValue("GameController", GameController.instance());

        canJump = true;
        // Makes this object the StormApi delegate, so willReceiveResult and didReceiveResult below
        // receive API results and pass them on to GameController.
        StormApi.instance().delegate = this;
        // Inherited feature switches; BUBBLE_STORY being true makes receiveSaveFarmStateResponse
        // prune change events when some remain after a save.
        SLOT = true;
        BUBBLE_STORY = true;
    }

    @Override
	public boolean isBackgroundActivity(S8ActivityBase activity) {
		// Only the home screen counts as the background activity, matching
		// getBackgroundActivityClass().
		return activity instanceof HomeActivity;
	}

    @Override
	public Class<?> getBackgroundActivityClass() {
		return HomeActivity.class;
	}

    // Caching

    public boolean canCache() {
        return true;
    }

    public void loadCachedGameData()
    {
        // Registers as cache delegate before preloading so the preload's callbacks can reach this
        // object; doneLoadingFromCache() removes the registration again.
        GameContext.instance().addCacheDelegate(this);
        GameContext.instance().preloadData();
    }

    @Override
    protected void populateCachedData(JSONObject jsonCachedData)
    {
        // Turns the cached JSON into a StormHashMap; a null result takes the first branch below.
        ModelObjectManager modelObjectManager = new ModelObjectManager();
        StormHashMap cachedData = modelObjectManager.parseHashMap(jsonCachedData);
        // A missing cache, or one that does not parse, still counts as populated; otherwise the
        // login response would never be processed. Set on the UI thread like below, so a login
        // response that arrived first is processed now.
        if (cachedData == null)
        {
            this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    offlineCachePopulated = true;
                    processLoginResponseIfReady();
                }
            });
        }
        else
        {
            // The cache is merged into a throwaway GameContext rather than the live one; only its
            // systemDataVersion is copied over, as cachedSystemDataVersion, on the UI thread.
            final GameContext gcTmp = new GameContext();
            gcTmp.mergeChanges(cachedData);

            this.runOnUiThread(new Runnable()
            {
                protected GameContext cachedContext = gcTmp;
                @Override
                public void run()
                {
                    GameContext gc = GameContext.instance();
                    gc.cachedSystemDataVersion = cachedContext.systemDataVersion;
                    offlineCachePopulated = true;
                    processLoginResponseIfReady();
                }
            });

        }
    }

    public void doneLoadingFromCache()
    {
        // Ends the cache-delegate registration made in loadCachedGameData().
        GameContext.instance().removeCacheDelegate(this);
        RootAppBase.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            }
        }, true);
    }

    @Override
    public void login()
    {
        // Cleared so a repeated login waits for its own result before
        // processLoginResponseIfReady() proceeds.
        apiCallCompleted = false;
        StormApi stormApi = StormApi.instance();
        stormApi.login(this, new StormApiRequestDelegate(){
            @Override
            public void apiCalledWithResult(StormHashMap callResult)
            {
                completedLoginApiCall(callResult);
            }
        });
    }

    @Override
    public void playTapSound() {
       SoundEffect.play("tap");
    }

    public void completedLoginApiCall(StormHashMap callResult)
    {
        markTime("completedLogin()  start");
        // Clears the processing indicator first, whether or not the call succeeded.
        ViewUtil.setProcessing(false);

        GameContext gc = GameContext.instance();
        gc.updateLoginTime();

        apiCallCompleted = true;
        // Stored rather than processed directly, because the offline cache may not be populated
        // yet; processLoginResponseIfReady() picks it up from here or from the cache callback.
        loginCallResult = callResult;
        processLoginResponseIfReady();

        markTime("completedLogin()  end");
    }

    public void processLoginResponseIfReady()
    {
        // Both orders work: if the cache finishes first, that call returns without action and the
        // later login result triggers processing; if the login comes first, populateCachedData's
        // UI-thread runnable triggers it.
        if (apiCallCompleted && offlineCachePopulated)
        {
            processLoginResponse(loginCallResult);
            // Dropped after use so the stored result is not held or reused.
            loginCallResult = null;
        }
    }

    public void processLoginResponse(StormHashMap callResult)
    {
        markTime("processLoginResponse() start");

        // Nothing is shown when callSucceeded() is false; when it is true but the success field is
        // false, the connection error is raised.
        if (StormApi.callSucceeded(callResult))
        {
            if (!callResult.getBoolean("success"))
            {
                showConnectionError("Login Failed");
            }
            else
            {
                // Clears StormApi's cached response and marks the network as reachable, which
                // saveFarmStateToServer() requires before it sends anything.
                StormApi.instance().cachedJsonResponse = null;
                isNetworkAlive = true;

                String senderId = callResult.getString("c2dmSenderId");
                // An empty sender ID from the server falls back to a fixed sender.
                if (senderId.length() == 0)
                {
                    senderId = "push@sender.example";
                }

                String registrationId = C2DMBaseReceiver.registerC2DM(this, senderId);
                // Only a non-empty registration ID is sent to the server as the device token.
                if ((registrationId != null) && registrationId.length() > 0) {
                    StormApi.instance().setDeviceToken(registrationId, null);
                }

                GameController gc = GameController.instance();
                // GameController processes the result first; in GameControllerBase that restarts
                // the quest manager and may run the notice pass.
                gc.processLoginResponse(callResult);

                // isLoginRequired() is false in GameControllerBase, so there the success path
                // below is taken.
                if (gc.isLoginRequired() && !callResult.getBoolean("success"))
                {
                    showConnectionError("Login Failed");
                }
                else
                {
                    gc.hideConnectionError();
                    completeIntroSequence();

                    // Runs once per application instance: the first successful login issues a
                    // checkpoint and starts pending downloads, later logins skip it.
                    if (! firstCheckpointApplied)
                    {
                        StormApi.instance().checkpoint();
                        DownloadManager.instance().startPendingDownloads();
                        completeIntroSequence();
                        firstCheckpointApplied = true;
                    }

                    // The inherited hasLoaded flag guards the one-time game start: loadGame()
                    // starts the controller's timer, the game is marked resumed only if the home
                    // screen is already active, and the home screen is initialized last.
                    if (!hasLoaded)
                    {
                        hasLoaded = true;
                        markTime("homeactivitymake start");

                        HomeActivityBase homeActivity = S8Activity.instance(HomeActivityBase.class);
                                
                        GameController gameController = GameController.instance();
                        gameController.loadGame();                        

                        if (homeActivity.isActive())
                        {
                            gameController.gameResumed();
                        }
                        homeActivity.initialize();
                        markTime("homeactivitymake end");
                    }
                    markTime("processLoginResponse() end");
                    // Runs on every successful login, not only the first.
                    HomeActivity.instance().startBackgroundPrefetching();
                }
            }
        }
    }

    /**
     * Empty here; processLoginResponse calls it after every successful login.
     */
    public void completeIntroSequence()
    {

    }

    @Override
    public void loadedFromCache()
    {

    }

    public static SharedPreferences preferences()
    {
        // Reads the inherited preferences of the single application instance.
        return AppBase.instance().preferences;
    }

    @Override
    public boolean canPlaySound()
    {
        UserInfo userInfo = GameContext.instance().userInfo;

        // Effects stay silent until user info has loaded and whenever the user has them turned
        // off.
        return (userInfo != null && userInfo.isEffectsSoundEnabled());
    }

    @Override
    public void willReceiveResult(StormHashMap callResult)
    {
        // Both StormApi delegate callbacks pass straight through to GameController, where they are
        // empty in GameControllerBase.
        GameController.instance().willReceiveResult(callResult);
    }

    @Override
    public void didReceiveResult(StormHashMap callResult)
    {
        GameController.instance().didReceiveResult(callResult);
    }

    /**
     * Called on the update request (-1999) before its answer is merged; the notices it brings
     * are shown once it is, as the login's are.
     */
    public void displayMandatoryNotices()
    {
        // Posted to the UI thread because showDialogOnLogin() creates and shows views.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                showDialogOnLogin();
            }
        });
    }

    public boolean canUpdateGameData()
    {
        // True on a home-type screen, or at any time before the first successful login sets
        // hasLoaded.
        return ((instance().currentActivity() instanceof HomeActivityBase) || !hasLoaded);
    }

    public void saveFarmStateToServer()
    {
        // Nothing is sent until isNetworkAlive is set, as a successful login does.
        if (isNetworkAlive)
        {
            // syncTime is kept in whole seconds and updated on every attempt, even when there is
            // nothing to send.
            long now = System.currentTimeMillis() / 1000;
            syncTime = now;

            if (GameContext.instance().hasChangeEvents())
            {
                // Only called when change events are queued; the answer goes to
                // receiveSaveFarmStateResponse().
                StormApi.instance().applyChanges(new StormApiRequestDelegate() {
                    @Override
                    public void apiCalledWithResult(StormHashMap callResult) {
                        receiveSaveFarmStateResponse(callResult);
                    }
                }  );
            }
        }
    }

    public void receiveSaveFarmStateResponse(StormHashMap callResult)
    {
        if (StormApi.callSucceeded(callResult))
        {
            // A failed save raises either the connection error (connectionError set) or the
            // out-of-sync dialog.
            if (callResult.getBoolean("success") == false)
            {
                if (callResult.getBoolean("connectionError")) {
                    showConnectionError("Call Error");
                } else {
                    DialogManager.instance().showDialog(currentActivity(), "dialogOutOfSync");
                }
            }
            else
            {
                // The server answer is applied only when no change events remain queued at the
                // time it arrives; otherwise, with BUBBLE_STORY on, the queue is pruned and the
                // answer is not applied.
                if (! GameContext.instance().hasChangeEvents())
                {
                    GameController gc = GameController.instance();
                    gc.handleSaveFarmStateResponse(callResult);
                }
                else
                {
                    if (BUBBLE_STORY)
                    {
                        GameContext.instance().pruneChangeEvents();
                    }
                }
            }
        }
    }

    @Override
    public void loadSound() {
        // Loads the base sounds first; each load() returns a SoundPool ID, kept both in a static
        // field and in loadedSounds under the sound's name, with priority 1.
        super.loadSound();
        toolsSlideSound = soundPool.load(this, R.raw.action_menu_slide_in, 1);
        loadedSounds.put("action_menu_slide_in", toolsSlideSound);
        menuSlideOutSound = soundPool.load(this, R.raw.main_menu_slide_out, 1);
        loadedSounds.put("main_menu_slide_out", menuSlideOutSound);
        menuSlideInSound = soundPool.load(this, R.raw.main_menu_slide_in, 1);
        loadedSounds.put("main_menu_slide_in", menuSlideInSound);
        menuFlipOverSound = soundPool.load(this, R.raw.main_menu_flip, 1);
        loadedSounds.put("main_menu_flip", menuFlipOverSound);
        // Raised after all four load calls have been issued; SoundPool decodes asynchronously, so
        // a sound may still be loading when this flag is on.
        ConfigManager.instance().turnOn("SOUNDS_LOADED");
    }

    /**
     * Notices copied out of GameContext by showDialogOnLogin() wait here and are shown one per
     * pass, oldest first; the copy is synchronized on this list.
     */
    ArrayList<Object> pendingMandatoryNotices = new ArrayList<>();
    /**
     * Posts showDialogOnLogin() to the UI thread every 2000 ms while it runs; null when stopped.
     */
    public Timer dialogTimer;
    private volatile Boolean showingDialog = false;
    /**
     * Time of the first showDialogOnLogin() call in milliseconds; 0 means not called yet, and it
     * is never reset afterwards.
     */
    private double firstCallTime = 0;

    private void startTimer()
    {
        // Only one timer runs; a call while one is running does nothing.
        if (dialogTimer == null)
        {
            dialogTimer = new Timer("dialogTimerOnLogin");
            // First run after 2000 ms, then every 2000 ms; each tick posts to the UI thread, since
            // Android views must be shown from there.
            dialogTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run()
                {
                    RootAppBase.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            showDialogOnLogin();
                        }
                    });
                }
            }, 2000, 2000);
        }
    }

    private void cancelTimer()
    {
        if (dialogTimer != null) {
            // A cancelled java.util.Timer cannot be rescheduled, so the field is cleared and
            // startTimer() creates a new one.
            dialogTimer.cancel();
            dialogTimer = null;
        }
    }

    @Override
    public void showDialogOnLogin()
    {
        // Moves any notices GameContext holds into the pending list and clears them there, so each
        // one is queued once.
        synchronized(pendingMandatoryNotices)
        {
            if (GameContext.instance().mandatoryNotices != null)
            {
                pendingMandatoryNotices.addAll(GameContext.instance().mandatoryNotices);
                GameContext.instance().mandatoryNotices = null;
            }
        }
        
        synchronized(showingDialog)
        {
            // Three outcomes: a pass already running returns; the very first call only records the
            // time and starts the timer; later calls return until 2000 ms have passed since that
            // first call. E.g. first call at 0 ms, timer tick at 2000 ms: 2000 is not below 2000,
            // so the tick goes on to show something.
            if (showingDialog)
            {
                return;
            }
            else if (0 == firstCallTime)
            {
                firstCallTime = System.currentTimeMillis();
                startTimer();
                return;
            }
            else
            {
                double currentTime = System.currentTimeMillis();
                if (currentTime - firstCallTime < 2000)
                {
                    return;
                }
                showingDialog = true;
            }
        }

        boolean adShown = false;
        // The first ready ad in the dialog ads list is shown, then the whole list is cleared, so
        // ads not shown this time are dropped.
        if (GameContext.instance().ads != null)
        {
            StormHashMap dialogMap = (StormHashMap) GameContext.instance().ads.get("dialog");
            if (dialogMap != null)
            {
                ArrayList<PromotionAdDialog> adDialogs = (ArrayList) dialogMap.get("ads");
                if (adDialogs != null && !adDialogs.isEmpty())
                {
                    for (PromotionAdDialog adModel : adDialogs)
                    {
                        if (adModel != null && adModel.isReady())
                        {
                            adShown = true;
                            PromotionAdDialogView adDialog = new PromotionAdDialogView(instance.currentActivity(), adModel);
                            adDialog.refresh();
                            adDialog.show();
                            break;
                        }
                    }
                    adDialogs.clear();
                }
            }
        }

        // With an ad on screen no notice is shown in the same pass; the next one waits for a later
        // tick.
        if (!adShown)
        {
            if (pendingMandatoryNotices.size() > 0)
            {
                // Removed before its type is checked, so an entry that is not a MandatoryNotice is
                // discarded.
                Object notice = pendingMandatoryNotices.remove(0);
                if (notice instanceof MandatoryNotice)
                {
                    MandatoryNotice mandatoryNotice = (MandatoryNotice) notice;
                    // A notice with text and a button becomes a message dialog; any other goes to
                    // the inherited showMandatoryDialog().
                    if (mandatoryNotice.text != null && mandatoryNotice.text.length() > 0 && mandatoryNotice.hasButton)
                    {
                        MessageDialogView view = MessageDialogView.getView(currentActivity(),
                                                                           "header_success.png",
                                                                           mandatoryNotice.text,
                                                                           mandatoryNotice.buttonText,
                                                                           mandatoryNotice.buttonImage,
                                                                           mandatoryNotice.action);
                        view.show();
                    }
                    else
                    {
                        Log.e("S8Notice", "show mandatory dialog");
                        showMandatoryDialog(mandatoryNotice);
                    }
                }
            }
        }

        // An empty queue stops the timer; otherwise the timer is started if needed, so the
        // remaining notices come one per tick.
        if (pendingMandatoryNotices.isEmpty())
        {
            // After an ad was shown the timer is left running
            if (!adShown)
            {
                cancelTimer();
            }
        }
        else
        {
            startTimer();
        }

        synchronized(showingDialog)
        {
            // Released so the next tick or call can run a new pass.
            showingDialog = false;
        }
    }

    @Override
    public void showConnectionError(String message)
    {
        // Any screen other than HomeActivity is left for the lobby before the base class shows the
        // error.
        if (!(instance().currentActivity() instanceof HomeActivity))
        {
            GameController.instance().goToLobby();
        }
        super.showConnectionError(message);
    }

    public static void printMemUsage(String remark) {
        Log.d("S8Memory", remark + " Time: " + getTime() + " Native Heap: " + getMem());
    }

    public static void printInfo(String remark) {
        // Bytes converted to mebibytes (1048576 = 1024 × 1024).
        double mem = S8ActivityBase.getAvailableMemory() / 1048576.0;
        Log.d("S8Memory", remark + " Time: " + getTime()
                + " Remaining Mem: " + mem);
    }
    
    public static void markTime(String s)
    {
        markTime(s, false);
    }
    
    public static void markTime(String s, boolean start)
    {
    }

    public static String getTime() {
        // Drops the first six digits of the millisecond clock, so a 13-digit value keeps its last
        // seven digits.
        return String.valueOf(System.currentTimeMillis()).substring(6);
    }

    public static double getAvailableMemory()
    {
        double total = Runtime.getRuntime().totalMemory();
        double free = Runtime.getRuntime().freeMemory();
        double native2 = Debug.getNativeHeapAllocatedSize();
        // Maximum heap minus used heap minus native allocation: e.g. 64 MB max, 40 MB total, 10 MB
        // free and 20 MB native give 64 − 30 − 20 = 14 MB, returned in bytes.
        double realAvailableSpace = Runtime.getRuntime().maxMemory() - (total
                - free) - native2;

        return realAvailableSpace;
    }
}
