package com.belratix.dolphin.drive;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import android.graphics.Point;
import android.util.Log;

import com.belratix.app.model.GameContext;
import com.belratix.base.RootAppBase;
import com.belratix.dolphin.drive.geometry.Axis;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Matrix3x3;
import com.belratix.dolphin.drive.geometry.Matrix4x4;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Quaternion;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Size;
import com.belratix.dolphin.drive.geometry.Vertex;

public class Camera {
	public enum CameraType
	{
		Camera3d,
		Camera2d,
		CameraIsometric
	};

	final float kPortraitAdjust = 1.744186f; // TODO - this value should be dynamic based on ratio
	
	int orientation;
	float startAngle;
	public float screenAngle;
	double oreintationAnimateStartTime;

	private double orientationAnimateStartTime;
	double orientationAnimateDuration;
	
	private boolean is3d;
	
	private static final Vertex directionVectorRight = Vertex.make();
	private static final Vertex directionVectorUp = Vertex.make();
	private static final Vertex quadCenter = Vertex.make();
	private static final Quaternion q1 = new Quaternion();
	
	private Matrix4x4 projection = new Matrix4x4();
	private Matrix4x4 modelView = new Matrix4x4();
	public final Vertex animateToPosition = Vertex.make();
	public final Vertex position = Vertex.make();
	public final Vertex target = Vertex.make();

	public final Matrix4x4 flipAroundUpVecMat = new Matrix4x4();
	private final Quaternion quatern = new Quaternion();		
	
	/**
	 * Reused result buffers so we don't have to allocate a new one on every call
	 */
	private Vertex cachedResultForUpdateFrustum = Vertex.make();
	private Vertex cachedResultForGetRay = Vertex.make();
	private final Matrix4x4 mT = new Matrix4x4();
	private Vertex t = Vertex.make();
	private Line r = new Line();
	private Matrix3x3 rotM = new Matrix3x3();
	float[] ray_start_point = new float[]{0.0f, 0.0f, 0.0f, 1.0f};
	private Vertex temp = Vertex.make();
	private Vertex right = Vertex.make();
	private Vertex up = Vertex.make();
	private Vertex move_vector = Vertex.make();
	
	public Rect bounds = new Rect(0, 0, 10, 10);
	
	Frustum frustum = new Frustum();
	Axis axis = new Axis();
	
	public float contentZoom = 300.0f; // TODO - change (may be obsolete)
	public static float zoomMaxModifier;
	private float maxBoundsModifier = 0.0f;
	private float minBoundsModifier = 0.0f;
	public float animateToZoom;
	private float zoomSpeed = 0.2f;
	
	private float translateSpeed = 0.4f;
	private float translateSpeedMultiplier = 1.0f;
	
	private float nearPlaneModifier;
	private float farPlaneModifier;
	
	public float zoomMin;
	public float zoom;
	public float zoomMax;
	
	private float scrollBorder = 2.0f;
	
	public boolean edgeRestrictionDisabled;

	/**
	 * The angle along the equator that camera is rotated around the y
	 * axis. With 0 being a camera looking in -z axis and a value of 90 making
	 * the camera lie along the x axis
	 */
	private float isometricAngle = -45.0f;
	/**
	 * The slope of the isometric camera, as a value between 0 and 1
	 * This defines the slope of the camera relative to the height it is placed above its
	 * focus vector. With 0 being a "straight" a 2d overhead camera, and 1 being a forward facing
	 * camera, where it's eye position lies directly on it's focus vector.
	 * 
	 *  values in between represent a camera somewhere above the horizon and slightly slanted to look at
	 *  its focus
	 */
	public float cameraSlope = 0.5f;
	
	public CameraType cameraType = CameraType.CameraIsometric;
	
	public Camera(){
		frustum.nearPlane = 0.0f;
		frustum.farPlane = 900.0f;
		position.set(40, 50, 40);
		
		target.set(0, 0, 0);
		zoomMin = GLWrapper.largestDimension() * 0.375f;
		zoom = GLWrapper.largestDimension() * 0.42f;
		zoomMax = 800;
		zoomMaxModifier = 1.0f;
	}
	
	public void setScrollBorder(float border) {
		scrollBorder = border;
	}
	
	public Axis axis() {
		return axis;
	}
	
	public Vertex rightVector() {
		return axis.xAxis;
	}
	
	public Vertex upVector() {
		return axis.yAxis;
	}
	
	public Vertex forwardVector() {
		return axis.zAxis;
	}
	
	public void setIs3d(boolean set3d) {
		is3d = set3d;
	}
	
