/*
 * Promotion billboard model whose methods return fixed values: instance gives null, and shouldShow
 * and wasTapped give false for any input.
 */
package com.belratix.app.promotion.model;

import com.belratix.dolphin.drive.geometry.CGPoint;

public class PromotionAdBillboardModel extends PromotionAdBillboardModelBase {
	public boolean shouldShowPromo;
	
	public static PromotionAdBillboardModelBase instance() {
		return null;
	}
	
	public boolean shouldShow() {
		return false;
	}
	
	public boolean wasTapped(final CGPoint sp) {
		return false;
	}
}
