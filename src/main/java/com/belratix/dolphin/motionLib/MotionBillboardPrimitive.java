/*
 * Draws a camera-facing animated billboard from a cached motion composition. draw() loads the
 * composition named by loadMotionFile on first use, advances curFrame from wall-clock time in
 * setupCurFrame, blends the two neighbouring cached frames into curFrameData and the direct
 * vertexBuffer, then culls against a bounding sphere and issues the GL draw. The bounds found
 * during blending are read by culling, containingQuad and ray picking, so they always describe the
 * last blended frame. updateTimingInfo rebuilds fps, numPlayFrames and duration whenever the
 * composition or speed changes, and updateDelegate reports progress as a play cycle to an owner
 * that implements MotionDelegate.
 */
package com.belratix.dolphin.motionLib;

import android.opengl.GLES10;

import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.Camera;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveScene;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.GLWrapper;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.drive.geometry.Axis;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Triangle;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.motionLib.proto.CachedCompositionPB;
import com.belratix.dolphin.motionLib.proto.CachedMotionFramePB;
import com.belratix.dolphin.motionLib.proto.InterleavedVertex;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class MotionBillboardPrimitive extends BillboardPrimitive {
	// Constants
	static public final float kParticleSpeedScale = 45;
	/**
	 * Each vertex is five floats, x,y,z then u,v, so texture coordinates start at float 3 and one
	 * vertex spans 20 bytes.
	 */
	protected static final int kPosOffset = 0;
	protected static final int kTexCoordOffset = 3;
	protected static final int kVertFloats = 5;
	protected static final int kStrideBytes = kVertFloats * 4;
	protected static final int kFloatSizeBytes = 4;

	/**
	 * Colour channels scaled into 0..1 by setColor, e.g. a channel of 128 gives about 0.502.
	 */
	public float redMultiplier;
	public float greenMultiplier;
	public float blueMultiplier;
	/**
	 * Set only when the owning star implements MotionDelegate; while null, updateDelegate returns
	 * at once.
	 */
	private MotionDelegate delegate;
	private FloatBuffer vertexBuffer;
	/**
	 * Blend target for one frame, sized from cached frame 0 in loadComposition; it stays null
	 * until a composition with frames loads, and draw uses that as its ready check.
	 */
	private float[] curFrameData;
	private int curFrameNumVertices;

	// Calculated composition-space min/max values
	private float minX;
	private float minY;
	private float minZ;
	private float maxX;
	private float maxY;
	private float maxZ;

	// Single scale factor averaged from width and height
	private float compositionScale;

	// The loaded composition
	private CachedCompositionPB.CachedComposition composition;

	/**
	 * The file name is resolved through MotionSystem; the base name picks the symbol to load and
	 * also names the texture, and is taken from the file name when no symbol is given.
	 */
	private String motionFileName;
	private String motionBaseName;

	// Draw position and culling center
	private final Vertex pos = Vertex.make();
	/**
	 * Reused on every draw: pos is the billboard position plus offset, center is the culling
	 * sphere's center.
	 */
	private final Vertex center = Vertex.make();

	/**
	 * Last cycle passed to the delegate, so animated() fires only when the cycle value changes.
	 */
	private float lastDelegateUpdateCycle;

	/**
	 * Playback state is reset and the billboard registers with MotionSystem; dealloc unregisters
	 * it.
	 */
	public MotionBillboardPrimitive(DriveStar ownerStar) {
		super(ownerStar);
		if (owner instanceof MotionDelegate)
			delegate = (MotionDelegate) owner;
		redMultiplier = 1.0f;
		greenMultiplier = 1.0f;
		blueMultiplier = 1.0f;

		// Mean of width and height, e.g. 100 by 50 gives 75, used as one uniform scale for
		// vertices and bounds.
		compositionScale = (width + height) * 0.50f;

		composition = null;
		numPlayFrames = 0;
		vertexBuffer = null;
		curFrameData = null;
		curFrameNumVertices = 0;
		reset();

		MotionSystem.instance.registerMotionBillboard(this);
	}

	@Override
	public void dealloc() {

		// reset drops the composition and playback state before the buffers are released.
		reset();

		delegate = null;
		motionFileName = null;
		motionBaseName = null;
		curFrameData = null;
		vertexBuffer = null;

		MotionSystem.instance.unregisterMotionBillboard(this);

		super.dealloc();
	}

	@Override
	public void setColor(Color newColor) {
		super.setColor(newColor);
		// Channels arrive as 0..255, so 255 maps to 1.0 and 0 to 0.
		redMultiplier = ((float) newColor.r) / 255.0f;
		greenMultiplier = ((float) newColor.g) / 255.0f;
		blueMultiplier = ((float) newColor.b) / 255.0f;
		alphaMultiplier = ((float) newColor.a) / 255.0f;
	}

	@Override
	public void setWidth(float newWidth) {
		super.setWidth(newWidth);
		// Kept in step with the size so the next draw and the next bounds pass use the new mean.
		compositionScale = (width() + height()) * 0.5f;
	}

	@Override
	public void setHeight(float newHeight) {
		super.setHeight(newHeight);
		compositionScale = (width() + height()) * 0.5f;
	}

	/**
	 * curFrame is a fractional index into the play range: its integer part picks the cached frame
	 * and its fraction the blend weight.
	 */
	public float curFrame;
	public float fps;
	public int numFrames;
	private int numPlayFrames;
	public float speedScale;
	public float duration;
	public boolean looping;
	public boolean isPaused;
	/**
	 * numberOfPlays of 0 means no play limit in setupCurFrame, stop and updateDelegate.
	 */
	public int numberOfPlays;
	public int curPlay;
	/**
	 * A value of -1 marks that no timestamp is held yet, so the next advance uses dt of 0.
	 */
	private long lastDrawTime;
	private boolean firstFrame;

	/**
	 * Returns playback and timing fields to defaults and clears the composition so the next draw
	 * loads again; curFrameData, vertexBuffer and numPlayFrames are left as they are.
	 */
	private void reset() {
		composition = null;
		duration = 0;
		fps = 0;
		speedScale = 1;
		curFrame = 0;
		numberOfPlays = 0;
		curPlay = 0;
		isPaused = false;
		lastDrawTime = -1;
		looping = false;
	}

	// Load the given motion file
	public void loadMotionFile(String filename) {
		loadMotionFile(filename, null);
	}

	/**
	 * Only records the names; loading happens lazily on the next draw.
	 */
	public void loadMotionFile(String filename, String symbolName) {
		reset();
		motionFileName = MotionSystem.motionFileNameFromFile(filename);
		motionBaseName = symbolName;
	}

	/**
	 * Ends playback after the current play by setting numberOfPlays to curPlay+1, and jumps to the
	 * last frame when still in the first half, e.g. 30 frames and curFrame 10 sets curFrame to 29.
	 * Needs a loaded composition.
	 */
	public void stop() {

		if (numberOfPlays > 0 && curPlay >= numberOfPlays)
			return;

		numberOfPlays = curPlay + 1;
		int startFrame = composition.getNumFrames();
		if (curFrame < startFrame / 2)
			curFrame = startFrame - 1;
	}

	public void setSpeedScale(float speedScale_) {
		speedScale = speedScale_;
		updateTimingInfo();
	}

	/**
	 * Example: 24 fps at speed 2 over 47 play frames gives fps 48 and a duration of about 0.98
	 * seconds.
	 */
	private void updateTimingInfo() {
		if (composition != null)
			fps = composition.getFrameRate() * speedScale;
		else
			fps = 0.0f;

		setNumPlayFrames();
		duration = (fps > 0.0f) ? numPlayFrames / fps : 0.0f;
	}

	/**
	 * A direct buffer in native byte order, as GL client arrays need, holding maxVertices times 20
	 * bytes.
	 */
	private void allocateBuffers(int maxVertices) {
		// Allocate vertex buffer of floats that will hold x,y,z,u,v
		ByteBuffer vbb = ByteBuffer.allocateDirect(maxVertices
				* kStrideBytes);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
	}

	/**
	 * A non-looping animation plays one fewer frame, e.g. 30 frames give 29 play frames, 30 when
	 * looping; with no composition the old value is kept.
	 */
	private void setNumPlayFrames() {
		if (composition != null) {
			int startFrame = 0;
			int endFrame = composition.getNumFrames();
			if (!looping)
				--endFrame;

			numPlayFrames = endFrame - startFrame;
		}
	}

	// Set whether the animation is paused
	public void setIsPaused(boolean isPaused) {
		// Clearing the timestamp keeps the paused time from being added as one large step on
		// resume.
		this.isPaused = isPaused;
		if (this.isPaused)
			lastDrawTime = -1;
	}

	/**
	 * Advances curFrame by fps times the seconds since the last draw, so speed follows wall time,
	 * not draw rate.
	 */
	private void setupCurFrame() {
		if (composition == null) {
			curFrame = 0;
			return;
		}

		if (isPaused)
			return;

		long thisTime = System.currentTimeMillis();

		if (lastDrawTime < 0)
			lastDrawTime = thisTime;
		// A negative dt, from the clock moving back, is clamped to 0.
		float dt = (thisTime - lastDrawTime) / 1000.0f;
		if (dt < 0.0f)
			dt = 0.0f;
		lastDrawTime = thisTime;

		curFrame += fps * dt;

		// Past the end one play is counted; at the play limit a looping animation restarts at 0
		// while a non-looping one holds at numPlayFrames and takes the count back; otherwise the
		// frame wraps and keeps its fraction, e.g. 29 play frames and curFrame 30.4 give 1.4.
		if (curFrame >= numPlayFrames) {
			++curPlay;
			if (numberOfPlays > 0 && curPlay >= numberOfPlays) {
				if (looping) {
					curFrame = 0.0f;
				} else {
					curFrame = numPlayFrames;
					--curPlay;
				}
			} else {
				int c = (int) (Math.floor(curFrame));
				float delta = curFrame - c;
				curFrame = (numPlayFrames > 0) ? (c % numPlayFrames) + delta : 0.0f;
			}
		}
	}

	/**
	 * Blends positions between two cached frames with a weight per group of six vertices,
	 * tweenAmount times that group's VtTweened value, e.g. weight 0.5 with x0 0 and x1 4 gives 2;
	 * texture coordinates always come from frame 0. Both frames need at least count vertices and
	 * curFrameData room for count times five floats.
	 */
	private void generateCurrentFrame(CachedMotionFramePB.CachedMotionFrame cachedFrame0,
			CachedMotionFramePB.CachedMotionFrame cachedFrame1, float tweenAmount) {
		List<InterleavedVertex.InterleavedVertexPB> vdata0 = cachedFrame0
				.getVerticesList();
		List<InterleavedVertex.InterleavedVertexPB> vdata1 = cachedFrame1
				.getVerticesList();

		// Bounds start inverted so the first vertex sets them.
		minZ = +Float.MAX_VALUE;
		minY = +Float.MAX_VALUE;
		minX = +Float.MAX_VALUE;
		maxZ = -Float.MAX_VALUE;
		maxY = -Float.MAX_VALUE;
		maxX = -Float.MAX_VALUE;

		float vtWeight0 = 1.0f;
		float p;

		int count = cachedFrame0.getCount();
		for (int i = 0; i < count; ++i) {
			// Tween weights are stored per group of 6 vertices
			if (i % 6 == 0)
				vtWeight0 = tweenAmount * cachedFrame0.getVtTweened(i / 6);

			p = vtWeight0;
			int off = i * kVertFloats;

			InterleavedVertex.InterleavedVertexPB v0 = vdata0.get(i);
			InterleavedVertex.InterleavedVertexPB v1 = vdata1.get(i);

			curFrameData[off + 0] = v0.getX() + (v1.getX() - v0.getX()) * p;
			curFrameData[off + 1] = v0.getY() + (v1.getY() - v0.getY()) * p;
			curFrameData[off + 2] = v0.getZ() + (v1.getZ() - v0.getZ()) * p;
			curFrameData[off + 3] = v0.getU();
			curFrameData[off + 4] = v0.getV();

			// Update the AABB min/max values
			if (curFrameData[off + 0] < minX)
				minX = curFrameData[off + 0];
			if (curFrameData[off + 0] > maxX)
				maxX = curFrameData[off + 0];
			if (curFrameData[off + 1] < minY)
				minY = curFrameData[off + 1];
			if (curFrameData[off + 1] > maxY)
				maxY = curFrameData[off + 1];
			if (curFrameData[off + 2] < minZ)
				minZ = curFrameData[off + 2];
			if (curFrameData[off + 2] > maxZ)
				maxZ = curFrameData[off + 2];
		}

		// Bounds are found in composition units and scaled to match the uniform scale applied in
		// drawOneInstance.
		minX *= compositionScale;
		maxX *= compositionScale;
		minY *= compositionScale;
		maxY *= compositionScale;
		minZ *= compositionScale;
		maxZ *= compositionScale;

		// Nullify any vertices in the discard pile
		int max = cachedFrame0.getDiscardPileCount();
		for (int i = 0; i < max; ++i) {
			CachedMotionFramePB.DiscardSegment ds = cachedFrame0.getDiscardPile(i);
			int off = ds.getStart() * kVertFloats;
			int size = ds.getSize() * kVertFloats;
			Arrays.fill(curFrameData, off, off + size, 0);
		}

		// Copy over the data
		vertexBuffer.put(curFrameData).position(0);
	}

	/**
	 * Frame c0 is curFrame's integer part and c1 the next, e.g. curFrame 3.25 blends frame 3
	 * toward frame 4 by 0.25.
	 */
	private void updateVertices() {
		if (composition == null || composition.getCachedFramesCount() == 0)
			return;

		List<CachedMotionFramePB.CachedMotionFrame> cache = composition.getCachedFramesList();
		int c0 = (int) (curFrame);
		int c1 = c0 + 1;

		// Past the last cached frame: wrap when looping, otherwise clamp
		if (c1 >= cache.size()) {
			if (looping)
				c1 = 0;
			else
				c1 = cache.size() - 1;
		}

		float tweenAmount = curFrame - c0;

		generateCurrentFrame(cache.get(c0), cache.get(c1), tweenAmount);
	}

	/**
	 * Skips drawing when the texture cannot be bound. The matrix is translated, then turned by the
	 * camera axis so the quad faces the camera, then scaled by compositionScale with x negated for
	 * a horizontal flip; push and pop keep the caller's matrix intact.
	 */
	private void drawOneInstance(Vertex newPos) {
		if (!TextureManager.instance.use(texKey, false))
			return;

		GLES10.glPushMatrix();

		GLES10.glTranslatef(newPos.x, newPos.y, newPos.z);

		// Rotate to face the camera
		Camera camera = DriveEngine.currentScene().camera();
		Axis cameraAxis = camera.axis();
		GLES10.glMultMatrixf(cameraAxis.orthogonalMatrix.data, 0);

		if (horizontalFlip)
			GLES10
					.glScalef(-compositionScale, compositionScale,
							compositionScale);
		else
			GLES10
					.glScalef(compositionScale, compositionScale,
							compositionScale);

		// Both client arrays point into the same interleaved buffer, at float 0 and float 3, with
		// a 20-byte stride.
		vertexBuffer.position(kPosOffset);
		GLWrapper.gl.glVertexPointer(3, GL10.GL_FLOAT, kStrideBytes,
				vertexBuffer);
		GLWrapper.gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);

		vertexBuffer.position(kTexCoordOffset);
		GLWrapper.gl.glTexCoordPointer(2, GL10.GL_FLOAT, kStrideBytes,
				vertexBuffer);
		GLWrapper.gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

		GLWrapper.gl.glDrawArrays(GL10.GL_TRIANGLES, 0, curFrameNumVertices);

		// Rewinds so the next put in generateCurrentFrame starts at the front instead of at the
		// texture offset.
		vertexBuffer.position(0);

		GLES10.glPopMatrix();
	}

	/**
	 * Builds the world-space rectangle of the x/y bounds, mirrored in x when flipped (minX -1 and
	 * maxX 3 become -3..1), turned by the camera axis as in drawOneInstance, then moved by
	 * position and offset. Corners run from min,min counter-clockwise, and the z bounds are not
	 * used.
	 */
	private Quad containingQuad() {
		Quad answer = new Quad();
		Vertex tmp = Vertex.make(minX, minY, 0);
		Vertex tmp2 = Vertex.make(maxX, maxY, 0);
		if (horizontalFlip) {
			answer.vertex[0].set(-tmp2.x, tmp.y, 0);
			answer.vertex[1].set(-tmp.x, tmp.y, 0);
			answer.vertex[2].set(-tmp.x, tmp2.y, 0);
			answer.vertex[3].set(-tmp2.x, tmp2.y, 0);
		} else {
			answer.vertex[0].set(tmp.x, tmp.y, 0);
			answer.vertex[1].set(tmp2.x, tmp.y, 0);
			answer.vertex[2].set(tmp2.x, tmp2.y, 0);
			answer.vertex[3].set(tmp.x, tmp2.y, 0);
		}
		for (int i = 0; i < 4; i++) {
			answer.vertex[i].set(DriveEngine.currentScene.camera().axis().orthogonalMatrix
					.rotateVertex4x4(answer.vertex[i]));
			answer.vertex[i].add(position, answer.vertex[i]);

			// translate by offset
			answer.vertex[i].add(offset, answer.vertex[i]);
		}
		return answer;
	}

	private void debugDrawContainingQuad() {
		containingQuad();
		GLES10.glDisable(GL10.GL_TEXTURE_2D);
		GLES10.glDisable(GL10.GL_BLEND);
		// this will do the culling check again, but since this is a debug function
		// only, it doesn't matter too much
		this.draw();
		GLES10.glEnable(GL10.GL_TEXTURE_2D);
		GLES10.glEnable(GL10.GL_BLEND);
	}

	private void loadComposition() {
		// If we already have a composition loaded, then there's nothing to do
		if (composition != null)
			return;

		// Otherwise, we've potentially been set to load ourselves up
		if (motionFileName != null && motionBaseName != null) {
			composition = MotionSystem.instance.compositionFromFile(
					motionFileName, motionBaseName);
		} else if (motionFileName != null) {
			// The texture takes the base name compositionFromFile(file) gives the atlas, e.g.
			// "fish" for "fish.pbin".
			motionBaseName = new File(motionFileName).getName().split("\\.")[0];
			composition = MotionSystem.instance.compositionFromFile(
					motionFileName, motionBaseName);
		}

		// If we were able to load, then finish setting up the animated billboard
		// based on it's
		// settings
		if (composition != null) {
			// Timing needs the composition, so it is refreshed only after loading succeeds.
			updateTimingInfo();

			// Set the texture file with the base symbol name
			setTextureFile(motionBaseName + ".s8i");

			// Size the current frame data from the first cached frame
			if (composition.getCachedFramesCount() != 0) {
				// Frame 0's vertex count sizes both the float array and the GL buffer; with no
				// cached frames curFrameData stays null and draw returns early.
				curFrameNumVertices = composition.getCachedFrames(0).getCount();
				curFrameData = new float[curFrameNumVertices * kVertFloats];

				allocateBuffers(curFrameNumVertices);
			}
		}
	}

	/**
	 * firstFrame is true only on the draw that loads the composition; it forces a blend and a draw
	 * past culling and zoom, because before the first blend the bounds are all zero. Time advances
	 * even when the billboard is culled.
	 */
	@Override
	public void draw() {
		firstFrame = false;
		// First see if we need to load the composition
		if (composition == null) {
			loadComposition();
			firstFrame = true;
		}

		// If the composition is still null (or otherwise no frames yet), bail out
		if (curFrameData == null) {
			return;
		}

		setupCurFrame();

		Vertex bbPos = getPosition();
		pos.set(bbPos.x + getOffsetX(), bbPos.y + getOffsetY(), bbPos.z
				+ getOffsetZ());

		// Get the center
		center.set(pos.x + (minX + maxX) / 2, pos.y + (minY + maxY) / 2, pos.z
				+ (minZ + maxZ) / 2);

		// Get half-extent to determine radius
		float xExtent = (maxX - minX) / 2;
		float yExtent = (maxY - minY) / 2;
		float zExtent = (maxZ - minZ) / 2;
		// Radius is the bounds' half-diagonal plus 0.1, e.g. extents 3, 4 and 0 give 5.1.
		float radius = (float) (Math.sqrt(xExtent * xExtent + yExtent * yExtent
				+ zExtent * zExtent) + .1);

		DriveScene iterScene = DriveEngine.currentScene;
		if (iterScene.camera().sphereInFrustum(center, radius)
				|| firstFrame) {
			// The threshold is twice zoomMax times Camera.zoomMaxModifier; beyond it the last
			// blended vertices are drawn again unchanged.
			float maxZoom = iterScene.camera().zoomMax;
			maxZoom = maxZoom * Camera.zoomMaxModifier;
			if (iterScene.camera().zoom < maxZoom * 2 || firstFrame) {
				// Vertices are not updated when zoomed far out
				updateVertices();
			}
			drawOneInstance(pos);
		}
	}

	// Determine whether it's time to call back to the delegate...
	public void updateDelegate() {
		if (composition == null || delegate == null || isPaused || hidden)
			return;

		float cycle = 1.0f;
		if (numPlayFrames > 0)
			cycle = (curFrame) / numPlayFrames;
		if (cycle > 1.0f)
			cycle = 1.0f;
		cycle += curPlay;
		if (cycle != lastDelegateUpdateCycle) {
			delegate.animated(cycle);
			// numberOfPlays 0 plays without end, so it never reports a stop.
			if (numberOfPlays > 0 && cycle >= numberOfPlays)
				delegate.animationStopped(this);
			lastDelegateUpdateCycle = cycle;
		}
	}

	// Return whether anything was drawn
	public boolean isDrawn() {
		// True once a composition is loaded or vertices are sized; culling is not considered.
		return (composition != null || curFrameNumVertices > 0);
	}

	// TODO: Ideally we should intersect with the actual polys...
	@Override
	public boolean intersectsWithRay(Line ray, Vertex intersectionPoint) {
		// if we haven't been properly initialized yet, do nothing
		if (curFrameNumVertices == 0) {
			return false;
		}

		boolean isIntersecting = false;

		Camera currCamera
			= DriveEngine.currentScene().camera();
		boolean inTwoDMode
			= (currCamera.cameraType == Camera.CameraType.Camera2d);

		Quad quadToTest = this.containingQuad();
		Triangle tri1 = new Triangle();
		// one of the triangles
		tri1.vertex[0].x = quadToTest.vertex[0].x;
		tri1.vertex[0].y = quadToTest.vertex[0].y;
		tri1.vertex[0].z = quadToTest.vertex[0].z;
		tri1.vertex[1].x = quadToTest.vertex[1].x;
		tri1.vertex[1].y = quadToTest.vertex[1].y;
		tri1.vertex[1].z = quadToTest.vertex[1].z;
		tri1.vertex[2].x = quadToTest.vertex[2].x;
		tri1.vertex[2].y = quadToTest.vertex[2].y;
		tri1.vertex[2].z = quadToTest.vertex[2].z;
		Triangle tri2 = new Triangle();
		// The other triangle. Note this assumes a particular order of the
		// vertices.
		tri2.vertex[0].x = quadToTest.vertex[0].x;
		tri2.vertex[0].y = quadToTest.vertex[0].y;
		tri2.vertex[0].z = quadToTest.vertex[0].z;
		tri2.vertex[1].x = quadToTest.vertex[2].x;
		tri2.vertex[1].y = quadToTest.vertex[2].y;
		tri2.vertex[1].z = quadToTest.vertex[2].z;
		tri2.vertex[2].x = quadToTest.vertex[3].x;
		tri2.vertex[2].y = quadToTest.vertex[3].y;
		tri2.vertex[2].z = quadToTest.vertex[3].z;

		if (ray.intersectsTriangle(tri1, intersectionPoint)) {
			isIntersecting = true;
		}
		if (isIntersecting == false) {
			if (ray.intersectsTriangle(tri2, intersectionPoint)) {
				isIntersecting = true;
			}
		}

		if (isIntersecting == true) {

			if (inTwoDMode == false) {
				// Only 2D mode reports hits
				isIntersecting = false;
			}
		}

		return isIntersecting;
	}
}
