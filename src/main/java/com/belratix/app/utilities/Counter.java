/*
 * Tallies integer keys in a StormHashMap under their string form, so readers such as ColorPicker
 * take the keys as type ordinals.
 */
package com.belratix.app.utilities;

import com.belratix.base.StormHashMap;

public class Counter
{
  public StormHashMap data = new StormHashMap();
  
  public void increment(Integer key, Integer value)
  {
    String keyString = key.toString();
    Integer existingCount = this.data.getInt(keyString);
    this.data.put(keyString, Integer.valueOf(existingCount.intValue() + value.intValue()));
  }
  
  public void decrement(Integer key, Integer value)
  {
    String keyString = key.toString();
    Integer existingCount = this.data.getInt(keyString);
    // A key whose count would drop to zero or below is removed: 3 minus 2 leaves 1, while 3 minus
    // 3 removes the key.
    if (existingCount.intValue() > value.intValue()) {
      this.data.put(keyString, Integer.valueOf(existingCount.intValue() - value.intValue()));
    } else {
      this.data.remove(keyString);
    }
  }
  
  public int countForKey(Integer key)
  {
    String keyString = key.toString();
    return this.data.getInt(keyString);
  }
}
