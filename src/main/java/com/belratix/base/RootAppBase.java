/*
 * Provides the Android Application object for the game: static helpers for navigation, thread
 * hand-off, sound, progress overlays and connection errors, plus compile-time game-type flags.
 * Most static helpers find the live instance through ConfigManager's "AppBase" value, so they only
 * work once that value has been set. onCreate reads manifest metadata, builds the SoundPool,
 * preferences and main-thread Handler, starts an offline cache load on a background thread, and
 * registers the screen-state receiver. An activity stack (top at index 0) decides where dialogs
 * and overlays appear. Sound play and stop calls are serialized on one executor thread that owns
 * the stream-ID map.
 */
package com.belratix.base;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.controllers.DeviceStateBroadcastReceiver;
import com.belratix.base.controllers.MusicController;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.util.DownloadManager;
import com.belratix.base.util.GameContextOfflineCacheManager;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.ConnectionErrorDialogView;
import com.belratix.base.view.MandatoryDialogView;
import com.belratix.base.view.ProcessingView;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class RootAppBase extends Application implements StormApiDelegate {

    /**
     * Sound name to SoundPool sound ID, filled by loadSound and loadSoundFromCache and checked
     * first by getSoundId.
     */
    protected Hashtable<String, Integer>  loadedSounds = new Hashtable<String, Integer>();
    /**
     * SoundPool sound ID to the stream ID of its latest play; each new play overwrites the entry,
     * so stopSound stops only the most recent stream of a sound.
     */
    protected Map<Integer,Integer>			soundStreamIDs = new HashMap<Integer, Integer>();
    protected float							maxSoundEffect = 1.0f;
    protected long								syncTime;
    protected ImageView						titleImage;
    /**
     * Most recent activity first; currentActivity() reads index 0.
     */
    protected LinkedList<S8ActivityBase>	activityStack;
    protected SoundPool						soundPool;
    protected StormHashMap					loginCallResult;
    protected boolean						apiCallCompleted;
    /**
     * Created in onCreate on the main thread, so posts run on the UI thread.
     */
    protected Handler						handler;
    protected SharedPreferences				preferences;
    protected boolean                       hasRequestedPushNotification;
    protected boolean                       offlineCachePopulated;
    
    protected ProcessingView processingView;
    
    public static boolean hasLoaded = false;
    
    public static boolean isNetworkAlive = false;
    
    public static boolean isRunningEagleView = false;
    
    /**
     * A single thread runs play and stop tasks in submission order, so a stop queued after a play
     * sees that play's stream ID, and soundStreamIDs is only touched from this thread.
     */
    private ExecutorService soundService = Executors.newSingleThreadExecutor();
    
    static
    {
    	// native support library
        System.loadLibrary("s8");
    };
    
    public static boolean dialogPending = false;
    
    /**
     * Converts bytes to megabytes; for example 52428800 bytes gives 50.0.
     */
    public static float getMem() {
        return Debug.getNativeHeapAllocatedSize() / (1024.0f * 1024.0f);
    }
    
    /******** App Control */

    public static RootAppBase instance() {
        // Returns whatever object ConfigManager holds under "AppBase", cast to this class; the
        // cast fails if that value is another type.
        return (RootAppBase)(ConfigManager.instance().getValue("AppBase"));
    }
    
    public static void toast(String string) {
    }
    
    /**
     * The part before the first dot names a view controller, mapped to an activity by replacing
     * "ViewController" with "Activity"; the part after it is a section. For
     * "ShopViewController.items", if ShopActivity is already current it jumps to section "items";
     * otherwise the section is stored in CallCenter under "currentSection" and the activity is
     * started. Any exception is logged and the jump is dropped.
     */
    public static void jumpToPage(String name, int effect, int dir, int sound) {
    	String[] tokens = name.split("\\.");
    	RootAppBase appBase = (RootAppBase)ConfigManager.instance().getValue("AppBase");
		try {
	    	S8ActivityBase activity = appBase.currentActivity();
	    	Intent intent = CallCenter.getActivityIntent(appBase, tokens[0].replace("ViewController", "Activity"));
	    	
	    	// Comparing class names detects that the target is already on screen, so only the
	    	// section changes and no new activity starts.
	    	if (activity.getClass().getName().equals(intent.getComponent().getClassName())) {
	    		if (tokens.length > 1) activity.jumpToSection(tokens[1]);
	    	} else {
	        	if (tokens.length > 1) {
	        		CallCenter.set(tokens[0].replace("ViewController", "Activity"), "currentSection", tokens[1]);
	        	}

	        	// start background activity in another window
	        	if (RootAppBase.instance().isBackgroundActivity(activity))
	        		// start as a new activity
	        		activity.startActivity(intent,effect,sound);
	        	else
	        		activity.transitToActivity(intent,effect,dir,sound);
	    	}
		} catch (Exception e) {
			Log.d("Storm8", "jump to page \"" + name + "\" failed", e);
		}
    }
    
    public static boolean isCurrentUIThread()
    {
    	return (Thread.currentThread() == Looper.getMainLooper().getThread());
    }
    
    public static void runOnUiThread(Runnable r)
    {
    	runOnUiThread(r, false);
    }
    
    /**
     * The runnable runs inline only when immediately is true and the caller is already on the main
     * thread; in every other case it is posted and runs after the current message.
     */
    public static void runOnUiThread(Runnable r, boolean immediately)
    {
    	if (isCurrentUIThread() && immediately)
    		r.run();
    	else{
    		RootAppBase appBase = (RootAppBase)ConfigManager.instance().getValue("AppBase");
            appBase.handler.post(r);
    	}
    }
    
    public static boolean isCurrentGLThread()
    {
    	// With no game activity there is no GL thread, so this reports false.
    	if (CallCenter.getGameActivity() != null)
    		return CallCenter.getGameActivity().isCurrentGLThread();
    	else
    		return false;
    }
    
    public static void runOnGLThread(Runnable r)
    {
    	// Runs inline on the GL thread, otherwise queues it to the game activity; with no game
    	// activity the runnable is dropped.
    	if (isCurrentGLThread())
    		r.run();
    	else if (CallCenter.getGameActivity()!=null)
    		CallCenter.getGameActivity().queueGLEvent(r);
    }
    
    /******** game type flags */

    public static boolean FARM_STORY() {
    	return FARM_STORY;
    }
    /**
     * The game-type flags are protected statics that default to false; the getters read them and
     * the HAS_ predicates below combine them. With only BAKERY_STORY set, walls and ground, tables
     * and chairs, contracts, the 4-day bonus, on-board expansion and gem unlocks are all true, and
     * the category activity is false.
     */
    protected static boolean FARM_STORY = false;
    
    public static boolean CITY_STORY() {
    	return CITY_STORY;
    }
    protected static boolean CITY_STORY = false;
    
    public static boolean RESTAURANT_STORY() {
    	return RESTAURANT_STORY;
    }
    protected static boolean RESTAURANT_STORY = false;
    
    public static boolean BAKERY_STORY() {
    	return BAKERY_STORY;
    }
    protected static boolean BAKERY_STORY = false;
    
    public static boolean TREASURE_STORY() {
    	return TREASURE_STORY;
    }
    protected static boolean TREASURE_STORY = false;
    
    public static boolean FASHION_STORY() {
    	return FASHION_STORY;
    }
    protected static boolean FASHION_STORY = false;
    
    public static boolean ZOO_STORY() {
    	return ZOO_STORY;
    }
    protected static boolean ZOO_STORY = false;
    
    public static boolean ZOO2_STORY() {
    	// Reads the field ZOO_STORY2, not ZOO_STORY.
    	return ZOO_STORY2;
    }
    protected static boolean ZOO_STORY2 = false;
    
    public static boolean PETSHOP_STORY() {
    	return PETSHOP_STORY;
    }
    protected static boolean PETSHOP_STORY = false;
    
    public static boolean RPG_STORY() {
    	return RPG_STORY;
    }
    protected static boolean RPG_STORY = false;
    
    public static boolean CRIME_STORY() {
    	return CRIME_STORY;
    }
    protected static boolean CRIME_STORY = false;
    
    public static boolean EMPIRE_STORY() {
    	return EMPIRE_STORY;
    }
    protected static boolean EMPIRE_STORY = false;
    
    public static boolean ANIMAL_STORY() {
    	return ANIMAL_STORY;
    }
    protected static boolean ANIMAL_STORY = false;
    
    public static boolean DRAGON_STORY() {
    	return DRAGON_STORY;
    }
    protected static boolean DRAGON_STORY = false;
    
    public static boolean CREATURE_STORY() {
    	return CREATURE_STORY;
    }
    protected static boolean CREATURE_STORY = false;
    
    public static boolean SLOT() {
    	return SLOT;
    }
    protected static boolean SLOT = false;
    
    public static boolean BUBBLE_STORY() {
    	return BUBBLE_STORY;
    }
    protected static boolean BUBBLE_STORY = false;
    
    public static boolean PET_HOTEL_STORY() {
    	return false;
    }

    protected static boolean NIGHTCLUB_STORY = false;
    
    public static boolean NIGHTCLUB_STORY() {
    	return NIGHTCLUB_STORY;
    }
    
    
    protected static boolean NEW_ITEM_MOVE_MODE = false;
    
    public static boolean HAS_WALLS_AND_GROUND() {
    	return RESTAURANT_STORY() || BAKERY_STORY() || FASHION_STORY() || NIGHTCLUB_STORY();
    }
    
    protected static boolean USE_BLOCK_EXPANSION = false;
    
    public static boolean HAS_TABLES_AND_CHAIRS() {
    	return RESTAURANT_STORY() || BAKERY_STORY() || NIGHTCLUB_STORY();
    }
    
    public static boolean HAS_CONTRACTS() {
    	return CITY_STORY() || RESTAURANT_STORY() || BAKERY_STORY() || FASHION_STORY() || ZOO_STORY() || NIGHTCLUB_STORY() || EMPIRE_STORY(); 
    }
    
    public static boolean HAS_CATEGORY_ACTIVITY()
    {
    	return CITY_STORY() || EMPIRE_STORY();
    }
    
    public static boolean HAS_4DAY_DAILY_BONUS()
    {
    	return !CITY_STORY() && !EMPIRE_STORY();
    }
    
    public static boolean HAS_ON_BOARD_EXPANSION()
    {
    	return !EMPIRE_STORY();
    }
    
    public static boolean HAS_UNLOCK_FOR_GEMS()
    {
    	return !EMPIRE_STORY();
    }
    /****************************************/

    public boolean isBackgroundActivity(S8ActivityBase a) {
    	return false;
    }
    
    public S8ActivityBase currentActivity() {
    	// An empty stack falls back to the background activity from CallCenter.
    	return activityStack.size() == 0 ? CallCenter.getBackgroundActivity() : activityStack.getFirst();
    }
    public void pushActivity(S8ActivityBase a) {
    	// Compares with currentActivity(), so pushing the activity already on top adds no
    	// duplicate entry.
    	if (a != currentActivity()) activityStack.addFirst(a);
    }
    public void popActivity(S8ActivityBase a) {
    	activityStack.remove(a);
    }
    public void popAllActivities() {
    	@SuppressWarnings("unchecked")
		LinkedList<S8ActivityBase> temp = (LinkedList<S8ActivityBase>) activityStack.clone();
    	for (S8ActivityBase a : temp) {
    		if (a != CallCenter.getGameActivity() && !isBackgroundActivity(a)) {
    			a.finish();
    		}
    	}
    }
    
    public static SharedPreferences preferences() {
    	RootAppBase appBase = (RootAppBase)ConfigManager.instance().getValue("AppBase");
        return appBase.getPreferences();
    }
    
    /******** Sound Support */
    
    public void playSound(int resourceId) {
    	playSound(resourceId, false, 0);
    }
    
    /**
     * SoundPool treats a loop count of -1 as endless and 0 as a single play. Volume is
     * maxSoundEffect on both channels at normal rate 1.0f. With canPlaySound() false, nothing is
     * queued.
     */
    public void playSound(final int resourceId, boolean loopQ, final int priorityQ) {
        int loopValue = 0;
        if (loopQ)
            loopValue = -1;
        final int loopTimesCopy = loopValue;
        if (canPlaySound()) {
        	soundService.execute(new Runnable() {
				
				@Override
				public void run() {
					final int streamID = soundPool.play(resourceId, maxSoundEffect, maxSoundEffect, priorityQ, loopTimesCopy, 1.0f);
					// Keyed by the value passed as resourceId; from the String overloads this is
					// the SoundPool sound ID, which is the key stopSound(int) looks up.
					soundStreamIDs.put(resourceId, streamID);
				}
        	});
        }
    }
    
    public boolean canPlaySound()
    {
    	return false;
    }
    /**
     * Resolves name to an R.raw field by reflection. When no such field exists, or loading fails,
     * it hands the name to SoundEffect.loadFile and returns null, so that call plays nothing.
     */
    protected Integer loadSound(String name) {
        if (name == null)
            return null;
        try {
            int resId = R.raw.class.getField(name).getInt(null);
            // SoundPool loads asynchronously, so the ID is returned before the sample may be ready
            // to play.
            int soundId = soundPool.load(RootAppBase.this, resId, 1);
            loadedSounds.put(name, soundId);
            Log.d("Storm8", "loaded sound " + name);
            return soundId;
        }catch (Exception e) {
        	SoundEffect.loadFile(name);
            Log.e("Storm8", "Unable to load the sound named " + name);
            return null;
        }
        
    }
    
    public void loadSound() {}
    
    public void loadSoundFromCache(String file, String key)
    {
    	if (file != null)
        {
            int soundId = soundPool.load(file, 1);
            // Cached files are registered under the caller's key rather than the file path, so
            // later playSound calls use that key.
            loadedSounds.put(key,soundId);
        }
    }
    
    /**
     * Loads the sound on first use and caches it; later calls with the same name reuse the stored
     * ID.
     */
    protected Integer getSoundId(String soundName) {
    	Integer sound = loadedSounds.get(soundName);
        if (null == sound) {
            sound = this.loadSound(soundName);
        }
        return sound;
    }
    
    public void stopSound(String soundName) {
        // Only looks up already-loaded sounds; it never triggers a load.
        Integer soundId = loadedSounds.get(soundName);
        if (null != soundId) {
            stopSound(soundId.intValue());
        }
    }
    
    public void stopSound(final int soundId) {
    	soundService.execute(new Runnable() {
			
			@Override
			public void run() {
				if (soundStreamIDs.containsKey(soundId)) {
		    		soundPool.stop(soundStreamIDs.get(soundId));
				}
			}
		});
    	
    }
    
    public void playSound(String soundName) {
        this.playSound(soundName, 0);
    }
    
    public void playSound(String soundName, int priority) {
        this.playSound(soundName, false, priority);
    }

    public void playSound(String soundName, boolean loop, int priority) {
        Integer soundId = getSoundId(soundName);
        if (null != soundId) {
            this.playSound(soundId.intValue(), loop, priority);
        }
    }
    
    public void playTapSound() {
    	this.playSound("main_menu_clicked");
    }

    /******** API Delegate */
    
    public void didReceiveResult(StormHashMap result) {
    	// The first result only sets dialogPending; while it stays true, each later result shows
    	// the login dialog.
    	MusicController.instance().syncMusicSettings();
    	if(RootAppBase.dialogPending)
    	{
    		showDialogOnLogin();
    	}
    	else
    		RootAppBase.dialogPending = true;
    }

    public void showDialogOnLogin() {
    	
    }
    
    /**
     * A nonzero requestErrorCode, for example 5, shows "Request Error 5". Otherwise only a
     * serverErrorCode of "sessionTimeOut" shows an error, as "Server Error sessionTimeOut".
     */
    public void willReceiveResult(StormHashMap data) {
    	if (data!=null) {
        	int errorCode = data.getInt("requestErrorCode");
        	if (errorCode != 0) {
        		showConnectionError("Request Error " + errorCode);
        	} else {
        		String errorMessage = data.getString("serverErrorCode");
        		if (errorMessage.equals("sessionTimeOut")) {
        			showConnectionError("Server Error " + errorMessage);
        		}
        	}
    	}
    }

    protected void showMandatoryDialog(MandatoryNotice notice) {
    	RootAppBase appBase = (RootAppBase)ConfigManager.instance().getValue("AppBase");
    	// Activities other than the game and background activities are cleared, and the notice,
    	// with a button or without, is shown on currentActivity().
    	appBase.popAllActivities();
    	MandatoryDialogView view = new MandatoryDialogView(currentActivity());
    	view.init(notice);
    	view.show();
    }

    public void completed(Object object) {}
    
    /**
     * Shows at most one overlay: while processingView is set, further calls do nothing. Nothing is
     * shown when there is no current activity.
     */
    public static void showProcessing(boolean disableTouch)
    {
    	RootAppBase base = instance();
    	if(base.currentActivity() != null)
    	{
    		if(base.processingView == null)
	    	{
	    		base.processingView = new ProcessingView(base.currentActivity());
	    		ViewUtil.showOverlay(base.processingView,disableTouch);
	    	}
    	}
    	
    }
    
    public static void hideProcessing()
    {
    	RootAppBase base = instance();
    	// Clearing the field lets the next showProcessing create a new overlay.
    	if(base.processingView != null)
    	{
    		ViewUtil.hideOverlay(base.processingView);
    		base.processingView = null;
    	}
    }
    
    public void showConnectionError(String text)
    {
    	// Marks the network as down and ends the processing state before the error dialog opens on
    	// the current activity.
    	isNetworkAlive = false;
    	ViewUtil.setProcessing(false);
    	ConnectionErrorDialogView.getView(currentActivity(), text).show();
    }
    
    protected void registerActivities() {}
    
    protected void populateCachedData(JSONObject response)
    {
    	//This base method does nothing
    }
    
    /********* App Lifecycle */
    @Override
    public void onCreate() {
        super.onCreate();
        String packageName = this.getApplicationInfo().packageName;
        
        // Runs before the metadata is read, so metadata values assigned below replace what init
        // left in the same AppConfig fields.
        AppConfig.init();
        
        try {
        	Bundle metadata = getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA).metaData;
            if (metadata != null) {
                String marketSource = metadata.getString("market_source");
                if (marketSource != null){
                	AppConfig.MARKET_SOURCE = marketSource;
                }
                // Bundle.getBoolean gives false when the key is absent, which turns IAP off.
                AppConfig.ENABLE_IAP = metadata.getBoolean("enable_iap");
                // The game server's host; without it StormApiBase uses AppConfig.BASE_HOST.
                String baseHost = metadata.getString("base_host");
                if (baseHost != null) {
                	ConfigManager.instance().setValue(ConfigManager.C_BASE_HOST, baseHost);
                }
            }
 	    } catch (Exception e) {}
        
        activityStack = new LinkedList<S8ActivityBase>();
        
        syncTime = 0;
        titleImage = null;
        hasLoaded = false;
        apiCallCompleted = false;
        
        // At most three sounds play at once on the music stream.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		
        // The file is named after the package.
        preferences = this.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        System.out.println("Setting preferences");
        
        // Bound to the looper of the thread running onCreate, the main thread. runOnUiThread
        // relies on this, also from the cache thread started below.
        handler = new Handler();

        // populateCachedData runs on this worker thread, not the main thread; overrides that touch
        // UI must go through runOnUiThread.
        if(!offlineCachePopulated)
        {
	        new Thread()
	        {
	        	@Override
	        	public void run()
	        	{
	    			JSONObject response = GameContextOfflineCacheManager.instance().readFromDisk();
	        		populateCachedData(response);
	        	} 
	        }.start();
        }
        
        registerActivities();

        // -- register receiver for screen stage
        IntentFilter screenStateFilter = new IntentFilter();
        // Screen on and off broadcasts are only delivered to receivers registered at runtime,
        // which is why this is done here.
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
        DeviceStateBroadcastReceiver mReceiver = new DeviceStateBroadcastReceiver();
        registerReceiver(mReceiver, screenStateFilter);
       
        
        createHomeScreenShortcut();
    }
    
    public static String getVersionName()
    {
    	String versionName = null;
    	try {
    		RootAppBase appBase = (RootAppBase)ConfigManager.instance().getValue("AppBase");
    		S8ActivityBase currentActivity = appBase.currentActivity();
    		// Returns null when the package is not found.
    		versionName = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
    }

    public static void createHomeScreenShortcut() {
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
    
    public static boolean isCallable(Intent intent) {
        if (intent == null)
        	return false;
    	
        RootAppBase appBase = (RootAppBase)ConfigManager.instance().getValue("AppBase");
		PackageManager pm = appBase.getPackageManager();
    	// True when at least one activity can handle the intent under MATCH_DEFAULT_ONLY; a null
    	// intent gives false.
    	List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return !list.isEmpty();
    }
    
    public void login() {}
    
    public SharedPreferences getPreferences() {
        return preferences;
    }
    
    public void postRegisterGameActivity(S8ActivityBase activity) {};

    
    public void startGameApp(String appId)
    {
    	try {
    		Intent businessIntent = CallCenter.getGameAppIntent(this, appId);
    		// Needed because the start comes from the Application context, not from an activity.
    		businessIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivity(businessIntent);
    	} catch (ActivityNotFoundException e) {
    		//Dismiss the intent if business activity cannot start
    	}
    }
    
    public Class<?> getBackgroundActivityClass()
    {
    	return null;
    }

    /**
     * Non-cancelable confirmation dialog on the background activity. Yes saves downloads, then, if
     * the game has loaded, flushes pending state. When change events remain, it sends them with
     * applyChanges and registers a game-loop timer selector; whichever of the API callback or
     * timer runs first saves the playlist, releases music and ends the process. Only the timer
     * path also closes StoreManager. Without pending changes, or before loading, the process exits
     * at once.
     */
    public void exit() {
    	final S8ActivityBase forExit = CallCenter.getBackgroundActivity();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(forExit);
        
        builder.setMessage("Are you sure you want to exit?")
               .setCancelable(false)
               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   
                	   DownloadManager.instance().save();
                	   
                	   if(hasLoaded)
                	   {
                		   final GameController gc = GameController.instance();
               			
		               	   gc.flushPendingStateChanges();
		               			
		               	   boolean hasCommandsToApply = GameContext.instance().hasChangeEvents();
		               		   
		               	   if(hasCommandsToApply)
		               	   {
		               	       StormApiBase.instance().applyChanges(new StormApiRequestDelegate() {
		              			
		               			public void apiCalledWithResult(StormHashMap result) {
		               				// Hide processing indicator
		               				ViewUtil.setProcessing(false);
		               				
		               	        	MusicController mc = MusicController.instance();
		               	    	   
		               	    	   	mc.savePlaylistToDisk();
		               	    	   	mc.releaseResource();
		               	        	
		               				System.exit(0);
		               			}
		               	       });
		               	       
		               	       // Show processing indicator
		               	       ViewUtil.setProcessing(true);
		               	       
		               	       gc.addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("HomeActivityBase.exit",
		                        		new Runnable() {
		                        			public void run() {
		                        				 // Hide processing indicator
			                 				   ViewUtil.setProcessing(false);
		                        				
		                           	        	MusicController mc = MusicController.instance();
		               	                    	mc.savePlaylistToDisk();
		               	                    	mc.releaseResource();
		                        				StoreManager.instance().close();
		                        				System.exit(0);
		                        			}
		                        		},10,0,true));
		               	   }
		               	   else
		               	   {
		               		   System.exit(0);
		               	   }
                	   }
                	   else
                	   {
                		   System.exit(0);
                	   }
                       
                   }
               })
               .setNegativeButton("No", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
}
