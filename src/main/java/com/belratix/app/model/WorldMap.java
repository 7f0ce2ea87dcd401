/*
 * Runs a scrollable, zoomable island map. It builds Island views from the game's island data, lays
 * them out in a single column and keeps the camera inside padded bounds around them. It also turns
 * touch, drag and pinch notifications into selection, panning and zoom. show() registers the input
 * observers, builds islands, decorations and ad bubbles, computes camera bounds and reapplies the
 * current mode; hide() removes the observers and disposes the decorations, so show() has to run
 * again before input reaches this object. Selection and mode are coupled: setSelectedIsland
 * switches between normal and detail mode, and each mode change reconfigures the camera zoom and
 * every island and decoration. Panning state (bounds, scroll locks, velocity, bounce flags and the
 * repeating camera timer) is shared by the drag, drag-end, zoom and animateCamera handlers.
 */
package com.belratix.app.model;

import com.belratix.app.AppOffset;
import com.belratix.app.contextmenuviews.radialcontextmenuview.RadialContextMenuView;
import com.belratix.app.controllers.GameController;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.promotion.view.PromotionAdDialogView;
import com.belratix.base.util.ContextMenu;
import com.belratix.base.util.DownloadManager;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.base.view.MessageDialogView;
import com.belratix.casual.controllers.AppBase;
import com.belratix.casual.controllers.InputHandling.GameInputHandler;
import com.belratix.dolphin.drive.Camera;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveScene;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.promotion.model.PromotionAdBillboard;

import java.util.ArrayList;
import java.util.List;

public class WorldMap {

    // Swipe constants
    static final int MAX_VERT_DISTANCE = 40;
    /**
     * Screen-space thresholds. A drag whose summed horizontal and vertical travel is at most
     * MIN_SWIPE_DISTANCE counts as a tap in normal mode. In detail mode a swipe needs at least
     * MIN_HORIZ_DISTANCE of horizontal travel and at most MAX_VERT_DISTANCE of vertical drift.
     */
    static final int MIN_SWIPE_DISTANCE = 40;
    static final int MIN_HORIZ_DISTANCE = 45;
    /**
     * Set on touch-down and drag-end respectively. They are compared in handleDraggedEndEvent and
     * handleSwipeView.
     */
    CGPoint swipeStart;
    CGPoint swipeEnd;

    /**
     * Notification name posted by setSelectedIsland when the selection changes to an island with
     * client data, or is cleared.
     */
    public static final String ISLAND_SELECTED_EVENT = "didSelectIsland";
    public enum MapMode {
        MapModeNormal,
        MapModeDetail
    };

    /**
     * Current map mode; change it through setMode so the matching enter routine runs.
     */
    public MapMode mode = MapMode.MapModeNormal;
    /**
     * World position the camera targets when bounds are recomputed in updateCamera. It is
     * overwritten on each island selection.
     */
    public Vertex lastTarget = Vertex.make();
    /**
     * Lazily created by instance(); every caller shares this one object and its camera state.
     */
    private static WorldMap instance; 
    /**
     * Hard edges of the visible area set in updateCamera. Upper-left holds min x and max z,
     * lower-right holds max x and min z, because screen-up is the +z direction in these
     * comparisons.
     */
    private Vertex boundsUpperLeft = Vertex.make();
    private Vertex boundsLowerRight = Vertex.make();
    /**
     * Set by handleZoomEvent when the visible span on that axis is wider than the bounds. While
     * set, drags and inertia are frozen on that axis.
     */
    private boolean lockZScroll;
    private boolean lockXScroll;
    /**
     * Camera position saved before flying to a selected island. enteringNormalMode animates back
     * to it unless it is the zero vertex, which updateCamera writes to mean "nothing saved".
     */
    private Vertex lastZoomPosition = Vertex.make();
	/**
	 * Time of the previous drag sample. Zero marks the start of a new drag, so no velocity is
	 * estimated from the first sample.
	 */
	private double lastDragTimeStep;
	/**
	 * Set while animateCamera is pulling the view back from past an edge: L/S for the
	 * larger/smaller side, Z/X for the axis. The animation only stops when all four are clear.
	 */
	private boolean bouncingLZ;
	private boolean bouncingSZ;
	private boolean bouncingLX;
	private boolean bouncingSX;
    /**
     * Repeating game-loop timer that runs animateCamera after a fling. Replace it only through
     * setCameraTimer, so the old one is unregistered.
     */
    private GameLoopTimerSelector cameraTimer;
    
    public static WorldMap instance() {
        if(instance == null) {
            instance = new WorldMap();
        }
        return instance;
    }
    
    /**
     * Hides first, which unregisters observers and disposes decorations, then disposes the
     * background. The observer removal here also covers a dealloc without a prior hide.
     */
    public void dealloc() {
        hide();
        if(background != null) {
            background.dealloc();
            background = null;
        }
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }
    
    /**
     * No-op when the mode is unchanged, so the enter routines run only on a real transition.
     * Callers that need the detail setup reapplied must call enteringDetailMode directly, as
     * moveToIsland does.
     */
    protected void setMode(final MapMode newMode) {
        if (this.mode != newMode) {
            this.mode = newMode;
            
            if (this.mode == MapMode.MapModeNormal) {
                enteringNormalMode();
            }
            else {
                enteringDetailMode();
            }
        }
    }
    
    private void enteringNormalMode() {
        // Restores the zoom saved by the last pinch (lastZoom) and turns edge restriction back on
        // after detail mode disabled it.
        DriveEngine.currentScene().camera().setAnimateToZoom(lastZoom);
        DriveEngine.currentScene().camera().edgeRestrictionDisabled = false;
        for (Island i : islands) {
            i.exitDetailMode();
        }
        for (MapDecorationDriveModel decoration : decorations) {
            decoration.exitDetailMode();
        }
        
        // A zero vertex means no pre-selection camera position was recorded, so the camera stays
        // where it is.
        if( !lastZoomPosition.equals(Vertex.make(0,0,0)))
                DriveEngine.currentScene().camera().setAnimateToPosition(lastZoomPosition);
    }
    
    /**
     * Zooms to the fixed detail zoom with edge restriction off, so the camera can centre on an
     * island near the map edge. It tells every island which one is selected and stops any fling
     * animation, so inertia cannot pull the camera off the island.
     */
    public void enteringDetailMode() {
        DriveEngine.currentScene().camera().setAnimateToZoom(AppOffset.MAP_DETAIL_ZOOM);
        DriveEngine.currentScene().camera().edgeRestrictionDisabled = true;
        for (Island i : islands) {
            i.enterDetailModeForIsland(selectedIsland);
        }
        for (MapDecorationDriveModel decoration : decorations) {
            decoration.enterDetailMode();
        }
        setCameraTimer(null);
    }
    
