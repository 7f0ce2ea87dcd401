/*
 * Draws one textured, camera-facing quad (a billboard) for an owner object, and keeps it
 * registered with a named scene layer so that layer can sort and draw it. updateQuad rebuilds
 * cached vertex and texture-coordinate arrays only when size, scale, offset, position or owner
 * position change. It copies them into direct float buffers that drawQuad hands to OpenGL ES as a
 * four-vertex triangle strip. draw first resolves a usable texture, falling back to the last one
 * that loaded, and performDraw picks the pulsing or stored color. billboardQuad builds a separate
 * quad with baseline anchoring and u/v offsets, which intersectsWithRay tests against the
 * texture's bit mask. Several getters return internal mutable vertices that the next call
 * overwrites.
 */
package com.belratix.dolphin.drive;

import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Size;
import com.belratix.dolphin.drive.geometry.Triangle;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.drive.images.Texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class BillboardPrimitive extends Primitive {
	public String         sceneLayerName;
	public SceneLayer     sceneLayerPtr;
	public int            prevTexKey = 0; //fallback texture used while texKey is not yet loaded
	/**
	 * Zero means no texture key; draw then asks setTextureFile to resolve one from currentTexture.
	 */
	public int            texKey = 0;
	/**
	 * Only billboardQuad reads this; updateQuad takes its angle as a parameter instead.
	 */
	public double         rotation;
	protected final Vertex offset = Vertex.make();
	protected final Vertex scale = Vertex.make();

	protected long       lastFrustumCheckTime;
	/**
	 * cachedW and cachedH are read only by getFarDistance and are set by setCachedBaseSize or
	 * forced to 1.5 for avatars.
	 */
	protected boolean    hasCachedWH;
	protected float      cachedW;
	protected float      cachedH;
	/**
	 * Snapshots taken at the end of a rebuild, compared in updateQuad because setWidth, setHeight
	 * and owner moves do not raise dirty.
	 */
	private final Vertex lastOwnerPosition = Vertex.make();
	private   float      lastWidth;
	private   float      lastHeight;
	protected boolean    hidden = false;
	protected float      width;
	protected float      height;
	public    float      u0, u1, v0, v1; //if these are used, specify width+height of part of actual texture you want to show
	
	/**
	 * Relative to the owner; world coordinates are this plus the owner position.
	 */
	protected final Vertex       position;
	/**
	 * Bit flags from the BaseLine constants, read only by billboardQuad.
	 */
	protected       int          baseLines;
	public          float        alphaMultiplier; //scales the color alpha when drawing
	protected       boolean      modelIsAvatar;
	
	
	public static final int CONFIRM_LAYER = 900;
	public static final int CURSOR_ITEM_LAYER = 700;
	public static final int CURSOR_LAYER = 699;
	
	public final static int EXPANSION_LAYER = 99;
	public static final int GROUND_LAYER  = 2;
	public static final int ITEM_LAYER = 100;
	public static final int PROGRESS_BACKGROUND_LAYER = 1000;
	public static final int PROGRESS_FOREGROUND_LAYER = 1001;
	public static final int REWARD_LAYER  = 1100;
	public static final int STATUS_LAYER  = 150;
	public static final int STATE_LAYER  = STATUS_LAYER+1000;
	public static final int TUTORIAL_ARROW_LAYER  = 1200;
	public static final int ZERO_LAYER = 0; //default layer				
	
	
	/**
	 * billboardQuad checks Left before Right and Bottom before Top, so when both of a pair are set
	 * the first one wins.
	 */
	public static final int BaseLineCenter = 0x0;
	public static final int BaseLineLeft   = 0x1;
	public static final int BaseLineRight  = 0x2;
	public static final int BaseLineTop    = 0x4;
	public static final int BaseLineBottom = 0x8;
	
	/**
	 * Minimum gap between frustum tests while the billboard is visible.
	 */
	public static final int FRUSTUM_CULL_FREQUENCY  = 250;   // in ms
	protected static final int NUM_VERTS_PER_QUAD = 4;
	
	/**
	 * Compares the resolved layer objects, so a new name that resolves to the same layer changes
	 * neither the stored name nor the registration. A null name leaves the billboard in no layer.
	 */
	public void setSceneLayerName(String layerName) {
		SceneLayer lastSceneLayerPtr = DriveEngine.currentScene().layerFromName(sceneLayerName);
		SceneLayer newSceneLayer = null;
		if (layerName != null)
			newSceneLayer = DriveEngine.currentScene.layerFromName(layerName);
		
		if (lastSceneLayerPtr != newSceneLayer) {
			if (lastSceneLayerPtr != null) //no previous layer on the first call
				lastSceneLayerPtr.unregisterBillboard(this);
			
			sceneLayerName = layerName;
			sceneLayerPtr = newSceneLayer;
			if (sceneLayerPtr != null)
				sceneLayerPtr.registerBillboard(this);
		}
	}
	
	

	
	
	public void setWidth(float newWidth) {
		width = newWidth;
	}	
	public float width() {
		return width;
	}
	public void setHeight(float newHeight) {
		height = newHeight;
	}
	public float height() {
		return height;
	}
	
	
	public void setModelIsAvatar() { modelIsAvatar = true; }
	
	
	
	

	/**
	 * Sets full-texture u/v, unit size and scale, and opaque white, then registers with the main
	 * layer, so dealloc is needed to unregister it.
	 */
	public BillboardPrimitive(DriveStar owner) {
		super(owner);
		
		scale.set(1, 1, 1);
		width = 1;
		height = 1;
		u0 = 0;
		u1 = 1;
		v0 = 0;
		v1 = 1;
		position = Vertex.make(0, 0, 0);
		color.set(255, 255, 255, 255);
		baseLines = BaseLineCenter;
		alphaMultiplier = 1;
		modelIsAvatar = false;
		
		cachedGetPosition = Vertex.make();
		
		setSceneLayerName("main");
	}
	
	@Override
	public void dealloc() {
		if (sceneLayerPtr != null) //a null layer name leaves the billboard in no layer
			sceneLayerPtr.unregisterBillboard(this);
		
		super.dealloc();
	}
	
	

	
	
	
	
	/**
	 * Hiding removes the billboard from its layer rather than flagging it for skipping. With no
	 * layer, only the flag changes.
	 */
	public void setHidden(boolean shouldBeHidden) {
		if (hidden != shouldBeHidden) {
			hidden = shouldBeHidden;
			if (sceneLayerPtr == null) {
				return;
			}
			if (hidden) {
				sceneLayerPtr.unregisterBillboard(this);
				hidden = true;
			}
			else {
				sceneLayerPtr.registerBillboard(this);
			}
		}
	}
	
	
	
	/**
	 * Static scratch shared by all instances, meaningful only inside a single updateQuad call.
	 */
	private static final Vertex sharedBillboardCenter = Vertex.make();
	private final Vertex kZeroVertex = Vertex.make();
	/**
	 * Falls back to the zero vertex when there is no owner or the owner has no position.
	 */
	public Vertex billboardCenter() {
		Vertex kZeroVertex;
		if (owner == null) {
			kZeroVertex = this.kZeroVertex;
		}
		else {
			Vertex ownerPos = owner.getPosition();
			if (ownerPos == null)
				kZeroVertex = this.kZeroVertex;
			else
				kZeroVertex = billboardCenter(ownerPos);
		}
		return kZeroVertex;
	}
	
	private final Vertex kCachedBillboardCenter = Vertex.make();
	/**
	 * The height comes from offset.y alone, not from position or owner y. For example, position
	 * (1,5,2), owner (10,0,20) and offset (0,3,0) give (11,3,22). The returned vertex is an
	 * internal field that the next call overwrites.
	 */
	public Vertex billboardCenter(Vertex ownerPos) {
		Vertex kCachedBillboardCenter;
		if (owner == null || position == null || offset == null || ownerPos == null)
			kCachedBillboardCenter = kZeroVertex;
		else {
			this.kCachedBillboardCenter.set(position.x+ownerPos.x+offset.x, offset.y, position.z+ownerPos.z+offset.z);
			kCachedBillboardCenter = this.kCachedBillboardCenter;
		}
		return kCachedBillboardCenter;
	}
	
	
	
	
	/**
	 * With constantSize, the size grows with camera distance so the on-screen size stays roughly
	 * fixed. Otherwise width 2 with scale 1 gives w about 2.828.
	 */
	public Size billBoardSize(Vertex center) {
		float w, h;
		if (constantSize) {
			Vertex cameraPosition = DriveEngine.currentScene.camera().position;
			float mult = center.distance(cameraPosition)/(ScreenMetrics.largestDimension*1.05f);
			if (CallCenter.getGameActivity().glview.orientation == 1 ||
					CallCenter.getGameActivity().glview.orientation == 2)
				mult *= 0.75f;
			w = 2.8284271f*mult*width*scale.x;
			h = 2.8284271f*mult*height*scale.y;
		}
		else {
			w = scale.x*1.4142135f*width;
			h = scale.y*1.4142135f*height;
		}
		// (1-u0)-(1-u1) equals u1-u0, so u0 0.25 and u1 0.75 halve the width, for example 2.828 to
		// 1.414.
		w *= (1.0f-u0)-(1.0f-u1);
		h *= (1.0f-v0)-(1.0f-v1);
		return new Size(w, h);
	}

	
	private final Vertex shift = Vertex.make();
	private final Vertex cachedResult = Vertex.make();
	private final Vertex right = Vertex.make();
	private final Vertex up = Vertex.make();
	private final Vertex uOffset = Vertex.make();
	private final Vertex vOffset = Vertex.make();
	private final Vertex uvOffset = Vertex.make();
	/**
	 * Vertex 0 to 1 runs right and 1 to 2 runs up. Baseline flags shift the whole quad by half an
	 * edge, so BaseLineLeft on a quad 4 wide moves it 2 along the right direction and the left
	 * edge lands on the center.
	 */
	public void billboardQuad(Quad result) {
		Vertex center = billboardCenter(); //calculates based on position of owner and primitive offset
		DriveEngine.currentScene.camera().cameraFacingQuad(billBoardSize(center), center, (float)rotation, result);
		
		shift.set(0, 0, 0);
		if ( 0 != (baseLines&BaseLineLeft) ) {
			result.vertex[1].subtract(result.vertex[0], cachedResult);
			cachedResult.multiply(0.5f, shift);
		}
		else if ( 0 != (baseLines&BaseLineRight) ) {
			result.vertex[0].subtract(result.vertex[1], cachedResult);
			cachedResult.multiply(0.5f, shift);
		}
		if ( 0 != (baseLines&BaseLineBottom) ) {
			result.vertex[3].subtract(result.vertex[0], cachedResult);
			cachedResult.multiply(0.5f, cachedResult);
			shift.add(cachedResult, shift);
		}
		else if ( 0 != (baseLines&BaseLineTop) ) {
			result.vertex[0].subtract(result.vertex[3], cachedResult);
			cachedResult.multiply(0.5f, cachedResult);
			shift.add(cachedResult, shift);
		}
		// The shift is applied only after both axes are chosen, so Left plus Bottom moves the quad
		// diagonally.
		for (int i = 0; i < 4; i++)
			result.vertex[i].add(shift, result.vertex[i]);
		
		// right is vector from top-left of quad to top-right
		result.vertex[1].subtract(result.vertex[0], right);
		result.vertex[2].subtract(result.vertex[1], up);
		right.normalize();
		up.normalize();
		
		// this adjusts for u/v0/1 offsets
		float centerXoffset = ((u1-u0)/2 + u0)-0.5f;
		float centerYoffset = ((v1-v0)/2 + v0)-0.5f;
		right.multiply(width*centerXoffset*1.4142135f, uOffset);
		up.multiply(height*centerYoffset*1.4142135f, vOffset);
		
		// When mirrored, vertex 0 takes u1 and the horizontal offset is subtracted instead of
		// added.
		if (horizontalFlip) {
			result.u[0] = u1; result.v[0] = v0;
			result.u[1] = u0; result.v[1] = v0;
			result.u[2] = u0; result.v[2] = v1;
			result.u[3] = u1; result.v[3] = v1;
			
			vOffset.subtract(uOffset, uvOffset);
			result.vertex[0].add(uvOffset, result.vertex[0]);
			result.vertex[1].add(uvOffset, result.vertex[1]);
			result.vertex[2].add(uvOffset, result.vertex[2]);
			result.vertex[3].add(uvOffset, result.vertex[3]);
		}
		else {
			result.u[0] = u0; result.v[0] = v0;
			result.u[1] = u1; result.v[1] = v0;
			result.u[2] = u1; result.v[2] = v1;
			result.u[3] = u0; result.v[3] = v1;
			
			vOffset.add(uOffset, uvOffset);
			result.vertex[0].add(uvOffset, result.vertex[0]);
			result.vertex[1].add(uvOffset, result.vertex[1]);
			result.vertex[2].add(uvOffset, result.vertex[2]);
			result.vertex[3].add(uvOffset, result.vertex[3]);
		}
	}
	public boolean isHidden() { return hidden; }
	
	
	protected boolean dirty = true;
	public void setScale(Vertex scale) {
		this.scale.set(scale);
		dirty = true;
	}
	public void setScale(float x, float y, float z) {
		scale.set(x, y, z);
		dirty = true;
	}
	
	public void setScale(float x) {
		setScale(x, x, x);
	}
	
	public Vertex getScale() { return Vertex.make(scale); }
	
	public void setOffset(Vertex offset) {
		this.offset.set(offset);
		dirty = true;
	}
	public void setOffset(float x, float y, float z) {
		offset.set(x, y, z);
		dirty = true;
	}
	public Vertex getOffset() { return Vertex.make(offset); }
	public float getOffsetX() { return offset.x; }
	public float getOffsetY() { return offset.y; }
	public float getOffsetZ() { return offset.z; }
	
	/**
	 * Returns a scalar sum of x, z and half the cached sizes rather than a geometric distance.
	 * Without an owner, the position terms are doubled.
	 */
	public float getFarDistance() {
		float f;
		if (position == null)
			f = 0;
		else {
			if (modelIsAvatar) {
				cachedW = 1.5f;
				cachedH = 1.5f;
				hasCachedWH = true;
			}
			
			
			DriveStar curOwner = owner;
			if (curOwner == null) {
				f = (float)(position.x*2 + cachedW*0.5f + position.z*2 + cachedH*0.5);
			}
			else {
				Vertex ownerPos = curOwner.getPosition();
				f = (float)(position.x+ownerPos.x + cachedW*0.5f + (position.z+ownerPos.z) + cachedH*0.5);
			}
		}
		return f;
	}
	
	
	public boolean constantSize = false;
	public boolean horizontalFlip = false;
	public boolean pulsing = false;
	
	/**
	 * Result of the last frustum test, kept between frames by drawQuad.
	 */
	protected boolean inFrustum = true;
	public final Color color = new Color(255, 255, 255, 255);
	public int layer = ZERO_LAYER;
	public int priority = 0;
	public int overrideLayer = ZERO_LAYER;
	
	
	
	/**
	 * Static scratch holding the candidate width and height, compared against billboardPoint.
	 */
	private static final CGPoint sharedBillboardPoint = new CGPoint();
	/**
	 * billboardCenter and billboardPoint hold the center and size that built the current quad.
	 * drawQuad also uses the center for the frustum test.
	 */
	private final Vertex billboardCenter = Vertex.make();
	private final CGPoint billboardPoint = new CGPoint();
	private boolean lastHorizontalFlip = horizontalFlip;

	private Quad quad = new Quad();
	protected CachedQuad cachedQuad = new CachedQuad();
	/**
	 * Twelve floats hold four xyz vertices and eight hold four uv pairs, in strip order.
	 */
	protected float[] vertices = new float[12];
	protected float[] texcoords = new float[8];

	
	/**
	 * Even when dirty, the quad is rebuilt only if the center or size actually changed. A
	 * flip-only change just mirrors u, and anything else only refreshes the buffers. Unlike
	 * billBoardSize, the constantSize path here always applies the 0.75 factor.
	 */
	protected void updateQuad(float angle) {
		Vertex ownerPosition = owner.position();
		if (lastWidth != width ||  lastHeight != height ||
			ownerPosition.x != lastOwnerPosition.x ||
			ownerPosition.y != lastOwnerPosition.y ||
			ownerPosition.z != lastOwnerPosition.z)
		{
			dirty = true;
		}
		
		if (dirty) {
			// test if real change has occurred
			sharedBillboardCenter.set(position.x+ownerPosition.x+offset.x, offset.y, position.z+ownerPosition.z+offset.z);
			float w, h;
			if (constantSize) {
				Vertex cameraPosition = DriveEngine.currentScene.camera().position;
				float mult = sharedBillboardCenter.distance(cameraPosition)/(ScreenMetrics.largestDimension*1.05f)*0.75f;
				w = 2.8284271f*mult*width*scale.x;
				h = 2.8284271f*mult*height*scale.y;
			}
			else {
				w = scale.x*1.4142135f*width;
				h = scale.y*1.4142135f*height;
			}
			sharedBillboardPoint.x = w;
			sharedBillboardPoint.y = h;
			
			
			// Building the quad requires the camera, so the rebuild is skipped when center and
			// size match the last ones used.
			if (sharedBillboardCenter.equals(billboardCenter) == false || sharedBillboardPoint.equals(billboardPoint) == false) {
				billboardCenter.set(sharedBillboardCenter);
				billboardPoint.set(sharedBillboardPoint);

				DriveEngine.currentScene.camera().cameraFacingQuad(billboardPoint, billboardCenter, angle, quad);
				if (horizontalFlip) {
					// Mirrors by 1-u, which matches swapping u0 and u1 only while they are 0 and
					// 1.
					for(int i = 0; i < 4; i++)
						quad.u[i] = 1 - quad.u[i];
				}
				lastHorizontalFlip = horizontalFlip;
				// start vertices: up-left, up-right
				vertices[0] = quad.vertex[0].x; vertices[1] = quad.vertex[0].y; vertices[2] = quad.vertex[0].z;
				vertices[3] = quad.vertex[1].x; vertices[4] = quad.vertex[1].y; vertices[5] = quad.vertex[1].z;

				// flip order of bottom vertices, makes strip look like quad
				vertices[6] = quad.vertex[3].x; vertices[7] = quad.vertex[3].y; vertices[8] = quad.vertex[3].z;
				vertices[9] = quad.vertex[2].x; vertices[10] = quad.vertex[2].y; vertices[11] = quad.vertex[2].z;

				texcoords[0]  = quad.u[0];
				texcoords[1] = quad.v[0];

				texcoords[2] = quad.u[1];
				texcoords[3] = quad.v[1];

				texcoords[4] = quad.u[3];
				texcoords[5] = quad.v[3];

				texcoords[6] = quad.u[2];
				texcoords[7] = quad.v[2];
			}
			else if (lastHorizontalFlip != horizontalFlip){
				for(int i = 0; i < 4; i++)
					quad.u[i] = 1 - quad.u[i];

				lastHorizontalFlip = horizontalFlip;

				texcoords[0] = quad.u[0];

				texcoords[2] = quad.u[1];

				texcoords[4] = quad.u[3];

				texcoords[6] = quad.u[2];
			}
			// Rewinding before put overwrites from the start, and rewinding after lets GL read
			// from the start.
			cachedQuad.vertexBuffer.position(0);
			cachedQuad.vertexBuffer.put(vertices).position(0);
			cachedQuad.texBuffer.position(0);
			cachedQuad.texBuffer.put(texcoords).position(0);

			// Record the inputs so the next call can detect width, height or owner moves.
			lastWidth = width;
			lastHeight = height;
			lastOwnerPosition.set(ownerPosition);
			
			dirty = false;
		}
	}
	
	public Quad getQuad() {
		updateQuad(0);
		return quad;
	}
	
	/**
	 * Culling is skipped for constantSize. Otherwise the test reruns every frame while culled, so
	 * the billboard reappears promptly, but only every 250 ms while visible. Width 2, height 2 and
	 * scale 1 give a radius of 1.5. This path needs a non-null sceneLayerPtr.
	 */
	protected void drawQuad(Color c, float angle) {
		updateQuad(angle);

		if (constantSize == false) {
			long currentTime = System.currentTimeMillis();
			if (inFrustum == false || currentTime-lastFrustumCheckTime > FRUSTUM_CULL_FREQUENCY) {
				inFrustum = sceneLayerPtr.camera.sphereInFrustum(billboardCenter, (float)(Math.sqrt(width*scale.x*height*scale.y)*0.75));
				lastFrustumCheckTime = currentTime;
			}
			
			if (inFrustum == false) {
				return;
			}
		}
		// Converts 0-255 components to 0-1. The color is reset to white afterwards so later draws
		// are not tinted.
		GLWrapper.gl.glColor4f(c.r/255.0f, c.g/255.0f, c.b/255.0f, c.a/255.0f);
		GLWrapper.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		GLWrapper.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// With the color array disabled, the glColor4f value applies to the whole quad.
		GLWrapper.gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

		GLWrapper.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, cachedQuad.vertexBuffer);
		GLWrapper.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, cachedQuad.texBuffer);
		GLWrapper.gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, NUM_VERTS_PER_QUAD);
		GLWrapper.gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	}
	
	public void setCachedBaseSize(float cachedWidth, float cachedHeight) {
		cachedW = cachedWidth;
		cachedH = cachedHeight;
		hasCachedWH = true;
	}
	
	
	
	/**
	 * Scaling is done on drawColor so the stored color keeps its alpha; for example, alpha 200
	 * with multiplier 0.5 draws at 100.
	 */
	public void performDraw() {
		Color color;
		if (pulsing)
			color = pulsingColor();
		else {
			drawColor.set(this.color);
			color = drawColor;
		}
		
		color.a = (short)(color.a * this.alphaMultiplier);
		
		drawQuad(color, 0);
	}
	
	
	public final Color cachedColor = new Color(255, 255, 255, 255);
	private final Color drawColor = new Color(255, 255, 255, 255); //color with alphaMultiplier applied, so color keeps its own alpha
	/**
	 * Only alpha changes; rgb stays whatever cachedColor holds.
	 */
	public Color pulsingColor() {
		float pct = (System.currentTimeMillis()%1000)/1000.0f; //position within the current second
		// Folds the second into a triangle wave: 250 ms gives 0.5 and alpha 127, 500 ms gives 1
		// and alpha 255, 750 ms gives 127 again.
		if (pct > 0.5f)
			pct = 1.0f - pct;
		pct *= 2; //0..0.5 -> 0..1
		
		int x = (int)(255*pct);
		cachedColor.a = (short)x;
		return cachedColor;
	}
	
	
	
	/**
	 * Each successful use of texKey records it in prevTexKey, so a texture that is still loading
	 * is drawn with the last one that worked.
	 */
	public void draw() {
		if (hidden == false && owner != null) {
			if (texKey == 0) {
				setTextureFile(currentTexture);
			}
			if (TextureManager.instance.use(texKey) == false) {
				if (prevTexKey == 0 || TextureManager.instance.use(prevTexKey) == false) {
					return; //no usable texture yet, so the billboard is not drawn
				}
			}
			else {
				prevTexKey = texKey;
			}
			performDraw();
		}
	}
	
	
	/**
	 * Builds the quad in a static shared scratch quad. The test returns false when the texture or
	 * its mask is missing, even if the ray hits the quad.
	 */
	public boolean intersectsWithRay(Line ray, Vertex intersectionPoint) {
	   boolean hit = false;
	   billboardQuad(cachedBillboardQuad);
	   Triangle t = new Triangle();
	   if (ray.intersectsQuad(cachedBillboardQuad, intersectionPoint, t)) {
		   //check texture masks
		   Vertex uv = t.getUVFromVertex(intersectionPoint);
		   Texture texture = TextureManager.instance.textureForTexKey(texKey);
		   if (texture != null) {
			   int x = (int)(uv.x * texture.getMask().width);
			   int y = (int)(uv.y * texture.getMask().height);
			   byte[] maskData = texture.getMask().mask();
			   if (maskData != null) {
				   // Each row takes width/8 bytes. With mask width 64, x 10 and y 3, this is byte
				   // 1+8*3 = 25 and bit index 2, which is 0x20.
				   int bytePosition = x/8 + texture.getMask().width/8 * y;
				   if (bytePosition <= texture.getMask().size()) {
					   int bitPosition = (x)%8;
					   if (bytePosition >= 0 && bytePosition < maskData.length && bitPosition >= 0 && bitPosition < BIT.length)
						   if ((maskData[bytePosition] & BIT[bitPosition]) != 0)
							   hit = true;
					}
				}
			}
		}
	   
	   return hit;
	}
	
	static final Quad cachedBillboardQuad = new Quad();
	private static final char[] BIT = {0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01}; //bit 0 is the most significant, as PixelBufferBitMask stores it
	
	
	/**
	 * Zero means no override, so the override cannot force layer zero.
	 */
	public int getLayer() {
		return overrideLayer != ZERO_LAYER ? overrideLayer : layer;
	}
	
	/**
	 * The scene is dirtied only when the name changes. A null or empty name leaves currentTexture
	 * and texKey as they were. The name "empty" clears the key and hides the billboard, and any
	 * other name unhides it.
	 */
	public void setTextureFile(String textureFileName) {
		boolean dirtyScene = false;
		if ((textureFileName == null && currentTexture != null) ||
			(textureFileName != null && textureFileName.equals(currentTexture) == false)) {
			dirtyScene = true;
		}
		
		if (textureFileName != null && textureFileName.length() > 0) {
			currentTexture = textureFileName;
			if (textureFileName.equals("empty")) {
				texKey = 0;
				setHidden(true);
			}
			else {
				texKey = TextureManager.instance.texKeyForTexFile(textureFileName);
				setHidden(false);
			}
		}	
		if (dirtyScene)
			DriveEngine.currentScene().dirtyScene();
		dirty=true;
	}
	/**
	 * The layer must re-sort its billboards after a layer change.
	 */
	public void setLayer(int layer) {
		this.layer = layer;
		if (sceneLayerPtr != null)
			sceneLayerPtr.dirtyBillboardSort();
	}
	
	
	
	@Override
	public void setPosition(Vertex position) {
		this.position.set(position);
		dirty = true;
	}
	@Override
	public void setPosition(float x, float y, float z) {
		position.set(x, y, z);
		dirty = true;
	}
	
	Vertex cachedGetPosition = Vertex.make();
	@Override
	public Vertex getPosition() {
		try {
			if (position == null) {
				cachedGetPosition.x = 0;
				cachedGetPosition.y = 0;
				cachedGetPosition.z = 0;
			}
			else {
				cachedGetPosition.x = position.x;
				cachedGetPosition.y = position.y;
				cachedGetPosition.z = position.z;
			}
			
			if (owner != null) {
				Vertex ownerPos = owner.position();
				if (ownerPos != null) {
					cachedGetPosition.x += ownerPos.x;
					cachedGetPosition.y += ownerPos.y;
					cachedGetPosition.z += ownerPos.z;
				}
			}
		}
		catch (Exception e) {
			cachedGetPosition.x = 0;
			cachedGetPosition.y = 0;
			cachedGetPosition.z = 0;
		}
		return cachedGetPosition;
	}
	
	/**
	 * Without an owner or owner position, returnPosition is left as reset() made it, unlike the
	 * no-argument version, which returns position alone.
	 */
	public void getPosition(Vertex returnPosition) {
		returnPosition.reset();
		try {
			if (position != null && owner != null) {
				Vertex ownerPos = owner.position();
				if (ownerPos != null) {
					returnPosition.set(position.x + ownerPos.x, position.y + ownerPos.y, position.z + ownerPos.z);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the flag directly, bypassing setHidden, so the layer registration is left as is while
	 * draw skips the billboard.
	 */
	public void billboardClearedByGLRefresh() {
		hidden = true;
	}
	
	
	
	public void setColor(Color color)
	{
		this.color.set(color);
	}
	
	/**
	 * Keeps the current alpha.
	 */
	public void setColor(int r, int g, int b)
	{
		this.color.set(r, g, b, color.a);
	}
	
	public void setAlpha(short a)
	{
		this.color.a = a;
	}
	
	
	/**
	 * The copy is constructed into the main layer and keeps it, since sceneLayerName is not
	 * copied. Its layer comes from getLayer, so an override is also folded into layer.
	 */
	@Override
	public Primitive deepCopy()
	{
		BillboardPrimitive copy = new BillboardPrimitive(owner);
		copy.setPosition(position);
		
		copy.texKey = texKey;
		
		Vertex offset = getOffset();
		copy.setOffset(offset);
		copy.width = width;
		copy.height = height;
		
		// Called after construction, so a hidden original makes the copy unregister from the main
		// layer.
		copy.setHidden(isHidden());
		
		copy.setScale(getScale());
		copy.setLayer(getLayer());
		copy.priority = priority;
		copy.color.set(color);
		
		copy.constantSize = constantSize;
		copy.u0 = u0;
		copy.u1 = u1;
		copy.v0 = v0;
		copy.v1 = v1;
		
		copy.horizontalFlip = horizontalFlip;
		copy.currentTexture = currentTexture;
		copy.overrideLayer = overrideLayer;
		copy.pulsing = pulsing;
		copy.rotation = rotation;
		
		return copy;
	}
	
	public void setupWithView(StormHashMap view) {
		setupWithView(view, false);
	}
	/**
	 * Width and height change only when positive. Offset y is forced to 0, and the texture is
	 * applied unless skipImage is set.
	 */
	public void setupWithView(StormHashMap view,boolean skipImage) {
		if (view != null) {
			float width = view.getFloat("width");
			if (width > 0) {
				this.width = width;
			}
			float height = view.getFloat("height");
			if (height > 0) {
				this.height = height;
			}
			setOffset(Vertex.make(view.getFloat("offsetX"), 0 ,view.getFloat("offsetZ")));
			
			if(!skipImage){
				setTextureFile(view.getString("texture"));
			}
			
			dirty = true;
		}
	}
	
	
	/**
	 * Direct native-order buffers hold 4 vertices times 3 floats times 4 bytes (48 bytes) and 4
	 * times 2 times 4 (32 bytes), so GL can read them.
	 */
	protected static class CachedQuad {
        ByteBuffer bbv = ByteBuffer.allocateDirect(4 * 4 * 3);
        public FloatBuffer vertexBuffer;
        ByteBuffer bbt ;

        public FloatBuffer texBuffer;

        public CachedQuad() {
            bbv.order(ByteOrder.nativeOrder());
            vertexBuffer = bbv.asFloatBuffer();
            bbt = ByteBuffer.allocateDirect(2 * 4 * 4);
            bbt.order(ByteOrder.nativeOrder());
            texBuffer = bbt.asFloatBuffer();
        }
    }

}
