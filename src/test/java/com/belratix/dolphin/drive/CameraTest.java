/*
 * Builds a camera on a 480 by 800 screen that looks from (12, 30, 20) at (2, 0, 5) and casts rays
 * from screen points onto the y = 0 plane. It checks that the centre ray lands on the target and
 * that an edge hit projects back to its screen point. It also checks which spheres the frustum
 * keeps.
 */
package com.belratix.dolphin.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Plane;
import com.belratix.dolphin.drive.geometry.Vertex;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	@After
	public void dropTestGL() {
		GLWrapper.gl = null;
	}

	/**
	 * Intersects a picking ray with the ground plane, whose normal points up the y axis; the
	 * assertion fails if the ray misses it.
	 */
	private static Vertex groundPoint(Line ray) {
		Plane ground = new Plane();
		ground.normal.set(0, 1, 0);
		Vertex hit = Vertex.make();
		assertTrue(ray.intersectsPlane(ground, hit));
		return hit;
	}

	@Test
	public void screenPointsMapToTheGroundAndBack() {
		ScreenMetrics.setNativeDimensions(480, 800);
		GLWrapper.initGLState(new RecordingGL(null).gl);
		Camera camera = new Camera();
		camera.orientation = 1;
		camera.setFovD(25);
		camera.setNearPlane(1);
		camera.setFarPlane(500);
		camera.setPosition(12, 30, 20);
		camera.setTarget(Vertex.make(2, 0, 5));
		camera.setupOpenGL();

		// the middle of the screen looks from the eye straight at the target
		Line ray = camera.getRay(new Point(240, 399));
		assertEquals(12, ray.start.x, 1e-3f);
		assertEquals(30, ray.start.y, 1e-3f);
		assertEquals(20, ray.start.z, 1e-3f);
		Vertex hit = groundPoint(ray);
		assertEquals(2, hit.x, 1e-3f);
		assertEquals(5, hit.z, 1e-3f);

		// a point at the screen's edge projects back onto the same screen point
		Vertex edge = groundPoint(camera.getRay(new Point(480, 100)));
		CGPoint screen = camera.screenCoordinatesForVertex(edge);
		assertEquals(480, screen.x, 0.05f);
		assertEquals(100, screen.y, 0.05f);

		// The frustum planes are computed here, after the camera is set up and before any sphere
		// is tested against them.
		camera.calculateFrustum();
		assertTrue(camera.sphereInFrustum(Vertex.make(2, 0, 5), 0.1f));
		assertTrue(camera.sphereInFrustum(edge, 0.1f));
		// behind the eye
		assertFalse(camera.sphereInFrustum(Vertex.make(22, 60, 35), 0.1f));
	}
}
