/*
 * Calls CommonUtil.playBgMusic with two track names and checks that each picks its raw resource on
 * a new MediaPlayer. It then checks that switching the music setting off and on, applied through
 * MusicController.syncMusicSettings, pauses and resumes that same player.
 */
package com.belratix.casual.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.controllers.MusicController;
import com.belratix.casual.util.ClientApi;
import com.belratix.casual.util.CommonUtil;
import com.belratix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The background music: the track each place asks for, played only while music is on (that the
 * switches outlast the user data a login brings is in SettingDialogViewTest).
 */
@RunWith(RobolectricTestRunner.class)
public class SoundSettingsTest {

	@Test
	public void musicIsTheIslandsTrackWhileOn() {
		GameContext.instance().userInfo = new UserInfo();
		// Robolectric's shadow player needs media info for a source before it can be prepared;
		// this gives every source 60 seconds of length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		CommonUtil.playBgMusic("lobby_music.m4a");
		MediaPlayer lobby = player();
		assertEquals(R.raw.lobby_music, shadowOf(lobby).getSourceResId());
		assertTrue(lobby.isPlaying());

		CommonUtil.playBgMusic("level_music.m4a");
		MediaPlayer level = player();
		assertNotSame(lobby, level);
		assertEquals(R.raw.level_music, shadowOf(level).getSourceResId());

		ClientApi.instance().changeMusicSetting(false);
		// The changed setting reaches the player only at this sync.
		MusicController.instance().syncMusicSettings();
		assertFalse(level.isPlaying());
		ClientApi.instance().changeMusicSetting(true);
		MusicController.instance().syncMusicSettings();
		// Turning music back on resumes the existing player instead of starting a new one.
		assertSame(level, player());
		assertTrue(level.isPlaying());
	}

	private static MediaPlayer player() {
		return (MediaPlayer) AppHost.field(MusicController.instance(), "player");
	}
}
