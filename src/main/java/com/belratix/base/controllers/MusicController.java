package com.belratix.base.controllers;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.model.GameContext;
import com.belratix.base.RootAppBase;
import com.belratix.base.util.DownloadManager;
import com.belratix.base.util.ResourceHelper;
import com.belratix.casual.models.UserInfo;

/**
 * Background music for the lobby and the islands: one looping track at a time, the secondary
 * track set by CommonUtil.playBgMusic, played while the play state asks for it and the user's
 * music setting (userInfo.soundSettings) is on. A track is a raw resource of the same name or,
 * failing that, a file fetched through DownloadManager. When the game stops, the track and the
 * place in it are kept in the preferences, and picked up again when it resumes.
 */
public class MusicController {
	public enum PlayState { Stopped, Secondary }

	/** Seconds a newly started track takes to fade in. */
	private static final double FADE_IN_TIME = 1.0;

	private static MusicController instance;

	private PlayState playState = PlayState.Stopped;
	private String secondary;

	private MediaPlayer player;
	/** The track the player holds, or is being fetched for it. */
	private String playerFile;
	/** Milliseconds into the secondary track to start from the next time it starts. */
	private int resumePosition;
	private float volume;
	/** Game time the fade-in began, 0 until the first frame after a track starts. */
	private double fadeStartTime;

	public static synchronized MusicController instance() {
		if (instance == null)
			instance = new MusicController();
		return instance;
	}

	public synchronized void setSecondary(String musicFile) {
		// A different track starts from its beginning.
		if (musicFile == null || !musicFile.equals(secondary))
			resumePosition = 0;
		secondary = musicFile;
	}

	public synchronized void setPlayState(PlayState state) {
		playState = state;
	}

	/**
	 * Plays or pauses to match the play state and the user's music setting.
	 */
	public synchronized void syncMusicSettings() {
		boolean musicOn = false;
		UserInfo userInfo = GameContext.instance().userInfo;
		if (userInfo != null)
			musicOn = userInfo.isMusicSoundEnabled();

		if (musicOn && playState == PlayState.Secondary && secondary != null) {
			if (!secondary.equals(playerFile))
				startTrack(secondary);
			else if (player != null && !player.isPlaying())
				player.start();
		} else if (player != null && player.isPlaying()) {
			player.pause();
		}
	}

	/**
	 * Called every second while the game runs: brings the music back after the player was
	 * released or stopped, and stops it if the setting was turned off.
	 */
	public synchronized void checkAudioStatus() {
		syncMusicSettings();
	}

	/**
	 * Called each game tick with the game time in seconds; fades a newly started track in.
	 */
	public synchronized void handleFrame(double time) {
		if (player == null || volume >= 1f)
			return;
		if (fadeStartTime == 0)
			fadeStartTime = time;
		volume = (float) Math.min(1.0, (time - fadeStartTime) / FADE_IN_TIME);
		player.setVolume(volume, volume);
	}

	public synchronized void savePlaylistToDisk() {
		SharedPreferences preferences = RootAppBase.preferences();
		if (preferences == null)
			return;
		if (player != null && secondary != null && secondary.equals(playerFile))
			resumePosition = player.getCurrentPosition();
		preferences.edit()
				.putString("musicSecondary", secondary)
				.putString("musicPlayState", playState.name())
				.putInt("musicPosition", resumePosition)
				.commit();
	}

	public synchronized void loadPlaylistFromDisk() {
		SharedPreferences preferences = RootAppBase.preferences();
		if (preferences == null)
			return;
		secondary = preferences.getString("musicSecondary", secondary);
		playState = PlayState.valueOf(preferences.getString("musicPlayState", playState.name()));
		resumePosition = preferences.getInt("musicPosition", resumePosition);
		syncMusicSettings();
	}

	/**
	 * Lets go of the player; the next sync starts the track again where it was.
	 */
	public synchronized void releaseResource() {
		if (player != null) {
			if (secondary != null && secondary.equals(playerFile))
				resumePosition = player.getCurrentPosition();
			player.release();
			player = null;
		}
		playerFile = null;
	}

	private void startTrack(final String musicFile) {
		releaseResource();
		playerFile = musicFile;

		// Bundled tracks are raw resources named like bundled sounds: no extension, camelCase as
		// lower snake case ("lobbyMusic.m4a" is R.raw.lobby_music).
		String name = musicFile.contains(".") ? musicFile.substring(0, musicFile.lastIndexOf('.')) : musicFile;
		int resId = ResourceHelper.getRaw(name.replaceAll("(\\p{Ll})(\\p{Lu})", "$1_$2").toLowerCase());
		if (resId != 0) {
			play(MediaPlayer.create(RootAppBase.instance(), resId));
			return;
		}

		DownloadManager.instance().loadFile(DownloadManager.defaultSoundUrlWithFileName(musicFile),
				new DownloadManager.DownloadDelegate() {
					public void downloadComplete(DownloadManager.Download download) {
						synchronized (MusicController.this) {
							// Dropped when another track was asked for meanwhile.
							if (musicFile.equals(playerFile) && player == null && download.targetFile != null)
								play(playerFromFile(download.targetFile));
						}
					}
				});
	}

	private MediaPlayer playerFromFile(String path) {
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			return mediaPlayer;
		} catch (Exception e) {
			Log.e(AppConfig.LOG_TAG, "Unable to play the music file " + path, e);
			mediaPlayer.release();
			return null;
		}
	}

	/**
	 * Starts a prepared player, silent at first for handleFrame to fade in, from the kept place.
	 */
	private void play(MediaPlayer mediaPlayer) {
		if (mediaPlayer == null)
			return;
		player = mediaPlayer;
		player.setLooping(true);
		volume = 0f;
		fadeStartTime = 0;
		player.setVolume(volume, volume);
		if (resumePosition > 0) {
			player.seekTo(resumePosition);
			resumePosition = 0;
		}
		player.start();
		// Playback follows the setting, which may have changed while the file was fetched.
		syncMusicSettings();
	}
}