    /**
     * Map backdrop model; created by fixPositions or lazily by show, and disposed in dealloc.
     */
    public MapBackgroundDriveModel background;

    /**
     * Assigns layout coordinates by a breadth-first walk from island 1 along childIds. Each island
     * dequeued gets x 0 and y 2 × its visit order, so island 1 is at 0 and its children 2 and 3
     * are at 2 and 4. Children with a non-zero promo app id are set aside as cross-promos and are
     * not walked further. The background is then sized and centred over the full y range.
     */
    public void fixPositions() {
        List<IslandData> queue = new ArrayList<IslandData>();
        List<IslandData> crossPromos = new ArrayList<IslandData>();
        
        // Sentinels: if nothing is placed, maxZ + minZ is 0 and the background is centred at the
        // origin.
        float maxZ = -10000.0f;
        float minZ = 10000.0f;
        
        IslandData rootIsland = (IslandData) GameContext.instance().islands.get(Island.islandKey(1));
        if(rootIsland != null) {
            queue.add(rootIsland);
            int verticalIndex = 0;
            
            
            /*
             * In case of a cycle, this is an infinite loop here.
             * */
            
            while(queue.size() > 0) {
                // Removing from the head keeps the visit breadth-first, so siblings get
                // consecutive rows.
                IslandData current = queue.remove(0);
                current.positionX = 0;  // one column
                current.positionY = 2*verticalIndex;
                maxZ = Math.max(maxZ,current.positionY);
                minZ = Math.min(minZ,current.positionY);
                ++ verticalIndex;
                if(current.childIds != null)
                for(int i : current.childIds) {
                    IslandData child = (IslandData) GameContext.instance().islands.get(Island.islandKey(i));
                    if(child != null) {
                        // Cross-promo children are collected rather than queued, so their own
                        // children are never visited.
                        if(child.promoAppleAppId == 0) {
                            queue.add(child);
                        } else {
                            // handled below
                            crossPromos.add(child);
                        }
                    }
                }
            }
        }
        
        // place cross-promos in the same column, in negative Y space
        StormHashMap billboards = (StormHashMap)RootGameContext.instance().ads.get("billboard");
        // Cross-promos are only positioned when a billboard ad dictionary exists; otherwise they
        // keep whatever position they had.
        if(billboards != null) {
            List<PromotionAdBillboard> billboardAds = (List<PromotionAdBillboard>)billboards.get("ads");
            // Cross-promos count down from row -1: the first gets y -2, the next -4, and so on,
            // below island 1.
            int crossPromoIndex = -1;
            for(IslandData crossPromo : crossPromos) {
                crossPromo.positionX = 0;
                crossPromo.positionY = 2 * crossPromoIndex;
                // find ad that matches this cross-promo
                for(PromotionAdBillboard billboardAd : billboardAds) {
                    // Every billboard ad with the matching app id gets both its model and
                    // billboard offsets moved onto the cross-promo's slot, so ad and island draw
                    // at the same spot.
                    if( billboardAd.appleAppId == crossPromo.promoAppleAppId) {
                        ((PromotionAdBillboard)billboardAd).offsetX = crossPromo.positionX;
                        ((PromotionAdBillboard)billboardAd).offsetZ = crossPromo.positionY;
                        ((PromotionAdBillboard)billboardAd).billboardOffsetX = crossPromo.positionX;
                        ((PromotionAdBillboard)billboardAd).billboardOffsetZ = crossPromo.positionY;
                    }
                    
                }
                maxZ = Math.max(maxZ,crossPromo.positionY);
                minZ = Math.min(minZ,crossPromo.positionY);
                
                crossPromoIndex -= 1;
            }
        }
        
        background = new MapBackgroundDriveModel();
        // Centred on the middle of the used rows. Example: islands at 0 to 8 and one cross-promo
        // at -2 give minZ -2, maxZ 8, so the centre z is 3.
        background.setPosition(0, 0, (maxZ+minZ)/2);
        
        background.width = 8;
        // Two units per island, matching the 2-unit row spacing, plus 8 units of margin.
        background.height = 2 * GameContext.instance().islands.size() + 8;
    }

    private Island firstIsland;
    
    public List<Island> islands = new ArrayList<Island>();
    /**
     * Builds Island objects only when the list is empty, so repeated show() calls reuse the same
     * instances and their state. Order follows the key iteration of the islands map, not island
     * number.
     */
    public void loadIslands() {
        if(islands.size() == 0) {
            // Load islands from game data
            for(String islandNumber : GameContext.instance().islands.keySet()) {
                IslandData islandData = (IslandData) GameContext.instance().islands.get(islandNumber);
                Island island = new Island(islandData);
                islands.add(island);
                
                // Island number 1 is the layout root in fixPositions and is also returned by
                // getFirstIsland.
                if(islandData.islandNumber == 1) {
                    // first island
                    this.firstIsland = island;
                }
            }
        }
    }

    /**
     * Triggers loadIslands if needed. It still returns null when no island has number 1.
     */
    public Island getFirstIsland() {
        if(firstIsland == null) {
            loadIslands();
        }
        return firstIsland;
    }
    
