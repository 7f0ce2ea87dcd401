/*
 * Reports the size of a home item, with a larger width and height pair when
 * S8ActivityBase.isTablet is true for the given context; setup does nothing.
 */
package com.belratix.app.views;

import android.content.Context;
import android.widget.RelativeLayout;

import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.view.Setupable;

public class HomeItemView extends RelativeLayout implements Setupable {

	static private int ITEM_WIDTH = 105;
	static private int ITEM_HEIGHT = 195;
	
	static private int ITEM_WIDTH_LARGE = 158;
	static private int ITEM_HEIGHT_LARGE = 293;
	
	public HomeItemView(Context context) {		
		super(context);
	}

	/**
	 * Picks ITEM_HEIGHT_LARGE on a tablet and ITEM_HEIGHT otherwise, so 293 or 195.
	 */
	static public int getItemHeight(Context context){
		return S8ActivityBase.isTablet(context)? ITEM_HEIGHT_LARGE : ITEM_HEIGHT;
	}
	
	static public int getItemWidth(Context context){
		return S8ActivityBase.isTablet(context)? ITEM_WIDTH_LARGE : ITEM_WIDTH;
	}
	
	/**
	 * The Setupable call is met with no work, and the data argument is ignored.
	 */
	@Override
	public void setup(Object data) {
		
	}
}
