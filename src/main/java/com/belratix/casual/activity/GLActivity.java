/*
 * Drives a per-frame render callback. setUp, run from onCreate, resets the animation state;
 * startAnimation then schedules a fixed-rate java.util.Timer whose task calls drawFrame, which
 * runs the shared RenderLoop, and stopAnimation cancels that timer. The animating flag guards both
 * methods, so repeated start or stop calls do nothing. setAnimationFrameInterval restarts a
 * running timer so that a new period takes effect.
 */
package com.belratix.casual.activity;

import com.belratix.app.controllers.RenderLoop;

import java.util.Timer;
import java.util.TimerTask;

public class GLActivity extends S8Activity {
	public boolean animating;
	public boolean displayLinkSupported;
	public Object displayLink;
	protected int animationFrameInterval;
	protected Timer animationTimer;

	public void setUpGLRenderContext() {
	}

	public void setUpViewport() {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		setUp();
	}

	public void setUp() {
		setUpGLRenderContext();
		setUpViewport();
		animating = false;
		animationFrameInterval = 1;
		animationTimer = null;
		// Common initialization
		displayLinkSupported = false;
		// setUp leaves displayLinkSupported false, so startAnimation takes the timer branch.
		displayLink = null;
	}

	public void setAnimationFrameInterval(int frameInterval) {
		// Frame interval is the number of ~60 Hz frames between draws; values below one are ignored.
		if (frameInterval >= 1) {
			animationFrameInterval = frameInterval;
			if (animating) {
				stopAnimation();
				startAnimation();
			}
		}
	}

	public void startAnimation() {
		if (!animating) {
			if (!displayLinkSupported) {
				animationTimer = new Timer("GLActivity.startAnimation()");
				// The first draw comes after a one-second delay. The period is about 16.67 ms per
				// interval, truncated to a long, so interval 2 gives 33 ms. The task runs on the
				// Timer's own background thread.
				animationTimer.scheduleAtFixedRate(new TimerTask() {
					public void run() {
						drawFrame();
					}

				}, (long) 1 * 1000, (long) (16.666666f * animationFrameInterval));
			}
			animating = true;
		}
	}

	public void stopAnimation() {
		if (animating) {
			if (displayLinkSupported) {
				displayLink = null;
			} else {
				// A cancelled Timer cannot be scheduled again, so the field is nulled and the next
				// startAnimation builds a fresh one.
				animationTimer.cancel();
				animationTimer = null;
			}
			animating = false;
		}
	}

	protected void drawFrame() {
		RenderLoop.instance().run();
	}
}
