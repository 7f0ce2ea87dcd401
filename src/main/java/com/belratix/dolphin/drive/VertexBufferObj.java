package com.belratix.dolphin.drive;

import java.nio.Buffer;

/**
 * A GL 1.1 buffer object holding a copy of vertex data on the graphics card. Made and freed on
 * the GL thread.
 */
public class VertexBufferObj {
	/** GL_ARRAY_BUFFER or GL_ELEMENT_ARRAY_BUFFER */
	public final int target;
	public int bufferId;
	/** Size of one value in the data (4 for floats); offsets into the buffer count in these. */
	public final int bytesPerElement;

	public VertexBufferObj(int target, int sizeInBytes, Buffer data, long usage, int bytesPerElement) {
		this.target = target;
		this.bytesPerElement = bytesPerElement;
		int[] ids = new int[1];
		GLWrapper.gl.glGenBuffers(1, ids, 0);
		bufferId = ids[0];
		GLWrapper.gl.glBindBuffer(target, bufferId);
		GLWrapper.gl.glBufferData(target, sizeInBytes, data, (int) usage);
		GLWrapper.gl.glBindBuffer(target, 0);
	}

	public void dealloc() {
		if (bufferId != 0) {
			GLWrapper.gl.glDeleteBuffers(1, new int[] { bufferId }, 0);
			bufferId = 0;
		}
	}
}
