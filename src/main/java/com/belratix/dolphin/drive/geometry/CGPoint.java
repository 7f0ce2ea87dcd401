package com.belratix.dolphin.drive.geometry;

/**
 * Mutable 2D point in screen or map coordinates.
 */
public class CGPoint {
	public float x;
	public float y;

	public CGPoint() {
	}

	public CGPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Value equality. This overloads Object.equals rather than overriding it, as Vertex does.
	 */
	public boolean equals(CGPoint other) {
		return other == this || (other != null && other.x == x && other.y == y);
	}

	public void set(CGPoint other) {
		x = other.x;
		y = other.y;
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
