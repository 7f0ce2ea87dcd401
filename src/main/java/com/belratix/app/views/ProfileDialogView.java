/*
 * A DialogView with fields for a profile picture, login and logout views and stat labels; beyond
 * the DialogView constructor its methods have empty bodies, and init returns null.
 */
package com.belratix.app.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;

public class ProfileDialogView extends DialogView {
	
	private S8ImageView profilePicture;
	private View loginView;
	private View logoutView;
	
	private TextView nameLabel;
	private TextView level;
	private TextView spins;
	private TextView spinsWon;
	private TextView totalWin;
	private TextView biggestWin;
	private TextView winRatio;
	private TextView currentUserCash;


	public ProfileDialogView(Context context) {
		super(context);
	}

	protected void initOutlets() { 
		
	}

	protected Object init() {
		return null;
	}

	protected void dealloc() { 
	}

	public static void showView() { 
	}

	public void refresh() { 
	}

	public void dismiss(Object sender) { 
	}

}
