/*
 * Holds a 4x4 float matrix in OpenGL's column-major layout, with the translation in elements 12 to
 * 14. It supports identity, quaternion conversion, vertex rotation, projective transform, and
 * reading GL's current matrix. Each vertex method returns its own static vertex, so a result must
 * be copied before that method is called again. loadFrom reads through a single static direct
 * buffer shared by all instances.
 */
package com.belratix.dolphin.drive.geometry;

import com.belratix.dolphin.drive.GLWrapper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import javax.microedition.khronos.opengles.GL11;

public class Matrix4x4
{
    static final Vertex cachedRotateVertex = Vertex.make();
    static final Vertex cachedTransformVertex = Vertex.make();

    /**
     * 64 bytes, one float per element.
     */
    private static final ByteBuffer bb = ByteBuffer.allocateDirect(16 * 4);
    private static final FloatBuffer fb;
    
    public float data[];
    
    static {
    	bb.order(ByteOrder.nativeOrder());
        fb = bb.asFloatBuffer();
    }
    
    public Matrix4x4()
    {
    	data = new float[16];
    	this.identity();
    }

	public void identity()
	{
		zero();
        data[0] = 1;
        data[5] = 1;
        data[10] = 1;
        data[15] = 1;
	}
	
	public void zero()
	{
		for (int i = 0; i < data.length; i++)
		{
			data[i] = 0;
		}
	}

	/**
	 * Same formula as Quaternion.toMatrix; a unit quaternion gives a pure rotation with no
	 * translation.
	 */
	public void set(Quaternion q)
    {
        float x2 = q.x + q.x;
        float y2 = q.y + q.y;
        float z2 = q.z + q.z;
        float xx = q.x * x2;
        float xy = q.x * y2;
        float xz = q.x * z2;
        float yy = q.y * y2;
        float yz = q.y * z2;
        float zz = q.z * z2;
        float wx = q.w * x2;
        float wy = q.w * y2;
        float wz = q.w * z2;

        data[0] = 1.0f - (yy + zz);
        data[1] = xy - wz;
        data[2] = xz + wy;
        data[3] = 0;
        
        data[4] = xy + wz;
        data[5] = 1.0f - (xx + zz);
        data[6] = yz - wx;
        data[7] = 0;
        
        data[8] = xz - wy;
        data[9] = yz + wx;
        data[10] = 1.0f - (xx + yy);
        data[11] = 0;
        
        data[12] = 0;
        data[13] = 0;
        data[14] = 0;
        data[15] = 1;
    }
	
	/**
	 * Applies only the upper 3x3, so translation and the bottom row are ignored.
	 */
	public Vertex rotateVertex4x4(Vertex v)
	{
        cachedRotateVertex.x = v.x * data[0] + v.y * data[4] + v.z * data[8];
        cachedRotateVertex.y = v.x * data[1] + v.y * data[5] + v.z * data[9];
        cachedRotateVertex.z = v.x * data[2] + v.y * data[6] + v.z * data[10];
        return cachedRotateVertex;
	}


	public Vertex transformVertex4x4(Vertex v)
	{
        // The bottom row gives the homogeneous w; for an affine matrix w is 1, and the result is
        // the rotated v plus the translation.
        float w = v.x * data[3] + v.y * data[7] + v.z * data[11] + data[15];
        // A point with w of 0 maps to the origin instead of dividing by zero.
        if (w == 0)
        {
        	cachedTransformVertex.x = 0;
            cachedTransformVertex.y = 0;
            cachedTransformVertex.z = 0;
            return  cachedTransformVertex;
        }
        
        cachedTransformVertex.x = (v.x * data[0] + v.y * data[4] + v.z * data[8] + data[12]) / w;
        cachedTransformVertex.y = (v.x * data[1] + v.y * data[5] + v.z * data[9] + data[13]) / w;
        cachedTransformVertex.z = (v.x * data[2] + v.y * data[6] + v.z * data[10] + data[14]) / w;
        return cachedTransformVertex;
	}
	
	/**
	 * Without GL 1.0 the matrix is read through the direct buffer, then clear() resets it for the
	 * next read. With GL 1.0 any value other than GL_MODELVIEW_MATRIX reads the projection matrix.
	 */
	public void loadFrom(int matrixGL) {
		if (!GLWrapper.isOpenGL10) {
			GLWrapper.gl.glGetFloatv(matrixGL, fb);
            for (int i = 0; i < 16; i++) {
                // get(i) reads by absolute index, so the buffer's position does not affect what is
                // read.
                data[i] = fb.get(i);
            }
            ((Buffer) fb).clear();
		}
		else {
			if (matrixGL == GL11.GL_MODELVIEW_MATRIX) {
				GLWrapper.gl.mModelView.getMatrix(data, 0);
			} else {
				GLWrapper.gl.mProjection.getMatrix(data, 0);
			}
		}
	}
}
