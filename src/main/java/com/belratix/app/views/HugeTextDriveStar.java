/*
 * Plays a one-shot motion animation on a billboard placed at the camera's x and z, and moves it
 * again whenever a vertical camera scroll notification arrives. playMotionFile unhides the
 * billboard, loads the file, limits it to one play and marks the model as showing. While it runs,
 * rewind and doom-loss messages pass animation progress to the game activity. When it stops, the
 * model is marked as no longer showing and a finished callback is sent. Both callbacks are wrapped
 * in game loop timer selectors that are added to GameController on the UI thread.
 */
package com.belratix.app.views;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.HugeTextDriveModel;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.casual.controllers.AppBase;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveScene;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.motionLib.MotionBillboardPrimitive;
import com.belratix.dolphin.motionLib.MotionDelegate;

public class HugeTextDriveStar extends BubbleSelfRefreshDriveStar implements MotionDelegate {

	private MotionBillboardPrimitive billboard;

	final Vertex cachedPosition = Vertex.make();

	public HugeTextDriveStar(DriveModel m) {
		super(m);
		// The handler is named here by a string, so it must keep matching
		// handleVerticalCameraScroll.
		NSNotificationCenter.defaultCenter().addObserver(this, "handleVerticalCameraScroll", "didReceiveCameraVerticalScroll");
	}

	@Override
	public void dealloc() {
		// Nulling the field after dealloc means a later billboard() call builds a new one instead
		// of reusing a released one.
		if (billboard != null) {
			billboard.dealloc();
			billboard = null;
		}
		super.dealloc();
	}

	private void moveInFrontOfCamera() {
		final Vertex cameraPos = DriveScene.instance().cameraPosition();

		// Only the camera's x and z are followed; y is always set to 0.
		setPosition(cameraPos.x, 0, cameraPos.z);
	}

	public void handleVerticalCameraScroll(NSNotificationCenter.NSNotification notification) {
		moveInFrontOfCamera();
	}

	/**
	 * Created lazily by whichever method asks first, at 20 by 20 on layer 1000, and hidden until
	 * playMotionFile shows it.
	 */
	protected MotionBillboardPrimitive billboard() {
		if (billboard == null) {
			billboard = new MotionBillboardPrimitive(this);
			billboard.setWidth(20);
			billboard.setHeight(20);
			billboard.setLayer(1000);
			billboard.setHidden(true);
		}
		return billboard;
	}

	public void playMotionFile(String baseName) {
		billboard().setHidden(false);
		// For baseName "foo" this loads "foo.json", and "foo" itself is passed as the second
		// argument.
		billboard().loadMotionFile(baseName + ".json", baseName);
		billboard().numberOfPlays = 1;
		moveInFrontOfCamera();

		((HugeTextDriveModel) model).isShowing = true;
	}

	@Override
	public void setHidden(boolean hidden) {
		// Hides or shows only the billboard; the superclass setHidden is not called.
		billboard().setHidden(hidden);
	}

	@Override
	public void animated(float cycle) {
		final HugeTextDriveModel.MessageType messageType = ((HugeTextDriveModel) model).messageType;
		// Copied into a final local so the anonymous Runnable can capture it.
		final float theCycle = cycle;
		// Only these two message types forward progress; for any other type this callback does
		// nothing.
		if (messageType == HugeTextDriveModel.MessageType.MessageTypeApplyRewind
				|| messageType == HugeTextDriveModel.MessageType.MessageTypeDoomLoss) {

			final GameLoopTimerSelector selector = GameLoopTimerSelector.timerSelector(
					"hugeTextShowing",
					new Runnable() {
						@Override
						public void run() {
							CallCenter.getGameActivity().hugeTextShowing(messageType, theCycle);
						}
					},
					0,
					0,
					true
					);

			// The selector is built on the calling thread, but it is added to GameController on
			// the UI thread.
			AppBase.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GameController.instance().addGameLoopTimerSelector(selector);
				}
			});
		}
	}

	@Override
	public void animationStopped(MotionBillboardPrimitive sender) {
		final HugeTextDriveModel hugeText = (HugeTextDriveModel) model;
		hugeText.isShowing = false;
		// The showing flag is cleared and the billboard hidden before the finished callback is
		// scheduled.
		billboard().setHidden(true);

		final GameLoopTimerSelector selector = GameLoopTimerSelector.timerSelector(
				"hugeTestFinishedShowing",
				new Runnable() {
					@Override
					public void run() {
						// messageType is read when the runnable runs, not when the animation
						// stopped, because only the model reference is captured.
						CallCenter.getGameActivity().hugeTextFinishedShowing(hugeText.messageType);
					}
				},
				0,
				0,
				true
				);

		AppBase.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GameController.instance().addGameLoopTimerSelector(selector);
			}
		});
	}

	public void pause(boolean state) {
		billboard().isPaused = state;
	}

	public void stop(){
		billboard().stop();
	}

}
