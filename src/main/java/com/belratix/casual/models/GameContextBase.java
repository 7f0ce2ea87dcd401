package com.belratix.casual.models;

import android.util.Log;

import com.belratix.app.model.GameContext;
import com.belratix.base.ConfigManager;
import com.belratix.base.DisplayNotice;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormHashMap;
import com.belratix.casual.controllers.AppBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Timer;

/**
 * App-wide singleton state. preloadData copies public fields from a cached instance by reflection,
 * so field names double as cache keys.
 */
public class GameContextBase extends RootGameContext
{   
	// Change Events
	public ArrayList<ChangeEvent> changeEvents = new ArrayList<ChangeEvent>();
	/**
	 * When the list reaches this size, addChangeEvent keeps only the newest MIN_CHANGE_EVENTS
	 * entries before appending.
	 */
	public static final int MAX_CHANGE_EVENTS = 1000;
	public static final int MIN_CHANGE_EVENTS = 800;
	public int changeEventVersion;
	
	// Data elements populated in the Bootstrap
	public StormHashMap slotMachines;   		// <slot machine id, dictionary>
	public ArrayList<String> _sortedSlotMachineIds;  // Used for display order of slot machines
	
	// info deduced from slot machines and paylines
	public ArrayList<Integer> betPerLineProgression; // progression of per line bets, also good to allow toggle between modes
	public ArrayList<String> winningLinesConfigRaw; // raw lines data
	public StormHashMap driveStarData;
	public ArrayList<Number> levelSchedule;
	public StormHashMap appResources;
	public StormHashMap paylineImages;
	public int isHighEndDevice; //Used to check if the current device is high end or not
	public int isHighEndDeviceSlots; //Used for slots
	public int isIapDisabled;
	public StormHashMap items;
	public StormHashMap _timestamps;

	private Timer _cacheRetryTimer;

	@Override
	public void updateTimestampForKey(String key) {
		if(_timestamps == null)
			_timestamps = new StormHashMap();

		_timestamps.put(key, System.currentTimeMillis());
	}

	@Override
	public void removeTimestampForKey(String key) {
		if(_timestamps != null)
			_timestamps.remove(key);
	}
	
	public String cachedSystemDataVersion;

	public ArrayList<DisplayNotice> mandatoryNotices;	
	public ArrayList<String> preloadedTextures;  /* List of preloaded textures*/
	public StormHashMap appStrings;
	
	// Friend and group data.
	public ArrayList<Object> groupInvites;
	public ArrayList<Object> groupMembers;
	public ArrayList<Object> groupMarker;
	public ArrayList<Object> suggestedGroupInvites;
	public ArrayList<Object> pendingInviteRequests;

	public StormHashMap bonusGames;	 
	public ArrayList<Object> suggestedFacebookFriends;
	public ArrayList<Object> avatarThumbnailList;
	
	public UserInfo userInfo;
	public StormHashMap quests;
	
	public ArrayList<GameAppDescription> availableGameApps;
	public String systemDataVersion;
	
	// ChangeEvents
	public void addChangeEvent(final ChangeEvent ce)
	{
		if (changeEvents == null)
			changeEvents = new ArrayList<ChangeEvent>(); 
		
		// Versions start at 1 and are never 0 here. pruneChangeEvents relies on this to tell
		// versioned events from unversioned ones.
		ce.version = changeEventVersion + 1;
		changeEventVersion++;
		
		synchronized (changeEvents) 
		{
			if (changeEvents.size() >= MAX_CHANGE_EVENTS)				
			{
				ArrayList<ChangeEvent> newChangeEvents = new ArrayList<ChangeEvent>(MAX_CHANGE_EVENTS);
				// This drops the oldest MAX-MIN entries. Example: with 1000 events, indexes 0..199
				// are dropped and the newest 800 are kept, so after the add the list holds 801.
				for (int i=MAX_CHANGE_EVENTS-MIN_CHANGE_EVENTS; i<changeEvents.size(); i++) 
				{
					newChangeEvents.add(changeEvents.get(i));
				}
				changeEvents = newChangeEvents;
			}
			changeEvents.add(ce);	
	
		}
	}
	
	private static GameContextBase instance;
	public static GameContextBase instance()
	{
		if(instance == null) {
			instance = GameContext.instance();
		}

		return instance;
	}

	// List of all the variables in the class that won't get saved to disk to be loaded again
	private boolean dontCache(String key)
	{
		// Values under these keys are never restored from the cached context.
		return key.equals("session") || key.equals("mandatoryNotices");
	}
	
	private boolean keepCachedVersion(String key)
	{
		// These keys are restored even when the cached client version differs from the current
		// one.
		return (key.equals("userInfo") ||
				key.equals("changeEvents") ||
				key.equals("changeEventVersion"));
	}
	
