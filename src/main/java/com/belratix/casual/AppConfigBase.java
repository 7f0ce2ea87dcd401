/*
 * Registers the classes that server API results may name, so a type name in a result can be
 * matched to its Java class, and stores the app's singleton controllers in ConfigManager under
 * string keys for lookup elsewhere. The base configuration runs first, then the model, particle
 * and motion classes are added to nameClassMap, and last the controllers are fetched and stored.
 * Callers use init as the single setup step for both tables.
 */
package com.belratix.casual;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.UserData;
import com.belratix.base.ConfigManager;
import com.belratix.base.RootAppConfig;
import com.belratix.casual.controllers.AppBase;
import com.belratix.casual.models.ItemBase;
import com.belratix.casual.models.Quest;
import com.belratix.casual.models.QuestTask;
import com.belratix.casual.models.UserInfo;
import com.belratix.casual.util.DialogManager;
import com.belratix.dolphin.motionLib.MotionBitmapInstance;
import com.belratix.dolphin.motionLib.MotionComposition;
import com.belratix.dolphin.motionLib.MotionFrame;
import com.belratix.dolphin.motionLib.MotionLayer;
import com.belratix.dolphin.motionLib.MotionSymbolInstance;
import com.belratix.dolphin.motionLib.MotionSymbolItem;
import com.belratix.dolphin.particleSys.ParticleScheme;

public class AppConfigBase extends RootAppConfig {
	
	public static void init() {
		// Runs the base configuration before anything here, so the entries below are added on top
		// of what it set up.
		RootAppConfig.init();
		
		//----------------------------------------------------
		// NOTE: all the classes used as value for the server API result should be added into nameClassMap
		//----------------------------------------------------
		
		nameClassMap.put("UserInfo", UserInfo.class);
		
		
		// Nested classes are keyed by their simple name only, without the enclosing UserInfo, so a
		// result naming SoundSettings or ScoreSettings matches these entries.
		nameClassMap.put("SoundSettings", UserInfo.SoundSettings.class);
		nameClassMap.put("ScoreSettings", UserInfo.ScoreSettings.class);
		nameClassMap.put("UserData", UserData.class);
		
		
	
		nameClassMap.put("ParticleScheme", ParticleScheme.class);

		nameClassMap.put("ItemBase", ItemBase.class);
		nameClassMap.put("MotionBitmapInstance", MotionBitmapInstance.class);
		nameClassMap.put("MotionComposition", MotionComposition.class);
		nameClassMap.put("MotionFrame", MotionFrame.class);
		nameClassMap.put("MotionLayer", MotionLayer.class);
		nameClassMap.put("MotionSymbolInstance", MotionSymbolInstance.class);
		nameClassMap.put("MotionSymbolItem", MotionSymbolItem.class);
		nameClassMap.put("Quest", Quest.class);
		nameClassMap.put("QuestTask", QuestTask.class);
		
		// Each controller is obtained through its instance() accessor and stored under its class
		// name, so code that only holds ConfigManager can reach it by that string.
		ConfigManager.instance().setValue("GameContext", GameContext.instance());
		ConfigManager.instance().setValue("AppBase", AppBase.instance());
		ConfigManager.instance().setValue("GameController", GameController.instance());
		// StormApi.instance creates the api object on its first call, so this line may be where
		// it gets built.
		ConfigManager.instance().setValue("StormApi", StormApi.instance());
		ConfigManager.instance().setValue("DialogManager", DialogManager.instance());
	}
}
