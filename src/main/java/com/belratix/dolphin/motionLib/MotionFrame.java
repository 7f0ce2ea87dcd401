package com.belratix.dolphin.motionLib;

import java.util.List;

/**
 * One key frame of a MotionLayer: it shows its elements from startFrame for duration frames and,
 * when tweened, moves them toward the next key frame's elements over that span.
 */
public class MotionFrame
{
	public int startFrame;
	public int duration = 1;
	public boolean tweened;
	public List<MotionInstanceBase> elements;

	public MotionFrame()
	{
	}

	public void dealloc()
	{
		if (elements != null)
		{
			for (MotionInstanceBase elem : elements)
			{
				elem.dealloc();
			}
			elements.clear();
			elements = null;
		}
	}
}