	/**
	 * Eases screenAngle from startAngle toward the orientation's target angle along the shorter
	 * way round the circle. From 350 to 0, the distance is 350, so it turns +10 through 360 and
	 * wraps to 0. From 0 to 270, it turns -90 and wraps to 270. A step never exceeds 180, so one
	 * wrap at the end is enough.
	 */
	void updateCameraAngle() {
		double animatePassed = GameContext.instance().nowAsDouble() - orientationAnimateStartTime;
		
		float targetAngle = targetAngleForCurrentOrientation();

		if (animatePassed >= orientationAnimateDuration) {
			screenAngle = targetAngle;
		} else {
			float pct = (float) (animatePassed / orientationAnimateDuration);

			float minusDist = Math.abs(targetAngle - startAngle);

			float direction = 1.0f;
			float angleLeft = minusDist;
			if (targetAngle > startAngle) {
				if (minusDist >= 180) {
					direction = -1;
					angleLeft = 360 - minusDist;
				}
			} else {
				if (minusDist < 180) {
					direction = -1;
				} else {
					angleLeft = 360 - minusDist;
				}
			}

			float delta = direction * angleLeft * pct;
			screenAngle = startAngle + delta;
			
			if (screenAngle >= 360) {
				screenAngle -= 360;
			} else if (screenAngle < 0) {
				screenAngle += 360;
			}
		}
	}
	
	public void setTranslateSpeedMultiplier(float translationMultiplier) {
		translateSpeedMultiplier = translationMultiplier;
	}
	
	public void setTranslateSpeed(float speed) {
		translateSpeed = speed;
	}
	
	public void setNearPlane(float nearPlane) {
		frustum.nearPlane = nearPlane;
	}
	
	public void setFarPlane(float farPlane) {
		frustum.farPlane = farPlane;
	}
	
	/**
	 * Float.MIN_VALUE is the smallest positive float, so the near plane stays above zero as
	 * glFrustumf requires.
	 */
	public float nearPlane() {
		return Math.max(frustum.nearPlane + nearPlaneModifier, Float.MIN_VALUE);
	}
	
	/**
	 * Far is never allowed below near.
	 */
	public float farPlane() {
		float result = frustum.farPlane + farPlaneModifier;
		return Math.max(result, nearPlane() + Float.MIN_VALUE);
	}
	
	private void updateFrustum() {
		// A zero speed would freeze the target and a negative one would move it away, so both fall
		// back to 0.4.
		if (translateSpeed <= 0.0) translateSpeed = 0.4f;
		synchronized(this) {
			// The target closes a fixed fraction of its gap to animateToPosition each frame. At
			// speed 0.4 and multiplier 1, target 0 heading to 10 goes 4, then 7.6, then 8.56. This
			// is done under this camera's monitor.
			animateToPosition.subtract(target, cachedResultForUpdateFrustum);
			cachedResultForUpdateFrustum.multiply(translateSpeed * translateSpeedMultiplier, cachedResultForUpdateFrustum);		
			target.add(cachedResultForUpdateFrustum, target);
		}

		float adjZoom = zoom * zoomMultiplier();
		float d;
		
		switch (cameraType)
		{
		case Camera3d:
			setFovD(45.0f);
			break;
		case Camera2d:
			setFovD(1.0f);
			
			position.set(target);
			position.y = adjZoom;
			
			break;
		case CameraIsometric:
		{
			if (is3d)
			{
				setFovD(25.0f);
			}
			else
			{
				setFovD(1.0f);
			}
			
			// This rotates (1,1) in the xz plane by 45° plus isometricAngle. The default of -45
			// gives an angle of 0, so x = y = 1 and the eye sits on the +x/+z diagonal.
			float angle = (float)(Math.PI / 4 + (isometricAngle * (Math.PI / 180)));
			float x = (float)(Math.cos(angle) - Math.sin(angle));
			float y = (float)(Math.sin(angle) + Math.cos(angle));
			x *= cameraSlope*adjZoom;
			y *= cameraSlope*adjZoom;
			
			// With slope 0.5 and adjZoom 400 at angle 0, x = y = 200 and h = 200. setLength below
			// then fixes the distance, so these values only set the direction.
			float h = (1.0f-cameraSlope)*adjZoom;
			
			Vertex eyeVector = Vertex.make(x,h,y);
			
			if (is3d)
			{
				// In 3d the distance is divided by the field of view. For example, 400 / 25 puts
				// the eye 16 units away.
				eyeVector.setLength(-adjZoom / frustum.fovD);	
			}
			else 
			{
				eyeVector.setLength(-adjZoom);
			}
						
			target.subtract(eyeVector, position);
			
			// TODO - make this data-driven
			d = target.distance(position);
			// The planes follow the eye distance. At d=400 near becomes 371, far becomes 471, and
			// near then drops to 361. This overwrites any value given through setNearPlane or
			// setFarPlane every frame in isometric mode.
			if (d > 29) {
				frustum.nearPlane = d - 29.0f;
			}
				frustum.farPlane = frustum.nearPlane + 100;
				frustum.nearPlane -= 10;
			
			if (is3d)
			{
				// In 3d, fixed planes replace the distance-based ones.
				frustum.nearPlane = 1;
				frustum.farPlane = 500;
			}
			
			break;
		}
		}
	}
	
