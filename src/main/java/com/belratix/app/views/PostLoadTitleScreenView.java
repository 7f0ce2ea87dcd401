/*
 * A FrameLayout with fields for a splash image, play button and spinner; the constructor only
 * calls the FrameLayout one, the other methods have empty bodies, and initWithDelegate returns
 * null.
 */
package com.belratix.app.views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class PostLoadTitleScreenView extends FrameLayout {
	
	private Object delegate;
	private ImageView splashScreenImageView;
	private Button playButton;
	private View spinnerView;
	
	public PostLoadTitleScreenView(Context context) {
		super(context);
	}

	protected void initOutlets() { 
		
	}
	
	public Object initWithDelegate(Object aDelegate) {
		return null;
	}

	protected void dealloc() { 
	}

	public void playTapped(Object sender) { 
	}

}
