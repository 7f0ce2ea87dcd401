package com.belratix.base.util;

import android.content.Context;
import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.base.ConfigManager;
import com.belratix.dolphin.utilities.DataReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Keeps the last login result on disk, so the next start has game data before its own login
 * answers. The file lives in the app's private files directory.
 */
public class GameContextOfflineCacheManager {

	private static final String CACHE_FILE_NAME = "gamecontext_offline_cache.json";

	private static GameContextOfflineCacheManager instance;

	public static synchronized GameContextOfflineCacheManager instance() {
		if (instance == null) {
			instance = new GameContextOfflineCacheManager();
		}
		return instance;
	}

	private File cacheFile() {
		Context context = (Context) ConfigManager.instance().getValue(ConfigManager.C_APP_BASE);
		return new File(context.getFilesDir(), CACHE_FILE_NAME);
	}

	/**
	 * Returns the cached result, or null when there is none or it does not parse.
	 */
	public synchronized JSONObject readFromDisk() {
		File file = cacheFile();
		if (!file.exists()) {
			return null;
		}
		try {
			return new JSONObject(DataReader.readFileAsString(new FileInputStream(file)));
		} catch (Exception e) {
			Log.d(AppConfig.LOG_TAG, "offline cache unreadable", e);
			return null;
		}
	}

	/**
	 * Replaces the cache with this result.
	 */
	public synchronized void writeToDisk(JSONObject result) {
		try (OutputStream out = new FileOutputStream(cacheFile())) {
			out.write(result.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.d(AppConfig.LOG_TAG, "offline cache not written", e);
		}
	}

	public synchronized void clear() {
		cacheFile().delete();
	}
}
