/*
 * Draws the launcher avatar: a motion billboard for the avatar, a shadow billboard, and ground
 * billboards built from the avatar's ground layers. Animation names come from the app constants.
 * During a throw, animated raises the launch-projectile flag once the cycle reaches 0.13. When the
 * avatar animation stops, animationStopped reloads the idle animation if the last one was idle and
 * sets the avatar back to idle. A chain-count notification keeps currentChain up to date. All
 * billboards can be moved together between the "dispenserbg" and "main" scene layers.
 */
package com.belratix.app.views;

import com.belratix.app.AppOffset;
import com.belratix.app.model.BackgroundLayer;
import com.belratix.app.model.BubbleAvatar;
import com.belratix.app.model.BubbleScoreCalculator;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.LauncherAvatar;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.motionLib.MotionBillboardPrimitive;

import java.util.ArrayList;

public class LauncherAvatarDriveStar extends BubbleAvatarDriveStar {

	public int currentChain = 0;
	/**
	 * Starts at 53 and is only ever raised, by updateGroundBillboards.
	 */
	private int maxGroundLayer;
	
	ArrayList <BillboardPrimitive> groundBillboards = new ArrayList<BillboardPrimitive>();
	
	public static final String avatarAtlasName = "avatar_texture_atlas";
	
	private BillboardPrimitive shadowBillboard;
	private boolean hasFired;

	public LauncherAvatarDriveStar(DriveModel model) {
		super(model);
		
		shadowBillboard = new BillboardPrimitive(this);
		shadowBillboard.setTextureFile("beeber_shadow.s8i");
		shadowBillboard.setPosition(0, 0, 1.8f);
		shadowBillboard.setWidth(1.8f);
		shadowBillboard.setHeight(0.5f);
		// The shadow sits at z 1.8, is 1.8 wide and 0.5 high, and is drawn on layer 102.
		shadowBillboard.setLayer(102);	
		
		maxGroundLayer = 53;

		// The handler is named by a string here, so it must keep matching scoreUpdated.
		NSNotificationCenter.defaultCenter().addObserver(this, "scoreUpdated", "didReceiveBubbleScoreCalculatorChainCountChangeNotification");
		
		cacheTexture();
	}
	
	public int maxGroundLayer() {
		return maxGroundLayer;
	}
	
	public BillboardPrimitive shadowBillboard() {
		return shadowBillboard;
	}
	
	
	@Override
	protected String idleAnimationBaseName() {
		return GameContext.instance().appConstants.avatarIdleSchemePrefix;
	}
	
	@Override
	protected String throwAnimationBaseName() {
		return GameContext.instance().appConstants.avatarThrowingSchemePrefix;
	}
	
	@Override
	protected String idleTransitionAnimationBaseName() {
		return GameContext.instance().appConstants.avatarIdleTransitionSchemePrefix;
	}
	
	@Override
	protected String avatarTextureAtlasName() {
		return avatarAtlasName;
	}
	
	@Override
	protected LauncherAvatar avatar() {
		return (LauncherAvatar)model;
	}
	
	protected void releaseGroundBillboards()
	{
		for (BillboardPrimitive b : groundBillboards) {
			b.dealloc();
		}
		// The list is emptied after deallocation so that no released billboard can be reached
		// through it again.
		groundBillboards.clear();
	}
	
	@Override
	public void dealloc() {
		avatarBillboard.dealloc();
		avatarBillboard = null;
		shadowBillboard.dealloc();
		shadowBillboard=null;
		releaseGroundBillboards();
		super.dealloc();
	}
	
	private void cacheTexture(){
		// Clears shouldGC on both the shadow texture and the avatar atlas texture, so the texture
		// manager is told not to collect them.
		int texKey = TextureManager.instance.texKeyForTexFile("beeber_shadow.s8i");
		TextureManager.instance.textureForTexKey(texKey).shouldGC=false;
		
		texKey = TextureManager.instance.texKeyForTexFile(avatarAtlasName + ".s8i" );
		TextureManager.instance.textureForTexKey(texKey).shouldGC=false;
	}
	
