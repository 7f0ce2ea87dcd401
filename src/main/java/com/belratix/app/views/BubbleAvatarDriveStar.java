/*
 * Picks and loads motion clips for an avatar billboard from an aim angle. Raw angles snap to seven
 * 20-degree steps from -60 to 60, and each step is formatted into a clip file name around base
 * names that subclasses return. startThrow plays the exact throw clip if it is loaded; otherwise
 * it preloads that clip and plays the nearest loaded angle in the meantime. startIdle skips
 * repeated calls and plays a one-shot transition between adjacent angles. lastAnimationAngle and
 * lastAnimationWasIdle carry state between startThrow, cancelIdle and startIdle.
 */
package com.belratix.app.views;

import com.belratix.app.model.BubbleAvatar;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.motionLib.MotionBillboardPrimitive;
import com.belratix.dolphin.motionLib.MotionDelegate;
import com.belratix.dolphin.motionLib.MotionSystem;

public class BubbleAvatarDriveStar extends BubbleSelfRefreshDriveStar implements MotionDelegate {
	/**
	 * Snapped angle recorded by the latest startIdle; the next startIdle compares against it to
	 * decide between returning early, a transition clip or a plain idle clip.
	 */
	protected int lastAnimationAngle;
	/**
	 * Set by startIdle and cleared by startThrow and cancelIdle, so the first idle after either is
	 * never treated as a repeat or as the source of a transition.
	 */
	protected boolean lastAnimationWasIdle;
	
	protected BubbleAvatarDriveStar(DriveModel model) {
		super(model);
	}
	
	/**
	 * Subclasses supply the base names; with the null returned here, String.format writes the text
	 * null into every built file name.
	 */
	protected String idleAnimationBaseName(){
		// implemented in subclasses
		return null;
	};
	
	protected String throwAnimationBaseName(){
		// implemented in subclasses
		return null;
	};
	
	protected String idleTransitionAnimationBaseName(){
		// implemented in subclasses
		return null;
	};
	
	protected String avatarTextureAtlasName(){
		// implemented in subclasses
		return null;
	};
	
	protected BubbleAvatar avatar() {
		// The cast succeeds only when the model given to the constructor is a BubbleAvatar.
		return (BubbleAvatar)model;
	}
	
	public Vertex position() {
		return this.avatar().position;
	}
	
	public void dealloc() {
		super.dealloc();
	}
	
	/**
	 * Public and never assigned in this class, so it has to be set before any method that loads
	 * motion files or hides the avatar.
	 */
	public MotionBillboardPrimitive avatarBillboard;
	public MotionBillboardPrimitive avatarBillboard() {
		return avatarBillboard;
	}
	
	// SELF_REFRESH 
	public void refresh() {
		avatarBillboard();
	}
	
	// GENERAL CONTROL
	public void setHidden(boolean hide){
		this.avatarBillboard().setHidden(hide);
	}

	// MotionDelegate methods

	public void animated(float cycle) {
		
	}

	public void animationStopped(MotionBillboardPrimitive sender) {
		
	}
	
	/**
	 * Upper bounds are inclusive: 40 gives -60, 95 gives 0, 130 gives 40 and 141 gives 60. Every
	 * real angle matches a branch; only NaN fails all comparisons and reaches the final 0.
	 */
	protected int nearestAnimationAngleForAngle(float angle){
		return  angle <= 40 ? -60 : 	// min
				((angle >  40) && (angle <=  60)) ? -40 : 
				((angle >  60) && (angle <=  80)) ? -20 : 
				((angle >  80) && (angle <= 100)) ?   0 : 
				((angle > 100) && (angle <= 120)) ?  20 : 
				((angle > 120) && (angle <= 140)) ?  40 : 
				angle > 140 ? 60 : 						//max
					0;
	}
	
	/**
	 * -40 becomes n40, while 0 and 20 stay 0 and 20.
	 */
	protected String angleStringForAngle(int angle){
		return angle < 0 ? String.format("n%d", -angle) : String.valueOf(angle);
	}
	
	public String throwAnimationForAngle(int angle){
		// format final angle as "n" + value if it's negative
		String angleString = angleStringForAngle(angle); 
		
		// With a throw base name "base" and angle -20 this yields base_n20_degrees.json.
		String animationFile = String.format("%s_%s_degrees.json", throwAnimationBaseName(), angleString);

		return animationFile;
	}
	
