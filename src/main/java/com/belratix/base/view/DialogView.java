package com.belratix.base.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.belratix.base.StormHashMap;
import com.belratix.base.util.ViewUtil;

/**
 * Base of every dialog. A dialog inflates its layout into itself and is shown as an overlay over
 * the current activity; dismiss takes it out of whatever holds it (an overlay, or an
 * addContentView) and tells the delegate.
 */
public class DialogView extends RelativeLayout {

	/**
	 * Told when the dialog has been dismissed.
	 */
	public interface Delegate {
		public void dialogDidClose(View sender);
	}

	/**
	 * With true, touches that no child handles stop at the dialog instead of reaching the views
	 * underneath.
	 */
	protected boolean eatTouches = true;

	private Delegate delegate;

	public DialogView(Context context) {
		super(context);
	}

	/**
	 * Nothing is shown while ViewUtil.dontShowDialogsUntil (in milliseconds) lies in the future.
	 */
	public void show() {
		if (System.currentTimeMillis() < ViewUtil.dontShowDialogsUntil) {
			return;
		}
		ViewUtil.showOverlay(this);
	}

	/**
	 * Called by ViewUtil once the dialog has been put on screen.
	 */
	public void display() {
		setVisibility(VISIBLE);
	}

	public void dismiss() {
		ViewUtil.hideOverlay(this);
		if (delegate != null) {
			delegate.dialogDidClose(this);
		}
	}

	/**
	 * Subclasses update their views from the current data here.
	 */
	public void refresh() {
	}

	/**
	 * Subclasses read their content from a server dictionary here.
	 */
	public void init(StormHashMap dict) {
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event) || eatTouches;
	}
}
