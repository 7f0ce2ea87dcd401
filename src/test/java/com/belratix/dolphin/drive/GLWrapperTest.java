/*
 * Checks GLWrapper's tracking layer over a GL that only records calls. It covers matrix state kept
 * per mode through push and pop, and the pointers set up for interleaved vertex buffers before a
 * draw. The recording GL writes nothing back, so any matrix read here comes from GLWrapper's own
 * tracking.
 */
package com.belratix.dolphin.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belratix.dolphin.drive.geometry.Matrix4x4;
import com.belratix.dolphin.drive.geometry.Vertex;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

@RunWith(RobolectricTestRunner.class)
public class GLWrapperTest {

	@After
	public void dropTestGL() {
		GLWrapper.gl = null;
	}

	private static void assertVertex(float x, float y, float z, Vertex v) {
		assertEquals("x of " + v, x, v.x, 1e-4f);
		assertEquals("y of " + v, y, v.y, 1e-4f);
		assertEquals("z of " + v, z, v.z, 1e-4f);
	}

	@Test
	public void matricesAreTrackedPerModeThroughPushAndPop() {
		// With no version string GLWrapper treats the context as OpenGL 1.0; the second test
		// passes a 1.1 string and gets the opposite.
		GLWrapper.initGLState(new RecordingGL(null).gl);
		assertTrue(GLWrapper.isOpenGL10);
		TrackingGL gl = GLWrapper.gl;

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glFrustumf(-1, 1, -1, 1, 1, 10);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glTranslatef(1, 2, 3);
		gl.glPushMatrix();
		gl.glRotatef(90, 0, 0, 1);
		gl.glScalef(2, 2, 2);

		Matrix4x4 m = new Matrix4x4();
		// In numbers: (2, 0, 0) after the scale, (0, 2, 0) after the turn, and (1, 4, 3) after the
		// move.
		m.loadFrom(GL11.GL_MODELVIEW_MATRIX);
		// scaled, turned a quarter about z, then moved
		assertVertex(1, 4, 3, m.transformVertex4x4(Vertex.make(1, 0, 0)));

		// Popping restores the matrix saved right after the translate, so (1, 0, 0) is only moved:
		// (2, 2, 3).
		gl.glPopMatrix();
		m.loadFrom(GL11.GL_MODELVIEW_MATRIX);
		assertVertex(2, 2, 3, m.transformVertex4x4(Vertex.make(1, 0, 0)));

		// the model-view calls left the projection alone
		Matrix4x4 p = new Matrix4x4();
		p.loadFrom(GL11.GL_PROJECTION_MATRIX);
		// Column-major glFrustumf(-1, 1, -1, 1, 1, 10): element 0 is 2n/(r-l) = 1, element 10 is
		// -(f+n)/(f-n) = -11/9, element 11 is -1 and element 14 is -2fn/(f-n) = -20/9.
		assertEquals(1, p.data[0], 1e-6f);
		assertEquals(-11f / 9f, p.data[10], 1e-6f);
		assertEquals(-1, p.data[11], 0);
		assertEquals(-20f / 9f, p.data[14], 1e-6f);
	}

	@Test
	public void interleavedVerticesArePointedAtWithTheirStrideAndOffsets() {
		RecordingGL recording = new RecordingGL("OpenGL ES-CM 1.1");
		GLWrapper.initGLState(recording.gl);
		assertFalse(GLWrapper.isOpenGL10);
		// Three vertices of nine floats each, 36 bytes apiece; the pointers below expect position
		// at float 0, texture coordinates at float 3 and colour at float 5.
		FloatBuffer buffer = ByteBuffer.allocateDirect(3 * 9 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

		// With the last argument false, no colour array is enabled for this draw.
		GLWrapper.glDrawArraysWithVertexArray(buffer, GL10.GL_TRIANGLES, 0, 3, false);
		assertTrue(recording.toString(), recording.calls.contains(RecordingGL.call("glVertexPointer", 3, GL10.GL_FLOAT, 36, "@0")));
		assertTrue(recording.toString(), recording.calls.contains(RecordingGL.call("glTexCoordPointer", 2, GL10.GL_FLOAT, 36, "@3")));
		assertFalse(recording.toString(), recording.calls.contains(RecordingGL.call("glEnableClientState", GL10.GL_COLOR_ARRAY)));
		assertEquals(RecordingGL.call("glDrawArrays", GL10.GL_TRIANGLES, 0, 3), recording.calls.get(recording.calls.size() - 1));

		recording.calls.clear();
		GLWrapper.glDrawArraysWithVertexArray(buffer, GL10.GL_TRIANGLE_STRIP, 0, 3);
		int colours = recording.calls.indexOf(RecordingGL.call("glColorPointer", 4, GL10.GL_FLOAT, 36, "@5"));
		int draw = recording.calls.indexOf(RecordingGL.call("glDrawArrays", GL10.GL_TRIANGLE_STRIP, 0, 3));
		assertTrue(recording.toString(), colours >= 0 && colours < draw);
		assertTrue(recording.calls.indexOf(RecordingGL.call("glEnableClientState", GL10.GL_COLOR_ARRAY)) < draw);
		// the colour array is switched off again for draws coloured by glColor4f
		assertEquals(RecordingGL.call("glDisableClientState", GL10.GL_COLOR_ARRAY), recording.calls.get(draw + 1));
		// The buffer's position is back at 0 after the offsets were used to set the pointers.
		assertEquals(0, buffer.position());
	}
}
