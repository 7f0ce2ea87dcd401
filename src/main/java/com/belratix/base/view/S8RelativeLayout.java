package com.belratix.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * On every layout change, all descendants are scaled recursively. Sizes and left and top margins
 * grow by 1.5, and text size by 2.
 */
public class S8RelativeLayout extends RelativeLayout {

	public S8RelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	void scaleChildViews(ViewGroup v) {
		int count = v.getChildCount();
		
		for (int i = 0; i < count; i++) {
			View childView = v.getChildAt(i);
			
			Log.i(">>>", childView.toString());
			
			if (childView.getParent() instanceof LinearLayout) {
	    		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)childView.getLayoutParams();
	    		// Only width and height carry over, so any other LinearLayout parameters are
	    		// dropped.
	    		childView.setLayoutParams(new LinearLayout.LayoutParams((int)(params.width * 1.5), (int)(params.height * 1.5)));
	    	} else if (childView.getParent() instanceof RelativeLayout) {
	    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)childView.getLayoutParams();
	    		RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams((int)(params.width * 1.5), (int)(params.height * 1.5));
	    		newParams.setMargins((int)(params.leftMargin * 1.5), (int)(params.topMargin * 1.5), 0, 0);
	    		int verbs[] = params.getRules();
	    		// The rules array is indexed by verb, so each index is passed back as its own
	    		// verb.
	    		for(int x = 0; x < verbs.length; x++) {
	    			newParams.addRule(x, verbs[x]);
	    		}
	    		childView.setLayoutParams(newParams);
	    	}
			
			if (childView instanceof ViewGroup) {
				scaleChildViews((ViewGroup)childView);
			} else if (childView instanceof TextView){
				TextView tv = (TextView)childView;
				tv.setTextSize((tv.getTextSize() * 2.0f));
			}
		}
	}

    @Override	
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			scaleChildViews(this);
		}
	}
}
