/*
 * Unit checks of the geometry helpers. They cover segment-triangle and segment-quad hits with the
 * texture coordinates at the hit, and Rect's extent, which includes the origin edges but not the
 * far edges. They also cover the points along a quadratic Bezier curve and the billboard vectors
 * an Axis caches from a model-view matrix.
 */
package com.belratix.dolphin.drive.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeometryTest {

	private static Line segment(float x, float y, float z, float toX, float toY, float toZ) {
		Line line = new Line();
		line.start.set(x, y, z);
		line.end.set(toX, toY, toZ);
		return line;
	}

	@Test
	public void segmentHitsTriangleOnlyBetweenItsEnds() {
		Triangle t = new Triangle();
		t.vertex[0].set(0, 0, 0);
		t.vertex[1].set(4, 0, 0);
		t.vertex[2].set(0, 0, 4);
		Vertex hit = Vertex.make();

		// The triangle lies in y = 0 with x + z <= 4; the segment from y = 5 to y = -5 crosses it
		// at (1, 0, 1).
		assertTrue(segment(1, 5, 1, 1, -5, 1).intersectsTriangle(t, hit));
		assertEquals(1, hit.x, 1e-6f);
		assertEquals(0, hit.y, 1e-6f);
		assertEquals(1, hit.z, 1e-6f);
		// outside the triangle's long edge
		assertFalse(segment(3, 5, 3, 3, -5, 3).intersectsTriangle(t, hit));
		// the triangle lies behind the start of the segment
		assertFalse(segment(1, 5, 1, 1, 10, 1).intersectsTriangle(t, hit));
	}

	@Test
	public void quadHitGivesTextureCoordinatesOfTheHitPoint() {
		Quad quad = new Quad();	// corners (-1,-1)..(1,1) in z = 0, u/v 0..1
		Triangle hitTriangle = new Triangle();
		Vertex hit = Vertex.make();

		// The hit at (0.5, -0.5) maps to u = (0.5 + 1) / 2 = 0.75 and v = (-0.5 + 1) / 2 = 0.25.
		assertTrue(segment(0.5f, -0.5f, 5, 0.5f, -0.5f, -5).intersectsQuad(quad, hit, hitTriangle));
		Vertex uv = hitTriangle.getUVFromVertex(hit);
		assertEquals(0.75f, uv.x, 1e-5f);
		assertEquals(0.25f, uv.y, 1e-5f);

		// this point lies in the quad's second triangle
		assertTrue(segment(-0.5f, 0.8f, 5, -0.5f, 0.8f, -5).intersectsQuad(quad, hit, hitTriangle));
		// The same mapping applies in the other triangle: (-0.5, 0.8) gives 0.25 and 0.9.
		uv = hitTriangle.getUVFromVertex(hit);
		assertEquals(0.25f, uv.x, 1e-5f);
		assertEquals(0.9f, uv.y, 1e-5f);

		assertFalse(segment(1.5f, 0, 5, 1.5f, 0, -5).intersectsQuad(quad, hit, hitTriangle));
	}

	@Test
	public void rectContainsItsOriginEdgesButNotItsFarEdges() {
		// Origin (10, 20) with size 30 by 40, covering x from 10 up to but not including 40 and y
		// from 20 up to but not including 60.
		Rect r = new Rect(10, 20, 30, 40);
		assertTrue(r.contains(new CGPoint(10, 20)));
		assertTrue(r.contains(new CGPoint(39.9f, 59.9f)));
		assertFalse(r.contains(new CGPoint(40, 30)));
		assertFalse(r.contains(new CGPoint(20, 60)));
		assertFalse(r.contains(new CGPoint(9.9f, 30)));
	}

	@Test
	public void quadraticCurveRunsFromFirstToLastControlPoint() {
		CGPoint[] control = { new CGPoint(0, 0), new CGPoint(4, 8), new CGPoint(8, 0) };
		CGPoint[] points = new CGPoint[5];
		for (int i = 0; i < points.length; i++) {
			points[i] = new CGPoint();
		}
		// Four segments give five points at t = 0, 0.25, 0.5, 0.75 and 1. At t = 0.25 the weights
		// are 0.5625, 0.375 and 0.0625, giving x = 0.375 * 4 + 0.0625 * 8 = 2 and y = 0.375 * 8 =
		// 3.
		new BezierCurve(control, 3).curveVertices(points, 4);

		assertTrue(points[0].equals(new CGPoint(0, 0)));
		assertEquals(8, points[4].x, 1e-6f);
		assertEquals(0, points[4].y, 1e-6f);
		// halfway: a quarter of each end point plus half the middle one
		assertEquals(4, points[2].x, 1e-6f);
		assertEquals(4, points[2].y, 1e-6f);
		assertEquals(2, points[1].x, 1e-6f);
		assertEquals(3, points[1].y, 1e-6f);
	}

	@Test
	public void cachedBillboardVectorsSurviveAnotherAxis() {
		// camera turned so that its x axis is world -z and its z axis world +x
		float[] modelview = {
				0, 0, 1, 0,
				0, 1, 0, 0,
				-1, 0, 0, 0,
				0, 0, 0, 1 };
		Axis axis = new Axis();
		axis.generateFromMatrix(modelview);
		// A second Axis is made and dropped; the first must keep the vectors it cached.
		new Axis();

		Vertex right = Vertex.make();
		Vertex up = Vertex.make();
		// Slot 0 returns the cached right and up vectors; for this matrix right is world -z and up
		// is world +y.
		axis.getCachedVector(0, right, up);
		assertEquals(0, right.x, 1e-5f);
		assertEquals(0, right.y, 1e-5f);
		assertEquals(-1, right.z, 1e-5f);
		assertEquals(0, up.x, 1e-5f);
		assertEquals(1, up.y, 1e-5f);
		assertEquals(0, up.z, 1e-5f);
	}
}
