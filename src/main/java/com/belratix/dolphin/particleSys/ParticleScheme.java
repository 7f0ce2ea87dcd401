package com.belratix.dolphin.particleSys;

import javax.microedition.khronos.opengles.GL10;

/**
 * Settings of one particle emitter (JSON type "ParticleScheme"), listed by scheme name in the
 * "particleSystemSchemes" system data. Fields left out of the JSON stay 0, except the blend
 * factors, which start as the usual alpha blend.
 */
public class ParticleScheme {
    /**
     * Offset of the emitter from the billboard centre, and the random spread of each particle's
     * start around it (a variance V spreads by +-V/2).
     */
    public float startPositionX;
    public float startPositionY;
    public float startPositionZ;
    public float startPositionVarianceX;
    public float startPositionVarianceY;
    public float startPositionVarianceZ;

    /**
     * Start velocity, scaled by 0.01 when a particle is made; the variance is added unscaled.
     */
    public float velocityX;
    public float velocityY;
    public float velocityZ;
    public float velocityVariance;

    /**
     * Seconds a particle lives.
     */
    public float lifeSpan;
    public float lifeSpanVariance;

    public float angle;
    public float angleVariance;
    public float angleVelocity;
    public float angleVelocityVariance;

    /**
     * Colour channels 0 to 255 at the start, the middle and the end of a particle's life.
     */
    public float startColorR;
    public float startColorG;
    public float startColorB;
    public float startColorA;
    public float middleColorR;
    public float middleColorG;
    public float middleColorB;
    public float middleColorA;
    public float endColorR;
    public float endColorG;
    public float endColorB;
    public float endColorA;

    /**
     * Divided by 100; a positive gravityY pulls toward -y.
     */
    public float gravityX;
    public float gravityY;
    public float gravityZ;
    /**
     * Positive pulls particles back toward the emitter, negative pushes them away.
     */
    public float magnetism;

    public float startWidth;
    public float endWidth;
    public float startHeight;
    public float endHeight;

    /**
     * Particles made per second; 0 stops the emitter from updating at all.
     */
    public float creationRate;
    /**
     * Seconds from start() before the emitter runs.
     */
    public float delay;
    /**
     * Particles made in one life cycle; 0 means no limit.
     */
    public int totalParticles;

    /**
     * GL blend factors passed to glBlendFunc while this emitter draws.
     */
    public int blendSrc = GL10.GL_SRC_ALPHA;
    public int blendDst = GL10.GL_ONE_MINUS_SRC_ALPHA;
    /**
     * The particle texture, an .s8i name.
     */
    public String texturePath;
}
