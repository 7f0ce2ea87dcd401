/*
 * Model for the map background. Callers set its size and position, the texture path is read from
 * the shared AppConstants on each request, and a MapBackgroundDriveStar serves as its view.
 */
package com.belratix.app.model;

import com.belratix.app.views.MapBackgroundDriveStar;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;

public class MapBackgroundDriveModel extends BubbleDriveModel {
    public float width;
    public float height;

    public Vertex position = Vertex.make();

    public String backgroundTextureName() {
        return GameContext.instance().appConstants.mapBackgroundTexturePath;
    }

    @Override
    public DriveStar driveStarInstanceForThisModel() {
        MapBackgroundDriveStar driveStar = new MapBackgroundDriveStar(this);
        return driveStar;
    }

    public void setPosition(float x, float y, float z) {
        // Updates the existing Vertex in place rather than replacing it.
        position.set(x,y,z);
    }

}
