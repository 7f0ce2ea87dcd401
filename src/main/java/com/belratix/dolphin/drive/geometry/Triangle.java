package com.belratix.dolphin.drive.geometry;

/**
 * Three corners with a texture coordinate each, as Quad holds four.
 */
public class Triangle {
	public final Vertex vertex[] = { Vertex.make(), Vertex.make(), Vertex.make() };
	public final float u[] = new float[3];
	public final float v[] = new float[3];

	/**
	 * Interpolates the corner texture coordinates at p, which is expected to lie in the
	 * triangle's plane. The result carries u in x and v in y. At a corner it gives that corner's
	 * u/v; a degenerate triangle gives the first corner's.
	 */
	public Vertex getUVFromVertex(Vertex p) {
		Vertex e1 = vertex[1].subtract(vertex[0]);
		Vertex e2 = vertex[2].subtract(vertex[0]);
		Vertex ep = p.subtract(vertex[0]);
		float d11 = e1.dotProduct(e1);
		float d12 = e1.dotProduct(e2);
		float d22 = e2.dotProduct(e2);
		float dp1 = ep.dotProduct(e1);
		float dp2 = ep.dotProduct(e2);
		float denom = d11 * d22 - d12 * d12;
		float b1 = 0, b2 = 0;
		if (denom != 0) {
			// weights of corners 1 and 2; corner 0 gets the rest
			b1 = (d22 * dp1 - d12 * dp2) / denom;
			b2 = (d11 * dp2 - d12 * dp1) / denom;
		}
		float b0 = 1 - b1 - b2;
		return Vertex.make(b0 * u[0] + b1 * u[1] + b2 * u[2], b0 * v[0] + b1 * v[1] + b2 * v[2], 0);
	}
}