    /**
     * Order matters here: islands must be loaded before selection and unlock checks, decorations
     * and ad bubbles before camera setup, and the mode is re-entered last so its zoom and
     * per-island detail state apply on top of updateCamera's defaults.
     */
    public void show () {
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        nc.addObserver(this, "handleTouchDownEvent", "didReceiveTouchDown");
        nc.addObserver(this, "handleTouchUpEvent", "didReceiveTouchUp");
        nc.addObserver(this, "handleDraggedFromToEvent", "didReceiveDragFromTo");
        nc.addObserver(this, "handleDraggedEndEvent", "didReceiveDragEnd");
        nc.addObserver(this, "handleZoomEvent", "didReceiveZoom");
        
        DownloadManager downloadManager = DownloadManager.instance();

        // Create background or show if hidden
        if(background == null) {
            // Fallback backdrop when fixPositions has not run: a 60×60 model at the origin.
            background = new MapBackgroundDriveModel();
            background.setPosition(0, 0,  0);
            background.width = 60;
            background.height = 60;
        }
        background.setHidden(false);
        
        loadIslands();
        
        for(Island island : islands) {
            // show island
            island.setHidden(false);
            IslandData islandData = island.islandData;
            
        // Select the Island
        if (selectedIsland != null)
        {
            // A selection kept from before is re-applied to the island at exactly the same
            // position. If it is the same object, setSelectedIsland sees no change and does
            // nothing.
            Vertex selectedPosition = selectedIsland.position();
            if (island.position().distance(selectedPosition) == 0)
            {
                setSelectedIsland(island);
            }
        }
        else if (nextSelectedIslandIndex == islandData.islandNumber)
        {
            // A requested island (nextSelectedIslandIndex) is only honoured when nothing is
            // selected. The camera target is set before updateCamera runs, so the map opens
            // centred on it.
            lastTarget.set(island.position());
            
            // Reset
            nextSelectedIslandIndex = -1;
            
            // only the first two islands enter the detailed mode directly
            if (islandData.islandNumber <= 2)
            {
                // For islands 1 and 2 the mode is also forced to detail after selecting. Other
                // requested islands are centred but left in normal mode.
                setSelectedIsland(island);
                setMode(MapMode.MapModeDetail);
            }
            else	
            {
            	setMode(MapMode.MapModeNormal);
            }
        }
            
            // Plays the unlock transition only when the stored previous state is explicitly false.
            // On the first show there is no stored state (null), so islands that start unlocked do
            // not animate.
            if(island.unlocked()) {
                Boolean wasUnlocked = (Boolean)previousIslandsUnlockState.get(String.valueOf(island.islandNumber));
                if(wasUnlocked != null && !wasUnlocked) { 
                    island.unlockingIsland();
                    downloadManager.startPendingDownloads();
                }
            }
            
            // Stored under the island number as a string; the next show compares against it.
            previousIslandsUnlockState.put(String.valueOf(island.islandNumber),island.unlocked());
            
            island.refreshView();
        }

        // hide() empties this list, so decorations are rebuilt from game data on every show.
        if(decorations == null || decorations.size() == 0)
        {
            // map decorations
            for (MapDecoration mapDecoration : GameContext.instance().mapDecorations) {
                MapDecorationDriveModel decoration = new MapDecorationDriveModel(mapDecoration);
                decorations.add(decoration);
            }
        }
            
       refreshPromotionAdBillboardModel();
       for (MapDecorationDriveModel decoration : decorations) {
           decoration.setHidden(false);
       }
        
        // Set the camera bounds
        updateCamera();

        // Called directly rather than through setMode because the mode has not changed, yet the
        // camera needs the mode's zoom and island state after updateCamera.
        if (mode == MapMode.MapModeNormal)
            enteringNormalMode();
        else 
            enteringDetailMode();
    }


    
    /**
     * Unregisters all observers first, so no input arrives while views are hidden. Decorations are
     * disposed and the list cleared, unlike islands and background, which are only hidden.
     */
    public void hide() {
        NSNotificationCenter.defaultCenter().removeObserver(this);

        if(islands != null) {
            for(Island i : islands) {
                i.setHidden(true);
            }
        }
        if(background != null) { background.setHidden(true); }


        for (MapDecorationDriveModel decoration : decorations) {
            decoration.setHidden(true);
            decoration.dealloc();
        }
        
        decorations.clear();
    }

    /**
     * Derives camera limits from island positions. The min/max start at 0, so the origin is always
     * inside. Example: islands at x 0 and z 0 to 8 give upper-left (-0.7, 0, 9.05), lower-right
     * (1.05, 0, -0.7) and camera.bounds (-2.1, -2.1, 4.2, 12.2).
     */
    private void updateCamera() {
        
        DriveScene scene = DriveEngine.currentScene();
        Camera camera = scene.camera();
        
        float minX = 0;
        float minY = 0;
        float maxX = 0;
        float maxY = 0;
        
        for(Island i : this.islands) {
            Vertex pos = i.position();
            minX = Math.min(minX,pos.x);
            minY = Math.min(minY,pos.z);
            maxX = Math.max(maxX,pos.x);
            maxY = Math.max(maxY,pos.z);
        }
        
        // hard boundaries for view
        this.boundsUpperLeft.set(minX-0.7f,0,maxY+1.05f);
        // The panning bounds extend 1.05 past the max side and 0.7 past the min side on each axis.
        // camera.bounds below uses a wider 2.1 pad on all sides.
        this.boundsLowerRight.set(maxX+1.05f,0,minY-0.7f);
        
        camera.bounds = new Rect(minX-2.1f,minY-2.1f,maxX-minX+4.2f,maxY-minY+4.2f);
        
        camera.cameraType = Camera.CameraType.Camera2d;
        camera.setNearPlane(1.0F);
        camera.setFarPlane(100000.0F);
        camera.setTarget(this.lastTarget);
        camera.setAnimateToZoom (this.lastZoom);
        // Snaps the camera straight to the target and makes the animation goal equal to the
        // current position, so nothing animates on show.
        camera.setPosition(camera.target);
        camera.setAnimateToPosition(camera.position);
        camera.setTranslateSpeed(0.25f);
        camera.zoomMin = 100.0F;
        // Clears the saved position, so the following enteringNormalMode does not fly back to a
        // stale spot.
        this.lastZoomPosition.set(0,0,0);
    }
    
    // === data methods ===

    public Island selectedIsland;
    /**
     * Looks at only the first child of the selected island. It returns null when nothing is
     * selected, when there are no children, or when that child is coming soon or not
     * promo-unlocked. The loop does not break, so if several islands share the number the last
     * match wins.
     */
    public Island nextIsland() {
        Island next = null;
        if(selectedIsland == null) {
        } else {
            IslandData currentIslandData = selectedIsland.islandData;
            if(currentIslandData.childIds != null && currentIslandData.childIds.size() > 0) {
                int nextIslandNumber = currentIslandData.childIds.get(0);
                for(Island i : this.islands) {
                    if(i.islandData.islandNumber != nextIslandNumber) {
                        
                    } else if(i.islandData.comingSoon) {
                        // skip islands that are coming soon
                    } else if(i.promoUnlocked()) {
                        next = i;
                    }
                }
            }
        }

        return next;
    }
       
    /**
     * Linear scan; returns null when no island has the number.
     */
    public Island findIsland(int islandNumber) {
        for(Island i : this.islands) {
            if(i.islandNumber == islandNumber) { 
                return i;
            }
        }
        return null;
    }
    
    /**
     * Matches the decimal form of the number against each level descriptor's name. It returns a
     * map with "island" (island number) and "level" (zero-based index in that island's level list)
     * for the first hit, or null if none matches.
     */
    public StormHashMap findLevelWithName(int levelName) {
        String levelNameWrap = String.valueOf(levelName);
        StormHashMap data = null;
        for(Island i : this.islands) {
            if(i.levels() == null) {
                continue;
            }
            for(LevelDescriptor ld : i.levels()) {
                if(ld.name.equals(levelNameWrap)) {
                    data = new StormHashMap();
                    Integer islandNumber = i.islandNumber;
                    // indexOf gives the position of the first equal descriptor, which is this one
                    // unless the list holds duplicates.
                    Integer levelNumber = i.levels().indexOf(ld);
                    data.put("island",islandNumber);
                    data.put("level",levelNumber);
                    return data;
                }
            }
        }
        
        return data;
    }

