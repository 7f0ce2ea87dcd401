package com.belratix.dolphin.drive;

/**
 * One vertex as the engine packs it for drawing: position, texture coordinate and a 0..255
 * colour, laid out as nine floats (colour divided by 255) by Model3D and friends.
 */
public class InterleavedVertex {
	public float x, y, z;
	public float u, v;
	public short r, g, b, a;

	public static InterleavedVertex make(InterleavedVertex src) {
		InterleavedVertex copy = new InterleavedVertex();
		copy.x = src.x;
		copy.y = src.y;
		copy.z = src.z;
		copy.u = src.u;
		copy.v = src.v;
		copy.r = src.r;
		copy.g = src.g;
		copy.b = src.b;
		copy.a = src.a;
		return copy;
	}

	/**
	 * Returns a new vertex t of the way from this one to other (0 gives this, 1 gives other).
	 * Colours are rounded to the nearest step.
	 */
	public InterleavedVertex lerp(InterleavedVertex other, float t) {
		InterleavedVertex result = new InterleavedVertex();
		result.x = x + (other.x - x) * t;
		result.y = y + (other.y - y) * t;
		result.z = z + (other.z - z) * t;
		result.u = u + (other.u - u) * t;
		result.v = v + (other.v - v) * t;
		result.r = (short) Math.round(r + (other.r - r) * t);
		result.g = (short) Math.round(g + (other.g - g) * t);
		result.b = (short) Math.round(b + (other.b - b) * t);
		result.a = (short) Math.round(a + (other.a - a) * t);
		return result;
	}

	public void scalePosition(float sx, float sy, float sz) {
		x *= sx;
		y *= sy;
		z *= sz;
	}

	public void scaleTexcoords(float su, float sv) {
		u *= su;
		v *= sv;
	}
}
