/*
 * Packs the vertices of many models into one array, which is uploaded as a single vertex buffer
 * and drawn with one texture and one set of depth and blend settings. A caller reserves a range
 * with requestVertexKeyWithNumberOfVertices, fills it with setVertexArrayForKey, and later frees
 * it with deleteVertexKey. Each key maps to a MetaModelInfo that holds the range's start slot and
 * length. Every change sets vboIsDirty, and draw then rebuilds the buffer from the non-null slots
 * before issuing the draw call. Freed slots stay empty until a growth resize packs the live ranges
 * together.
 */
package com.belratix.dolphin.drive;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Model objects passed in will append their vertices to interleavedVertexArray
 * for this TextureModelGroup, and will be use with the given texKey.
 */
public class TextureModelGroup
{
    /**
     * Maps each vertex key to its range in interleavedVertexArray; the map object itself is the
     * lock used around every map access.
     */
    protected Map<Integer, MetaModelInfo> vertexKeyToMetaInfo = new HashMap<Integer, MetaModelInfo>();

    /**
     * Keys start at kMinModelGroupSize and only increase, so the first key handed out is 100 and a
     * deleted key is not handed out again.
     */
    protected int nextVertexKey = kMinModelGroupSize;  // incremented
    protected int capacity = kMinModelGroupSize;         // allocSize is dynamic.
    /**
     * Sum of numPoints over the live keys; draw sizes its upload from this, and deleteVertexKey
     * subtracts a range here even though its slots stay allocated.
     */
    protected int pointCount = 0;
    /** First slot after every range handed out so far; only a resize packs it back down. */
    private int nextStartIndex = 0;
    
    /**
     * Starts true so the first draw builds the buffer.
     */
    protected boolean vboIsDirty = true;
    protected InterleavedVertex[] interleavedVertexArray = new InterleavedVertex[capacity];
    
    private VertexBufferObj vertexVbo;

    private int texKey = 0;

