/*
 * Draws a primitive from a list of 3D model frames, where a fractional frame value blends two
 * neighbouring frames vertex by vertex. draw splits frame into an index and a fraction.
 * drawBetweenFrames then decides, using the dirty flag and snapshots of the last frame and scale,
 * whether the cached interpolated model can be drawn again. drawModel3D sets depth, blend and
 * texture state, applies translation, rotations and an optional camera-facing matrix, draws the
 * model, and then restores a fixed GL state. Ray tests rebuild an interpolated model on each call
 * instead of using the cache.
 */
package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.geometry.Axis;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.List;

public class Billboard3DPrimitive extends BillboardPrimitive {
    public static int BLEND_MODE_NONE     = 0;
    public static int BLEND_MODE_ALPHA    = 1;
    public static int BLEND_MODE_ADDITIVE = 2;
    
    /**
     * Set whenever frames or texture scales change. It is cleared only after an interpolated model
     * has been built and drawn.
     */
    protected boolean dirty;
    
    public boolean facingCamera;
    
    /**
     * The integer part picks the frame and the fraction is the blend weight, so 2.25 draws a
     * quarter of the way from frame 2 to frame 3.
     */
    public float frame;
    public float lastFrame;
    
    /**
     * Snapshots from the previous draw, compared in drawBetweenFrames to detect a changed frame or
     * scale.
     */
    protected Model3D       lastModel;
    protected final Vertex  lastScale = Vertex.make();
    
    public final List<Model3D> frames = new ArrayList<Model3D>();
    
    public GLStateManager.BlendMode blendMode;
    
    public boolean ztest;
    public boolean zwrite;
    public boolean texturing;
    public boolean colorArray;

    protected float textureScaleX;
    protected float textureScaleY;

    /**
     * Rotation in degrees about x, then y, then z, passed straight to glRotatef.
     */
    public final Vertex angle = Vertex.make();
    
    public Billboard3DPrimitive(DriveStar owner_) {
        super(owner_);
        blendMode   = GLStateManager.BlendMode.BlendNone;
        ztest       = true;
        zwrite      = true;
        texturing   = true;
        colorArray  = false;
        
        textureScaleX = 1.0f;
        textureScaleY = 1.0f;
    }
    
    @Override
    public void dealloc() {
        frames.clear();
        super.dealloc();
    }
    
    public void addModelWithPath(String path) {
        if (path != null) {
            Model3D model = new Model3D();
            model.loadWithFileName(path);
            frames.add(model);
            dirty = true;
        }
    }
    
    public void setTextureScaleX(float scale_) {
        textureScaleX = scale_;
        dirty = true;
    }
    public void setTextureScaleY(float scale_) {
        textureScaleY = scale_;
        dirty = true;
    }
    
    public void addModel(Model3D model) {
        if (model != null) {
            frames.add(model);
            dirty = true;
        }
    }
    
