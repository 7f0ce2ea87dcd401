/*
 * Simulates one billboard particle. The constructor samples its start position, velocity,
 * lifespan, angle and spin from the emitter's ParticleScheme, adding random variance to each. Each
 * frame the emitter calls update(timeElapsed, zoom), which advances age, color, position, angle
 * and size, and it drops the particle once isLive() turns false. dealloc nulls the particle's
 * references, so it has to be the last call. When the emitter's horizontalFlip is set, the x and z
 * axes are swapped for start position, velocity and gravity, and the drawn width is negated.
 */
package com.belratix.dolphin.particleSys;

import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;

import java.util.Random;

public class Particle {

    public float angle;

    private float angleVelocity;

    public float width;
    public float height;

    public float size;

    /**
     * position is what the emitter reads to place the quad. randPosVertex, randVelVertex and
     * cachedResult are per-particle scratch vertices that are reused across calls rather than
     * allocated each time.
     */
    public Vertex position = Vertex.make();
    private Vertex emitterPosition = Vertex.make();
    private Vertex startPosition = Vertex.make();
    private Vertex velocity = Vertex.make();

    /**
     * color is rewritten by updateColor on every live update. The other three colors hold the
     * gradient stops copied from the scheme as 0–255 channel values.
     */
    public Color color = new Color(0xff, 0xff, 0xff, 0xff);
    private Color startColor = new Color(0xff, 0xff, 0xff, 0xff);
    private Color middleColor = new Color(0xff, 0xff, 0xff, 0xff);
    private Color endColor = new Color(0xff, 0xff, 0xff, 0xff);

    private Vertex randPosVertex = Vertex.make();
    private Vertex randVelVertex = Vertex.make();

    private Vertex cachedResult = Vertex.make();

    /**
     * age grows by each update's timeElapsed. lifeSpan keeps its default of 1 only until
     * setUpParticleWithScheme replaces it.
     */
    private float age = 0;
    private float lifeSpan = 1;

    public ParticleScheme scheme;

    private boolean horizontalFlip;

    public Particle(ParticleEmitter _emitter) {
        emitterPosition.set(_emitter.position);
        // Both the emitter position and the scheme's start position are captured before
        // setUpParticleWithScheme, which sums them into position.
        startPosition.set(_emitter.scheme.startPositionX, _emitter.scheme.startPositionY, _emitter.scheme.startPositionZ);
        scheme = _emitter.scheme;
        horizontalFlip = _emitter.horizontalFlip;
        setUpParticleWithScheme();
    }

    public void dealloc() {
        scheme = null;
        velocity = null;
        startPosition = null;
        emitterPosition = null;
        position = null;
        cachedResult = null;
        randVelVertex = null;
        randPosVertex=null;        
        endColor=null;
        middleColor = null;
        startColor=null;
        color=null;
    }

    /**
     * A single generator shared by all particles, so every particle draws from one random
     * sequence.
     */
    private final static Random random = new Random();

    private float rnd() {
        return random.nextFloat();
    }

    private void setUpParticleWithScheme() {
        cachedResult.set(scheme.velocityX, scheme.velocityY, scheme.velocityZ);

        // With horizontalFlip, x and z of the start offset and of the base velocity trade places,
        // mirroring the effect across the x/z axes.
        if (horizontalFlip) {
            startPosition.set(startPosition.z, startPosition.y, startPosition.x);
            cachedResult.set(cachedResult.z, cachedResult.y, cachedResult.x);
        }

        // Each axis gets a value in [-0.5, 0.5) times its variance. For example, a variance of 10
        // puts the particle within ±5 of emitterPosition + startPosition.
        randPosVertex.set((rnd() - 0.5f), rnd() - 0.5f, rnd() - 0.5f);
        randPosVertex.multiply(
                scheme.startPositionVarianceX,
                scheme.startPositionVarianceY,
                scheme.startPositionVarianceZ,
                randPosVertex);

        randPosVertex.add(startPosition, randPosVertex);
        randPosVertex.add(emitterPosition, position);

        randVelVertex.set(rnd() - 0.5f, rnd() - 0.5f, rnd() - 0.5f);
        randVelVertex.multiply(scheme.velocityVariance, randVelVertex);

        // The scheme velocity is scaled by 0.01 and then jittered. A velocityX of 100 with
        // velocityVariance 0 yields 1.0 on x.
        cachedResult.multiply(0.01f, cachedResult);
        cachedResult.add(randVelVertex, velocity);

        // The factor rnd()*2 - 0.5 lies in [-0.5, 1.5). So lifeSpan 2 with variance 1 lands in
        // [1.5, 3.5).
        lifeSpan = scheme.lifeSpan + ((rnd() *2 -0.5f) * scheme.lifeSpanVariance);
        angle = scheme.angle + ((rnd() - 0.5f) * scheme.angleVariance);
        angleVelocity = scheme.angleVelocity + ((rnd() - 0.5f) * scheme.angleVelocityVariance);
    }

