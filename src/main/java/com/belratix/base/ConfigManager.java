/*
 * Keeps one process-wide map of configuration values, reached through instance(), which creates it
 * on first use. The string constants are the keys callers pass. turnOn and turnOff store Booleans
 * that boolValue reads back, stringValue reads strings, and setValue and getValue store and return
 * any object. All of these methods read and write the same map, so the last write to a key wins
 * whatever method made it. The file also declares the interface that item move views implement.
 */
package com.belratix.base;

import com.belratix.app.model.Cell;

/**
 * ConfigManager holds all configurations for view instances. It holds things such as settings between Local and QA environments.
 */
public class ConfigManager {
	
	// Config Manager types
	public static final String C_GAME_CONTROLLER        = "GameController";		// Game Controllers
	/**
	 * These type-name constants are plain strings like the setting keys below, and nothing in this
	 * class ties them to any particular value.
	 */
	public static final String C_CAMERA_VIEW            = "CameraView";			// Camera Views and Subclasses
	public static final String C_ITEM_MOVE_VIEW         = "ItemMoveView";		// Item Move Views
	public static final String C_CUSTOM_FONT_HELPER     = "CustomFontHelper";	// Custom Font Helper
	public static final String C_ON_BOARD_BLOCK_EXPANSION = "OnBoardBlockExpansion";
	public static final String C_DIALOG_MANAGER         = "DialogManager";		// Dialog Manager
	public static final String C_STORM_API 			    = "StormApi";			// API
	public static final String C_APP_BASE       = "AppBase";
	public static final String C_GAME_CONTEXT   = "GameContext";
	
	// Environments
	public static final String C_ENV_CASUAL     = "ENV_CASUAL";
	public static final String C_ENV_DOLPHIN    = "ENV_DOLPHIN";
	public static final String C_ENV_LOCAL      = "C_ENV_LOCAL";
	public static final String C_ENV_PROD       = "ENV_PROD";
	public static final String C_ENV_PROD_TEST  = "ENV_PROD_TEST";
	public static final String C_ENV_QA         = "ENV_QA";
	
	// The following is Singleton
	private static ConfigManager configManager = null;	 	// Instance
	/**
	 * Created only inside instance(), so a ConfigManager made with new elsewhere has a null map,
	 * and every accessor on it throws NullPointerException.
	 */
	private StormHashMap configByKey;						// Config Object
	
