/*
 * Models the aiming line from a fixed start point to an end point that follows the player's touch,
 * converting each new touch into world space. It listens for the camera's vertical scroll
 * notifications. While a camera-only scroll runs, the view is hidden and refreshView does nothing.
 * When scrolling ends, and it was not the initial scroll, the view is shown and redrawn. angle()
 * gives the line's direction against the x axis in degrees, and reset() collapses the line onto
 * its start.
 */
package com.belratix.app.model;

import com.belratix.app.techdemo.models.partition.StaticBubbleMap;
import com.belratix.app.utilities.VerticalCameraScroller;
import com.belratix.app.views.GuideLineDriveStar;
import com.belratix.base.ConfigManager;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveScene;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;

public class GuideLine extends BubbleDriveModel {

	public enum ControlType {
		ControlTypeTouchOnce,
		ControlTypeTouchAndRelease,
		ControlTypeTouchAndPressButton
	};
	
    public Color color;
    public ControlType controlType;
    
    public StaticBubbleMap ownerMap;

    public boolean enhanced;

    /**
     * Fixed x-axis unit vector that angle() measures against.
     */
    final Vertex rightVector = Vertex.make(1, 0, 0);
    public Vertex startPosition = Vertex.make();
    public Vertex endPosition = Vertex.make();
    
    /**
     * Set only when a camera-only scroll starts and cleared when scrolling finishes; while it is
     * true, refreshView skips the redraw.
     */
    private boolean isScrollingDown;

    /**
     * Last screen point handled, so a repeated identical touch skips the world conversion and the
     * redraw.
     */
    private CGPoint previousTouchPoint = new CGPoint(0, 0);

    /**
     * Both registrations are removed in dealloc.
     */
    public GuideLine() {
        NSNotificationCenter.defaultCenter().addObserver(this, "handleStartScrolling", "didReceiveCameraStartVerticalScroll");
        NSNotificationCenter.defaultCenter().addObserver(this, "handleFinishScrolling", "didReceiveCameraFinishedVerticalScroll");
    }

    @Override
    public void dealloc() {
        NSNotificationCenter.defaultCenter().removeObserver(this);

        super.dealloc();
    }

    public void reset() {
        // set endPosition as startPosition and hide it
        endPosition.set(startPosition);
        ( (GuideLineDriveStar)this.associatedView() ).setHidden(true);
    }
    
    public void handleStartScrolling() {
    	if ( VerticalCameraScroller.instance().isCameraOnlyScroll ) {
    		isScrollingDown = true;
    		( (GuideLineDriveStar)this.associatedView() ).setHidden(true);
    	}
    }

    public void handleFinishScrolling() {
    	isScrollingDown = false;
    	if ( !VerticalCameraScroller.instance().isInitialScroll ) {
    		( (GuideLineDriveStar)this.associatedView() ).setHidden(false);
    		this.refreshView();
    	}
    }
    
    @Override
    public DriveStar driveStarInstanceForThisModel() {
        return new GuideLineDriveStar(this);
    }
    
    @Override
    public void refreshView() {
    	if ( !isScrollingDown ) {
    		super.refreshView();
    	}
    }

    public float angle() {
        // The vector points from end back to start, and after normalizing, its dot product with
        // the x axis is the cosine of the angle. For example, an end at start plus (0,0,1) gives
        // (0,0,-1), a dot product of 0, and acos gives 90 degrees. The result always lies between
        // 0 and 180.
        Vertex vector = startPosition.subtract(endPosition);
        vector.normalize();
        float dotProduct = vector.dotProduct(rightVector);
        float angle = (float)(Math.acos(dotProduct)*180.0/3.14159); // radians to degrees

        return angle;
    }

    public void updateGuideLine(CGPoint screenLocation) {
        if (screenLocation.equals(previousTouchPoint)) {
            // do nothing if the touch point is not changed
            return;
        }

        // Copies the values, so the y clamp applied below to screenLocation does not change the
        // stored point.
        previousTouchPoint.set(screenLocation);

        DriveScene driveScene = DriveEngine.currentScene();
        float screenHeight = ScreenMetrics.orientedHeight();
        
        //convert screenLocation to world coordinates
        screenLocation.y = Math.min(screenLocation.y, screenHeight-((Float)ConfigManager.instance().getValue("SCALING_FACTOR"))*110);
        Vertex worldLocation = driveScene.worldPointFromScreenPoint(screenLocation, 0,0, 0.0f);

        this.endPosition.set(worldLocation);

        // Touch-once control does not redraw while the finger moves; the other two control types
        // redraw live.
        if (this.controlType != ControlType.ControlTypeTouchOnce) {
            this.refreshView();
        }
    }

}
