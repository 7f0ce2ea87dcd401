/*
 * Runs the per-frame render loop as a GLSurfaceView renderer held in one static instance. When a
 * surface is created it records the GL thread and sets up GL state and textures. Each draw call
 * measures the seconds elapsed on the wall clock, passes them to the shared scene's setupNextFrame
 * and then drawFrame, and keeps a rolling frame-rate average. It can also read the current
 * framebuffer back into a Bitmap for screenshots; that read goes through the GLWrapper GL handle
 * prepared by initGLState.
 */
package com.belratix.dolphin.drive;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.belratix.app.model.GameContext;
import com.belratix.base.RootAppBase;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class DriveEngine implements GLSurfaceView.Renderer {
    public static DriveEngine instance = new DriveEngine();
    public static DriveScene currentScene = DriveScene.instance();
    private static int lastException = 0;

    // the thread the GL surface was created on
    public Thread glThread = null;

    /**
     * Stays 0 until the first five timed frames have been averaged, then is replaced once every
     * five frames.
     */
    public float currentFrameRate = 0;
    private float instantFpsSum = 0;
    private int fpsDataPointsCount = 0;
    private static final int kNumFpsDataPoints = 5;
    /**
     * Starts at construction time, so the first frame's elapsed time covers everything since this
     * object was built.
     */
    private long lastRenderTime = System.currentTimeMillis();

    private DriveEngine() {
        super();
    }

    public static DriveEngine instance() {
        return instance;
    }

    public static DriveScene currentScene() {
        return currentScene;
    }

    public void setViewSize(int surfaceWidth, int surfaceHeight) {
        GLWrapper.setViewSize(surfaceWidth, surfaceHeight);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // remember the currently executing thread as the GL thread;
        // done on every surface creation.
        glThread = Thread.currentThread();
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        // GL state and textures are rebuilt on every surface creation, because a new surface can
        // arrive with a fresh GL context that no longer holds the old ones.
        GLWrapper.initGLState((GL11) gl);
        TextureManager.instance.init();

        if (RootAppBase.FARM_STORY()) {
            currentScene.mainLayer.setCustomExteriorBackground(
                    "grassloop.s8i");
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
    }

    /**
     * Returns the seconds since the previous call. Every fifth frame with a positive duration, it
     * replaces currentFrameRate with the mean of the five instantaneous rates: cycles of 16, 16,
     * 20, 20 and 25 ms give 62.5+62.5+50+50+40 = 265, so 53 fps. A zero or negative cycle adds no
     * sample but still returns its time of 0 or less.
     */
    private float getTimePassed() {
        long time = System.currentTimeMillis();
        long cycle = time - lastRenderTime;
        float timePassed = cycle / 1000.0f;

        if (cycle > 0) {
            // fps = 1000 millisecond / (frame cycle time in millisecond)
            instantFpsSum += 1000.0f / cycle;
            ++fpsDataPointsCount;
            if (fpsDataPointsCount >= kNumFpsDataPoints) {
                currentFrameRate = instantFpsSum / fpsDataPointsCount;
                instantFpsSum = 0;
                fpsDataPointsCount = 0;
            }

        }

        lastRenderTime = time;
        return timePassed;
    }

    public void onDrawFrame(GL10 gl) {
        // Any exception from the scene is swallowed so the render thread keeps running. A stack
        // trace is printed only when the exception comes less than 5 units of GameContext time
        // after the previous one, and the timestamp is updated either way.
        try {
            float timePassed = this.getTimePassed();
            currentScene.setupNextFrame(timePassed);
            currentScene.drawFrame(timePassed);
        } catch (Exception e) {
            if (GameContext.instance().now() - lastException < 5) {
                // print stack trace if it is a burst.
                e.printStackTrace();
            }
            lastException = GameContext.instance().now();
        }
    }

    public static Bitmap takeScreenShotGivenOrientation(int orientation) {
        float screenShotScale = 1.0f;

        int zwidth = (int) (ScreenMetrics.nativeWidth * screenShotScale);
        int zheight = (int) (ScreenMetrics.nativeHeight * screenShotScale);

        // wrong screen size. return empty.
        if (zwidth * zheight == 0)
            return null;

        int[] buf = null;
        int[] bot = null;
        try {
            // Two full-screen buffers: the first receives the raw pixels read from GL, the second
            // the flipped and channel-swapped result handed to Bitmap.
            buf = new int[zwidth * zheight];
            bot = new int[zwidth * zheight];
        } catch (OutOfMemoryError e) // if exceed heap limit.
        {
            Log.e("Storm8",
                    "OutOfMemoryError in DriveEngine.takeScreenShotGivenOrientation while creating buffers for screenshot.");
            return null;
        }
        IntBuffer ib = IntBuffer.wrap(buf);

        GLWrapper.gl.glReadPixels(0, 0, zwidth, zheight, GL10.GL_RGBA,
                GL10.GL_UNSIGNED_BYTE, ib);

        // The bitmap returned from glReadPixels is bottom->top / left->right
        // Bitmap.createBitmap wants top->bottom / left->right
        // (red and blue channels are swapped as well)

        for (int i = 0, k = 0; i < zheight; i++, k++) {
            for (int j = 0; j < zwidth; j++) {
                // Swaps the lowest byte with the third byte and keeps the bytes under mask
                // 0xff00ff00; for example 0x80FF2010 becomes 0x801020FF, with alpha 0x80 and green
                // 0x20 unchanged.
                int pix = buf[i * zwidth + j];
                int pb = (pix >> 16) & 0xff;
                int pr = (pix << 16) & 0xff0000;
                int pix1 = (pix & 0xff00ff00) | pr | pb;
                // k always equals i, so row i is written to row zheight - i - 1; with a height of
                // 480, the first row read lands in bitmap row 479.
                bot[(zheight - k - 1) * zwidth + j] = pix1;
            }
        }
        int x = zwidth;
        int y = zheight;

        // clear out the original array
        buf = null;

        Bitmap bitmap = Bitmap.createBitmap(bot, x, y, Bitmap.Config.ARGB_8888);
        // clear out the new array
        bot = null;
        System.gc();

        return bitmap;
    }
}
