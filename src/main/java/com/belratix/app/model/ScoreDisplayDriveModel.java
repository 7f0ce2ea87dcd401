/*
 * Model behind the score display. On each score commit notification it records the bubble that
 * triggered it, copies that bubble's chain and goal counts, and redraws. lastProjectileLocation
 * maps the bubble's 2D position into x-z world space for the view.
 */
package com.belratix.app.model;

import com.belratix.app.techdemo.models.Bubble;
import com.belratix.app.views.ScoreDisplayDriveStar;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;

public class ScoreDisplayDriveModel extends BubbleDriveModel {
    final Vertex cachedPosition = Vertex.make();
    public Vertex lastProjectileLocation;
    public int currentScore;
    public Bubble lastProjectile;
    public int chainCount;
    public int goalCount;

    public ScoreDisplayDriveModel() {
        this.chainCount = 0;
        // The notification object must be a Bubble, because the handler casts it and reads its
        // chainCount and goalCount. dealloc removes this observer.
        NSNotificationCenter.defaultCenter().addObserver(this, "handleScoreUpdated", "didReceiveBubbleScoreCalculatorCommitNotification");
    }

    public Vertex lastProjectileLocation() {
        // Returns the origin before any projectile is recorded; the same cached Vertex is reused
        // on every call.
        if (lastProjectile != null) {
            // The bubble's y becomes world z, matching how islands are placed on the x-z plane.
            cachedPosition.set(lastProjectile.position.x, 0, lastProjectile.position.y);
        }
        else {
            cachedPosition.set(0,0,0);
        }

        return cachedPosition;
    }

    @Override
    public DriveStar driveStarInstanceForThisModel() {
        ScoreDisplayDriveStar driveStar = new ScoreDisplayDriveStar(this);
        return driveStar;
    }

    public void handleScoreUpdated(NSNotificationCenter.NSNotification notification) {
        Bubble bubble = (Bubble)notification.object;
        lastProjectile = bubble;
        this.chainCount = bubble.chainCount;
        this.goalCount = bubble.goalCount;

        refreshView();
    }

    @Override
    public void dealloc() {
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }
    
    public void reset() {
        ((ScoreDisplayDriveStar) associatedView()).reset();
    }
}
