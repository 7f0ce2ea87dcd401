/*
 * Wraps a GL11 and forwards the engine's GL ES 1.x calls to it, mirroring every matrix call into
 * three MatrixStack copies. glMatrixMode chooses which copy later matrix calls change; it starts
 * as model-view, which is also GL's default mode. Each tracked method calls the real GL first and
 * then the chosen copy, so both see the same sequence of operations. Every mode switch and matrix
 * change must go through this object, or the copies drift from GL. The remaining methods pass
 * their arguments straight on and return GL's result where there is one.
 */
package com.belratix.dolphin.drive;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The GL object the engine draws through (GLWrapper.gl), with the GL calls and constants the
 * engine uses. Every call goes on to the real GL; the matrix calls are also applied to software
 * stacks, so the current model-view and projection matrices can be read back from mModelView and
 * mProjection on GL 1.0, which cannot report them. Matrix calls made around this object (GLES10
 * statics) are not seen.
 */
public class TrackingGL {
	/**
	 * The GL10 values again, so drawing code can name them through this class.
	 */
	public static final int GL_TEXTURE_2D = GL10.GL_TEXTURE_2D;
	public static final int GL_TEXTURE_MIN_FILTER = GL10.GL_TEXTURE_MIN_FILTER;
	public static final int GL_TEXTURE_MAG_FILTER = GL10.GL_TEXTURE_MAG_FILTER;
	public static final int GL_TEXTURE_WRAP_S = GL10.GL_TEXTURE_WRAP_S;
	public static final int GL_TEXTURE_WRAP_T = GL10.GL_TEXTURE_WRAP_T;
	public static final int GL_LINEAR = GL10.GL_LINEAR;
	public static final int GL_REPEAT = GL10.GL_REPEAT;
	public static final int GL_CLAMP_TO_EDGE = GL10.GL_CLAMP_TO_EDGE;
	public static final int GL_RGB = GL10.GL_RGB;
	public static final int GL_RGBA = GL10.GL_RGBA;
	public static final int GL_UNSIGNED_BYTE = GL10.GL_UNSIGNED_BYTE;
	public static final int GL_UNSIGNED_SHORT = GL10.GL_UNSIGNED_SHORT;
	public static final int GL_UNSIGNED_SHORT_4_4_4_4 = GL10.GL_UNSIGNED_SHORT_4_4_4_4;
	public static final int GL_UNSIGNED_SHORT_5_6_5 = GL10.GL_UNSIGNED_SHORT_5_6_5;

	private final GL11 gl;

	/**
	 * Depths of 32 and 8 matrices; MatrixStack ignores a push beyond them, so deeper nesting would
	 * leave the copy behind GL.
	 */
	public final MatrixStack mModelView = new MatrixStack(32);
	public final MatrixStack mProjection = new MatrixStack(8);
	/**
	 * Tracked only so that texture-mode calls change this copy and not the model-view or
	 * projection copies; nothing reads it.
	 */
	private final MatrixStack mTexture = new MatrixStack(8);
	/** The stack the matrix calls apply to, chosen by glMatrixMode. */
	private MatrixStack current = mModelView;

	public TrackingGL(GL11 gl) {
		this.gl = gl;
	}

	// ---- matrix calls, passed on and tracked ----

	public void glMatrixMode(int mode) {
		gl.glMatrixMode(mode);
		// Any other mode leaves current unchanged, so later matrix calls keep changing the copy
		// chosen before, while GL changes its own stack for the new mode.
		switch (mode) {
		case GL10.GL_MODELVIEW:
			current = mModelView;
			break;
		case GL10.GL_PROJECTION:
			current = mProjection;
			break;
		case GL10.GL_TEXTURE:
			current = mTexture;
			break;
		}
	}

	public void glLoadIdentity() {
		gl.glLoadIdentity();
		current.glLoadIdentity();
	}

	public void glMultMatrixf(float[] m, int offset) {
		gl.glMultMatrixf(m, offset);
		current.glMultMatrixf(m, offset);
	}

	public void glMultMatrixf(FloatBuffer m) {
		// The copy reads 16 floats from the buffer's position without moving it, so it multiplies
		// by the same values GL was given.
		gl.glMultMatrixf(m);
		current.glMultMatrixf(m);
	}

	public void glPushMatrix() {
		gl.glPushMatrix();
		// At full depth the copy's push does nothing, and at the bottom its pop does nothing.
		current.glPushMatrix();
	}

	public void glPopMatrix() {
		gl.glPopMatrix();
		current.glPopMatrix();
	}

	public void glRotatef(float angle, float x, float y, float z) {
		gl.glRotatef(angle, x, y, z);
		current.glRotatef(angle, x, y, z);
	}

