package com.belratix.dolphin.drive;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The GL object the engine draws through (GLWrapper.gl). Every call goes on to the real GL; the
 * matrix calls are also applied to software stacks, so the current model-view and projection
 * matrices can be read back from mModelView and mProjection on GL 1.0, which cannot report them.
 * Matrix calls made around this object (GLES10 statics) are not seen.
 */
public class TrackingGL implements GL11 {
	private final GL11 gl;

	public final MatrixStack mModelView = new MatrixStack(32);
	public final MatrixStack mProjection = new MatrixStack(8);
	private final MatrixStack mTexture = new MatrixStack(8);
	/** The stack the matrix calls apply to, chosen by glMatrixMode. */
	private MatrixStack current = mModelView;

	private final float[] matrix = new float[16];

	public TrackingGL(GL11 gl) {
		this.gl = gl;
	}

	// ---- matrix calls, passed on and tracked ----

	public void glMatrixMode(int mode) {
		gl.glMatrixMode(mode);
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

	public void glLoadMatrixf(float[] m, int offset) {
		gl.glLoadMatrixf(m, offset);
		current.glLoadMatrixf(m, offset);
	}

	public void glLoadMatrixf(FloatBuffer m) {
		gl.glLoadMatrixf(m);
		current.glLoadMatrixf(m);
	}

	public void glLoadMatrixx(int[] m, int offset) {
		gl.glLoadMatrixx(m, offset);
		current.glLoadMatrixf(fixedToFloat(m, offset), 0);
	}

	public void glLoadMatrixx(IntBuffer m) {
		gl.glLoadMatrixx(m);
		current.glLoadMatrixf(fixedToFloat(m), 0);
	}

	public void glMultMatrixf(float[] m, int offset) {
		gl.glMultMatrixf(m, offset);
		current.glMultMatrixf(m, offset);
	}

	public void glMultMatrixf(FloatBuffer m) {
		gl.glMultMatrixf(m);
		current.glMultMatrixf(m);
	}

	public void glMultMatrixx(int[] m, int offset) {
		gl.glMultMatrixx(m, offset);
		current.glMultMatrixf(fixedToFloat(m, offset), 0);
	}

	public void glMultMatrixx(IntBuffer m) {
		gl.glMultMatrixx(m);
		current.glMultMatrixf(fixedToFloat(m), 0);
	}

	public void glPushMatrix() {
		gl.glPushMatrix();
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

	public void glRotatex(int angle, int x, int y, int z) {
		gl.glRotatex(angle, x, y, z);
		current.glRotatef(fixed(angle), fixed(x), fixed(y), fixed(z));
	}

	public void glScalef(float x, float y, float z) {
		gl.glScalef(x, y, z);
		current.glScalef(x, y, z);
	}

	public void glScalex(int x, int y, int z) {
		gl.glScalex(x, y, z);
		current.glScalef(fixed(x), fixed(y), fixed(z));
	}

	public void glTranslatef(float x, float y, float z) {
		gl.glTranslatef(x, y, z);
		current.glTranslatef(x, y, z);
	}

	public void glTranslatex(int x, int y, int z) {
		gl.glTranslatex(x, y, z);
		current.glTranslatef(fixed(x), fixed(y), fixed(z));
	}

	public void glFrustumf(float left, float right, float bottom, float top, float near, float far) {
		gl.glFrustumf(left, right, bottom, top, near, far);
		current.glFrustumf(left, right, bottom, top, near, far);
	}

	public void glFrustumx(int left, int right, int bottom, int top, int near, int far) {
		gl.glFrustumx(left, right, bottom, top, near, far);
		current.glFrustumf(fixed(left), fixed(right), fixed(bottom), fixed(top), fixed(near), fixed(far));
	}

	public void glOrthof(float left, float right, float bottom, float top, float near, float far) {
		gl.glOrthof(left, right, bottom, top, near, far);
		current.glOrthof(left, right, bottom, top, near, far);
	}

	public void glOrthox(int left, int right, int bottom, int top, int near, int far) {
		gl.glOrthox(left, right, bottom, top, near, far);
		current.glOrthof(fixed(left), fixed(right), fixed(bottom), fixed(top), fixed(near), fixed(far));
	}

	/** GL fixed point is 16.16. */
	private static float fixed(int value) {
		return value / 65536.0f;
	}

	private float[] fixedToFloat(int[] m, int offset) {
		for (int i = 0; i < 16; i++) {
			matrix[i] = fixed(m[offset + i]);
		}
		return matrix;
	}

	private float[] fixedToFloat(IntBuffer m) {
		for (int i = 0; i < 16; i++) {
			matrix[i] = fixed(m.get(m.position() + i));
		}
		return matrix;
	}

	// ---- everything else is passed on unchanged ----

	public void glActiveTexture(int p0) {
		gl.glActiveTexture(p0);
	}

	public void glAlphaFunc(int p0, float p1) {
		gl.glAlphaFunc(p0, p1);
	}

	public void glAlphaFuncx(int p0, int p1) {
		gl.glAlphaFuncx(p0, p1);
	}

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

	public void glClearColorx(int p0, int p1, int p2, int p3) {
		gl.glClearColorx(p0, p1, p2, p3);
	}

	public void glClearDepthf(float p0) {
		gl.glClearDepthf(p0);
	}

	public void glClearDepthx(int p0) {
		gl.glClearDepthx(p0);
	}

	public void glClearStencil(int p0) {
		gl.glClearStencil(p0);
	}

	public void glClientActiveTexture(int p0) {
		gl.glClientActiveTexture(p0);
	}

	public void glColor4f(float p0, float p1, float p2, float p3) {
		gl.glColor4f(p0, p1, p2, p3);
	}

	public void glColor4x(int p0, int p1, int p2, int p3) {
		gl.glColor4x(p0, p1, p2, p3);
	}

	public void glColorMask(boolean p0, boolean p1, boolean p2, boolean p3) {
		gl.glColorMask(p0, p1, p2, p3);
	}

	public void glColorPointer(int p0, int p1, int p2, Buffer p3) {
		gl.glColorPointer(p0, p1, p2, p3);
	}

	public void glCompressedTexImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, Buffer p7) {
		gl.glCompressedTexImage2D(p0, p1, p2, p3, p4, p5, p6, p7);
	}

	public void glCompressedTexSubImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, Buffer p8) {
		gl.glCompressedTexSubImage2D(p0, p1, p2, p3, p4, p5, p6, p7, p8);
	}

