/*
 * Drives the game's update loop and its stop and resume lifecycle. A timer thread posts
 * GameController.instance().updateGameState to the UI thread at a set rate. Named timer selectors
 * live in a shared list, locked on the list itself, which callers can add to, mark invalid and
 * fire by name. Screen and activity events come in through screenOff, screenOn, gameStopped and
 * gameResumed. These use isScreenOff and isGameStopped as guards, so the work in gameDidStop or
 * gameDidResume runs once per real change.
 */
package com.belratix.base.controllers;

import android.content.Context;
import android.os.PowerManager;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.base.ConfigManager;
import com.belratix.base.RootAppBase;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormApiBase;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.ConnectionErrorDialogView;
import com.belratix.base.view.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

public class RootGameController 
{
	protected GameControllerTimer timer;
	protected ArrayList<GameLoopTimerSelector> timedSelectors = new ArrayList<GameLoopTimerSelector>();
	private float previousUpdateRate;
	protected boolean isGameStopped;
	protected boolean isScreenOff;
	private boolean gameStoppedBefore;

	public static final float NORMAL_UPDATE_RATE = 30f;
	public static final float BACKGROUND_UPDATE_RATE = 6f;

	public static boolean firstPre = true;
	public static boolean firstPost = true;

	protected RootGameController()
	{
		// Runs while timer is still null, so an override of setupGameLoopTimer must not touch
		// timer.
		setupGameLoopTimer();
		timer = null;
		isGameStopped = true;

		RootAppBase app = (RootAppBase) ConfigManager.instance().getValue(
				"AppBase");
		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		// Starts from the real screen state, so screenOn or screenOff only acts when the state
		// actually changes.
		isScreenOff = !pm.isScreenOn();

		timer = new GameControllerTimer();
		// 30 updates per second gives an update cycle of (long)(1000 / 30) = 33 ms.
		timer.setUpdateRate(NORMAL_UPDATE_RATE);
	}

	public void addGameLoopTimerSelector(GameLoopTimerSelector newTimerSelector, boolean replacePrevious)
	{
		if (newTimerSelector == null) return;
		
		synchronized (timedSelectors) 
		{
			// With replacePrevious false, the first entry with the same name is swapped in place
			// and nothing is appended. With true, the new entry is appended even if that name is
			// already present.
			if (!replacePrevious) {
				ListIterator<GameLoopTimerSelector> iterator = timedSelectors.listIterator();
				
				while (iterator.hasNext()) {
					GameLoopTimerSelector timerSelector = iterator.next();
					if (timerSelector.name.equals(newTimerSelector.name)) {
						iterator.set(newTimerSelector);
						return;
					}
				}
			}
			timedSelectors.add(newTimerSelector);
		}
	}
	
	public void addGameLoopTimerSelector(GameLoopTimerSelector newTimerSelector)
	{
		addGameLoopTimerSelector(newTimerSelector, false);
	}

	public void removeGameLoopTimerSelector(String name)
	{
		synchronized (timedSelectors) {
			Iterator<GameLoopTimerSelector> iterator = timedSelectors.iterator();
			
			while (iterator.hasNext()) {
				GameLoopTimerSelector timerSelector = iterator.next();
				if (timerSelector.name.equals(name)) {
					// only marked invalid, the entry stays in the list
					timerSelector.isValid = false;
				}
			}
		}
	}

	// ==== Actual timer stuff
	protected GameLoopTimerSelector getGameLoopTimedSelector(String name)
	{
		// Returns the first entry with the name, valid or not, so isInGameLoopTimedSelector stays
		// true for entries that were only marked invalid.
		synchronized (timedSelectors) {
			Iterator<GameLoopTimerSelector> iterator = timedSelectors.iterator();
			
			while (iterator.hasNext()) {
				GameLoopTimerSelector timerSelector = iterator.next();
				if (timerSelector.name.equals(name)) {
					return timerSelector;
				}
			}
		}
		
		return null;
	}
	
	public boolean isInGameLoopTimedSelector(String name)
	{
		return getGameLoopTimedSelector(name) != null;
	}
	
