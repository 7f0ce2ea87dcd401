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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The sound settings: the switches outlast the user data a login brings, and the background
 * music is the track each place asks for, played only while music is on.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundSettingsTest {

	@Before
	public void setUp() {
		GameContext.instance().userInfo = new UserInfo();
	}

	@Test
	public void switchesOutlastTheUserData() {
		assertTrue(new UserInfo().isMusicSoundEnabled());
		ClientApi.instance().changeMusicSetting(false);
		ClientApi.instance().changeSoundEffectSetting(true);

		// A login's (or the next start's) user starts with what was switched on this device.
		UserInfo next = new UserInfo();
		assertFalse(next.isMusicSoundEnabled());
		assertTrue(next.isEffectsSoundEnabled());
	}

	@Test
	public void musicIsTheIslandsTrackWhileOn() {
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
		MusicController.instance().syncMusicSettings();
		assertFalse(level.isPlaying());
		ClientApi.instance().changeMusicSetting(true);
		MusicController.instance().syncMusicSettings();
		assertSame(level, player());
		assertTrue(level.isPlaying());
	}

	private static MediaPlayer player() {
		return (MediaPlayer) AppHost.field(MusicController.instance(), "player");
	}
}
