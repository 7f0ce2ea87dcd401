/*
 * Shows a help screen that loads a remote help page into a web view and labels the screen with the
 * app name and version. The page runs with JavaScript enabled. Both exits play a tap sound first:
 * going back flips to the main menu, and dismissing slides to the game screen.
 */
package com.belratix.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.casual.activity.S8Activity;
import com.belratix.casual.controllers.AppBase;

public class HelpActivity extends S8Activity {

	@Override
	protected void onCreate() {
		super.onCreate();
		setContentView(R.layout.help_activity);
		
		WebView webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.loadUrl("https://games.example/help.php?st=SESSION_TOKEN_PLACEHOLDER&isAndroid=true");
		// The layout behind the web view shows through.
		webView.setBackgroundColor(Color.TRANSPARENT);
		
		// App name followed by the version name
		TextView versionLabel = (TextView) findViewById(R.id.version_label);
		// The name and version are joined by one space, so a name "Foo" with version "1.2" gives
		// "Foo 1.2".
		String appVersionString = getResources().getString(R.string.app_name) + " "
				+ AppBase.getVersionName();
		versionLabel.setText(appVersionString);
	}
	
	
	@Override
	public void refresh() {
	}
	
	@Override
	public void onBackPressed() {
		// A true result means the press was already consumed, so the activity stays put; only a
		// false result navigates.
		if (!ViewUtil.handleBackPressed()) {	
			goBack(null);
		}
	}

	/**
	 * The view argument is never read, which lets onBackPressed pass null.
	 */
	public void goBack(View view) {
		AppBase.instance().playTapSound();
		
		Intent intent = CallCenter.getActivityIntent(this, "MainMenuActivity");
        transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}
	

	
	/**
	 * The view parameter lets this method serve as a click handler; the target page is passed with
	 * 0 as its second argument.
	 */
	public void dismissed(View view) {
		AppBase.instance().playTapSound();
		
		AppBase.jumpToPage("GameActivity", 0, R.anim.slide_left, AppBase.menuSlideInSound);
	}
}
