/*
 * Holds app-wide configuration values on top of AppConstantsBase as public fields filled from
 * outside this class. The three particle getters replace unset or non-positive values with
 * built-in defaults, so callers always get a usable number even when configuration omits these
 * fields.
 */
package com.belratix.casual.models;

import com.belratix.base.AppConstantsBase;
import com.belratix.base.StormHashMap;

import java.util.List;

public class CasualAppConstantsBase extends AppConstantsBase {

	private static final int SECTION_HEADER_HEIGHT = 32;
	private static final int DEFAULT_PARTICLE_TARGET_FPS = 30;
	private static final int DEFAULT_PARTICLE_CUT_OFF_FPS = 6;
	private static final float DEFAULT_PARTICLE_TIMEOUT = 0.5f;

	public int maxNoRefreshTime;
	public String lobbyBgMusicFile;
	public String questThumbnailImagePath;
	public long cashDenomination;
	public StormHashMap appleStoreProducts;
	public StormHashMap androidStoreProductDiscounts;

	public String appSpecificAppStoreUrlPrefix;
	public String appSpecificAppStoreUrlPostfix;

	public int particleTargetFPS;
	public int particleCutOffFPS;
	public float particleTimeout;
	public int questMenuCompletedItemLimit;
	public int questMenuItemLimit;

	public int messageCenterRefreshTime;
	public String animationsImagePath;
	public List<Integer> hiddenQuestIds;
	public int showMessageCenterAtLogin;

	public int minimumLevelForIAP;
	public int giftItemId;

	// non-positive values fall back to the defaults
	protected int particleTargetFPS() {
		return (particleTargetFPS <= 0) ? DEFAULT_PARTICLE_TARGET_FPS
				: particleTargetFPS;
	}

	/**
	 * For example, particleCutOffFPS left at 0 or set to -2 yields 6.
	 */
	protected int particleCutOffFPS() {
		return (particleCutOffFPS <= 0) ? DEFAULT_PARTICLE_CUT_OFF_FPS
				: particleCutOffFPS;
	}

	/**
	 * A timeout of 0.0 or below yields 0.5.
	 */
	protected float particleTimeout() {
		return (particleTimeout <= 0.0f) ? DEFAULT_PARTICLE_TIMEOUT
				: particleTimeout;
	}

}
