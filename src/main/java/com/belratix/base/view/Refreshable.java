package com.belratix.base.view;

/**
 * A view that updates itself from the current data.
 */
public interface Refreshable {
	public void refresh();
}
