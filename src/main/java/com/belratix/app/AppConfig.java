package com.belratix.app;

import android.os.Build;

import com.belratix.app.model.BackgroundLayer;
import com.belratix.app.model.BubbleItem;
import com.belratix.app.model.BubbleLeaderboard;
import com.belratix.app.model.BubbleLeaderboardLevelInfo;
import com.belratix.app.model.IslandData;
import com.belratix.app.model.IslandProgress;
import com.belratix.app.model.LevelDescriptor;
import com.belratix.app.model.LevelProgress;
import com.belratix.app.model.LevelTutorial;
import com.belratix.app.model.MapDecoration;
import com.belratix.app.model.Tutorial;
import com.belratix.app.model.TutorialStep;
import com.belratix.app.utilities.DialogManagerDelegate;
import com.belratix.base.ConfigManager;
import com.belratix.casual.AppConfigBase;
import com.belratix.casual.util.DialogManager;

/**
 * App-wide constants, plus the startup hook that registers server model names and sets
 * ConfigManager flags and values.
 */
public class AppConfig extends AppConfigBase {
    public static final String LOG_TAG     = "Storm8";
    public static final String MEMORY      = "S8Memory";
    public static final String TIME        = "S8Time";
    
    public static final String BASE_HOST           = "game.example";                             //What host to use for web calls
    public static final boolean ARTIST_BUILD       = false;                                            //Artist build
    
    // QA build flag
    public static final boolean IS_QA				=	false;

    // Version control
    public static final String CLIENT_VERSION           = "1.1.1.5g";
    public static final String CLIENT_CONTENT_CDN_VERSION = "1020";
    public static final String OS_NAME = "Android";
    /**
     * Zero-padded API level and release string: SDK_INT 9 with release "2.3.3" gives "09_2.3.3",
     * and SDK_INT 19 with "4.4.2" gives "19_4.4.2".
     */
    public static final String OS_VERSION = String.format("%02d_%s", Build.VERSION.SDK_INT, Build.VERSION.RELEASE);

    // Log category enables
    public static final boolean INFO_LOGGING            = false;             // Enable info log statements
    public static final boolean IAP_LOGGING             = false;             // Enable iAp log statements
    public static final boolean API_LOGGING             = false;             // Enable Api log statements
    public static final boolean C2DM_LOGGING            = false;             // Enable C2DM log statements
    public static final boolean TIME_LOGGING            = false;             // Enable Time log statements
    public static final boolean MEM_USAGE_LOGGING       = false;             // Enable Memory Usage log statements
    public static final boolean ACTION_LOGGING          = false;             // Enable Action log statements
    public static final boolean GL_LOGGING              = false;             // Enable GL log statements
    public static final boolean INPUT_LOGGING           = false;             // Enable Input log statements
    public static final boolean MUSIC_LOGGING = false;

    // Device specific config
    public static final String EMULATOR_UDID = "200142d4efd4c87b";

    public static final boolean ENABLE_TRACING          = false;
    public static final boolean DISABLE_OFFLINE_CACHE   = false;

    public static final boolean ENABLE_TOAST            = false;             // Enable or disable toast
    /**
     * Not final, so it can be reassigned at runtime. init() does not read it.
     */
    public static boolean ENABLE_IAP                    = false;

    public static String MARKET_SOURCE                = "androidmarket";

    /**
     * Base initialization runs first, then the app entries and flags are added on top. Call this
     * before any server model data is parsed, since a name missing from nameClassMap cannot be
     * turned into a class.
     */
    public static void init()
    {
        AppConfigBase.init();
        
        //Add app classes to model map so the model library can create them.
        //String = name returned from server
        //Class = class definition
        nameClassMap.put("BackgroundLayer", BackgroundLayer.class);
        // Keys must match the server's type names exactly. A put with an existing key replaces the
        // earlier class.
        nameClassMap.put("BubbleLeaderboard", BubbleLeaderboard.class);
        nameClassMap.put("BubbleLeaderboardLevelInfo", BubbleLeaderboardLevelInfo.class);
        nameClassMap.put("IslandData", IslandData.class);
        nameClassMap.put("IslandProgress", IslandProgress.class);
        nameClassMap.put("LevelDescriptor", LevelDescriptor.class);
        nameClassMap.put("LevelProgress", LevelProgress.class);
        nameClassMap.put("MapDecoration", MapDecoration.class);
        nameClassMap.put("Tutorial", Tutorial.class);
        nameClassMap.put("LevelTutorial", LevelTutorial.class);
        nameClassMap.put("TutorialStep", TutorialStep.class);
        nameClassMap.put("BubbleItem", BubbleItem.class);
        
        //gameconstant string -> app config value
        ConfigManager.instance().turnOn("USE_BINARY_ANIMATION_DATA");

        ConfigManager.instance().turnOn("CASUAL_LOGIN_REQUIRED");
        
        // This ConfigManager flag is turned on no matter what the ENABLE_IAP field above holds.
        // The two are independent.
        ConfigManager.instance().turnOn("ENABLE_IAP");

        ConfigManager.instance().turnOn("PACKAGES_ENABLED");

        // ConfigManager receives these values only here. Editing the constants has no effect there
        // until init() runs again.
        ConfigManager.instance().setValue("CLIENT_VERSION", AppConfig.CLIENT_VERSION);
        ConfigManager.instance().setValue("CLIENT_CONTENT_CDN_VERSION", AppConfig.CLIENT_CONTENT_CDN_VERSION);
        ConfigManager.instance().setValue("OPENGL_FONT_TEXTURE", "default_numbers_only.s8i");
        ConfigManager.instance().setValue("SCALING_FACTOR",1.0f);
        
        //Use our custom dialog delegate
        DialogManager.instance().setDelegate(DialogManagerDelegate.instance());
    }
}
