/*
 * Models a baby that falls under gravity, lands in front of the avatar and then shuffles sideways
 * between random targets. update() advances it each frame according to animationState, and
 * setAnimationState refreshes the view only on real transitions. The camera-scroll observer added
 * in the constructor is removed in dealloc, so dealloc must run before the object is dropped.
 */
package com.belratix.app.model;

import com.belratix.app.views.BabyDriveStar;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;

public class Baby extends BubbleDriveModel {

	public enum BabyAnimationState {
		BabyAnimationStateNone,
		BabyAnimationStateFall,
		BabyAnimationStateDance,
		BabyAnimationStateWin,
		BabyAnimationStateLose
	}
	
	/**
	 * Added to velocity.z, scaled by the elapsed time, on each falling update.
	 */
	public static final float GRAVITY = 14;
	/**
	 * Sideways distance per unit of elapsed time while dancing.
	 */
	public static final float SHUFFLE_SPEED = 0.5f;
	
	public int number;
	public Vertex position = Vertex.make();
	public Vertex velocity = Vertex.make();
	public BabyAnimationState animationState = BabyAnimationState.BabyAnimationStateNone;
	
	/**
	 * Current sideways target while dancing; update() picks a new one on reaching it.
	 */
	public float destinationX;
	
	public Baby() {
		NSNotificationCenter.defaultCenter().addObserver(this, "handleVerticalCameraScroll", "didReceiveCameraVerticalScroll");
	}

	@Override
	public DriveStar driveStarInstanceForThisModel() {
		return new BabyDriveStar(this);
	}
	
	
	public void handleVerticalCameraScroll(NSNotificationCenter.NSNotification notification) {
	}
	
	@Override
	public void dealloc() {
		NSNotificationCenter.defaultCenter().removeObserver(this);
		
		super.dealloc();
	}
	

	public void setPosition(Vertex p){
		position.set(p);
		
		associatedView().setPosition(position);
	}
	public void setPosition(float x, float y, float z){
		position.set(x,y,z);

		associatedView().setPosition(position);
	}


	/**
	 * avatarZ sets the landing depth: falling stops once z reaches avatarZ + 1.
	 */
	public void update(double localTimeElapsed, float avatarZ) {

		switch (animationState) {
			case BabyAnimationStateNone://do nothing
				break;
			case BabyAnimationStateFall:
			{
				//falling : compute next position
				velocity.z += GRAVITY * localTimeElapsed;

				Vertex newPosition = Vertex.make();
				// Moves by velocity times the elapsed time, computed into a fresh vertex so that
				// setPosition copies it and updates the view.
				position.add(velocity.multiply((float)localTimeElapsed), newPosition);
				velocity.set(velocity);
				setPosition(newPosition);
 
				if(position.z >= avatarZ + 1){
					// On landing the baby snaps to y 0, at the game avatar's z plus 1. For
					// example, with avatarZ 4 a z of 5.2 ends the fall.
					setPosition(position.x, 0, CallCenter.getGameActivity().avatar.position.z + 1);
					setAnimationState(BabyAnimationState.BabyAnimationStateDance);
					
					//move the baby gif to the background
					((BabyDriveStar)associatedView()).moveToBackground();
					
				}
			}
			break;
			case BabyAnimationStateDance:
				//movements
				if(position.x != destinationX) {
					float newX = 0.0f;
					
					if (destinationX > position.x) {
						// Steps toward the target without overshooting: x 2, target 3 and an
						// elapsed time of 0.5 give min(2.25, 3) = 2.25.
						newX = (float)Math.min(position.x + (SHUFFLE_SPEED * localTimeElapsed), destinationX);
					}
					else {
						newX = (float)Math.max(position.x - (SHUFFLE_SPEED * localTimeElapsed), destinationX);
					}
					
					setPosition(newX, 0, position.z);
					((BabyDriveStar)associatedView()).updateLayers();

				}
				else {
					//get new destination
					destinationX = (float)(((Math.random() * 10) + 1) * 100);
					destinationX /= 100;
				}
				break;
			case BabyAnimationStateWin:
				break;
			case BabyAnimationStateLose:
				break;
				
		}
	}
	
	public void setAnimationState(BabyAnimationState newState) {
		// Repeating the current state is a no-op, so layer updates and refreshView happen only on
		// transitions.
		if(animationState != newState) {

			animationState = newState;
			
			switch (animationState) {
				case BabyAnimationStateNone:
					break;
				case BabyAnimationStateFall:
					((BabyDriveStar)associatedView()).updateLayers();			
					break;
				case BabyAnimationStateDance:
					((BabyDriveStar)associatedView()).updateLayers();
					break;
				case BabyAnimationStateWin:
					break;
				case BabyAnimationStateLose:
					break;
			}
			
			refreshView();
		}
	}
}