    /**
     * Does nothing unless an island is already selected and a target is given. Clearing the
     * selection first guarantees selectIslandAndMoveToPosition sees a different island; it also
     * drops to normal mode and posts the selection event for the cleared state.
     */
    public void selectNextIsland(Island nextIsland) {
    	
        if(this.selectedIsland == null) {
            
        } else {
            if(nextIsland != null) {
                setSelectedIsland(null);
                selectIslandAndMoveToPosition(nextIsland);
            }
        }
    }
    
    /**
     * No-op when the island is already selected. The camera always flies to the island, but only
     * an unlocked island becomes selected; a locked one is only centred.
     */
    public void selectIslandAndMoveToPosition(Island island) {
    	
    	 if (selectedIsland != island) 
         {
    	        // Assumes the shared context menu view is radial; its running animations are
    	        // cleared before the camera moves.
    	        RadialContextMenuView contextMenuView = (RadialContextMenuView) ContextMenu.menu().menuView();
    	        contextMenuView.clearAllAnimations();
    	        if (island.unlocked())
    	        	setSelectedIsland(island);
    	        DriveScene scene = DriveEngine.currentScene();
    	        Camera camera = scene.camera();
                camera.setAnimateToPosition(island.position());
    	        camera.setTranslateSpeed(0.25f);
    	        Vertex cameraPosition = scene.cameraPosition();
    	        this.lastTarget = island.position();
    	        // Records where the camera was (x and z only), so returning to normal mode
    	        // animates back here.
    	        this.lastZoomPosition.set(cameraPosition.x,0,cameraPosition.z);
    	        
         }
    }

    /**
     * Change-only. Detail mode is entered only when the island's data exists on the client,
     * otherwise normal mode. The event is not posted when switching to an island without client
     * data.
     */
    public void setSelectedIsland(Island island) {
        if( this.selectedIsland != island) {
            this.selectedIsland = island;
            IslandData islandData = null;
            if(this.selectedIsland != null) {
                islandData = (IslandData) GameContext.instance().islands.get(Island.islandKey(this.selectedIsland.islandNumber));
            }
            
            if(this.selectedIsland != null && islandData != null && islandData.existsOnClient()) {
                setMode(MapMode.MapModeDetail);
            } else {
                setMode(MapMode.MapModeNormal);
            }
            
            // Ad bubbles are rebuilt on every selection change, after the mode switch.
            refreshPromotionAdBillboardModel();
            
            if((islandData != null && islandData.existsOnClient()) || this.selectedIsland == null) {
                NSNotificationCenter.defaultCenter().postNotification(ISLAND_SELECTED_EVENT,this,null);
            }
        }
    }
    
    /**
     * Moves to the parent island. A parent id of zero or less is ignored by moveToIsland.
     */
    protected void handleSwipePrev() {
    	if (this.selectedIsland != null)
    	{
    	  int parentId = this.selectedIsland.islandData.parentId;
    	  moveToIsland(parentId);
          
    	}
    }
    
    /**
     * Moves to the first child only; islands without children do nothing.
     */
    protected void handleSwipeNext() {
    	
    	if (this.selectedIsland != null && this.selectedIsland.islandData.childIds != null
    			&& this.selectedIsland.islandData.childIds.size() > 0)
    	{
    	  int nextId = this.selectedIsland.islandData.childIds.get(0);
    	  moveToIsland(nextId);
    	}
    }
    
    /**
     * Selects the first island with this number that is unlocked and present on the client.
     * enteringDetailMode is then called explicitly, because setMode skips it when already in
     * detail mode, and the islands still need to learn the new selection.
     */
    protected void moveToIsland(int islandNumber) {
    	
    	if (islandNumber <= 0)
    		return;
    	
    	for (Island i: islands)
    	{
    		String islandKey = Island.islandKey(i.islandNumber);
    		
            IslandData islandData = (IslandData) GameContext.instance().islands.get(islandKey);
            
    		if (i.islandNumber == islandNumber && i.unlocked() && islandData.existsOnClient()) {
    			selectIslandAndMoveToPosition(i);
    			enteringDetailMode();
    	        break;
    		}
    	}
    }
    
