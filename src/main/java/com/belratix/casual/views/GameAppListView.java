/*
 * Shows game apps as a list: setup stores the list in apps and installs an adapter that reads that
 * field on every call, so each position gets a GameAppRowView filled by its setup.
 */
package com.belratix.casual.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.belratix.casual.models.GameAppDescription;

import java.util.ArrayList;

/**
 * Scrolling list of the other game apps, one GameAppRowView each.
 */
public class GameAppListView extends ListView {
	protected ArrayList<GameAppDescription> apps;

	public GameAppListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A null list shows no rows.
	 */
	public void setup(ArrayList<GameAppDescription> gameApps) {
		this.apps = gameApps;
		setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				// A null list counts as zero rows, so getItem and getView, which index apps
				// directly, are never reached.
				return apps == null ? 0 : apps.size();
			}

			@Override
			public Object getItem(int position) {
				return apps.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The cast holds because this adapter only makes GameAppRowViews, so a recycled
				// row is refilled rather than rebuilt.
				GameAppRowView row = (GameAppRowView) convertView;
				if (row == null) {
					row = new GameAppRowView(getContext());
				}
				row.setup(apps.get(position));
				return row;
			}
		});
	}
}
