/*
 * Keeps process-wide static screen state (native pixel size, its larger and smaller side, their
 * aspect, a size ratio, a density and an orientation code) and uses it to rescale Android views
 * that were laid out for a 320x480 reference screen. setNativeDimensions fills the derived fields
 * and should run first: until then the native size is 0, so orientedRect and center sit at the
 * origin and the adjust methods scale margins and sizes to 0. adjustViewGroup walks a view tree
 * and applies adjustViewPosition and adjustViewSize, which divide the native-to-reference ratio by
 * the display density read from the app's resources.
 */
package com.belratix.dolphin.drive;

import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.base.RootAppBase;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Rect;

public class ScreenMetrics 
{
	protected static final float scale = 1;

	public static int largestDimension = 480;
	public static int smallestDimension = 320;
	public static float landscapeAspect = 0.75f;
	/**
	 * Evaluated once at class load, giving 1.0 for the default 480; only setNativeDimensions
	 * recomputes it.
	 */
	public static float screenSizeRatio = largestDimension / 480.0f;
	public static float density = 1.0f;
	/**
	 * Orientation code; 3 and 4 make the adjust methods use the 480x320 landscape reference
	 * instead of 320x480.
	 */
	public static int orientation = 3;
	public static int nativeWidth = 0;
	public static int nativeHeight= 0;

	public static void setNativeDimensions(int width, int height)
	{
		nativeWidth = width;
		nativeHeight= height;

	    largestDimension = Math.max(nativeWidth, nativeHeight);
	    smallestDimension = Math.min(nativeWidth, nativeHeight);
	    landscapeAspect = (float)smallestDimension / (float)largestDimension;
		// Narrow screens scale by the short side and the others by the long side: 1280x720 has
		// aspect 0.5625, below 0.75, so 720 / 320 = 2.25, while 1024x768 is exactly 0.75, so 1024
		// / 480 ≈ 2.13.
		screenSizeRatio = (landscapeAspect < 0.75f ? smallestDimension / 320.0f : largestDimension / 480.0f);
	}

	public static void setOrientation(int orientation)
	{
		ScreenMetrics.orientation = orientation;
	}
	
	public static float scale()
	{
		return scale;
	}

	/**
	 * The orientation code is not consulted, so the order in which the caller passed the native
	 * width and height decides what oriented means.
	 */
	public static int orientedWidth()
	{
		return nativeWidth;
	}
	
	public static int orientedHeight()
	{
		return nativeHeight;
	}

	public static float screenSizeRatio()
	{
		return screenSizeRatio;
	}

	public static Rect orientedRect()
	{
		Rect retval = new Rect(0, 0, nativeWidth, nativeHeight);
		return retval;
	}

	// Sets the label's text size to the given size, shrinking it (down to 4) until the text fits in the max width
	public static void adjustTextSizeToFitString(TextView label, float maxWidth, String text, int defaultSize )
	{
		float screenScale = ScreenMetrics.density;
		Paint temp = new Paint();
		// Works on a copy of the label's paint so that trying sizes does not touch the label
		// before the final size is chosen.
		temp.set(label.getPaint());				
		
		float width = 0;
		int textSize = defaultSize;
		
		while (true) {
			temp.setTextSize(textSize);
			// Scaled by ScreenMetrics.density, not the resource density; e.g. 150 measured at
			// density 2 is 300, so with maxWidth 250 the size drops by one and is measured again.
			width = screenScale * temp.measureText(text);
			// Size 4 is the floor: the loop stops there even if the text is still too wide, and a
			// defaultSize of 4 or less is kept as given.
			if (width <= maxWidth || textSize <= 4) {			
				break;			
			}
	
			textSize--;
		}

		label.setTextSize(textSize);
	}
	
	public static CGPoint center()
	{
		return new CGPoint(orientedWidth() / 2, orientedHeight() / 2);
	}
	
	/**
	 * Children are adjusted before their parent; every call multiplies the current layout values,
	 * so running it twice on one tree scales twice.
	 */
	public static void adjustViewGroup(View view) {
		if (view instanceof ViewGroup) {
			int numOfChildren = ((ViewGroup) view).getChildCount();
			for (int i = 0; i < numOfChildren; ++i) {
				View child = ((ViewGroup) view).getChildAt(i);
				adjustViewGroup (child);
				
			}
		}
		
		ScreenMetrics.adjustViewPosition(view);
		ScreenMetrics.adjustViewSize(view);
	}
	
