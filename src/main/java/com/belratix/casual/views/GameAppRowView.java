/*
 * Shows one game app row with its name and an icon loaded from a URL. The action button shows play
 * when the app can be launched and download otherwise. Tapping it hands the app's launch URL to
 * AppBase.startGameApp, so setup must run before a tap, because the handler reads appDescription.
 */
package com.belratix.casual.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.view.S8ImageView;
import com.belratix.casual.controllers.AppBase;
import com.belratix.casual.models.GameAppDescription;

public class GameAppRowView extends RelativeLayout {
	protected S8ImageView gameAppImageView;
	protected TextView gameAppNameLabel;
	protected ImageButton actionButton;

	protected GameAppDescription appDescription;

	public GameAppRowView(Context context) {
		super(context);
		init();
	}
	
	protected void init() {
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(ResourceHelper.getLayout("game_app_row_view"), this, true);
		
		gameAppImageView = (S8ImageView)findViewById(ResourceHelper.getId("game_app_image_view"));
		gameAppNameLabel = (TextView)findViewById(ResourceHelper.getId("game_app_name_label"));
		actionButton = (ImageButton)findViewById(ResourceHelper.getId("action_button"));
		
		actionButton.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				actionButtonPressed(); 
			}
		});
	}
	
	/**
	 * The button is shown and enabled again on each call, so a reused row does not keep a previous
	 * app's disabled state.
	 */
	public void setup(GameAppDescription appDescription) {
		this.appDescription = appDescription;
		
		gameAppNameLabel.setText(appDescription.name);
		gameAppImageView.setImageUrl(appDescription.iconImagePath);
		
		actionButton.setVisibility(View.VISIBLE);
		actionButton.setEnabled(true);
		
		try {
			if (appDescription.launchable(getContext())) {
				actionButton.setImageResource(R.drawable.dialog_button_play);
			}
			else {
				actionButton.setImageResource(R.drawable.dialog_button_download);
			}
		}
		catch (ActivityNotFoundException anf) {
			actionButton.setEnabled(false);
		}
	}
	
	protected void actionButtonPressed(){
		AppBase.instance().startGameApp(appDescription.appLaunchUrl);
	}
}
