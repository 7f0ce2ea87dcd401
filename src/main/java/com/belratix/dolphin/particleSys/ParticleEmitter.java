/*
 * Owns the live particles of one ParticleScheme, spawns them at a throttled rate, and renders them
 * as camera-facing textured quads through OpenGL ES client arrays. Each frame the owner calls
 * update, which runs the start delay, births particles and removes dead ones, and then draw, which
 * rebuilds the interleaved vertex data via setUpVertexBuffers and issues one indexed triangle
 * draw. The float and short arrays are mirrored into direct NIO buffers sized for particleCapacity
 * particles, and they grow when more particles are live. isEndOfLifeCycle tells the owner that a
 * finite particle budget has been spent and every particle has died.
 */
package com.belratix.dolphin.particleSys;

import com.belratix.dolphin.drive.Camera;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.GLWrapper;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Size;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashSet;

import javax.microedition.khronos.opengles.GL10;

public class ParticleEmitter {

    protected static final int kFloatSizeBytes = 4;
    protected static final int kShortSizeBytes = 2;

    /**
     * Each vertex is interleaved as 3 position floats at offset 0, 2 uv floats at offset 3 and 4
     * color floats at offset 5, which gives a 36-byte stride.
     */
    protected static final int kVertFloats = 9;
    
    protected static final int kNumVertsPerQuad = 4;
    protected static final int kNumIndicesPerQuad = 6;

    protected static final int kPosOffset = 0;
    protected static final int kTexCoordOffset = 3;
    protected static final int kColorOffset = 5;
    protected static final int kStrideBytes = kVertFloats * kFloatSizeBytes;

    /**
     * Two triangles, 0-1-2 and 0-2-3, share the quad's diagonal, so four vertices cover each quad.
     */
    protected static final short[] kTriVertIndex = {0, 1, 2, 0, 2, 3};
    static final protected int kDefaultParticleCapacity = 10;
    	
    public final Vertex position = Vertex.make();

    private ArrayList<Particle> particles = new ArrayList<Particle>();
        
    private HashSet<Particle> toRemove = new HashSet<Particle>();		// purely for performance. avoid re-alloc every frame

    		
    private Size qsize = new Size(0,0);		// purely for performance. avoid re-alloc every frame
    /**
     * This quad is static, so every emitter shares it and it is overwritten for each particle
     * before its corners are copied out.
     */
    static final Quad cachedCameraFacingQuad = new Quad();

    private FloatBuffer vertexBuffer = null;
    private ShortBuffer indexBuffer = null;
    
    /**
     * vertices holds particleCapacity*36 floats and indices holds particleCapacity*6 shorts. Both
     * are replaced only by allocateBuffers.
     */
    private float[] vertices = new float[0];
    private int particleCapacity = 0;
    private short[] indices = new short[0];
    
	
    public boolean horizontalFlip;

    public ParticleScheme scheme;

    /**
     * particlesCreated counts births since the last stop and is compared with totalParticles.
     * currentDelay accumulates time since start and is compared with scheme.delay.
     * birthTimeElapsed carries leftover time between births across frames.
     */
    private int particlesCreated;
    private float currentDelay , birthTimeElapsed;

    /**
     * isEndOfLifeCycle is read by the owning billboard to decide when a cycle ends.
     * allowParticleGeneration gates new births only, so existing particles keep updating.
     */
    public boolean isEndOfLifeCycle;
    public boolean allowParticleGeneration;

    public ParticleEmitter(Vertex _position, boolean _horizontalFlip, ParticleScheme _scheme) {
        position.set(_position);
        horizontalFlip = _horizontalFlip;
        scheme = _scheme;
        particlesCreated = 0;
        currentDelay = 0;
        birthTimeElapsed = 0;
        isEndOfLifeCycle = false;
        allowParticleGeneration = true;

        allocateBuffers(kDefaultParticleCapacity);
    }

