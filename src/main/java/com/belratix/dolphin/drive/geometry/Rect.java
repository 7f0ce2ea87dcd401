package com.belratix.dolphin.drive.geometry;

/**
 * Axis-aligned rectangle given by its origin corner and size.
 */
public class Rect {
	public float x;
	public float y;
	public float width;
	public float height;

	public Rect() {
	}

	public Rect(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void set(Rect other) {
		x = other.x;
		y = other.y;
		width = other.width;
		height = other.height;
	}

	/**
	 * The origin edges are inside and the far edges outside, so rects that share an edge never
	 * both contain a point on it. Rect(0,0,10,5) contains (0,0) and (9.9,4.9) but not (10,2).
	 */
	public boolean contains(CGPoint p) {
		return p.x >= x && p.x < x + width && p.y >= y && p.y < y + height;
	}
}
