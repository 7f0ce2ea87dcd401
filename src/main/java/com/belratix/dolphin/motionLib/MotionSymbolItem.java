package com.belratix.dolphin.motionLib;

import com.belratix.base.StormHashMap;

/**
 * Library symbol shown by a MotionSymbolInstance: its bitmap instances by name. Only the first
 * one is drawn.
 */
public class MotionSymbolItem
{
	public StormHashMap images = new StormHashMap();

	public MotionSymbolItem()
	{
	}

	public void dealloc()
	{
		if (images != null)
		{
			for (Object val : images.values())
			{
				((MotionInstanceBase) val).dealloc();
			}
			images.clear();
			images = null;
		}
	}
}
