/*
 * Each test resets ViewUtil's static overlay state and builds one Robolectric activity, then
 * checks overlays by whether they are children of that activity's content frame. setUp registers a
 * fresh TestApp in ConfigManager before the activity is built, clears leftover overlays and lifts
 * any hold on dialogs. RecordingDelegate captures every dialogDidClose call. That lets each test
 * tell a dismissal, which reports the close, from popAllOverlays, which reports nothing.
 */
package com.belratix.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import com.belratix.base.ConfigManager;
import com.belratix.base.RootAppBase;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.ProcessingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Dialogs and other overlays over the current activity: show, dismiss, Back, popping them all.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewUtilTest {

	/**
	 * An empty subclass gives Robolectric a public activity class that carries S8ActivityBase's
	 * behaviour.
	 */
	public static class TestActivity extends S8ActivityBase {
	}

	/**
	 * The app object only as far as its activity stack; the activity pushes itself when created.
	 */
	static class TestApp extends RootAppBase {
		TestApp() {
			// A new TestApp is made in every setUp, so each test starts from an empty stack.
			activityStack = new LinkedList<S8ActivityBase>();
		}
	}

	/**
	 * Keeps every sender in call order, so tests can count closes and check which dialog closed.
	 */
	static class RecordingDelegate implements DialogView.Delegate {
		final List<View> closed = new ArrayList<View>();

		public void dialogDidClose(View sender) {
			closed.add(sender);
		}
	}

	private TestActivity activity;
	private ViewGroup content;

	@Before
	public void setUp() {
		// This must come before the activity is built, because the activity looks for this app's
		// stack when it is created.
		ConfigManager.instance().setValue(ConfigManager.C_APP_BASE, new TestApp());
		// Overlays and the hold time are static and outlive a test, so both are reset here. A hold
		// time of 0 lies in the past, so show is never held back.
		ViewUtil.popAllOverlays();
		ViewUtil.dontShowDialogsUntil = 0;
		activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		// Shown overlays are expected to be direct children of this frame.
		content = (ViewGroup) activity.findViewById(android.R.id.content);
	}

	private DialogView dialog(RecordingDelegate delegate) {
		DialogView dialog = new DialogView(activity);
		dialog.setDelegate(delegate);
		return dialog;
	}

	@Test
	public void showPutsTheDialogOverTheActivityAndDismissTakesItOffAndTellsTheDelegate() {
		RecordingDelegate delegate = new RecordingDelegate();
		DialogView dialog = dialog(delegate);
		dialog.show();
		assertSame(content, dialog.getParent());
		assertTrue(ViewUtil.showingOverlay());

		// A dismissal removes the dialog and calls dialogDidClose exactly once with the dialog
		// itself.
		dialog.dismiss();
		assertNull(dialog.getParent());
		assertFalse(ViewUtil.showingOverlay());
		assertEquals(1, delegate.closed.size());
		assertSame(dialog, delegate.closed.get(0));

		// One added as content view, like the tutorial bubble, is taken off too.
		activity.addContentView(dialog, new ViewGroup.LayoutParams(-2, -2));
		dialog.dismiss();
		assertNull(dialog.getParent());

		// Not shown while dialogs are held back.
		ViewUtil.dontShowDialogsUntil = System.currentTimeMillis() + 60000;
		// The hold ends one minute (60000 ms) from now, so this show call adds nothing.
		dialog.show();
		assertNull(dialog.getParent());
	}

	@Test
	public void backClosesTheTopOverlayAndLeavesTouchBlockingOnes() {
		RecordingDelegate delegate = new RecordingDelegate();
		ProcessingView spinner = new ProcessingView(activity);
		DialogView bottom = dialog(delegate);
		View menu = new View(activity);
		DialogView top = dialog(delegate);
		// The spinner goes in first with the flag true. The Back steps below show that this makes
		// it take Back without closing.
		ViewUtil.showOverlay(spinner, true);
		bottom.show();
		ViewUtil.showOverlay(menu);
		top.show();

		// Each Back closes only the topmost overlay. The order is top, then the plain menu view,
		// then bottom, and the delegate sees only the two dialogs.
		assertTrue(ViewUtil.handleBackPressed());
		assertNull(top.getParent());
		assertEquals(1, delegate.closed.size());
		assertSame(content, menu.getParent());

		assertTrue(ViewUtil.handleBackPressed());
		assertNull(menu.getParent());
		assertSame(content, bottom.getParent());

		assertTrue(ViewUtil.handleBackPressed());
		assertNull(bottom.getParent());
		assertEquals(2, delegate.closed.size());

		// The spinner takes Back and stays until it is hidden.
		assertTrue(ViewUtil.handleBackPressed());
		assertSame(content, spinner.getParent());
		assertTrue(ViewUtil.isProcessingShowing());
		ViewUtil.hideOverlay(spinner);
		assertFalse(ViewUtil.isProcessingShowing());
		// With no overlay left, the result is false, so the activity handles Back itself.
		assertFalse(ViewUtil.handleBackPressed());
	}

	@Test
	public void popAllOverlaysTakesEveryOverlayOffWithoutDismissingDialogs() {
		RecordingDelegate delegate = new RecordingDelegate();
		DialogView dialog = dialog(delegate);
		dialog.show();
		ViewUtil.setProcessing(true);
		assertTrue(ViewUtil.isProcessingShowing());

		// Every overlay is removed without a dismissal, so delegate.closed stays empty.
		ViewUtil.popAllOverlays();
		assertNull(dialog.getParent());
		assertFalse(ViewUtil.showingOverlay());
		assertTrue(delegate.closed.isEmpty());

		// The spinner can be shown again afterwards.
		ViewUtil.setProcessing(true);
		assertTrue(ViewUtil.isProcessingShowing());
		ViewUtil.setProcessing(false);
		assertFalse(ViewUtil.showingOverlay());
	}
}
