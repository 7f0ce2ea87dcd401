/*
 * Plain data for one level: energy cost and schedules, tutorials, coin and gem rewards, allowed
 * power-ups and the raw level JSON. IslandData holds these as its levels list.
 */
package com.belratix.app.model;

import com.belratix.base.ModelObject;
import com.belratix.base.StormHashMap;

import java.util.List;

public class LevelDescriptor extends ModelObject {
    public int energyCost;
    public Tutorial inGameTutorial;
    public LevelTutorial levelTutorial;

    public StormHashMap energySchedule;
    public StormHashMap energyMasterySchedule;

    public List<Object> coinsAwarded;
    public int levelMasteryGemsAwarded;
    public List<String> extraBubblePowerUps;
    public List<String> inGamePowerUps;
    public List<String> preGamePowerUps;
    public StormHashMap levelJSON;
    public String name;
}
