package com.belratix.dolphin.drive.geometry;

/**
 * Segment from start to end, used as a pick ray: Camera.getRay puts start at the eye and end
 * beyond the far plane.
 */
public class Line {
	private static final float EPSILON = 1e-6f;

	public final Vertex start = Vertex.make();
	public final Vertex end = Vertex.make();

	/**
	 * Writes the point where the line through start and end crosses the plane into out, even
	 * when it lies outside the segment, and returns whether it lies within it. A line parallel to
	 * the plane leaves out unchanged and returns false.
	 */
	public boolean intersectsPlane(Plane plane, Vertex out) {
		Vertex dir = end.subtract(start);
		float denom = plane.normal.dotProduct(dir);
		if (Math.abs(denom) < EPSILON) {
			return false;
		}
		float t = plane.normal.dotProduct(plane.origin.subtract(start)) / denom;
		out.set(start.x + dir.x * t, start.y + dir.y * t, start.z + dir.z * t);
		return t >= 0 && t <= 1;
	}

	/**
	 * True when the segment passes through the triangle (either side facing); the crossing
	 * point is then written into out.
	 */
	public boolean intersectsTriangle(Triangle triangle, Vertex out) {
		Vertex v0 = triangle.vertex[0];
		Vertex e1 = triangle.vertex[1].subtract(v0);
		Vertex e2 = triangle.vertex[2].subtract(v0);
		Vertex dir = end.subtract(start);

		Vertex p = Vertex.make();
		dir.crossProduct(e2, p);
		float det = e1.dotProduct(p);
		if (Math.abs(det) < EPSILON) {
			return false;	// parallel to the triangle's plane, or a degenerate triangle
		}
		float inv = 1.0f / det;

		Vertex s = start.subtract(v0);
		float b1 = s.dotProduct(p) * inv;
		if (b1 < 0 || b1 > 1) {
			return false;
		}
		Vertex q = Vertex.make();
		s.crossProduct(e1, q);
		float b2 = dir.dotProduct(q) * inv;
		if (b2 < 0 || b1 + b2 > 1) {
			return false;
		}
		float t = e2.dotProduct(q) * inv;
		if (t < 0 || t > 1) {
			return false;
		}
		out.set(start.x + dir.x * t, start.y + dir.y * t, start.z + dir.z * t);
		return true;
	}

	/**
	 * Tests the quad as the triangles (0,1,2) and (0,2,3). On a hit the crossing point goes into
	 * out and the hit triangle's corners and texture coordinates into hitTriangle, ready for
	 * hitTriangle.getUVFromVertex(out).
	 */
	public boolean intersectsQuad(Quad quad, Vertex out, Triangle hitTriangle) {
		int[][] corners = { { 0, 1, 2 }, { 0, 2, 3 } };
		for (int[] c : corners) {
			for (int i = 0; i < 3; i++) {
				hitTriangle.vertex[i].set(quad.vertex[c[i]]);
				hitTriangle.u[i] = quad.u[c[i]];
				hitTriangle.v[i] = quad.v[c[i]];
			}
			if (intersectsTriangle(hitTriangle, out)) {
				return true;
			}
		}
		return false;
	}
}
