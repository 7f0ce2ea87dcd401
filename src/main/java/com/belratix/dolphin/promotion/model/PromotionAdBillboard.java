/*
 * Holds the texture names, sizes, offsets and dialog of a billboard promotion ad, and decides
 * whether it can be shown. isReady asks the shared DownloadManager about each texture, starts
 * loading any that are not cached, and also requires the dialog to report ready. adDialogView
 * wraps the dialog in a view, and dealloc drops the dialog reference.
 */
package com.belratix.dolphin.promotion.model;

import android.content.Context;

import com.belratix.base.promotion.model.ExecutablePromotionAd;
import com.belratix.base.promotion.model.PromotionAdDialog;
import com.belratix.base.promotion.view.PromotionAdDialogView;
import com.belratix.base.util.DownloadManager;

public class PromotionAdBillboard extends ExecutablePromotionAd {
	public String billboardFrameTexture;
    public String billboardAdTexture;
    public int width;
    public int height;
	public PromotionAdDialog adDialog;
	public float billboardWidth;
	public float billboardHeight;
	public float billboardOffsetX;
	public float billboardOffsetZ;
	public float offsetX;
	public float offsetZ;
	
	public void dealloc() {
		adDialog = null;
	}

	// Show view for the AdDialog.
	public PromotionAdDialogView adDialogView(Context context) {
		return new PromotionAdDialogView(context, this.adDialog);
	}

	// Check if the billboard textures and the AdDialog images are available; starts downloads for missing textures.
	public boolean isReady() {
		boolean allImagesAvailable = true;
		DownloadManager downloadManager = DownloadManager.instance();
		// A null or empty texture name is skipped, so that texture counts as available. An
		// uncached one is requested with no callback and makes the result false, but checking goes
		// on, so one call starts every missing download.
		if (billboardFrameTexture != null && billboardFrameTexture.length() > 0 &&  !downloadManager.isFileCached(billboardFrameTexture)) {
			downloadManager.loadFile(billboardFrameTexture, null);
			allImagesAvailable = false;
		}
		if (billboardAdTexture != null && billboardAdTexture.length() > 0 &&  !downloadManager.isFileCached(billboardAdTexture)) {
			downloadManager.loadFile(billboardAdTexture, null);
			allImagesAvailable = false;
		}
		if (!this.adDialog.isReady()) {
			allImagesAvailable = false;
		}
		return allImagesAvailable;
	}
}
