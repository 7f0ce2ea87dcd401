package com.belratix.base;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.base.util.GameContextOfflineCacheManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client half of the game server API. Each call is a POST of its form-encoded parameters to
 * http://BASE_HOST/api/&lt;method&gt;; the reply is a JSON object, parsed with ModelObjectManager.
 * Asynchronous calls go out one after another on a background thread. The result is handed to
 * the UI thread in this order: delegate.willReceiveResult, game data merged into GameContext
 * (whenever the server answered, also with a requestErrorCode of its own such as -1999, the
 * update request whose notices come with it), the request delegate's apiCalledWithResult,
 * delegate.didReceiveResult. A call that gets no usable reply ends in a result carrying
 * requestErrorCode (the HTTP status, or CONNECTION_FAILED / MALFORMED_REPLY), success=false and
 * connectionError=true, and merges nothing.
 */
public class StormApiBase {

	/** requestErrorCode when the server could not be reached. */
	public static final int CONNECTION_FAILED = -1;
	/** requestErrorCode when the reply is not a JSON object. */
	public static final int MALFORMED_REPLY = -2;

	private static final int TIMEOUT_MILLIS = 30000;

	public StormApiDelegate delegate;

	/**
	 * Raw JSON of the last successful login, also written to the offline cache.
	 */
	public JSONObject cachedJsonResponse;

