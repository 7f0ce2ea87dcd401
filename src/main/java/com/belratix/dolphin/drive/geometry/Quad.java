/*
 * Describes a textured square with four corners, an alpha and a color. By default it spans -1 to 1
 * in x and y at z 0, with UVs mapping corner 0 to (0,0) and corner 2 to (1,1). sharedQuad is one
 * static instance shared by every caller.
 */
package com.belratix.dolphin.drive.geometry;

import com.belratix.dolphin.drive.images.Color;

/**
 * Quad class holds two triangles.
 */
public class Quad {
	static public final Quad sharedQuad = new Quad();
	
	public Vertex vertex[] = new Vertex[4];
	public float u[] = new float[4];
	public float v[] = new float[4];
	public float alpha;
	public Color color;
	
	public Quad() {
		vertex[0]= Vertex.make(-1, -1, 0);
	    vertex[1]= Vertex.make( 1, -1, 0);
	    vertex[2]= Vertex.make( 1,  1, 0);
	    vertex[3]= Vertex.make(-1,  1, 0);

	    u[0] = 0.0f;
	    u[1] = 1.0f;
	    u[2] = 1.0f;
	    u[3] = 0.0f;
	    
	    v[0] = 0.0f;
	    v[1] = 0.0f;
	    v[2] = 1.0f;
	    v[3] = 1.0f;
	    
	    alpha = 1.0f;
	    color = new Color(255, 255, 255, 255);
	}
	
	/**
	 * Takes the corners in the order given and uses the default UVs and alpha, but leaves color
	 * unassigned.
	 */
	public Quad(Vertex v0, Vertex v1, Vertex v2, Vertex v3) {
		vertex[0]= Vertex.make(v0);
	    vertex[1]= Vertex.make(v1);
	    vertex[2]= Vertex.make(v2);
	    vertex[3]= Vertex.make(v3);
	    u[0] = 0.0f;
	    u[1] = 1.0f;
	    u[2] = 1.0f;
	    u[3] = 0.0f;
	    v[0] = 0.0f;
	    v[1] = 0.0f;
	    v[2] = 1.0f;
	    v[3] = 1.0f;
	    alpha = 1.0f;
	}
	
	/**
	 * Zeroes all UVs and resets each vertex and the color; alpha keeps its value.
	 */
	public void reset() {
	    this.color.reset(); 
	    for (int i = 0; i < 4; i++)
	    {
			vertex[i].reset();
			u[i] = 0;
	    	v[i] = 0;
	    }
	}
}
