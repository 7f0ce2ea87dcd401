/*
 * Base object placed in the scene, with a position and a model. Its tappable surface is the set of
 * billboards a subclass reports through billboardList(BillboardPrimitive[]). A tap is turned into
 * a ray from the main scene camera and tested against those billboards. The base class reports
 * none, so taps and hit tests miss unless a subclass fills the array.
 */
package com.belratix.dolphin.drive;

import android.graphics.Point;

import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.List;

public class DriveStar {
    protected final Vertex position;
    protected float alphaMultiplier;
    public DriveModel model;
    protected boolean taggedForRemoval;
    /**
     * Reused by position(): each call overwrites and returns this same object, so a caller that
     * keeps the result across calls must copy it.
     */
    public Vertex cachedPosition = null;
    
    public DriveStar(DriveModel model) {
        this.model = null;
        position = Vertex.make();
        setModel(model);
        taggedForRemoval = false;
    }
    
    /**
     * Drops the model reference and tags the star for removal; the position is kept.
     */
    public void dealloc() {
        model = null;
        taggedForRemoval = true;
    }

    public float progress() {
        return 1.0f;
    }

    public void refresh() {
    }

    public void clear() {
    }

    public Vertex position() {
        if (cachedPosition == null) {
            cachedPosition = Vertex.make(position);
        } else {
            cachedPosition.x = position.x;
            cachedPosition.y = position.y;
            cachedPosition.z = position.z;
        }
        return cachedPosition;
    }
    
    public void intersectsWithRay(Line ray, List<BillboardPrimitive> hitArray) {
        BillboardPrimitive[] overlayList = billboardList();
        if (overlayList != null) {
            Vertex v = Vertex.make();
            for (BillboardPrimitive b : overlayList) {
                if (b != null && b.intersectsWithRay(ray, v)) {
                    hitArray.add(b);
                }
            }
        }
    }

    protected static final int MAX_BILLBOARD_COUNT = 25; 
    /**
     * Stops at the first billboard that reports a hit, passing p to each billboard's test in turn.
     */
    public boolean intersectsWithRay(Line ray, Vertex p) {
        BillboardPrimitive[] b = new BillboardPrimitive[MAX_BILLBOARD_COUNT];
        int n = billboardList(b);
        for (int i = 0; i < n; ++i) {
            if (b[i] != null && b[i].intersectsWithRay(ray, p))
                return true;
        }
        return false;
    }

    /**
     * Subclasses fill b from index 0 and return how many entries they wrote, at most
     * MAX_BILLBOARD_COUNT (25); the base class writes none.
     */
    public int billboardList(BillboardPrimitive[] b) {
        return 0;
    }

    /**
     * Copies the reported entries into an array of exactly that length, so the base class returns
     * an empty array rather than null.
     */
    public BillboardPrimitive[] billboardList() {
        BillboardPrimitive[] b = new BillboardPrimitive[MAX_BILLBOARD_COUNT];
        int n = billboardList(b);
        BillboardPrimitive[] ret = new BillboardPrimitive[n];
        System.arraycopy(b, 0, ret, 0, n);
        return ret;
    }

    public void setModel(DriveModel m) {
        model = m;
    }

    public DriveModel getModel() {
        return model;
    }
    
    public void setPosition(Vertex p) {
        position.set(p);
    }    
    
    public void setPosition(float x, float y, float z) {
        position.set(x, y, z);
    }
    
    public Vertex getPosition() {
        return position();
    }

    public void billboardClearedByGLRefresh(BillboardPrimitive b) {
    }

    public boolean wasTapped(CGPoint point) {
        float scale = ScreenMetrics.scale();

        Line ray;        
        // Converts the point to pixels by the screen scale, truncating; with a scale of 2, (100.6,
        // 50.2) becomes (201, 100).
        Point newPoint = new Point((int)(point.x * scale), (int)(point.y * scale));        
        // Any failure while building the ray or testing the billboards counts as a miss.
        try {
            ray = DriveEngine.currentScene().camera().getRay(newPoint);
            Vertex v = Vertex.make();
            return intersectsWithRay(ray, v);
        } catch (Exception e) {
            return false;
        }
    }

    /*
     * This will affect how the image gets sorted.
     */
    public void setOverrideLayer(int layer) {
        BillboardPrimitive[] bb = billboardList();
        if(bb != null) {
            // Does nothing when no billboards are reported; null entries are skipped.
            for(BillboardPrimitive b : bb) {
                if(b != null) {
                    b.overrideLayer = layer;
                }
            }
        }
    }
}
