/*
 * Provides a static entry point for sound. play and stopLooping forward to the RootAppBase
 * registered under "AppBase" in ConfigManager, and loadFile downloads a sound file and registers
 * it with the app once the download completes.
 */
package com.belratix.base.util;

import com.belratix.base.ConfigManager;
import com.belratix.base.RootAppBase;
import com.belratix.base.StormHashMap;

public class SoundEffect
{
    private final static String defaultSuffix = ".mp3";
    
    private final static String androidPrefix = "android/";
    
    /**
     * Each call returns a new listener; when the download was not served from the bundle, it loads
     * the cached file under the "name" that loadFile put in its info map.
     */
    private static DownloadManager.DownloadDelegate delegate()
    {
        return new DownloadManager.DownloadDelegate()
        {
            @Override
            public void downloadComplete(DownloadManager.Download download)
            {
                if (!download.inBundle)
                {
                    StormHashMap data = download.data(this);
                    RootAppBase.instance().loadSoundFromCache(download.targetFile, data.getString("name"));
                }
            }
        };
    }
    
    public static void play(String name)
    {
    	// Priority defaults to 0, the same value the looping overload passes.
    	SoundEffect.play(name, 0);
    }
    
    public static void play(String name, int priority)
    {
        RootAppBase appBase = (RootAppBase) ConfigManager.instance().getValue("AppBase");
        appBase.playSound(name, priority);
    }
    
    public static void play(String name, boolean isLoopingSound)
    {
        RootAppBase appBase = (RootAppBase) ConfigManager.instance().getValue("AppBase");
        appBase.playSound(name, isLoopingSound, 0);
    }
    
    public static void stopLooping(String fileName)
    {
        RootAppBase appBase = (RootAppBase) ConfigManager.instance().getValue("AppBase");
        appBase.stopSound(fileName);
    }
    
    public static void loadFile(String fileName)
    {
        // Example: loadFile("coin") requests "android/coin.mp3" through DownloadManager's sound
        // URL, and the sound is later registered as "coin".
        String url = DownloadManager.defaultSoundUrlWithFileName(androidPrefix + fileName + defaultSuffix);
        
        StormHashMap info = new StormHashMap();
        info.put("name", fileName);
        
        DownloadManager.instance().loadFile(url, SoundEffect.delegate(), info);
    }
}
