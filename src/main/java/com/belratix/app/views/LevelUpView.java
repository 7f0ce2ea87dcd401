/*
 * Declares the outlets of a level-up dialog: labels for the new level and its bonuses, an
 * unlocked-theme image, label and button, and notices for raised line and bet limits, together
 * with a target object and an action string. The constructor only passes the context to
 * DialogView, and none of the declared methods reads or assigns these fields.
 */
package com.belratix.app.views;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;

/// View shown when the user levels up
public class LevelUpView extends DialogView
{
	private TextView levelLabel;
	private TextView levelUpBonusLabel;
	private TextView defaultBonusLabel;
	private S8ImageView unlockedThemeImage;
	private TextView unlockedThemeLabel;
	private Button themeButton;
	private View defaultView;
	private View levelUpBonusGroup;
	private View themeUnlockedView;

	private Object target;
	private String action;

	private View messageViewContainer;
	private TextView maxLinesIncreased;
	private TextView maxBetIncreased;
	private TextView maxLinesOnlyIncreased;
	private TextView maxBetOnlyIncreased;
	private View maxLineOnlyView;
	private View maxLineBetView;
	private View maxBetOnlyView;

	public LevelUpView(Context context_)
	{
		super(context_);
	}

	public static LevelUpView viewWithNewLevel(int newLevel, Object target, String action)
	{
		return null;
	}

	protected Object initWithNewLevel(int newLevel, Object target, String action)
	{
		return null;
	}

	protected void initOutlets()
	{
	}

	protected void dealloc()
	{
	}

	public void confirmed()
	{
	}

	public void themeButtonPressed()
	{
	}
}
