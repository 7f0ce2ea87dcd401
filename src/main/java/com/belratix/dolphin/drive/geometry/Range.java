/*
 * Holds a location and length pair, created through make because the constructor is protected.
 */
package com.belratix.dolphin.drive.geometry;

/** A struct to represents a range index */
public class Range {
	public int location;
	public int length;

	protected Range(int location, int length) {
		this.location = location;
		this.length = length;
	}

	static public Range make(int location, int length) {
		return new Range(location, length);
	}

	/**
	 * Overloads rather than overrides Object.equals, so only calls whose argument has static type
	 * Range reach it; a null argument throws NullPointerException.
	 */
	public boolean equals(Range range) {
		if (this.length != range.length || this.location != range.location) {
			return false;
		}
		return true;
	}
}
