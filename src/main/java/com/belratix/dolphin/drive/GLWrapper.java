package com.belratix.dolphin.drive;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Static entry to the current GL. The renderer hands its GL to initGLState when the surface is
 * created; until then gl is null and nothing may draw. Engine vertex data is interleaved as 9
 * floats per vertex (x, y, z, u, v, r, g, b, a), which the draw helpers here lay out for GL.
 */
public class GLWrapper {
	public static final int GL_ONE = GL10.GL_ONE;
	public static final int GL_SRC_ALPHA = GL10.GL_SRC_ALPHA;
	public static final int GL_ONE_MINUS_SRC_ALPHA = GL10.GL_ONE_MINUS_SRC_ALPHA;
	public static final int GL_CULL_FACE = GL10.GL_CULL_FACE;
	public static final int GL_DEPTH_TEST = GL10.GL_DEPTH_TEST;
	public static final int GL_BLEND = GL10.GL_BLEND;
	public static final int GL_TEXTURE_2D = GL10.GL_TEXTURE_2D;

	/** 9 floats of 4 bytes per vertex */
	private static final int FLOATS_PER_VERTEX = 9;
	private static final int STRIDE = FLOATS_PER_VERTEX * 4;
	private static final int TEXCOORD_OFFSET = 3;
	private static final int COLOR_OFFSET = 5;

	public static TrackingGL gl;

	/**
	 * True when the GL cannot report its matrices (GL 1.0); Matrix4x4.loadFrom then reads the
	 * software copies gl.mModelView and gl.mProjection.
	 */
	public static boolean isOpenGL10;

	/**
	 * Screen points to GL surface pixels. The surface fills its view, whose touches arrive in
	 * pixels, so this is 1 (as ScreenMetrics.scale()).
	 */
	public static float scale = 1.0f;

	/** Size the GL view was asked to have (setViewSize). */
	public static int viewWidth;
	public static int viewHeight;

	/**
	 * Records the view size. Called on the UI thread before the surface exists, so no GL here.
	 */
	public static void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	/**
	 * Called on the GL thread when the surface is (re)created: wraps the new GL, decides whether
	 * matrices must be tracked in software and sets the base state.
	 */
	public static void initGLState(GL11 realGL) {
		TrackingGL trackingGL = new TrackingGL(realGL);
		String version = realGL.glGetString(GL10.GL_VERSION);
		// "OpenGL ES-CM 1.1" and later can answer glGetFloatv for the matrices
		isOpenGL10 = version == null || !version.contains("1.1");
		gl = trackingGL;
		ResetClearColor();
	}

	/**
	 * The longer side of the screen in pixels. Cameras size their zoom from it while the scene is
	 * built, before any GL exists.
	 */
	public static int largestDimension() {
		return ScreenMetrics.largestDimension;
	}

	public static void ResetClearColor() {
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	}

	/**
	 * Draws interleaved vertices with their per-vertex colours.
	 */
	public static void glDrawArraysWithVertexArray(FloatBuffer vertices, int mode, int first, int count) {
		glDrawArraysWithVertexArray(vertices, mode, first, count, true);
	}

	/**
	 * Draws interleaved vertices. Without colorArray the vertex colours are ignored and the
	 * current glColor4f tints everything (.obj models carry colour 0).
	 */
	public static void glDrawArraysWithVertexArray(FloatBuffer vertices, int mode, int first, int count, boolean colorArray) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// GL takes each pointer from the buffer's position at the time of the call
		vertices.position(0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, STRIDE, vertices);
		vertices.position(TEXCOORD_OFFSET);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, STRIDE, vertices);
		if (colorArray) {
			vertices.position(COLOR_OFFSET);
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl.glColorPointer(4, GL10.GL_FLOAT, STRIDE, vertices);
		} else {
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		}
		vertices.position(0);

		gl.glDrawArrays(mode, first, count);

		if (colorArray) {
			// later draws colour with glColor4f
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		}
	}

	/**
	 * Same as glDrawArraysWithVertexArray, reading the interleaved vertices from a buffer object
	 * (GL 1.1).
	 */
	public static void glDrawArraysWithVbo(VertexBufferObj vbo, int mode, int first, int count, boolean colorArray) {
		int elementSize = vbo.bytesPerElement;
		int stride = FLOATS_PER_VERTEX * elementSize;
		gl.glBindBuffer(vbo.target, vbo.bufferId);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, stride, 0);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, stride, TEXCOORD_OFFSET * elementSize);
		if (colorArray) {
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl.glColorPointer(4, GL10.GL_FLOAT, stride, COLOR_OFFSET * elementSize);
		} else {
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		}

		gl.glDrawArrays(mode, first, count);

		if (colorArray) {
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		}
		// unbind, so the pointer calls of other draws take client memory again
		gl.glBindBuffer(vbo.target, 0);
	}
}
