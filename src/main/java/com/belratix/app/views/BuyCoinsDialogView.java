/*
 * Coin-purchase dialog built on DialogView. It declares its outlets: close, main and secondary
 * buttons, image views, two description labels, and the action strings behind the two buttons.
 */
package com.belratix.app.views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.base.StormHashMap;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;

public class BuyCoinsDialogView extends DialogView {

	public BuyCoinsDialogView(Context context) {
		super(context);
	}

	/**
	 * Only closeButton is public; the other outlets can be reached only from inside this class.
	 */
	public Button closeButton; 
	private View fullDialogView;
	private View topLevelView;
	private S8ImageView dialogImageView; 
	private ImageView dialogBackground; 
	private ImageView headerImageView;
	private TextView descriptionMain; 
	private TextView descriptionSecondary; 
	private Button mainButton;
	private Button secondaryButton;
	private String actionMain;
	private String actionSecondary;
		
	protected void initOutlets() {
	}

	/**
	 * Both initWithHeaderImage and viewWithDictionary return null, so callers get no object back
	 * from either.
	 */
	public Object initWithHeaderImage(String headerImage) {
		return null;
	}
	
	protected void dealloc(){
		
	}

	public static BuyCoinsDialogView viewWithDictionary(StormHashMap dict) {
		return null;
	}

	public void mainButtonClicked(Object sender) {
		
	}

	public void secondaryButtonClicked(Object sender) {
		
	}

}