    /**
     * Scratch vertex reused by handleZoomEvent to build the position correction.
     */
    final Vertex cachedPosition = Vertex.make();
    /**
     * One inertia step, run by the camera timer 30 times a unit of time. Velocity decays by the
     * inertia factor and is added to the animation goal. The screen corners are projected at that
     * proposed goal. For each edge that overshoots its bound, ovf is the overshoot and clamped is
     * the goal that would put the edge exactly on the bound. The camera then snaps, brakes or
     * springs back toward clamped.
     */
    public void animateCamera()
    {
        final Camera camera = DriveEngine.currentScene().camera();        
        camera.setTranslateSpeed(1.0f);
        float maxOverflowDistance = AppOffset.CAMERA_OVERSHOOT_MAX_RETURN_FACTOR;
        float bounceTime = 30.0f;
        float bounceFactor = AppOffset.CAMERA_OVERSHOOT_ACCELERATION;
        double velCutOff = 0.01;
        float accelAbort = 0.9f;
        
        if (cameraVelocity == null)
        	cameraVelocity = Vertex.make();
        cameraVelocity = cameraVelocity.multiply(AppOffset.CAMERA_INERTIA_FACTOR);
        
        // Upper-left is projected at the current camera and shifted by the pending move.
        // Lower-right is its mirror through the new goal, which assumes the view is symmetric
        // about its centre.
        Vertex newTarget = camera.animateToPosition.add(cameraVelocity);
        Vertex upperLeft = DriveEngine.currentScene().worldPointFromScreenPoint(new CGPoint(0, 0), 0, 0, 0);
        upperLeft = upperLeft.add(newTarget.subtract(camera.position));
        Vertex lowerRight = newTarget.subtract(upperLeft.subtract(newTarget));
        
        
        // A locked axis holds the current position and drops velocity, so inertia cannot scroll
        // it.
        if (lockXScroll)
        {
        	newTarget.x = camera.position.x;
        	cameraVelocity.x = 0;
        }
        else
        {
                {
	            if (upperLeft.x < this.boundsUpperLeft.x) // width camera scroll
	            {
	                bouncingSX = true;
	                float ovf = this.boundsUpperLeft.x - upperLeft.x;
	                float clamped = newTarget.x + ovf;
	                // Overshoot under 0.01 is treated as reached: snap to the bound and stop
	                // bouncing on this edge.
	                if (ovf < velCutOff)
	                {
	                    newTarget.x = clamped;
	                    cameraVelocity.x = 0f;
	                    bouncingSX = false;
	                }
	                else if (cameraVelocity.x < 0f)
	                {
	                	// Still moving outward: brake by ovf × bounce factor / 30 per tick. The
	                	// goal never goes past clamped.
	                	cameraVelocity.x += (ovf * bounceFactor) / bounceTime;
	                	newTarget.x = camera.animateToPosition.x + cameraVelocity.x;
	                    if (newTarget.x > clamped)
	                    {
	                        newTarget.x = clamped;
	                        bouncingSX = false;
	                    }
	                }
	                else
	                {
	                    // Moving inward already: accelerate back, capped at ovf × max-return
	                    // factor / 30, and snap once the next step would cross clamped.
	                    cameraVelocity.x += (ovf * bounceFactor) / bounceTime;
	                    cameraVelocity.x = Math.min(cameraVelocity.x, (ovf * maxOverflowDistance) / bounceTime);
	                    if (camera.animateToPosition.x + cameraVelocity.x > clamped)
	                    {
	                        newTarget.x = clamped;
	                        cameraVelocity.x = 0f;
	                        bouncingSX = false;
	                    }
	                    else
	                    {
	                    	newTarget.x = camera.animateToPosition.x + cameraVelocity.x;
	                    }
	
	                    // Shrinks velocity so the next, decayed step lands on clamped rather than
	                    // past it. Example: goal 1.0, clamped 1.18, velocity 0.3 gives 1.27 >
	                    // 1.18, so velocity becomes 0.18 / 0.9 = 0.2.
	                    if (newTarget.x + (cameraVelocity.x * accelAbort) > clamped)
	                    {
	                    	cameraVelocity.x = (clamped - newTarget.x) / accelAbort;
	                    }
	                }
	            }
	
	            // Mirror of the left-edge case for the right edge: signs flip, so outward is
	            // positive x and the return cap is a lower bound on velocity.
	            if (lowerRight.x > this.boundsLowerRight.x) // width camera scroll
	            {
	                bouncingLX = true;
	                float ovf = lowerRight.x - this.boundsLowerRight.x;
	                float clamped = newTarget.x - ovf;
	                if (ovf < velCutOff)
	                {
	                    newTarget.x = clamped;
	                    cameraVelocity.x = 0.0f;
	                    bouncingLX = false;
	                }
	                else if (cameraVelocity.x > 0f)
	                {
	                    cameraVelocity.x -= (ovf * bounceFactor) / bounceTime;
	                    newTarget.x = camera.animateToPosition.x + cameraVelocity.x;
	                    if (newTarget.x < clamped)
	                    {
	                        newTarget.x = clamped;
	                        bouncingLX = false;
	                    }
	                }
	                else
	                {
	                    cameraVelocity.x -= (ovf * bounceFactor) / bounceTime;
	                    cameraVelocity.x = Math.max(cameraVelocity.x, -(ovf * maxOverflowDistance) / bounceTime);
	                    if (camera.animateToPosition.x + cameraVelocity.x < clamped)
	                    {
	                        newTarget.x = clamped;
	                        cameraVelocity.x = 0.0f;
	                        bouncingLX = false;
	                    }
	                    else
	                    {
	                        newTarget.x = camera.animateToPosition.x + cameraVelocity.x;
	                    }
	
	                    if (newTarget.x + (cameraVelocity.x * accelAbort) < clamped)
	                    {
	                    	cameraVelocity.x = (clamped - newTarget.x) / accelAbort;
	                    }
	                }
	            }
            
          }
        } // END lockXScroll
         
        // The z bounce is evaluated only while there is z velocity, so a view already resting past
        // a z edge is not pulled back here.
        if (lockZScroll)
        {
        	newTarget.z = camera.position.z;
        	cameraVelocity.z = 0.0f;
        }
        else if ( cameraVelocity.z != 0 )
        {
	            // Top edge past its bound; outward is +z. Same snap, brake and spring-back steps
	            // as on x.
	            if (upperLeft.z > this.boundsUpperLeft.z) // height camera scroll
	            {
	                bouncingLZ = true;
	                float ovf = upperLeft.z - this.boundsUpperLeft.z;
	                float clamped = newTarget.z - ovf;
	                if (ovf < velCutOff)
	                {
	                    newTarget.z = clamped;
	                    cameraVelocity.z = 0.0f;
	                    bouncingLZ = false;
	                }
	                else if (cameraVelocity.z > 0f)
	                {
	                    cameraVelocity.z -= (ovf * bounceFactor) / bounceTime;
	                    newTarget.z = camera.animateToPosition.z + cameraVelocity.z;
	                    if (newTarget.z < clamped)
	                    {
	                        newTarget.z = clamped;
	                        bouncingLZ = false;
	                    }
	                }
	                else
	                {
	                    cameraVelocity.z -= (ovf * bounceFactor) / bounceTime;
	                    cameraVelocity.z = Math.max(cameraVelocity.z, -(ovf * maxOverflowDistance) / bounceTime);
	                    if (camera.animateToPosition.z + cameraVelocity.z < clamped)
	                    {
	                        newTarget.z = clamped;
	                        cameraVelocity.z = 0.0f;
	                        bouncingLZ = false;
	                    }
	                    else
	                    {
	                    	newTarget.z = camera.animateToPosition.z + cameraVelocity.z;
	                    }
	
	                    if (newTarget.z + (cameraVelocity.z * accelAbort) < clamped)
	                    {
	                    	cameraVelocity.z = (clamped - newTarget.z) / accelAbort;
	                    }
	                }
	            }
	
	            // Bottom edge past its bound; outward is -z, so the signs mirror the top-edge
	            // case.
	            if (lowerRight.z < this.boundsLowerRight.z) // height camera scroll
	            {
	                bouncingSZ = true;
	                float ovf = this.boundsLowerRight.z - lowerRight.z;
	                float clamped = newTarget.z + ovf;
	                if (ovf < velCutOff)
	                {
	                    newTarget.z = clamped;
	                    cameraVelocity.z = 0.0f;
	                    bouncingSZ = false;
	                }
	                else if (cameraVelocity.z < 0f)
	                {
	                    cameraVelocity.z += (ovf * bounceFactor) / bounceTime;
	                    newTarget.z = camera.animateToPosition.z + cameraVelocity.z;
	                    if (newTarget.z > clamped)
	                    {
	                        newTarget.z = clamped;
	                        bouncingSZ = false;
	                    }
	                }
	                else
	                {
	                    cameraVelocity.z += (ovf * bounceFactor) / bounceTime;
	                    cameraVelocity.z = Math.min(cameraVelocity.z, (ovf * maxOverflowDistance) / bounceTime);
	                    if (camera.animateToPosition.z + cameraVelocity.z > clamped)
	                    {
	                        newTarget.z = clamped;
	                        cameraVelocity.z = 0.0f;
	                        bouncingSZ = false;
	                    }
	                    else
	                    {
	                    	newTarget.z = camera.animateToPosition.z + cameraVelocity.z;
	                    }
	
	                    if (newTarget.z + (cameraVelocity.z * accelAbort) > clamped)
	                    {
	                    	cameraVelocity.z = (clamped - newTarget.z) / accelAbort;
	                    }
	                }
		
	            }
        } // END !lockScrollZ
	
        // The timer is removed only when the view is nearly still and no edge is mid-bounce. The
        // computed goal is still applied below on that last tick.
        if (cameraVelocity.getLength() < velCutOff &&
            !bouncingSX &&
            !bouncingLX &&
            !bouncingSZ &&
            !bouncingLZ)
        {
            this.stopCameraAnimation();
        }
        
      camera.setAnimateToPosition(newTarget);
    }
    
