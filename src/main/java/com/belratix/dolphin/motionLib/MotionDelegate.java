/*
 * Callbacks for a billboard's owner: the current play cycle, and a notice once the play limit is
 * reached.
 */
package com.belratix.dolphin.motionLib;

public interface MotionDelegate {
	public void animated(float curAnimFrame);
	public void animationStopped(MotionBillboardPrimitive motionBillboardPrimitive);
}
