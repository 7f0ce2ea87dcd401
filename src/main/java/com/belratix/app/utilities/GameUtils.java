/*
 * Holds game-wide helpers: cash and experience formatting scaled by the app's cashDenomination,
 * random helpers, sound and particle scheme selection, and user name lookup. Most members are
 * static; a lazily created shared instance carries only the cached display level and the old cash
 * and experience values.
 */
package com.belratix.app.utilities;

import com.belratix.app.model.GameContext;
import com.belratix.base.ConfigManager;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.util.StringUtil;

import java.util.ArrayList;
import java.util.Random;

public class GameUtils
{
  private static final int COMING_SOON_SLOT_MACHINE_ID = 9999;
  private static final int DOWNLOADING_SLOT_MACHINE_ID = 6666;
  private static GameUtils instance;
  public static final int HUD_ANIMATION_LENGTH = 2000;
  public long oldCashValue = -1L;
  public long oldExperienceValue = -1L;
  public int userDisplayLevel = -1;
  
  public static GameUtils instance()
  {
    if (instance == null) {
      instance = new GameUtils();
    }
    return instance;
  }
  
  /**
   * The bound passed is max + 1, so results run from 0 to max inclusive.
   */
  public static int randForMax(int max)
  {
    Random random = new Random();
    return random.nextInt(max + 1);
  }
  
  public static String formatCashForDisplay(long cash)
  {
    // Cash is divided by cashDenomination and shown with two fractional digits.
    return StringUtil.stringWithFractionalAmount((double)cash / GameContext.instance().appConstants.cashDenomination, 2);
  }
  
  public static String formatCashForDisplay(long cash, int digits)
  {
    return StringUtil.friendlyStringForFractionalCashHighAmount((double)cash / GameContext.instance().appConstants.cashDenomination, digits);
  }
  
  public static String formatTruncatedCashForDisplay(long cash)
  {
    return StringUtil.friendlyStringForFractionalCashHighAmount((double)cash / GameContext.instance().appConstants.cashDenomination);
  }
  
  public static String formatExperienceForDisplay(long experience)
  {
    String str = null;
    // Scaled by cashDenomination first; from 10,000,000 up it shows whole millions, truncated, so
    // 12,345,678 becomes 12 followed by " M".
    experience /= GameContext.instance().appConstants.cashDenomination;
    if (experience < 10000000L)
    {
      str = StringUtil.stringWithAmount(experience);
    }
    else
    {
      StringBuffer stringBuffer = new StringBuffer(StringUtil.stringWithAmount(experience / 1000000L));
      stringBuffer.append(" M");
      str = stringBuffer.toString();
    }
    return str;
  }
  
  public int userDisplayLevel()
  {
    // A value of zero or less, including the initial -1, triggers a fetch; once positive it is
    // cached and not refreshed.
    if (this.userDisplayLevel <= 0) {
      this.userDisplayLevel = GameContext.instance().userInfo.getLevel();
    }
    return this.userDisplayLevel;
  }
  
  public static void playBgMusic(String file) {}
  
  public static void playErrorSound()
  {
    SoundEffect.play("error");
  }
  
  public static void preventLocking(boolean noLocking) {}
  
  public static int hudAnimationInterval()
  {
    return 33;
  }
  
  public static void shuffleArray(ArrayList array)
  {
    // Fisher–Yates shuffle: slot i swaps with a random slot from i to the end, so every ordering
    // is equally likely.
    for (int i = 0; i < array.size(); i++)
    {
      int nElements = array.size() - i;
      int n = new Random().nextInt(nElements) + i;
      Object temp = array.get(i);
      array.set(i, array.get(n));
      array.set(n, temp);
    }
  }
  
  public static String particleForThisDevice(String schemeName)
  {
    // The IS_HIGH_END_DEVICE flag picks name.sch, otherwise name_low.sch.
    return ConfigManager.instance().boolValue("IS_HIGH_END_DEVICE") ? String.format("%s.sch", new Object[] { schemeName }) : String.format("%s_low.sch", new Object[] { schemeName });
  }
  
  public static void doFacebookLoginIfNeeded() {}
  
  public static void doFacebookLogout() {}
  
  public static String userPictureUrl()
  {
    return null;
  }
  
  public static String userFullName()
  {
    return null;
  }
  
  public static String userName()
  {
    String name = GameContext.instance().userInfo.name;
    // Falls back to "Guest" when the user has no name.
    if (name == null) {
      name = "Guest";
    }
    return name;
  }
  
  public static enum FireworksLayout
  {
    LEVELUP_LAYOUT,  BONUSGAME_LAYOUT;
    
    private FireworksLayout() {}
  }
}