	@Override
	public void setHidden(boolean h) {
		super.setHidden(h);
		// Ground billboards and the shadow are hidden or shown together with the avatar.
		for (BillboardPrimitive b : groundBillboards) {
			b.setHidden(h);
		}
		shadowBillboard().setHidden(h);
	}
	
	@Override
	public void startThrow(float angle) {
		super.startThrow(angle);
		// Reset after the superclass starts the throw, so animated can fire exactly once for this
		// throw.
		hasFired = false;
	}
	
	public void updateGroundBillboards()
	{
		// Releasing first keeps repeated calls from stacking old ground billboards.
		releaseGroundBillboards();
		
		for (BackgroundLayer bl : avatar().groundLayers()) {
			BillboardPrimitive b = bl.createBillboardForDriveStar(this);
			// Layers that return no billboard are skipped.
			if (b != null) {
				
				// With ground layers 50 and 60, maxGroundLayer goes from 53 to 60; it is never
				// lowered.
				maxGroundLayer = Math.max(maxGroundLayer, b.layer);
				
				b.setPosition(0, 0, -5.8f);
				groundBillboards.add(b);
			}
		}
	}
	
	protected void loadDefaultScheme() {
		// With the prefix "idle" this gives "idle_0_degrees.json".
		String defaultScheme = String.format("%s_0_degrees.json", idleAnimationBaseName());
		avatarBillboard().loadMotionFile(defaultScheme, avatarTextureAtlasName());
	}
	
	@Override
	public MotionBillboardPrimitive avatarBillboard() {
		if (avatarBillboard == null) {
			avatarBillboard = new MotionBillboardPrimitive(this);
			avatarBillboard.setWidth(4.0f);
			avatarBillboard.setHeight(4.0f);
			avatarBillboard.setLayer(AppOffset.AVATAR_LAYER);
			loadDefaultScheme();
			// Set to true when the billboard is created, so the first animation does not launch a
			// projectile until startThrow clears the flag.
			hasFired = true;
		}
		return avatarBillboard;
	}
	
	@Override
	public void animated(float cycle) {
 		// With cycles of 0.10, 0.14 and 0.20, only 0.14 raises the flag; the flag then blocks
 		// 0.20.
 		if (cycle>=0.13 && !hasFired) {	
 			CallCenter.getGameActivity().setMotionFlagShouldLaunchProjectile(true);
 			hasFired = true;
		}
	}
	
	@Override
	public void animationStopped(MotionBillboardPrimitive sender) {
		// Stops from other billboards are ignored.
		if (sender == avatarBillboard) {
			if (lastAnimationWasIdle) {
				// lastAnimationWasIdle and lastAnimationAngle come from the superclass; the idle
				// animation for the same angle is loaded again.
				String animationName = idleAnimationForAngle(lastAnimationAngle); 
				avatarBillboard().loadMotionFile(animationName, avatarTextureAtlasName());
			}
			switch (avatar().state) {
			// Only the win state reports back to the game activity; every other state just falls
			// through to the idle reset.
			case AvatarStateWin:
				CallCenter.getGameActivity().motionFlagAvatarWinFinished = true;
				break;
			default:
				break;
			}
			avatar().state = BubbleAvatar.AvatarState.AvatarStateIdle;
		}  
	}
	
	public void scoreUpdated(NSNotificationCenter.NSNotification notification) {
		BubbleScoreCalculator scoreCalculator = (BubbleScoreCalculator)notification.object;
		if (currentChain != scoreCalculator.chainCount) {
			currentChain = scoreCalculator.chainCount;
		}
	}
	
	public void reset() {
		loadDefaultScheme();
	}
	
	public void moveToBackgroundLayer() {
		// The avatar, the shadow and every ground billboard change scene layer together;
		// moveToForegroundLayer reverses this with "main".
		avatarBillboard().setSceneLayerName("dispenserbg");
		shadowBillboard().setSceneLayerName("dispenserbg");
		
		for (BillboardPrimitive primitive : groundBillboards) {
			primitive.setSceneLayerName("dispenserbg");
		}
	}
	
	public void moveToForegroundLayer() {
		avatarBillboard().setSceneLayerName("main");
		shadowBillboard().setSceneLayerName("main");
		
		for (BillboardPrimitive primitive : groundBillboards) {
			primitive.setSceneLayerName("main");
		}
	}
	
	
}