	public void fireGameLoopTimedSelector(String name)
	{
		GameLoopTimerSelector theTimedSelector = getGameLoopTimedSelector(name);
		// The lookup lock is released before fire runs, and entries marked invalid are skipped.
		if (theTimedSelector != null) {
			if (theTimedSelector.isValid) {
				theTimedSelector.fire();
			}
		}
	}

	public void updateGameState(double dT)
	{
	}
	
	// UpdateRate
	public void setUpdateRate(float newRate)
	{
		// The old rate is stored first so setUpdateRateToPreviousRate can restore it. The stored
		// value is read back from the whole-millisecond cycle, so 30 comes back as 1000 / 33,
		// about 30.3.
		previousUpdateRate = timer.getUpdateRate();
		timer.setUpdateRate(newRate);
	}

	public void setUpdateRateToPreviousRate()
	{
		// Zero means no rate was ever changed, so the normal rate is used. Because setUpdateRate
		// stores the current rate again, repeated calls swap between the last two rates.
		if (previousUpdateRate == 0)
			previousUpdateRate = NORMAL_UPDATE_RATE;
		setUpdateRate(previousUpdateRate);
	}

	public void performTimedOutAdRequest()
	{
		StormApiBase api = (StormApiBase) ConfigManager.instance().getValue(
				"StormApi");
		api.getAds(null);
	}

	// GameLoopTimerSelector
	public void setupGameLoopTimer()
	{

	}

	// GameControllerTimer
	public static class GameControllerTimer extends Thread
	{
		long updateCycle = 0;
		long lastUpdateTime = 0;

		private boolean isPaused = false;
		private boolean isStopped = false;

		public void run()
		{
			// Needs GameContext.instance().userInfo to be set when the thread starts running.
			this.setName("GCT-" + GameContext.instance().userInfo.id);

			while (!isStopped)
			{
				synchronized (this)
				{
					// The pause flag is read under this object's monitor so that resumeUpdate's
					// notify can wake the wait. After waking, the pass continues to the timing
					// step without rechecking isStopped.
					if (isPaused)
						try
						{
							this.wait();
						} catch (InterruptedException e) {}
				}

				// On the first pass lastUpdateTime is 0, so the difference is negative and the
				// update is posted at once. Later, with a 33 ms cycle and the last update at t,
				// the thread sleeps until t + 33.
				long nextUpdateTime = lastUpdateTime + updateCycle;
				long timeUntilUpdate = nextUpdateTime
						- System.currentTimeMillis();
				
				if (timeUntilUpdate > 0) {
					try {
						Thread.sleep(timeUntilUpdate);
					} catch (InterruptedException e) {
					}
				}
				final long currentTime = System.currentTimeMillis();

				RootAppBase.runOnUiThread(new Runnable()
				{
					public void run()
					{
						// Passes the time of this pass in seconds since the epoch, an absolute
						// value rather than a difference.
						GameController.instance().updateGameState(currentTime / 1000.0);
					}
				});
				
				// Timing is measured from when this pass actually ran, not from its scheduled
				// time, so any lateness carries into the next cycle.
				lastUpdateTime = currentTime;
			}
		}

		void setUpdateRate(float rate)
		{
			// 1000 / rate is float division and is then truncated: a rate of 6 gives 166 ms.
			updateCycle = (long) (1000 / rate);
		}

		float getUpdateRate()
		{
			// Only approximates the rate set, because of that truncation: 166 ms reads back as
			// about 6.02.
			return 1000 / ((float) updateCycle);
		}

		void pauseUpdate()
		{
			isPaused = true;
		}

		void resumeUpdate()
		{
			// Notify is sent only when a pause was set, and it happens under the monitor as wait
			// and notify require.
			if (isPaused)
			{
				isPaused = false;

				synchronized (this)
				{
					this.notify();
				}
			}
		}
	}
	
	public void flushPendingStateChanges() {
	}
	
