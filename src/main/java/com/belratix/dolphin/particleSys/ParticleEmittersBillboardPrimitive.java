/*
 * A billboard primitive that plays particle effects. setSchemeFile builds one ParticleEmitter per
 * scheme loaded for a file, and draw, called each frame, advances and renders all of them and then
 * handles repeat cycles. Drawing is held back by a one-time delay or until waitOnParticleBillboard
 * has ended, and it is skipped when the global throttle or any scale axis is 0. cycles counts
 * remaining plays: -1 repeats forever, a positive value counts down each time every emitter
 * reaches end of life, and 0 means ended. Between cycles it waits a random pause based on
 * cycleDelayBase before restarting every emitter.
 */
package com.belratix.dolphin.particleSys;

import com.belratix.app.model.GameContext;
import com.belratix.base.RootAppBase;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveScene;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.GLWrapper;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class ParticleEmittersBillboardPrimitive extends BillboardPrimitive {
    private static final Random random = new Random();

	public ParticleEmittersBillboardPrimitive(DriveStar owner_) {
		super(owner_);
	}

    public void dealloc() {
    	
    	clearEmitters();
    	
        if (waitOnParticleBillboard != null) {
        	waitOnParticleBillboard.ownerRelease();
        	waitOnParticleBillboard.dealloc(); 
        	waitOnParticleBillboard = null;
        }
        
        super.dealloc();
    }
    	
    /// holds onto raw particle systems
    private ArrayList<ParticleEmitter> emitters = new ArrayList<ParticleEmitter>();
    /**
     * Seconds since the last completed frame, updated only by timeElapsed. Until the first draw,
     * it holds the construction time, so delay is measured from there.
     */
    private double lastDrawTime = System.currentTimeMillis() / 1000.0;
    private int cycles = -1;
    /**
     * delay is in seconds and is compared against the time since lastDrawTime. Once it has passed,
     * draw sets it to 0, so it applies only once.
     */
    public double delay = 0;
    
    public ParticleEmittersBillboardPrimitive waitOnParticleBillboard = null;

    /**
     * lastCycleEndTime is 0 while no pause between cycles is running; otherwise it is the
     * millisecond time the cycle ended. nextCycleDelay is that pause length in milliseconds.
     */
    private long lastCycleEndTime = 0;
    private float cycleDelayBase = 0;
    private float nextCycleDelay = 0;
    
    /**
     * Scratch vertices for computing each emitter's start position without allocating new ones.
     */
    private Vertex startPosition = Vertex.make();
    private Vertex tempPos = Vertex.make();
    
    /**
     * Leaves emitters null. The other methods check for null, and setSchemeFile creates a fresh
     * list.
     */
    public void clearEmitters()
    {
		if (emitters != null) {
			for (ParticleEmitter e : emitters) {				              
				e.dealloc();
			}
			emitters.clear();
			emitters = null;
    	}
    }
    
    /**
     * The overloads default cycles to -1 (repeat forever), the cycle delay to 0 and the position
     * to billboardCenter().
     */
    public void setSchemeFile(String file) {
        setSchemeFile(file, -1);
    }

    public void setSchemeFile(String file, int cycles_) {
        setSchemeFile(file, cycles_, 0);
    }

	public void setSchemeFile(String file, int cycles_, float cycleDelay_) {
		setSchemeFile(file, cycles_, cycleDelay_, billboardCenter());
	}

    public void setSchemeFile(String file, int cycles_, Vertex billboardPosition) {
		setSchemeFile(file, cycles_, 0, billboardPosition);
    }
    
    /**
     * Emitters are appended, so calling this again adds to the existing ones instead of replacing
     * them. cycles and cycleDelayBase are set even when no schemes are found.
     */
    public void setSchemeFile(String file, int cycles_, float cycleDelay_, Vertex billboardPosition) {      
        cycleDelayBase = cycleDelay_;
        cycles = cycles_;                
        ArrayList<ParticleScheme> schemes = ParticleSystem.instance.schemesFromFile(file);
        if (schemes != null) {
        	
        	if (emitters == null)
        	{
        		emitters = new ArrayList<ParticleEmitter>();
        	}
        	
        	for (ParticleScheme scheme : schemes) {
            	startPosition.set(scheme.startPositionX, scheme.startPositionY, scheme.startPositionZ);
            	// Each emitter starts at the billboard position plus its scheme's start offset,
            	// e.g. (10,0,0) + (0,2,0) = (10,2,0).
            	billboardPosition.add(startPosition, tempPos);            	
            	ParticleEmitter emitter = new ParticleEmitter(tempPos, horizontalFlip, scheme);
                emitters.add(emitter);
            }
        }
    }

    public void setAllowParticleGeneration(boolean allowed) {
    	if (emitters != null) {
	        for (ParticleEmitter emitter : emitters) {
	            emitter.allowParticleGeneration = allowed;
	        }
    	}
    }

	public void start() {
		if (emitters != null) {
			for (ParticleEmitter emitter : emitters) {
				emitter.start();
			}
    	}
    }
    
    public void stop() {
    	if (emitters != null) {
    		for (ParticleEmitter emitter : emitters) {
    			emitter.stop();
    		}
    	}
    }

    public void restart() {
        stop();
        start();
    }
    
    public void useTexture(String fileName) {
    	setTextureFile(fileName);
        TextureManager.instance.use(texKey, false);
    }
    
    /**
     * Returns seconds since the previous call and moves lastDrawTime forward. A gap longer than
     * the configured particle timeout counts as 0, so particles do not jump after a pause.
     */
    public double timeElapsed() {
        double currentTime = System.currentTimeMillis() / 1000.0;
        double secondsPassed = currentTime - lastDrawTime;
        
        if (secondsPassed > GameContext.instance().appConstants.getParticleTimeout()) {
            secondsPassed = 0;				// treat an overly long gap as no time passed
        }         
        
        lastDrawTime = currentTime;
        return secondsPassed;
    }

    public boolean isEnded() {
    	return cycles == 0;
    }

	/**
	 * This check also protects setupScaleMatrix, which divides by each scale component.
	 */
	private boolean hiddenByScale() {
		return ((scale.x == 0) || (scale.y == 0) || (scale.z == 0));
	}
	
    /**
     * Scales about the billboard position. A point p maps to s*p + pos - s*pos, so pos itself
     * stays fixed; for example, with s = 2 and pos = 5, p = 5 stays 5 and p = 6 becomes 7.
     */
    private void setupScaleMatrix() {
        Vertex pos = getPosition();
    	GLWrapper.gl.glScalef(scale.x , scale.y, scale.z);
        GLWrapper.gl.glTranslatef(pos.x/scale.x - pos.x, pos.y/scale.y - pos.y, pos.z/scale.z - pos.z);
    	
    }
                
    @Override
    public void draw() {
			        	
        if (emitters == null || isEnded() || hiddenByScale() || isHidden())
            return;

        // Mirrors the same condition in ParticleSystem.schemesFromFile, under which no schemes are
        // returned either.
        if (RootAppBase.ANIMAL_STORY() && GameContext.instance().isHighEndDevice() == 0)
        	return;
        
        float throttle = ParticleSystem.instance.globalParticleThrottle;
        if (throttle == 0) {
            return;
        }
        double currentTime = System.currentTimeMillis() / 1000.0;
        double currentDelay = currentTime - lastDrawTime;
        // While the delay is pending, draw returns before timeElapsed runs, so lastDrawTime stays
        // fixed and the wait keeps counting from it.
        if (delay > 0 && currentDelay < delay ) {
            return;
        }
        
        // wait until the billboard we depend on has ended
        if (waitOnParticleBillboard != null && !waitOnParticleBillboard.isEnded()) {
        	return;
        }
            
        // The delay and the dependency are cleared once satisfied, so they gate only the first
        // draw.
        delay = 0;
        waitOnParticleBillboard = null;
        
        double secondsPassed = timeElapsed();        
        float zoom = DriveScene.instance().camera().zoomFactor();
        // Starts true and is cleared by any emitter still running, so a cycle ends only when every
        // emitter has finished.
        boolean isEndOfLifeCycle = true;
                                
    	GLWrapper.gl.glPushMatrix();    	
    	setupScaleMatrix();
    	
		Vertex bbCenter = billboardCenter();
		
        for (int i = 0; emitters != null && i < emitters.size(); i++) {
        	ParticleEmitter emitter = emitters.get(i);        
        	// The texture and blend mode are set per emitter because each scheme can name its own.
        	useTexture(emitter.scheme.texturePath);
            GLWrapper.gl.glBlendFunc(emitter.scheme.blendSrc, emitter.scheme.blendDst);
            emitter.update(secondsPassed, bbCenter, zoom, throttle);
            emitter.draw();
            if (isEndOfLifeCycle && !emitter.isEndOfLifeCycle) {
                isEndOfLifeCycle = false;
            }
        }
        
        // Restores the standard alpha blend for whatever draws next.
        GLWrapper.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

    	GLWrapper.gl.glDisableClientState(GL10.GL_COLOR_ARRAY); // turn colors back off so they don't tint all subsequent objects

    	GLWrapper.gl.glPopMatrix();
    	
        if (isEndOfLifeCycle) {
        	
            // lastCycleEndTime is 0 only on the first frame after a cycle ends, so the count drops
            // once per cycle. With cycles 1, this makes it 0, and no restart follows.
            if (cycles > 0 && lastCycleEndTime == 0) {
            	cycles--;
            }
            
            if (cycles == -1 || cycles > 0) {
                if (lastCycleEndTime == 0) {
                	
                    // Get new cycle delay value between the current delay and 2 times its value . Delay value is read in seconds (hence the '*1000' factor to convert to milli-seconds)
                	lastCycleEndTime = System.currentTimeMillis();                	
                	// The pause falls in [base, 2*base) seconds, converted to milliseconds. A base
                	// of 2 with a random value of 0.5 gives 3000 ms.
                	nextCycleDelay = (cycleDelayBase * (1 + random.nextFloat()) * 1000);
                }
                if ((System.currentTimeMillis() - lastCycleEndTime ) < nextCycleDelay){
                	return;
                }
                lastCycleEndTime = 0;
                // Clearing lastCycleEndTime before restart lets the next cycle's end be counted
                // again.
                restart();
            }
        }
    }
}
