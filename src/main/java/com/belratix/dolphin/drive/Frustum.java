package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.geometry.Vertex;

/**
 * A camera's viewing volume: the planes and field of view it is set up from, and the six planes
 * extracted from its matrices for culling.
 */
public class Frustum {
	float nearPlane;
	float farPlane;
	/** vertical field of view in degrees */
	float fovD;

	/** left, right, bottom, top, near, far; each a, b, c, d with the normal pointing inwards */
	private final float[][] planes = new float[6][4];

	public float fovR() {
		return (float) Math.toRadians(fovD);
	}

	/**
	 * Extracts the planes from the column-major projection and model-view matrices, so they are
	 * in world coordinates.
	 */
	public void calculate(float[] projection, float[] modelview) {
		float[] clip = new float[16];
		for (int col = 0; col < 4; col++) {
			for (int row = 0; row < 4; row++) {
				float sum = 0;
				for (int k = 0; k < 4; k++) {
					sum += projection[k * 4 + row] * modelview[col * 4 + k];
				}
				clip[col * 4 + row] = sum;
			}
		}
		// each plane is the last row of clip plus or minus one of the others
		for (int i = 0; i < 6; i++) {
			int row = i / 2;
			float sign = (i % 2 == 0) ? 1 : -1;
			float length = 0;
			for (int col = 0; col < 4; col++) {
				planes[i][col] = clip[col * 4 + 3] + sign * clip[col * 4 + row];
				if (col < 3) {
					length += planes[i][col] * planes[i][col];
				}
			}
			length = (float) Math.sqrt(length);
			if (length != 0) {
				for (int col = 0; col < 4; col++) {
					planes[i][col] /= length;
				}
			}
		}
	}

	/**
	 * False only when the sphere lies wholly outside one of the planes.
	 */
	public boolean intersectsSphere(Vertex center, float radius) {
		for (float[] p : planes) {
			if (p[0] * center.x + p[1] * center.y + p[2] * center.z + p[3] <= -radius) {
				return false;
			}
		}
		return true;
	}
}
