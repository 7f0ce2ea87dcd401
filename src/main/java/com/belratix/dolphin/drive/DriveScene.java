/*
 * Holds the named scene layers and draws them each frame. The main layer is the default target for
 * camera, zoom, scroll and picking calls, which are simply forwarded to it. Layers are created on
 * demand by name and kept in a map that most methods lock while walking or changing it. A frame
 * runs setupNextFrame, which sorts each layer's billboards and advances its camera, and then
 * drawFrame, which resets GL state, optionally paints a two-color background gradient and draws
 * the visible layers in ascending scenePriority. Orientation changes go to every layer and to a
 * separate gradient camera.
 */
package com.belratix.dolphin.drive;

import com.belratix.app.model.GameContext;
import com.belratix.base.view.ImageUtil;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Size;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class DriveScene {
    public static final String MAIN_SCENE_LAYER_NAME = "main";
    public static final int MAIN_SCENE_LAYER_PRIORITY = 10;

    private static DriveScene sceneInstance = null;

    /**
     * Creates the shared scene on the first call; DriveEngine's static currentScene field calls
     * this when that class loads.
     */
    public static DriveScene instance() {
        if (sceneInstance == null) {
            sceneInstance = new DriveScene();
        }
        return sceneInstance;
    }

    // boolean to tell if need to turn on the debug border
    public boolean drawBorder = false;
    // boolean to tell if the user is touching the screen
    public boolean touchInProgress = false;

    // two rgba color values
    private Color topGradientColor = new Color(0, 0, 0, 255);
    private Color bottomGradientColor = new Color(0, 0, 0, 255);
    /**
     * Separate camera for the background quad; it receives the same orientation changes as the
     * layers.
     */
    private Camera gradientCamera;
    public SceneLayer mainLayer;
    /**
     * setInnerCorner writes the main layer's innerCorner, not this field.
     */
    public Size innerCorner;

    public Vertex cameraPosition() {
        return camera().position;
    }

    private HashMap<String, SceneLayer> stringToLayer;
    private double currentFrameStartTime;
    private boolean drawGradient;
    private int frameCount;

    // 4 vertices * 9 floats (position, uv, rgba)
    private static final FloatBuffer bgVertexBuffer = ByteBuffer
            .allocateDirect(144)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
    private static final float[] bgVertices = new float[36];

    /**
     * Sorts layers by ascending scenePriority, so lower priorities are drawn first and higher ones
     * are drawn over them; a layer with priority 5 is drawn before main at 10.
     */
    public static final Comparator<SceneLayer> sceneLayerComparator = new Comparator<SceneLayer>()
    {
        @Override
        public     int compare(SceneLayer obj1, SceneLayer obj2) {
            return obj1.scenePriority - obj2.scenePriority;
        }
    };

    /**
     * Order matters here. The map must exist before constructMainLayer registers the main layer
     * through layerFromName, and the main camera's orientation must be set before it is copied to
     * the gradient camera.
     */
    public DriveScene() {
        drawGradient = true;
        topGradientColor.set(0, 0, 0, 255);
        bottomGradientColor.set(0, 0, 0, 255);
        constructGradientCamera();

        stringToLayer = new HashMap<String, SceneLayer>();
        constructMainLayer();

        // phone idiom: portrait, otherwise landscape right
        if (UI.UI_USER_INTERFACE_IDIOM() == 0) {
            camera().orientation = 1;
        } else {
            camera().orientation = 3;
        }

        gradientCamera.orientation = mainLayer.camera.orientation;
    }

    public void constructMainLayer() {
        mainLayer = layerFromName(MAIN_SCENE_LAYER_NAME);
        mainLayer.camera.setFovD(1.0f);
        mainLayer.camera.setPosition(Vertex.make(40, 50, 40));
        mainLayer.camera.setTarget(Vertex.make(0, 0, 0));
        mainLayer.camera.screenAngle = 0;
        // Zoom limits scale with the largest surface dimension: for 1280 this gives a minimum of
        // 480 and a starting zoom of 537.6, while the maximum stays fixed at 800.
        mainLayer.camera.zoomMin = GLWrapper.largestDimension() * 0.375f;
        mainLayer.camera.zoom = GLWrapper.largestDimension() * 0.42f;
        mainLayer.camera.zoomMax = 800;
        mainLayer.camera.setScrollBorder(2.0f);
        mainLayer.scenePriority = MAIN_SCENE_LAYER_PRIORITY;
    }

    public void constructGradientCamera() {
        gradientCamera = new Camera();
        gradientCamera.cameraType = Camera.CameraType.Camera3d;
        gradientCamera.setPosition(0.0f, 0.0f, 0.0f);
        gradientCamera.setTarget(0.0f, 1.0f, 0.0f);
        gradientCamera.setNearPlane(1.0f);
        gradientCamera.setFarPlane(1000.0f);
    }

    /**
     * Returns the layer registered under the name, creating and registering an empty one on first
     * use; a null name returns null and registers nothing. The check and the insert happen under
     * one lock, so two threads asking for the same new name get the same layer.
     */
    public SceneLayer layerFromName(String layerName) {
        SceneLayer layer = null;
        if (layerName == null) {
            layer = null;
        } else {
            synchronized (stringToLayer) {
                if (stringToLayer.containsKey(layerName) == false) {
                    layer = new SceneLayer();
                    stringToLayer.put(layerName, layer);
                } else {
                    layer = stringToLayer.get(layerName);
                }
            }
        }
        return layer;
    }

    public TextureModelGroupManager textureModelGroupManager() {
        return mainLayer.textureModelGroupManager;
    }

    public Camera camera() {
        return mainLayer.camera;
    }

    public CGPoint screenCoordinatesForVertex(Vertex p) {
        return mainLayer.screenCoordinatesForVertex(p);
    }

    public Vertex worldPointFromScreenPoint(CGPoint p) {
        return mainLayer.worldPointFromScreenPoint(p);
    }

    public Vertex worldPointFromScreenPoint(CGPoint p, int i, int j, float k) {
        return mainLayer.worldPointFromScreenPoint(p, i, j, k);
    }

    // allow us to dirty sorts incase of all updates
    public void dirtyBillboardSort() {
        for (SceneLayer sceneLayer : stringToLayer.values()) {
            sceneLayer.dirtyBillboardSort();
        }
    }

    // allow us to undo sorts incase of all updates
    public void cleanBillboardSort() {
        // Clears the flag on every layer directly, without sorting.
        for (SceneLayer sceneLayer : stringToLayer.values()) {
            sceneLayer.isBillboardSortDirty = false;
        }
    }

    public void focusCameraOnPoint(Vertex point) {
        mainLayer.focusCameraOnPoint(point);
    }

    public void focusCameraOnPoint(Vertex point, float time) {
        mainLayer.focusCameraOnPoint(point, time);
    }

    public void scrollFromScreenPoint(CGPoint startScreenPoint,
            CGPoint endScreenPoint) {
        mainLayer.scrollFromScreenPoint(startScreenPoint, endScreenPoint);
    }

    /**
     * Every layer's camera and the gradient camera get the same orientation and transition time,
     * so the background turns with the scene.
     */
    public void setOrientation(int pOrientation, double time) {
        for (SceneLayer sceneLayer : stringToLayer.values()) {
            sceneLayer.setOrientation(pOrientation, time);
        }
        gradientCamera.setOrientation(pOrientation, time);
    }

    public void zoom(float v, CGPoint screenPoint) {
        mainLayer.zoom(v, screenPoint);
    }

    public void zoomToTarget(float v, CGPoint screenPoint) {
        mainLayer.zoomToTarget(v, screenPoint);
    }

    public void setZoomMinByRatio(float r) {
        mainLayer.setZoomMinByRatio(r);
    }

    public void setZoomMaxModifier(float r) {
        mainLayer.setZoomMaxModifier(r);
    }

    public void updateZoom() {
        mainLayer.updateZoom();
    }

    public void setInnerCorner(Size s) {
        mainLayer.innerCorner = s;
    }

    // this will allow a screen to set drawBorder to what is desired.
    public void setDrawBorder(boolean val) {
        mainLayer.drawBorder = val;
    }

    /**
     * Runs before drawFrame each frame. Each layer is locked while its billboards are sorted and
     * its camera is advanced by the elapsed seconds.
     */
    public void setupNextFrame( double secondsPassed ) {
        synchronized (stringToLayer) {
            for (SceneLayer sceneLayer : stringToLayer.values()) {
                synchronized (sceneLayer) {
                    sceneLayer.sortBillboards();
                    sceneLayer.camera.setupNextFrame( secondsPassed );
                }
            }
        }
    }

    /**
     * Copies the layers under the map lock, then sorts and draws the copy outside it, so the lock
     * is not held during GL drawing.
     */
    public void drawLayers( double secondsPassed ) {
        ArrayList<SceneLayer> layerVector = new ArrayList<SceneLayer>();
        synchronized (stringToLayer) {
            layerVector.addAll( stringToLayer.values() );
        }

        Collections.sort( layerVector, sceneLayerComparator );

        for (int i = 0; i < layerVector.size(); i++ ) {
            SceneLayer sceneLayer = layerVector.get( i );
            if ( false == sceneLayer.hidden ) {
                sceneLayer.setupNextFrame( secondsPassed );
    
                // An exception in one layer is printed and skipped so later layers still draw. The
                // layer's drawFrame receives the frame start time set in drawFrame, not the
                // elapsed seconds.
                try {
    	            sceneLayer.drawFrame( currentFrameStartTime );
                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void drawFrame( double secondsPassed ) {
        ++frameCount;
        // Stored once per frame so every layer drawn in this frame sees the same start time.
        currentFrameStartTime = GameContext.instance().nowAsDouble();

        // this sets gl states such that when DriveScene is drawn initially
        // all states are known and so when it goes down it turns off any states
        // it
        // sets.
        initRenderState();
        
        // turn on the gradient planes
        if(drawGradient) {
            drawBackgroundGradient();
        }   

        drawLayers( secondsPassed );        
    }

    public void setTopGradientColor(int r, int g, int b, int a) {
        topGradientColor.set(r, g, b, a);
    }

    public void setBottomGradientColor(int r, int g, int b, int a) {
        bottomGradientColor.set(r, g, b, a);
    }

    //if low in memory, free up textures cautiously
    public void onLowMemory(){
        TextureManager.instance.garbageCollect();
        ImageUtil.instance().releaseImages();
    }
    
    private static final Quad q = new Quad();
    int[] index = { 0, 1, 3, 2 };

    /**
     * Paints a full-screen quad with the top color along its top edge and the bottom color along
     * its bottom edge. Depth test, depth writes and texturing are off, so the quad draws as plain
     * colored fill and leaves the depth buffer to the layers drawn after it. Those states are
     * switched back on at the end, matching initRenderState.
     */
    private void drawBackgroundGradient() {
        GLWrapper.gl.glClearColor(topGradientColor.r / 255.0f,
                topGradientColor.g / 255.0f, topGradientColor.b / 255.0f,
                topGradientColor.a / 255.0f);
        
        GLWrapper.gl.glDisable(GL10.GL_DEPTH_TEST);
        GLWrapper.gl.glDepthMask(false);
        GLWrapper.gl.glDisable(GL10.GL_TEXTURE_2D);
        
        // Each screen corner is projected into world space so the quad covers the whole oriented
        // screen: vertex 0 at (0,0), 1 at (width,0), 2 at (width,height) and 3 at (0,height).
        q.vertex[0] = worldPointFromScreenPoint(new CGPoint(0, 0), 0, 0, 0);
        q.vertex[1] = worldPointFromScreenPoint(new CGPoint(ScreenMetrics.orientedWidth(), 0), 0, 0, 0);
        q.vertex[2] = worldPointFromScreenPoint(new CGPoint(ScreenMetrics.orientedWidth(), ScreenMetrics.orientedHeight()), 0, 0, 0);
        q.vertex[3] = worldPointFromScreenPoint(new CGPoint(0, ScreenMetrics.orientedHeight()), 0, 0, 0);
        
        Color c;
        
        int vpos = 0;
        // Emits the corners in index order 0, 1, 3, 2, that is (0,0), (width,0), (0,height),
        // (width,height), each as 9 floats: position, uv and color. Indices 0 and 1 form the top
        // pair.
        for (int j, n = 0; n < 4; ++n) {
            j = index[n];            
            bgVertices[vpos++] = q.vertex[j].x;
            bgVertices[vpos++] = q.vertex[j].y;
            bgVertices[vpos++] = q.vertex[j].z;
            bgVertices[vpos++] = q.u[j];
            bgVertices[vpos++] = q.v[j];
            if (j < 2) { // top vertices
                c = topGradientColor;
            } else {
                c = bottomGradientColor;
            }
            // Colors are stored as integers from 0 to 255 and scaled to GL's 0 to 1 range; for
            // example, 128 becomes about 0.502.
            bgVertices[vpos++] = (float)c.r / 255.f;
            bgVertices[vpos++] = (float)c.g / 255.f;
            bgVertices[vpos++] = (float)c.b / 255.f;
            bgVertices[vpos++] = (float)c.a / 255.f;               
        }
        
        // Rewinds before and after filling, so the draw call reads from the first float.
        bgVertexBuffer.position(0);
        bgVertexBuffer.put(bgVertices).position(0);
        GLWrapper.glDrawArraysWithVertexArray(bgVertexBuffer,
                5, 0, 4);
        
        GLWrapper.gl.glEnable(GL10.GL_TEXTURE_2D);
        GLWrapper.gl.glEnable(GL10.GL_DEPTH_TEST);
        GLWrapper.gl.glDepthMask(true);
    }

    /**
     * Puts GL into a known baseline each frame: depth test and writes on, texturing on, standard
     * alpha blending, no culling, smooth shading and white vertex color, then clears both color
     * and depth.
     */
    private void initRenderState() {
        GLWrapper.gl.glEnable(GL10.GL_DEPTH_TEST);
        GLWrapper.gl.glDepthMask(true);
        GLWrapper.gl.glEnable(GL10.GL_TEXTURE_2D);
        GLWrapper.gl.glEnable(GL10.GL_BLEND);
        GLWrapper.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        
        GLWrapper.gl.glDisable(GL10.GL_CULL_FACE);
        
        GLWrapper.gl.glShadeModel(GL10.GL_SMOOTH);
        GLWrapper.gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        
        GLWrapper.ResetClearColor();
        
        GLWrapper.gl
            .glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
    }
    
    public void releaseResource()
    {
    }
    
    private boolean sceneDirty;
    public void dirtyScene()
    {
        sceneDirty = true;
    }
    
    public boolean isSceneDirty()
    {
        return sceneDirty;
    }
    
    public void hideLayers()
    {
        // Hides every layer except the main one; showLayers below unhides all of them, the main
        // layer included.
        synchronized (stringToLayer) {
            for (SceneLayer sceneLayer : stringToLayer.values()) {
                if ( sceneLayer != mainLayer ) {
                    sceneLayer.hidden = true;
                }
            }
        }
    }
    public void showLayers()
    {
        synchronized (stringToLayer) {
            for (SceneLayer sceneLayer : stringToLayer.values()) {
                sceneLayer.hidden = false;
            }
        }
    }
}