    /**
     * The check is inclusive. With lifeSpan 0, update never advances age, so the particle stays
     * live. With a negative lifeSpan, the particle is dead before its first update.
     */
    public boolean isLive() {
        return age <= lifeSpan;
    }

    /**
     * A two-segment gradient: the first half of life blends start to middle, the second half
     * blends middle to end, each rescaled to a 0–1 factor. The stops are re-read from the scheme
     * on every call.
     */
    private void updateColor(float moment) {
        startColor.r = (short) scheme.startColorR;
        startColor.g = (short) scheme.startColorG;
        startColor.b = (short) scheme.startColorB;
        startColor.a = (short) scheme.startColorA;

        if (moment < 0.5f) {
            middleColor.r = (short) scheme.middleColorR;
            middleColor.g = (short) scheme.middleColorG;
            middleColor.b = (short) scheme.middleColorB;
            middleColor.a = (short) scheme.middleColorA;

            // moment 0.25 gives factor 0.5, which is halfway between the start and middle colors.
            color.set(startColor.lerp(middleColor, moment * 2));
        } else {
            endColor.r = (short) scheme.endColorR;
            endColor.g = (short) scheme.endColorG;
            endColor.b = (short) scheme.endColorB;
            endColor.a = (short) scheme.endColorA;

            color.set(middleColor.lerp(endColor, (moment - 0.5f) * 2));
        }
    }

    private static final float kBillboardScaleModifier = 1.41421353816986083984375f;

    /**
     * Gravity is divided by 100 before integration. y is subtracted, so a positive gravityY lowers
     * y velocity over time, and with horizontalFlip the x and z gravity components swap.
     */
    private void updatePosition(double timeElapsed) {

        if (horizontalFlip) {
            velocity.x += (scheme.gravityZ / 100.0f) * timeElapsed;
            velocity.y -= (scheme.gravityY / 100.0f) * timeElapsed;
            velocity.z += (scheme.gravityX / 100.0f) * timeElapsed;
        } else {
            velocity.x += (scheme.gravityX / 100.0f) * timeElapsed;
            velocity.y -= (scheme.gravityY / 100.0f) * timeElapsed;
            velocity.z += (scheme.gravityZ / 100.0f) * timeElapsed;
        }

        // cachedResult is reused here as velocity*dt before it is added to position. This is
        // explicit Euler, so the new velocity moves the particle in this same step.
        velocity.multiply((float) timeElapsed, cachedResult);
        position.add(cachedResult, position);

        angle += angleVelocity * timeElapsed;

        // Magnetism takes the unit vector from emitterPosition to the particle and subtracts it,
        // scaled by dt*magnetism*0.01, from velocity. Positive values pull the particle back
        // toward the emitter, negative values push it away.
        if (scheme.magnetism != 0) {
            position.subtract(emitterPosition, cachedResult);
            cachedResult.normalize();

            float invDistance = scheme.magnetism * 0.01f;

            cachedResult.multiply((float) timeElapsed * invDistance, cachedResult);

            velocity.subtract(cachedResult, velocity);
        }
    }

    /**
     * Width and height interpolate linearly from the start to the end values over life and are
     * then scaled by a fixed factor of about 1.414.
     */
    private void updateSize(float moment, float zoom) {
        width = scheme.startWidth + (scheme.endWidth - scheme.startWidth) * moment;
        height = scheme.startHeight + (scheme.endHeight - scheme.startHeight) * moment;

        width *= kBillboardScaleModifier;
        height *= kBillboardScaleModifier;

        // For example, start and end sizes of 1 become 1.414 each, and with zoom 1 the size is
        // 2.828*50/1.5 ≈ 94.3. Larger zoom gives a smaller size.
        size = (width + height) * 50.f / (0.5f + zoom);

        // The width is negated after size is computed, so flipping mirrors the quad without
        // changing size.
        if (horizontalFlip) {
            width *= -1.0f;
        }
    }

    public void update(double timeElapsed, float zoom) {
        // Skipping lifeSpan 0 keeps moment = age/lifeSpan from dividing by zero.
        if (0.0f != lifeSpan) {
            age += timeElapsed;

            if (isLive()) {
                float moment = age / lifeSpan;

                updateColor(moment);

                // Only movement and spin get the scaled time; age, and so the timing of color and
                // size, advances by the unscaled value.
                updatePosition(timeElapsed * 45); 							// movement is scaled up by 45

                updateSize(moment, zoom);
            }
        }
    }
}
