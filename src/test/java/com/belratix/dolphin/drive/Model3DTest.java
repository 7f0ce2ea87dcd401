/*
 * Parses a one-triangle OBJ text into a Model3D and checks the resulting vertices, texture
 * coordinates and ray hits. It then checks that origin() is the bounding-box centre and that
 * centerVertices() shifts every vertex by it.
 */
package com.belratix.dolphin.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Model3DTest {

	@Test
	public void parsedObjHasScaledBoundsTexcoordsAndCanBeHit() {
		Model3D model = new Model3D();
		// One triangle with corners 100 units apart; after parsing, the largest x and z are 1, so
		// the assertions below see the model scaled down.
		assertTrue(model.parseWithFileContent(
				"v 0 0 0\nv 100 0 0\nv 0 0 100\nvt 0 0\nvt 1 0\nvt 0 1\nf 1/1 2/2 3/3\n"));

		assertEquals(3, model.vertexCount);
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
		for (int i = 0; i < model.vertexCount; i++) {
			InterleavedVertex v = model.vertices[i];
			minX = Math.min(minX, v.x);
			maxX = Math.max(maxX, v.x);
			maxZ = Math.max(maxZ, v.z);
			assertEquals(0, v.y, 0);
			// each corner keeps the texture coordinate its face named
			if (v.x == 1.0f) {
				assertEquals(1, v.u, 0);
				assertEquals(0, v.v, 0);
			}
		}
		assertEquals(0, minX, 0);
		assertEquals(1.0f, maxX, 1e-6f);
		assertEquals(1.0f, maxZ, 1e-6f);

		Line down = new Line();
		down.start.set(0.2f, 1, 0.2f);
		down.end.set(0.2f, -1, 0.2f);
		Vertex hit = Vertex.make();
		// The vertical line at x = z = 0.2 passes inside the triangle x + z <= 1; at 0.8 the sum
		// is 1.6, so the second line misses.
		assertTrue(model.intersectedLine(down, Vertex.make(), hit));
		assertEquals(0.2f, hit.x, 1e-6f);
		down.start.set(0.8f, 1, 0.8f);
		down.end.set(0.8f, -1, 0.8f);
		assertFalse(model.intersectedLine(down, Vertex.make(), hit));
	}

	@Test
	public void originIsTheBoundingBoxCentreAndCenteringMovesItToZero() {
		float[][] corners = { { 1, 2, 3 }, { 5, -2, 3 }, { 3, 6, 11 }, { 2, 0, 7 } };
		InterleavedVertex[] added = new InterleavedVertex[corners.length];
		for (int i = 0; i < corners.length; i++) {
			added[i] = new InterleavedVertex();
			added[i].x = corners[i][0];
			added[i].y = corners[i][1];
			added[i].z = corners[i][2];
		}
		Model3D model = new Model3D();
		model.addVertices(added, added.length);

		// The bounds are x 1..5, y -2..6 and z 3..11, so the centre is (3, 2, 7).
		Vertex o = model.origin();
		assertEquals(3, o.x, 1e-6f);
		assertEquals(2, o.y, 1e-6f);
		assertEquals(7, o.z, 1e-6f);

		// the box x -2..2, y -4..4, z -4..4 is spanned by these corners
		model.centerVertices();
		assertEquals(-2, model.vertices[0].x, 1e-6f);
		assertEquals(2, model.vertices[1].x, 1e-6f);
		assertEquals(-4, model.vertices[1].y, 1e-6f);
		assertEquals(-4, model.vertices[1].z, 1e-6f);
		assertEquals(4, model.vertices[2].y, 1e-6f);
		assertEquals(4, model.vertices[2].z, 1e-6f);
	}
}