	public void updateTargetZoom()
	{
		if (zoomSpeed <= 0.0)
			zoomSpeed = 0.05f;
		// Zoom eases 20% of the remaining gap per frame. For example, 300 heading to 400 becomes
		// 320.
		zoom +=  (animateToZoom - zoom) * zoomSpeed;
		
		// zoom to animateToPosition
		if (!RootAppBase.FARM_STORY() ||
				(GameContext.instance().userInfo.getLevel() >= 3))
		{
			setFocus(animateToPosition, DriveEngine.currentScene.touchInProgress);
		}
	
		int maxBounds = Math.max((int)bounds.width, (int)bounds.height);
		if (maxBounds < 3)
		{
			maxBounds = 3;
		}
		
		// TODO - Scene shouldn't know about this
		zoomMax = maxBounds * 1.41f * 45.0f / ScreenMetrics.screenSizeRatio();
	
		if (zoomMax < zoomMin)
		{
			zoomMax = zoomMin;
		}
	}
	
	/**
	 * Order matters here. zoomMultiplier() in updateFrustum reads screenAngle, so the angle is
	 * updated first, and the frustum uses the freshly eased zoom.
	 */
	void animate(double secondsPassed){
		// calculate and verify screenAngle
		updateCameraAngle();
		
		// calculate view based on zoom
		updateTargetZoom();
		
		// update view matrix
		updateFrustum();
	}
	
	/**
	 * Blends linearly between portrait aspect (at 0 and 180) and landscape aspect (at 90 and 270).
	 * With landscape 1.5, 45° gives about 1.083.
	 */
	public float aspectRatio() {
		float landscapeAspect = ScreenMetrics.landscapeAspect;
		float portraitAspect = 1.0f/landscapeAspect;
		float aspectRatio = 0;
		
		if (screenAngle >= 0 && screenAngle < 90) {
			// going from portrait to landscape
			aspectRatio = portraitAspect + (landscapeAspect - portraitAspect) * screenAngle / 90.0f;
			
		} else if (screenAngle >= 90 && screenAngle < 180) {
			// going from landscape to portrait
			aspectRatio = landscapeAspect + (portraitAspect - landscapeAspect) * (screenAngle - 90) / 90.0f;
			
		} else if (screenAngle >= 180 && screenAngle < 270) {
			// going from portrait to landscape
			aspectRatio = portraitAspect + (landscapeAspect - portraitAspect) * (screenAngle - 180) / 90.0f;
		} else if (screenAngle >= 270 ) {
			// going from landscape to portrait
			aspectRatio = landscapeAspect + (portraitAspect - landscapeAspect) * (screenAngle - 270) / 90.0f;
		}
		
		return aspectRatio;
	}

	void lookFrom(Vertex eye, Vertex target){
		float xt = eye.x - target.x;
		float yt = eye.y - target.y;
		float zt = eye.z - target.z;
		
		// Eye equal to target leaves the modelview untouched.
		if (xt == yt && yt == zt && zt == 0) {
			return;
		} else if (xt == zt && zt == 0) {
			// special case to prevent infinity.
			// Assuming that camera won't lookFrom/to with x==y==z==0
			if (yt < 0) {
				GLWrapper.gl.glRotatef(-90, 1, 0, 0);
			} else {
				GLWrapper.gl.glRotatef(90, 1, 0, 0);
			}
			
			// The 2d camera translates z with the opposite sign. The 180° x rotation setupOpenGL
			// appends negates world z first, giving eye.z - z.
			if (cameraType == CameraType.Camera2d) {
				GLWrapper.gl.glTranslatef(-eye.x, -eye.y, eye.z);
			} else {
				GLWrapper.gl.glTranslatef(-eye.x, -eye.y, -eye.z);
			}
		} else {
			float hxz = xt == 0 ? zt : (float) Math.hypot(xt, zt);		// distance in xz plane
			float h = yt == 0 ? hxz : (float) Math.hypot(yt, hxz);		// distance in xyz space
			h = zt == 0 ? (float) Math.hypot(xt, yt) : h;
			
			// 57.295776 converts radians to degrees.
			float angleUpDown = (float) Math.asin(yt/h) * 57.295776f;
			float angleAround = (float) Math.asin(xt/hxz) * 57.295776f;
			GLWrapper.gl.glRotatef(angleUpDown, 1.0f, 0.0f, 0.0f);
			// asin only spans -90..90, so the sign of zt picks the back or front half of the yaw
			// circle.
			if (zt < 0) {
				angleAround = 180.0f + angleAround;
			} else {
				angleAround = 360.0f - angleAround;
			}
			GLWrapper.gl.glRotatef(angleAround, 0.0f, 1.0f, 0.0f);
			
			GLWrapper.gl.glTranslatef(-eye.x, -eye.y, -eye.z);
		}		
	}
	
