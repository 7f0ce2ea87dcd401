package com.belratix.dolphin.drive;

/**
 * Where one model's vertices sit in a TextureModelGroup's shared array.
 */
public class MetaModelInfo {
	public int startIndex;
	public int numPoints;

	/**
	 * Called when the group drops the model; the range no longer describes anything.
	 */
	public void release() {
		startIndex = 0;
		numPoints = 0;
	}
}
