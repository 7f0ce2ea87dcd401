package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.geometry.Vertex;

/**
 * Base of everything a DriveStar draws (billboards and pooled models). The owner is the star the
 * primitive belongs to; position is relative to it.
 */
public abstract class Primitive {
	protected DriveStar owner;
	/**
	 * Name of the texture file the primitive shows.
	 */
	protected String currentTexture;

	public Primitive() {
	}

	public Primitive(DriveStar owner) {
		this.owner = owner;
	}

	/**
	 * Subclasses free what they registered (scene layer, model group) and call this last.
	 */
	public void dealloc() {
	}

	public abstract void setPosition(Vertex position);

	public abstract void setPosition(float x, float y, float z);

	public abstract Vertex getPosition();

	public abstract Primitive deepCopy();

	/**
	 * Gives up the reference to the owner; a primitive without one is no longer drawn
	 * (BillboardPrimitive.draw).
	 */
	public void ownerRelease() {
		owner = null;
	}

	/**
	 * Drops the owner as ownerRelease does; owners call it on primitives they discard.
	 */
	public void ownerClear() {
		owner = null;
	}
}
