package com.belratix.dolphin.drive;

import java.nio.FloatBuffer;

/**
 * Software copy of one GL matrix stack. Matrices are 16 floats column by column, as GL keeps
 * them, and every operation multiplies on the right as GL does. TrackingGL keeps one per matrix
 * mode so the current matrices can be read back where GL cannot report them.
 */
public class MatrixStack {
	private final float[] stack;
	/** Offset of the current (top) matrix in stack. */
	private int current;
	private final float[] operand = new float[16];
	private final float[] product = new float[16];

	public MatrixStack(int depth) {
		stack = new float[depth * 16];
		glLoadIdentity();
	}

	/**
	 * Copies the current matrix into dest from offset on.
	 */
	public void getMatrix(float[] dest, int offset) {
		System.arraycopy(stack, current, dest, offset, 16);
	}

	public void glLoadIdentity() {
		for (int i = 0; i < 16; i++) {
			stack[current + i] = (i % 5 == 0) ? 1 : 0;
		}
	}

	/**
	 * current = current * m
	 */
	public void glMultMatrixf(float[] m, int offset) {
		for (int col = 0; col < 4; col++) {
			for (int row = 0; row < 4; row++) {
				float sum = 0;
				for (int k = 0; k < 4; k++) {
					sum += stack[current + k * 4 + row] * m[offset + col * 4 + k];
				}
				product[col * 4 + row] = sum;
			}
		}
		System.arraycopy(product, 0, stack, current, 16);
	}

	/**
	 * Reads 16 floats from the buffer's position without moving it, as GL does.
	 */
	public void glMultMatrixf(FloatBuffer m) {
		for (int i = 0; i < 16; i++) {
			operand[i] = m.get(m.position() + i);
		}
		glMultMatrixf(operand, 0);
	}

	/**
	 * Duplicates the current matrix. Past the stack's depth GL reports an overflow and changes
	 * nothing, and so does this.
	 */
	public void glPushMatrix() {
		if (current + 16 < stack.length) {
			System.arraycopy(stack, current, stack, current + 16, 16);
			current += 16;
		}
	}

	/**
	 * Returns to the matrix below. Popping the last one is an underflow in GL and changes nothing.
	 */
	public void glPopMatrix() {
		if (current > 0) {
			current -= 16;
		}
	}

	/**
	 * Rotation by angle degrees about the axis (x, y, z), which need not be unit length.
	 */
	public void glRotatef(float angle, float x, float y, float z) {
		float length = (float) Math.sqrt(x * x + y * y + z * z);
		if (length == 0) {
			return;
		}
		x /= length;
		y /= length;
		z /= length;
		double radians = Math.toRadians(angle);
		float c = (float) Math.cos(radians);
		float s = (float) Math.sin(radians);
		float nc = 1 - c;
		setOperand(x * x * nc + c, y * x * nc + z * s, x * z * nc - y * s, 0,
				x * y * nc - z * s, y * y * nc + c, y * z * nc + x * s, 0,
				x * z * nc + y * s, y * z * nc - x * s, z * z * nc + c, 0,
				0, 0, 0, 1);
		glMultMatrixf(operand, 0);
	}

	public void glScalef(float x, float y, float z) {
		for (int i = 0; i < 4; i++) {
			stack[current + i] *= x;
			stack[current + 4 + i] *= y;
			stack[current + 8 + i] *= z;
		}
	}

	public void glTranslatef(float x, float y, float z) {
		for (int i = 0; i < 4; i++) {
			stack[current + 12 + i] += stack[current + i] * x + stack[current + 4 + i] * y + stack[current + 8 + i] * z;
		}
	}

	public void glFrustumf(float left, float right, float bottom, float top, float near, float far) {
		float w = right - left, h = top - bottom, d = far - near;
		setOperand(2 * near / w, 0, 0, 0,
				0, 2 * near / h, 0, 0,
				(right + left) / w, (top + bottom) / h, -(far + near) / d, -1,
				0, 0, -2 * far * near / d, 0);
		glMultMatrixf(operand, 0);
	}

	private void setOperand(float... columns) {
		System.arraycopy(columns, 0, operand, 0, 16);
	}
}
