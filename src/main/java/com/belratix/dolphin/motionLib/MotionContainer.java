package com.belratix.dolphin.motionLib;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of a motion container parsed from motion JSON by ModelObjectManager: the layers, drawn
 * last to first, and the timing of the whole container.
 */
public class MotionContainer
{
	public MotionContainerType containerType;
	public List<MotionLayer> layers = new ArrayList<MotionLayer>();
	public int numFrames;
	/**
	 * Layers of type kEffectLayer; they are counted in layers but emit no cached quads.
	 */
	public int numEffectLayers;
	/**
	 * Frames per second; 24 when the JSON gives none, as CachedComposition's default.
	 */
	public float frameRate = 24.0f;

	public MotionContainer()
	{
	}

	public void dealloc()
	{
		if (layers != null)
		{
			for (MotionLayer layer : layers)
			{
				layer.dealloc();
			}
			layers.clear();
			layers = null;
		}
	}
}
