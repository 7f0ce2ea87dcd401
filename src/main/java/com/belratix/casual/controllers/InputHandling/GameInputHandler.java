/*
 * Turns queued input records into notifications, one at a time, in the order they arrived. Callers
 * build records through enqueueInput, which appends an InputWrapper to inputQueue.
 * processInputQueue later drains the queue from the front, stores each record's point1 in
 * currentlyProcessingScreenTouchPoint, and sends the record to the handler for its action. That
 * handler posts the matching notification name. The shared instance() object holds the queue, the
 * inputMode that controls drag notifications, and the touchCanceled flag that blocks most posts.
 */
package com.belratix.casual.controllers.InputHandling;

import com.belratix.base.util.NSNotificationCenter;
import com.belratix.dolphin.drive.geometry.CGPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Process inputs such as touchDown, touchUp, draggedFrom, zoom, etc.
 * and post the matching notifications through
 * <code>NSNotificationCenter.defaultCenter()</code>, with the
 * {@link InputWrapper} as the notification object.
 */
public class GameInputHandler {
	
	public static final String TOUCH_DOWN_NOTIFICATION_NAME = "didReceiveTouchDown";
	public static final String TOUCH_UP_NOTIFICATION_NAME = "didReceiveTouchUp";
	public static final String DOUBLE_TOUCH_DOWN_NOTIFICATION_NAME = "didReceiveDoubleTouchDown";
	public static final String DRAGGED_FROM_TO_NOTIFICATION_NAME = "didReceiveDragFromTo";
	public static final String DRAGGED_END_NOTIFICATION_NAME = "didReceiveDragEnd";
	public static final String ZOOM_NOTIFICATION_NAME = "didReceiveZoom";
	
	/**
	 * Each value maps to one handler in processInputQueue, except
	 * InputActionDraggedFromToNoScroll, which is accepted but posts nothing.
	 */
	public enum InputAction
	{
		InputActionTouchDown,
		InputActionTouchUp,
		InputActionDoubleTouchDown,
		InputActionDraggedFromTo,
		InputActionDragEnd,
		InputActionZoom,
		InputActionDraggedFromToNoScroll
	}
	/**
	 * Drag steps are posted only in InputModeNone, and reset() returns to that mode.
	 */
	public enum InputMode
	{
		InputModeNone,
		InputModeDragCursor
	}
	
	/**
	 * For drag steps, point1 is the previous anchor and point2 the new position. For zoom, point1
	 * is the pinch midpoint and zoom is the scale factor. Other actions carry only point1.
	 */
	public static class InputWrapper {
		public InputAction action;
		public CGPoint point1;
		public CGPoint point2;
		public float zoom;
		
		@Override
		public String toString() {
			return "InputWrapper [action=" + action + ", point1=" + point1
					+ ", point2=" + point2 + ", zoom=" + zoom + "]";
		}
		
	}
	
	/**
	 * Still holds the last dispatched point1 after the queue is empty.
	 */
	public CGPoint currentlyProcessingScreenTouchPoint;
	public InputMode inputMode;
	/**
	 * While true, every handler except zoom skips posting.
	 */
	private boolean touchCanceled = false;
	
	/**
	 * Kept in arrival order: appended at the end by enqueueInput and removed from index 0 by
	 * processInputQueue.
	 */
	private List<InputWrapper> inputQueue = new ArrayList<InputWrapper>();
	
	private static GameInputHandler instance;
	/**
	 * Creates the shared handler on the first call and returns that same object afterwards.
	 */
	public static GameInputHandler instance(){
		if(instance == null)
			instance = new GameInputHandler();
		return instance;
	}
	

	protected GameInputHandler() {
		reset();
	}

    public void reset() {
		inputMode = InputMode.InputModeNone;
	}

	/**
	 * A drag step is dropped when touchCanceled is set or when inputMode is anything other than
	 * InputModeNone, such as InputModeDragCursor.
	 */
	protected void draggedFrom(InputWrapper wrapper,
			boolean adjustForBoundary) {
		if (!touchCanceled) {
			if (inputMode == InputMode.InputModeNone) {
				NSNotificationCenter.defaultCenter().postNotification(DRAGGED_FROM_TO_NOTIFICATION_NAME, wrapper, null);
			}
		}
	}

	protected void dragEnd(InputWrapper wrapper) {
		if (!touchCanceled) {
			// Resetting before posting means listeners of the drag-end notification already see
			// InputModeNone, so the next drag passes the mode check.
			reset();
			NSNotificationCenter.defaultCenter().postNotification(DRAGGED_END_NOTIFICATION_NAME, wrapper, null);
		}
	}
	
	protected void touchUp(InputWrapper wrapper)
	{
		if (!touchCanceled) {
			NSNotificationCenter.defaultCenter().postNotification(TOUCH_UP_NOTIFICATION_NAME, wrapper, null);
		}
	}
	
	protected void doubleTouchDown(InputWrapper wrapper)
	{
		if (!touchCanceled) {
			NSNotificationCenter.defaultCenter().postNotification(DOUBLE_TOUCH_DOWN_NOTIFICATION_NAME, wrapper, null);
		}
	}
	
	/**
	 * Unlike the other handlers, zoom ignores touchCanceled.
	 */
	protected void zoom(InputWrapper wrapper)
	{		
		NSNotificationCenter.defaultCenter().postNotification(ZOOM_NOTIFICATION_NAME, wrapper, null);
	}
	
	protected void touchDown(InputWrapper wrapper)
	{
		if (!touchCanceled) {
			NSNotificationCenter.defaultCenter().postNotification(TOUCH_DOWN_NOTIFICATION_NAME, wrapper, null);
		}
	}
	
	/**
	 * The wrapper keeps the caller's CGPoint references rather than copies. Nothing is posted
	 * until processInputQueue runs.
	 */
	public void enqueueInput(InputAction action, CGPoint point1, CGPoint point2, float zoom) {
		InputWrapper wrapper = new InputWrapper();
		wrapper.action = action;
		wrapper.point1 = point1;
		wrapper.point2 = point2;
		wrapper.zoom = zoom;
		
		inputQueue.add(wrapper);
	}
	
	/**
	 * Dispatches all queued inputs in order, then empties the queue.
	 */
	public void processInputQueue() {
		// Size is checked on each pass, so inputs enqueued by listeners during dispatch are
		// handled in this same call.
		while (inputQueue.size() > 0) {
			InputWrapper wrapper = inputQueue.get(0);
			
			currentlyProcessingScreenTouchPoint = wrapper.point1;
			switch (wrapper.action) {
			case InputActionTouchDown:
				touchDown(wrapper);
				break;
			case InputActionTouchUp:
				touchUp(wrapper);
				break;
			case InputActionDoubleTouchDown:
				doubleTouchDown(wrapper);
				break;
			case InputActionDraggedFromTo:
				draggedFrom(wrapper, false);
				break;
			case InputActionDragEnd:
				dragEnd(wrapper);
				break;
			case InputActionZoom:
				zoom(wrapper);
				break;
			case InputActionDraggedFromToNoScroll:
				// nop
				break;
			}
			
			// The record is removed only after its handler returns, so it stays at the head of the
			// queue while listeners run.
			inputQueue.remove(0);
		}
	}
	

}
