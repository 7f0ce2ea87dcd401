/*
 * Holds the app's tuning values as plain public fields on top of the casual base constants. They
 * cover tutorial, leaderboard, energy, scoring and bonus tiers, avatar and bubble physics, sound,
 * particles, preloading and store products. The class has no logic: other code reads it through
 * GameContext.instance().appConstants. For example, GameController.readyForIAP checks the Android
 * product maps together with the inherited minimumLevelForIAP.
 */
package com.belratix.app.model;

import com.belratix.base.StormHashMap;
import com.belratix.casual.models.CasualAppConstantsBase;

import java.util.List;

public class AppConstants extends CasualAppConstantsBase {
	public boolean tutorialEnabled;
	public float tutorialTapRadius;
	public float tutorialInterdialogTime;
	public int tutorialVersion;
	public boolean alwaysShowTutorial;

	public int minimumLeaderboardRefreshTime;
	public int leaderboardCacheTime;
	public String mapBackgroundTexturePath;
	public String itemThumbnailImagePath;

	public int energyRefillItemId;
	public int levelEnergyCost;
	public int energyIncrement;
	public int energyRecoveryTime;
	public int giveBackEnergyOnExitThreshold;
	public int maximumGameHeight;
	public int minimumRowClearance;
	public int maximumStarsToDisplay;
	public int maximumGuideLineLength;

	public int chainMissPenalty;
	public int maximumBabiesOnScreen;

	public StormHashMap typeParticleMapping;

	/**
	 * readyForIAP needs this map and androidStoreGemProducts both to be non-null and non-empty
	 * before purchases are offered.
	 */
	public StormHashMap androidStoreProducts;
	public StormHashMap androidStoreGemProducts;
	public StormHashMap androidStorePackageNames;

	public StormHashMap appleStoreGemProducts;
	public StormHashMap appleStorePackageNames;

	public int bubblesRemainingScore;
	public int bubblesRemovedScoreMultiplier;
	public int facebookInitialLoginBonusFavor;

	public int minHugeTextBigDropCount;
	public int minHugeTextHugeDropCount;
	public int minHugeTextBigPopCount;
	public int minHugeTextHugePopCount;
	public int maxHugeTextChainCount;
	public int lowBubblesAlertCount;
	public int lowBubbleHugeTextCount;
	public int bubblesGoalScoreMultiplier;
	public int bubblesDroppedScoreMultiplier;
	public float userLevelUpAnimationDuration;

	public int bubblesDroppedBonusMinCount;
	/**
	 * The tier multiplier settings are kept as raw strings, and this class does no parsing of
	 * them.
	 */
	public String bubblesDroppedBonusTiersMultipliersString;
	public int bubblesRemovedBonusMinCount;
	public String bubblesRemovedBonusTiersMultipliersString;
	public String bubblesChainBonusTiersMultipliersString;
	public String bubblesChainDroppedBonusTiersMultipliersString;
	public int bubblesChainBonusMinCount;
	public String bubblesRemainingBonusTiersMultipliersString;
	/**
	 * Items are untyped, so readers must cast each award themselves.
	 */
	public List<Object> bubblesLevelCompleteCoinsAwards;

	public String avatarThrowingSchemePrefix;
	public String avatarIdleSchemePrefix;
	public String avatarIdleTransitionSchemePrefix;
	public int maximumBubblesRemainingToLaunch;
	public int maximumCoinsAwarded;
	public int maximumCoinsInBank;
	public int maximumGemsInBank;

	public List<String> throwingBubbleSoundNames;
	public float bubbleProjectileSpeed;
	public float bubbleCollisionDiameter;
	public float paintSplashRadius;
	public float blowerGoalChance;


	public StormHashMap soundEffectNames;
	public StormHashMap bubblePopSoundThresholds;
	public String defaultPopParticle;
	public int flamethrowerCount;
	public int blowerBlockerCount;
	public int inkCount;
	public String dispenserFrontTexturePath;
	public String dispenserBackTexturePath;

	public int plusCount;
	public int poisonCount;

	public int userLevelUpParticleCycles;
	public String userLevelUpParticleScheme;

	public List<StormHashMap> levelStartMotionFilesToPreload;
	public List<StormHashMap> mapMotionFilesToPreload;

	public int discountCoinPackageNumber;
	public String discountCoinPackageProductId;

	public StormHashMap hugeTextJsonMapping;
	public StormHashMap hugeTextChainMapping;
}
