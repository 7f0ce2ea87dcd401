/*
 * Moves the current scene's camera along z toward a destination at a set speed, one step per
 * game-loop tick. startScrolling and startTemporaryScrolling fix the destination and direction,
 * then setupScrolling installs the tick timer that calls update and posts a start notification.
 * update moves the camera target and position together and posts the distance moved. On arrival it
 * either stops and posts the finished notification or, for a temporary scroll, returns to its
 * start point and then resumes the main destination.
 */
package com.belratix.app.utilities;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveScene;

public class VerticalCameraScroller {

    public static final String CAMERA_START_VERTICAL_SCROLLING_NOTIFICATION = "didReceiveCameraStartVerticalScroll";
    public static final String CAMERA_FINISHED_VERTICAL_SCROLLING_NOTIFICATION = "didReceiveCameraFinishedVerticalScroll";
    public static final String CAMERA_VERTICAL_SCROLLING_NOTIFICATION = "didReceiveCameraVerticalScroll";

    /**
     * Up means the destination z is below the camera's; Down covers equal or higher.
     */
    enum ScrollType
    {
        ScrollTypeNone,
        ScrollTypeUp,
        ScrollTypeDown
    }

    public float temporaryDestinationZ;
    public float destinationZ;
    public float speed;
    public ScrollType scrollType;

    public boolean isTemporaryScrolling;
    public boolean isInitialScroll;
    public boolean isCameraOnlyScroll;

    /**
     * Camera z when the temporary scroll began; the camera returns here before the main scroll
     * resumes.
     */
    private float startTempCameraZ;
    /**
     * Wall-clock millis of the last camera step; each update moves by the time elapsed since then.
     */
    private long timeOfLastCall;

    private static VerticalCameraScroller instance;

    private GameLoopTimerSelector timerSelector;

    public static VerticalCameraScroller instance()
    {
        if (instance == null)
        {
            instance = new VerticalCameraScroller();
        }
        return instance;
    }

    protected void dealloc()
    {

    }

    public boolean isScrolling()
    {
        return timerSelector != null;
    }

    protected void setScrollDirection(float destination)
    {
        DriveScene scene = DriveEngine.currentScene();
        float cameraZ = scene.camera().position.z;
        if (destination < cameraZ)
        {
            scrollType = ScrollType.ScrollTypeUp;
        }
        else
        {
            scrollType = ScrollType.ScrollTypeDown;
        }
    }

    /**
     * The timer is installed only once, but each call resets timeOfLastCall and posts the start
     * notification, so the next step measures time from this call.
     */
    protected void setupScrolling()
    {
        if (timerSelector == null)
        {
            timerSelector = GameLoopTimerSelector.timerSelector("updateVerticalScroller", new Runnable() {
                @Override
                public void run() {
                    update();
                }
            }, 0, 1.0f/60.0f, true);
            GameController.instance().addGameLoopTimerSelector(timerSelector, true);
        }
        timeOfLastCall = System.currentTimeMillis();
        NSNotificationCenter.defaultCenter().postNotification(CAMERA_START_VERTICAL_SCROLLING_NOTIFICATION, null);
    }

    public void startTemporaryScrolling(float diff, float s)
    {
        DriveScene scene = DriveEngine.currentScene();

        speed = s;
        startTempCameraZ = scene.cameraPosition().z;
        // Goes diff below the start z; update then brings the camera back to the start.
        temporaryDestinationZ = startTempCameraZ - diff;
        isTemporaryScrolling = true;
        setScrollDirection(temporaryDestinationZ);
        setupScrolling();
    }

    public void startScrolling(float diff, float s)
    {
        DriveScene scene = DriveEngine.currentScene();
        float cameraZ = scene.camera().position.z;

        if (GameActivity.instance() != null && GameActivity.instance().currentIsland != null &&
                GameActivity.instance().currentIsland.islandNumber < 2)
        {
            // Islands numbered below 2 scroll at twice s, and level 5 there at four times s.
            speed = s * 2;
            if (GameActivity.instance().currentLevelNumber == 5)
            {
                speed = speed*2;
            }
        }
        else
        {
            speed = s;
        }
        // Mid-scroll, diff adds to the pending destination: a camera at 10 with diff 5 gives 15,
        // and another diff 5 while moving gives 20, not camera z plus 5.
        if (isScrolling() && destinationZ > 0)
        {
            destinationZ += diff;
        }
        else
        {
            destinationZ = cameraZ + diff;
        }

        // A running temporary scroll keeps its direction; update restores the main direction when
        // it ends.
        if (!isScrolling() || !isTemporaryScrolling)
        {
            setScrollDirection(destinationZ);
        }
        setupScrolling();
    }

