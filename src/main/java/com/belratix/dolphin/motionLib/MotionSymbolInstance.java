/*
 * Builds the screen quad for one symbol instance in an animation frame. It blends its own
 * transform with the next keyframe's transform by rate. It then places the result in the
 * billboard's rotated and scaled axes and passes the center and the two half-extent vectors to the
 * first bitmap image of its symbol item. The scratch vertices held in fields are overwritten on
 * every draw call.
 */
package com.belratix.dolphin.motionLib;

import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.geometry.Axis;
import com.belratix.dolphin.drive.geometry.Matrix4x4;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Size;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.Iterator;

public class MotionSymbolInstance extends MotionInstanceBase
{	
	public MotionSymbolItem symbolItem;
	/**
	 * Scratch vectors reused by draw; dealloc nulls most of them, so draw must not be called after
	 * dealloc.
	 */
	private Vertex curScale=Vertex.make();
	private Vertex curTranslate=Vertex.make();
	private Vertex center=Vertex.make();
	private Vertex right=Vertex.make();
	private Vertex up=Vertex.make();
	private Vertex cachedResultX=Vertex.make();
	private Vertex cachedResultY=Vertex.make();
	
	public MotionSymbolInstance()
	{
		super(1.0f);
		init();
	}
	
	public MotionSymbolInstance(float aspectRatio)
	{
		super(aspectRatio);
		init();
	}
	
	public void init()
	{
		motionElemType=MotionElementType.kSymbolInstance;
		symbolItem=new MotionSymbolItem();
	}
	
	public void dealloc()
	{
		curTranslate=null;
		curScale=null;
		up=null;
		right=null;
		center=null;
		symbolItem=null;
		super.dealloc();
	}
	
	/**
	 * With nextElem, each value is blended linearly: rate 0 keeps this element and rate 1 takes
	 * nextElem, so rate 0.25 with scalex 1 and 2 gives 1.25. Without nextElem, rotation, alpha and
	 * skew keep this element's values.
	 */
	public Quad draw(Vertex billboardPosition, Size billboardScale, float billboardRotation, StormHashMap texCoordsMap, MotionInstanceBase nextElem, float rate, boolean isEffect)
	{		
		float curRotation = rotate;
		float curAlphaMultiplier = alphaMultiplier;
		float curSkew = skew;
		
		if (nextElem!=null) {
			float revRate = 1 - rate;
			
			curScale.set(revRate * scalex + rate * nextElem.scalex, revRate * scaley + rate * nextElem.scaley, revRate * scalez + rate * nextElem.scalez);
			curTranslate.set(revRate * translatex + rate * nextElem.translatex, revRate * translatey + rate * nextElem.translatey, revRate * translatez + rate * nextElem.translatez);
						
			// Takes the shorter way round: with rotate 350, next 10 and rate 0.5, neither of the
			// first two tests holds, so the result is 0.5*(350-360)+0.5*10 = 0 rather than 180.
			if (Math.abs(rotate-nextElem.rotate) < 180f) 
				curRotation = revRate * rotate + rate * nextElem.rotate;
			else if (Math.abs(rotate+360f-nextElem.rotate) < 180f)	// current is +bias
				curRotation = revRate * (rotate+360f) + rate * nextElem.rotate;
			else												// current is -bias
				curRotation = revRate * (rotate-360f) + rate * nextElem.rotate;
			
			curAlphaMultiplier = revRate * alphaMultiplier + rate * nextElem.alphaMultiplier;
			curSkew = revRate * skew + rate * nextElem.skew;
		}
		else {
			curScale.set(scalex, scaley, scalez);
			curTranslate.set(translatex, translatey, translatez);
		}

		Axis axis=new Axis();
		Quad quad=new Quad();
		center.set(billboardPosition);
		// right and up start as the billboard axes scaled by billboard width and height, then
		// turned by the billboard rotation.
		axis.xAxis.multiply(billboardScale.width, right);
		axis.yAxis.multiply(billboardScale.height, up);
		if (billboardRotation!=0) {
			Matrix4x4 matrix=axis.matrixFromZAxisRotation(billboardRotation);
			right.set(matrix.rotateVertex4x4(right));
			up.set(matrix.rotateVertex4x4(up));
		}
		
		// Translate is applied along the billboard axes before the symbol's own size, so it moves
		// the center but does not scale with sizex or sizey.
		right.multiply(curTranslate.x, cachedResultX);
		up.multiply(curTranslate.y, cachedResultY);
		// apply translate
		center.add(cachedResultX, center);
		center.add(cachedResultY, center);
		// apply scale		
		right.multiply(sizex/2.0f * curScale.x, right);
		up.multiply(sizey/2.0f * curScale.y, up);		
		// The symbol's own rotation turns only the extent vectors; the center stays where
		// translate put it.
		if (curRotation!=0) {
			Matrix4x4 matrix=axis.matrixFromZAxisRotation(curRotation);
			right.set(matrix.rotateVertex4x4(right));
			up.set(matrix.rotateVertex4x4(up));			
		}
		
		// Only the first image in the symbol item's images map is drawn; with none, the empty Quad
		// created above is returned.
		Iterator<Object> i = symbolItem.images.values().iterator();
		if (i.hasNext() ) {
			Object obj = i.next();
			MotionBitmapInstance bitmapInstance = (MotionBitmapInstance) obj;
			
			float aspectRatio = sizey / sizex;		
					
			quad = bitmapInstance.draw(aspectRatio, center, right, up, texCoordsMap, isEffect);
			// After drawing, vertex[3] is overwritten with per-quad parameters: rotation and alpha
			// for effects, skew otherwise.
			if (isEffect) {
				quad.vertex[3].set(curRotation, 0, curAlphaMultiplier);
			}
			else {
				quad.vertex[3].set(curSkew, 0, 0);				
			}			
		}
		return quad;
	}	
}