    /**
     * Leaves the buffers null and particleCapacity 0. Because any non-zero particle count then
     * exceeds capacity, the next setUpVertexBuffers reallocates.
     */
    public void dealloc() {
    	
    	int size = particles.size();
    	if (size > 0) {
    		for (Particle p : particles) {       
    			p.dealloc();
    		}
    		particles.clear();
    	}
    	
    	if (toRemove.size() > 0) {
    		for (Particle p : toRemove) {       
    			p.dealloc();
    		}
    		toRemove.clear();
    	}    	      
    	
        vertexBuffer = null;
        indexBuffer = null;
        vertices = null;
        particleCapacity = 0;
        indices = null;
    }

    /**
     * Resets only the delay timer and the end flag. particlesCreated is reset in stop, and
     * birthTimeElapsed is never reset.
     */
    public void start() {
        currentDelay = 0;
        isEndOfLifeCycle = false;
    }

    /**
     * Clears all particles and resets the birth count, so a finite totalParticles budget starts
     * over.
     */
    public void stop() {
        dealloc();
        particlesCreated = 0;
    }

    public void restart() {
        stop();
        start();
    }

    public boolean hasGeneratedAllParticles() {
        // A totalParticles of 0 means no limit, and then isEndOfLifeCycle is never set.
        return scheme.totalParticles != 0 && particlesCreated >= scheme.totalParticles;
    }

    public boolean isAllParticlesDead() {
        return (particles != null && particles.size() == 0);
    }

    /**
     * This is the only place isEndOfLifeCycle is set. It is reached only from update's birth loop,
     * so it stays false while generation is disallowed or throttle is 0.
     */
    public void generateParticle() {
        if (allowParticleGeneration) {
            if (hasGeneratedAllParticles()) {
                if (isAllParticlesDead()) {
                    isEndOfLifeCycle = true;
                }
            } else {
                particles.add(new Particle(this));
                particlesCreated++;
            }
        }
    }

    synchronized public void update(double timeElapsed, Vertex billboardCenter, float zoom, float throttle) {
        // With creationRate 0, nothing is updated: particles neither age nor move and none are
        // born.
        if (scheme.creationRate == 0) {
            return;
        }

        currentDelay += timeElapsed;

        // Until scheme.delay has passed since start, the emitter neither births nor updates
        // particles.
        if (currentDelay < scheme.delay) {
            return;
        }

        // The emitter follows the billboard's current center, so particles born after this point
        // start from the new position.
        position.set(billboardCenter);

        // Throttle Particles Generation if Necessary
        if (throttle > 0) {
	        // The birth interval is shortened or lengthened by throttle. For example, creationRate
	        // 20 and throttle 0.5 give 0.1 s, so 0.25 s accumulated births 2 particles and keeps
	        // 0.05 s for the next frame.
	        float requiredBirthTimeElapse = 1.0f / (scheme.creationRate * throttle);
	        birthTimeElapsed += timeElapsed;	        
	        while (birthTimeElapsed > requiredBirthTimeElapse) {
	            generateParticle();
	            birthTimeElapsed -= requiredBirthTimeElapse;
	        }
        }

        // Dead particles are collected first and removed after the loop, so the index walk never
        // skips an element while the list shrinks.
        toRemove.clear();
        for (int i = 0; particles != null && i < particles.size(); i++) {
            Particle p = particles.get(i);
            p.update(timeElapsed, zoom);
            if (!p.isLive()) {
                p.dealloc();
                toRemove.add(p);
            }
        }
        
        if (particles != null) {
        	particles.removeAll(toRemove);
        }
    }

