package com.belratix.base.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Full-screen cover with a spinner in its middle, shown while the app waits (ViewUtil.setProcessing).
 * Activities also use it with a black background to hide the screen while it loads.
 */
public class ProcessingView extends FrameLayout {

	public ProcessingView(Context context) {
		super(context);
		setBackgroundColor(0x80000000);
		addView(new ProgressBar(context), new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
}
