/*
 * Builds every background billboard once in the constructor. Each layer of the BackgroundModel
 * contributes one billboard unless it returns null, and a horizontal top-line strip is added after
 * them. billboardList, setHidden and updateLayers all work over this fixed set, and dealloc
 * releases it.
 */
package com.belratix.app.views;

import com.belratix.app.AppOffset;
import com.belratix.app.model.BackgroundLayer;
import com.belratix.app.model.BackgroundModel;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.casual.util.GraphicsUtils;
import com.belratix.dolphin.drive.Billboard3DPrimitive;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.GLStateManager;
import com.belratix.dolphin.drive.InterleavedVertex;
import com.belratix.dolphin.drive.Model3D;

import java.util.ArrayList;
import java.util.List;

public class BackgroundDriveStar extends BubbleSelfRefreshDriveStar {
    private List<BillboardPrimitive> billboards = new ArrayList<>();

    private Billboard3DPrimitive topLine;

    public BackgroundDriveStar(DriveModel model) {
        super(model);


        for(BackgroundLayer bl : background().layers){
            BillboardPrimitive b = bl.createBillboardForDriveStar(this);
            if (b != null){
                billboards.add(b);
            }
        }

        topLine = new Billboard3DPrimitive(this);
        topLine.setLayer(AppOffset.TOP_LINE_LAYER);


        Model3D model3d = new Model3D();
        // Builds a centered strip 12 wide and 0.6825 tall, then multiplies each u coordinate by 12
        // / 0.546, about 21.98, so the texture is stretched or tiled along the strip's length.
        InterleavedVertex[] vertices = new InterleavedVertex[4];
        int i;
        for (i = 0; i < 4; i++) {
            vertices[i] = new InterleavedVertex();
        }
        float width = 12.0f;
        GraphicsUtils.makeCenteredQuad(vertices, width, 0.6825f);
        for (i = 0; i < 4; i++) {
            vertices[i].u = (float)(vertices[i].u * (width/(double) 0.546f));
        }

        model3d.addQuad(vertices);

        topLine.addModel(model3d);
        topLine.setTextureFile("end_puzzle_star.s8i");
        topLine.setOffset(5.25f, 0, -0.65500003f);
        topLine.blendMode = GLStateManager.BlendMode.BlendAlpha;
        topLine.ztest = false;
        topLine.zwrite = false;
        topLine.setHidden(false);
    }

    protected BackgroundModel background(){
        return (BackgroundModel) getModel();
    }

    public void handleVerticalCameraScroll(NSNotificationCenter.NSNotification notification){
    }

    @Override
	public void dealloc() {

        // The list is set to null afterwards, so billboardList, setHidden and updateLayers throw
        // if they are called after dealloc.
        for (BillboardPrimitive billboard : billboards){
            billboard.dealloc();
        }
        billboards.clear();
        billboards = null;


        if(topLine != null){
            topLine.dealloc();
            topLine = null;
        }

        NSNotificationCenter.defaultCenter().removeObserver(this);

        super.dealloc();
    }


    @Override
	public int billboardList(BillboardPrimitive[] outBillboards) {
        int count = super.billboardList(outBillboards);


        for (BillboardPrimitive billboard : billboards){
            outBillboards[count++] = billboard;
        }
        if (topLine != null){
            outBillboards[count++] = topLine;
        }
        return count;
    }

    @Override
    public void setHidden(boolean hidden){
        for (BillboardPrimitive billboard : billboards){
            billboard.setHidden(hidden);
        }
        topLine.setHidden(hidden);
    }

    public void updateLayers(){
        for(BillboardPrimitive bp : billboards){
            // Only billboards that are currently in "main" move to "dispenserbg". Other scene
            // layers and the top line stay where they are.
            if ("main".equals(bp.sceneLayerName)){
                bp.setSceneLayerName("dispenserbg");
            }
        }
    }

}
