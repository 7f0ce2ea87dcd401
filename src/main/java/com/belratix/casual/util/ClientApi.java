/*
 * Client-side entry point for changing user settings. Each setter queues a UserInfoChangeEvent
 * stamped with GameContext.now() that carries the value as text, then applies the value either to
 * the current UserInfo or to its UserData. The music and effect toggles go through setUserInfo,
 * then set the SoundSettings flag and cache the game context.
 */
package com.belratix.casual.util;

import com.belratix.app.model.GameContext;
import com.belratix.casual.models.ChangeEvent;

public class ClientApi {
	static ClientApi instance = null;
	/**
	 * Created lazily on the first call and shared afterwards.
	 */
	public  static  ClientApi instance()
	{
		if( instance == null )
		{
			instance = new ClientApi();
		}
		return instance;
	}
	
	public void changeMusicSetting(boolean isOn) {
		setUserInfo(isOn, "isMusicSoundEnabled");
		// setUserInfo saves the preference under this key; the SoundSettings flag is set here
		// directly before caching.
		GameContext.instance().userInfo.soundSettings.isMusicSoundEnabled = isOn;
		GameContext.instance().cache();
	}
	
	public boolean isMusicOn() {
		return GameContext.instance().userInfo.soundSettings.isMusicSoundEnabled;
	}
	
	public void changeSoundEffectSetting(boolean isOn) {
		setUserInfo(isOn, "isEffectsSoundEnabled");
		GameContext.instance().userInfo.soundSettings.isEffectsSoundEnabled = isOn;
		GameContext.instance().cache();
	}
	
	public boolean isSoundEffectOn() {
		return GameContext.instance().userInfo.soundSettings.isEffectsSoundEnabled;
	}
	
	public void setUserData(boolean isSet, String setting){
		ChangeEvent.UserInfoChangeEvent e = new ChangeEvent.UserInfoChangeEvent();
	    e.time = GameContext.instance().now();
	    e.setting = setting;
	    // Booleans travel as "1" or "0".
	    e.value = isSet ? "1" : "0";
	    GameContext.instance().addChangeEvent(e);
	    // Targets UserData rather than UserInfo, unlike setUserInfo.
	    GameContext.instance().userInfo.userData.setValue(setting, isSet);
	}
	
	public void setUserData(Integer value, String setting){
		ChangeEvent.UserInfoChangeEvent e = new ChangeEvent.UserInfoChangeEvent();
	    e.time = GameContext.instance().now();
	    e.setting = setting;
	    e.value = value.toString();
	    GameContext.instance().addChangeEvent(e);
	    GameContext.instance().userInfo.userData.setValue(setting, value.intValue());
	}
	
	public void setUserInfo(boolean isSet, String setting){
		ChangeEvent.UserInfoChangeEvent e = new ChangeEvent.UserInfoChangeEvent();
	    e.time = GameContext.instance().now();
	    e.setting = setting;
	    e.value = isSet ? "1" : "0";
	    GameContext.instance().addChangeEvent(e);
	    GameContext.instance().userInfo.setValue(setting, isSet);
	}
	
	public void setUserInfo(int value, String setting){
		ChangeEvent.UserInfoChangeEvent e = new ChangeEvent.UserInfoChangeEvent();
	    e.time = GameContext.instance().now();
	    e.setting = setting;
	    e.value = String.valueOf(value);
	    GameContext.instance().addChangeEvent(e);
	    GameContext.instance().userInfo.setValue(setting, value);
	}
}
