/*
 * Holds state for a paged scrolling screen: page control, scroll view, arrow buttons, page count,
 * item list, default key and default page size; the class declares no methods.
 */
package com.belratix.casual.activity;

import android.widget.Button;

import com.belratix.base.view.S8PageControl;
import com.belratix.base.view.S8ScrollView;

import java.util.ArrayList;

public class ScrollActivityBase extends S8Activity{
	protected S8PageControl pageControl;
		
	int pageCount;
	boolean pageControlUsed;
	
	ArrayList itemList;
	String defaultKey;
	int defaultPageHeight;
	int defaultPageWidth;
	


    protected S8ScrollView scrollView;
    
    protected Button leftScrollArrow;
    protected Button rightScrollArrow;
    
}
