package com.belratix.app.views;

import static com.belratix.app.activity.LevelPlayer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.HomeActivity;
import com.belratix.app.activity.LevelPlayer;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.GuideLine;
import com.belratix.base.RootAppBase;
import com.belratix.base.controllers.MusicController;
import com.belratix.base.util.GameContextOfflineCacheManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.casual.controllers.AppBase;
import com.belratix.casual.models.UserInfo;
import com.belratix.host.AppHost;
import com.belratix.host.ShadowGLThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The settings job from the start: the map's settings button opens the dialog, whose switch
 * stops the music and silences effects, and whose input mode changes how the next level fires;
 * from the pause dialog, Help shows the page with the name and version and reset reaches the
 * server and drops the offline cache; a new login (the user data the next start brings) keeps
 * the sound off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLThread.class, qualifiers = AppHost.DEVICE)
public class SettingDialogViewTest {

	@Test
	public void settingsFromTheMapAndThePause() throws Exception {
		// Every track is a playable minute for the host's media player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		try (LevelPlayer player = LevelPlayer.start()) {
			AppHost host = player.host;
			HomeActivity home = (HomeActivity) host.current();
			View settingButton = home.findViewById(R.id.setting_button);
			backToTheMap(player, settingButton);
			assertEquals("lobby_music.m4a", AppHost.field(MusicController.instance(), "playerFile"));
			assertTrue(music().isPlaying());
			ShadowSoundPool sounds = shadowOf((SoundPool) AppHost.field(RootAppBase.instance(), "soundPool"));

			host.tap(settingButton);
			SettingDialogView dialog = home.settingDialogView;
			assertTrue(dialog.isShown());
			assertEquals("Bubble" + AppBase.getVersionName(), text(dialog, R.id.version_label));
			assertEquals("Support ID: 1001", text(dialog, R.id.mob_id_label));
			assertTrue(host.pumpUntil(() -> sounds.wasResourcePlayed(R.raw.tap), 2000));
			// Sound off: the music pauses and the choice is kept on the device.
			host.tap(dialog.findViewById(R.id.music_switch));
			assertFalse(music().isPlaying());
			SharedPreferences preferences = RootAppBase.preferences();
			assertFalse(preferences.getBoolean("isMusicSoundEnabled", true));
			assertFalse(preferences.getBoolean("isEffectsSoundEnabled", true));
			host.tap(dialog.findViewById(R.id.input_option2));
			assertEquals(GuideLine.ControlType.ControlTypeTouchAndPressButton.ordinal(),
					GameContext.instance().userInfo.userData.controlType);
			// Done plays "tap", now silently.
			sounds.clearPlayed();
			host.tap(dialog.findViewById(R.id.back_button));
			assertFalse(dialog.isShown());
			host.pump(300);
			assertFalse(sounds.wasResourcePlayed(R.raw.tap));

			// The island's first level: aim and shoot, so a tap fires nothing and the fire button does.
			player.tapIsland(1);
			player.openLevel(0);
			GameActivity game = player.play();
			assertEquals(GuideLine.ControlType.ControlTypeTouchAndPressButton, game.guideLine.controlType);
			assertFalse(music().isPlaying());
			host.tap(game.glview, 360, 300);
			host.pump(1000);
			assertEquals(0, game.levelModel.bubblesFired);
			host.tap(game.findViewById(R.id.fire_button));
			assertTrue(host.pumpUntil(() -> game.levelModel.bubblesFired == 1, 3000));

			// Pause, Settings, Help: the page in its frame, with the app's name and version.
			player.waitUntilFiringAllowed(game);
			host.tap(game.findViewById(R.id.pause_button));
			host.tap(game.gamePauseDialogView.findViewById(R.id.setting_button));
			dialog = player.first(SettingDialogView.class);
			host.tap(dialog.findViewById(R.id.help_button));
			HelpDialogView help = player.first(HelpDialogView.class);
			assertEquals(game.getString(R.string.app_name) + " " + AppBase.getVersionName(), text(help, R.id.version_label));
			WebView page = (WebView) ((ViewGroup) help.findViewById(R.id.web_view_frame)).getChildAt(0);
			assertTrue(page.isShown());
			assertNotNull(shadowOf(page).getLastLoadedUrl());
			host.tap(help.findViewById(R.id.back_button));
			assertFalse(help.isShown());

			// Reset: the server is told and the offline cache of the last login is gone.
			assertNotNull(GameContextOfflineCacheManager.instance().readFromDisk());
			dialog.resetButton();
			assertTrue(host.pumpUntil(() -> !player.server.requests("resetUser").isEmpty(), 15000));
			assertNull(GameContextOfflineCacheManager.instance().readFromDisk());

			// The next login brings a new user from the server; the sound stays off.
			UserInfo before = GameContext.instance().userInfo;
			AppBase.instance().login();
			assertTrue(host.pumpUntil(() -> GameContext.instance().userInfo != before, 15000));
			host.pump(1500);
			assertFalse(GameContext.instance().userInfo.isMusicSoundEnabled());
			assertFalse(GameContext.instance().userInfo.isEffectsSoundEnabled());
			assertFalse(music().isPlaying());
		}
	}

	/**
	 * Back, as a user would, past the server's notices and out of the island to the map, where
	 * the settings button is.
	 */
	private static void backToTheMap(LevelPlayer player, View settingButton) {
		for (int i = 0; i < 20 && !(settingButton.isShown() && !ViewUtil.showingOverlay()); i++) {
			player.back();
		}
		assertTrue(settingButton.isShown());
	}

	private static MediaPlayer music() {
		return (MediaPlayer) AppHost.field(MusicController.instance(), "player");
	}
}