	public void glCopyTexImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7) {
		gl.glCopyTexImage2D(p0, p1, p2, p3, p4, p5, p6, p7);
	}

	public void glCopyTexSubImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7) {
		gl.glCopyTexSubImage2D(p0, p1, p2, p3, p4, p5, p6, p7);
	}

	public void glCullFace(int p0) {
		gl.glCullFace(p0);
	}

	public void glDeleteTextures(int p0, int[] p1, int p2) {
		gl.glDeleteTextures(p0, p1, p2);
	}

	public void glDeleteTextures(int p0, IntBuffer p1) {
		gl.glDeleteTextures(p0, p1);
	}

	public void glDepthFunc(int p0) {
		gl.glDepthFunc(p0);
	}

	public void glDepthMask(boolean p0) {
		gl.glDepthMask(p0);
	}

	public void glDepthRangef(float p0, float p1) {
		gl.glDepthRangef(p0, p1);
	}

	public void glDepthRangex(int p0, int p1) {
		gl.glDepthRangex(p0, p1);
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

	public void glFinish() {
		gl.glFinish();
	}

	public void glFlush() {
		gl.glFlush();
	}

	public void glFogf(int p0, float p1) {
		gl.glFogf(p0, p1);
	}

	public void glFogfv(int p0, float[] p1, int p2) {
		gl.glFogfv(p0, p1, p2);
	}

	public void glFogfv(int p0, FloatBuffer p1) {
		gl.glFogfv(p0, p1);
	}

	public void glFogx(int p0, int p1) {
		gl.glFogx(p0, p1);
	}

	public void glFogxv(int p0, int[] p1, int p2) {
		gl.glFogxv(p0, p1, p2);
	}

	public void glFogxv(int p0, IntBuffer p1) {
		gl.glFogxv(p0, p1);
	}

	public void glFrontFace(int p0) {
		gl.glFrontFace(p0);
	}

	public void glGenTextures(int p0, int[] p1, int p2) {
		gl.glGenTextures(p0, p1, p2);
	}

	public void glGenTextures(int p0, IntBuffer p1) {
		gl.glGenTextures(p0, p1);
	}

	public int glGetError() {
		return gl.glGetError();
	}

	public void glGetIntegerv(int p0, int[] p1, int p2) {
		gl.glGetIntegerv(p0, p1, p2);
	}

	public void glGetIntegerv(int p0, IntBuffer p1) {
		gl.glGetIntegerv(p0, p1);
	}

	public String glGetString(int p0) {
		return gl.glGetString(p0);
	}

	public void glHint(int p0, int p1) {
		gl.glHint(p0, p1);
	}

	public void glLightModelf(int p0, float p1) {
		gl.glLightModelf(p0, p1);
	}

	public void glLightModelfv(int p0, float[] p1, int p2) {
		gl.glLightModelfv(p0, p1, p2);
	}

	public void glLightModelfv(int p0, FloatBuffer p1) {
		gl.glLightModelfv(p0, p1);
	}

	public void glLightModelx(int p0, int p1) {
		gl.glLightModelx(p0, p1);
	}

	public void glLightModelxv(int p0, int[] p1, int p2) {
		gl.glLightModelxv(p0, p1, p2);
	}

	public void glLightModelxv(int p0, IntBuffer p1) {
		gl.glLightModelxv(p0, p1);
	}

	public void glLightf(int p0, int p1, float p2) {
		gl.glLightf(p0, p1, p2);
	}

	public void glLightfv(int p0, int p1, float[] p2, int p3) {
		gl.glLightfv(p0, p1, p2, p3);
	}

	public void glLightfv(int p0, int p1, FloatBuffer p2) {
		gl.glLightfv(p0, p1, p2);
	}

	public void glLightx(int p0, int p1, int p2) {
		gl.glLightx(p0, p1, p2);
	}

	public void glLightxv(int p0, int p1, int[] p2, int p3) {
		gl.glLightxv(p0, p1, p2, p3);
	}

	public void glLightxv(int p0, int p1, IntBuffer p2) {
		gl.glLightxv(p0, p1, p2);
	}

	public void glLineWidth(float p0) {
		gl.glLineWidth(p0);
	}

	public void glLineWidthx(int p0) {
		gl.glLineWidthx(p0);
	}

	public void glLogicOp(int p0) {
		gl.glLogicOp(p0);
	}

	public void glMaterialf(int p0, int p1, float p2) {
		gl.glMaterialf(p0, p1, p2);
	}

	public void glMaterialfv(int p0, int p1, float[] p2, int p3) {
		gl.glMaterialfv(p0, p1, p2, p3);
	}

	public void glMaterialfv(int p0, int p1, FloatBuffer p2) {
		gl.glMaterialfv(p0, p1, p2);
	}

	public void glMaterialx(int p0, int p1, int p2) {
		gl.glMaterialx(p0, p1, p2);
	}

	public void glMaterialxv(int p0, int p1, int[] p2, int p3) {
		gl.glMaterialxv(p0, p1, p2, p3);
	}

	public void glMaterialxv(int p0, int p1, IntBuffer p2) {
		gl.glMaterialxv(p0, p1, p2);
	}

	public void glMultiTexCoord4f(int p0, float p1, float p2, float p3, float p4) {
		gl.glMultiTexCoord4f(p0, p1, p2, p3, p4);
	}

	public void glMultiTexCoord4x(int p0, int p1, int p2, int p3, int p4) {
		gl.glMultiTexCoord4x(p0, p1, p2, p3, p4);
	}

	public void glNormal3f(float p0, float p1, float p2) {
		gl.glNormal3f(p0, p1, p2);
	}

	public void glNormal3x(int p0, int p1, int p2) {
		gl.glNormal3x(p0, p1, p2);
	}

	public void glNormalPointer(int p0, int p1, Buffer p2) {
		gl.glNormalPointer(p0, p1, p2);
	}

	public void glPixelStorei(int p0, int p1) {
		gl.glPixelStorei(p0, p1);
	}

	public void glPointSize(float p0) {
		gl.glPointSize(p0);
	}

	public void glPointSizex(int p0) {
		gl.glPointSizex(p0);
	}

	public void glPolygonOffset(float p0, float p1) {
		gl.glPolygonOffset(p0, p1);
	}

	public void glPolygonOffsetx(int p0, int p1) {
		gl.glPolygonOffsetx(p0, p1);
	}

	public void glReadPixels(int p0, int p1, int p2, int p3, int p4, int p5, Buffer p6) {
		gl.glReadPixels(p0, p1, p2, p3, p4, p5, p6);
	}

	public void glSampleCoverage(float p0, boolean p1) {
		gl.glSampleCoverage(p0, p1);
	}

	public void glSampleCoveragex(int p0, boolean p1) {
		gl.glSampleCoveragex(p0, p1);
	}

	public void glScissor(int p0, int p1, int p2, int p3) {
		gl.glScissor(p0, p1, p2, p3);
	}

	public void glShadeModel(int p0) {
		gl.glShadeModel(p0);
	}

	public void glStencilFunc(int p0, int p1, int p2) {
		gl.glStencilFunc(p0, p1, p2);
	}

	public void glStencilMask(int p0) {
		gl.glStencilMask(p0);
	}

	public void glStencilOp(int p0, int p1, int p2) {
		gl.glStencilOp(p0, p1, p2);
	}

	public void glTexCoordPointer(int p0, int p1, int p2, Buffer p3) {
		gl.glTexCoordPointer(p0, p1, p2, p3);
	}

	public void glTexEnvf(int p0, int p1, float p2) {
		gl.glTexEnvf(p0, p1, p2);
	}

	public void glTexEnvfv(int p0, int p1, float[] p2, int p3) {
		gl.glTexEnvfv(p0, p1, p2, p3);
	}

	public void glTexEnvfv(int p0, int p1, FloatBuffer p2) {
		gl.glTexEnvfv(p0, p1, p2);
	}

	public void glTexEnvx(int p0, int p1, int p2) {
		gl.glTexEnvx(p0, p1, p2);
	}

	public void glTexEnvxv(int p0, int p1, int[] p2, int p3) {
		gl.glTexEnvxv(p0, p1, p2, p3);
	}

	public void glTexEnvxv(int p0, int p1, IntBuffer p2) {
		gl.glTexEnvxv(p0, p1, p2);
	}

	public void glTexImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, Buffer p8) {
		gl.glTexImage2D(p0, p1, p2, p3, p4, p5, p6, p7, p8);
	}

	public void glTexParameterf(int p0, int p1, float p2) {
		gl.glTexParameterf(p0, p1, p2);
	}

	public void glTexParameterx(int p0, int p1, int p2) {
		gl.glTexParameterx(p0, p1, p2);
	}

	public void glTexSubImage2D(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, Buffer p8) {
		gl.glTexSubImage2D(p0, p1, p2, p3, p4, p5, p6, p7, p8);
	}

	public void glVertexPointer(int p0, int p1, int p2, Buffer p3) {
		gl.glVertexPointer(p0, p1, p2, p3);
	}

	public void glViewport(int p0, int p1, int p2, int p3) {
		gl.glViewport(p0, p1, p2, p3);
	}

	public void glGetPointerv(int p0, Buffer[] p1) {
		gl.glGetPointerv(p0, p1);
	}

	public void glBindBuffer(int p0, int p1) {
		gl.glBindBuffer(p0, p1);
	}

	public void glBufferData(int p0, int p1, Buffer p2, int p3) {
		gl.glBufferData(p0, p1, p2, p3);
	}

	public void glBufferSubData(int p0, int p1, int p2, Buffer p3) {
		gl.glBufferSubData(p0, p1, p2, p3);
	}

	public void glClipPlanef(int p0, float[] p1, int p2) {
		gl.glClipPlanef(p0, p1, p2);
	}

	public void glClipPlanef(int p0, FloatBuffer p1) {
		gl.glClipPlanef(p0, p1);
	}

	public void glClipPlanex(int p0, int[] p1, int p2) {
		gl.glClipPlanex(p0, p1, p2);
	}

	public void glClipPlanex(int p0, IntBuffer p1) {
		gl.glClipPlanex(p0, p1);
	}

	public void glColor4ub(byte p0, byte p1, byte p2, byte p3) {
		gl.glColor4ub(p0, p1, p2, p3);
	}

	public void glColorPointer(int p0, int p1, int p2, int p3) {
		gl.glColorPointer(p0, p1, p2, p3);
	}

	public void glDeleteBuffers(int p0, int[] p1, int p2) {
		gl.glDeleteBuffers(p0, p1, p2);
	}

	public void glDeleteBuffers(int p0, IntBuffer p1) {
		gl.glDeleteBuffers(p0, p1);
	}

	public void glDrawElements(int p0, int p1, int p2, int p3) {
		gl.glDrawElements(p0, p1, p2, p3);
	}

	public void glGenBuffers(int p0, int[] p1, int p2) {
		gl.glGenBuffers(p0, p1, p2);
	}

	public void glGenBuffers(int p0, IntBuffer p1) {
		gl.glGenBuffers(p0, p1);
	}

	public void glGetBooleanv(int p0, boolean[] p1, int p2) {
		gl.glGetBooleanv(p0, p1, p2);
	}

	public void glGetBooleanv(int p0, IntBuffer p1) {
		gl.glGetBooleanv(p0, p1);
	}

	public void glGetBufferParameteriv(int p0, int p1, int[] p2, int p3) {
		gl.glGetBufferParameteriv(p0, p1, p2, p3);
	}

	public void glGetBufferParameteriv(int p0, int p1, IntBuffer p2) {
		gl.glGetBufferParameteriv(p0, p1, p2);
	}

	public void glGetClipPlanef(int p0, float[] p1, int p2) {
		gl.glGetClipPlanef(p0, p1, p2);
	}

	public void glGetClipPlanef(int p0, FloatBuffer p1) {
		gl.glGetClipPlanef(p0, p1);
	}

	public void glGetClipPlanex(int p0, int[] p1, int p2) {
		gl.glGetClipPlanex(p0, p1, p2);
	}

	public void glGetClipPlanex(int p0, IntBuffer p1) {
		gl.glGetClipPlanex(p0, p1);
	}

	public void glGetFixedv(int p0, int[] p1, int p2) {
		gl.glGetFixedv(p0, p1, p2);
	}

	public void glGetFixedv(int p0, IntBuffer p1) {
		gl.glGetFixedv(p0, p1);
	}

	public void glGetFloatv(int p0, float[] p1, int p2) {
		gl.glGetFloatv(p0, p1, p2);
	}

	public void glGetFloatv(int p0, FloatBuffer p1) {
		gl.glGetFloatv(p0, p1);
	}

	public void glGetLightfv(int p0, int p1, float[] p2, int p3) {
		gl.glGetLightfv(p0, p1, p2, p3);
	}

	public void glGetLightfv(int p0, int p1, FloatBuffer p2) {
		gl.glGetLightfv(p0, p1, p2);
	}

	public void glGetLightxv(int p0, int p1, int[] p2, int p3) {
		gl.glGetLightxv(p0, p1, p2, p3);
	}

	public void glGetLightxv(int p0, int p1, IntBuffer p2) {
		gl.glGetLightxv(p0, p1, p2);
	}

	public void glGetMaterialfv(int p0, int p1, float[] p2, int p3) {
		gl.glGetMaterialfv(p0, p1, p2, p3);
	}

	public void glGetMaterialfv(int p0, int p1, FloatBuffer p2) {
		gl.glGetMaterialfv(p0, p1, p2);
	}

	public void glGetMaterialxv(int p0, int p1, int[] p2, int p3) {
		gl.glGetMaterialxv(p0, p1, p2, p3);
	}

	public void glGetMaterialxv(int p0, int p1, IntBuffer p2) {
		gl.glGetMaterialxv(p0, p1, p2);
	}

	public void glGetTexEnviv(int p0, int p1, int[] p2, int p3) {
		gl.glGetTexEnviv(p0, p1, p2, p3);
	}

	public void glGetTexEnviv(int p0, int p1, IntBuffer p2) {
		gl.glGetTexEnviv(p0, p1, p2);
	}

	public void glGetTexEnvxv(int p0, int p1, int[] p2, int p3) {
		gl.glGetTexEnvxv(p0, p1, p2, p3);
	}

	public void glGetTexEnvxv(int p0, int p1, IntBuffer p2) {
		gl.glGetTexEnvxv(p0, p1, p2);
	}

	public void glGetTexParameterfv(int p0, int p1, float[] p2, int p3) {
		gl.glGetTexParameterfv(p0, p1, p2, p3);
	}

	public void glGetTexParameterfv(int p0, int p1, FloatBuffer p2) {
		gl.glGetTexParameterfv(p0, p1, p2);
	}

	public void glGetTexParameteriv(int p0, int p1, int[] p2, int p3) {
		gl.glGetTexParameteriv(p0, p1, p2, p3);
	}

	public void glGetTexParameteriv(int p0, int p1, IntBuffer p2) {
		gl.glGetTexParameteriv(p0, p1, p2);
	}

	public void glGetTexParameterxv(int p0, int p1, int[] p2, int p3) {
		gl.glGetTexParameterxv(p0, p1, p2, p3);
	}

	public void glGetTexParameterxv(int p0, int p1, IntBuffer p2) {
		gl.glGetTexParameterxv(p0, p1, p2);
	}

	public boolean glIsBuffer(int p0) {
		return gl.glIsBuffer(p0);
	}

	public boolean glIsEnabled(int p0) {
		return gl.glIsEnabled(p0);
	}

	public boolean glIsTexture(int p0) {
		return gl.glIsTexture(p0);
	}

	public void glNormalPointer(int p0, int p1, int p2) {
		gl.glNormalPointer(p0, p1, p2);
	}

	public void glPointParameterf(int p0, float p1) {
		gl.glPointParameterf(p0, p1);
	}

	public void glPointParameterfv(int p0, float[] p1, int p2) {
		gl.glPointParameterfv(p0, p1, p2);
	}

	public void glPointParameterfv(int p0, FloatBuffer p1) {
		gl.glPointParameterfv(p0, p1);
	}

	public void glPointParameterx(int p0, int p1) {
		gl.glPointParameterx(p0, p1);
	}

	public void glPointParameterxv(int p0, int[] p1, int p2) {
		gl.glPointParameterxv(p0, p1, p2);
	}

	public void glPointParameterxv(int p0, IntBuffer p1) {
		gl.glPointParameterxv(p0, p1);
	}

	public void glPointSizePointerOES(int p0, int p1, Buffer p2) {
		gl.glPointSizePointerOES(p0, p1, p2);
	}

	public void glTexCoordPointer(int p0, int p1, int p2, int p3) {
		gl.glTexCoordPointer(p0, p1, p2, p3);
	}

	public void glTexEnvi(int p0, int p1, int p2) {
		gl.glTexEnvi(p0, p1, p2);
	}

	public void glTexEnviv(int p0, int p1, int[] p2, int p3) {
		gl.glTexEnviv(p0, p1, p2, p3);
	}

	public void glTexEnviv(int p0, int p1, IntBuffer p2) {
		gl.glTexEnviv(p0, p1, p2);
	}

	public void glTexParameterfv(int p0, int p1, float[] p2, int p3) {
		gl.glTexParameterfv(p0, p1, p2, p3);
	}

	public void glTexParameterfv(int p0, int p1, FloatBuffer p2) {
		gl.glTexParameterfv(p0, p1, p2);
	}

	public void glTexParameteri(int p0, int p1, int p2) {
		gl.glTexParameteri(p0, p1, p2);
	}

	public void glTexParameteriv(int p0, int p1, int[] p2, int p3) {
		gl.glTexParameteriv(p0, p1, p2, p3);
	}

	public void glTexParameteriv(int p0, int p1, IntBuffer p2) {
		gl.glTexParameteriv(p0, p1, p2);
	}

	public void glTexParameterxv(int p0, int p1, int[] p2, int p3) {
		gl.glTexParameterxv(p0, p1, p2, p3);
	}

	public void glTexParameterxv(int p0, int p1, IntBuffer p2) {
		gl.glTexParameterxv(p0, p1, p2);
	}

	public void glVertexPointer(int p0, int p1, int p2, int p3) {
		gl.glVertexPointer(p0, p1, p2, p3);
	}
}
