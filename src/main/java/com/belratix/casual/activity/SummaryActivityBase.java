/*
 * Base for a screen whose main menu and resume buttons record the chosen action through
 * GameController and then jump to the home or game page; restart does nothing here. userInfo is
 * read from the shared GameContext once, at construction.
 */
package com.belratix.casual.activity;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.casual.controllers.AppBase;
import com.belratix.casual.models.UserInfo;

public class SummaryActivityBase extends S8Activity {
	
	protected void restartButtonPressed()
	{
	}

	protected void mainMenuButtonPressed()
	{
		GameController.instance().trackKey("action", "mainMenu");

		AppBase.jumpToPage("HomeActivity", 0, 0, AppBase.menuFlipOverSound);
	}

	protected void resumeButtonPressed()
	{
		GameController.instance().trackKey("action", "resume");
		AppBase.instance().isRunningEagleView = true;
		CallCenter.getGameActivity().startAnimation();
		AppBase.jumpToPage("GameActivity", 0, 0, 0);
	}

	UserInfo userInfo;
	
	public SummaryActivityBase()
	{
		userInfo = GameContext.instance().userInfo;
	}
}
