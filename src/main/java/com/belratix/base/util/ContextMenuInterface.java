/*
 * Declares, as an abstract RelativeLayout, every operation a context menu view must implement:
 * listing item maps, hiding, showing, enabling or disabling single items, reading and setting
 * attributes, showing or hiding itself, and setting a title.
 */
package com.belratix.base.util;

import android.content.Context;
import android.widget.RelativeLayout;

import com.belratix.base.StormHashMap;

import java.util.ArrayList;

/**
 * The view a ContextMenu drives. The concrete class is named in contextMenu.json
 * (settings.viewClassName) and built through its (Context) constructor.
 */
public abstract class ContextMenuInterface extends RelativeLayout {

	public ContextMenuInterface(Context context) {
		super(context);
	}

	public abstract void displayMenuItems(ArrayList<StormHashMap> menuItems);

	public abstract void hideMenuItem(StormHashMap menuItem);

	public abstract void showMenuItem(StormHashMap menuItem);

	public abstract void disableMenuItem(StormHashMap menuItem);

	public abstract void enableMenuItem(StormHashMap menuItem);

	public abstract void resetMenuItems(boolean animated);

	public abstract void setAttribute(String attr, Object value, String key);

	public abstract Object attribute(String attr, String key);

	public abstract void hide();

	public abstract void show();

	public abstract boolean isHidden();

	/**
	 * The annotation only silences the raw-type warning for the untyped list this returns; each
	 * subclass decides what the list holds.
	 */
	@SuppressWarnings("rawtypes")
	public abstract ArrayList getCurrentItemViews();

	public abstract void setMenuTitle(String title);
}