	private HttpClient httpClient;
	private final ExecutorService callQueue = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "StormApi");
			thread.setDaemon(true);
			return thread;
		}
	});
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * The StormApi singleton registered in ConfigManager.
	 */
	public static StormApiBase instance() {
		return (StormApiBase) ConfigManager.instance().getValue(ConfigManager.C_STORM_API);
	}

	/**
	 * True when a reply arrived and neither the client nor the server set requestErrorCode.
	 */
	public static boolean callSucceeded(StormHashMap result) {
		return result != null && result.getInt("requestErrorCode") == 0;
	}

	//----------------------------------------------------
	// Calls
	//----------------------------------------------------

	public void asyncCallMethod(String method, StormHashMap params, StormApiRequestDelegate requestDelegate) {
		final ApiCall call = new ApiCall(method, params, requestDelegate);
		callQueue.execute(new Runnable() {
			public void run() {
				executeApiCall(httpClient(), call);
			}
		});
	}

	/**
	 * Sends the call on the calling thread; called on the UI thread, the callbacks also run before
	 * this returns.
	 */
	public void syncCallMethod(String method, StormHashMap params, StormApiRequestDelegate requestDelegate) {
		executeApiCall(httpClient(), new ApiCall(method, params, requestDelegate));
	}

	/**
	 * Sends one call and hands its result to the UI thread. Returns whether a usable reply came.
	 */
	protected boolean executeApiCall(HttpClient client, final ApiCall call) {
		addPiggyBackedParameters(call);

		int requestErrorCode = 0;
		JSONObject json = null;
		StormHashMap result = null;
		try {
			HttpPost post = new HttpPost(apiUrl(call.method));
			post.setEntity(new UrlEncodedFormEntity(formParameters(call), "UTF-8"));
			HttpResponse response = client.execute(post);
			int status = response.getStatusLine().getStatusCode();
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (status != 200) {
				requestErrorCode = status;
			} else {
				json = new JSONObject(body);
				result = new ModelObjectManager().parseHashMap(json);
				if (result == null) {
					requestErrorCode = MALFORMED_REPLY;
				}
			}
		} catch (JSONException e) {
			requestErrorCode = MALFORMED_REPLY;
		} catch (Exception e) {
			Log.d(AppConfig.LOG_TAG, "api call " + call.method + " failed", e);
			requestErrorCode = CONNECTION_FAILED;
		}

		if (requestErrorCode != 0) {
			result = new StormHashMap();
			result.put("requestErrorCode", requestErrorCode);
			result.put("success", false);
			result.put("connectionError", true);
		} else if ("login".equals(call.method) && result.getBoolean("success")) {
			// The last login result is what the next start reads before its own login answers.
			cachedJsonResponse = json;
			GameContextOfflineCacheManager.instance().writeToDisk(json);
		}

		final StormHashMap callResult = result;
		final boolean answered = requestErrorCode == 0;
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliverResult(call, callResult, answered);
		} else {
			uiHandler.post(new Runnable() {
				public void run() {
					deliverResult(call, callResult, answered);
				}
			});
		}
		return answered;
	}

	private void deliverResult(ApiCall call, StormHashMap result, boolean answered) {
		if (delegate != null) {
			delegate.willReceiveResult(result);
		}
		if (answered) {
			updateGameData(result);
		}
		if (call.delegate != null) {
			call.delegate.apiCalledWithResult(result);
		}
		if (delegate != null) {
			delegate.didReceiveResult(result);
		}
	}

	/**
	 * Merges the result's keys into the GameContext fields of the same name.
	 */
	protected void updateGameData(StormHashMap newGameData) {
		RootGameContext.instance().mergeChanges(newGameData);
	}

	protected void addPiggyBackedParameters(ApiCall apiCall) {
	}

	protected String getApiContext() {
		return null;
	}

	//----------------------------------------------------
	// Web Service APIs shared by all apps
	//----------------------------------------------------

	public void applyChanges(StormApiRequestDelegate requestDelegate) {
		asyncCallMethod("applyChanges", null, requestDelegate);
	}

	public void resetUser(StormApiRequestDelegate requestDelegate) {
		asyncCallMethod("resetUser", null, requestDelegate);
	}

	public void getInstalledBinaryList(StormApiRequestDelegate requestDelegate) {
		asyncCallMethod("getInstalledBinaryList", null, requestDelegate);
	}

	public void getAds(StormApiRequestDelegate requestDelegate) {
		asyncCallMethod("getAds", null, requestDelegate);
	}

	public void setDeviceToken(String deviceToken, StormApiRequestDelegate requestDelegate) {
		StormHashMap parameters = new StormHashMap();
		parameters.put("deviceToken", deviceToken);
		asyncCallMethod("setDeviceToken", parameters, requestDelegate);
	}

	//----------------------------------------------------
	// Request building
	//----------------------------------------------------

	private synchronized HttpClient httpClient() {
		if (httpClient == null) {
			httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager());
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), TIMEOUT_MILLIS);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIMEOUT_MILLIS);
		}
		return httpClient;
	}

	/**
	 * The host is the BASE_HOST setting (manifest meta-data base_host), else AppConfig.BASE_HOST. A
	 * host without a scheme is reached over http.
	 */
	protected String apiUrl(String method) {
		String host = ConfigManager.instance().stringValue(ConfigManager.C_BASE_HOST);
		if (host.length() == 0) {
			host = AppConfig.BASE_HOST;
		}
		return (host.contains("://") ? host : "http://" + host) + "/api/" + method;
	}

	/**
	 * The call's parameters plus the session and api context. Strings, numbers and booleans are
	 * sent as text, anything else as JSON.
	 */
	private List<NameValuePair> formParameters(ApiCall call) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (call.parameters != null) {
			for (Map.Entry<String, Object> entry : call.parameters.entrySet()) {
				Object value = entry.getValue();
				if (value == null) {
					continue;
				}
				boolean plain = value instanceof CharSequence || value instanceof Number || value instanceof Boolean;
				pairs.add(new BasicNameValuePair(entry.getKey(), plain ? value.toString() : toJson(value).toString()));
			}
		}
		String session = RootGameContext.instance().session;
		if (session != null) {
			pairs.add(new BasicNameValuePair("session", session));
		}
		if (getApiContext() != null) {
			pairs.add(new BasicNameValuePair("apiContext", getApiContext()));
		}
		return pairs;
	}

	/**
	 * Maps and collections become JSON objects and arrays; other objects become an object of
	 * their public instance fields.
	 */
	private static Object toJson(Object value) {
		if (value == null) {
			return JSONObject.NULL;
		}
		if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean) {
			return value;
		}
		if (value instanceof Enum) {
			return ((Enum<?>) value).ordinal();
		}
		try {
			if (value instanceof Map) {
				JSONObject json = new JSONObject();
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
					json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
				}
				return json;
			}
			if (value instanceof Collection) {
				JSONArray array = new JSONArray();
				for (Object element : (Collection<?>) value) {
					array.put(toJson(element));
				}
				return array;
			}
			JSONObject json = new JSONObject();
			for (Field field : value.getClass().getFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					json.put(field.getName(), toJson(field.get(value)));
				}
			}
			return json;
		} catch (Exception e) {
			return value.toString();
		}
	}
}
