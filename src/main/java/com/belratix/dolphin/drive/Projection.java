package com.belratix.dolphin.drive;

/**
 * Projects points to window coordinates the way gluProject does.
 */
public class Projection {
	/**
	 * Writes window x, y (from the viewport's corner) and depth 0..1 of the point into out.
	 * Matrices are column-major; viewport is x, y, width, height. Returns 0 when the point cannot
	 * be projected (w of 0), else 1.
	 */
	public static int glhProjectf(float x, float y, float z, float[] modelview, float[] projection, int[] viewport, float[] out) {
		float[] eye = new float[4];
		for (int row = 0; row < 4; row++) {
			eye[row] = modelview[row] * x + modelview[4 + row] * y + modelview[8 + row] * z + modelview[12 + row];
		}
		float[] clip = new float[4];
		for (int row = 0; row < 4; row++) {
			clip[row] = projection[row] * eye[0] + projection[4 + row] * eye[1] + projection[8 + row] * eye[2] + projection[12 + row] * eye[3];
		}
		if (clip[3] == 0.0f) {
			return 0;
		}
		float nx = clip[0] / clip[3];
		float ny = clip[1] / clip[3];
		float nz = clip[2] / clip[3];
		out[0] = viewport[0] + (nx * 0.5f + 0.5f) * viewport[2];
		out[1] = viewport[1] + (ny * 0.5f + 0.5f) * viewport[3];
		out[2] = nz * 0.5f + 0.5f;
		return 1;
	}
}
