/*
 * Builds one bitmap element's quad inside a composition. draw moves the caller's center along
 * right and up by the element's translation, then either returns an effect quad that holds only
 * that center, or scales and optionally rotates right and up and returns center, right and up with
 * atlas texture coordinates looked up by libraryItemName. The center, right and up arguments are
 * changed in place. The zero fourth vertex reaches MotionComposition as a skew of 0.
 */
package com.belratix.dolphin.motionLib;

import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.geometry.Axis;
import com.belratix.dolphin.drive.geometry.Matrix4x4;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Vertex;

public class MotionBitmapInstance extends MotionInstanceBase
{
   final static private Vertex kVecZero = Vertex.make(0,0,0);
   /**
    * Scratch results reused on every call.
    */
   private Vertex cachedResultX = Vertex.make();
   private Vertex cachedResultY = Vertex.make();
   
   public MotionBitmapInstance()
   {
      super(1.0f);
      motionElemType = MotionElementType.kBitmapInstance;
   }  

   public MotionBitmapInstance(float parentAspectRatio)
   {
      super(parentAspectRatio);
      motionElemType = MotionElementType.kBitmapInstance;
   }  
   
   public Quad draw(float parentScale, Vertex center, Vertex right,
		   Vertex up, StormHashMap texCoordsMap, boolean isEffect)
   {

      // x translation is scaled by 2 times parentScale, y only by 2, e.g. translatex 0.25 at
      // parentScale 1.5 moves 0.75 along right.
      right.multiply(translatex*2*parentScale, cachedResultX);
      up.multiply(translatey*2, cachedResultY);
      center.add(cachedResultX, center);
      center.add(cachedResultY, center);
      
      Quad res = null;
      if (isEffect)
      {
         res = new Quad(center, kVecZero, kVecZero, kVecZero);
      }
      else
      {
	      // Scaling and rotation change the caller's right and up vectors in place.
	      right.multiply(scalex, right);
	      up.multiply(scaley, up);

	      if (rotate != 0.0f)
	      {
	         Axis tempAxis = new Axis();
	         // Both axes turn about Z by rotate; a value of 0 skips building the matrix.
	         Matrix4x4 mat = tempAxis.matrixFromZAxisRotation(rotate); 
	         right.set(mat.rotateVertex4x4(right));
	         up.set(mat.rotateVertex4x4(up));
	      }
      
	      res = new Quad(center, right, up, kVecZero);
	      
	      if (texCoordsMap != null)
	      {
	         Rect texCoordRect = (Rect) texCoordsMap.get(libraryItemName);
	         if (texCoordRect != null)
	         {
    	       float x = texCoordRect.x;
    	       float y = texCoordRect.y;
    	       float w = texCoordRect.width;
    	       float h = texCoordRect.height;
	            
            // Corners take u,v from the atlas rect in the order min,min; max,min; max,max;
            // min,max.
            res.u[0] = x;
            res.v[0] = y;
     
            res.u[1] = x + w;
            res.v[1] = y;
     
            res.u[2] = x + w;
            res.v[2] = y + h;
     
            res.u[3] = x;
            res.v[3] = y + h;
	         }            
	      }
      }
      
      return res;            
   }
}
