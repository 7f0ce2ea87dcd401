package com.belratix.dolphin.drive.geometry;

/**
 * Bezier curve over count control points (3 make a quadratic curve).
 */
public class BezierCurve {
	private final CGPoint[] controlPoints;

	public BezierCurve(CGPoint[] controlPoints, int count) {
		this.controlPoints = new CGPoint[count];
		for (int i = 0; i < count; i++) {
			this.controlPoints[i] = new CGPoint(controlPoints[i].x, controlPoints[i].y);
		}
	}

	/**
	 * Fills out[0..n] with n+1 evenly spaced points in t: out[0] is the first control point and
	 * out[n] the last. out must hold n+1 allocated points.
	 */
	public void curveVertices(CGPoint[] out, int n) {
		int count = controlPoints.length;
		float[] xs = new float[count];
		float[] ys = new float[count];
		for (int i = 0; i <= n; i++) {
			float t = n == 0 ? 0 : (float) i / n;
			for (int k = 0; k < count; k++) {
				xs[k] = controlPoints[k].x;
				ys[k] = controlPoints[k].y;
			}
			// de Casteljau: blend neighbouring points until one is left
			for (int level = count - 1; level > 0; level--) {
				for (int k = 0; k < level; k++) {
					xs[k] += (xs[k + 1] - xs[k]) * t;
					ys[k] += (ys[k + 1] - ys[k]) * t;
				}
			}
			out[i].x = xs[0];
			out[i].y = ys[0];
		}
	}
}