    public void drawModel3D(Model3D model) {
        if (model != null) {
            // When texturing is on and use(texKey) returns false, nothing is drawn and GL state is
            // left untouched.
            if (TextureManager.instance.use(texKey) || !texturing) {
                if (ztest) {
                    GLWrapper.gl.glEnable(GLWrapper.GL_DEPTH_TEST);
                }
                
                GLWrapper.gl.glDepthMask(zwrite);
                
                // The alpha and additive modes only set the blend function and do not enable
                // GL_BLEND, so they rely on blending already being on.
                if (GLStateManager.BlendMode.BlendAlpha == blendMode) {
                    GLWrapper.gl.glBlendFunc(GLWrapper.GL_SRC_ALPHA, GLWrapper.GL_ONE_MINUS_SRC_ALPHA);
                } else if (GLStateManager.BlendMode.BlendAdditive == blendMode) {
                    GLWrapper.gl.glBlendFunc(GLWrapper.GL_SRC_ALPHA, GLWrapper.GL_ONE);
                } else {
                    GLWrapper.gl.glDisable(GLWrapper.GL_BLEND);
                }

                if (!texturing) {
                    GLWrapper.gl.glDisable(GLWrapper.GL_TEXTURE_2D);
                }
                
                // Culling is off so that faces of both windings are drawn.
                GLWrapper.gl.glDisable(GLWrapper.GL_CULL_FACE);
                
                GLWrapper.gl.glPushMatrix();
                
                Vertex curPos = getPosition();
                GLWrapper.gl.glTranslatef(curPos.x+offset.x, curPos.y+offset.y, curPos.z+offset.z);
                GLWrapper.gl.glRotatef(angle.x, 1.0f, 0.0f, 0.0f);
                GLWrapper.gl.glRotatef(angle.y, 0.0f, 1.0f, 0.0f);
                GLWrapper.gl.glRotatef(angle.z, 0.0f, 0.0f, 1.0f);
                
                // Applied after the rotations, so the camera axis matrix is multiplied in last.
                if (facingCamera) {
                    Axis axis = DriveEngine.currentScene().camera().axis;
                    GLWrapper.gl.glMultMatrixf(axis.orthogonalMatrix.data, 0);
                }
                
                // Colour channels go from 0..255 to 0..1. Alpha is scaled by alphaMultiplier, so
                // a=255 with a multiplier of 0.5 gives 0.5.
                GLWrapper.gl.glColor4f(color.r/255.0f, color.g/255.0f, color.b/255.0f, color.a*alphaMultiplier/255.0f);
                
                model.draw(colorArray);
                
                // Reset to white so that later draws are not tinted by this colour.
                GLWrapper.gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                
                GLWrapper.gl.glPopMatrix();
                
                // After drawing, the state is put back to depth write off, depth test off,
                // texturing on, and blending on with the alpha function. In alpha mode that blend
                // function was already set, so it is skipped.
                GLWrapper.gl.glDepthMask(false);
                GLWrapper.gl.glDisable(GLWrapper.GL_DEPTH_TEST);
                
                if (!texturing) {
                    GLWrapper.gl.glEnable(GLWrapper.GL_TEXTURE_2D);
                }
                if (blendMode != GLStateManager.BlendMode.BlendAlpha) {
                    GLWrapper.gl.glEnable(GLWrapper.GL_BLEND);
                    GLWrapper.gl.glBlendFunc(GLWrapper.GL_SRC_ALPHA, GLWrapper.GL_ONE_MINUS_SRC_ALPHA);
                }
            }
        }
    }
    
    /**
     * Returns null when frameIndex is past the end, when a model is null, or when the vertex
     * counts differ. An out-of-range next index reuses frame A, so the last frame holds still.
     * Object scale is baked into the positions and texture scale into the texcoords.
     */
    public Model3D createModelFromInterpolation(int frameIndex, int nextFrameIndex, float interpolation) {
        Model3D newModel = null;
        if (frames.size() > frameIndex) {
            Model3D modelA = frames.get(frameIndex);
            Model3D modelB = (nextFrameIndex<frames.size()) ? frames.get(nextFrameIndex) : modelA;
            if ((modelA != null) && (modelB != null) && (modelA.vertexCount == modelB.vertexCount)) {
                newModel = new Model3D(modelA.vertexCount);
                newModel.vertexCount = modelA.vertexCount;
                for (int i=0; i<newModel.vertexCount; i++) {
                    InterleavedVertex vertex = modelA.vertices[i].lerp(modelB.vertices[i], interpolation);
                    vertex.scalePosition(scale.x, scale.y, scale.z);
                    vertex.scaleTexcoords(textureScaleX, textureScaleY);
                    newModel.vertices[i] = vertex;
                }
            }
        }
        return newModel;
    }
    
