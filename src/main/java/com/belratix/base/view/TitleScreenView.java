package com.belratix.base.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.belratix.app.R;

/**
 * Full-screen title with a loading spinner, shown over the home or game screen until the login
 * has completed and the screen has loaded. It takes every touch meant for the screen beneath.
 */
public class TitleScreenView extends FrameLayout {

	public TitleScreenView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.title_screen_view, this, true);
		setClickable(true);
	}
}
