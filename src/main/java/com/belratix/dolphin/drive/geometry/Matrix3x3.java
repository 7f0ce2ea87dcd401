package com.belratix.dolphin.drive.geometry;

/**
 * 3x3 matrix stored column by column, the same layout as the upper part of Matrix4x4.
 */
public class Matrix3x3 {
	public float data[] = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };

	/**
	 * Returns a new vertex, so the argument may be replaced by the result: t = m.transformVertex3x3(t).
	 */
	public Vertex transformVertex3x3(Vertex v) {
		return Vertex.make(
				v.x * data[0] + v.y * data[3] + v.z * data[6],
				v.x * data[1] + v.y * data[4] + v.z * data[7],
				v.x * data[2] + v.y * data[5] + v.z * data[8]);
	}
}
