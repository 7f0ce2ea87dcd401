/*
 * Turns one frame of a composition into cached triangle data. Image layers are walked from last to
 * first; each yields a quad holding center, right, up and a skew, which is expanded into four
 * corners, has its first two corners shifted by the skew, and is written as six interleaved
 * vertices into a CachedMotionFrame builder. The count is set to six per used layer. dealloc
 * releases every symbol item before clearing the map and the scratch vectors.
 */
package com.belratix.dolphin.motionLib;

import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.motionLib.proto.CachedMotionFramePB;
import com.belratix.dolphin.motionLib.proto.InterleavedVertex;

public class MotionComposition extends MotionContainer
{
   public StormHashMap symbolItems = new StormHashMap();
   private Vertex center = Vertex.make();	
   private Vertex right = Vertex.make();	
   private Vertex up = Vertex.make();	
   private Vertex offset = Vertex.make();
   private Vertex cachedResult = Vertex.make();
   
   public MotionComposition()
   {
      super();
      containerType = MotionContainerType.kComposition;
   }

   @Override
   public void dealloc()
   {
      if (symbolItems != null)
      {
         for (Object val : symbolItems.values())
         {
            MotionSymbolItem symbolItem = (MotionSymbolItem) val;
            symbolItem.dealloc(); 
         }
         symbolItems.clear();
         symbolItems = null;
      }
      
      offset = null;
      up = null;
      right = null;
      center = null;
      
      super.dealloc();
   }
   
   private void setUpVertices(Quad oneQuad,CachedMotionFramePB.CachedMotionFrame.Builder cache)
   {
	   if(oneQuad != null)
	   {
		   // Two triangles, 0,1,2 and 0,2,3, give the six-vertex groups that generateCurrentFrame
		   // weights together.
		   int index[] = {0,1,2,0,2,3};
	   		 for (int i=0;i<6;++i)
	   		 {
	   			 int v = index[i];
	   			 InterleavedVertex.InterleavedVertexPB.Builder vertex =  InterleavedVertex.InterleavedVertexPB.newBuilder();
	   			 vertex.setX(oneQuad.vertex[v].x);vertex.setY(oneQuad.vertex[v].y);vertex.setZ(oneQuad.vertex[v].z);
	   			 vertex.setU(oneQuad.u[v]);vertex.setV(oneQuad.v[v]);
	   			 cache.addVertices(vertex);
	   		 }	
	   }
   }

   /**
    * Returns null when every layer is an effect layer; non-image layers and null quads add no
    * vertices.
    */
   public CachedMotionFramePB.CachedMotionFrame.Builder cachedMotionForFrame(float frameOffset, StormHashMap texCoordsMap)
   {
      int numLayers = layers.size();
      
      int max = numLayers - numEffectLayers;
      
      // Nothing to do...
      if (max <= 0)
         return null;
      
      CachedMotionFramePB.CachedMotionFrame.Builder frameCache = CachedMotionFramePB.CachedMotionFrame.newBuilder();
      
      // Number of layers that actually got used
      int layersUsed = 0;
      
      // Cache each of our layers, last to first
      for (int i=numLayers-1; i>=0; --i)
      {
         MotionLayer iLayer = layers.get(i);
         if (iLayer.layerType == MotionLayer.MotionLayerType.kImageLayer)
         {
            Quad q = iLayer.draw(frameOffset,  texCoordsMap,false);
            
            if (q != null)
            {
               // The incoming quad holds center, right, up and the skew in vertex[3].x
               center.set(q.vertex[0]);
               right.set(q.vertex[1]);
               up.set(q.vertex[2]);
               float skew = q.vertex[3].x;   
               
               // Expand into the four corner vertices
               center.subtract(right, cachedResult);
               cachedResult.subtract(up, q.vertex[0]);
               center.add(right, cachedResult);
               cachedResult.subtract(up, q.vertex[1]);
               center.add(right, cachedResult);
               cachedResult.add(up, q.vertex[2]);
               center.subtract(right, cachedResult);
               cachedResult.add(up, q.vertex[3]);
   
               // Shift the bottom edge along the right axis by the skew
               right.normalize();
               right.multiply(2*skew*up.getLength(), offset);
   
               q.vertex[0].add(offset, q.vertex[0]);
               q.vertex[1].add(offset, q.vertex[1]);
   
               // Write out a contiguous array of 6, with matching texture coords.
               setUpVertices(q,frameCache);
            
               layersUsed +=1;
            }
         }
      }
      
      // Six vertices per used layer, matching what setUpVertices added.
      frameCache.setCount(layersUsed * 6);
      
      return frameCache;
   }
   
   
}
