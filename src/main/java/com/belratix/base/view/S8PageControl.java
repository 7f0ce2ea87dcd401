/*
 * Draws a centred row of white page-indicator dots, with the current page opaque and the others
 * translucent. The setters store the page count and the current index, then invalidate so that
 * onDraw repaints from those two fields. onMeasure asks for the dots' natural width at the display
 * density, and onDraw fits the dots into whatever width it receives by shrinking the gaps. In the
 * layout editor the view shows only a grey background.
 */
package com.belratix.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class S8PageControl extends View {
	
	/**
	 * Dot radius and the gap between dot edges, both in density-independent units that are
	 * multiplied by the display density before use.
	 */
	protected final static float CIRCLE_RADIUS  = 3.5f, CIRCLE_SPACING = 15.0f;
	
	/**
	 * A currentPage of -1 matches no index, so every dot draws dimmed until a page is set.
	 */
	protected int numberOfPages = 0, currentPage = -1;

	public S8PageControl(Context context) {
		super(context);
		if (isInEditMode()) {
			setBackgroundColor(0xff404040);
		}
	}
	
	public S8PageControl(Context context, AttributeSet attrs) {
		super (context, attrs);
		if (isInEditMode()) {
			setBackgroundColor(0xff404040);
		}
	}
	
	public void setNumberOfPages(int numberOfPages) {
		this.numberOfPages = numberOfPages;
		invalidate();
	}
	
	public int getNumberOfPages() {
		return numberOfPages;
	}
	
	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
		invalidate();
	}
	
	public int getCurrentPage() {
		return currentPage;
	}
	
	/**
	 * Shared by every instance, so onDraw sets the colour and alpha on each pass before drawing.
	 */
	static final Paint cachedPaint = new Paint();
	
    @Override	
	protected void onDraw(Canvas canvas) {
    	if (isInEditMode()) {
    		return;
    	}
    	
    	cachedPaint.setStyle(Paint.Style.FILL);
    	cachedPaint.setAlpha(0);
    	canvas.drawPaint(cachedPaint);
    	
    	float scale = 1.0f;
    	
    	try {
        	scale = getResources().getDisplayMetrics().density;
    	} catch (Exception e) {
    	}
    	
    	float circleradius = scale * CIRCLE_RADIUS, circlespacing = scale * CIRCLE_SPACING;
    	
    	// shrink the spacing (down to one radius) when the dots don't fit the width
    	float needed = numberOfPages * 2 * circleradius + (numberOfPages - 1) * circlespacing;
    	if (needed > getMeasuredWidth() && numberOfPages >= 2) {
    		// Example at density 2 with five pages: the radius is 7, the gap is 30 and needed is
    		// 190; in a 150-wide view the gap becomes (150 - 70) / 4 = 20, which is not below the
    		// radius, so needed becomes 150 and the first dot's centre lands at x = 7.
    		circlespacing = (getMeasuredWidth() - numberOfPages * 2 * circleradius) / (numberOfPages - 1);
    		if (circlespacing < circleradius) {
    			circlespacing = circleradius;
    		}
    		
    		needed = numberOfPages * 2 * circleradius + (numberOfPages - 1) * circlespacing;
    	}
    	
    	// The first dot's centre sits at half the leftover width plus one radius; when even the
    	// one-radius gap overflows, the leftover is negative and the row starts left of the view.
    	float px = (getMeasuredWidth() - needed) / 2 + circleradius, py = getMeasuredHeight() / 2.0f;
    	
    	cachedPaint.setColor(0xffffffff);
    	
    	for (int i = 0; i < numberOfPages; i++) {
    		if (i == currentPage) {
    			cachedPaint.setAlpha(255);
    		} else {
    			cachedPaint.setAlpha(120);
    		}

    		canvas.drawCircle(px, py, circleradius, cachedPaint);
    		
    		px += 2 * circleradius + circlespacing;
    	}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxw = MeasureSpec.getSize(widthMeasureSpec);
		int maxh = MeasureSpec.getSize(heightMeasureSpec);
		int mwm = MeasureSpec.getMode(widthMeasureSpec);
		int mhm = MeasureSpec.getMode(heightMeasureSpec);
		
		// The previous measured size seeds the result and acts as a floor, so the view never
		// reports a size smaller than its last measurement.
		int width = getMeasuredWidth(), height = getMeasuredHeight();
		
    	float scale = 1.0f;
    	
    	try {
        	scale = getResources().getDisplayMetrics().density;
    	} catch (Exception e) {
    	}
    	
    	if (numberOfPages <= 0) {
    		width = 0;
    	} else {
    		// Natural width, e.g. five pages at density 2 gives (int)(2 * (35 + 60)) = 190 pixels;
    		// the height is a fixed 8 units, which is 16 pixels at that density.
    		width = (int) (scale * (numberOfPages * 2 * CIRCLE_RADIUS + (numberOfPages - 1) * CIRCLE_SPACING));
    	}
    	if (width < getMeasuredWidth()) {
    		width = getMeasuredWidth();
    	}
    	height = (int) (scale * 8.0f);
    	if (height < getMeasuredHeight()) {
    		height = getMeasuredHeight();
    	}
		
		// An exact spec replaces the computed size, an at-most spec only caps it, and an
		// unspecified spec keeps it.
		if (mwm == MeasureSpec.AT_MOST) {
			if (width > maxw) width = maxw;
		} else if (mwm == MeasureSpec.EXACTLY) {
			width = maxw;
		}
		
		if (mhm == MeasureSpec.AT_MOST) {
			if (height > maxh) height = maxh;
		} else if (mhm == MeasureSpec.EXACTLY) {
			height = maxh;
		}
        
        setMeasuredDimension(width, height);
	}

}
