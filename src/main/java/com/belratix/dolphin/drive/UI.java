package com.belratix.dolphin.drive;

/**
 * Device idiom query. The game's activities are portrait phone layouts on every device, so the
 * engine is always set up for the phone idiom (0), whose cameras start in portrait.
 */
public class UI {
	public static int UI_USER_INTERFACE_IDIOM() {
		return 0;
	}
}
