/*
 * Plays the named track as secondary music: it sets the track, switches the play state, then syncs
 * the music settings.
 */
package com.belratix.casual.util;

import com.belratix.base.controllers.MusicController;

public class CommonUtil {

	public static void playBgMusic(String music) {
		MusicController mc = MusicController.instance();
		mc.setSecondary(music);
		mc.setPlayState(MusicController.PlayState.Secondary);
		mc.syncMusicSettings();
	}
}
