package com.belratix.base.view;

/**
 * A view that fills itself from one data item, e.g. an item view of S8ScrollView.
 */
public interface Setupable {
	public void setup(Object data);
}
