/*
 * Holds app-wide constants and, in init(), a mapping from type-name strings to model classes and
 * the client version values stored in ConfigManager.
 */
package com.belratix.base;

import com.belratix.app.model.AppConstants;
import com.belratix.base.promotion.model.PromotionAdBarItem;
import com.belratix.base.promotion.model.PromotionAdDialog;
import com.belratix.base.promotion.model.PromotionAdMenuItem;
import com.belratix.base.promotion.model.PromotionAdNewsIcon;
import com.belratix.base.util.ProductInfo;
import com.belratix.dolphin.promotion.model.PromotionAdBillboard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class RootAppConfig {

	public static boolean RESOURCE_HELPER_LOGGING = false;
	
	public static final boolean ENABLE_STRICT_MODE = false;
	
	public static final boolean IAP_DEBUGGING = false;
	
	public static final boolean ENABLE_NEW_MARKET = false;
	
	/**
	 * Filled only by init(); lookups by type name find nothing until init() has run.
	 */
	public static final HashMap<String,Class<?>> nameClassMap = new HashMap<String,Class<?>>();
	
	public static final Set<String> activitiesThatGrabDialogs = new HashSet<String>();
	
	public static final Set<String> activitiesThatClearDrawables = new HashSet<String>();

	public static final float zoomModifier = .8f;
	
	public static final int LRU_CACHE_SIZE = 1000000;
	
	/**
	 * put overwrites existing entries, so calling init() more than once leaves the same mapping
	 * and ConfigManager values.
	 */
	public static void init()
	{
		// mapping of type names to model classes
		nameClassMap.put("AppConstants", AppConstants.class);
		nameClassMap.put("MandatoryNotice", MandatoryNotice.class);
		nameClassMap.put("ProductInfo", ProductInfo.class);
		nameClassMap.put("PromotionAdBarItem", PromotionAdBarItem.class);
		nameClassMap.put("PromotionAdDialog", PromotionAdDialog.class);
		nameClassMap.put("PromotionAdMenuItem", PromotionAdMenuItem.class);
		nameClassMap.put("PromotionAdNewsIcon", PromotionAdNewsIcon.class);
		nameClassMap.put("PromotionAdBillboard", PromotionAdBillboard.class);
		
		ConfigManager.instance().setValue("CLIENT_VERSION", "1.1.1.5g");
		ConfigManager.instance().setValue("CLIENT_CONTENT_CDN_VERSION", "1020");
	}
	
	
}