	void setupOpenGL() {
		if (GLWrapper.gl != null) {
			// set up camera parameters
			//  TODO - this probably doesn't need to be done every call, just when there's changes (other than original set up)
			GLWrapper.gl.glMatrixMode(GL10.GL_PROJECTION);
			GLWrapper.gl.glLoadIdentity();
			
			// Rolls the whole projection by the animated screen angle to match device orientation.
			GLWrapper.gl.glRotatef(screenAngle, 0, 0, 1);
	        
			// set perspective projection
			float angle = frustum.fovR();
			// This is the half-height of the near-plane window. In portrait the width divides by
			// the aspect instead of multiplying.
			float fH = (float) java.lang.Math.tan(angle / 2) * nearPlane();
		    float fW = fH * aspectRatio();
		    
		    if (orientation == 1 || orientation == 2) {	// portrait
		    	fW = fH / aspectRatio();
			}
		    GLWrapper.gl.glFrustumf(-fW, fW, -fH, fH, nearPlane(), farPlane());
			
			// record the state
			projection.loadFrom(GL11.GL_PROJECTION_MATRIX);
			
			// set transformations for modelview and texture matrix
			GLWrapper.gl.glMatrixMode(GL10.GL_MODELVIEW);
			GLWrapper.gl.glLoadIdentity();
	
	        // TODO - this probably doesn't need to be done every call, just when there's changes (other than original set up)
            lookFrom(position, target);
        
            if (cameraType == CameraType.Camera2d)
            {
                // Rotating by 180 degrees around the x-axis  is functionally the same as
                // reversing the direction-of vectors for the y and z axes, as 2d camera is 
                // essentially looking down the side of the y/z plane. By rotating 180 degrees
                // around x, we effectively flip the y-axis up and force the camera to use
                // world view frame coordinates.
                //
                // Remember, all local-view frame transformations are referenced from world
                // origin, and when a local frame is at position (0,0,0) and has zero rotation
                // around any axis, it's view frame orientation is the same as world view
                // frame coordinates.
            	
                GLWrapper.gl.glRotatef(180.0f, 1.0f, 0.0f, 0.0f);
            }
            modelView.loadFrom(GL11.GL_MODELVIEW_MATRIX);
            
            float[] modelview = modelView.data;
            axis.generateFromMatrix(modelview);
		}
	}
	
	public void setupNextFrame(double secondsPassed) {
		animate(secondsPassed);
		setupOpenGL();
	}
	
	public void setFovD(float fovd) {
		frustum.fovD = fovd;
	}
	
	float fovD() {
		return frustum.fovD;
	}
		
