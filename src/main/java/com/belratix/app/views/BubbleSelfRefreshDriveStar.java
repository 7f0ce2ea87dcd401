/*
 * Base for self-refreshing views: each selfRefresh stores the time elapsed since its previous
 * call, and setHidden is an empty default for subclasses to replace.
 */
package com.belratix.app.views;

import com.belratix.app.model.GameContext;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.view.SelfRefreshDriveStar;

public class BubbleSelfRefreshDriveStar extends SelfRefreshDriveStar {
	public float delay;
	
	public double lastAnimationTime;
	public double timeSinceLastCall;

	protected BubbleSelfRefreshDriveStar(DriveModel model) {
		super(model);
		
	}

	protected BubbleSelfRefreshDriveStar(DriveModel model, int refreshFrequency) {
		super(model,refreshFrequency);
	}
	
	protected void selfRefresh() {
		// On the first call lastAnimationTime is still 0, so the elapsed time equals the current
		// time.
		this.timeSinceLastCall = GameContext.instance().nowAsDouble() - lastAnimationTime;
		this.lastAnimationTime = GameContext.instance().nowAsDouble();
	}

	
	public void setHidden(boolean hide){
	}
	
}