    /**
     * Zeroes inertia and unregisters the timer.
     */
    protected void stopCameraAnimation()
    {
    	cameraVelocity.set(0,0,0);
        setCameraTimer(null);
    }
    
    /**
     * Replacing or clearing the timer unregisters the previous one from the game loop by name. The
     * new timer is not registered here, so callers must add it themselves, as
     * handleDraggedEndEvent does.
     */
    protected void setCameraTimer(GameLoopTimerSelector timer) {
    	
		if (timer != cameraTimer)
		{
		    if (cameraTimer != null)
		    {
		        GameController.instance().removeGameLoopTimerSelector(cameraTimer.name);
		    }
	        cameraTimer = timer;
		}
    }
    
	/**
	 * Pans in normal mode only. The drag vector is projected to world space and the camera goal
	 * moves by p1 − p2, so the map follows the finger. Past an edge, movement further outward is
	 * divided by 1 + ovf and movement back inward is multiplied by it, giving rubber-band
	 * resistance. Example: ovf 0.5 turns an outward 0.3 into 0.2 and an inward 0.3 into 0.45.
	 */
	public void handleDraggedFromToEvent(NSNotificationCenter.NSNotification notification) {

		if (mode == MapMode.MapModeNormal) {
		DriveScene scene = DriveEngine.currentScene();
		Camera camera = scene.camera();
		
		final GameInputHandler.InputWrapper wrapper = (GameInputHandler.InputWrapper) notification.object;
		Vertex p1 = scene.worldPointFromScreenPoint(wrapper.point1, 0, 0, 0);
		Vertex p2 = scene.worldPointFromScreenPoint(wrapper.point2, 0, 0, 0);
		Vertex delta = p1.subtract(p2);
		Vertex upperLeft = scene.worldPointFromScreenPoint(new CGPoint(0, 0), 0, 0, 0);
		// Corners are measured at the animation goal, not the current position, so resistance
		// reflects where the camera is heading.
		upperLeft = upperLeft.add(camera.animateToPosition.subtract(camera.position)); 
		Vertex lowerRight = camera.animateToPosition.subtract(upperLeft.subtract(camera.animateToPosition));
		
		
		if (lockXScroll)
        {
        	delta.x = 0f;
        }
		else
		{
				{
	            if (upperLeft.x < this.boundsUpperLeft.x) // width camera scroll
	            {
	                float ovf = this.boundsUpperLeft.x - upperLeft.x;
	                // On the left edge a negative delta pushes further out, so it is damped.
	                if(delta.x < 0f)
	                	delta.x /= (1.0f + ovf);
	                else
	                	delta.x *= (1.0f + ovf);
	            }
	            else if (lowerRight.x > this.boundsLowerRight.x) // width camera scroll
	            {
	                float ovf = lowerRight.x - this.boundsLowerRight.x;
	                if(delta.x > 0f)
	                	delta.x /= (1.0f + ovf);
		            else
		            	delta.x *= (1.0f + ovf);
	            }
		  }
     	} // END lockXScroll
		
	
		if (lockZScroll)
        {
			delta.z = 0.0f;
        }
		else	
		{
	            // Only one edge per axis is considered; the top edge takes precedence over the
	            // bottom.
	            if (upperLeft.z > this.boundsUpperLeft.z) // height camera scroll
	            {
	                float ovf = upperLeft.z - this.boundsUpperLeft.z;
	                if(delta.z > 0f)
	                	delta.z /= (1.0f + ovf);
		            else
		            	delta.z *= (1.0f + ovf);
	            }
	            else if (lowerRight.z < this.boundsLowerRight.z) // height camera scroll
	            {
	                float ovf = this.boundsLowerRight.z - lowerRight.z;
	            	if(delta.z < 0f)
	                	delta.z /= (1.0f + ovf);
		            else
		            	delta.z *= (1.0f + ovf);
	            }
	            
        } // END !lockScrollZ
		
		camera.setTranslateSpeed(0.25f);
		camera.setAnimateToPosition( camera.animateToPosition.add(delta));

		// Velocity is the drag distance over the time since the last sample, floored at 0.01 to
		// avoid division by near-zero, then averaged with the previous velocity to smooth jitter.
		double now = GameContext.instance().nowAsDouble();
		// The first sample of a drag only stops any running fling; velocity estimation starts from
		// the second sample.
		if( lastDragTimeStep != 0) {
			// delta time
			double elapsedDT = now - lastDragTimeStep;
			// velocity
			Vertex vel = delta.divide((float)Math.max(elapsedDT,0.01));
			// average
			cameraVelocity =  vel.add(cameraVelocity).divide(2.0f);
		}
		else
		{
			// Stop the animation timer
			setCameraTimer(null);			
		}
		
		// Locked axes carry no inertia into the fling started at drag end.
		if (lockXScroll)
		{
			cameraVelocity.x = 0;
		}
		if (lockZScroll)
		{
			cameraVelocity.z = 0;
		}
		lastDragTimeStep = now;
		}
	}

    
	/**
	 * In detail mode a drag end is interpreted as a swipe between islands. In normal mode a short
	 * drag (summed |dx| + |dy| of at most 40) counts as a tap at the start point. A longer drag
	 * starts the fling: bounce flags are cleared and a repeating 1/30 timer runs animateCamera.
	 */
	public void handleDraggedEndEvent(NSNotificationCenter.NSNotification notification) {
		    
		final GameInputHandler.InputWrapper wrapper = (GameInputHandler.InputWrapper) notification.object;
	    swipeEnd = wrapper.point1;
		
		if (mode != MapMode.MapModeNormal)
		{
	      handleSwipeView();
		}
		else
		{
           if( Math.abs(swipeEnd.x - swipeStart.x) 
        		   + Math.abs(swipeEnd.y - swipeStart.y) <= MIN_SWIPE_DISTANCE)
           {
        	   handleSingleTouch(swipeStart);
           }
           else 
           {        	   
				    DriveScene scene = DriveEngine.currentScene();
					Camera camera = scene.camera();
					
					Vertex upperLeft = scene.worldPointFromScreenPoint(new CGPoint(0, 0), 0, 0, 0);
					Vertex target = camera.animateToPosition;
					// The result of add is not assigned, so target stays the animation goal.
					target.add(upperLeft.subtract(camera.position)); 
					
					bouncingLX = false;
					bouncingSX = false;
					bouncingLZ = false;
					bouncingSZ = false;
					
					
					camera.setAnimateToPosition(target);
					
					// running a timer to animate a bounce
					setCameraTimer(GameLoopTimerSelector.timerSelector(
							"WorldMap.handleDraggedEndEvent()", new Runnable() {

								@Override
								public void run() {
									animateCamera();
								}

							}, 0, 1 / 30.0, true));
					// Registers the timer that setCameraTimer just stored in cameraTimer; the
					// previous timer was removed there.
					GameController.instance().addGameLoopTimerSelector(
							cameraTimer);
					
		    	 // Scales the drag velocity down by 30, matching the timer's 1/30 interval, so
		    	 // each tick moves a thirtieth of it.
		    	 cameraVelocity = cameraVelocity.divide(30.0f);
		    	 // Resets so the next drag's first sample is treated as a fresh start.
		    	 lastDragTimeStep = 0;
		     }

		 }
	  }
  
	
	public void handleTouchDownEvent(NSNotificationCenter.NSNotification notification) {
		
      final GameInputHandler.InputWrapper wrapper = (GameInputHandler.InputWrapper) notification.object;
	  // Start point used by both tap detection and swipe classification at drag end.
	  swipeStart = wrapper.point1;
	  
	}
	