	/**
	 * Returns the same Line object on every call, overwritten each time, so callers must copy it
	 * before calling again. It reads the modelView captured by setupOpenGL, so that must have run
	 * first.
	 */
	public Line getRay(Point point) {
		
		float x = point.x;
		float y = point.y;
		float useWidth = ScreenMetrics.orientedWidth();
		float useHeight = ScreenMetrics.orientedHeight();
		float aspect = aspectRatio();
		float centered_x = x - useWidth/2.0f;
		// Flips screen y, which grows downward, to y-up and centres it. On a 480-high screen, y=0
		// gives 479-0-240 = 239, or a unit_y of about 0.996.
		float centered_y = useHeight - 1 - y - useHeight/2.0f;
		
		// normalize the values so they represent the relative position along the screen
		// between -1 and 1. (0 is center of the screen)
		float unit_x = centered_x / (useWidth / 2.0f);
		float unit_y = centered_y / (useHeight / 2.0f);

		// get the height of screen at the near
		float adjNearPlane = Math.max(1, nearPlane());
		float near_height = adjNearPlane * (float) Math.tan(frustum.fovR() / 2.0);
		
		float[] rayp = new float[]
		  {
			unit_x * near_height * aspect, 
			unit_y * near_height, 
			-adjNearPlane, 
			0
		  };	// y positive is up
		
		if (orientation == 1 || orientation == 2) {	// portrait
			rayp[0] = unit_x * near_height / aspect;
		}

		r.start.x = ray_start_point[0];
		r.start.y = ray_start_point[1];
		r.start.z = ray_start_point[2];
		r.end.x = rayp[0];
		r.end.y = rayp[1];
		r.end.z = rayp[2];
		
		// multiply the vectors by the inverted modelview
		rotM.data[0] = modelView.data[0]; rotM.data[1] = modelView.data[4]; rotM.data[2] = modelView.data[8];
		rotM.data[3] = modelView.data[1]; rotM.data[4] = modelView.data[5]; rotM.data[5] = modelView.data[9];
		rotM.data[6] = modelView.data[2]; rotM.data[7] = modelView.data[6]; rotM.data[8] = modelView.data[10];
		t.x = modelView.data[12];
		t.y = modelView.data[13];
		t.z = modelView.data[14];
		
		t = rotM.transformVertex3x3(t);
		
		mT.zero();
		mT.data[0] = rotM.data[0]; 
		mT.data[1] = rotM.data[1]; 
		mT.data[2] = rotM.data[2]; 
		mT.data[4] = rotM.data[3]; 
		mT.data[5] = rotM.data[4]; 
		mT.data[6] = rotM.data[5]; 
		mT.data[8] = rotM.data[6]; 
		mT.data[9] = rotM.data[7]; 
		mT.data[10] = rotM.data[8];
		mT.data[12] = -t.x; 
		mT.data[13] = -t.y; 
		mT.data[14] = -t.z;
		mT.data[15] = 1.0f;
		
		r.start.set(mT.transformVertex4x4(r.start));
		r.end.set(mT.rotateVertex4x4(r.end));
		
		// The end point is pushed out to twice the far-plane distance along the direction.
		r.end.multiply(farPlane(), cachedResultForGetRay);
		cachedResultForGetRay.multiply(2, cachedResultForGetRay);		
		r.start.add(cachedResultForGetRay, r.end);
		
		return r;
	}
	
	public void calculateFrustum() {		
		float[] P = projection.data;
		float[] M = modelView.data;
		
		frustum.calculate(P, M);
	}
	
	public boolean sphereInFrustum( Vertex origin, float radius ){
		return frustum.intersectsSphere( origin, radius );
	}
	
	/**
	 * Returns clip coordinates, not divided by w.
	 */
	Vertex projectCoordinate(Vertex v) {
		float[] P = projection.data;
		float[] M = modelView.data;
		float xx = v.x, yy = v.y, zz = v.z;
		// multiply *v by modelView matrix
		float x = M[0] * xx + M[4] * yy + M[8] * zz + M[12];
		float y = M[1] * xx + M[5] * yy + M[9] * zz + M[13];
		float z = M[2] * xx + M[6] * yy + M[10] * zz + M[14];
		float w = M[3] * xx + M[7] * yy + M[11] * zz + M[15];
		
		// multiply result by projection matrix
		float ox = P[0] * x + P[4] * y + P[8] * z + P[12] * w;
		float oy = P[1] * x + P[5] * y + P[9] * z + P[13] * w;
		float oz = P[2] * x + P[6] * y + P[10] * z + P[14] * w;
		
		Vertex r = Vertex.make();
		r.set(ox, oy, oz);		
		return r;
	}
	
	/**
	 * Vertex order is bottom-left, bottom-right, top-right, top-left. temp is a shared scratch
	 * vertex.
	 */
	public void cameraFacingQuad(CGPoint size, Vertex center, float rotation, Quad w) {
		float width = size.x;
		float height = size.y;
		Vertex right = axis.xAxis.multiply(width/2);
		Vertex up = axis.yAxis.multiply(height/2);
		
		// apply rotation to the right and up vector
		if (rotation != 0) {
			Matrix4x4 rotate = billboardRotationMatrix(rotation);
			right.set(rotate.rotateVertex4x4(right));
			up.set(rotate.rotateVertex4x4(up));
		}
	
		// calculate the bottom left, bottom right, top right, top left vertices of the quad 
		center.subtract(right, temp);
		temp.subtract(up, w.vertex[0]);	// bottom left
		center.add(right, temp);
		temp.subtract(up, w.vertex[1]);	// bottom right
		center.add(right, temp);
		temp.add(up, w.vertex[2]);	// top right
		center.subtract(right, temp);
		temp.add(up, w.vertex[3]);	// top left					
	}
	
	public Matrix4x4 billboardRotationMatrix(float rotation) {
		return axis.matrixFromZAxisRotation(rotation);
	}
	
