/*
 * Holds application-wide settings as public fields that callers fill in. The particle and camera
 * getters return built-in defaults when their fields are unset.
 */
package com.belratix.base;

/**
 * AppConstantsBase is the base class that can be extended to add application constants such as the server URL.
 */
public class AppConstantsBase {

	
	public String defaultImagePath;
	
	public String defaultSoundPath;
	
	public String defaultPackagePath;
	
	public String baseUrl;
	
	public String serverImagePathRoot;
	
	public String defaultImagePath() {
		return this.defaultImagePath;
	}
	
	
	public String googleAnalyticsAccountId;
	
	public String googleAnalyticsTrackingPrefix;
		
	public String iapUrl;
	
	public float adEngagementCallTimeoutInSeconds;
	
	public int particleTargetFPS;
	public int particleCutOffFPS;
	public float particleTimeout;
	
	private final float DEFAULT_PARTICLE_TIMEOUT = 0.5f;
	private final int DEFAULT_PARTICLE_TARGET_FPS = 30;
	private final int DEFAULT_PARTICLE_CUT_OFF_FPS = 8;
	
	/**
	 * Zero or negative counts as unset, so a field left at 0 returns 0.5. The two FPS getters
	 * below follow the same rule with 30 and 8.
	 */
	public float getParticleTimeout() {
		return particleTimeout <= 0 ? DEFAULT_PARTICLE_TIMEOUT : particleTimeout;
	}
	
	public int getParticleTargetFPS() {
		return particleTargetFPS <= 0 ? DEFAULT_PARTICLE_TARGET_FPS : particleTargetFPS;
	}
	
	public int getParticleCutOffFPS() {
		return particleCutOffFPS <= 0 ? DEFAULT_PARTICLE_CUT_OFF_FPS : particleCutOffFPS;
	}

	public String avatarThumbnailPath;
	
	public int saleEndTime;
	public int crossPromoteInterval;
	public int adRefreshSeconds;
	public StormHashMap uiImagePaths;
	private float cameraSlope;
	
	/**
	 * The argument must be a Float: any other type throws ClassCastException, and null throws
	 * NullPointerException when unboxed.
	 */
	public void setCameraSlope(Object slope) {
		this.cameraSlope = ((Float)slope).floatValue();
	}
	
	/**
	 * Only exactly 0.0 falls back to 0.495, so a negative slope is returned as is, unlike the
	 * particle getters.
	 */
	public float cameraSlope() {
		return this.cameraSlope == 0.0f ? 0.495f : this.cameraSlope;
	}
}
