/*
 * Tracks motion files that are being preloaded and tells waiting delegates once each recorded file
 * yields a composition from MotionSystem. preloadLevelStart and preloadCloudClearing pass file
 * descriptions to addToPreload, which starts a load only for bundled or cached files and records
 * their names. donePreloading checks the recorded names. checkPreloadingWithDelegate either calls
 * back at once or queues the delegate behind one shared game-loop timer that runs checkPreloading
 * until loading is done. preloadMap starts loads without recording them, so nothing waits on map
 * files.
 */
package com.belratix.app.utilities;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.util.DownloadManager;
import com.belratix.dolphin.motionLib.MotionSystem;
import com.belratix.dolphin.motionLib.proto.CachedCompositionPB;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Preloader {
	/**
	 * Delegates waiting for completion; each is called once and then dropped.
	 */
	private List<PreloaderDelegate> delegates = new ArrayList<Preloader.PreloaderDelegate>();
    /**
     * Stays null until a level-start or cloud-clearing preload creates it; donePreloading treats
     * null or empty as finished.
     */
    private List<String> filesToPreload;
    private GameLoopTimerSelector checkPreloadingTimer;
    
	private static Preloader instance = null;
	public static Preloader instance() {
		if (instance == null) {
			instance = new Preloader();
		}
		return instance;
	}
	
	/**
	 * Afterwards delegates and filesToPreload are null, so this instance should not be used for
	 * new preloads.
	 */
	protected void dealloc() {
		if (delegates != null) {
			delegates.clear();
			delegates = null;
		}
		
		checkPreloadingTimer = null;
		if (filesToPreload != null) {
			filesToPreload.clear();
			filesToPreload = null;
		}
	}
	
    /**
     * Stops at the first recorded file whose composition is still null and reports false;
     * otherwise reports true.
     */
    protected boolean donePreloading() {
        MotionSystem ms = MotionSystem.instance;
        
        if (filesToPreload != null) {
        	Iterator<String> i = filesToPreload.iterator();
        	while (i.hasNext()) {
        		String fileName = i.next();
        		CachedCompositionPB.CachedComposition comp = ms.compositionFromFile(MotionSystem.motionFileNameFromFile(fileName));
        		if (comp == null) {
        			return false;
        		}
        	}
        }
        
        return true;
    }
	
    /**
     * When loading is done, this removes the timer under the same name it was registered with,
     * then notifies and clears the queue so a later wait starts fresh.
     */
    protected void checkPreloading() {
        if (donePreloading()) {
            GameController.instance().removeGameLoopTimerSelector("checkPreloadingTimer");
            checkPreloadingTimer = null;
            for (PreloaderDelegate del : delegates) {
            	del.preloadComplete();
            }
            delegates.clear();
        }
    }
    
    /**
     * The list is built only when none exists yet, so repeat calls add nothing. If
     * preloadCloudClearing created the list first, the level-start files are skipped.
     */
    public void preloadLevelStart() {
    	if (filesToPreload == null) {
    		filesToPreload = new ArrayList<String>();
    		
    		Iterator<StormHashMap> i = GameContext.instance().appConstants.levelStartMotionFilesToPreload.iterator();
    		while (i.hasNext()) {
    			StormHashMap motionFileDict = i.next();
    			addToPreload(motionFileDict);
    		}
    	}
    }
    
    /**
     * Loads are started but not recorded, so donePreloading never waits on these files.
     */
    public void preloadMap() {
        MotionSystem ms = MotionSystem.instance;
        
        Iterator<StormHashMap> i = GameContext.instance().appConstants.mapMotionFilesToPreload.iterator();
        while (i.hasNext()) {
            StormHashMap motionFileDict = i.next();
            String fileName = motionFileDict.getString("fileName");
            String baseName = motionFileDict.getString("baseName");
            ms.preloadCompositionFromFile(MotionSystem.motionFileNameFromFile(fileName),baseName);
        }
    }
    
    /**
     * Creates the list if needed, because addToPreload appends to it and expects it to exist.
     */
    public void preloadCloudClearing() {
    	if (filesToPreload == null) {
    		filesToPreload = new ArrayList<String>();
    	}
    	
        StormHashMap motionFileDict = new StormHashMap();
        motionFileDict.put("fileName","cloud_clearing.pbin");
        motionFileDict.put("baseName","cloud_clearing");
        addToPreload(motionFileDict);
    }
    
    /**
     * Requires filesToPreload to be non-null. Files that are neither bundled nor cached are
     * skipped entirely and are not waited for.
     */
    public void addToPreload(StormHashMap fileDict) {
        MotionSystem ms = MotionSystem.instance;
        
        boolean accept = false;
        
        String fileName = fileDict.getString("fileName");
        String baseName = fileDict.getString("baseName");
        
        // Keeps the text before the first dot, e.g. "cloud_clearing.pbin" becomes "cloud_clearing"
        // and then "cloud_clearing.pbin" again.
        String baseFileName = fileName.split("\\.")[0];
        String pbinFileName = baseFileName + ".pbin";
        
        
        boolean bundled = DownloadManager.instance().isBundled(pbinFileName);
        
        boolean cached = DownloadManager.instance().getCachedFile(fileName) != null ? true : false;
        
        if (bundled || cached) {
            accept = true;
        }
        
        if (accept) {
            ms.preloadCompositionFromFile(MotionSystem.motionFileNameFromFile(fileName),baseName);
            // Adding the same file twice records it twice; donePreloading just checks it twice.
            filesToPreload.add(fileName);
        }
    }
    
    public void checkPreloadingWithDelegate(PreloaderDelegate del) {
        if (donePreloading()) {
            del.preloadComplete();
        } else {
            delegates.add(del);
            // Only one timer is created however many delegates queue; they all share it until
            // checkPreloading finishes.
            if (checkPreloadingTimer == null) {
                checkPreloadingTimer = GameLoopTimerSelector.timerSelector("checkPreloadingTimer", 
                                            new Runnable() { public void run() {
                                                Preloader.this.checkPreloading();
                                            }}, 
                                            0.0, 0.2f, true);
                GameController.instance().addGameLoopTimerSelector(checkPreloadingTimer, true);
            }
        }
    }
    
    public interface PreloaderDelegate {
        public void preloadComplete();
    }
}