	public static void adjustViewPosition(View v) {
		adjustViewPosition(v,true, true, true, true);
	}
	
	public static void adjustViewPosition(View v, boolean left, boolean top, boolean right, boolean bottom) {
		float density=RootAppBase.instance().getResources().getDisplayMetrics().density;
		float oriWidth = 320.0f, oriHeight=480.0f;
		float wRatio, hRatio;
		// orientations 3 and 4 use the landscape reference size
		if (ScreenMetrics.orientation == 3 || ScreenMetrics.orientation == 4) {
			oriWidth = 480; oriHeight = 320;
		}
		
		// Native size over reference size, e.g. orientation 3 at 1280x720 gives wRatio ≈ 2.67 and
		// hRatio 2.25; at density 2 a left margin of 10 becomes (int)(10 * 2.67 / 2) = 13.
		wRatio = ScreenMetrics.orientedWidth()/oriWidth;
		hRatio = ScreenMetrics.orientedHeight()/oriHeight;
		// Only RelativeLayout and FrameLayout params change; views with other layout params keep
		// their margins.
		if (v.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
			if (left) params.leftMargin = (int)(params.leftMargin*wRatio/density);
			if (top) params.topMargin = (int)(params.topMargin*hRatio/density);
			if (right) params.rightMargin = (int)(params.rightMargin*wRatio/density);
			if (bottom) params.bottomMargin = (int)(params.bottomMargin*hRatio/density);
			
			v.setLayoutParams(params);
		} else if (v.getLayoutParams() instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)v.getLayoutParams();
			if (left) params.leftMargin = (int)(params.leftMargin*wRatio/density);
			if (top) params.topMargin = (int)(params.topMargin*hRatio/density);
			if (right) params.rightMargin = (int)(params.rightMargin*wRatio/density);
			if (bottom) params.bottomMargin = (int)(params.bottomMargin*hRatio/density);
			
			v.setLayoutParams(params);
		}
	}
		
	public static void adjustViewSize(View v) {
		float density=RootAppBase.instance().getResources().getDisplayMetrics().density;
		float oriWidth = 320.0f, oriHeight=480.0f;
		float wRatio, hRatio;
		// orientations 3 and 4 use the landscape reference size
		if (ScreenMetrics.orientation == 3 || ScreenMetrics.orientation == 4) {
			oriWidth = 480; oriHeight = 320;
		}
		
		wRatio = ScreenMetrics.orientedWidth()/oriWidth;
		hRatio = ScreenMetrics.orientedHeight()/oriHeight;
		if (v.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
			// Only positive sizes scale, so MATCH_PARENT, WRAP_CONTENT and 0 stay as they are.
			if (params.width > 0)
				params.width = (int)(params.width*wRatio/density);
			if (params.height > 0)
				params.height = (int)(params.height*hRatio/density);
			
			v.setLayoutParams(params);
		} else if (v.getLayoutParams() instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)v.getLayoutParams();
			if (params.width > 0)
				params.width = (int)(params.width*wRatio/density);
			if (params.height > 0)
				params.height = (int)(params.height*hRatio/density);
			
			v.setLayoutParams(params);
		}
		
		if (v instanceof TextView) {			
			// The smaller ratio keeps text within both directions; getTextSize is in pixels, so
			// ratio 2.25, density 2 and 28 px give 2.25/2 * 28/2 = 15.75 dip.
			float ratio = Math.min(wRatio, hRatio);
			float textSize;
			textSize = ratio/density;
			textSize *= ((TextView)v).getTextSize()/density;
			((TextView)v).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			int left, right, bottom, top;
			
			// Padding uses the same ratio/density factor, truncated to whole pixels.
			left = (int)(((TextView)v).getPaddingLeft()*(ratio/density));
			top = (int)(((TextView)v).getPaddingTop()*(ratio/density));
			right = (int)(((TextView)v).getPaddingRight()*(ratio/density));
			bottom = (int)(((TextView)v).getPaddingBottom()*(ratio/density));
						
			((TextView)v).setPadding(left, top, right, bottom);
		}
	}
}
