/*
 * Declares an S8Activity subclass that adds a showHampster(boolean) entry point.
 */
package com.belratix.app.activity;

import com.belratix.casual.activity.S8Activity;

public class BackgroundAnimationActivity extends S8Activity
{
	public void showHampster(boolean show)
	{
	}

}
