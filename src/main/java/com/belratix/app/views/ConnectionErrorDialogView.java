/*
 * Dialog subclass that finds a hidden button by id in initOutlets and holds a message field.
 */
package com.belratix.app.views;

import android.content.Context;
import android.widget.Button;

import com.belratix.app.R;
import com.belratix.base.view.DialogView;

public class ConnectionErrorDialogView extends DialogView {

	private Button hiddenButton;
	private String message;

	public ConnectionErrorDialogView(Context context) {
		super(context);
	}
	
	protected void initOutlets() {
		this.hiddenButton = (Button)findViewById(R.id.hidden_button);
	}
	
	/**
	 * Returns null for any message, so a caller gets no dialog instance from this factory.
	 */
	public static ConnectionErrorDialogView dialogWithMessage(String msg) {
		return null;
	}
	
	private Object initWithMessage(String msg) {
		return null;
	}
	
	protected void dealloc() {
		
	}
	
	public void hiddenButtonPressed() {
		
	}
	
	public void tryAgain() {
		
	}
}
