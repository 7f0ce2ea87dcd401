/*
 * Holds a width and a height as public floats that callers change in place.
 */
package com.belratix.dolphin.drive.geometry;

/**
 * Mutable width and height.
 */
public class Size {
	public float width;
	public float height;

	public Size() {
	}

	public Size(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