	// Static Keys for Settings
	public static final String C_POINTS                              = "POINTS"; 
	/**
	 * Each key below is just the string stored in the map, and the map doesn't limit which value
	 * type goes with which key.
	 */
	public static final String C_CLIENT_VERSION                      = "CLIENT_VERSION"; 
	/**
	 * These per-title keys and the flag keys that follow are usually set through turnOn or turnOff
	 * and read through boolValue.
	 */
	public static final String C_BAKERY_STORY                        = "BAKERY_STORY";
	public static final String C_CITY_STORY                          = "CITY_STORY";
	public static final String C_FASHION_STORY                       = "FASHION_STORY";
	public static final String C_FARM_STORY                          = "FARM_STORY";
	public static final String C_NIGHTCLUB_STORY                     = "NIGHTCLUB_STORY";
	public static final String C_RESTAURANT_STORY                    = "RESTAURANT_STORY";
	public static final String C_KNIGHT_WARS                         = "KNIGHT_WARS";
	public static final String C_PREMIUM                             = "PREMIUM";
	public static final String C_PLIST                               = "USE_PLIST"; 
	/**
	 * The logging keys are ordinary boolean entries, read the same way as the other flags.
	 */
	public static final String C_MODE_LOGGING                        = "MODE_LOGGING";
	public static final String C_DOWNLOAD_MANAGER_LOGGING            = "DOWNLOAD_MANAGER_LOGGING";
	public static final String C_QUEST_LOGGING                       = "QUEST_LOGGING";
	public static final String C_API_LOGGING                         = "API_LOGGING";
	public static final String C_API_USE_MAIN_THREAD                 = "API_USE_MAIN_THREAD";
	public static final String C_TUTORIAL_LOGGING                    = "TUTORIAL_LOGGING";
	public static final String C_STARTUP_LOGGING                     = "STARTUP_LOGGING";
	public static final String C_INPUT_LOGGING                       = "INPUT_LOGGING";
	public static final String C_TEXTURE_LOGGING                     = "TEXTURE_LOGGING";
	public static final String C_DISABLE_PARTICLE                    = "DISABLE_PARTICLE";
	public static final String C_SHOW_EXTRA_SETTINGS                 = "SHOW_EXTRA_SETTINGS";
	public static final String C_CASH_REDEMPTION_SCHEDULE            = "CASH_REDEMPTION_SCHEDULE";
	public static final String C_SHOW_FPS                            = "SHOW_FPS";
	public static final String C_BASE_HOST                           = "BASE_HOST";
	public static final String C_DISABLE_AVATAR_STATUS               = "DISABLE_AVATAR_STATUS";
	public static final String C_CLIENT_CONTENT_CDN_VERSION          = "CLIENT_CONTENT_CDN_VERSION";
	public static final String C_USE_BOARD_RATING                    = "USE_BOARD_RATING";
	public static final String C_USE_FLEX_BLOCK_EXPANSION            = "USE_FLEX_BLOCK_EXPANSION";
	public static final String C_USE_BLOCK_EXPANSION                 = "USE_BLOCK_EXPANSION";
	public static final String C_USE_TIMING_EXPANSION                = "USE_TIMING_EXPANSION";
	/**
	 * The scale and factor keys hold non-boolean values, so they are meant for setValue and
	 * getValue rather than turnOn and boolValue.
	 */
	public static final String C_TEXTURE_WIDTH_SCALE                 = "TEXTURE_WIDTH_SCALE";
	public static final String C_TEXTURE_HEIGHT_SCALE                = "TEXTURE_HEIGHT_SCALE";
	public static final String C_SCALING_FACTOR                      = "SCALING_FACTOR";
	public static final String C_NEW_ITEM_MOVE_MODE                  = "NEW_ITEM_MOVE_MODE";
	public static final String C_OFFLINE_CACHE                       = "OFFLINE_CACHE";
	public static final String C_SECURE_S8CACHE                      = "SECURE_S8CACHE";
	public static final String C_SECURE_S8CACHE_SALT                 = "SECURE_S8CACHE_SALT";
	public static final String C_IMAGE_CACHE_LOGGING                 = "IMAGE_CACHE_LOGGING";
	public static final String C_LOCAL_PARTICLE_SCHEMES              = "LOCAL_PARTICLE_SCHEMES";
	public static final String C_OPENGL_GC                           = "OPENGL_GC";
	public static final String C_USE_BINARY_ANIMATION_DATA           = "USE_BINARY_ANIMATION_DATA";
	public static final String C_OPENGL_FONT_TEXTURE                 = "OPENGL_FONT_TEXTURE";
	public static final String C_SOUNDS_LOADED                       = "SOUNDS_LOADED";
	public static final String C_PACKAGES_ENABLED                    = "PACKAGES_ENABLED";
	public static final String C_ENABLE_TEXTURE_SCALING              = "ENABLE_TEXTURE_SCALING";
	/**
	 * The stored key string differs from the constant's name, so lookups must go through the
	 * constant rather than a typed-out string.
	 */
	public static final String C_IAP_ENABLED                         = "ENABLE_IAP";
	public static final String C_OPENGL_GC_LOGGING                   = "OPENGL_GC_LOGGING";
	public static final String C_CASUAL_NO_DEFAULT_BACKGROUND_MUSIC  = "CASUAL_NO_DEFAULT_BACKGROUND_MUSIC";
	public static final String C_CASUAL_SKIP_SYNC_MUSIC_AFTER_SPLASH = "CASUAL_SKIP_SYNC_MUSIC_AFTER_SPLASH";
	public static final String C_CASUAL_LOGIN_REQUIRED               = "CASUAL_LOGIN_REQUIRED";
	public static final String C_FAKE_DELAY                          = "FAKE_DELAY";
	public static final String C_MARKET_TAB_SWITCH                   = "MARKET_TAB_SWITCH";
	/**
	 * This key has no C_ prefix, unlike its neighbours, but is used the same way.
	 */
	public static final String IS_HIGH_END_DEVICE                    = "IS_HIGH_END_DEVICE";
	public static final String C_CUSTOM_FONTS                        = "CUSTOM_FONTS";
	public static final String C_ARTIST_BUILD                        = "ARTIST_BUILD";
	/**
	 * Holds a length value rather than a flag, so it is read with getValue.
	 */
	public static final String C_FONT_STRING_MAXIMUM_LENGTH          = "FONT_STRING_MAXIMUM_LENGTH";
	
	/**
	 * Singleton instance of ConfigManager.
	 */
	public static ConfigManager instance(){
		// Lazy creation: the first call builds the instance and its map together, and later calls
		// return the same object.
		if (configManager == null){
			configManager = new ConfigManager();
			configManager.configByKey = new StormHashMap();
		}
		return configManager;
	}
	
	/**
	 * For a Boolean Key, return the value
	 */
	public boolean boolValue(String key){
		// Delegates to the map's getBoolean, so the result for a missing or non-Boolean entry is
		// whatever StormHashMap decides.
		return this.configByKey.getBoolean(key);
	}
	/**
	 * Turn on a configuration
	 */
	public void turnOn(String key){
		// Overwrites any earlier value for the key, including one stored by setValue.
		this.configByKey.put(key, new Boolean(true));
	}
	/**
	 * Turn off a configuration
	 */
	public void turnOff(String key){
		// Stores an explicit false rather than removing the key.
		this.configByKey.put(key, new Boolean(false));
	}
	/**
	 * Get string from a key
	 */
	public String stringValue(String key){
		// Delegates to the map's getString, with the same dependence on StormHashMap for missing
		// keys.
		return this.configByKey.getString(key);
	}
	/**
	 * Set a key and put in an object value
	 */
	public void setValue(String key, Object value){
		// Any object can go under any key, and a later turnOn or turnOff on the same key replaces
		// it.
		this.configByKey.put(key, value);
	}
	
	/**
	 * Get the value for a key
	 */
	public Object getValue(String key){
		// Returns the stored object uncast, so the caller must know the type it put in.
		return this.configByKey.get(key);
	}
	
	/**
	 * Implemented by views that show an item being moved to a cell.
	 */
	public interface ItemMoveViewProtocol{
		/**
		 * Moves the view to the target cell for the named action.
		 */
		public void update(Cell targetCell,String actionName);
		public void show();
		public void hide();
		/**
		 * Returns the cell the view is currently tied to.
		 */
		public Cell cell();
	}
}