	/**
	 * Horizontal swipe with at most 40 of vertical drift. Rightward travel of 45 or more goes to
	 * the parent island, leftward to the first child. Example: start (100,200) to end (160,220)
	 * has drift 20 and travel 60, so it goes to the parent.
	 */
	public void handleSwipeView() {
		
    		if ((Math.abs(swipeEnd.y - swipeStart.y) <= MAX_VERT_DISTANCE)) {
    			if (swipeEnd.x - swipeStart.x >= MIN_HORIZ_DISTANCE) {
    				handleSwipePrev();
    			}
    			else if (swipeStart.x - swipeEnd.x >= MIN_HORIZ_DISTANCE) 
    			{
    				handleSwipeNext();
    			}
    		}
    }
	
	
	public void handleTouchUpEvent(NSNotificationCenter.NSNotification notification)
	{
		final GameInputHandler.InputWrapper wrapper = (GameInputHandler.InputWrapper) notification.object;
		// Every touch-up is handled as a tap at the lift point.
		handleSingleTouch(wrapper.point1);
	}
 
    /**
     * Hit-tests a tap in world x/z. Visible ad bubbles are checked first and take the tap. Then
     * promo-unlocked islands are tested against an icon rectangle centred on each island; in
     * detail mode only the selected island is tested, at half icon size. Example: icon 1×1 at
     * (0,4) gives rect (-0.5,3.5,1,1), or (-0.25,3.75,0.5,0.5) in detail. Any path that does not
     * select an island ends by clearing the selection.
     */
    public void handleSingleTouch(CGPoint touchPoint)
    {
        DriveScene scene = DriveEngine.currentScene();
        Vertex pointVert = scene.worldPointFromScreenPoint(touchPoint, 2,2, 0);
        CGPoint point = new CGPoint(pointVert.x, pointVert.z);

        for(BubbleAdModel model : bubbleAds) {
            if(model.shouldShow()) {
                if(model.wasTapped(point)) {
                    // a locked island for this promo swallows the tap
                    for(Island island : islands) {
                        if(island.islandData.promoAppleAppId == model.ad.appleAppId) {
                            if(!island.unlocked()) {
                                return;
                            }
                            break;
                        }
                    }
                    
                    final PromotionAdDialogView adDialog = model.ad.adDialogView(AppBase.instance().currentActivity());
                    adDialog.show();
                    return;
                }
            }
        }
        
        for(Island island : islands) {
            if(island.promoUnlocked()) {
                if(mode == MapMode.MapModeDetail && island != this.selectedIsland) {
                    continue;
                }
                
                float w = island.islandData.iconWidth();
                float h = island.islandData.iconHeight();
                
                if(mode == MapMode.MapModeDetail) {
                    w *= 0.5f;
                    h *= 0.5f;
                }
                
                Rect iconRect = new Rect(island.position().x - w/2.0f, island.position().z - h/2.0f,w,h);
                if(iconRect.contains(point)) {
                    String key = Island.islandKey(island.islandNumber);
                    IslandData data = (IslandData) GameContext.instance().islands.get(key);
                    int userStars = GameContext.instance().userInfo.userData.userStars();
                    
                    // Coming-soon takes precedence only once the player has finished the last
                    // level; otherwise the island falls through to the unlock checks.
                    if (data.comingSoon && GameContext.instance().userInfo.userData.doneWithLastLevel()) {
                    	
	            		MessageDialogView dialogView = MessageDialogView.getViewWithSuccessMessage(
	            				AppBase.instance().currentActivity(), 
	            				GameContext.instance().appStrings.getString("LAST_LEVEL_COMPLETED"));
	            		dialogView.show();
                    	
                    }
                    else if(island.unlocked()) {
	                    // Unlocked but neither downloaded nor bundled: a failure dialog is shown
	                    // and, after the loop, the selection is cleared.
	                    if(!DownloadManager.instance().hasPackage(key) && !data.bundled) {
	                    	MessageDialogView dialogView = MessageDialogView.getViewWithFailureMessage(
	                    			AppBase.instance().currentActivity(), 
	                    			GameContext.instance().appStrings.getString("SELECT_ISLAND:NOT_DOWNLOADED"));
	                    	dialogView.show();
	                    }
	                    else
	                    {
	                        // The only island path that keeps a selection; returning skips the
	                        // deselect at the end.
	                        selectIslandAndMoveToPosition(island);
	                    	return;
	                    }
                    } else if(island.showLockThresholdBillboard()) {
                	
                        // The "[number]" placeholder becomes %d so String.format can insert the
                        // stars still needed. Example: threshold 30 with 22 stars shows 8.
                        String msg = GameContext.instance().appStrings.getString("ERROR:LOCKED_STAR_THRESHOLD").replace("[number]","%d");
                        
                	    MessageDialogView dialogView = MessageDialogView.getViewWithFailureMessage(
                	    		AppBase.instance().currentActivity(), 
                	    		String.format(msg,island.islandData.starThreshold - userStars));
                		dialogView.show();
	                
                    } else if(island.showLockBillboard()) {
                		MessageDialogView dialogView = MessageDialogView.getViewWithFailureMessage(
                				AppBase.instance().currentActivity(), 
                				GameContext.instance().appStrings.getString("ERROR:LOCKED_PARENT_ISLAND"));
                		dialogView.show();
                    }
                }
            }
        }
        // Reached for taps on empty water and after any dialog, so those taps also drop the
        // current selection.
        setSelectedIsland(null);
    }
    
    
    /**
     * Ad bubbles currently on the map; rebuilt by refreshPromotionAdBillboardModel.
     */
    public List<BubbleAdModel> bubbleAds = new ArrayList<BubbleAdModel>();
    
