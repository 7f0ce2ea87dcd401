package com.belratix.dolphin.drive.geometry;

/**
 * Plane through origin, facing along normal.
 */
public class Plane {
	public final Vertex origin = Vertex.make();
	public final Vertex normal = Vertex.make();
}