	public void preloadData()
	{
		// _cachedContext must already be set by finishedUnarchiving. Field.get on a null target
		// throws for instance fields.
		loadFromCache();
		
		String cachedVersion = AppBase.preferences().getString("cachedVersion", null);
		String clientVersion = ConfigManager.instance().stringValue("CLIENT_VERSION");
		// Cached values are copied only when the stored version matches CLIENT_VERSION, apart from
		// keepCachedVersion keys.
		boolean currentClientVersion = cachedVersion.equals(clientVersion);
		boolean saveToCache = false;
		
		Field [] fields = this.getClass().getFields();
		
		for(Field field: fields) {
			String key = field.getName();
			
			// getFields lists public fields only. Public ones starting with an underscore are also
			// never restored.
			if(key.startsWith("_") == true) {
				continue;
			}
			
			if(dontCache(key) == true) {
				continue;
			}
			
			try {
				Object val = field.get(_cachedContext);
			
				// A null cached value leaves the current value untouched.
				if(val == null) {
					continue;
				}
				
				// Copy over if we have the same cached version or special properties that will
				// be the same across multiple versions
				if (currentClientVersion || keepCachedVersion(key)) {
					field.set(this, val);
				}
			} catch (IllegalAccessException e) {
				Log.d("Storm8", "Couldn't access property " + key + ": ", e);
				continue;
			}

		}
		
		// The cached copy is only needed once, so the reference is dropped after the copy.
		_cachedContext = null;
		
		if(saveToCache) {
			cache();
		}
		
		// Delegates are notified even when nothing was copied.
		for(CacheDelegate delegate: cacheDelegates) {
			delegate.loadedFromCache();
		}
	}

	public void removeAllChangeEvents() {
		changeEvents.clear();
	}
	
	/**
	 * Highest version getChangeEvents put into a request.
	 */
	private int sentChangeEventVersion;

	/**
	 * Drops the events the last request carried; events queued after it left, and events with
	 * version 0, survive.
	 */
	public void pruneChangeEvents() {
		
		int version = sentChangeEventVersion;
		
		ArrayList<ChangeEvent> newChangeEvents = new ArrayList<ChangeEvent>(changeEvents.size());
		
		for(ChangeEvent ce : changeEvents) {
			if(ce.version != 0 && ce.version <= version) {
				continue;
			}
			newChangeEvents.add(ce);
		}
		changeEvents = newChangeEvents;
	}
	
	public int now()
	{
		// This estimates server time in seconds as the device seconds since clientTime plus
		// serverTime. Example: clientTime 1000, device 1060, serverTime 5000 gives 5060.
		return ((int)((System.currentTimeMillis()) / 1000L - userInfo.clientTime) + userInfo.serverTime);
	}
	
	public StormHashMap getNews()
	{
		return new StormHashMap();
	}
	
	// This is called from storage a bit later.
	public void finishedUnarchiving(Object unarchivedObject)
	{
		_cachedContext = (GameContextBase)unarchivedObject;
	}

	// called from a saving engine
	public void finishedArchiving()
	{
		_beingCached = false;
	}
	
	private GameContextBase _cachedContext;
	
	/**
	 * The _beingCached flag blocks overlapping saves until finishedArchiving resets it.
	 */
	public void cache()
	{
		if (AppBase.instance().canCache() && !_beingCached)
		{
			_beingCached = true;
		}
	}
	
	private boolean _beingCached = false;
	
	public void loadFromCache()
	{
	}

	public double nowAsDouble()
	{
		// This is the same estimate as now() but keeps fractional seconds.
		return (System.currentTimeMillis() / 1000.0) - userInfo.clientTime + userInfo.serverTime;
	}
	
	public interface CacheDelegate
	{
		void loadedFromCache();
	}
	
	private ArrayList<CacheDelegate> cacheDelegates = new ArrayList<CacheDelegate>();

	public void addCacheDelegate(CacheDelegate delegate)
	{
		cacheDelegates.add(delegate);
	}
	
	public void removeCacheDelegate(CacheDelegate delegate)
	{
		cacheDelegates.remove(delegate);
	}

	/**
	 * Entries are joined as "csv,collectionItemId" and separated by ";". Outside BUBBLE_STORY the
	 * list is cleared, so a second call returns "".
	 */
	public String getChangeEvents()
	{
		StringBuilder changes = new StringBuilder(1000);
		
		synchronized (changeEvents) {
			if (changeEvents.size() > 0)
			{
				for (ChangeEvent ce: changeEvents) {
						if (changes.length() > 0)
							changes.append(";");
						
						changes.append(ce.csv());
						changes.append(String.format(",%d", ce.collectionItemId));
						sentChangeEventVersion = Math.max(sentChangeEventVersion, ce.version);
				}
				
				// Change events are kept when running in BUBBLE_STORY mode
				if(AppBase.BUBBLE_STORY() == false) {
					changeEvents.clear();
				}
			}
		
		}
		
		return changes.toString();
	}
	
	@Override
	public boolean hasChangeEvents()
	{
		return !changeEvents.isEmpty();
	}
	
	public int isHighEndDevice() {
		return isHighEndDevice;		
	}
	
}