	public String idleAnimationForAngle(int angle){
		// format final angle as "n" + value if it's negative
		String angleString = angleStringForAngle(angle);
		
		String animationFile = String.format("%s_%s_degrees.json", idleAnimationBaseName(), angleString);

		return animationFile;
	}
	
	
	public String idleTransitionAnimationFromAngle(int fromAngle, int toAngle){
		// format final angles as "n" + value if it's negative
		String fromAngleString = angleStringForAngle(fromAngle);
		String toAngleString = angleStringForAngle(toAngle);
		
		// Going from -20 to 0 yields base_n20_to_0.json.
		String animationFile = String.format("%s_%s_to_%s.json", idleTransitionAnimationBaseName(), fromAngleString, toAngleString);

		return animationFile;
	}
	
	protected void loadMotionFileForThrowAngle(float angle) {
		// Preload the matching animation and meanwhile use the closest one already loaded
		
		int adjustedAngle = nearestAnimationAngleForAngle(angle);
		String throwAnimationFile = MotionSystem.motionFileNameFromFile(throwAnimationForAngle(adjustedAngle));
		
		// Only the exact clip's load state decides the branch; a missing clip is preloaded while a
		// substitute angle plays.
		if (!MotionSystem.instance.compositionLoaded(throwAnimationFile)) {
			MotionSystem.instance.preloadCompositionFromFile(throwAnimationFile, avatarTextureAtlasName());
		
			// Set proxy animation for now
			{
				// The search starts from 0, so the 0-degree clip is chosen when no closer loaded
				// angle exists, even if 0 itself is not loaded. Strict less-than keeps the earlier
				// pick on ties: target 20 with only 40 loaded keeps 0, while target 40 with 60
				// loaded picks 60.
				int closestAngle = 0;	
				int anAngle;
				for (anAngle = -60; anAngle <= 60; anAngle += 20) {
					String tempThrowAnimationFile = throwAnimationForAngle(anAngle);
					if (MotionSystem.instance.compositionLoaded(tempThrowAnimationFile)) {
						float currentDifference = Math.abs(adjustedAngle - anAngle);
						float bestDifference = Math.abs(adjustedAngle - closestAngle);
						if (currentDifference < bestDifference) {
							closestAngle = anAngle;
						}			
					}
				}
			
				String motionFileName = MotionSystem.motionFileNameFromFile(throwAnimationForAngle(closestAngle));
			
				avatarBillboard().loadMotionFile(motionFileName, avatarTextureAtlasName());
			}
		} else {
			avatarBillboard().loadMotionFile(throwAnimationFile, avatarTextureAtlasName());
		}
	}
	
	// THROWING
	public void startThrow(float angle) {
		loadMotionFileForThrowAngle(angle);
		// A throw plays once, and clearing the idle flag makes the next startIdle load a clip
		// instead of returning early.
		avatarBillboard().numberOfPlays = 1;
		lastAnimationWasIdle = false;
	}
	
	// IDLING
	public void cancelIdle() {
		lastAnimationWasIdle = false;
	}
	
	public void startIdle(float angle) {
		int adjustedAngle = nearestAnimationAngleForAngle(angle);
		
		// Same snapped angle while already idling: nothing reloads and the state stays unchanged.
		if (lastAnimationWasIdle && adjustedAngle == lastAnimationAngle) {
			// already idling at the correct angle
			return;
		}
		
		// Clips load only in the avatar's idle state, but the angle and flag below are recorded
		// either way, so a later call at that same angle returns early.
		if (avatar().state == BubbleAvatar.AvatarState.AvatarStateIdle) {
			// if we were idling previously at an adjacent angle, play the transition animation
			if (lastAnimationWasIdle && Math.abs(adjustedAngle - lastAnimationAngle) == 20) {
				
				String transitionAnimationFile = idleTransitionAnimationFromAngle(lastAnimationAngle, adjustedAngle);				
				avatarBillboard().loadMotionFile(transitionAnimationFile, avatarTextureAtlasName());
				avatarBillboard().numberOfPlays = 1;
			}
			else {
				String idleAnimationFile = idleAnimationForAngle(adjustedAngle);
				avatarBillboard().loadMotionFile(idleAnimationFile, avatarTextureAtlasName());
			}
		}
		
		lastAnimationAngle = adjustedAngle;
		lastAnimationWasIdle = true;
	}
	public void startWin(int winningStars){
		// Three stars give avatar_win_3.json, which is played three times.
		String winAnimationFile = String.format("avatar_win_%d.json", winningStars);	
		avatarBillboard.loadMotionFile(winAnimationFile, avatarTextureAtlasName());
		
		avatarBillboard().numberOfPlays = 3;
	}
	public void startLose(){
		avatarBillboard().loadMotionFile("avatar_lose.json", avatarTextureAtlasName());
		avatarBillboard().numberOfPlays = 1;
	}
}
