/*
 * Enumerates quest task kinds, each carrying a fixed numeric code grouped by tens per feature
 * area, and converts between codes and constants in both directions.
 */
package com.belratix.casual.models;

import java.util.EnumSet;

public enum QuestTaskType 
{
    ItemGain(10),
    ItemHave(11),
    ItemPlace(12),
    ItemUpgrade(13),
    OnBoardCompleteItemHave(14),
    
	ContractStart(20),
	ContractHarvest(21),
	ContractMastery(22),
	ContractHarvestUnique(23),
	
	WaterNeighbor(30),
	Water(31),
	
	VisitNeighbor(40),
	VisitCommunity(41),
	
	GiftSend(50),
	GiftReceive(51),
	GiftRequest(52),
	
	UserHaveName(60),
	UserHaveS8Id(61),
	UserFbConnect(62),
	UserHaveXP(63),
	UserHaveCash(66),
	
	StatKarma(70),
	StatRating(71),
	StatOffense(72),
	StatDefense(73),
	
	Expand(80),
	ExpandBlock(81),
	
	Fertilize(90),
	
	SpendCoins(100),
	SpendItems(101),
	
	NeighborHave(110),
	NeighborInvite(111),
	
	AvatarChange(120),
	
	DailyBonus(130),
	
	AnimalFeed(140),	
	AnimalBreedStart(141),
	AnimalBreedFinish(142),
	AnimalCrossbreedStart(143),
	AnimalCrossbreedFinish(144),
	
	InstallBinary(150),
	LevelUpBinary(151),
	LoginBinary(152),
	
	FightVictory(160),
	FightRob(161),
	FightHitlistKill(162),
	
	DepositCoins(170),
	
	MissionStart(180),
	MissionFinish(181),
	
	CollectMicrotappable(190),
	
	CitizenGain(191),
	CitizenMove(192),
	CitizenLevel(193),
	ClearFoliage(194),
	CitizenCompleteEvolution(195),
	PopulationHave(196),
	
	SpecificCitizenToFunRoom(200),
	
	JobStart(210),
	JobComplete(211),
	
	PuzzleHaveRating(220),
	PuzzleHaveRatingForRegion(221),
	PuzzleHighScoreForMove(222),
	PuzzleChainLevelReached(223),
	PuzzleCompleteWithRating(224),
	   
	BubbleTotalPoppedBubbles(230),
	BubbleTotalDroppedBubbles(231),
	BubbleTotalGoalsSaved(232),
    BubbleBlitzTotalPoppedTimeBubbles(233);
    
    /**
     * The code is separate from the ordinal: ItemGain has ordinal 0 but code 10, so codes must not
     * be derived from ordinal().
     */
    private int value;
    QuestTaskType(int value)
    { 
    	this.value = value; 
    }
    
    public int value(){ return value; };
 
    /**
     * Scans every constant linearly and returns null for a code no constant carries; 221 gives
     * PuzzleHaveRatingForRegion, and 15 gives null.
     */
    public static QuestTaskType valueOf(int type)
    {
      EnumSet<QuestTaskType> allTypes = EnumSet.allOf(QuestTaskType.class);
      for (QuestTaskType questTaskType : allTypes) 
      {
        if(questTaskType.value() == type)
        {
           return questTaskType;
        }
      }
      
      return null;
    }
    
    /**
     * Inverse of valueOf(int); passing null throws NullPointerException.
     */
    public static int valueOf(QuestTaskType type)
    {
        return type.value;
    }    	
}
