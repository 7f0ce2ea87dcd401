/*
 * Shows the help screen as a dialog. The constructor inflates the dialog layout into this view and
 * then wires up its child views. A WebView is built in code, loads the help page with JavaScript
 * enabled, and is added to fill the web_view_frame container. The version label shows the app name
 * and version, and the back button closes the dialog through the overridden dismiss.
 */
package com.belratix.app.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.view.DialogView;
import com.belratix.casual.controllers.AppBase;

public class HelpDialogView extends DialogView {

	WebView webView;
    
	public HelpDialogView(Context context) {
		super(context);
		
		// Inflating with attachToRoot true makes the layout's children children of this view;
		// initOutlets runs afterwards because its findViewById calls search those children.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(getLayout(), this, true);
		
		initOutlets();
	}

	private void initOutlets(){
		// The WebView uses the application context of the current activity instead of the context
		// passed to the constructor.
		webView = new WebView(AppBase.instance().currentActivity().getApplicationContext());
		webView.getSettings().setJavaScriptEnabled(true);
		
		String BASE_URL = "https://help.example/help.php?st=SESSION_TOKEN_PLACEHOLDER&isAndroid=true";
		webView.loadUrl(BASE_URL);
		// The dialog background shows through the page.
		webView.setBackgroundColor(Color.TRANSPARENT);
		
		// The frame comes from the inflated layout, and the WebView is added with MATCH_PARENT in
		// both directions so it fills the frame.
		RelativeLayout frameLayout = (RelativeLayout) findViewById(R.id.web_view_frame);
		frameLayout.addView(webView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		TextView versionLabel = (TextView) findViewById(R.id.version_label);
		// Builds the app name, one space, then the version name, for example "<app_name>
		// <version>".
		String nameAndVersion = new StringBuilder(String.valueOf(getResources().getString(R.string.app_name))).append(" ").append(AppBase.getVersionName()).toString();
		versionLabel.setText(nameAndVersion);
		
		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Goes through the dismiss override below, so the webView field is cleared as
				// well.
				dismiss();
			}
		});
	}
	
	private int getLayout() {
		return R.layout.help_dialog_view;
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		// Cleared after the superclass dismiss; initOutlets runs only from the constructor, so
		// this instance never gets a new WebView.
		webView = null;
	}
}
