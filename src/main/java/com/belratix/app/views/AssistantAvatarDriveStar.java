/*
 * Draws a bubble dispenser next to the avatar from three billboards this star owns: a background
 * quad, a foreground quad and a text billboard showing how many bubbles remain. The constructor
 * marks both dispenser textures shouldGC = false so the texture manager keeps them. refresh builds
 * the two quads lazily, and updateBubblesRemainingCount rebuilds the text on every call.
 * billboardList appends whichever billboards exist after the parent's entries, and dealloc
 * releases them before the parent does. The two layer-moving methods dereference the text field
 * directly, so updateBubblesRemainingCount must have run at least once before either is called.
 */
package com.belratix.app.views;

import com.belratix.app.AppOffset;
import com.belratix.app.model.GameContext;
import com.belratix.casual.util.GraphicsUtils;
import com.belratix.dolphin.drive.Billboard3DPrimitive;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.FontMetrics;
import com.belratix.dolphin.drive.GLStateManager;
import com.belratix.dolphin.drive.InterleavedVertex;
import com.belratix.dolphin.drive.Model3D;
import com.belratix.dolphin.drive.TextureManager;

public class AssistantAvatarDriveStar extends BubbleAvatarDriveStar {
    private Billboard3DPrimitive dispenserBackground;

    private Billboard3DPrimitive dispenserForeground;

    private Billboard3DPrimitive bubblesRemainingText;


    public AssistantAvatarDriveStar(DriveModel model) {
        super(model);
        cacheTexture();
    }



    private void cacheTexture() {

        // Each texture is looked up through its key and then flagged, so a texture lookup that
        // returned null would throw here during construction.
        int texKey = TextureManager.instance.texKeyForTexFile( GameContext.instance().appConstants.dispenserBackTexturePath);
        TextureManager.instance.textureForTexKey(texKey).shouldGC = false;

        texKey = TextureManager.instance.texKeyForTexFile( GameContext.instance().appConstants.dispenserFrontTexturePath);
        TextureManager.instance.textureForTexKey(texKey).shouldGC = false;

    }
    @Override
	public void dealloc() {
        // Each field is set to null after release, so a second dealloc call skips it instead of
        // releasing it twice.
        if (avatarBillboard != null) {
            avatarBillboard.dealloc();
            avatarBillboard = null;
        }
        if (dispenserBackground != null) {
            dispenserBackground.dealloc();
            dispenserBackground = null;
        }
        if (dispenserForeground != null) {
            dispenserForeground.dealloc();
            dispenserForeground = null;
        }
        if(bubblesRemainingText != null){
            bubblesRemainingText.dealloc();
            bubblesRemainingText = null;
        }
        super.dealloc();
    }

    @Override
	public int billboardList(BillboardPrimitive[] billboards) {
        // There is no bounds check, so the caller's array must have room for the parent's entries
        // plus up to four more.
        int count = super.billboardList(billboards);
        if (avatarBillboard != null) {
            billboards[count++] = avatarBillboard;
        }
        if (dispenserBackground != null){
            billboards[count++] = dispenserBackground;
        }
        if (dispenserForeground != null){
            billboards[count++] = dispenserForeground;
        }
        if (bubblesRemainingText != null){
            billboards[count++] = bubblesRemainingText;
        }
        return count;
    }


