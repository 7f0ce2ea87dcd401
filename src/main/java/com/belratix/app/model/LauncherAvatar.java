/*
 * Launcher avatar whose LauncherAvatarDriveStar rebuilds its ground billboards whenever a new
 * ground layer list is set here.
 */
package com.belratix.app.model;

import com.belratix.app.views.LauncherAvatarDriveStar;
import com.belratix.dolphin.drive.DriveStar;

import java.util.List;

public class LauncherAvatar extends BubbleAvatar {

	private List<BackgroundLayer> groundLayers;
	
    @Override
    public DriveStar driveStarInstanceForThisModel() {
        LauncherAvatarDriveStar driveStar = new LauncherAvatarDriveStar(this);
        return driveStar;
    }
    
    private LauncherAvatarDriveStar driveStar() {
        LauncherAvatarDriveStar driveStar = (LauncherAvatarDriveStar)this.associatedView();
        return driveStar;
    }

    public void reset() {
        driveStar().reset();
        // Resets the view before returning the state to idle.
        state = AvatarState.AvatarStateIdle;
    }
    
	public void setGroundLayers(List<BackgroundLayer> levelBackgroundLayers) {
		// Compares by reference, so passing the same list object again skips the billboard update
		// even if its contents changed.
		if (groundLayers != levelBackgroundLayers) {
			groundLayers = levelBackgroundLayers;
			
			driveStar().updateGroundBillboards();
		}
	}
	
	public List<BackgroundLayer> groundLayers() {
		return groundLayers;
	}
	
	public int maxGroundLayer() {
		LauncherAvatarDriveStar driveStar = (LauncherAvatarDriveStar)this.associatedView();
		return driveStar.maxGroundLayer();
	}
	
	@Override
	public void dealloc() {
		super.dealloc();
		// Frees each ground layer after the base cleanup, so lists passed to setGroundLayers must
		// not be used after dealloc.
		if (groundLayers() != null) {
			for (BackgroundLayer v : groundLayers()) {
				v.dealloc();
			}
		}
	}
}