	public void glScalef(float x, float y, float z) {
		gl.glScalef(x, y, z);
		current.glScalef(x, y, z);
	}

	public void glTranslatef(float x, float y, float z) {
		gl.glTranslatef(x, y, z);
		current.glTranslatef(x, y, z);
	}

	public void glFrustumf(float left, float right, float bottom, float top, float near, float far) {
		gl.glFrustumf(left, right, bottom, top, near, far);
		// Multiplies onto whatever the chosen stack already holds, so glLoadIdentity must come
		// first for a plain frustum.
		current.glFrustumf(left, right, bottom, top, near, far);
	}

	// ---- the other calls the engine makes, passed on unchanged ----

	public void glBindTexture(int p0, int p1) {
		gl.glBindTexture(p0, p1);
	}

	public void glBlendFunc(int p0, int p1) {
		gl.glBlendFunc(p0, p1);
	}

	public void glClear(int p0) {
		gl.glClear(p0);
	}

	public void glClearColor(float p0, float p1, float p2, float p3) {
		gl.glClearColor(p0, p1, p2, p3);
	}

	public void glColor4f(float p0, float p1, float p2, float p3) {
		gl.glColor4f(p0, p1, p2, p3);
	}

	public void glColorPointer(int p0, int p1, int p2, Buffer p3) {
		gl.glColorPointer(p0, p1, p2, p3);
	}

	public void glDeleteTextures(int p0, IntBuffer p1) {
		gl.glDeleteTextures(p0, p1);
	}

	public void glDepthMask(boolean p0) {
		gl.glDepthMask(p0);
	}

	public void glDisable(int p0) {
		gl.glDisable(p0);
	}

	public void glDisableClientState(int p0) {
		gl.glDisableClientState(p0);
	}

	public void glDrawArrays(int p0, int p1, int p2) {
		gl.glDrawArrays(p0, p1, p2);
	}

	public void glDrawElements(int p0, int p1, int p2, Buffer p3) {
		gl.glDrawElements(p0, p1, p2, p3);
	}

	public void glEnable(int p0) {
		gl.glEnable(p0);
	}

	public void glEnableClientState(int p0) {
		gl.glEnableClientState(p0);
	}

	public void glGenTextures(int p0, IntBuffer p1) {
		gl.glGenTextures(p0, p1);
	}

	public void glReadPixels(int p0, int p1, int p2, int p3, int p4, int p5, Buffer p6) {
		gl.glReadPixels(p0, p1, p2, p3, p4, p5, p6);
	}

	public void glShadeModel(int p0) {
		gl.glShadeModel(p0);
	}

	public void glTexCoordPointer(int p0, int p1, int p2, Buffer p3) {
		gl.glTexCoordPointer(p0, p1, p2, p3);
	}

	public void glTexImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, Buffer p8) {
		gl.glTexImage2D(p0, p1, p2, p3, p4, p5, p6, p7, p8);
	}

	public void glTexParameterf(int p0, int p1, float p2) {
		gl.glTexParameterf(p0, p1, p2);
	}

	public void glVertexPointer(int p0, int p1, int p2, Buffer p3) {
		gl.glVertexPointer(p0, p1, p2, p3);
	}

	public void glBindBuffer(int p0, int p1) {
		gl.glBindBuffer(p0, p1);
	}

	public void glBufferData(int p0, int p1, Buffer p2, int p3) {
		gl.glBufferData(p0, p1, p2, p3);
	}

	/**
	 * These int overloads take byte offsets into the bound buffer object, as glDrawArraysWithVbo
	 * passes, instead of client memory.
	 */
	public void glColorPointer(int p0, int p1, int p2, int p3) {
		gl.glColorPointer(p0, p1, p2, p3);
	}

	public void glDeleteBuffers(int p0, int[] p1, int p2) {
		gl.glDeleteBuffers(p0, p1, p2);
	}

	public void glGenBuffers(int p0, int[] p1, int p2) {
		gl.glGenBuffers(p0, p1, p2);
	}

	public void glGetFloatv(int p0, FloatBuffer p1) {
		// GL 1.1 reports its matrices through this; when GLWrapper.isOpenGL10 is set, mModelView
		// and mProjection are read instead.
		gl.glGetFloatv(p0, p1);
	}

	public boolean glIsTexture(int p0) {
		return gl.glIsTexture(p0);
	}

	public void glTexCoordPointer(int p0, int p1, int p2, int p3) {
		gl.glTexCoordPointer(p0, p1, p2, p3);
	}

	public void glVertexPointer(int p0, int p1, int p2, int p3) {
		gl.glVertexPointer(p0, p1, p2, p3);
	}
}
