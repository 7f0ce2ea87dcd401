/*
 * Base model for a promotion ad billboard in the drive scene, holding the current ad, a cached ad
 * and a delegate for taps. Every method body here returns null or false or is empty.
 * PromotionAdBillboardModel overrides instance, shouldShow and wasTapped with the same fixed
 * results.
 */
package com.belratix.app.promotion.model;

import com.belratix.base.promotion.view.PromotionAdDialogView;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.promotion.model.PromotionAdBillboard;

public class PromotionAdBillboardModelBase extends DriveModel{
	/**
	 * Callback receiving the tapped star and the screen point of the tap, answering with a
	 * boolean.
	 */
	public interface TouchDelegateProtocol {
		public boolean billboardWasTapped(DriveStar star, CGPoint screenPoint);
	}
	
	public PromotionAdBillboard ad;
	public PromotionAdBillboard cachedAd;
	public TouchDelegateProtocol touchDelegate;
	
	public static PromotionAdBillboardModelBase instance() {
		return null;
	}
	
	protected Object initWithTouchDelegate(TouchDelegateProtocol delegate) {
		return null;
	}
	
	protected void gameDataDidUpdate(String dataName) {
		
	}
	
	public void dealloc() {
		
	}
	
	public boolean wasTapped(final CGPoint sp) {
		return false;
	}
	
	protected void dialogDidClose(Object dialog) {
		
	}
	
	public PromotionAdBillboard ad() {
		return null;
	}
	
	public boolean shouldShow() {
		return false;
	}
	
	public Vertex getPosition() {
		return null;
	}
	
	public PromotionAdDialogView popAd() {
		return null;
	}
	
	@Override
	public DriveStar driveStarInstanceForThisModel() {
		return null;
	}
}
