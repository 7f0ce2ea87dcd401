package com.belratix.base.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * List adapter made of sections, each a header followed by its rows. Positions run through the
 * sections in order: with two sections of 2 and 1 rows, position 0 is header 0, 1 and 2 are its
 * rows, 3 is header 1 and 4 its row.
 */
public abstract class TableViewAdapter extends BaseAdapter {

	private static final int VIEW_TYPE_HEADER = 0;
	private static final int VIEW_TYPE_ROW = 1;

	protected abstract int getSections();

	protected abstract int getRows(int section);

	protected abstract View getHeader(int section, View convertView, ViewGroup parent);

	protected abstract View getView(int section, int row, View convertView, ViewGroup parent);

	@Override
	public int getCount() {
		int count = 0;
		for (int section = 0; section < getSections(); section++) {
			count += 1 + getRows(section);
		}
		return count;
	}

	/**
	 * Section and row of a position; row -1 stands for the section's header.
	 */
	private int[] sectionAndRow(int position) {
		for (int section = 0; section < getSections(); section++) {
			int size = 1 + getRows(section);
			if (position < size) {
				return new int[] { section, position - 1 };
			}
			position -= size;
		}
		throw new IndexOutOfBoundsException("position past the last section");
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return sectionAndRow(position)[1] < 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ROW;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] sr = sectionAndRow(position);
		if (sr[1] < 0) {
			return getHeader(sr[0], convertView, parent);
		}
		return getView(sr[0], sr[1], convertView, parent);
	}

	/**
	 * Rows carry no item object; subclasses bind their own data in getView.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
