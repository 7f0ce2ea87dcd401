/*
 * Client for the game server's web methods: each public method packs its arguments into a
 * StormHashMap and hands it to the base class's asyncCallMethod or syncCallMethod under a method
 * name. Login first gathers device, screen, locale and data-version details, then tryLogin holds
 * the request back, retrying once a second, until the install-referrer flag is set or five seconds
 * pass. Calls named in blockingMethods get the queued change events attached as piggyBackedInfo
 * and, before they run, a flush of pending state changes. Incoming game data is split: some keys
 * are applied at once and the rest wait in cachedNewGameData until checkpoint.
 */
package com.belratix.casual;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.belratix.app.AppConfig;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.base.ApiCall;
import com.belratix.base.RootAppBase;
import com.belratix.base.StormApiBase;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.InstallReferrerReceiver;
import com.belratix.casual.controllers.AppBase;
import com.belratix.casual.models.ChangeEvent;
import com.belratix.casual.models.FpsTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.HttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class StormApi extends StormApiBase {
	/**
	 * Created on the first call to instance and kept after that.
	 */
	static StormApi instance = null;
	
	//----------------------------------------------------
	// STATIC METHODS
	//----------------------------------------------------

	
	public static StormApi instance() {
		// The first caller builds the object; every later call returns that same one.
		if(instance == null) {
			instance = new StormApi();
		}
		return instance;
	}
	
	//----------------------------------------------------
	// INSTANCE METHODS
	//----------------------------------------------------
	
	protected Set<String> blockingMethods;
	
	protected StormApi() {
		// Only the names added here make isBlockingCall true, which decides both whether change
		// events are attached in addPiggyBackedParameters and whether pending state is flushed in
		// executeApiCall; a method missing from this set gets neither.
		blockingMethods = new HashSet<String>();
		blockingMethods.add("login");
		blockingMethods.add("spinSlots");
		blockingMethods.add("applyChanges");
		blockingMethods.add("buyInChips");
		blockingMethods.add("processAppleStoreTransactions");
		blockingMethods.add("sendUserInfo");
	}
	
	protected String getApiContext() {
		return "None";
	}

	//----------------------------------------------------
	// client API methods
	//----------------------------------------------------
	protected StormHashMap cachedNewGameData;
	protected ArrayList<?> checkpointDelegates;
	
	//------------------------------------------------------------------------
	// Web Service APIs
	//------------------------------------------------------------------------
	
	
	private long firstLoginTime = 0;// time of the first login attempt, limits the referrer retries
	/**
	 * Builds the parameter map and passes it to tryLogin; when no device id can be found, a short
	 * toast is shown and no request is made, so the delegate is not called from here.
	 */
	public void login(final Context context, final StormApiRequestDelegate delegate) {
		final StormHashMap _parameters = new StormHashMap();
		
		String asid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); // Android SSAID
		String adid = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();  // IMEI
		// SSAID is preferred; the IMEI is used only when SSAID is null, in which case asid and
		// adid carry the same value.
		if (asid == null) {
			asid = adid;	
		}
		_parameters.put("model",new StringBuilder(String.valueOf(Build.MANUFACTURER))
	       	.append(" - ").append(Build.MODEL).toString());
		
		// Reached only when both identifiers were null.
		if(asid == null) {
			Toast.makeText(context, "Can't find device ID", Toast.LENGTH_SHORT).show();
		}
		else {
			if(adid == null) {
				// adid is optional.
				adid = "";
			}

			DisplayMetrics dm = new DisplayMetrics();
			
			// Screen size is sent only while an activity is showing, as width,height in pixels,
			// for example 720,1280; otherwise the sr key is left out.
			if(AppBase.instance().currentActivity() != null) {
				AppBase.instance().currentActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
				_parameters.put("sr", String.format("%d,%d", dm.widthPixels, dm.heightPixels));
			}
			
			_parameters.put("asid", asid);
			_parameters.put("adid", adid);
			_parameters.put("points", 0);
			_parameters.put("osName", "Android");
			_parameters.put("osVersion", AppConfig.OS_VERSION);
			_parameters.put("clientVersion", "1.1.1.5g");
			_parameters.put("premium", true);
			_parameters.put("source", AppConfig.MARKET_SOURCE);
			_parameters.put("loc", Locale.getDefault().toString());
			String version = GameContext.instance().cachedSystemDataVersion;
			// Fallback order: the version cached in GameContext, then the systemDataVersion
			// preference, then "0" when there are no preferences or the key is missing.
			if( version == null || version.length() == 0) {
				if (RootAppBase.preferences() != null) {
					version = RootAppBase.preferences().getString("systemDataVersion", "0");
				} else {
					version = "0";
				}
			}
			_parameters.put("systemDataVersion", version);
			
			// Stamped once here rather than in tryLogin, so the five-second limit counts from the
			// first attempt and retries do not restart it.
			firstLoginTime = System.currentTimeMillis();
			tryLogin(context, _parameters, delegate);
		}
	}
	
	//Waits for the install referrer before logging in: until the "has_set_install_referrer" flag
	//is set in shared prefs, retries every second for up to 5 seconds after the first attempt.
	private void tryLogin(final Context context, final StormHashMap _parameters, final StormApiRequestDelegate delegate){
		final String packageName = context.getApplicationInfo().packageName;
		final SharedPreferences app_preferences = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
		// Example: a first attempt at 0 ms with the flag unset schedules a retry; retries come
		// about every 1000 ms, and the first one at or past 5000 ms sends the login whether or not
		// the flag was ever set.
		if ((System.currentTimeMillis() - firstLoginTime)>=5*1000  || app_preferences.getBoolean("has_set_install_referrer", false)) {
			String referrer = InstallReferrerReceiver.getReferrer();
			// refId is added only when a referrer has been received, with android: in front of it.
			if (referrer != null) {
				_parameters.put("refId", "android:" + referrer);
			}
			SharedPreferences.Editor app_preferencesEditor = app_preferences.edit();
			// The flag is set even when no referrer arrived, so later logins on this install go
			// through without waiting.
			synchronized (app_preferences) {
				//mark the referrer as sent
				app_preferencesEditor.putBoolean("has_set_install_referrer", true);
				app_preferencesEditor.commit();
			}
			asyncCallMethod("login", _parameters, delegate);
		} else {
			// A fresh one-shot timer is made for each retry; it cancels itself when it fires and
			// posts the next attempt to the UI thread, so retries run there.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
		        public void run() { 
		          timer.cancel();
		          //call in main
		            RootAppBase.runOnUiThread(new Runnable() {
		            	public void run() {
		    				tryLogin(context, _parameters, delegate);
		    		    }
		            });
		        }
			}, 1000);
		}

	}
	protected boolean isBlockingCall(String method) {
		return (blockingMethods.contains(method));
	}

	protected void addPiggyBackedParameters(ApiCall apiCall) {
		// Only blocking calls carry change events, and an empty string from getChangeEvents adds
		// nothing. The events go as a JSON object with key changeEvents, URL-encoded as UTF-8,
		// under piggyBackedInfo; a null parameter map, as applyChanges passes, is replaced by a
		// new one first.
		if(isBlockingCall(apiCall.method)) {
			JSONObject json = new JSONObject();
			String changeEvents = GameContext.instance().getChangeEvents();
			if(changeEvents.length() > 0) {
				try {
					json.put("changeEvents", changeEvents);
					if(apiCall.parameters == null) {
						apiCall.parameters = new StormHashMap();
					}
					apiCall.parameters.put("piggyBackedInfo", URLEncoder.encode(json.toString(), "UTF-8"));
				} catch (JSONException exception) {
					Log.e("Storm8", "should not be here - addPiggyBackedParameters error", exception);
				} catch (UnsupportedEncodingException exception) {
					Log.e("Storm8", "should not be here - addPiggyBackedParameters error", exception);
				}
			}
		}
	}
	
	protected boolean executeApiCall(HttpClient httpClient, final ApiCall call) {
		// resetUser is not in the blocking set, so this exclusion matters only for applyChanges.
		// For the other blocking calls the flush runs directly on the UI thread, or is posted
		// there from other threads, where it is queued and not waited for before the base call
		// runs.
		if(!call.method.equals("applyChanges") && !call.method.equals("resetUser") && isBlockingCall(call.method)) {
			if(RootAppBase.isCurrentUIThread()) {
				GameController.instance().flushPendingStateChanges();
			} else {
				RootAppBase.runOnUiThread(new Runnable() {
					public void run() {
						GameController.instance().flushPendingStateChanges();
					}
				});
			}
		}
		
		return super.executeApiCall(httpClient, call);
	}

	/**
	 * Each FpsTracker float is truncated to an int, so an average of 29.8 becomes 29. The stats
	 * are only queued as a change event here, which is why applyChanges calls this before sending
	 * its blocking request.
	 */
	public void sendDevicePerfDataToServer()
	{
		ChangeEvent.DevicePerformanceStats stats = new ChangeEvent.DevicePerformanceStats();
		stats.time = GameContext.instance().now();
		stats.averageFrameRate = new Float(FpsTracker.instance.average()).intValue();
		stats.frameRateDeviation = new Float(FpsTracker.instance.standardDeviation()).intValue();
		stats.worstFrameRate = new Float(FpsTracker.instance.lowest()).intValue();
		stats.bestFrameRate = new Float(FpsTracker.instance.highest()).intValue();
		stats.numberOfFrameRateSamples = FpsTracker.instance.sampleCount();
		
		GameContext.instance().addChangeEvent(stats);
		
		Log.d("FrameRate", "Frame rate: "+stats.averageFrameRate+" with standard deviation: "+stats.frameRateDeviation
				+" worst: "+stats.worstFrameRate+" best: "+stats.bestFrameRate+" samplecount: "+stats.numberOfFrameRateSamples);
	}
	
	public void applyChanges(StormApiRequestDelegate delegate) {
		sendDevicePerfDataToServer();
		asyncCallMethod("applyChanges", null, delegate);
	}
	
	/**
	 * Unlike applyChanges, no frame-rate stats are queued, and an empty map is passed instead of
	 * null.
	 */
	public void applyChangesSynchronously(StormApiRequestDelegate delegate) {
		syncCallMethod("applyChanges", new StormHashMap(), delegate);
	}
	
	protected void updateGameData(StormHashMap newGameData) {
		//only certain keys are applied right away while another screen than home shows, the rest
		//is kept in cachedNewGameData until checkpoint()
		if (cachedNewGameData == null) {
			cachedNewGameData = new StormHashMap();
		}
		StormHashMap dataToUpdateNow = new StormHashMap();
		// A key is applied now when it is session or userInfo, or when AppBase allows updates;
		// otherwise it is held. Applying a key also drops any held copy, so an older value cannot
		// overwrite it at checkpoint. Example: userInfo and x arriving off the home screen apply
		// userInfo now and hold x.
		for(String key : newGameData.keySet()) {
			if (shouldUpdateKeyImmediately(key) || AppBase.instance().canUpdateGameData()) {
				dataToUpdateNow.put(key, newGameData.get(key));
				cachedNewGameData.remove(key);
			} else {
				cachedNewGameData.put(key, newGameData.get(key));
			}
		}
		// The base update is skipped when no key qualified, but postUpdateGameData below still
		// gets the whole incoming map.
		if (dataToUpdateNow.size() > 0)
		{
			super.updateGameData(dataToUpdateNow);
		}
		GameController.instance().postUpdateGameData(newGameData);
	}
	
	//data that should be updated immediately when the api result comes back.
	public boolean shouldUpdateKeyImmediately(String key) {
		// Only session and userInfo map to true; any other key gives false. The map is built anew
		// on each call.
		StormHashMap importantFieldsMap = new StormHashMap();
		importantFieldsMap.put("session", true);
		importantFieldsMap.put("userInfo", true);
		if (importantFieldsMap.containsKey(key)) {
			return importantFieldsMap.getBoolean(key);
		}
		return false;
	}
	
	public void checkpoint() {
		// Applies the game data held back while another screen showed.
		if (cachedNewGameData != null && cachedNewGameData.size() > 0) {
			super.updateGameData(cachedNewGameData);
			cachedNewGameData = null;
		}
	}
	
	public void closeHotTip(String hotTipId)
	{
		// An empty hotTipId sends no request.
		if (hotTipId.length()>0) {
			StormHashMap _parameters = new StormHashMap();
			_parameters.put("hotTipId", hotTipId);
			asyncCallMethod("closeHotTip", _parameters, null);
		}
	}
	
	public void setAccountName(String accountName, StormApiRequestDelegate delegate){
		StormHashMap _parameters = new StormHashMap();
		_parameters.put("accountName", accountName);
		asyncCallMethod("setAccountName", _parameters, delegate);
	}
	
	public void setUserName(String userName, StormApiRequestDelegate delegate){
		StormHashMap _parameters = new StormHashMap();
		_parameters.put("userName", userName);
		asyncCallMethod("setUserName", _parameters, delegate);
	}
	public void sendUserInfo() {
		this.sendUserInfo(false);
	}
	public void sendUserInfo(boolean isSynchronous) {
		StormHashMap _parameters = new StormHashMap();
		// The payload is GameContext's userInfo as it stands at call time; no delegate is given in
		// either mode.
		_parameters.put("payload", GameContext.instance().userInfo);
		if (isSynchronous) {
			syncCallMethod("sendUserInfo", _parameters, null);
		}
		else {
			asyncCallMethod("sendUserInfo", _parameters, null);
		}
	}
	
	public void buyInChips(int amount, StormApiRequestDelegate delegate){
		StormHashMap _parameters = new StormHashMap();
		_parameters.put("amount", amount);
		asyncCallMethod("buyInChips", _parameters, delegate);
	}
	
	/**
	 * Unlike buyInChips, buyChips is not in the blocking set, so it carries no change events and
	 * triggers no flush of pending state.
	 */
	public void buyChips(int amount, StormApiRequestDelegate delegate){
		StormHashMap _parameters = new StormHashMap();
		_parameters.put("amount", amount);
		asyncCallMethod("buyChips", _parameters, delegate);
	}

	public void spinSlots(final int slotMachineId, final int lines, final long betPerLine, 
			boolean isFreeSpin, boolean isAutoSpin, StormApiRequestDelegate delegate){
		// spinSlots is a blocking call, so queued change events travel with each spin.
		StormHashMap _parameters = new StormHashMap();
		_parameters.put("slotMachineId", slotMachineId);
		_parameters.put("lines", lines);
		_parameters.put("betPerLine", betPerLine);
		_parameters.put("isFreeSpin", isFreeSpin);
		_parameters.put("isAutoSpin", isAutoSpin);
		
		asyncCallMethod("spinSlots", _parameters, delegate);
	}
	
	public void resetUser(StormApiRequestDelegate delegate) {
		asyncCallMethod("resetUser", null, delegate);
	}
	public static StormApiRequestDelegate delegateWithTarget(GameActivity target, String prefix) {
		return null;
	}

	public void getInstalledBinaryList(StormApiRequestDelegate delegate) {
		// The server method name differs from this method's name.
		asyncCallMethod("getInstalledAppleBinaryList", null, delegate);
	}
}
