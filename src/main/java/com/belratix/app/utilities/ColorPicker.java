/*
 * Picks the next bubble type for a level, keeping a sliding window of recent picks to shape what
 * is offered. nextType resolves a mode, drawn at random when set to the random mode. It then
 * either draws uniformly from candidate type ordinals kept as strings, or samples a weighted group
 * table. Uniform draws pass through availableColors, which drops a type that just repeated too
 * often and, once the window is nearly full, restricts the choice to types absent from it; each
 * uniform draw is then pushed into the window. typeCount's keys are the default candidate types.
 */
package com.belratix.app.utilities;

import android.util.Log;

import com.belratix.app.techdemo.models.Bubble;
import com.belratix.app.techdemo.models.LevelModel;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.StormUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ColorPicker
{
  private static final int DEFAULT_MAXIMUM_CONSECUTIVE_COLORS = 3;
  private static final int DEFAULT_LAST_COLORS_WINDOW_SIZE = 10;
  private static final int DEFAULT_CONSECUTIVE_LAST_COLORS_WINDOW_SIZE = 5;
  /**
   * Window of recent uniform picks, oldest at index 0 and newest at the end, filled with
   * BubbleTypeNone until picks arrive.
   */
  private Bubble.BubbleType[] lastColors;
  public Bubble.BubbleType lastType;
  public Counter typeCount = new Counter();
  public StormHashMap weightedModes = new StormHashMap();
  public StormHashMap weightedTypes = new StormHashMap();
  public ColorPickerMode mode;
  public int lastColorsWindowSize;
  public int consecutiveLastColorsWindowSize = 5;
  public int maximumConsecutiveColors = 3;
  public boolean dontCheckWindow;
  public boolean dontCheckConsecutive;
  public static Random random = new Random();
  
  public ColorPicker()
  {
    // lastColorsWindowSize starts at 0, so this call always allocates the window.
    setLastColorsWindowSize(10);
  }
  
  public void setLastColorsWindowSize(int windowSize)
  {
    // Only a changed size rebuilds the window, and a rebuild drops all history.
    if (this.lastColorsWindowSize != windowSize)
    {
      this.lastColorsWindowSize = windowSize;
      if (this.lastColors != null) {
        this.lastColors = null;
      }
      this.lastColors = new Bubble.BubbleType[this.lastColorsWindowSize];
      for (int i = 0; i < this.lastColorsWindowSize; i++) {
        this.lastColors[i] = Bubble.BubbleType.BubbleTypeNone;
      }
    }
  }
  
  protected void dealloc()
  {
    this.typeCount = null;
    if (this.weightedModes != null)
    {
      this.weightedModes.clear();
      this.weightedModes = null;
    }
    if (this.weightedTypes != null)
    {
      this.weightedTypes.clear();
      this.weightedTypes = null;
    }
    this.lastColors = null;
  }
  
  protected void addLastColor(Bubble.BubbleType color)
  {
    // Shifts every entry one slot toward index 0 and writes the newest last: [A,B,C] plus D gives
    // [B,C,D].
    for (int i = 1; i < this.lastColorsWindowSize; i++) {
      this.lastColors[(i - 1)] = this.lastColors[i];
    }
    this.lastColors[(this.lastColorsWindowSize - 1)] = color;
  }
  
  protected void filterByConsecutiveColors(List<String> allAvailableColors)
  {
    int emptySlots = 0;
    int numConsecutive = 1;
    Bubble.BubbleType consecutiveColor = Bubble.BubbleType.BubbleTypeNone;
    // Run counting covers only the last consecutiveLastColorsWindowSize entries; with sizes 10 and
    // 5 it seeds from index 5 and compares indices 6 to 9 with their predecessors.
    Bubble.BubbleType prevColor = this.lastColors[(this.lastColorsWindowSize - this.consecutiveLastColorsWindowSize)];
    HashSet colorsInLastWindow = new HashSet();
    if (!this.dontCheckConsecutive || !this.dontCheckWindow)
    {
      for (int i = 0; i < this.lastColorsWindowSize; i++)
      {
        if (!this.dontCheckConsecutive && i > this.lastColorsWindowSize - this.consecutiveLastColorsWindowSize) {
          if (this.lastColors[i] == prevColor)
          {
            numConsecutive++;
            // Any run reaching maximumConsecutiveColors inside that tail marks its colour, not
            // just a run at the very end: with tail R,R,R,X,Y and limit 3 the count reaches 3 at
            // index 7, so R is removed below.
            if (numConsecutive >= this.maximumConsecutiveColors) {
              consecutiveColor = this.lastColors[i];
            }
          }
          else
          {
            numConsecutive = 1;
          }
        }
        prevColor = this.lastColors[i];
        // Index 0 and every BubbleTypeNone slot count as empty instead of seen.
        if ((i <= 0) || (this.lastColors[i] == Bubble.BubbleType.BubbleTypeNone)) {
          emptySlots++;
        } else {
          colorsInLastWindow.add(this.lastColors[i]);
        }
      }
      if (consecutiveColor != Bubble.BubbleType.BubbleTypeNone) {
        allAvailableColors.remove(String.valueOf(consecutiveColor.ordinal()));
      }
    }
    if (!this.dontCheckWindow)
    {
      ArrayList missingColors = new ArrayList();
      Iterator colorIterator = allAvailableColors.iterator();
      while (colorIterator.hasNext())
      {
        String color = (String)colorIterator.next();
        Integer typeIndex = Integer.valueOf(Integer.parseInt(color));
        if (!colorsInLastWindow.contains(Bubble.BubbleType.values()[typeIndex.intValue()])) {
          missingColors.add(color);
        }
      }
      // The list narrows to unseen types only when there are at least as many of them as empty
      // slots: if indices 1 to 9 hold every type but one, emptySlots is 1 (index 0) and one type
      // is missing, so only that type stays.
      if ((missingColors.size() > 0) && (emptySlots <= missingColors.size()))
      {
        allAvailableColors.clear();
        allAvailableColors.addAll(missingColors);
      }
    }
  }
  
  protected void verifyLastBubbles()
  {
    // Checks only a full window: any BubbleTypeNone slot returns early, otherwise every counted
    // type must appear in it or the assertion fires.
    HashSet colorSet = new HashSet();
    for (int i = 0; i < this.lastColorsWindowSize; i++)
    {
      if (this.lastColors[i] == Bubble.BubbleType.BubbleTypeNone) {
        return;
      }
      colorSet.add(String.valueOf(this.lastColors[i].ordinal()));
    }
    for (String availableColor : this.typeCount.data.keySet()) {
      if (!colorSet.contains(availableColor)) {
        StormUtil.S8Assert(false, "Was Missing Color in last Window");
      }
    }
  }
  
  protected void dumpLastColors()
  {
    String output = "";
    Iterator keyIterator = this.typeCount.data.keySet().iterator();
    while (keyIterator.hasNext())
    {
      String key = (String)keyIterator.next();
      output = output + key + ",";
    }
    Log.d("Storm8", output);
    output = "";
    for (int i = 0; i < this.lastColorsWindowSize; i++) {
      output = output + this.lastColors[i] + ',';
    }
    Log.d("Storm8", output);
  }
  
  protected List<String> availableColors(List<String> colors)
  {
    List<String> filtered;
    // Zero or one candidate is returned unfiltered, and a filter that empties the copy falls back
    // to the full list, so a non-empty input never yields an empty result.
    if (colors.size() > 1)
    {
      filtered = new ArrayList<String>(colors);
      filterByConsecutiveColors(filtered);
      if (filtered.size() > 0) {
        return filtered;
      }
    }
    return colors;
  }
  
  protected Bubble.BubbleType randomType(List<String> colors)
  {
    // On an empty list nothing is drawn or recorded and the previous lastType is returned, which
    // is null before the first draw.
    if (colors.size() > 0)
    {
      Integer typeIndex = Integer.valueOf(Integer.parseInt((String)colors.get(random.nextInt(colors.size()))));
      Bubble.BubbleType type = Bubble.BubbleType.values()[typeIndex.intValue()];
      this.lastType = type;
      addLastColor(type);
    }
    return this.lastType;
  }
  
  protected void reweightPredeterminedRandom(LevelModel levelModel)
  {
    // Drops groups whose mapped type no longer has a count, then rescales the rest to sum to 1:
    // with weights 0.5, 0.3 and 0.2 and the last dropped, the total is 0.8 and the others become
    // 0.625 and 0.375. Weights stay untouched when nothing is dropped.
    if (this.weightedTypes != null)
    {
      StormHashMap newWeights = new StormHashMap();
      newWeights.putAll(this.weightedTypes);
      Iterator groupIterator = this.weightedTypes.keySet().iterator();
      int type;
      String typeKey;
      while (groupIterator.hasNext())
      {
        String group = (String)groupIterator.next();
        type = levelModel.typeForGroup(Bubble.BubbleType.valueOf(group).ordinal());
        typeKey = String.valueOf(type);
        if (this.typeCount.data.get(typeKey) == null) {
          newWeights.remove(group);
        }
      }
      if (newWeights.size() != this.weightedTypes.size())
      {
        float totalWeights = 0.0F;
        Iterator weightIterator = newWeights.keySet().iterator();
        while (weightIterator.hasNext())
        {
          typeKey = (String)weightIterator.next();
          totalWeights += newWeights.getFloat(typeKey);
        }
        weightIterator = newWeights.keySet().iterator();
        while (weightIterator.hasNext())
        {
          typeKey = (String)weightIterator.next();
          float oldWeight = newWeights.getFloat(typeKey);
          newWeights.put(typeKey, oldWeight / totalWeights);
        }
        this.weightedTypes = newWeights;
      }
    }
  }
  
  protected Bubble.BubbleType weightedPredeterminedRandom(LevelModel levelModel)
  {
    reweightPredeterminedRandom(levelModel);
    ArrayList keys;
    Bubble.BubbleType type;
    if (this.weightedTypes.size() > 0)
    {
      // The weighted path does not push its pick into the window or lastType.
      int group = LevelModel.sampleFromDictionary(this.weightedTypes);
      type = Bubble.BubbleType.values()[levelModel.typeForGroup(group)];
    }
    else
    {
      // With no weights left it falls back to a uniform pick over every counted type.
      keys = new ArrayList(this.typeCount.data.keySet());
      type = randomType(availableColors(keys));
    }
    return type;
  }
  
  public Bubble.BubbleType nextType(LevelModel levelModel)
  {
    List colors = new ArrayList(this.typeCount.data.keySet());
    return nextType(levelModel, colors);
  }
  
  public Bubble.BubbleType nextType(LevelModel levelModel, List<String> colors)
  {
    ColorPickerMode modeToUse = this.mode;
    // Runs before the pick, so it checks the window as left by earlier calls.
    verifyLastBubbles();
    if (this.mode == ColorPickerMode.ColorPickerModeRandomMode) {
      if (this.weightedModes.size() > 0) {
        modeToUse = ColorPickerMode.values()[LevelModel.sampleFromDictionary(this.weightedModes)];
      } else {
        // The uniform draw can land on ColorPickerModeRandomMode itself, which reaches the default
        // branch and acts as full random.
        modeToUse = ColorPickerMode.values()[random.nextInt(ColorPickerMode.values().length)];
      }
    }
    if (modeToUse == null) {
      modeToUse = ColorPickerMode.ColorPickerModeFullRandomColor;
    }
    Bubble.BubbleType type;
    switch (modeToUse)
    {
    case ColorPickerModeFullRandomColor: 
      type = randomType(availableColors(colors));
      break;
    case ColorPickerModeWeightedPredeterminedRandomColor: 
      type = weightedPredeterminedRandom(levelModel);
      break;
    case ColorPickerModeLowestColor: 
      type = randomType(availableColors(levelModel.map.lowestColors()));
      break;
    default: 
      type = randomType(availableColors(colors));
      break;
    }
    return type;
  }
  
  /**
   * Only the counts are replaced; the window and weights are kept.
   */
  public void resetTypeCount()
  {
    this.typeCount = new Counter();
  }
  
  public static enum ColorPickerMode
  {
    ColorPickerModeFullRandomColor,  ColorPickerModeWeightedPredeterminedRandomColor,  ColorPickerModeLowestColor,  ColorPickerModeRandomMode;
    
    private ColorPickerMode() {}
  }
}
