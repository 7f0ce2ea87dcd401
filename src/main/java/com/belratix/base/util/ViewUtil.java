package com.belratix.base.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belratix.base.RootAppBase;
import com.belratix.base.view.ConnectionErrorDialogView;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.ProcessingView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.WeakHashMap;

/**
 * Keeps the stack of overlays shown over the current activity (dialogs, menus, the processing
 * spinner) and small view helpers: touch feedback and flashing arrows.
 */
public class ViewUtil {

	/**
	 * Dialogs are not shown before this time, in milliseconds; 0 lets them show.
	 */
	public static long dontShowDialogsUntil = 0;

	/**
	 * Bottom first, top last.
	 */
	private static ArrayList<View> overlays = new ArrayList<View>();

	/**
	 * Overlays shown with disableTouch. They take every touch, and Back leaves them in place until
	 * their owner hides them.
	 */
	private static HashSet<View> touchDisabledOverlays = new HashSet<View>();

	private static WeakHashMap<View, ObjectAnimator> flashingViews = new WeakHashMap<View, ObjectAnimator>();

	public static void showOverlay(View view) {
		showOverlay(view, false);
	}

	/**
	 * Puts the view over the current activity, filling it, on top of the overlays already shown.
	 * A view that is already showing is moved to the top.
	 */
	public static void showOverlay(View view, boolean disableTouch) {
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		overlays.remove(view);
		overlays.add(view);
		if (disableTouch) {
			view.setClickable(true);
			touchDisabledOverlays.add(view);
		}
		RootAppBase.instance().currentActivity().addContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (view instanceof DialogView) {
			((DialogView) view).display();
		}
	}

	/**
	 * Takes the view out of whatever holds it, whether or not it was shown as an overlay.
	 */
	public static void hideOverlay(View view) {
		overlays.remove(view);
		touchDisabledOverlays.remove(view);
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	/**
	 * Removes every overlay without running any dialog's own dismiss. The processing spinner goes
	 * through RootAppBase, so that the next setProcessing(true) shows a new one.
	 */
	public static void popAllOverlays() {
		RootAppBase.hideProcessing();
		for (View view : new ArrayList<View>(overlays)) {
			hideOverlay(view);
		}
	}

	public static boolean showingOverlay() {
		return !overlays.isEmpty();
	}

	/**
	 * Back closes the top overlay: a dialog through its dismiss, any other view by hiding it. An
	 * overlay shown with disableTouch stays. Returns false when no overlay is showing.
	 */
	public static boolean handleBackPressed() {
		if (overlays.isEmpty()) {
			return false;
		}
		View top = overlays.get(overlays.size() - 1);
		if (!touchDisabledOverlays.contains(top)) {
			if (top instanceof DialogView) {
				((DialogView) top).dismiss();
			} else {
				hideOverlay(top);
			}
		}
		return true;
	}

	/**
	 * Shows the processing spinner, which blocks touches, or hides it.
	 */
	public static void setProcessing(boolean processing) {
		if (processing) {
			RootAppBase.showProcessing(true);
		} else {
			RootAppBase.hideProcessing();
		}
	}

	public static boolean isProcessingShowing() {
		return isShowing(ProcessingView.class);
	}

	public static boolean isConnectionErrorShowing() {
		return isShowing(ConnectionErrorDialogView.class);
	}

	private static boolean isShowing(Class<? extends View> overlayClass) {
		for (View view : overlays) {
			if (overlayClass.isInstance(view)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Dims the view while it is pressed. Its clicks are left to its own listener. A null view is
	 * ignored.
	 */
	public static void addTouchFeedback(View view) {
		if (view == null) {
			return;
		}
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					v.setAlpha(0.6f);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setAlpha(1.0f);
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Flashes the view by fading it out and in; times is the number of repeats. With autoreverse
	 * each flash fades back in, otherwise it jumps back to full. A new flash replaces one still
	 * running on the same view, and the view ends fully opaque.
	 */
	public static void flashArrow(View view, float times, boolean autoreverse) {
		ObjectAnimator running = flashingViews.remove(view);
		if (running != null) {
			running.cancel();
		}
		ObjectAnimator flash = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.2f);
		flash.setDuration(300);
		flash.setRepeatCount((int) times);
		flash.setRepeatMode(autoreverse ? ValueAnimator.REVERSE : ValueAnimator.RESTART);
		flash.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				((View) ((ObjectAnimator) animation).getTarget()).setAlpha(1.0f);
			}
		});
		flashingViews.put(view, flash);
		flash.start();
	}
}
