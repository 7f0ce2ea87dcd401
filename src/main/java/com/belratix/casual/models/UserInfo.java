/*
 * Holds the player's profile, currency, experience and per-device settings, with nested
 * ScoreSettings for a fixed-size top-score table and SoundSettings for the music and effect
 * switches. Cash and experience each keep a displayed value that follows the real one and is
 * capped at it when set. Level is computed lazily through GameController and cached; setting
 * experience marks it dirty, and a changed level after the first computation notifies registered
 * listeners and QuestManager. setValue writes a named public field by reflection and saves the key
 * in the app's SharedPreferences, where SoundSettings.loadDefaults reads the sound switches back.
 * Each saveDefaults delegates to GameContext's cache.
 */
package com.belratix.casual.models;

import android.content.SharedPreferences;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.UserData;
import com.belratix.base.ModelObject;
import com.belratix.base.StormHashMap;
import com.belratix.casual.controllers.AppBase;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class UserInfo extends ModelObject implements UserDefaultsSettingDelegate {

	public static class ScoreSettings implements UserDefaultsSettingDelegate {
		/**
		 * Rows run highest score first; code here assumes kTopScoreCount rows once reset has run.
		 */
		ArrayList<ScoreRow> topScoresList;
		
		public ScoreSettings() {
			topScoresList = new ArrayList<ScoreRow>();			
		}
		
		static public int topScoresCount() { return kTopScoreCount; }

		public ScoreRow scoreRowAtIndex(int index) {
			return topScoresList.get(index);
		}

		/**
		 * Row 0 holds the top score; on an empty list this throws, so reset must have filled it.
		 */
		public int getHighestScore() {
			return scoreRowAtIndex(0).score;
		}


		/**
		 * Inserts kTopScoreCount zero-score rows named "1" to "5" at indices 0 to 4 without
		 * clearing first, so it expects an empty list.
		 */
		public void reset() {
			for (int i=0; i < kTopScoreCount; i++) {
				
				String nameString = String.valueOf(i+1); 
				ScoreRow row = new ScoreRow(nameString, 0);
				topScoresList.add(i, row);
			}

		}

		public void loadDefaults() {
		}
		
		public void saveDefaults() {
			GameContext.instance().cache();
		}
		
		/**
		 * Does not reorder: renames each row to its 1-based position, so a row inserted at index 2
		 * becomes "3"; the order comes from the insert in updateTopScoresListAndSave.
		 */
		public void sortTopScoresList() {
			
			int i = 0;
			for (ScoreRow row : topScoresList) {
				row.name = String.valueOf(++i);
			}
		}
		
		/**
		 * Only a score above the last row's score enters. The last row is dropped and the new one
		 * inserted in score order, keeping the size constant. Example: [50,40,30,20,10] with 15 gives
		 * [50,40,30,20,15].
		 */
		public void updateTopScoresListAndSave(int score) {
			if (score > scoreRowAtIndex(kTopScoreCount-1).score) {
				topScoresList.remove(topScoresList.size()-1);
				ScoreRow row = new ScoreRow(kDefaultUserName, score);
				// The scan passes every score at least as high, so a tie lands after existing
				// equal scores: [50,40,30,20,15] with 40 gives [50,40,40,30,20].
				int pos = 0;
				while (pos < topScoresList.size() && topScoresList.get(pos).score >= score) pos++;
				topScoresList.add(pos, row);
				sortTopScoresList();
				saveDefaults();
			}			
		}
		

	}
	
	static String kScoreKey = "score";

	/**
	 * Name given to a new score row, though sortTopScoresList right after replaces every row name
	 * with its position.
	 */
	static String kDefaultUserName = "Nibbles Escape";
	
	/**
	 * Fixed size of the top-score table; reset fills it and each update keeps it.
	 */
	static int kTopScoreCount = 5;

	public static class SoundSettings implements UserDefaultsSettingDelegate {
		public boolean isMusicSoundEnabled;
		public boolean isEffectsSoundEnabled;
		public float musicVolume;
		public float sfxVolume;
		
		/**
		 * Takes the switches' values that UserInfo.setValue kept in the preferences under the
		 * same names; without a kept value (or without a running app) the current one stays.
		 */
		public void loadDefaults() {
			AppBase appBase = AppBase.instance();
			SharedPreferences preferences = appBase == null ? null : appBase.getPreferences();
			if (preferences != null) {
				isMusicSoundEnabled = preferences.getBoolean("isMusicSoundEnabled", isMusicSoundEnabled);
				isEffectsSoundEnabled = preferences.getBoolean("isEffectsSoundEnabled", isEffectsSoundEnabled);
			}
		}
		
		public void saveDefaults() {
			GameContext.instance().cache();
		}
	}
	
	public int id;
	public Object mobId;
	public String name;
	public String accountName;
	public String facebookId;
	public UserData userData;
	
	public StormHashMap questProgressMap;
	public ArrayList<Integer> completedQuestIds;
	
	private long cash;
	private long experience;
	private long displayCash;
	private long displayExperience;

	public int favorAmount;
	public long chips;
	
	// when cached level changes, level listeners are notified
	private int cachedLevel = -1;
	
	public String helpUrl;
	
	public int serverTime;
	public int clientTime;
	
	/**
	 * Set by setExperience and dirtyCachedLevel; getLevel recomputes while it is set.
	 */
	private boolean isLevelDirty;
	
	public SoundSettings soundSettings;
	public boolean isNotifyBonusEnabled;
	public ScoreSettings scoreSettings;
	
	/**
	 * Both sound flags default to on, unless switched off before on this device. levelListeners
	 * must be created here because register and remove use it unguarded. scoreSettings is not
	 * created here.
	 */
	public UserInfo() {
		soundSettings = new SoundSettings();
		soundSettings.isMusicSoundEnabled = true;
		soundSettings.isEffectsSoundEnabled = true;
		// The choice made on this device outlasts the user data each login brings.
		soundSettings.loadDefaults();
		
		levelListeners = new ArrayList<LevelListener>();
	}
	
	public void loadDefaults() {
	}
	
	
	public void saveDefaults() {
		GameContext.instance().cache();
	}

	public String getDisplayName() {
		return (name == null || name.length() == 0 ? "No name" : name);
	}

	/**
	 * Recomputes only when dirty or never computed. The first computation just stores the level;
	 * afterwards any different level, even a lower one, goes to every listener's userLeveledUp and
	 * then QuestManager.levelUp. Example: cached 3, recomputed 4, listeners receive 4.
	 */
	public int getLevel() {
		if (isLevelDirty || cachedLevel == -1) {
			int newLevel = GameController.instance().calculatedLevel();
			
			if (this.cachedLevel != newLevel) {
				if (this.cachedLevel > -1) {
					this.cachedLevel = newLevel;
					for (LevelListener l : levelListeners) {
						l.userLeveledUp(newLevel);
					}
					
	    			QuestManager.instance().levelUp();
					
				} else {
					this.cachedLevel = newLevel;
				}
			}
			
			isLevelDirty = false;
		}
		
		return this.cachedLevel;		
	}

	
	public boolean isEffectsSoundEnabledWrapper() {
		return soundSettings.isEffectsSoundEnabled;
	}


	public long getCash() {
		return cash;
	}

	/**
	 * Throws NumberFormatException on non-numeric text.
	 */
	public void setCash(String value) {        
		this.setCash(Long.parseLong(value));
	}

	public void setCash(long value) {   
		this.setCash(value, true);
	}
	
	/**
	 * With animate, the displayed cash moves by the same difference, capped at the new value: cash
	 * 100, shown 80, set to 150 gives shown 130. Without it displayCash is left as it was, even if
	 * above the new cash.
	 */
	public void setCash(long value, boolean animate) {   
		if (animate) {
			long diff = value - cash;
			displayCash += diff;
			if (displayCash > value) {
				displayCash = value;
			}
		}
		cash = value;
	}

	public long getDisplayCash() {
		return displayCash;
	}

	/**
	 * Caps at cash, so a value set this way never shows more than the real amount.
	 */
	public void setDisplayCash(long value) {
		displayCash = value;
		if (displayCash > cash) {
			displayCash = cash;
		}
	}

	public long getExperience() {
		return experience;
	}

	public void setExperience(String value) {
		this.setExperience(Long.parseLong(value));		
	}

	public void setExperience(long value) {
		this.setExperience(value, true);		
	}
	
	/**
	 * Marks the level dirty first so the next getLevel recomputes; the display value follows the
	 * same rule as setCash.
	 */
	public void setExperience(long value, boolean animate) {
		this.isLevelDirty = true;
		
		if (animate) {
			long diff = value - experience;
			
			displayExperience += diff;
			if (displayExperience > value) {
				displayExperience = value;
			}
		}

		experience = value;
	}

	public long getDisplayExperience() {
		return displayExperience;
	}

	public void setDisplayExperience(int value) {
		displayExperience = value;
		if (displayExperience > experience) {
			displayExperience = experience;
		}
	}

	/**
	 * Created in the constructor. Duplicates are allowed: a listener added twice is notified
	 * twice, and one remove drops only one entry.
	 */
	private ArrayList<LevelListener> levelListeners;

	public void registerLevelListener(LevelListener l) {
		this.levelListeners.add(l);
	}

	public void removeLevelListener(LevelListener l) {
		this.levelListeners.remove(l);
	}
	
	public boolean isMusicSoundEnabled() { 
		return this.soundSettings.isMusicSoundEnabled;
	}

	public boolean isEffectsSoundEnabled() { 
		return this.soundSettings.isEffectsSoundEnabled;
	}
	
	/**
	 * Sets the public boolean field of UserInfo named forKey by reflection. A key that getField
	 * cannot find or setBoolean cannot set only prints a stack trace; the preference is still
	 * written, so SoundSettings.loadDefaults can read it back under that key.
	 */
	public void setValue(String forKey, boolean value){
		
		try {
			
	    	Field f = UserInfo.class.getField(forKey);
	    	f.setBoolean(this, value);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	// Requires a running AppBase; commit writes synchronously and its result is ignored.
    	SharedPreferences c = AppBase.instance().getPreferences();
				SharedPreferences.Editor prefEditor = c.edit();
				
				prefEditor.putBoolean(forKey, value);
				prefEditor.commit();
    }
	
	/**
	 * Unlike the boolean version, the preference is written only if the reflective set succeeds,
	 * and every failure is dropped silently.
	 */
	public void setValue(String forKey, int value) {	
    	try {
    	Field f = UserInfo.class.getField(forKey);
    	f.setInt(this, value);
    	
    	SharedPreferences c = AppBase.instance().getPreferences();
		SharedPreferences.Editor prefEditor = c.edit();
		
		prefEditor.putInt(forKey, value);
		prefEditor.commit();
    	
    	}catch (Exception e) {
    		
    	}
    }
	
	/**
	 * Non-numeric text is ignored. When the server time changes, clientTime records local epoch
	 * seconds at that moment, pairing the two clocks.
	 */
	public void setServerTime(String value)
	{
		try{
			int newServerTime = Integer.parseInt(value);
			if(this.serverTime != newServerTime){
				this.serverTime = newServerTime;
				this.clientTime = (int)(System.currentTimeMillis() / 1000L);
			}
		}catch(Exception ex){}
	}
	
	/**
	 * Acts on GameContext's current userInfo, not necessarily this instance; a positive cost
	 * lowers the amount.
	 */
	public void adjustFavorAmount(int cost)
	{
		GameContext.instance().userInfo.favorAmount -= cost;
	}
	
	/**
	 * Changes cash directly instead of through setCash, so displayCash is neither moved nor
	 * capped.
	 */
	public void adjustCashAmount(long cost)
	{
		GameContext.instance().userInfo.cash -= cost;
	}
	
	public void dirtyCachedLevel()
	{
		this.isLevelDirty = true;
	}
}
