package com.belratix.dolphin.motionLib;

/**
 * Transform of one motion element, as filled from motion JSON by ModelObjectManager. Translation
 * and size are in billboard units, rotate in degrees, and scale and alpha multiply, so they start
 * at 1.
 */
public class MotionInstanceBase
{
	public MotionElementType motionElemType;
	/**
	 * Key of this element's image in the texture atlas map.
	 */
	public String libraryItemName;
	public float aspectRatio;

	public float rotate;
	public float alphaMultiplier = 1.0f;
	public float skew;
	public float scalex = 1.0f;
	public float scaley = 1.0f;
	public float scalez = 1.0f;
	public float translatex;
	public float translatey;
	public float translatez;
	public float sizex;
	public float sizey;

	public MotionInstanceBase(float aspectRatio)
	{
		this.aspectRatio = aspectRatio;
	}

	public void dealloc()
	{
		libraryItemName = null;
	}
}
