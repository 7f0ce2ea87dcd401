/*
 * Base for drive items that refresh themselves on a repeating game-loop timer and can fade their
 * billboards in or out step by step. Setting the refresh frequency removes any registered timer.
 * When the new frequency is positive, it registers a timer under a per-instance name that calls
 * selfRefresh every 1/frequency seconds. clear sets the frequency to zero, and dealloc removes the
 * timer before the superclass cleans up. Subclasses implement selfRefresh and may call the fade
 * helpers from it.
 */
package com.belratix.dolphin.view;

import com.belratix.app.controllers.GameController;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;

import java.util.ArrayList;

public abstract class SelfRefreshDriveStar extends DriveStar {
	protected String timerName;
	protected int refreshFrequency;
	protected GameLoopTimerSelector timerSelector;
	protected boolean refreshFirstTime = true;
	protected boolean hidingAnimationStarted;
	
	protected SelfRefreshDriveStar(DriveModel driveModel) {
		this(driveModel,0);
	}
	
	protected SelfRefreshDriveStar(DriveModel driveModel,int refreshFreq) {
		super(driveModel);
		// Because the name includes hashCode, each instance's timer can be removed from the
		// GameController by name without touching another instance's timer.
		this.timerName = "SRDS_"+hashCode();
		setRefreshFrequency(refreshFreq);
	}
	
	public void clearTimerSelector() {
		if (this.timerSelector != null) {
			GameController.instance().removeGameLoopTimerSelector(this.timerName);
			this.timerSelector = null;
		}
	}
	
	public void initTimerSelector(float delay) {
		if (this.timerSelector == null && this.refreshFrequency > 0) {
			this.timerSelector = new GameLoopTimerSelector(this.timerName, getTimerTask(), delay, 1.0/this.refreshFrequency, true);
			GameController.instance().addGameLoopTimerSelector(this.timerSelector, true);
		}
	}
	
	protected Runnable getTimerTask() {
		return new Runnable() {
			@Override
			public void run() {
				selfRefresh();
			}
		};
	}
	
	public int refreshFrequency() {
		return refreshFrequency;
	}
	
	public void setRefreshFrequency(int refreshFrequency, float delay) {
		// refreshFirstTime forces the first call, made from the constructor, to run even when the
		// frequency equals the default zero. Later calls with an unchanged frequency do nothing,
		// and their delay argument is ignored.
		if (refreshFirstTime || this.refreshFrequency!=refreshFrequency) {
			clearTimerSelector();
			this.refreshFrequency = refreshFrequency;
			initTimerSelector(delay);
			refreshFirstTime = false;
		}
	}
	
	public void setRefreshFrequency(int refreshFrequency) {
		setRefreshFrequency(refreshFrequency,1.0f);
	}
	
	@Override
	public void clear() {
		setRefreshFrequency(0);
		super.clear();
	}
	
	@Override
	public void dealloc() {
		clearTimerSelector();
		super.dealloc();
	}
	
	protected abstract void selfRefresh();
	
	/**
	 * Convenience method for fading out an item over the refresh rate
	 */
	public void selfRefreshHideAnimation(ArrayList<BillboardPrimitive> billboards) {
		float animationDuration = 2; // duration in seconds
		// Each refresh moves alpha by one period divided by the duration. At 10 refreshes a second
		// that is 0.1/2 = 0.05, so a full fade takes 20 refreshes, about two seconds.
		float multiplierDeltaPerRefresh = (1.0f/this.refreshFrequency)/animationDuration;
		float alphaMultiplier = this.alphaMultiplier;
		if (alphaMultiplier>0.0f) {
			// The flag makes animatedHideDidStart fire once per fade-out rather than on every
			// step, and the show helper resets it.
			if (!this.hidingAnimationStarted) {
				this.hidingAnimationStarted = true;
				animatedHideDidStart();
			}
			
			alphaMultiplier-=multiplierDeltaPerRefresh;
			if (alphaMultiplier<=0.0f) {
				alphaMultiplier = 0.0f;
			}
			this.alphaMultiplier = alphaMultiplier;
			for (BillboardPrimitive bp:billboards) {
				bp.alphaMultiplier = alphaMultiplier;
			}
		}
	}
	/**
	 * Convenience method for fading in an item over the refresh rate
	 */
	public void selfRefreshShowAnimation(ArrayList<BillboardPrimitive> billboards) {
		float animationDuration = 2; // duration in seconds
		float multiplierDeltaPerRefresh = (1.0f/this.refreshFrequency)/animationDuration;
		float alphaMultiplier = this.alphaMultiplier;
		if (alphaMultiplier<1.0f) {
			if (this.hidingAnimationStarted) {
				this.hidingAnimationStarted = false;
				animatedUnhideDidStart();
			}
			alphaMultiplier+=multiplierDeltaPerRefresh;
			if (alphaMultiplier>=1.0f) {
				alphaMultiplier = 1.0f;
			}
			this.alphaMultiplier = alphaMultiplier;
			for (BillboardPrimitive bp:billboards) {
				bp.alphaMultiplier = alphaMultiplier;
			}
		}
	}
	
	public void animatedHideDidStart(){
	}
	
	public void animatedUnhideDidStart(){
	}
}