	/**
	 * Calculates a camera facing quad like the function above, with the exception that this
	 * function reuses cached vectors to minimize memory allocations.
	 */
	public void cameraFacingQuad(Size size, Vertex center, float rotation, Quad w) {
		float width = size.width;
		float height = size.height;
		axis.getCachedVector(rotation, right, up); 	// right and up are reused
		right.multiply(width * 0.5f, right);
		up.multiply(height * 0.5f, up);
		
		// calculate the bottom left, bottom right, top right, top left vertices of the quad 
		center.subtract(right, temp);
		temp.subtract(up, w.vertex[0]);	// bottom left
		center.add(right, temp);
		temp.subtract(up, w.vertex[1]);	// bottom right
		center.add(right, temp);
		temp.add(up, w.vertex[2]);	// top right
		center.subtract(right, temp);
		temp.add(up, w.vertex[3]);	// top left		
	}

	/**
	 * The scratch vertices here are static and shared by every Camera. Vertex order is top-left,
	 * top-right, bottom-right, bottom-left, with v=1 on the top edge.
	 */
	void getCameraFacingQuad(float x, float y, float z, float width, float height, float[] modelview, float rotation, Quad w) {
		directionVectorRight.x = axis.xAxis.x * (width / 2);
		directionVectorRight.y = axis.xAxis.y * (width / 2);
		directionVectorRight.z = axis.xAxis.z * (width / 2);
		directionVectorUp.x = axis.yAxis.x * (height / 2);
		directionVectorUp.y = axis.yAxis.y * (height / 2);
		directionVectorUp.z = axis.yAxis.z * (height / 2);
		
		quadCenter.set(x, y, z);

		// apply rotation to the right and up vector
		if (rotation != 0) {
			// rotate the direction vectors by multiplying by a rotation matrix
			q1.create(forwardVector().x, forwardVector().y, forwardVector().z, rotation);
							
			Matrix4x4 rotate = q1.createMatrix();
			directionVectorRight.set(rotate.rotateVertex4x4(directionVectorRight));
			directionVectorUp.set(rotate.rotateVertex4x4(directionVectorUp));
		}
		
		// calculate the top left, top right, bottom right, bottom left vertices of the quad 
		w.vertex[0].x = quadCenter.x - directionVectorRight.x + directionVectorUp.x;
		w.vertex[0].y = quadCenter.y - directionVectorRight.y + directionVectorUp.y;
		w.vertex[0].z = quadCenter.z - directionVectorRight.z + directionVectorUp.z;	// top left
		w.vertex[1].x = quadCenter.x + directionVectorRight.x + directionVectorUp.x;
		w.vertex[1].y = quadCenter.y + directionVectorRight.y + directionVectorUp.y;
		w.vertex[1].z = quadCenter.z + directionVectorRight.z + directionVectorUp.z;	// top right
		w.vertex[2].x = quadCenter.x + directionVectorRight.x - directionVectorUp.x;
		w.vertex[2].y = quadCenter.y + directionVectorRight.y - directionVectorUp.y;
		w.vertex[2].z = quadCenter.z + directionVectorRight.z - directionVectorUp.z;	// bottom right
		w.vertex[3].x = quadCenter.x - directionVectorRight.x - directionVectorUp.x;
		w.vertex[3].y = quadCenter.y - directionVectorRight.y - directionVectorUp.y;
		w.vertex[3].z = quadCenter.z - directionVectorRight.z - directionVectorUp.z;	// bottom left
		w.u[0] = 0;
		w.v[0] = 1;
		w.u[1] = 1;
		w.v[1] = 1;
		w.u[2] = 1;
		w.v[2] = 0;
		w.u[3] = 0;
		w.v[3] = 0;
	}
	
	/**
	 * The viewport starts at 0,0. A failed projection is only logged, and the point is still
	 * returned.
	 */
	CGPoint screenCoordinatesForVertex(Vertex v) {
		int viewWidth = ScreenMetrics.orientedWidth();
		int viewHeight = ScreenMetrics.orientedHeight();
		
		float[] P = projection.data;
		float[] M = modelView.data;
		float[] outf = new float[3];		// glhProjectf writes an array of 3 floats
		
		{
			{
				Vertex verticesCentered = v;
				int[] viewport = new int[4];
				viewport[2] = viewWidth; viewport[3] = viewHeight; 
				
				if (Projection.glhProjectf(
						verticesCentered.x, verticesCentered.y, verticesCentered.z, M, P, viewport, outf) == 0) {
					Log.d("Storm8", "Camera::GetScreenCoordinates failed!");	// TODO - get rid of this LOG
				}
				
				// flip y to screen coordinates
				outf[1] = viewHeight - 1 - outf[1];
			}
		}

		CGPoint r = new CGPoint(outf[0], outf[1]);
		return r;
	}
	
