/*
 * saveDefaults only asks the shared GameContext instance to cache.
 */
package com.belratix.casual.models;

import com.belratix.app.model.GameContext;

public class UserDataBase {
	public void saveDefaults() {
		GameContext context = GameContext.instance();
		context.cache();
	}

}
