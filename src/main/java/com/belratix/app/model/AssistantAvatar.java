/*
 * Avatar model that tracks the remaining bubble count and pushes each change to its
 * AssistantAvatarDriveStar view.
 */
package com.belratix.app.model;

import com.belratix.app.views.AssistantAvatarDriveStar;
import com.belratix.dolphin.drive.DriveStar;

public class AssistantAvatar extends BubbleAvatar {
	public int bubblesRemainingCount;

	@Override
	public DriveStar driveStarInstanceForThisModel() {
		return new AssistantAvatarDriveStar(this);
	}
	
	public void setBubblesRemainingCount(int bubblesRemainingCount_) {
		// Setting an unchanged value skips the view update, and the associated view must be the
		// AssistantAvatarDriveStar this model creates.
		if (bubblesRemainingCount != bubblesRemainingCount_) {
			bubblesRemainingCount = bubblesRemainingCount_;

			((AssistantAvatarDriveStar)associatedView()).updateBubblesRemainingCount(bubblesRemainingCount);
		}
	}
}
