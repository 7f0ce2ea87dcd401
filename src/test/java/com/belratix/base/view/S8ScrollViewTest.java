/*
 * The test builds an S8ScrollView from an adapter of three single-item pages and asks for the
 * second page while the view has no size yet. It then lays the view out and checks that the scroll
 * offset lands exactly one view width in.
 */
package com.belratix.base.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The page asked for before the view has a size is the one shown once it is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class S8ScrollViewTest {

	/** Three pages of one plain view each. */
	static class Pages implements S8ScrollView.Adapter {
		/**
		 * One row of one 40 by 40 item per page, with no spacing or padding, and 3 items in total.
		 * That gives 3 pages: index 0, 1 and 2.
		 */
		public int rowsPerPage() { return 1; }
		public int itemsPerRow() { return 1; }
		public int itemsPerPage() { return 1; }
		public float getItemWidth() { return 40; }
		public float getItemHeight() { return 40; }
		public float getHorizontalSpacing() { return 0; }
		public float getVerticalSpacing() { return 0; }
		public float getContentPaddingLeft() { return 0; }
		public float getContentPaddingTop() { return 0; }
		public int getNumberOfItems() { return 3; }
		public Class<? extends View> getItemViewClass(int index) { return View.class; }
		public void setupView(int index, View view) {}
		public S8ScrollView.FillingOrder getScrollViewFillingOrder() { return S8ScrollView.FillingOrder.RowFirst; }
	}

	@Test
	public void pageSetBeforeLayoutShowsOnceLaidOut() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		S8ScrollView view = new S8ScrollView(activity, null);
		// The view is still unattached and has width 0, so the test expects page index 1 to be
		// applied only after layout.
		view.setAdapter(new Pages(), 1, 0);

		// First size change and layout pass.
		activity.setContentView(view);
		// Running the main looper until it is idle lets the pending size change and layout pass
		// happen.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(view.getWidth() > 0);
		// Page 1 of pages one view wide starts at 1 × width. For example, a width of 320 gives
		// scrollX 320.
		assertEquals(view.getWidth(), view.getScrollX());
	}
}
