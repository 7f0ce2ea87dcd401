/*
 * Enlarges a layout's whole view tree once, after its first changed layout pass. onLayout starts a
 * recursive walk that replaces each child's layout params with scaled copies and doubles the pixel
 * text size of text views that are not containers. A flag stops the walk from running again when
 * the replaced params cause further layout passes.
 */
package com.belratix.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * On the first layout change, all descendants are scaled recursively. Sizes and left and top margins
 * grow by 1.5, and text size by 2.
 */
public class S8RelativeLayout extends RelativeLayout {

	/**
	 * Set before the walk starts and never cleared, so scaling happens at most once per instance.
	 */
	private boolean mScaled = false;

	public S8RelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private static int scaleSize(int size) {
		// Negative sizes are the MATCH_PARENT and WRAP_CONTENT markers and pass through unchanged;
		// a positive size such as 100 becomes 150.
		return size < 0 ? size : (int)(size * 1.5);
	}

	void scaleChildViews(ViewGroup v) {
		int count = v.getChildCount();
		
		for (int i = 0; i < count; i++) {
			View childView = v.getChildAt(i);
			
			Log.i(">>>", childView.toString());
			
			// The parent tested here is the group v being walked; children of other container
			// types keep their params but are still recursed into.
			if (childView.getParent() instanceof LinearLayout) {
	    		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)childView.getLayoutParams();
	    		// Width and height are scaled; weight, gravity and margins carry over.
	    		LinearLayout.LayoutParams newLinearParams = new LinearLayout.LayoutParams(scaleSize(params.width), scaleSize(params.height), params.weight);
	    		newLinearParams.gravity = params.gravity;
	    		newLinearParams.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);
	    		childView.setLayoutParams(newLinearParams);
	    	} else if (childView.getParent() instanceof RelativeLayout) {
	    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)childView.getLayoutParams();
	    		RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(scaleSize(params.width), scaleSize(params.height));
	    		// Only the left and top margins are scaled here; the right and bottom margins are
	    		// copied unchanged.
	    		newParams.setMargins((int)(params.leftMargin * 1.5), (int)(params.topMargin * 1.5), params.rightMargin, params.bottomMargin);
	    		int verbs[] = params.getRules();
	    		// The rule array is indexed by verb, so each entry is re-added under its own index
	    		// with its anchor value.
	    		for(int x = 0; x < verbs.length; x++) {
	    			newParams.addRule(x, verbs[x]);
	    		}
	    		childView.setLayoutParams(newParams);
	    	}
			
			if (childView instanceof ViewGroup) {
				scaleChildViews((ViewGroup)childView);
			} else if (childView instanceof TextView){
				TextView tv = (TextView)childView;
				// Reached only for views that are not containers; the size is read and set in
				// pixels, so 20 px becomes 40 px at any density.
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (tv.getTextSize() * 2.0f));
			}
		}
	}

    @Override	
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// super runs first so the children are laid out before scaling; each setLayoutParams call
		// then requests another layout.
		super.onLayout(changed, l, t, r, b);
		if (changed && !mScaled) {
			mScaled = true;
			scaleChildViews(this);
		}
	}
}
