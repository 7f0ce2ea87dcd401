package com.belratix.dolphin.motionLib;

import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Size;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.List;

/**
 * One layer of a motion composition (JSON type "MotionLayer"): key frames in time order, each
 * holding the symbol instance shown on this layer for its span.
 */
public class MotionLayer
{
	public enum MotionLayerType {
		kImageLayer,
		kEffectLayer
	}

	public MotionLayerType layerType = MotionLayerType.kImageLayer;
	public List<MotionFrame> frames;

	/**
	 * The layer is laid out around the composition origin at unit scale; the billboard scales the
	 * cached result when drawing.
	 */
	private static final Vertex kOrigin = Vertex.make(0, 0, 0);
	private static final Size kUnitScale = new Size(1, 1);

	public MotionLayer()
	{
	}

	/**
	 * Unexpanded quad of this layer at frame: vertex[0] is the centre, [1] the right and [2] the up
	 * half-extent, and [3].x the skew (rotation and alpha for effects). A tweened key frame blends
	 * toward the next key frame's instance by how far frame lies into its span, so frame 12 of a key
	 * frame starting at 10 for 4 frames gives 0.5. Returns null when no key frame covers frame or
	 * the covering one shows no symbol instance.
	 */
	public Quad draw(float frame, StormHashMap texCoordsMap, boolean isEffect)
	{
		if (frames == null)
			return null;

		for (int i = 0; i < frames.size(); i++)
		{
			MotionFrame keyFrame = frames.get(i);
			if (frame < keyFrame.startFrame || frame >= keyFrame.startFrame + keyFrame.duration)
				continue;

			MotionSymbolInstance elem = symbolInstance(keyFrame);
			if (elem == null)
				return null;

			MotionInstanceBase nextElem = null;
			float rate = 0;
			if (keyFrame.tweened && i + 1 < frames.size())
			{
				nextElem = symbolInstance(frames.get(i + 1));
				rate = (frame - keyFrame.startFrame) / keyFrame.duration;
			}
			return elem.draw(kOrigin, kUnitScale, 0, texCoordsMap, nextElem, rate, isEffect);
		}
		return null;
	}

	/**
	 * The first symbol instance among the key frame's elements, or null when there is none.
	 */
	private MotionSymbolInstance symbolInstance(MotionFrame keyFrame)
	{
		if (keyFrame.elements != null)
		{
			for (MotionInstanceBase elem : keyFrame.elements)
			{
				if (elem.motionElemType == MotionElementType.kSymbolInstance)
					return (MotionSymbolInstance) elem;
			}
		}
		return null;
	}

	public void dealloc()
	{
		if (frames != null)
		{
			for (MotionFrame keyFrame : frames)
			{
				keyFrame.dealloc();
			}
			frames.clear();
			frames = null;
		}
	}
}