	CGPoint getScreenCoordinates(Vertex v, float[] modelViewMatrix, float[] perspectiveMatrix, int[] viewPort) {
		float[] d = new float[3];
		Projection.glhProjectf(v.x, v.y, v.z, modelViewMatrix, perspectiveMatrix, viewPort, d);
		float viewWidth = ScreenMetrics.orientedWidth();
		float viewHeight = ScreenMetrics.orientedHeight();
		// The projected axes are swapped, each mirrored against the oriented size.
		CGPoint r = new CGPoint(viewWidth - 1 - d[1], viewHeight - 1 - d[0]);
		return r;
	}
	
	/**
	 * Orientation codes other than 1 to 4 leave the angle at 0.
	 */
	float targetAngleForCurrentOrientation() {
		float targetAngle = 0;
		switch (orientation) {
		case 1: 	// portrait
			targetAngle = 0;
			break;
		case 2:		// portrait upside down
			targetAngle = 180;
			break;
		case 3:
			targetAngle = 270;
			break;
		case 4:
			targetAngle = 90;
			break;
		}
		
		return targetAngle;
	}
	
	void setOrientation(int orient, double duration) {
		if (orientation != orient) {
			orientationAnimateStartTime = GameContext.instance().nowAsDouble();
			orientationAnimateDuration = duration;
			// nudge the start angle so a 180 degree turn between the two portrait orientations
			// animates in a defined direction
			if (orient == 1 && screenAngle == 180) {
				startAngle = 179;
			} else if (orient == 2 && screenAngle == 0) {
				startAngle = 0.1f;
			} else {
				startAngle = screenAngle;
			}
			orientation = orient;
		}
	}
	
	void setOrientation(int orient) {
		setOrientation(orient, 0.0);
	}
	
	/**
	 * Clamps the requested focus to the scroll bounds and stores it in animateToPosition with y
	 * forced to 0. Example: zoom 400, zoomMax 800 (zdiff 0.5), bounds x 0 width 20, modifiers 0,
	 * border 2 gives border 1. x is then limited to 4..16.
	 */
	public void setFocus(Vertex point, boolean fromTouch) {
		float x = point.x;
		float z = point.z;
		
		if (!edgeRestrictionDisabled) 
		{
			switch (cameraType)
			{
			case CameraIsometric:
				float zdiff = zoom / zoomMax;
				
				float linearZoomModifier = zoomFactor();
				float border = scrollBorder * (1 - zdiff + maxBoundsModifier * linearZoomModifier * 0.1f);

				// A touch drag uses the full border and snaps to the limit. Other moves ease 30%
				// toward it per call.
				if (fromTouch) {
					border = scrollBorder;
				}
				
				float move_x = x;
				float move_z = z;
				
				// NOTE - actual border is what we set plus half the distance between minX and maxX
				float modifiedMaxX = bounds.x + bounds.width + maxBoundsModifier * linearZoomModifier;
				float modifiedMaxZ = bounds.y + bounds.height + maxBoundsModifier * linearZoomModifier;
				float realWidth = modifiedMaxX - bounds.x;
				float realHeight = modifiedMaxZ - bounds.y;

	            float modifiedMinBorder = minBoundsModifier * 0.5f + (minBoundsModifier * linearZoomModifier * 0.5f);
	          
				float modifiedMinX = zdiff * realWidth / 2 - modifiedMinBorder - border + bounds.x;
				float modifiedMinZ = zdiff * realHeight / 2 - modifiedMinBorder - border + bounds.y;
	            
				if (x < modifiedMinX) {
					move_x = modifiedMinX;
				}
				 
				if (z < modifiedMinZ) {
					move_z = modifiedMinZ;
				}
	            
				if (x > modifiedMaxX - zdiff * modifiedMaxX / 2 + border) {
					move_x = modifiedMaxX - zdiff * modifiedMaxX / 2 + border;
				}
	            
				if (z > modifiedMaxZ - zdiff * modifiedMaxZ / 2 + border) {
					move_z = modifiedMaxZ - zdiff * modifiedMaxZ / 2 + border;
				}
				
				if (!fromTouch) {
					x += (move_x - x) * 0.3f;
					z += (move_z - z) * 0.3f;
				} else {
					x = move_x;
					z = move_z;
				}
				
				break;
			}
	    }

		animateToPosition.set(x, 0, z);
	}
	
	/**
	 * 0 at zoomMin and 1 at zoomMax. If the two are equal it returns 1 instead of dividing by
	 * zero.
	 */
	public float zoomFactor(){
		return (zoomMax - zoomMin) == 0 ? 1 : (zoom - zoomMin)/(zoomMax - zoomMin);
	}

	/**
	 * A zoomMax of 0 skips clamping. The upper limit uses the static zoomMaxModifier, which is
	 * shared by all cameras and reset to 1 by each constructor. The lower limit is checked last,
	 * so it wins if the two cross.
	 */
	void constrainZoom() {
		if (zoomMax != 0) {
			if (contentZoom > zoomMax * zoomMaxModifier) {
				contentZoom = zoomMax * zoomMaxModifier;
			}
			
			if (contentZoom < zoomMin) {
				contentZoom = zoomMin;
			}
		}
	}

