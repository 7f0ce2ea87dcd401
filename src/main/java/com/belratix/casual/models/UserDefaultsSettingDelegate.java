/*
 * Contract for settings that load and save their defaults, as UserInfo does.
 */
package com.belratix.casual.models;

public interface UserDefaultsSettingDelegate {

	public abstract void loadDefaults();
	public abstract void saveDefaults();

}
