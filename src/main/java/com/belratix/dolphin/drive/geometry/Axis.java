/*
 * Derives a camera basis from the upper-left 3x3 of a column-major modelview matrix. It also keeps
 * a table of the camera's right and up vectors turned about its view axis in 4-degree steps.
 * generateFromMatrix refreshes the axes on every call, but rebuilds the table only when the x or z
 * axis moved by more than 0.01 in some component. getCachedVector then looks up a rotated pair by
 * angle. The table and the comparison axes are static, so all instances share and overwrite them.
 */
package com.belratix.dolphin.drive.geometry;

public class Axis
{
	// Cached data
	static final Vertex[] cachedRightForAngle = new Vertex[90];
	static final Vertex[] cachedUpForAngle = new Vertex[90];
	/**
	 * These start at zero, so the first generateFromMatrix call with a unit-length axis always
	 * counts as modified and fills the table.
	 */
	static final Vertex cachedZAxis = Vertex.make(0.0f, 0.0f, 0.0f);
	static final Vertex cachedXAxis = Vertex.make(0.0f, 0.0f, 0.0f);
	static final Quaternion cachedQuaternion = new Quaternion();
	static final Matrix4x4 cachedMatrix = new Matrix4x4();
	
	// the axis
	public Vertex xAxis = Vertex.make(1.0f, 0.0f, 0.0f);
	public Vertex yAxis = Vertex.make(0.0f, 1.0f, 0.0f);
	public Vertex zAxis = Vertex.make(0.0f, 0.0f, 1.0f);
	public Matrix4x4 orthogonalMatrix = new Matrix4x4();
	
	/**
	 * The first constructor call fills the shared cache entries with fresh vertices.
	 */
	public Axis()
	{
		for (int i = 0; i < 90; i++) {
			if (cachedRightForAngle[i] == null) {
				cachedRightForAngle[i] = Vertex.make();
			}
			if (cachedUpForAngle[i] == null) {
				cachedUpForAngle[i] = Vertex.make();
			}
		}
	}

	/**
	 * Elements 0, 4 and 8 (and the matching ones in the next two columns) form the rows of the
	 * rotation part in column-major order, which for a rotation are the camera axes expressed in
	 * world space.
	 */
	public void generateFromMatrix(float[] modelview)
	{
        // get the world coordinates of the camera X axis Y axis and Z axis.
        xAxis.x = modelview[0 * 4 + 0]; 
        xAxis.y = modelview[1 * 4 + 0];
        xAxis.z = modelview[2 * 4 + 0];
        xAxis.normalize();
        
        yAxis.x = modelview[0 * 4 + 1]; 
        yAxis.y = modelview[1 * 4 + 1];
        yAxis.z = modelview[2 * 4 + 1];
        yAxis.normalize();
        
        zAxis.x = modelview[0 * 4 + 2]; 
        zAxis.y = modelview[1 * 4 + 2];
        zAxis.z = modelview[2 * 4 + 2];
        zAxis.normalize();
        
        // compute the orthogonal matrix
        orthogonalMatrix.data[0] = xAxis.x; orthogonalMatrix.data[1] = xAxis.y; orthogonalMatrix.data[2] = xAxis.z; orthogonalMatrix.data[3] = 0;
        orthogonalMatrix.data[4] = yAxis.x; orthogonalMatrix.data[5] = yAxis.y; orthogonalMatrix.data[6] = yAxis.z; orthogonalMatrix.data[7] = 0;
        orthogonalMatrix.data[8] = zAxis.x; orthogonalMatrix.data[9] = zAxis.y; orthogonalMatrix.data[10] = zAxis.z; orthogonalMatrix.data[11] = 0;
        orthogonalMatrix.data[12] = 0;      orthogonalMatrix.data[13] = 0;      orthogonalMatrix.data[14] = 0;        orthogonalMatrix.data[15] = 1; 
        
        // check if modified
        boolean modified = false;
        if (    zAxis.x < cachedZAxis.x - 0.01f || zAxis.x > cachedZAxis.x + 0.01f ||
                zAxis.y < cachedZAxis.y - 0.01f || zAxis.y > cachedZAxis.y + 0.01f ||
                zAxis.z < cachedZAxis.z - 0.01f || zAxis.z > cachedZAxis.z + 0.01f)
        {
        	modified = true;
        }
        if (    xAxis.x < cachedXAxis.x - 0.01f || xAxis.x > cachedXAxis.x + 0.01f ||
                xAxis.y < cachedXAxis.y - 0.01f || xAxis.y > cachedXAxis.y + 0.01f ||
                xAxis.z < cachedXAxis.z - 0.01f || xAxis.z > cachedXAxis.z + 0.01f)
        {
        	modified = true;
        }
        
        if (modified)
        {
        	refreshCachedVector();
        }
	}

	/**
	 * Example: -7.6 rounds to -8, wraps to 352, and 352 / 4 selects entry 88; 359.6 rounds to 360
	 * and wraps to entry 0. Integer division floors, so 6 degrees uses the 4-degree entry. The
	 * vectors are copied into right and up.
	 */
	public void getCachedVector(float angleInDegree, Vertex right, Vertex up)
	{
        int index = Math.round(angleInDegree);
        
        // Make it positive
        while (index < 0) {
            index += 360;
        }
        // Max is 359
        while (index >= 360) {
            index -= 360;
        }
        
        // Step = 4 degrees
        index /= 4;
        right.set(cachedRightForAngle[index]);
        up.set(cachedUpForAngle[index]);
	}

	/**
	 * Entry i holds xAxis and yAxis turned by i * 4 degrees about zAxis. Each rotated result lives
	 * in a vertex that Matrix4x4 shares, so it is copied with set before the next rotation.
	 */
	public void refreshCachedVector()
	{
        for (int i = 0; i < 90; i++)
        {
            Matrix4x4 m = matrixFromZAxisRotation(i * 4);
            cachedRightForAngle[i].set(m.rotateVertex4x4(xAxis));
            cachedUpForAngle[i].set(m.rotateVertex4x4(yAxis));
        }
        
        // Records the axes the table was built from, for the change test in generateFromMatrix.
        cachedZAxis.set(zAxis);
        cachedXAxis.set(xAxis);
	}

	/**
	 * Returns the one static matrix, so the next call overwrites the result.
	 */
	public Matrix4x4 matrixFromZAxisRotation(float angle)
	{
        cachedQuaternion.create(zAxis.x, zAxis.y, zAxis.z, angle);
        cachedQuaternion.toMatrix(cachedMatrix);
        return cachedMatrix;
	}
}
