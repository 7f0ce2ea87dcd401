/*
 * A global singleton that hands out particle schemes by file name from GameContext and keeps a
 * frame-rate based throttle that emitter billboards read on each draw.
 */
package com.belratix.dolphin.particleSys;

import com.belratix.app.model.GameContext;
import com.belratix.base.RootAppBase;

import java.util.ArrayList;

public class ParticleSystem {
    public static ParticleSystem instance = new ParticleSystem();
    
    public float globalParticleThrottle = 1.0f;

    private ParticleSystem() {

    }

    public ArrayList<ParticleScheme> schemesFromFile(String file) {
    	if (GameContext.instance().particleSystemSchemes == null) {
    		return null;
    	}
    	
    	// Returns null, meaning no effects, under the same condition that makes
    	// ParticleEmittersBillboardPrimitive.draw skip drawing.
    	if (!RootAppBase.ANIMAL_STORY() || GameContext.instance().isHighEndDevice() != 0){
    		return GameContext.instance().particleSystemSchemes.get(file);    		
    	}
    	
    	return null;
    }
    
    /**
     * Maps frame rate to throttle: at or above target it is 1, below cutoff it is 0, and between
     * them it is fps/target. For example, a target of 60 with 45 fps gives 0.75.
     */
    public void updateGlobalParticleThrottle(float currentFPS) {
    	GameContext gcontext = GameContext.instance();
    	int targetFPS = gcontext.appConstants.getParticleTargetFPS();
    	int cutOffFPS = gcontext.appConstants.getParticleCutOffFPS();
    	if (currentFPS >= targetFPS) {
    		globalParticleThrottle = 1;
    	} else if (currentFPS < cutOffFPS){
    		globalParticleThrottle = 0;
    	} else {
    		globalParticleThrottle = currentFPS / (float)targetFPS;
    	}
    }
}