    public void drawBetweenFrames(int frameIndex, int nextFrameIndex, float interpolation) {
        if ((frames != null) && (frameIndex>=0) && (frameIndex<frames.size()) && (nextFrameIndex>=0)) {
            // A change of frame or scale since the last draw forces a rebuild, even when the
            // cached model exists.
            if ((frame != lastFrame) || (lastScale.x != scale.x) || (lastScale.y != scale.y) || (lastScale.z != scale.z)) {
                dirty = true;
            }
            
            if (!dirty) {
                drawModel3D(lastModel);
            } else {
                // The fast path covers a whole frame with unit scales. It draws the stored frame
                // directly without copying it, and it leaves dirty set so the next draw checks
                // again.
                boolean useOptimalModel = ((interpolation == 0.0f) && (scale.x == 1.0f) && (scale.y == 1.0f) && (scale.z == 1.0f) && (textureScaleX == 1.0f) && (textureScaleY == 1.0f));
                
                if (useOptimalModel) {
                    drawModel3D(frames.get(frameIndex));
                } else {
                    // If the build fails, nothing is drawn and dirty stays true.
                    lastModel = createModelFromInterpolation(frameIndex, nextFrameIndex, interpolation);
                    if (lastModel != null) {
                        drawModel3D(lastModel);
                        dirty = false;
                    }
                }

            }
        }
    }
    
    @Override
    public void draw() {
        if (!hidden) {
            // With frame 3.6 this draws between frames 3 and 4 with a weight of about 0.6.
            drawBetweenFrames((int)frame, (int)frame+1, frame-(int)frame);
            // The snapshot is taken after drawing, ready for the change check on the next draw.
            lastFrame = frame;
            lastScale.set(scale);
        }
    }

    @Override
    public boolean intersectsWithRay(Line ray, Vertex intersectionPoint) {
        if (!hidden) {
            // A fresh model is built each call, so the result follows frame and scale even when
            // the cache is stale.
            Model3D model = createModelFromInterpolation((int)frame, (int)frame+1, frame-(int)frame);
            if (model != null) {
                Vertex curPos = getPosition();
                return model.intersectedLine(ray, curPos, intersectionPoint);
            }
        }
        return false;
    }
    
    public void setAngle(Vertex angle) {
        this.angle.set(angle);
    }
    /**
     * Returns the live field, so changing the result changes the rotation.
     */
    public Vertex getAngle() {
        return this.angle;
    }

    public Model3D getModel(int frameIndex)    {
        if ((frames != null) && (frameIndex < frames.size())) {
            return frames.get(frameIndex);
        }
        return null;
    }
    
    @Override
    public Primitive deepCopy() {
        // Each frame is copied through the Model3D copy constructor. blendMode is set to
        // BlendAlpha rather than copied, while facingCamera, angle, frame, the depth flags and the
        // texture scales keep their constructor defaults.
        Billboard3DPrimitive billboard = new Billboard3DPrimitive(owner);
        billboard.setPosition(position);
        for (int i=0; i<frames.size(); i++) {
            Model3D srcModel = frames.get(i);
            Model3D model = new Model3D(srcModel);
            billboard.addModel(model);
        }
        
        billboard.texKey           = texKey;
        
        billboard.setOffset(getOffset());
        billboard.width            = width;
        billboard.height           = height;
        billboard.setHidden(isHidden());
        billboard.setScale(getScale());
        billboard.setLayer(getLayer());
        billboard.priority         = priority;
        billboard.color.set(color);
        billboard.constantSize     = constantSize;
        billboard.u0               = u0;
        billboard.u1               = u1;
        billboard.v0               = v0;
        billboard.v1               = v1;
        billboard.horizontalFlip   = horizontalFlip;    
        billboard.currentTexture   = currentTexture;    
        billboard.overrideLayer    = overrideLayer;
        billboard.pulsing          = pulsing;
        billboard.rotation         = rotation;
        
        billboard.blendMode        = GLStateManager.BlendMode.BlendAlpha;
        return billboard;
    }

}