    protected Billboard3DPrimitive dispenserBackground(){
        // The quad is built on the first call, and later calls return the same instance.
        if (dispenserBackground == null){
            dispenserBackground = new Billboard3DPrimitive(this);
            dispenserBackground.setLayer(AppOffset.DISPENSER_BACKGROUND_LAYER);

            Model3D model3d = new Model3D();
            InterleavedVertex[] vertices = {
                    new InterleavedVertex(),
                    new InterleavedVertex(),
                    new InterleavedVertex(),
                    new InterleavedVertex()
            };
            // The quad is 5 by 5 and uses the same offset as the foreground, so the two quads
            // overlap exactly and the layer constants decide which is drawn on top.
            GraphicsUtils.makeQuad(vertices, 5, 5);
            model3d.addQuad(vertices);
            dispenserBackground.addModel(model3d);
            dispenserBackground.setTextureFile( GameContext.instance().appConstants.dispenserBackTexturePath);
            dispenserBackground.setOffset(-1.75f, 0,-3.25f);
            // Alpha blending is on while depth testing and depth writes are off, so draw order
            // comes from the layer rather than from depth.
            dispenserBackground.blendMode = GLStateManager.BlendMode.BlendAlpha;
            dispenserBackground.ztest = false;
            dispenserBackground.zwrite = false;
        }

        return  dispenserBackground;
    }

    protected Billboard3DPrimitive dispenserForeground(){
        // Matches dispenserBackground except for the layer constant and the texture path.
        if (dispenserForeground == null){
            dispenserForeground = new Billboard3DPrimitive(this);
            dispenserForeground.setLayer(AppOffset.DISPENSER_FOREGROUND_LAYER);


            Model3D model3d = new Model3D();
            InterleavedVertex[] vertices = {
                    new InterleavedVertex(),
                    new InterleavedVertex(),
                    new InterleavedVertex(),
                    new InterleavedVertex()
            };
            GraphicsUtils.makeQuad(vertices, 5, 5);
            model3d.addQuad(vertices);
            dispenserForeground.addModel(model3d);
            dispenserForeground.setTextureFile( GameContext.instance().appConstants.dispenserFrontTexturePath);
            dispenserForeground.setOffset(-1.75f, 0,-3.25f);
            dispenserForeground.blendMode = GLStateManager.BlendMode.BlendAlpha;
            dispenserForeground.ztest = false;
            dispenserForeground.zwrite = false;
        }

        return  dispenserForeground;
    }
    public void updateBubblesRemainingCount(int bubblesRemainingCount){
        String sceneLayer = "main";
        // The first call has no previous text and uses "main". Later calls copy the old
        // billboard's scene layer before releasing it, so a count update does not undo
        // moveToBackgroundLayer.
        if (bubblesRemainingText != null){
            sceneLayer = bubblesRemainingText.sceneLayerName;
            bubblesRemainingText.dealloc();
        }

        FontMetrics fontMetrics = new FontMetrics(18f, FontMetrics.FontJustification.FontJustificationCenter);
        String count = String.valueOf(bubblesRemainingCount);
        if (bubblesRemainingCount < 10)
        {
            //if bubble number is less than 10, pad with a zero.
            count =  "0" + count;
        }
        bubblesRemainingText = BubbleScoreFont.instance().createBillboard3DPrimitive(count, fontMetrics, this);
        // Counts of 100 or more produce three or more characters and use the long offset. For
        // example, 7 becomes "07" with the normal offset, and 123 stays "123" with the long one.
        bubblesRemainingText.setOffset(bubblesRemainingCount >= 100 ? AppOffset.DISPENSER_TEXT_OFFSET_LONG : AppOffset.DISPENSER_TEXT_OFFSET );
        bubblesRemainingText.setLayer(AppOffset.DISPENSER_TEXT_LAYER);
        bubblesRemainingText.setSceneLayerName(sceneLayer);


    }

    @Override
    public void refresh() {
        // Only makes sure both quads exist; the returned billboards are not used here.
        dispenserBackground();
        dispenserForeground();
    }
    public void moveToBackgroundLayer(){
        dispenserBackground().setSceneLayerName("dispenserbg");
        dispenserForeground().setSceneLayerName("dispenserfg");
        // The text goes to "dispenserbg" together with the background rather than to
        // "dispenserfg".
        bubblesRemainingText.setSceneLayerName("dispenserbg");
    }
    public void moveToForegroundLayer(){
        dispenserBackground().setSceneLayerName("main");
        dispenserForeground().setSceneLayerName("main");
        bubblesRemainingText.setSceneLayerName("main");
    }
}
