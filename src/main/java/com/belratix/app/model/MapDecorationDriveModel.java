/*
 * Drive model for one map decoration. It builds the decoration's view and fades it out or back in
 * as the map enters or leaves detail mode.
 */
package com.belratix.app.model;

import com.belratix.app.views.MapDecorationDriveStar;
import com.belratix.dolphin.drive.DriveStar;

public class MapDecorationDriveModel extends BubbleDriveModel {
    public MapDecoration decoration;

    public MapDecorationDriveModel(MapDecoration _decoration) {
        decoration = _decoration;
    }

    @Override
    public DriveStar driveStarInstanceForThisModel() {
        MapDecorationDriveStar driveStar = new MapDecorationDriveStar(this, 30);
        return driveStar;
    }

    private MapDecorationDriveStar driveStar() {
        return (MapDecorationDriveStar)associatedView();
    }

    /**
     * Fades to fully transparent, and exitDetailMode restores full opacity, matching how Island
     * handles detail mode.
     */
    public void enterDetailMode() {
        driveStar().animateToAlphaValue(0.0f);
    }

    public void exitDetailMode() {
        driveStar().animateToAlphaValue(1.0f);
    }
}
