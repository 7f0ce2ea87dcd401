/*
 * Represents a rotation as a quaternion, with x, y, z as the vector part and w as the scalar,
 * built from an axis and an angle in degrees. It combines rotations by multiplication, inverts a
 * unit rotation by conjugation, and converts itself into a Matrix4x4. applyToWorld multiplies
 * OpenGL's current matrix by that rotation. The default value (0, 0, 0, 1) is the identity
 * rotation.
 */
package com.belratix.dolphin.drive.geometry;

import com.belratix.dolphin.drive.GLWrapper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Quaternion
{
	public float x;
	public float y;
	public float z;
	public float w;

	public Quaternion()
	{
		this.x = 0;
		this.y = 0;
		this.z = 0;
		this.w = 1;
	}

    public Quaternion(float[] values)
    {
        create(values);
    }
    
    /**
     * Uses half the angle: for 90 degrees about (0, 0, 1), rad is pi/2, so w = cos(pi/4) ≈ 0.7071
     * and z ≈ 0.7071. The axis should be unit length, since normalize rescales w together with the
     * vector part and a longer axis yields a different angle.
     */
    public void create(float x, float y, float z, float degrees)
    {
        // Converts the degrees to radians.
        double rad = (degrees / 180.0) * Math.PI;
        
        // Calculate the trig results one time
        double result = Math.sin(rad / 2.0);
        
        w = (float)Math.cos(rad / 2.0);
        this.x = (float)(x * result);
        this.y = (float)(y * result);
        this.z = (float)(z * result);
        normalize();
    }

	/**
	 * Expects at least four values: axis x, y, z, then degrees.
	 */
	public void create(float[] values) {
		this.create(values[0], values[1], values[2], values[3]);
	}

	public float getLength()
    {
        return (float)Math.sqrt((x * x) + (y * y) + (z * z) + (w * w));
    }    

	public void normalize()
    {
        float length = getLength();
        // A zero-length quaternion is left as all zeros.
        if (length != 0)
        {
	        // Normalize the data
	        x /= length;
	        y /= length;
	        z /= length;
	        w /= length;
        }
    }
    
    /**
     * For a unit quaternion this gives the inverse rotation; w is unchanged.
     */
    public void conjugate()
    {
        x = -x;
        y = -y;
        z = -z;
    }

    /**
     * Stores the product A * B. The temporary C lets this object also be A or B without its inputs
     * changing partway through.
     */
    public void multiply(Quaternion A, Quaternion B)
    {
        Quaternion C = new Quaternion();

        C.x = (A.w * B.x) + (A.x * B.w) + (A.y * B.z) - (A.z * B.y);
        C.y = (A.w * B.y) - (A.x * B.z) + (A.y * B.w) + (A.z * B.x);
        C.z = (A.w * B.z) + (A.x * B.y) - (A.y * B.x) + (A.z * B.w);
        C.w = (A.w * B.w) - (A.x * B.x) - (A.y * B.y) - (A.z * B.z);
        
        x = C.x;
        y = C.y;
        z = C.z;
        w = C.w;
    }    

    /**
     * Writes the rotation into the upper 3x3 of m, sets the translation to zero and element 15 to
     * 1, and so overwrites all 16 entries.
     */
    public void toMatrix(Matrix4x4 m)
    {
        // calculate coefficients
        float x2 = x + x;
        float y2 = y + y;
        float z2 = z + z;
        float xx = x * x2;
        float xy = x * y2;
        float xz = x * z2;
        float yy = y * y2;
        float yz = y * z2;
        float zz = z * z2;
        float wx = w * x2;
        float wy = w * y2;
        float wz = w * z2;

        m.data[0] = 1.0f - (yy + zz);
        m.data[1] = xy - wz;
        m.data[2] = xz + wy;
        m.data[3] = 0;
        
        m.data[4] = xy + wz;
        m.data[5] = 1.0f - (xx + zz);
        m.data[6] = yz - wx;
        m.data[7] = 0;
        
        m.data[8] = xz - wy;
        m.data[9] = yz + wx;
        m.data[10] = 1.0f - (xx + yy);
        m.data[11] = 0;
        
        m.data[12] = 0;
        m.data[13] = 0;
        m.data[14] = 0;
        m.data[15] = 1;
    }
    
    public Matrix4x4 createMatrix()
    {
        Matrix4x4 m = new Matrix4x4();
        toMatrix(m);
        return m;
    }

    /**
     * Each call allocates a new direct native-order buffer of 16 * 32 / 8 = 64 bytes. It then
     * multiplies the current GL matrix by the rotation, so the rotation composes with whatever
     * that matrix already holds.
     */
    public void applyToWorld()
    {
    	Matrix4x4 m = this.createMatrix();
    	
    	// Create space for the matrix
    	ByteBuffer theBytes = ByteBuffer.allocateDirect(m.data.length*Float.SIZE/Byte.SIZE);
    	theBytes.order(ByteOrder.nativeOrder());

    	FloatBuffer theFloats = theBytes.asFloatBuffer();

    	// Add it to the buffer
    	theFloats.put(m.data);
    	// Rewinds so GL reads from the first element.
    	theFloats.position(0);

    	// Multiply it with the current matrix
    	GLWrapper.gl.glMultMatrixf(theFloats);
    }
}
