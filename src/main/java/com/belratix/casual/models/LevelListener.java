/*
 * Callback that receives the new level number when the user levels up.
 */
package com.belratix.casual.models;

public interface LevelListener
{
	void userLeveledUp(int level);
}
