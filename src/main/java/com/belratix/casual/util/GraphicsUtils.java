/*
 * Geometry helpers that fill a four-vertex quad lying in the x-z plane, with y at 0, with
 * positions and texture coordinates, flip its texture vertically, and measure distance between
 * points. Callers pass an array of at least four existing vertices, which is changed in place.
 */
package com.belratix.casual.util;

import com.belratix.dolphin.drive.InterleavedVertex;
import com.belratix.dolphin.drive.geometry.CGPoint;

public class GraphicsUtils
{
	/**
	 * Corners run (0,0), (w,0), (w,h), (0,h) in x and z; v is 1 at z=0 and 0 at z=height.
	 */
	public static void makeQuad(InterleavedVertex[] verts, float width, float height)
	{
		verts[0].x = 0;
		verts[0].y = 0;
		verts[0].z = 0;
		verts[0].u = 0.0f;
		verts[0].v = 1.0f;
		verts[1].x = width;
		verts[1].y = 0;
		verts[1].z = 0;
		verts[1].u = 1.0f;
		verts[1].v = 1.0f;
		verts[2].x = width;
		verts[2].y = 0;
		verts[2].z = height;
		verts[2].u = 1.0f;
		verts[2].v = 0.0f;
		verts[3].x = 0;
		verts[3].y = 0;
		verts[3].z = height;
		verts[3].u = 0.0f;
		verts[3].v = 0.0f;
	}
	
	/**
	 * Same corner order centered on the origin: width 4 and height 2 span x from -2 to 2 and z
	 * from -1 to 1.
	 */
	public static void makeCenteredQuad(InterleavedVertex[] verts, float width, float height)
	{
		verts[0].x = -width / 2;
		verts[0].y = 0;
		verts[0].z = -height / 2;
		verts[0].u = 0.0f;
		verts[0].v = 1.0f;
		verts[1].x = width / 2;
		verts[1].y = 0;
		verts[1].z = -height / 2;
		verts[1].u = 1.0f;
		verts[1].v = 1.0f;
		verts[2].x = width / 2;
		verts[2].y = 0;
		verts[2].z = height / 2;
		verts[2].u = 1.0f;
		verts[2].v = 0.0f;
		verts[3].x = -width / 2;
		verts[3].y = 0;
		verts[3].z = height / 2;
		verts[3].u = 0.0f;
		verts[3].v = 0.0f;
	}
	
	/**
	 * Any v other than exactly 0 becomes 0, so this swaps the 0 and 1 values the builders set.
	 */
	public static void verticallyFlipQuadTexture(InterleavedVertex[] verts)
	{
		for (int i = 0; i < 4; i++) {
			if (verts[i].v == 0.0f) {
				verts[i].v = 1.0f;
			} else {
				verts[i].v = 0.0f;
			}
		}
	}
	
	public static void makeVerticallyFlippedCenteredQuad(InterleavedVertex[] verts, float width, float height)
	{
		makeCenteredQuad(verts, width, height);
		verticallyFlipQuadTexture(verts);
	}
	
    /**
     * Euclidean distance: (0,0) to (3,4) gives 5.
     */
    public static float distanceFrom(CGPoint p1, CGPoint p2) {
                float xDist = p1.x - p2.x;
                float yDist = p1.y - p2.y;
                return (float)Math.sqrt((xDist * xDist) + (yDist * yDist));
        }
}
