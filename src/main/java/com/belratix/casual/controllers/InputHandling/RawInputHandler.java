/*
 * Converts Android touch callbacks into GameInputHandler queue entries and marks the current
 * scene's touchInProgress. touchesBegan records the main pointer id and the drag anchor, then
 * queues a touch-down. One-finger moves become drag steps once they pass a 5-unit threshold.
 * Two-finger moves become zoom steps when the finger spacing changes by more than 1% between
 * events. Lifting the main pointer queues a drag end if a drag happened, otherwise a touch-up.
 * touchesBegan (or multiTouchBegan) must run before moves, because the move code depends on
 * mainPointerId, firstTouchInView and the previous touch pair.
 */
package com.belratix.casual.controllers.InputHandling;

import android.view.MotionEvent;

import com.belratix.casual.controllers.InputHandling.GameInputHandler.InputAction;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.InputHandlerBase;
import com.belratix.dolphin.drive.UI;
import com.belratix.dolphin.drive.geometry.CGPoint;

public class RawInputHandler implements InputHandlerBase {
	
	public UI orientation;
	public boolean touchDetected;
	/**
	 * Stays -1 until the first touch. findPointerIndex then gives a negative index, which every
	 * range check below rejects.
	 */
	private int mainPointerId = -1;
	/**
	 * Starts at the touch-down point and moves to each point emitted as a drag step, so
	 * consecutive drag steps chain end to start.
	 */
	private CGPoint firstTouchInView;
	private CGPoint previousTouch1, previousTouch2;
	private int lastTouchesCount;
	/**
	 * Once set, every later one-finger move emits a drag step whatever its distance, and the touch
	 * end becomes a drag end instead of a touch-up.
	 */
	private boolean hasInputMoved;
	
	private static RawInputHandler instance;
	
	/**
	 * Lazily created shared instance.
	 */
	public static RawInputHandler instance()
	{
		if(instance == null)
			instance = new RawInputHandler();
		
		return instance;
	}
	
	@Override
	public boolean getTouchDetected()
	{
		return touchDetected;
	}
	
	@Override
	public void touchesBegan(MotionEvent event)
	{
		DriveEngine.currentScene().touchInProgress = true;
		touchDetected = true;
		firstTouchInView = new CGPoint(event.getX(),event.getY());
		mainPointerId = event.getPointerId(0);
		hasInputMoved = false;
		GameInputHandler.instance().enqueueInput(InputAction.InputActionTouchDown, firstTouchInView, null, 0);
	}
	
	@Override
	public void multiTouchBegan(MotionEvent event)
	{
		// A second finger arriving with no recorded first touch is treated as a fresh touch-down,
		// but only when the event really has more than one pointer.
		if (!touchDetected || firstTouchInView == null)  {
			if(event.getPointerCount() > 1) {
				touchesBegan(event);
			}
		}
		
		int mainPointerIndex = event.findPointerIndex(mainPointerId);
		// Pointer index of the finger that triggered this event, taken from the action bits;
		// it is checked against the pointer count below.
		int secondPointerIndex = event.getActionIndex();
		
		// The previous pair is refreshed only when both indices are in range; otherwise the old
		// pair is kept for the next zoom comparison.
		if(mainPointerIndex >= 0 && mainPointerIndex < event.getPointerCount() &&
				secondPointerIndex >= 0 && secondPointerIndex < event.getPointerCount()){
			previousTouch1 = new CGPoint(event.getX(mainPointerIndex), event.getY(mainPointerIndex));
			previousTouch2 = new CGPoint(event.getX(secondPointerIndex), event.getY(secondPointerIndex));
		}
	}
	
