/*
 * Models a promotional billboard ad that has no drive star of its own. The constructor requests
 * the ad's textures and dialog images with this model as download delegate. Both a finished
 * download and a game-data update call refreshView. shouldShow gates tap handling through
 * wasTapped.
 */
package com.belratix.app.model;

import com.belratix.app.activity.HomeActivity;
import com.belratix.base.util.DownloadManager;
import com.belratix.casual.controllers.AppBase;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.promotion.model.PromotionAdBillboard;

public class BubbleAdModel extends DriveModel implements DownloadManager.DownloadDelegate
{
    public PromotionAdBillboard ad;
    public BubbleAdModel(PromotionAdBillboard ad_){
        this.ad = ad_;
        this.loadAllNecessaryFiles();
        this.shouldShowPromo = true;
    }
    
    private void loadAllNecessaryFiles() {
        DownloadManager dm = DownloadManager.instance();
        // Only non-null asset paths are requested, and each request names this model as its
        // delegate.
        if (this.ad.billboardAdTexture != null)
            dm.loadFile(this.ad.billboardAdTexture, this);
        
        if (this.ad.billboardFrameTexture != null)
            dm.loadFile(this.ad.billboardFrameTexture, this);
        
        if (this.ad.adDialog.backgroundImageUrl != null)
            dm.loadFile(this.ad.adDialog.backgroundImageUrl, this);
        
        if (this.ad.adDialog.closeButtonImageUrl != null)
            dm.loadFile(this.ad.adDialog.closeButtonImageUrl, this);
    }

    
    /**
     * getPosition returns this one final instance on every call, so a caller that changes it
     * changes it for every other caller.
     */
    final Vertex cachedPosition = Vertex.make();
    public Vertex getPosition()
    {
        return this.cachedPosition;
    }

    public boolean shouldShowPromo;
    
   
    public void downloadComplete(DownloadManager.Download download) {
        this.refreshView();
    }
    
    protected void gameDataDidUpdate(String dataName)
    {
        this.refreshView();
    }
    
    public DriveStar driveStarInstanceForThisModel()
    {
        return null; //No associated view
    }
    
    public boolean wasTapped(CGPoint screenPoint) {
        if (this.shouldShow() == false) {
            return false;
        }
        
        // The frame is centred on the billboard offset. With offsetX 100 and width 40 it spans x
        // 80 to 120, and the z range works the same way with height.
        Rect adFrame  = new Rect(this.ad.billboardOffsetX-this.ad.billboardWidth/2.0f, this.ad.billboardOffsetZ-this.ad.billboardHeight/2.0f, this.ad.billboardWidth, this.ad.billboardHeight);
       
        return adFrame.contains(screenPoint);
    }
    
    public boolean shouldShow() {
        // All five conditions must hold: an ad exists and is ready, the current activity is a
        // HomeActivity, the world map is in normal mode, and the promo flag is still on.
        return ((this.ad != null) && (this.ad.isReady() == true) &&
                ((AppBase.instance().currentActivity() instanceof HomeActivity)) && 
                (WorldMap.instance().mode == WorldMap.MapMode.MapModeNormal) &&
                (this.shouldShowPromo == true));
    }

}