    /**
     * Detaches and discards the old bubbles, then creates one per billboard ad, but only when the
     * ad list is non-empty and the controller wants promotion ads. For each ad whose app id
     * matches an installed binary, the linked islands become promo-unlocked and the bubble's promo
     * is hidden before its view refreshes.
     */
    public void refreshPromotionAdBillboardModel() {
        for(Object obj : bubbleAds) {
            BubbleAdModel model = (BubbleAdModel)obj;
            model.clearAssociatedView();
            
        }
        
        bubbleAds.clear();
        
        if(GameContext.instance().ads != null) {
            StormHashMap gameAds = GameContext.instance().ads.getDictionary("billboard");
            
            if(gameAds != null) {
                // Calls ads.size() without a null check, so the billboard dictionary is expected
                // to contain an "ads" array.
                List<?> ads = gameAds.getArray("ads");
                 
                if(ads.size() > 0  && GameController.instance().needsPromotionAd())
                for(Object o : ads) {
                    PromotionAdBillboard pb = (PromotionAdBillboard)o;
                    BubbleAdModel model = new BubbleAdModel(pb);
                    bubbleAds.add(model);
                }
            }
        }
        
        for(BubbleAdModel model : bubbleAds) {
            
            for (Object installedBinary : GameController.instance().installedBinaries) { 
                // Each installed-binary entry's string form must parse as an int; otherwise
                // parseInt throws NumberFormatException.
                if (model.ad.appleAppId == Integer.parseInt(installedBinary.toString())){
                   for(Island i : this.islands) {
                       if(model.ad.appleAppId == i.islandData.promoAppleAppId) {
                           i.setPromoUnlocked(true);
                           model.shouldShowPromo = false;
                       }
                   }
                }
            }
            
            model.refreshView();
        }
    }
    
      /**
       * Zoom restored on entering normal mode and by updateCamera; updated after each pinch.
       */
      private float lastZoom = AppOffset.MAP_NORMAL_ZOOM;
      /**
       * Island number (as string) mapped to its unlocked flag at the last show, for detecting new
       * unlocks.
       */
      private StormHashMap previousIslandsUnlockState = new StormHashMap();
	  
	  /**
	   * Normal mode only. The goal zoom is scaled by the pinch factor and clamped to the pinch
	   * limits. Then, on each axis, if the visible span is wider than the bounds, scrolling on
	   * that axis is locked and the camera is centred on the bounds; otherwise the one
	   * overshooting edge is pulled back in. Example: bounds z from -0.7 to 9.05 with a visible
	   * span of 12 locks z and centres at 4.175.
	   */
	  public void handleZoomEvent(NSNotificationCenter.NSNotification p_notification) {
	        
          if (mode == MapMode.MapModeNormal)
          {
              Camera camera = DriveEngine.currentScene().camera();
              final GameInputHandler.InputWrapper wrapper = (GameInputHandler.InputWrapper) p_notification.object;
              float zoom = camera.animateToZoom * wrapper.zoom;
              if(zoom < AppOffset.MAP_PINCH_ZOOM_IN_LIMIT) {
                  zoom = AppOffset.MAP_PINCH_ZOOM_IN_LIMIT;
              }
              
              if(zoom > AppOffset.MAP_PINCH_ZOOM_OUT_LIMIT) {
                  zoom = AppOffset.MAP_PINCH_ZOOM_OUT_LIMIT;
              }
              
              camera.setAnimateToZoom(zoom);
              // Applies the new zoom before projecting the corners, so the bounds checks below
              // measure the zoomed view.
              camera.updateTargetZoom();
              Vertex upperLeft = DriveEngine.currentScene().worldPointFromScreenPoint(new CGPoint(0, 0), 0, 0, 0);
              Vertex lowerRight = camera.position.subtract(upperLeft.subtract(camera.position));
              
              float zCorrect = 0f;
              float xCorrect = 0f;
              
              if ( this.boundsUpperLeft.z - this.boundsLowerRight.z < upperLeft.z - lowerRight.z )
              {
            	  lockZScroll = true;
            	  zCorrect = (this.boundsUpperLeft.z + this.boundsLowerRight.z) / 2 - camera.position.z; 
              }
              else
              {
            	  lockZScroll = false;
                  if (this.boundsUpperLeft.z < upperLeft.z) // height camera scroll
                  {
                      zCorrect = this.boundsUpperLeft.z - upperLeft.z; 
                  }
                  else if (this.boundsLowerRight.z > lowerRight.z) // height camera scroll
                  {
                      zCorrect = this.boundsLowerRight.z - lowerRight.z;                    
                  }
              }
              
              if ( this.boundsLowerRight.x - this.boundsUpperLeft.x < lowerRight.x - upperLeft.x )
              {
            	  lockXScroll = true;
            	  xCorrect = (this.boundsUpperLeft.x + this.boundsLowerRight.x) / 2 - camera.position.x; 
              }
              else
              {
            	  lockXScroll = false;
                  
	              if (this.boundsLowerRight.x < lowerRight.x) // width camera scroll
	              {
	                  xCorrect = this.boundsLowerRight.x - lowerRight.x;
	              }
	              else if (this.boundsUpperLeft.x > upperLeft.x)  // width camera scroll
	              {
	                  xCorrect = this.boundsUpperLeft.x - upperLeft.x;
	              }
              }
              
              cachedPosition.set(xCorrect,0,zCorrect);
              camera.setAnimateToPosition(camera.position.add(cachedPosition));
              
              lastZoom = camera.animateToZoom; // restored when returning to normal mode
              // Any fling velocity is discarded so it cannot fight the correction.
              cameraVelocity.set(0,0,0);
          }
	  }
    
      /**
       * Shared inertia: estimated during drags, scaled at drag end, decayed by animateCamera and
       * zeroed on zoom or stop.
       */
      private Vertex cameraVelocity = Vertex.make();

      
      /**
       * Decoration models shown with the map; disposed and cleared by hide, rebuilt by show.
       */
      public List<MapDecorationDriveModel> decorations = new ArrayList<MapDecorationDriveModel>();
      /**
       * Island number to centre on at the next show when nothing is selected; reset to -1 once
       * used.
       */
      public int nextSelectedIslandIndex;
	


}
