/*
 * Hosts the game's OpenGL surface, paces frames to a target rate and forwards touch events to an
 * input handler. The view and its DemoRenderer share the paused and hasDrawn flags. pauseRendering
 * and resumeRendering only toggle whether the scene is stepped and drawn, while stopRendering and
 * startRendering also pause or resume the GL thread, and stopRendering releases scene and texture
 * resources. Each frame sleeps until frameCycle milliseconds after the previous one, measures the
 * actual rate, resets GL state, then steps and draws DriveEngine.currentScene. The renderer starts
 * paused, so the scene is not drawn until resumeRendering or startRendering is called.
 */
package com.belratix.casual.views;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.belratix.base.RootAppBase;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.InputHandlerBase;
import com.belratix.dolphin.drive.TextureManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GLView extends GLSurfaceView {
	private InputHandlerBase inputHandler;
	private DemoRenderer mRenderer;
	/**
	 * Target frames per second; setFrameRate turns it into a period of 1000 / 30 = 33 ms.
	 */
	public static final float NORMAL_FRAME_RATE = 30.0f;

	public int orientation;

	public GLView(Context context, InputHandlerBase inputHandlerBase) {
	    super(context);
		inputHandler = inputHandlerBase;
        mRenderer = new DemoRenderer();
        setRenderer(mRenderer);
        mRenderer.setParent(this);
        mRenderer.setFrameRate(NORMAL_FRAME_RATE);
	}
	
	public boolean isPaused() {
		return mRenderer.paused;
	}

	public boolean hasDrawn() {
		return mRenderer.hasDrawn;
	}

	public InputHandlerBase getInputHandler() {
		return inputHandler;
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	int action = event.getAction();

    	// Masking strips the pointer-index bits, so the pointer-down and pointer-up cases match
    	// for any pointer.
    	switch (action & MotionEvent.ACTION_MASK) {
	    case MotionEvent.ACTION_DOWN: {
            	inputHandler.touchesBegan(event);
            	break;
            }

	    case MotionEvent.ACTION_MOVE: {
            	inputHandler.touchesMoved(event);
            	break;
            }

            case MotionEvent.ACTION_UP:
	    {
            	inputHandler.touchesEnded(event);
            	break;
            }
		
	    case MotionEvent.ACTION_POINTER_DOWN: {
            	inputHandler.multiTouchBegan(event);
            	break;
            }

	    // A secondary pointer going up is ignored
	    case MotionEvent.ACTION_POINTER_UP:
	    {
            	break;
            }

	    // Every other masked action, including ACTION_CANCEL and ACTION_OUTSIDE, is reported as a
	    // cancel.
	    default: {
            	inputHandler.touchesCancelled(event);
            }
    	}

        // Consumes every event so that the view keeps receiving the rest of the gesture.
        return true;
    }
    
    public void setViewSize(int width, int height) {
    	mRenderer.setViewSize(width, height);
    }
    
    public void releaseResource() {
        DriveEngine.currentScene.releaseResource();
    	TextureManager.instance.releaseResource();    	
    }
    
    /**
     * Also returns true before the first onSurfaceCreated, while no GL thread has been recorded.
     */
    public boolean isCurrentGLThread() {
    	return (mRenderer.glThread==null) || (Thread.currentThread() == mRenderer.glThread);
    }
    
    public void setFrameRate(float frameRate) {
    	mRenderer.setFrameRate(frameRate);
    }
    
    public float getCurrentFrameRate() {
    	return mRenderer.currentFrameRate;
    }
    
    /**
     * Clearing hasDrawn lets callers use hasDrawn() to wait for the first frame drawn after
     * resuming.
     */
    public void pauseRendering() {
    	mRenderer.paused = true;
    	mRenderer.hasDrawn = false;
    }
    
    public void resumeRendering() {
    	mRenderer.paused = false;
    }
    
    /**
     * onPause stops the GL thread first; the scene and textures are then released on the caller's
     * thread.
     */
    public void stopRendering() {
        onPause(); 
        mRenderer.paused = true;
        mRenderer.hasDrawn = false;
        releaseResource();
    }
    
    public void startRendering() {
        onResume();
        mRenderer.paused = false;
    }
    
    class DemoRenderer implements GLSurfaceView.Renderer {
    	boolean paused = true;
    	boolean hasDrawn = false;

    	
    	final int farmSize = 20;
    	FloatBuffer verticesBuffer; 
    	FloatBuffer texCoordsBuffer;
    	
    	// The view that owns this renderer
    	GLView parent = null;
    	
    	/**
    	 * Milliseconds between frame starts; at 0 onDrawFrame never sleeps.
    	 */
    	long frameCycle = 0;
    	private long lastRenderTime = 0;
    	float currentFrameRate;
    	
    	public void setParent(GLView view) {
    		parent = view;
    	}
    	
    	public void setViewSize(int width, int height) {
    		com.belratix.dolphin.drive.GLWrapper.setViewSize(width, height);
    	}

    	public void handleTouches() {
    	}
    	
    	public void setFrameRate(float frameRate) {
    		// The result is truncated: 30 fps gives 33 ms, not 33.33.
    		frameCycle = (long)(1000.0f / frameRate);
    	}
    	
    	// Frame-rate report tracking
    	private final static long REPORT_CYCLE = 60000;  //report time of 1 minute
    	private long frames = 0;
    	private long reportTime = 0;
        
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        	// Recorded on every surface creation and compared against in isCurrentGLThread.
        	glThread = Thread.currentThread();  //should run always on the same thread!
        	
        	if (RootAppBase.FARM_STORY()) {
                // Initializes the bkg in the farm.
                DriveEngine.currentScene.mainLayer.setCustomExteriorBackground("grassloop.s8i");
        	}
        	
        	// Initialize what we know needs to be set up manually (just like the above line)
        	com.belratix.dolphin.drive.GLWrapper.initGLState((GL11)gl);
        	
        	initQuadDraw();
        	
        	gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        	gl.glShadeModel(GL10.GL_FLAT);

        	frames = 0;
        	reportTime = 0;
        }

        public void onSurfaceChanged(GL10 gl, int w, int h) {
             gl.glViewport(0, 0, w, h);
        }     
        
        public void initQuadDraw()
    	{
    		// Direct buffers in native byte order, as the GL pointer calls require: 4 vertices of
    		// 3 floats of 4 bytes is 48 bytes, and 4 texture pairs is 32 bytes.
    		ByteBuffer vbb = ByteBuffer.allocateDirect( 4 * 4 * 3 ); 
    		vbb.order(ByteOrder.nativeOrder());
    		verticesBuffer = vbb.asFloatBuffer(); 
    		verticesBuffer.position(0);

    		ByteBuffer tbb = ByteBuffer.allocateDirect( 4 * 4 * 2 ); 
    		tbb.order(ByteOrder.nativeOrder());
    		texCoordsBuffer = tbb.asFloatBuffer(); 
    		texCoordsBuffer.position(0);
    	}
        
        /**
         * Draws a quad lying in the plane y = y1 as a four-vertex triangle strip. Texture
         * coordinates run from 0 to tiles_x and tiles_y, so values above 1 repeat the texture only
         * if the bound texture uses repeat wrapping.
         */
        public void drawQuad(GL10 gl, float x1, float y1, float z1, float x2, float y2, float z2, float tiles_x, float tiles_y)
    	{
    		float vertices[] = 
    			{
    				x1,	y1,	z2,	//0
    				x2,	y1,	z2,	//1
    				x1,	y1,	z1,	//2
    				x2,	y1,	z1	//3
    			};
    			
    		// The buffer position is reset before the put, and again after it, so GL reads the
    		// data from the first element.
    		verticesBuffer.position(0);
    		verticesBuffer.put( vertices );
    		verticesBuffer.position(0);
    			
    		float texCoords[] = 
    			{
    				0,		0,	//0
    				tiles_x,0,	//1
    				0,		tiles_y,	//2
    				tiles_x,tiles_y	//3
    			};
    			
    		texCoordsBuffer.position(0);
    		texCoordsBuffer.put( texCoords );
    		texCoordsBuffer.position(0);
    		
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, verticesBuffer);
			gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, texCoordsBuffer);

			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    	}
        
        public void onDrawFrame(GL10 gl) {
	    			{
	    				// Sleep until the next frame is due
	    				long nextFrameTime = lastRenderTime + frameCycle;
	    				// Example: lastRenderTime 1000, frameCycle 33 and now 1020 give a 13 ms
	    				// sleep; on the first frame lastRenderTime is 0, so the wait is negative
	    				// and no sleep happens.
	    				long waitTime = nextFrameTime - System.currentTimeMillis();
	    				if (waitTime > 0) {
	    					try {
								Thread.sleep(waitTime);
							} catch (InterruptedException e) {							
							}
	    				}
	    			}
	    			
	    			// Get the realtime frames per second
	    			long nowTime = System.currentTimeMillis();
	    			long timeCycle = nowTime - lastRenderTime;
	    			// The guard skips the update when two frames fall in the same millisecond,
	    			// which would otherwise divide by zero.
	    			if (timeCycle > 0) {
	    				currentFrameRate = (1000.0f / (float)timeCycle);
	    			}
	    			lastRenderTime = nowTime;
    			
    			gl.glEnable(GL10.GL_DEPTH_TEST);
    			gl.glDepthMask( true );
    			gl.glClear( GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT );
    			
    			gl.glColor4f( 1, 1, 1, 1 );
    			gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
    			gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
    			gl.glDisableClientState( GL10.GL_COLOR_ARRAY );
    			gl.glDisableClientState( GL10.GL_NORMAL_ARRAY );
    			
    			gl.glDisable( GL10.GL_BLEND );
    			gl.glDisable( GL10.GL_LIGHTING );	
    			gl.glDisable( GL10.GL_CULL_FACE );
    			gl.glDisable( GL10.GL_DEPTH_TEST );
    			gl.glDepthMask( true );
    			
    			gl.glEnable( GL10.GL_TEXTURE_2D );
    			gl.glDisable( GL10.GL_FOG );
    			gl.glColor4f( 0.5f, 0.1f, 0.5f, 1.0f );
    			gl.glDisable( GL10.GL_TEXTURE_2D );
    			gl.glEnable( GL10.GL_TEXTURE_2D );
    			// The scene is drawn with 2D texturing on, standard alpha blending, white color
    			// and depth testing off; depth testing is turned back on after drawing.
    			gl.glEnable( GL10.GL_BLEND );
    			gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );
    			gl.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f );

    			// Scene time always advances by a fixed 1/30 s per frame, whatever the measured
    			// rate or the value set through setFrameRate.
    			float timePassedInSeconds = 1.0f / 30.f;

    			if (!paused) {
    				// Set up the next frame of time
    				DriveEngine.currentScene.setupNextFrame(timePassedInSeconds); 
    				// Drawing exceptions are printed and the frame skipped so the GL thread keeps
    				// running; setupNextFrame is outside the try, so its exceptions propagate.
    				try {
    					DriveEngine.currentScene.drawFrame(timePassedInSeconds);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    				// Re-reads paused, which another thread may have set while the frame was being
    				// drawn.
    				hasDrawn = !paused;
    			}

    			gl.glDepthMask(true);
    			gl.glEnable(GL10.GL_DEPTH_TEST);
        }
        
        Thread glThread = null;
    }
}