    /**
     * Changing it through setLayer marks the manager's group ordering as needing a re-sort.
     */
    protected int layer;						// the layer we are on
    private GLStateManager.BlendMode blendMode = GLStateManager.BlendMode.BlendAlpha;
    protected boolean zwrite;
    protected boolean ztest;
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("TextureModelGroup[vertextToMetaInfo=");
        sb.append(vertexKeyToMetaInfo.size());
        sb.append(",pointCount=");
        sb.append(pointCount);
        sb.append(",nextVertexKey=");
        sb.append(nextVertexKey);
        sb.append(",nextStartIndex=");
        sb.append(pointCount);
        sb.append(",maxIndex=");
        sb.append(capacity);
        sb.append("]");
        return sb.toString();
    }
    
    /**
     * Releases every model's info and empties the map; the vertex array keeps its contents, and
     * the dirty flag makes the next draw rebuild the buffer.
     */
    public void metaInfoRemoveAllObjects()
    {
        synchronized (vertexKeyToMetaInfo) {
            for (MetaModelInfo mi : vertexKeyToMetaInfo.values()) {
                if (mi != null) {
                    mi.release();
                }
            }
            vertexKeyToMetaInfo.clear();
        }
        vboIsDirty = true;
    }
    
    public void setLayer(int layer) {
    	this.layer = layer;
    	
    	// the layer changed, groups have to be re-sorted
        TextureModelGroupManager.instance().isSortDirty = true;
    }
    
    public void setTexKey(int texKey) {
    	this.texKey = texKey;
    }
    
    public boolean isZtest() {
    	return ztest;
    }

    public void setZtest(boolean ztest) {
    	this.ztest = ztest;
    }
    
    public boolean isZwrite() {
    	return zwrite;
    }
    
    public void setZwrite(boolean zwrite) {
    	this.zwrite = zwrite;
    }
    
    public void setBlendMode(GLStateManager.BlendMode mode) {
    	this.blendMode = mode;
    }
    
    /**
     * Initial capacity and first vertex key.
     */
    private static final int kMinModelGroupSize = 100;
    /**
     * A growth resize multiplies capacity by this unless the request needs more room.
     */
    private static final float kCapacityGrowthRate = 1.5f;
    
    /** Releases the meta info of all models in this group */
    public void dealloc() {
    	metaInfoRemoveAllObjects();
    }
    
    /** Reduce Dead space and increase the capacity of this model */
    protected void resize(int newMaxIndex) {
        // Live ranges are copied back to back in the map's iteration order, which can differ from
        // their old order, and each startIndex is rewritten to its new slot; slots freed by
        // deleteVertexKey are left behind. If an index runs past the old array, the method returns
        // before the new array is installed.
        int newPointCount = 0;
        InterleavedVertex[] newPoints = new InterleavedVertex[newMaxIndex];
        
        try
        {
            synchronized(vertexKeyToMetaInfo) {
                for (Map.Entry<Integer, MetaModelInfo> me : vertexKeyToMetaInfo.entrySet()) {
                    MetaModelInfo mi = me.getValue();
            
                    int oldStartIndex = mi.startIndex;
                    mi.startIndex = newPointCount;
                    for (int i = oldStartIndex; i < oldStartIndex + mi.numPoints; i++)
                    {
                        newPoints[newPointCount++] = interleavedVertexArray[i];
                    }
                }
            }
        }
        catch(ArrayIndexOutOfBoundsException exp)
        {
            // This class may be modified in another thread
            return;
        }
        
        interleavedVertexArray = newPoints;
        
    	capacity = newMaxIndex;
        pointCount = newPointCount;
        // After packing, new ranges are handed out from just past the last copied vertex.
        nextStartIndex = newPointCount;
        
        vboIsDirty = true;
	}
    
    /** Reserve space for modelNumberOfPoints vertices, the new PointCount include these possible vertices. */
    public int requestVertexKeyWithNumberOfVertices(int modelNumberOfPoints) {
    	// Grows when the range would reach or pass capacity. Example: capacity 100, nextStartIndex
    	// 95 and pointCount 80 with a request for 10 gives 105 >= 100, so resize(max(90, 150))
    	// runs with 150, and the new range then starts at slot 80.
    	if (nextStartIndex + modelNumberOfPoints >= capacity) {
    		resize(Math.max(pointCount + modelNumberOfPoints, (int)(capacity * kCapacityGrowthRate)));
        }
    	
        int vertexKey = nextVertexKey++;
        MetaModelInfo modelInfo = new MetaModelInfo();
        // This is read after any resize, because resize rewrites nextStartIndex and the new model must
        // start after the packed ranges.
        modelInfo.startIndex = nextStartIndex;
        modelInfo.numPoints = modelNumberOfPoints;
        nextStartIndex += modelNumberOfPoints;
        
        synchronized (vertexKeyToMetaInfo) {
            vertexKeyToMetaInfo.put(vertexKey, modelInfo);
        }
        pointCount += modelNumberOfPoints;
        
        return vertexKey;
    }
    
    /**
     * Returns null for an unknown key; otherwise a new list of references to the range's vertices,
     * cut short if the range runs past the end of the array.
     */
    public List<InterleavedVertex> rawDataForVertexKey(int vertexKey) {
        List<InterleavedVertex> dataCopy = null;
        MetaModelInfo mi = null;
        
        synchronized (vertexKeyToMetaInfo) {
            mi = vertexKeyToMetaInfo.get(vertexKey);
        }
        
        if (mi != null) {
            dataCopy = new ArrayList<InterleavedVertex>(mi.numPoints);
            for (int i = 0; i < mi.numPoints; i++) {
                if (mi.startIndex + i < interleavedVertexArray.length) {
                	dataCopy.add(interleavedVertexArray[mi.startIndex + i]);
                } else {
                	break;
                }
            }
        }
        
        return dataCopy;
    }
    
    /**
     * Writes the list into consecutive slots from the key's startIndex, stopping at the list's end
     * or the array's end. An unknown key writes nothing but still marks the buffer dirty.
     */
    public void setVertexArrayForKey(int vertexKey, List<InterleavedVertex> vertexVector) {
        MetaModelInfo mi = null;
        synchronized (vertexKeyToMetaInfo) {
            mi = vertexKeyToMetaInfo.get(vertexKey);
        }
        
        if (mi != null) {
            for (int i = 0; i < vertexVector.size(); i++) {
                if (mi.startIndex + i < interleavedVertexArray.length) {
                    interleavedVertexArray[mi.startIndex + i] = vertexVector.get(i);
                }
                else
                {
                    break;
                }
            }
        }
        vboIsDirty = true;
    }
    
    /**
     * Nulls the range's slots so draw skips them, but nextStartIndex does not move back, so the
     * space is reused only after a resize. An unknown key is only logged.
     */
    public void deleteVertexKey(int vertexKey) {
        MetaModelInfo mi = null;
        synchronized (vertexKeyToMetaInfo) {
            mi = vertexKeyToMetaInfo.get(vertexKey);
        }
        if (mi != null) {
            for (int i = mi.startIndex; i < mi.startIndex + mi.numPoints; i++) {
            	interleavedVertexArray[i] = null;
            }
            
            pointCount -= mi.numPoints;
            
            synchronized (vertexKeyToMetaInfo) {
                vertexKeyToMetaInfo.remove(vertexKey);
            }
            
            vboIsDirty = true;
        }
        else {
            Log.d("Storm8", "TextureModelGroup.deleteVertexKey(" + vertexKey + ") was passed an invalid key");
        }
    }
    
    public void draw() {
    	// if our point count is dirty, refresh our VBO
        if (vboIsDirty) {
        	// Each vertex takes nine floats in the order x, y, z, u, v, r, g, b, a. Colors are
        	// scaled from 0..255 to 0..1 and alpha is always 1. Non-null vertices are packed with
        	// no gaps, so a model's data lands right after the non-null vertices that come before
        	// it.
        	float[] vertices = new float[pointCount * 9];      // 3 position, 2 uvs, and 4 color => 9
        	int vpos = 0;
    		for (InterleavedVertex v : interleavedVertexArray) {
    			if (v != null) {
    				vertices[vpos++] = v.x;
    				vertices[vpos++] = v.y;
    				vertices[vpos++] = v.z;
    				vertices[vpos++] = v.u;
    				vertices[vpos++] = v.v;
    				vertices[vpos++] = v.r / 255.0f;
    				vertices[vpos++] = v.g / 255.0f;
    				vertices[vpos++] = v.b / 255.0f;
    				vertices[vpos++] = 1.0f;		//alpha
    			}
    		}
    		
            // Direct native-order buffer sized in bytes as pointCount * 9 floats * 4 bytes; for
            // example, 100 vertices give 3600 bytes.
            FloatBuffer vertBuff = ByteBuffer.allocateDirect(pointCount * 9 * 4)
    		    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            ((Buffer) vertBuff).position(0);

            ((Buffer) vertBuff.put(vertices)).position(0);
            
            // The previous buffer object is released before a new one is created from the fresh
            // data.
            if (vertexVbo != null) {
            	vertexVbo.dealloc();
            	vertexVbo = null;
            }
            
            int dataSizeInByte = pointCount * 9 * 4;
            vertexVbo = new VertexBufferObj(GL11.GL_ARRAY_BUFFER, dataSizeInByte, vertBuff, GL11.GL_STATIC_DRAW, 4);
    		
            vboIsDirty = false;
        }

        // When the texture cannot be bound, nothing is drawn and no GL state is set, though the
        // buffer has still been rebuilt and the dirty flag cleared.
        if (TextureManager.instance.use(texKey)) {
        	GLStateManager.instance.setZTest(ztest);
            GLStateManager.instance.setZWrite(zwrite);
            GLStateManager.instance.setBlendMode(blendMode);
            
            // Draws pointCount vertices as a triangle list, so each model should supply a multiple
            // of three vertices.
            GLWrapper.glDrawArraysWithVbo(vertexVbo, GL10.GL_TRIANGLES, 0, pointCount, true);
        }
    }
}