	public void setZoomToTarget(CGPoint point, float newZoom) {
		float last_cZoom = contentZoom;
		contentZoom = newZoom;
		
		constrainZoom();

		animateToZoom = contentZoom;

		// Only zooming in (a smaller distance) pulls the focus toward the touched point. From 400
		// to 300 it moves 100*0.0095 = 0.95 units. old_focus aliases animateToPosition, which
		// setFocus then overwrites.
		if (newZoom < last_cZoom) {
			Vertex old_focus = animateToPosition;
			Vertex zoom_focus = DriveEngine.currentScene().worldPointFromScreenPoint(point);
	        
			// move the focus towards the zoom point
			zoom_focus.subtract(old_focus, move_vector);
			move_vector.setLength((last_cZoom - contentZoom) * 0.0095f);

			setFocus(Vertex.make(old_focus.x + move_vector.x, 0, old_focus.z + move_vector.z), DriveEngine.currentScene().touchInProgress);
		}
	}
	
	/**
	 * Raises only animateToZoom. The current zoom then eases up over later frames.
	 */
	void setZoomMinByRatio(float ratio) {
		if (ratio > 0 && ScreenMetrics.largestDimension > 0) {
			zoomMin = ScreenMetrics.largestDimension * ratio / ScreenMetrics.screenSizeRatio();
			
			if (animateToZoom < zoomMin) {
				animateToZoom = zoomMin;
			}
		}
	}
	
	public void setZoom(float value)
	{
		zoom = value;
	}
	
	public void setAnimateToZoom(float value)
	{
		animateToZoom = value;
	}
	
	public void setFarPlaneModifier(float modifier) {
		farPlaneModifier = modifier;
	}
	
	void setZoomDiff(CGPoint point, float diff) {
		setZoomToTarget(point, contentZoom * diff);
	}

	/**
	 * Blends from 1.744186 in portrait (0, 180) to 1 in landscape (90, 270). At 45° the result is
	 * about 1.372. The local constant shadows the field of the same name.
	 */
	float zoomMultiplier(){
		// TODO - is there a constant for this (varies by screen resolution presumably)
		final float kPortraitAdjust = 1.744186f;
		
		float multiplier = 1;
		// TODO - may want to calculate way of converting (blend) between one orientation and another (at 45, 135, 225 and 315 degrees	
		if (screenAngle >= 0 && screenAngle < 90) {
			// going from portrait to landscape
			multiplier = kPortraitAdjust + (1 - kPortraitAdjust) * screenAngle / 90.0f;
			
		} else if (screenAngle >= 90 && screenAngle < 180) {
			// going from landscape to portrait
			multiplier = 1 + (kPortraitAdjust - 1) * (screenAngle - 90) / 90.0f;
			
		} else if (screenAngle >= 180 && screenAngle < 270) {
			// going from portrait to landscape
			multiplier = kPortraitAdjust + (1 - kPortraitAdjust) * (screenAngle - 180) / 90.0f;
		} else if (screenAngle >= 270 ) {
			// going from landscape to portrait
			multiplier = 1 + (kPortraitAdjust - 1) * (screenAngle - 270) / 90.0f;
		}
		
		
		if (RootAppBase.DRAGON_STORY()){
			// DragonStory does not use the multiplier.
			multiplier = 1;
		}
		
		return multiplier;
	}

	void setMaxBoundsModifier(float leftModifier) {
		maxBoundsModifier = leftModifier;
	}
	
	public void setMinBoundsModifier(float leftModifier) {
		minBoundsModifier = leftModifier;
	}
	
	/**
	 * Set target and update axis vectors if necessary.
	 */
	public void setTarget(Vertex target) {
		// This is a reference comparison, so the cached axis vector refreshes only when a
		// different object is passed. The float overload never refreshes it.
		if (this.target != target) {
			axis.refreshCachedVector();
		}
		this.target.set(target);
	}
	
	/**
	 * Set target.
	 */
	public void setTarget(float targetX, float targetY, float targetZ) {
		this.target.set(targetX, targetY, targetZ);
	}

	public void setPosition(Vertex position) {
		this.position.set(position);
	}
	
	public void setPosition(float x, float y, float z) {
		this.position.set(x, y, z);
	}
	
	public void setAnimateToPosition(Vertex animateToPosition) {
		this.animateToPosition.set(animateToPosition);
	}
	
	public void setAnimateToPosition(float x, float y, float z) {
		this.animateToPosition.set(x, y, z);
	}

}
