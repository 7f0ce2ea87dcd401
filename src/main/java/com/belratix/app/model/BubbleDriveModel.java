/*
 * Adds setHidden to drive models, forwarding it to an associated view that must be a
 * BubbleSelfRefreshDriveStar.
 */
package com.belratix.app.model;

import com.belratix.app.views.BubbleSelfRefreshDriveStar;
import com.belratix.dolphin.drive.DriveModel;

public class BubbleDriveModel extends DriveModel {
    
    public void setHidden(boolean hidden) {
        BubbleSelfRefreshDriveStar driveStar = (BubbleSelfRefreshDriveStar) this.associatedView();
        driveStar.setHidden(hidden);
    }
}
