/*
 * Holds the list of background layers for a scene and binds it to a BackgroundDriveStar view,
 * which it creates and later asks to update the layers.
 */
package com.belratix.app.model;

import com.belratix.app.views.BackgroundDriveStar;
import com.belratix.dolphin.drive.DriveStar;

import java.util.List;

/*
 * Model holding the background layers.
 */
public class BackgroundModel extends BubbleDriveModel 
{
    public List<BackgroundLayer> layers;

    /**
     * Tears down the base model first, then each layer's model. A null list is skipped.
     */
    public void dealloc()
    {
        super.dealloc();
        if (this.layers != null) {
            for (BackgroundLayer backgroundLayer : this.layers) {
                backgroundLayer.dealloc();
            }
        }
    }

    @Override
    public DriveStar driveStarInstanceForThisModel()
    {
        return new BackgroundDriveStar(this);
    }

    public void updateLayers()
    {
        // The associated view must be a BackgroundDriveStar, or the cast throws.
        BackgroundDriveStar driveStar = (BackgroundDriveStar) this.associatedView();
        driveStar.updateLayers();
    }

}
