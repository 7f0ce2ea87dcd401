/*
 * Draws one scene layer: a camera, billboards kept in draw order, an optional textured ground quad
 * and an optional border. Each frame the caller runs setupNextFrame, which pulls zoom limits from
 * the game controller, sorts the billboards again if marked dirty and advances the camera, and
 * then drawFrame. drawFrame draws the background, then the texture-grouped models through the
 * shared manager, then the border and the visible billboards with depth testing off. Screen points
 * map to the world by intersecting a camera ray with a horizontal plane, optionally snapped to a
 * grid. Registering, unregistering, sorting and drawing billboards all lock the billboard list
 * itself.
 */
package com.belratix.dolphin.drive;

import android.graphics.Point;

import com.belratix.app.controllers.GameController;
import com.belratix.base.view.ImageUtil;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Plane;
import com.belratix.dolphin.drive.geometry.Size;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.microedition.khronos.opengles.GL10;

//Each Layer contains a single camera and a set of objects to be drawn.
public class SceneLayer {
	
	// using these shared buffers is not threadsafe.
	private static FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(4*3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	/**
	 * The direct buffers hold 4 vertices of 3 floats (48 bytes) and 4 texture pairs of 2 floats
	 * (32 bytes); they are static, so every layer shares them.
	 */
	private static FloatBuffer texBuffer = ByteBuffer.allocateDirect(4*2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	
	/**
	 * Both are updated at the start of each drawFrame.
	 */
	private int frameCount;
	private long currentFrameStartTime;

	/**
	 * Texture key for the ground quad; a value of 0 or less turns the quad off.
	 */
	private int customExteriorBackground;
	public int scenePriority;
	
	public boolean hidden;
	
	public Camera camera;

	/**
	 * drawFrame clears this once the camera has reached its animation target.
	 */
	private boolean sceneDirty;
    
	public boolean isBillboardSortDirty;

	Color borderColor;
    Size innerCorner;
    boolean drawBorder;
    
	private int gridWidth, gridHeight;
	
	private ArrayList<BillboardPrimitive> billboardsToDraw = new ArrayList<BillboardPrimitive>();
	public ArrayList<BillboardPrimitive> billboardsToDraw() {
		return billboardsToDraw;
	}

	TextureModelGroupManager textureModelGroupManager;
	
	public SceneLayer() {
		sceneDirty = false;
		
		camera = new Camera();
		setupCamera();
		borderColor = new Color(84, 130, 28, 255);
		innerCorner = new Size();

		textureModelGroupManager = new TextureModelGroupManager();
	}
	
	public void dealloc() {
		textureModelGroupManager = null;
		camera = null;
	}
	
	public void dirtyBillboardSort() {
		isBillboardSortDirty = true;
		DriveEngine.currentScene().dirtyScene();
	}
	
	protected void sortBillboards() {
		// Sorts only when at least two billboards are present and the order is marked dirty.
		if(billboardsToDraw != null && billboardsToDraw.size() >= 2 && isBillboardSortDirty) {
			//catch any exception if there happens to be one.
			
			try {
				synchronized(billboardsToDraw) {
					Collections.sort(billboardsToDraw, billBoardComparator);
					isBillboardSortDirty = false;
				}
			} catch (Exception e) {
				// Marking the order dirty again makes the next frame retry the sort.
				dirtyBillboardSort();
			}
			
		}
	}
	
	public void setupNextFrame(double secondsPassed) {
		// The zoom limits are refreshed every frame, before the camera advances, so its step uses
		// the current values.
		setZoomMinByRatio(GameController.instance().currentZoomMinRatio);
		setZoomMaxModifier(GameController.instance().currentZoomMaxModifier);
		
		sortBillboards();
		
		camera.setupNextFrame(secondsPassed);
	}

	private void drawCustomExteriorBackground() { 
		TextureManager.instance.use(customExteriorBackground);
		// Ground quad from (-40,-40) to (60,60) in x/z at y = -0.03, with texture coordinates
		// running 0 to 20 along each axis.
		drawQuad(-40.0f, -0.03f, -40.0f, 60.0f, -0.03f, 60.0f, 20, 20);
	}
	
	private final float[] quadVerts = new float[4*3];
	private final float[] quadTexc = new float[4*2];
	
	/**
	 * Corners go (x1,z2), (x2,z2), (x1,z1), (x2,z1), so the strip forms two triangles covering the
	 * rectangle; every corner uses y1.
	 */
	private void drawQuad(float x1, float y1, float z1, float x2, float y2, float z2, float tiles_x, float tiles_y) {
		quadVerts[0] = x1; quadVerts[1] = y1; quadVerts[2] = z2;
		quadVerts[3] = x2; quadVerts[4] = y1; quadVerts[5] = z2;
		quadVerts[6] = x1; quadVerts[7] = y1; quadVerts[8] = z1;
		quadVerts[9] = x2; quadVerts[10] = y1; quadVerts[11] = z1;
		vertexBuffer.position(0);
		vertexBuffer.put(quadVerts).position(0);
		
		GLWrapper.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		GLWrapper.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		
		// With both tile counts zero, no texture array is set up here, and the caller (drawBorder)
		// turns texturing off itself.
		if (tiles_x > 0 || tiles_y > 0) {
			quadTexc[0] = 0.0f; quadTexc[1] = 0.0f;
			quadTexc[2] = tiles_x; quadTexc[3] = 0.0f;
			quadTexc[4] = 0.0f; quadTexc[5] = tiles_y;
			quadTexc[6] = tiles_x; quadTexc[7] = tiles_y;
			texBuffer.position(0);
			texBuffer.put(quadTexc).position(0);
			
			GLWrapper.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			GLWrapper.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
		}

		GLWrapper.gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
	
	/**
	 * Four flat strips of thickness t frame the area from 0 to gridWidth in x and 0 to gridHeight
	 * in z, at y = -0.02, just above the background quad.
	 */
	private void drawBorder() {
		GLWrapper.gl.glDisable(GL10.GL_TEXTURE_2D);
		GLWrapper.gl.glColor4f(0.33f, 0.51f, 0.11f, 1.0f);
		// top
		float t = 0.1f;
		drawQuad(-t, -0.02f, -t, t+gridWidth, -0.02f, 0, 0, 0);
		
		// bottom
		drawQuad(-t, -0.02f, gridHeight-0.01f, t+gridWidth, -0.02f, t+gridHeight, 0, 0);
		
		// left
		drawQuad(-t, -0.02f, 0, 0, -0.02f, gridHeight, 0, 0);
		
		// right
		drawQuad(gridWidth-0.01f, -0.02f, -t, t+gridWidth, -0.02f, gridHeight, 0, 0);
		
		GLWrapper.gl.glEnable(GL10.GL_TEXTURE_2D);
	}
	
	public void drawFrame(double secondsPassed) throws Exception {
		frameCount++;
		currentFrameStartTime = System.currentTimeMillis();
		
		if (customExteriorBackground > 0) {
			drawCustomExteriorBackground();
		}
		
		//Draw all created vertex arrays for each texture
		TextureModelGroupManager.instance().draw();

		//Draw the billboards
		GLWrapper.gl.glDisable(GL10.GL_DEPTH_TEST);
		camera.calculateFrustum();

		if (drawBorder) {
			drawBorder();
		}

		// Billboards draw in list order, so later entries land on top; the lock keeps register and
		// unregister from changing the list mid-loop.
		synchronized(billboardsToDraw) {
			int size = billboardsToDraw.size();
			for(int i = 0; i < size; i++){
				BillboardPrimitive p = billboardsToDraw.get(i);
				if(!p.isHidden())
					p.draw();
			}
		}
	
		// The scene stays dirty while the camera is still animating its position or zoom.
		if (camera.target.equals(camera.animateToPosition) && camera.zoom == camera.animateToZoom) {
			sceneDirty = false;
		}
	}
	
	public void updateZoom() {
		camera.updateTargetZoom();
		// Clamps the animation target rather than the current zoom.
		if(camera.zoom > camera.zoomMax)
			camera.animateToZoom = camera.zoomMax;
	}
	
	public void focusCameraOnPoint(Vertex point) {
		focusCameraOnPoint(point, 1.0f);
	}
	
	public void focusCameraOnPoint(Vertex point, float multiplier) {
		camera.setFocus(point, false);
		camera.setTranslateSpeedMultiplier(multiplier);
	}
	
	public void scrollFromScreenPoint(CGPoint point1, CGPoint point2)
	{
		// Ground points are taken without snapping (denominators 0). Example: B - A = (2,0,1)
		// moves a target of (10,0,10) to (8,0,9), with y forced to 0, so the world follows the
		// finger.
		Vertex A = worldPointFromScreenPoint(point1, 0, 0, 0.0f);
		Vertex B = worldPointFromScreenPoint(point2, 0, 0, 0.0f);
		Vertex C = Vertex.make();
		B.subtract(A, C);
		Vertex D = Vertex.make();
		camera.animateToPosition.subtract(C, D);
		camera.setFocus(Vertex.make(D.x, 0.0f, D.z), DriveEngine.currentScene.touchInProgress);
		camera.setTranslateSpeedMultiplier(1.0f);
	}

	public Vertex worldPointFromScreenPoint(CGPoint screenPoint) {
		return worldPointFromScreenPoint(screenPoint, 2, 2, 0.0f);
	}
	
	public synchronized Vertex worldPointFromScreenPoint(CGPoint screenPoint, int xDenominator, int zDenominator, float height)
	{
		if (screenPoint == null) { return null; }
		// The screen point is scaled by GLWrapper.scale and cut to whole pixels before the ray is
		// cast.
		Vertex v = Vertex.make((int)(screenPoint.x*GLWrapper.scale), (int)(screenPoint.y*GLWrapper.scale), 0.0f);
		Line L = camera.getRay(new Point((int)v.x, (int)v.y));
		Plane P = new Plane(); // y facing up Plane at height
		P.origin.set(0.0f, height, 0.0f);
		P.normal.set(0.0f, 1.0f, 0.0f);
		Vertex r = Vertex.make(0, height, 0);
		L.intersectsPlane(P, r);
		
		// Snaps down to steps of 1/denominator. Example with denominator 2: x = 3.7 gives int(7.4)
		// = 7, so 3.5, and x = -0.3 gives floor(-0.6) = -1, so -0.5; floor is needed for negatives
		// because the int cast rounds toward zero.
		if (xDenominator > 0 && zDenominator > 0) {
			if (r.x >=0) r.x = (float)((int)(r.x*xDenominator))/xDenominator;
			else r.x = ((float)Math.floor(r.x*xDenominator))/xDenominator;
			if (r.z >=0) r.z = (float)((int)(r.z*zDenominator))/zDenominator;
			else r.z = ((float)Math.floor(r.z*zDenominator))/zDenominator;
			r.y = height;
		}
		
		return r;
	}

	public void zoom(float zoomAmount, CGPoint point) {
		camera.setZoomDiff(point, zoomAmount);
	}

	public void zoomToTarget(float zoomAmount, CGPoint point) {
		camera.setZoomToTarget(point, zoomAmount);
	}
	
	public void setZoomMinByRatio(float zoomMinRatio) {
		camera.setZoomMinByRatio(zoomMinRatio);
	}

	public void setZoomMaxModifier(float zoomMaxModifier) {
		// The modifier is static, so it applies to every Camera.
		Camera.zoomMaxModifier = zoomMaxModifier;
	}

	public Vertex cameraPosition() {
		return camera.position;
	}
	
	/**
	 * A duplicate is not added again but is still unhidden.
	 */
	public void registerBillboard(BillboardPrimitive billboard) {
		synchronized(billboardsToDraw) {
			if (!billboardsToDraw.contains(billboard)) {
				billboardsToDraw.add(billboard);
				dirtyBillboardSort();
			}
			billboard.setHidden(false);
		}
	}
	
	public void unregisterBillboard(BillboardPrimitive billboard) {
		// The billboard is hidden before it is removed from the list.
		billboard.setHidden(true);
		synchronized(billboardsToDraw) {
			if (billboardsToDraw.contains(billboard)) {
				billboardsToDraw.remove(billboard);
			}
		}
	}
	
	public void onLowMemory() {
		TextureManager.instance.garbageCollect();
		ImageUtil.instance().releaseImages();
	}
	
	public void setCustomExteriorBackground(String textureFile) {
		customExteriorBackground = TextureManager.instance.texKeyForTexFile(textureFile);
	}

	public void setOrientation(int newOrientation, double duration) {
		camera.setOrientation(newOrientation, duration);
	}

	public CGPoint screenCoordinatesForVertex(Vertex worldPoint) {
		return camera.screenCoordinatesForVertex(worldPoint);
	}

	public void setCamera3d(boolean is3d) {
		camera.setIs3d(is3d);
	}

	public void setupCamera()
	{
		camera.setFovD(1.0f);
		camera.position.set(40.0f, 50.0f, 40.0f);
		camera.target.set(0.0f, 0.0f, 0.0f);
		camera.screenAngle = 0.0f;
		// Zoom limits scale with the screen: for a largest dimension of 1280, zoomMin is 480 and
		// the starting zoom is 537.6.
		camera.zoomMin = GLWrapper.largestDimension()*0.375f;
		camera.zoom = GLWrapper.largestDimension()*0.42f;
		camera.zoomMax = 800.0f;
		camera.setScrollBorder(2.0f);
		// idiom 0 is phone
		if (UI.UI_USER_INTERFACE_IDIOM() == 0) {
			camera.orientation = 1;
		}
		else {
			camera.orientation = 3;
		}
	}
	
	//A comparator to sort billboards by position, front to back, so that they are drawn properly.
	public static final Comparator<BillboardPrimitive> billBoardComparator = new Comparator<BillboardPrimitive>() {

		// These scratch vertices are shared by every compare call, so sorts must not run at the
		// same time; sortBillboards sorts under the list lock.
		private final Vertex p1Position = Vertex.make();
		private final Vertex p2Position = Vertex.make();

		@Override
		public int compare(BillboardPrimitive p1, BillboardPrimitive p2) {
			int p1Layer = p1.getLayer();
			int p2Layer = p2.getLayer();

			//Higher layers go on top. If p1 has a higher layer it should come last in the list, i.e compare() > 0
			if(p1Layer != p2Layer){
				return p1Layer > p2Layer ? 1 : -1;
			}

			// Far distances within 0.01 count as equal: 5.005 against 5.0 falls through to
			// comparing centers.
			float p1Far = p1.getFarDistance();
			float p2Far = p2.getFarDistance();

			//If the farthermost extreme of the first Prim is farther than the farthermost extreme of p2
			//then it goes lower in the draw order.
			if(Math.abs(p1Far - p2Far) > 0.01){
				return p1Far > p2Far ? 1 : -1;
			}
							
			//Otherwise compare the centers, X first, then Z
			p1.getPosition(p1Position);
			p2.getPosition(p2Position);

			if(p1Position.x != p2Position.x){
				return p1Position.x > p2Position.x ? 1 : -1;
			}

			if(p1Position.z != p2Position.z){
				return p1Position.z > p2Position.z ? 1 : -1;
			}

			int p1Priority = p1.priority;
			int p2Priority = p2.priority;

			if(p1Priority != p2Priority){
				return p1Priority > p2Priority ? 1 : -1;
			}

			// The last resort orders by hashCode, and compare never returns 0.
			return p1.hashCode() > p2.hashCode() ? 1 : -1;
		}
	};

	public static Comparator<BillboardPrimitive> billBoardComparator() {
		return billBoardComparator;
	}
}