	protected void gameDidStop()
	{
		// Pausing the timer first stops new updateGameState posts while the rest of the shutdown
		// runs.
		timer.pauseUpdate();
		
		MusicController.instance().savePlaylistToDisk();
		MusicController.instance().releaseResource();

		flushPendingStateChanges();

        ImageLoader.instance().clearTasks();

		ViewUtil.popAllOverlays();
		RootAppBase appBase = (RootAppBase)ConfigManager.instance().getValue("AppBase");
		C2DMBaseReceiver.gameStopped(appBase.getApplicationContext());

		GameController.instance().flushPendingStateChanges();

		RootGameContext gameContext = (RootGameContext)ConfigManager.instance().getValue("GameContext");
		// Checked after both flushes; applyChanges is called only when the context reports change
		// events.
		if(gameContext.hasChangeEvents()) {
			StormApiBase api = (StormApiBase)ConfigManager.instance().getValue("StormApi");
			api.applyChanges(null);
		}
	}
	
	public void gameStopped()
	{
		// The guard makes repeated stop events do the shutdown work only once. gameStoppedBefore
		// records that a stop happened, so a later gameDidResume reloads the playlist.
		if (!isGameStopped)
		{
			isGameStopped = true;
			gameStoppedBefore = true;
			gameDidStop();
		}
	}

	protected void gameDidResume()
	{
		if (gameStoppedBefore) MusicController.instance().loadPlaylistFromDisk();
		
		GameLoopTimerSelector checkAudio = GameLoopTimerSelector.timerSelector("MusicController.checkAudioStatus()",
				new Runnable() {
				public void run() {
					MusicController.instance().checkAudioStatus();
				}
			}, 0, 1, true);
		
		// Uses the form that replaces a same-named entry, so each resume swaps the audio check
		// instead of adding another. Delay 0 and interval 1 make it ready at once, then once a
		// second.
		addGameLoopTimerSelector(checkAudio);

		RootAppBase appBase = (RootAppBase) ConfigManager.instance().getValue("AppBase");
		C2DMBaseReceiver.gameStarted(appBase.getApplicationContext());

		// Opens the dialog only when the network is down and no connection error is already
		// showing.
		if (!RootAppBase.isNetworkAlive && !ViewUtil.isConnectionErrorShowing())
		{
			ConnectionErrorDialogView view = ConnectionErrorDialogView.getView(appBase.currentActivity(), "");
			view.show();
		}

		timer.resumeUpdate();

		
		// Resets the in-app purchase support state and queries it again; the result is not used
		// here.
		StoreManager.instance().resetIAPSupported();
		StoreManager.instance().isIAPSupported();
	}

	public void gameResumed()
	{
		if (isGameStopped)
		{
			// The flag is cleared even while the screen is off, so a later screenIsOn sees a
			// running game and calls gameDidResume then.
			isGameStopped = false;

			if (isScreenOff())
			{
				return;
			}

			gameDidResume();
		}
	}

	protected void openGLDidResume()
	{
	}

	public boolean isGameStopped()
	{
		return isGameStopped;
	}
	
	public boolean isScreenOff()
	{
		return isScreenOff;
	}

	public void screenOff() {
		if (!isScreenOff) {
			isScreenOff = true;
			screenIsOff();
		}
	}
	
	protected void screenIsOff()
	{
		// Turning the screen off is handled exactly like a game stop.
		gameStopped();
	}
	
	public void screenOn()
	{
		if (isScreenOff)
		{
			isScreenOff = false;
			screenIsOn();
		}
	}

	protected void screenIsOn()
	{
		// Resumes when the game was not stopped, for example when gameResumed ran while the screen
		// was off, or when the game activity is active.
		if (!isGameStopped || (CallCenter.getGameActivity() != null && CallCenter.getGameActivity().isActive())) {
			isGameStopped = false; // Only allow showing game if game is already active
			gameDidResume();
		}
	}

	// Music
	public static void initiateMusic()
	{
		MusicController.instance().loadPlaylistFromDisk();
	}
	
	// Features
	public boolean checkFeature(String name)
	{
		return checkFeature(name, false);
	}
	public boolean checkFeature(String name, boolean showInfo)
	{
		// Every feature is reported available, whatever showInfo is.
		return true;
	}

	public void mainDialogButtonClicked() {}
}
