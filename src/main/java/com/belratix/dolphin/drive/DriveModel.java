package com.belratix.dolphin.drive;

/**
 * Base of the game's models. Each model has at most one view (a DriveStar), made on first use by
 * driveStarInstanceForThisModel() and kept until cleared.
 */
public class DriveModel {
	private DriveStar associatedView;

	public DriveModel() {
	}

	/**
	 * Makes this model's view; models without one return null.
	 */
	public DriveStar driveStarInstanceForThisModel() {
		return null;
	}

	public DriveStar associatedView() {
		if (associatedView == null) {
			associatedView = driveStarInstanceForThisModel();
		}
		return associatedView;
	}

	public void refreshView() {
		DriveStar view = associatedView();
		if (view != null) {
			view.refresh();
		}
	}

	/**
	 * Deallocs the view (which takes its billboards off the scene) and forgets it, so the next
	 * associatedView() makes a new one.
	 */
	public void clearAssociatedView() {
		if (associatedView != null) {
			associatedView.dealloc();
			associatedView = null;
		}
	}

	public void dealloc() {
		clearAssociatedView();
	}
}
