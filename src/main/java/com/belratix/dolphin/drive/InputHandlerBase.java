package com.belratix.dolphin.drive;

import android.view.MotionEvent;

/**
 * Receives the touches of the GL view (GLView.onTouchEvent).
 */
public interface InputHandlerBase {
	boolean getTouchDetected();

	void touchesBegan(MotionEvent event);

	void touchesMoved(MotionEvent event);

	void touchesEnded(MotionEvent event);

	void touchesCancelled(MotionEvent event);

	void multiTouchBegan(MotionEvent event);
}
