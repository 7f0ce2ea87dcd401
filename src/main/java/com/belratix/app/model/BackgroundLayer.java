/*
 * Describes one decorative scene layer and turns it into a drawable billboard for a drive star.
 * createBillboardForDriveStar checks the required names and the device class, picks a scene layer
 * name from objName, then builds a 3D-model billboard for ".obj" names or a looping motion
 * billboard for ".json" names. Both paths finish in setBillboardAttributes, which applies the
 * layer, texture, position and offset. dealloc unregisters the model kept under objName.
 */
package com.belratix.app.model;

import com.belratix.base.ModelObject;
import com.belratix.base.util.DownloadManager;
import com.belratix.base.util.StormUtil;
import com.belratix.dolphin.drive.Billboard3DPrimitive;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.GLStateManager;
import com.belratix.dolphin.drive.Model3D;
import com.belratix.dolphin.drive.Model3DManager;
import com.belratix.dolphin.motionLib.MotionBillboardPrimitive;

public class BackgroundLayer extends ModelObject
{
    public static final String backgroundLayerString = "background";
    public static final String foregroundLayerString = "foreground";
    public static final String dispenserBgLayerString = "dispenserbg";
    public static final String dispenserFgLayerString = "dispenserfg";
    
    public boolean isHighEndOnly;
    public boolean isLowEndOnly;
    public boolean isSkyBox;
    public boolean shouldScroll;
    public float   offsetX;
    public float   offsetZ;
    /**
     * Doubled before it is applied, on all three axes, and only to 3D-model billboards.
     */
    public float   scale;
    public String  textureName;
    public String  objName;
    public int     layer;
    
    /**
     * Width and height are applied only to motion billboards built from ".json" names.
     */
    public float width;
    public float height;
    
    /**
     * Every billboard gets the same fixed position, so only the offset differs per layer. For
     * names containing "fg_0", the z offset gains 4 times (camera aspect ratio minus 1.5): at
     * aspect 1.75 it gains 1.0, at 1.5 nothing, and below 1.5 it shrinks.
     */
    protected void setBillboardAttributes(BillboardPrimitive billboard)
    {
        billboard.setLayer(this.layer);
        billboard.setTextureFile(this.textureName);
        
        float offsetz = this.offsetZ;
        billboard.setPosition(5.25f, 0f, 5.0f);
        
        // shift the fg_0 foreground obj according to the camera aspect ratio
        if (this.objName.contains("fg_0")) {
            final float k = 4.0f;
            float cameraZ = DriveEngine.currentScene.camera().aspectRatio() - 1.5f;
            float x = k * cameraZ;
            offsetz += x;
        }
            
        billboard.setOffset(this.offsetX,0.0f,offsetz);
    }

    public BillboardPrimitive createBillboardForDriveStar(DriveStar driveStar)
    {
        // Both names are needed for either billboard kind, so the assert reports the problem and
        // the method returns null.
        if ((this.objName == null) || (this.textureName == null)) {
            StormUtil.S8Assert(false,"BackgroundLayer.createBillboardForDriveStar() failed: objName or textureName was nil!");
            return null;
        }

        //check if the 3d model should be filtered out, based on device class
        if ((this.isHighEndOnly == true) && (GameContext.instance().isHighEndDevice() == 0)) {
            return null;
        }
        
        if ((this.isLowEndOnly == true) && (GameContext.instance().isHighEndDevice() != 0)) {
            return null;
        }
        
        String sceneLayerName = "main";
              
        // "fg_top" is tested first, so a name containing both "fg_top" and "bg" goes to the
        // foreground layer. Names with neither go to "main".
        if (this.objName.contains("fg_top")) {
            sceneLayerName = "foreground";
        } else if (this.objName.contains("bg")) {
            sceneLayerName = "background";
        } 
        
        BillboardPrimitive billboard = null;
        
        // A name ending in neither ".obj" nor ".json" leaves billboard null, and null is returned.
        if (this.objName.endsWith(".obj")) {
            DownloadManager.instance().loadFile(this.objName, null);
            Model3D model3d = Model3DManager.instance().loadWithFileName(this.objName);
            Billboard3DPrimitive b3dp = new Billboard3DPrimitive(driveStar);
            billboard = b3dp;
            b3dp.setSceneLayerName(sceneLayerName);
            b3dp.addModel(model3d);
            this.setBillboardAttributes(billboard);
            
            b3dp.blendMode = GLStateManager.BlendMode.BlendAlpha;
            float scale = 2.0f * this.scale;
            b3dp.setScale(scale, scale, scale);
            // With depth test and depth write both off, this model is drawn without being hidden
            // by, or hiding, other geometry by depth.
            b3dp.ztest = false;
            b3dp.zwrite = false;

        } else if (this.objName.endsWith(".json")) {
            
            MotionBillboardPrimitive motionBillboard = new MotionBillboardPrimitive(driveStar);
            billboard = motionBillboard;
            motionBillboard.setSceneLayerName(sceneLayerName);
            motionBillboard.loadMotionFile(this.objName, this.textureName);
            motionBillboard.setHidden(false);
            motionBillboard.setWidth(width);
            motionBillboard.setHeight(height);
            motionBillboard.looping = true;
            this.setBillboardAttributes(billboard);
        }

        return billboard;
    }

    public void dealloc()
    {
        Model3DManager.instance().unregisterModel3D(this.objName);
    }
    
}
