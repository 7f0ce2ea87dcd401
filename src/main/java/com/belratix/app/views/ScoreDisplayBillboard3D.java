/*
 * Draws a textured billboard model so that its rotation and scale pivot around a stored origin
 * point instead of the model's own zero. drawModel3D applies the primitive's depth, blend and
 * texturing flags, moves to the billboard center plus origin, rotates about x, then y, then z,
 * scales, and moves back by the origin before drawing. It then restores fixed GL defaults. The
 * origin is either copied in through setOrigin or replaced by the first frame's origin through
 * updateBillboardCenterForModel.
 */
package com.belratix.app.views;

import com.belratix.dolphin.drive.Billboard3DPrimitive;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.GLStateManager;
import com.belratix.dolphin.drive.GLWrapper;
import com.belratix.dolphin.drive.Model3D;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.drive.geometry.Vertex;

public class ScoreDisplayBillboard3D extends Billboard3DPrimitive {
    /**
     * Offset of the pivot from the billboard center; starts as a fresh vertex so setOrigin can
     * copy into it before any other call.
     */
    private Vertex origin = Vertex.make();
    public ScoreDisplayBillboard3D(DriveStar owner_) {
        super(owner_);
    }
    /**
     * Copies the values into the held vertex rather than keeping the caller's reference.
     */
    public void setOrigin(Vertex origin_) {
        origin.set(origin_);
    }

    /**
     * Replaces the pivot reference with the origin reported by frame 0, so frame 0 must exist
     * before this is called.
     */
    public void updateBillboardCenterForModel() {
        Model3D m = frames.get(0);
        origin = m.origin();
    }
    @Override
    public void drawModel3D(Model3D model) {
        if (model != null) {
            // When the texture cannot be bound, nothing is drawn and no GL state or matrix is
            // touched.
            if (TextureManager.instance.use(texKey)) {
                // Setup GL States
                GLStateManager.instance.setZTest(this.ztest);
                GLStateManager.instance.setZWrite(this.zwrite);
                GLStateManager.instance.setBlendMode(this.blendMode);
                GLStateManager.instance.setTexturing(this.texturing);

                GLWrapper.gl.glPushMatrix();
                Vertex center = billboardCenter();
                GLWrapper.gl.glTranslatef(center.x, center.y, center.z);
                GLWrapper.gl.glTranslatef(origin.x, origin.y, origin.z);
                GLWrapper.gl.glRotatef(this.angle.x, 1.0f, 0.0f, 0.0f);
                GLWrapper.gl.glRotatef(this.angle.y, 0.0f, 1.0f, 0.0f);
                GLWrapper.gl.glRotatef(this.angle.z, 0.0f, 0.0f, 1.0f);
                GLWrapper.gl.glScalef(this.scale.x, this.scale.y, this.scale.z);
                // Shifting back by the origin makes rotation and scale act around it: with origin
                // x = 2 and scale 2, a vertex at x = 3 becomes 3 - 2 = 1, then 2, then 2 + 2 = 4,
                // measured from the billboard center.
                GLWrapper.gl.glTranslatef(-origin.x, -origin.y, -origin.z);
                model.draw(colorArray);
                // Puts the current color back to opaque white after drawing with the color array,
                // so later draws are not tinted by it.
                GLWrapper.gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

                GLWrapper.gl.glPopMatrix();

                // Reset GL States
                GLStateManager.instance.setZWrite(false);
                GLStateManager.instance.setZTest(false);
                GLStateManager.instance.setTexturing(true);
                GLStateManager.instance.setBlendMode(GLStateManager.BlendMode.BlendAlpha);
                // Cull mode is set to none here even though this method never changes it on the
                // way in.
                GLStateManager.instance.setCullMode(GLStateManager.CullMode.CullNone);
            }
        }
    }
}
