/*
 * The Adapter subclass supplies only the section count, the row counts and per-item views.
 * TableViewAdapter itself turns flat list positions into headers and rows. Each view's tag records
 * which header or row was asked for, so the test can walk every position and check the mapping. It
 * also checks the view type of each position, the reuse of a passed-in view, and that the count is
 * recomputed after the row data changes.
 */
package com.belratix.base.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Sections flattened into list positions: each section's header, then its rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TableViewAdapterTest {

	/**
	 * Sections of 2, 0 and 1 rows; each view is tagged with what was asked for.
	 */
	static class Adapter extends TableViewAdapter {
		/**
		 * The array is mutable on purpose: the test later changes rows[1] to check that counts
		 * follow the data.
		 */
		final int[] rows = { 2, 0, 1 };

		protected int getSections() {
			return rows.length;
		}

		protected int getRows(int section) {
			return rows[section];
		}

		protected View getHeader(int section, View convertView, ViewGroup parent) {
			return tagged(convertView, "header " + section);
		}

		protected View getView(int section, int row, View convertView, ViewGroup parent) {
			return tagged(convertView, "row " + section + "." + row);
		}

		/**
		 * A passed-in convertView is reused and only retagged, which keeps recycled views intact.
		 */
		private View tagged(View convertView, String tag) {
			View view = convertView != null ? convertView : new View(RuntimeEnvironment.getApplication());
			view.setTag(tag);
			return view;
		}
	}

	@Test
	public void positionsRunThroughEachSectionsHeaderThenItsRows() {
		Adapter adapter = new Adapter();
		// Section 0's header is at 0 and its rows at 1–2. Empty section 1 contributes only its
		// header at 3. Section 2's header is at 4 and its row at 5. That is 3 headers plus 3 rows,
		// 6 positions.
		String[] expected = { "header 0", "row 0.0", "row 0.1", "header 1", "header 2", "row 2.0" };
		int[] types = { 0, 1, 1, 0, 0, 1 };

		assertEquals(expected.length, adapter.getCount());
		// Headers report view type 0 and rows type 1.
		assertEquals(2, adapter.getViewTypeCount());
		for (int position = 0; position < expected.length; position++) {
			assertEquals(expected[position], adapter.getView(position, null, null).getTag());
			assertEquals(types[position], adapter.getItemViewType(position));
		}

		View recycled = new View(RuntimeEnvironment.getApplication());
		// The view passed in as convertView must come back as the same object.
		assertSame(recycled, adapter.getView(5, recycled, null));

		// The counts follow the data.
		adapter.rows[1] = 1;
		// With 1 row in section 1 the count becomes 7. Section 1's row takes position 4, which
		// pushes section 2's header to 5 and its row to 6.
		assertEquals(7, adapter.getCount());
		assertEquals("row 1.0", adapter.getView(4, null, null).getTag());
		assertEquals("header 2", adapter.getView(5, null, null).getTag());
	}
}