    /**
     * Sizes both arrays for numParticles quads. For 10 particles that is 360 floats (1440 bytes)
     * and 60 indices (120 bytes). The index buffer is filled once here because its contents depend
     * only on capacity.
     */
    private void allocateBuffers(int numParticles) {
    	particleCapacity = numParticles;
    	
    	int numFloats = numParticles * kVertFloats * kNumVertsPerQuad; 	// each particle need 4 corners, 
																		// each vertex contains 3 floats for position + 2 for lookup uv + 4 floats for color (r,g,b,a).
        vertices = new float[numFloats];

        int sizeInBytes = numFloats * kFloatSizeBytes;		// How many bytes should the float buffer be
        vertexBuffer = ByteBuffer.allocateDirect(sizeInBytes).order(ByteOrder.nativeOrder()).
        		asFloatBuffer();     			

        int numShorts = numParticles * kNumIndicesPerQuad;		// 6 indices per particle
        
        indices = new short[numShorts];
        
        indexBuffer = ByteBuffer.allocateDirect(numShorts * kShortSizeBytes).order(ByteOrder.nativeOrder()).
        		asShortBuffer();

        		
        for (int k = 0, ipos = 0; particles != null && k < numParticles; k++) {		// assemble indices. 
        	for (int j = 0; j < kNumIndicesPerQuad; j++) {        
	            // Quad k uses vertices k*4 to k*4+3. For k = 2 the indices are 8, 9, 10, 8, 10,
	            // 11.
	            indices[ipos++] = (short)(k * kNumVertsPerQuad + kTriVertIndex[j]);
        	}
        }

        indexBuffer.position(0);  
        indexBuffer.put(indices).position(0);     
        
    }
        
    /**
     * Capacity only ever grows. If a burst raises it, the larger buffers are kept, and only the
     * first numParticles quads are rewritten each frame.
     */
    public void setUpVertexBuffers() {
        int numParticles = particles.size();
		if (numParticles != 0) {							
			if (numParticles > particleCapacity) {		// will cover startup, and grow only case.
				allocateBuffers(numParticles);
			}
			int vpos = 0;			
			Camera camera = DriveEngine.currentScene.camera();

			float[] vertices = this.vertices;
			for (int k = 0; particles != null && k < numParticles; k++) {
				Particle p = particles.get(k);
				qsize.width = p.width;
				qsize.height = p.height;
				// The camera builds a quad facing it, centered on the particle, sized by its width
				// and height, and rotated by its angle. A negative width from horizontalFlip
				// mirrors the quad.
				camera.cameraFacingQuad(qsize, p.position, p.angle, cachedCameraFacingQuad);
				for (int j = 0; j < kNumVertsPerQuad; j++) {		
					
					// assemble vertex buffer
					vertices[vpos++] = cachedCameraFacingQuad.vertex[j].x;
					vertices[vpos++] = cachedCameraFacingQuad.vertex[j].y;
					vertices[vpos++] = cachedCameraFacingQuad.vertex[j].z;

					vertices[vpos++] = cachedCameraFacingQuad.u[j];
					vertices[vpos++] = cachedCameraFacingQuad.v[j];

					// Color channels are stored as 0–255 and are divided by 255 to give the 0–1
					// floats that glColorPointer reads.
					vertices[vpos++] = (float)p.color.r / 255.0f;
					vertices[vpos++] = (float)p.color.g / 255.0f;
					vertices[vpos++] = (float)p.color.b / 255.0f;
					vertices[vpos++] = (float)p.color.a / 255.0f;
				}
			}
    		
			// The whole array is copied into the direct buffer and rewound, so the offsets used in
			// draw start from the first vertex.
			vertexBuffer.position(0);
			vertexBuffer.put(vertices).position(0);
		}
    }
    
    public void draw() {
    	if (particles == null || particles.size() == 0) return;
    	
    	setUpVertexBuffers();
    	
        // The offsets passed to position() count floats, while the stride is in bytes. Each
        // pointer starts at its own field in the first vertex.
        GLWrapper.gl.glVertexPointer(3, GL10.GL_FLOAT, kStrideBytes, vertexBuffer.position(kPosOffset));
        GLWrapper.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        GLWrapper.gl.glTexCoordPointer(2, GL10.GL_FLOAT, kStrideBytes, vertexBuffer.position(kTexCoordOffset));
        GLWrapper.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        GLWrapper.gl.glColorPointer(4, GL10.GL_FLOAT, kStrideBytes, vertexBuffer.position(kColorOffset));
        GLWrapper.gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
                        
        // Draws 6 indices per live particle, which matches the quads just written by
        // setUpVertexBuffers.
        GLWrapper.gl.glDrawElements(GL10.GL_TRIANGLES, particles.size()*6, GL10.GL_UNSIGNED_SHORT, indexBuffer);
    }
}