    /**
     * Stops at once, without snapping to the destination, resetting scrollType or posting the
     * finished notification.
     */
    public void stopScrolling()
    {
        if (timerSelector != null)
        {
            GameController.instance().removeGameLoopTimerSelector("updateVerticalScroller");
            timerSelector = null;
        }
        isTemporaryScrolling = false;
    }

    /**
     * Positive when the destination lies at higher z than the camera target.
     */
    public float distanceToDestination()
    {
        DriveScene scene = DriveEngine.currentScene();
        return destinationZ - scene.camera().target.z;
    }

    protected void update()
    {
        DriveScene scene = DriveEngine.currentScene();
        float destinationToUse;

        if (!isTemporaryScrolling)
        {
            destinationToUse = destinationZ;
        }
        else
        {
            destinationToUse = temporaryDestinationZ;
        }
        float amountToMove;
        synchronized (scene.camera())
        {
            if (Math.abs(destinationToUse - scene.camera().position.z) > 0.1)
            {
                long currentTime = System.currentTimeMillis();
                // Distance is elapsed ms times speed per second; speed 300 over 20 ms gives 6,
                // negated to -6 toward lower z. Scrolling up from 100 to 97, max(-6, -3) gives -3,
                // so the step ends on the destination instead of passing it.
                amountToMove = (currentTime - timeOfLastCall)*speed/1000;
                if (destinationToUse < scene.camera().target.z)
                {
                    amountToMove *= -1;
                }

                if (scrollType == ScrollType.ScrollTypeUp)
                {
                    amountToMove = Math.max(amountToMove,destinationToUse - scene.camera().target.z);
                }
                else if (scrollType == ScrollType.ScrollTypeDown)
                {
                    amountToMove = Math.min(amountToMove,destinationToUse - scene.camera().target.z);
                }
                scene.camera().target.set(scene.camera().target.x, scene.camera().target.y, scene.camera().target.z + amountToMove);
                // Position z tracks target z, so the 0.1 check on position matches the step taken
                // on target.
                scene.camera().position.set(scene.camera().position.x, scene.camera().position.y, scene.camera().target.z);
                timeOfLastCall = currentTime;
            }
            else
            {
                amountToMove = destinationToUse - scene.camera().target.z;
                scene.camera().target.set(scene.camera().target.x, scene.camera().target.y, destinationToUse);
                scene.camera().position.set(scene.camera().position.x, scene.camera().position.y, destinationToUse);
                // Arrival ends the main scroll; scrollType None then triggers the finished
                // notification below.
                if (!isTemporaryScrolling)
                {
                    GameController.instance().removeGameLoopTimerSelector("updateVerticalScroller");
                    timerSelector = null;
                    scrollType = ScrollType.ScrollTypeNone;
                    startTempCameraZ = 0;
                }
                else if (temporaryDestinationZ != startTempCameraZ)
                {
                    // First arrival of a temporary scroll: head back to where it started.
                    temporaryDestinationZ = startTempCameraZ;
                    setScrollDirection(temporaryDestinationZ);
                }
                else
                {
                    // Back at the start, the temporary scroll ends and the main destination takes
                    // over on the next tick.
                    isTemporaryScrolling = false;
                    isCameraOnlyScroll = false;
                    setScrollDirection(destinationZ);
                }
            }
            scene.camera().animateToPosition.set(scene.camera().target);
        }
        // Posts the z moved this tick, including the final snap.
        NSNotificationCenter.defaultCenter().postNotification(CAMERA_VERTICAL_SCROLLING_NOTIFICATION, amountToMove);
        if (scrollType == ScrollType.ScrollTypeNone)
        {
            isCameraOnlyScroll = false;
            NSNotificationCenter.defaultCenter().postNotification(CAMERA_FINISHED_VERTICAL_SCROLLING_NOTIFICATION, null);
            isInitialScroll = false;
        }
    }
}