	@Override
	public void touchesMoved(MotionEvent event)
	{
		DriveEngine.currentScene().touchInProgress = true;
		touchDetected = true;
		CGPoint currentTouch1;
		CGPoint currentTouch2;
		int mainPointerIndex = event.findPointerIndex(mainPointerId);
		
		if(mainPointerIndex >= 0 && mainPointerIndex < event.getPointerCount()){
			if (event.getPointerCount() == 1) {
				CGPoint newPoint = new CGPoint(event.getX(mainPointerIndex), event.getY(mainPointerIndex));

				float distance = distanceBetweenPoints(firstTouchInView, newPoint);
				// Example anchored at (100,100): a move to (103,104) is exactly 5.0 away and emits
				// nothing, while (104,104) is about 5.66 away, so it emits a drag from (100,100)
				// to (104,104) and re-anchors there.
				if (distance > 5.0 || hasInputMoved) {
					GameInputHandler.instance().enqueueInput(InputAction.InputActionDraggedFromTo,firstTouchInView,newPoint,0.0f);
					hasInputMoved = true;
					firstTouchInView = newPoint;
				}
			} else if (event.getPointerCount() == 2) { 
				// With exactly two pointers the indices are 0 and 1, so the other finger is 1
				// minus the main index.
				int secondPointerIndex = (1-mainPointerIndex);
				
				if(secondPointerIndex >= 0 && secondPointerIndex < event.getPointerCount()) {
					currentTouch1 = new CGPoint(event.getX(mainPointerIndex), event.getY(mainPointerIndex));
					currentTouch2 = new CGPoint(event.getX(secondPointerIndex), event.getY(secondPointerIndex));
					CGPoint previousRef1 = previousTouch1;
					CGPoint previousRef2 = previousTouch2;
					// The stored pair is replaced on every two-finger move, so the 1% test
					// compares consecutive events rather than the start of the pinch.
					previousTouch1 = currentTouch1;
					previousTouch2 = currentTouch2;
					float distance = distanceBetweenPoints(currentTouch1, currentTouch2);
					float previousDistance = distanceBetweenPoints(previousRef1, previousRef2);

					// only zoom when the pinch distance changed by more than 1%
					if (((distance/previousDistance) > 1.01f) || ((distance/previousDistance) < 0.99f)) {
						// The midpoint is truncated to whole units by the int casts.
						CGPoint averagePoint = new CGPoint((int) ((currentTouch1.x + currentTouch2.x) / 2.0f),
								(int) ((currentTouch1.y + currentTouch2.y) / 2.0f));

						// The factor is sqrt(previous/current). Fingers spreading from 100 to 121
						// apart give sqrt(100/121), about 0.909, while pinching inward gives a
						// value above 1.
						GameInputHandler.instance().enqueueInput(InputAction.InputActionZoom,averagePoint,null,(float) Math.sqrt(previousDistance/distance));
					}
				}
			}
		}
	}
	
	@Override
	public void touchesEnded(MotionEvent event)
	{
		// Both flags are cleared even when the main pointer is missing from the event and nothing
		// is queued.
		DriveEngine.currentScene().touchInProgress = false;
		touchDetected = false;
		int mainPointerIndex = event.findPointerIndex(mainPointerId);
		
		if(mainPointerIndex >= 0 && mainPointerIndex < event.getPointerCount())
		{
			CGPoint touch = new CGPoint(event.getX(mainPointerIndex), event.getY(mainPointerIndex));
			if (hasInputMoved) {
				GameInputHandler.instance().enqueueInput(InputAction.InputActionDragEnd,touch,null,0.0f);
			} else {
				GameInputHandler.instance().enqueueInput(InputAction.InputActionTouchUp,touch,null,0.0f);
			}
		}
	}
	
	@Override
	public void touchesCancelled(MotionEvent event)
	{
		// A cancelled gesture is finished the same way as a lifted finger, so it still queues a
		// touch-up or a drag end.
		touchesEnded(event);
	}
	
	private float distanceBetweenPoints(CGPoint firstPoint, CGPoint secondPoint)
	{
      // A missing point counts as zero distance, so a move without a recorded anchor never passes
      // the drag threshold on distance alone.
      if (firstPoint == null || secondPoint == null)
         return 0.0f;
      
      return (float) Math.sqrt((secondPoint.x - firstPoint.x) * (secondPoint.x - firstPoint.x) +
                        (secondPoint.y - firstPoint.y) * (secondPoint.y - firstPoint.y));
	}
	
}
