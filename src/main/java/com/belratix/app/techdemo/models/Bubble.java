/*
 * Models one game bubble: its kind, flag, lifecycle state, drawn position easing toward a grid
 * target, velocity, and three per-direction chain-lock records. Trigger methods switch the state
 * and seed frames, delays, velocities, particles and sounds; the handle methods take elapsed
 * seconds and advance the matching state until it finishes, often by changing state again or
 * setting flagForRemoval. All map lookups, removals, scoring and particle creation go through the
 * owner LevelModel and its view. Board coordinates (x, y) are passed to the 3D view as (x, 0, y),
 * and larger y lies further down the map.
 */
package com.belratix.app.techdemo.models;

import com.belratix.app.AppOffset;
import com.belratix.app.model.Baby;
import com.belratix.app.model.GameContext;
import com.belratix.app.techdemo.models.partition.StaticMapNode;
import com.belratix.app.techdemo.views.LevelDriveStar;
import com.belratix.app.techdemo.views.Model3DLayer;
import com.belratix.app.utilities.VerticalCameraScroller;
import com.belratix.app.views.BubbleScoreFont;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.base.util.SoundEffect;
import com.belratix.dolphin.drive.FontMetrics;
import com.belratix.dolphin.drive.InterleavedVertex;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.particleSys.ParticleEmittersBillboardPrimitive;

import java.util.ArrayList;
import java.util.List;

public class Bubble  {
	/**
	 * Lifecycle states. The trigger methods set them, and the handle methods or applyGravity move
	 * a bubble from one to the next, for example Active to Falling, Falling to Exploding, and
	 * Exploding to BabyEscaping.
	 */
	public enum BubbleState {
		BubbleProjectile,
		BubbleBecomingStatic,
		BubbleStatic,
		BubbleFalling,
		BubbleExploding,
		BubbleCracking,
		BubbleUnlocking,
		BubbleBlowing,
		BubbleBabyEscaping,
		BubbleActive
	}
	/**
	 * Selects the motion in updateForAnimation: Rolling moves in a straight line toward
	 * animationDestination, and Projectile follows a quadratic Bezier curve from animationStart.
	 */
	public enum BubbleAnimationState {
	    BubbleAnimationStateNone,
	    BubbleAnimationStateRolling,
	    BubbleAnimationStateProjectile
	}


	/**
	 * Ordinals matter: handleRemoval stores a type's ordinal in a crystal's context,
	 * handleCracking turns it back with values()[context], and particleNameForType keys its map by
	 * ordinal strings. Reordering or inserting constants changes all of these.
	 */
	public enum BubbleType {
	    BubbleTypeNone,
	    BubbleTypeRed,
	    BubbleTypeYellow,
	    BubbleTypeCyan,
	    BubbleTypePurple,
	    BubbleTypeGreen,
	    BubbleTypeBlue,
	    BubbleTypePink,
	    BubbleTypeOrange,
	    BubbleTypeDeadWeight,
	    BubbleTypeSticky,
	    BubbleTypeStar,
	    BubbleTypeInk,
	    BubbleTypeMagnifier,
	    BubbleTypeElectric,
	    BubbleTypeCrystal,
	    BubbleTypeRainbow,
	    BubbleTypeBomb,
	    BubbleTypeDoom,
	    BubbleTypeBlower,
	    BubbleTypePrize,
	    BubbleTypeLockHoriz,
	    BubbleTypeLockNegSlope,
	    BubbleTypeLockPosSlope,
	    BubbleTypeFlamethrowerNE,
	    BubbleTypeFlamethrowerNW,
	    BubbleTypeChain,
	    BubbleType27,
	    BubbleTypeSnowFlake,
	    BubbleTypeFireBomb;
        
        /**
         * A mutable field on an enum constant, so there is one cached layer per type, shared by
         * every bubble of that type; resetModel clears all of them.
         */
        public Model3DLayer model;
        public static void resetModel() {
            BubbleType[] bts = BubbleType.values();
            for(BubbleType bt : bts) {
                bt.model = null;
            }
        }
	}

	/**
	 * triggerFall sets Dropped, triggerExplodeWithDelay passes Removed, and triggerExplode stores
	 * whichever it is given.
	 */
	public enum BubbleScoreFlag {
	    BubbleScoreNone,
	    BubbleScoreRemoved,
	    BubbleScoreDropped
	}

	/**
	 * Flags take priority over the type when particleNameForType picks a particle category. Goal
	 * drives the baby frames and escape, and Poison and Plus run their removal effects.
	 */
	public enum BubbleFlag {
	    BubbleFlagNone,
	    BubbleFlagGoal,
	    BubbleFlagPoison,
	    BubbleFlagPlus,
	    BubbleFlagFlipFlop,
	    BubbleFlagSpider,
	    BubbleFlagPaintSplash
	}
	
	/**
	 * Lock progress for one chain direction. It is an inner class, so it is built with bubble.new
	 * ChainState(). The constructor does not create the three chainState fields, so they must be
	 * assigned before isChained, pendingNumLocks or the lock-type branches of the chain methods
	 * run.
	 */
	public class ChainState {
	    public boolean unlocking;
	    public float animationDelay;
	    public boolean hasPreviousLink;
	    public int numChains;
	    public ChainState() {
	        unlocking = false;
	        animationDelay = 0;
	        hasPreviousLink = false;
	        numChains = 0;
	    }
	}

	/**
	 * Velocity units per second squared, added to velocity.y in applyGravity; positive y points
	 * down the map.
	 */
	public static final float GRAVITY = 14.0f;
	/**
	 * Bezier progress per second: 1 / 2.5 gives a 0.4 s projectile animation.
	 */
	public static final float BUBBLE_PROJECTILE_SPEED = 2.5f;
	/**
	 * Scales the lerp fraction in moveTowardTargetWithSpeed; at 60 fps and speed 1 a bubble closes
	 * 20/60 = one third of its gap each frame.
	 */
	public static final float BUBBLE_RESOLVE_SPEED = 20.0f;
	/**
	 * Explosion frames per second; going from 0.001 to past 7 takes about 0.23 s.
	 */
	public static final float BUBBLE_EXPLODE_SPEED = 30.0f;
	public static final float BUBBLE_CRACKING_SPEED = 15.0f;
	/**
	 * Sets the width of triggerFall's random horizontal speed, which spans about -2.875 to 2.875.
	 */
	public static final float BUBBLE_FALL_HVELOCITY_RANGE = 6.0f;
	/**
	 * Seconds of delay per whole unit of horizontal distance in electric row removal and its
	 * lightning particles.
	 */
	public static final float BUBBLES_POP_DELAY = 0.1f;
	public static final float BUBBLES_POP_DISTANCE_DELAY = 0.045f;
	public static final float BUBBLES_UNLOCK_DISTANCE_DELAY = 0.075f;
	public static final float DOOM_ANIMATE_FREQUENCY = 0.25f;
	public static final float BUBBLE_ELASTIC_MULTIPLIER = 0.25f;
	public static final int BUBBLE_SHEEN_ANIMATION_DELAY = 15;
	public static final float BUBBLE_SHEEN_ANIMATION_SPEED = 30.0f;
	public static final float BUBBLE_SHEEN_SPREAD_WIDTH = 1.0f;
	public static final int BUBBLE_SHEEN_DELAY_SPREAD = 5;
	/**
	 * Straight-line speed, in units per second, of the Rolling animation.
	 */
	public static final float NEXT_PENDING_BUBBLE_ROLL_SPEED = 7.0f;
	/**
	 * Goal-bubble baby frames switch every 5 seconds plus a random whole 0 to 3 extra seconds.
	 */
	public static final float BABY_ANIMATE_FREQUENCY = 5.0f;
	public static final int BABY_ANIMATE_FREQ_SPREAD = 4;
	/**
	 * Neighbors up to 3 units away are pushed, with a strength that falls off linearly to zero at
	 * 3.
	 */
	public static final float BUBBLE_DISPLACEMENT_RADIUS = 3.0f;
	public static final float BUBBLE_DISPLACEMENT_MAGNITUDE = 0.1f;
	/**
	 * Gravity used while a baby escapes, half of GRAVITY.
	 */
	public static final float BABY_GRAVITY = 7.0f;

	/**
	 * Posted from bounceOffWalls with "left" or "right" each time a projectile hits a side wall.
	 */
	protected static final String TUTORIAL_BOUNCE_NOTIFICATION = "didReceiveBounceNotification";

	public BubbleType type;
	public BubbleState state;
	public BubbleAnimationState animationState = BubbleAnimationState.BubbleAnimationStateNone;
	public Vertex animationStart = Vertex.make();
	public Vertex animationDestination = Vertex.make();
	public BubbleFlag flag;
	public BubbleScoreFlag scoreFlag;
	public float size;
	public float alphaMultiplier;
	/**
	 * Meaning depends on type: a crystal holds the ordinal it will become once cracked, a
	 * rainbow's value is copied into adjacent crystals, a magnifier set to 1 by triggerFall skips
	 * the camera scroll, and an ink bubble shows the number.
	 */
	public int context;
	public boolean attached;
	public boolean flagForRemoval;
	public int dropCount;
	public int goalCount;
	/**
	 * Drawn position. It eases toward target (the grid slot) in moveTowardTargetWithSpeed. After
	 * handleBecomingStatic finishes, position and target are the same object, so any in-place set
	 * on one moves both.
	 */
	public Vertex position;
	/**
	 * Start of the current straight projectile segment. truncateEndPosition measures from here,
	 * and each wall bounce resets it to the bounce point. The constructor makes it the same object
	 * as position.
	 */
	private Vertex previousStart;
	public Vertex target;
	private Vertex velocity;
	public int numLocks;
	public int score;
	public boolean hasBeenRemoved;
	public int chainCount;
	/**
	 * Scratch vertex reused for particle positions and the Bezier control point, so its contents
	 * are valid only right after being set.
	 */
	final Vertex cachedVertex = Vertex.make();
	public final InterleavedVertex[] quadVertices = {
	  new InterleavedVertex(), new InterleavedVertex(),
	  new InterleavedVertex(), new InterleavedVertex(),
	};
	public boolean hasSpider;
	public boolean isOnScreen = true;
	public ParticleEmittersBillboardPrimitive particle;
	public boolean blowerBlocked;
	public int prizeId;
	public Bubble parentBlower;
	public float animationFrame;
	public boolean willBeRemoved;
	public int bonusScore;
	public boolean hasSnow;
	public boolean isColorMissing;
	public List<Object> normalBubbleTypes;
	public String idleAnimationName;
	public boolean isLightBubble;
	public boolean isSwitchBubble;
	public LevelModel owner;
	public ChainState chainStateHoriz;
	public ChainState chainStateNegSlope;
	public ChainState chainStatePosSlope;
	/**
	 * Lazily built on the first particleNameForType call and shared by all bubbles; it maps a type
	 * ordinal string to a particle category key.
	 */
	static StormHashMap particleTypeToKey;
	public float babyAnimationFrame;
	public float babyAngle;
	private float babyAngleVelocity;
	/**
	 * Both countdowns start at 0, so the first handleBeingStatic call toggles frames at once.
	 */
	private float babyStateSwitchCountdown;
	private float typeStateSwitchCountdown;
	/**
	 * A falling bubble explodes once its y passes this value; 0 means no height has been chosen
	 * yet.
	 */
	public float popHeight;
	/**
	 * Seconds that handleExploding waits before advancing the explosion frames.
	 */
	private float animationDelay;
	/**
	 * Scratch vertex for the difference vector in moveTowardTargetWithSpeed.
	 */
	Vertex temp = Vertex.make();
	public int extraVertexCount;
	/**
	 * Glyph vertices for an ink bubble's number, rebuilt by setContext.
	 */
	public InterleavedVertex[] extraVertices;
	public boolean sheen;

	/**
	 * normalize is called on the caller's own velocity vertex before it is scaled by
	 * accelerationFactor, so the passed vertex is changed. The bubble starts attached, fully
	 * opaque, with no flag or score flag.
	 */
	public Bubble(BubbleType newType, float x, float y, Vertex velocity, float accelerationFactor, BubbleState newState, LevelModel model) {
		super();
		this.position = Vertex.make(x, y, 0);
		this.previousStart = this.position;
		this.target = Vertex.make(x, y, 0);
		velocity.normalize();
		this.velocity = velocity.multiply(accelerationFactor);
		this.type = newType;
		this.state = newState;
		this.scoreFlag = BubbleScoreFlag.BubbleScoreNone;
		this.flag = BubbleFlag.BubbleFlagNone;
		this.attached = true;
		this.alphaMultiplier = 1.0f;
		this.owner = model;
	}
	/**
	 * Copies the components into the existing field object, so the argument itself is not stored.
	 */
	public void setVelocity(Vertex velocity) {
	    this.velocity.set(velocity);
	}
	public Vertex velocity() {
	    return Vertex.make(this.velocity);
	}
	/**
	 * True for the eight colour types Red through Orange; None and every special type return
	 * false.
	 */
	public static boolean isNormalType(BubbleType type) {
	    return ((BubbleType.BubbleTypeRed == type) ||
	            (BubbleType.BubbleTypeYellow == type) ||
	            (BubbleType.BubbleTypeCyan == type) ||
	            (BubbleType.BubbleTypePurple == type) ||
	            (BubbleType.BubbleTypeGreen == type) ||
	            (BubbleType.BubbleTypeBlue == type) ||
	            (BubbleType.BubbleTypePink == type) ||
	            (BubbleType.BubbleTypeOrange == type));
	}

	/**
	 * Clamps end.x to the range 0 to LEVEL_WIDTH minus the radius, then walks from start along the
	 * direction until x reaches that value. Example: start (2,5), direction (-0.6,-0.8), end.x
	 * -0.5 clamps to 0; ratio = -2 / -0.6 = 3.333, giving (0, 2.333). The ratio divides by
	 * direction.x.
	 */
	public static Vertex truncateEndPosition(Vertex start, Vertex end, Vertex normalizedDirection) {
	    float radius = GameContext.instance().appConstants.bubbleCollisionDiameter * 0.5f;
	    
	    float boundary = java.lang.Math.max(java.lang.Math.min(end.x, (AppOffset.LEVEL_WIDTH- radius)), 0);
	    
        float ratio = (boundary - start.x) / normalizedDirection.x;
	    Vertex drawingEndPosition = start.add(normalizedDirection.multiply(ratio));
	    return drawingEndPosition;
	}

	/**
	 * Calls clearEmitters on the current effect before replacing it.
	 */
	protected void setParticle(ParticleEmittersBillboardPrimitive newParticle) {
	    this.stopParticle();
	    this.particle = newParticle;
	}

	/**
	 * Each neighbor moves by (neighbor minus this) times 0.1, plus this bubble's velocity times
	 * 0.005, all scaled by falloff 1 - d/3. Example: a neighbor 1 unit to the right with velocity
	 * (0,-10) moves by (0.0667, -0.0333). Only position changes, so later target easing pulls the
	 * neighbor back.
	 */
	public void displaceNeighbors() {
	    StaticMapNode node = owner.map.nodeAt(target.x, target.y);
	    float radius = Bubble.BUBBLE_DISPLACEMENT_RADIUS;
	    List<Bubble> neighbors = owner.map.connectedBubblesWithinRadiusForNode(node, radius);
	    for (Bubble neighbor : neighbors) {
	        float falloff = (1 - neighbor.target.distance(this.target) / radius);
	        Vertex offset = neighbor.target.subtract(target).multiply(BUBBLE_DISPLACEMENT_MAGNITUDE);
	        offset = offset.add(velocity.multiply(0.005f));
	        offset = offset.multiply(falloff);
	        
	        neighbor.position = neighbor.position.add(offset);
	    }
	}
	/**
	 * Compares grid targets, not drawn positions, and is strict, so bubbles exactly one diameter
	 * apart do not collide.
	 */
	public boolean collidesWith(Bubble bubble) {
	    Vertex pos = this.target;
	    return bubble.target.distance(pos) < GameContext.instance().appConstants.bubbleCollisionDiameter;
	}

	/**
	 * RGBA bytes for the eight colours; Bomb is black and every other type is white.
	 */
	public Color rgbColor() {
	    Color color;
	    switch(type) {
		case BubbleTypeRed: color = new Color(245, 25, 37, 255);break;
		case BubbleTypeYellow:   color = new Color(222, 243, 100, 255);break;
		case BubbleTypeCyan:    color = new Color(73, 241, 252, 255);break;
		case BubbleTypePurple:    color = new Color(144, 94, 252, 255);break;
		case BubbleTypeGreen:    color = new Color(106, 245, 101, 255);break;
		case BubbleTypeBlue:    color = new Color(0, 0, 168, 255);break;
		case BubbleTypePink:    color = new Color(246, 139, 192, 255);break;
		case BubbleTypeOrange:    color = new Color(248, 128, 0, 255);break;
	    case BubbleTypeBomb:    color = new Color(0, 0, 0, 255);break;
		default:    color = new Color(255, 255, 255, 255);break;
				
	    }
	    return color;
	}

	/**
	 * Tests the left edge against 0 and the right edge against owner.width minus the radius. A
	 * projectile gets a bounce particle at the wall side and a notification, then is pulled back
	 * along its path to the boundary. Any other state has its x clamped. The x velocity is
	 * reversed in all cases.
	 */
	public void bounceOffWalls() {
	    float radius = GameContext.instance().appConstants.bubbleCollisionDiameter * 0.5f;
	    if (position.x < 0 || position.x > owner.width - radius) {
	        if (state == BubbleState.BubbleProjectile) {
	            if (position.x < 0)  {
	                cachedVertex.set(position.x - radius, 0, position.y);
	                ((LevelDriveStar)owner.associatedView()).createParticleEffect( "bounce.sch", cachedVertex);
	                NSNotificationCenter.defaultCenter().postNotification(TUTORIAL_BOUNCE_NOTIFICATION, "left", null);
	            } 
	            else {
	                cachedVertex.set(position.x + radius, 0, position.y);
	                ((LevelDriveStar)owner.associatedView()).createParticleEffect( "bounce.sch", cachedVertex);
	                NSNotificationCenter.defaultCenter().postNotification(TUTORIAL_BOUNCE_NOTIFICATION, "right", null);
	            }
	        }
	        
	        if (state == BubbleState.BubbleProjectile) {
	            Vertex direction = Vertex.make(velocity);
	            direction.normalize();
	            // Moving the bubble back onto the line from the segment start keeps the bounce
	            // point on the true path instead of wherever the frame step overshot.
	            position = truncateEndPosition(previousStart, position, direction);
	            previousStart = position;
	        } 
	        else {
	            float boundary =                   java.lang.Math.max(java.lang.Math.min(position.x, (AppOffset.LEVEL_WIDTH - radius)), 0);
	            position.set(boundary, position.y, 0);
	        }
	        
	        velocity.set(-velocity.x, velocity.y, 0);
	    }
	}

	/**
	 * The distance is squared, so the 0.001 threshold means about 0.032 units. Otherwise the
	 * bubble moves the fraction lerp = min(1, 20·dt·speed) of the gap. It returns true only on a
	 * call that starts already within the threshold; a call that moves, even with lerp 1, returns
	 * false.
	 */
	protected boolean moveTowardTargetWithSpeed(double speed, double timeElapsed) {
	    boolean completed = false;
	    double distance = (position.x - target.x) * (position.x - target.x) + (position.y - target.y) * (position.y - target.y);
        if (distance < 0.001) {
            completed = true;
        } 
        else {
            Vertex pos = position;
            float lerp = (float)java.lang.Math.min(1.0, BUBBLE_RESOLVE_SPEED * timeElapsed * speed);
            target.subtract(pos, temp);
            temp.multiply(lerp, temp);
            pos.add(temp, pos);
            position = pos;
        }
        return completed;
	}

	/**
	 * Once close, the bubble snaps by sharing the target object and becomes Static.
	 */
	public void handleBecomingStatic(double timeElapsed) {
	    if (moveTowardTargetWithSpeed(1.0, timeElapsed)) {
	        position = target;
	        state = BubbleState.BubbleStatic;
	    }
	}

	/**
	 * Eases back toward target at a quarter speed, which undoes displaceNeighbors pushes. Goal
	 * bubbles alternate baby frame 0 with a random 0 to 2 every 5 to 8 seconds, and Doom bubbles
	 * flip between frames 0 and 1 every 0.25 s.
	 */
	public void handleBeingStatic(double timeElapsed) {
	    moveTowardTargetWithSpeed(0.25, timeElapsed);

	    if (this.flag == BubbleFlag.BubbleFlagGoal) {
	        babyStateSwitchCountdown -= timeElapsed;
	        if (babyStateSwitchCountdown <= 0) {
	            babyStateSwitchCountdown = BABY_ANIMATE_FREQUENCY + (int)(Math.random() * BABY_ANIMATE_FREQ_SPREAD);
	            if (babyAnimationFrame != 0) {
	                babyAnimationFrame = 0;
	            } 
	            else {
	                babyAnimationFrame = (int)(Math.random() * 3); // 0, 1, 2
	            }

	        }
	    }

	    if (type == BubbleType.BubbleTypeDoom) {
	        typeStateSwitchCountdown -= timeElapsed;
	        if (typeStateSwitchCountdown <= 0) {
	            typeStateSwitchCountdown = Bubble.DOOM_ANIMATE_FREQUENCY;
	            if (animationFrame != 0) {
	                animationFrame = 0;
	            } 
	            else {
	                animationFrame = 1;
	            }
	        }
	    }    
	}
	/**
	 * When particleNameForType returns null (a low-end device or no mapping), nothing is created
	 * and particle keeps its old value.
	 */
	protected void startParticle(String key, int lifeTime) {
	    String name = particleNameForType(key);
	    if (name != null) {
	        cachedVertex.set(position.x, 0, position.y);
	        particle = ((LevelDriveStar)owner.associatedView()).createParticleEffect(name, cachedVertex, lifeTime);
	    }
	}
	
	/**
	 * A lifetime of -1 is passed when the caller gives none.
	 */
	public void startParticle(String key) {
	    startParticle(key, -1);
	}
	
	public void stopParticle() {
	    if (particle != null) {
	        particle.clearEmitters();
	        particle = null;
	    }
	}
	
	/**
	 * int(random·24) gives 0 to 23. Subtracting 11.5, dividing by 24 and scaling by 6 spans -2.875
	 * to 2.875; for example 0 gives -2.875. The y velocity of -1 gives a small upward start before
	 * gravity takes over. A magnifier gets context 1 so its later explosion skips the camera
	 * scroll.
	 */
	public void triggerFall() {
	    float x = ((int)(Math.random() * 24) - 23 / 2f) / 24 * BUBBLE_FALL_HVELOCITY_RANGE;
	        velocity.set(x, -1, 0);
	        state = BubbleState.BubbleFalling;
	        scoreFlag = BubbleScoreFlag.BubbleScoreDropped;
	        owner.map.removeBubble(this);

	        if (this.type == BubbleType.BubbleTypeMagnifier) {
	            context = 1;
	        }
	        this.stopParticle();
	}
		
	/**
	 * Sets Unlocking for any type, but only the three lock types record a delay and unlocking flag
	 * on their chain state.
	 */
	public void triggerUnlockWithDelay(float delay, BubbleType bubbleType) {
	    state = BubbleState.BubbleUnlocking;
	    switch(bubbleType){
	    case BubbleTypeLockHoriz:
	        chainStateHoriz.animationDelay = delay;
	        chainStateHoriz.unlocking = true;
	        break;
	    case BubbleTypeLockNegSlope:
	        chainStateNegSlope.animationDelay = delay;
	        chainStateNegSlope.unlocking = true;
	        break;
	    case BubbleTypeLockPosSlope:
	    	chainStatePosSlope.animationDelay = delay;
	    	chainStatePosSlope.unlocking = true;
	    	break;
		default:
	    	break;
	    }
	}
	/**
	 * Adds gravity to a copy of the velocity first, then moves with the updated velocity. An
	 * Active bubble moving down turns Falling and picks popHeight as y + 1 + k, where k is a
	 * random whole number below max(mapHeight - y, 1). Example: map height 12 and y 4 give 5 to
	 * 12.
	 */
	protected void applyGravity(double timeElapsed, float gravity) {
	    Vertex vel = Vertex.make(velocity);
	    vel.y += gravity * timeElapsed;
	    Vertex pos = position;
	    pos = pos.add(vel.multiply((float)timeElapsed));
	    
	    if (pos.y > position.y && state == BubbleState.BubbleActive) {
	        state = BubbleState.BubbleFalling;
            int range = (int)java.lang.Math.max(owner.mapHeight() - position.y, 1);
            popHeight = (int)(Math.random() * range) + position.y + 1;
	    }
	    
	    velocity.set(vel);
	    position = pos;
	    bounceOffWalls();
	}
	/**
	 * Explodes once the bubble is below the map, past popHeight when one is set, or at once for a
	 * Goal bubble. Setting target to position stops handleExploding's easing from pulling it back
	 * up.
	 */
	public void handleFalling(double timeElapsed) {
	    applyGravity(timeElapsed, GRAVITY);
	    
            if ((position.y > owner.mapHeight() || (popHeight != 0.0 && position.y > popHeight) || flag == BubbleFlag.BubbleFlagGoal) && state == BubbleState.BubbleFalling) {
	            this.target = position;
	            triggerExplode(scoreFlag, 0);
	        }
	}

	/**
	 * 7 / 3.5 = 2, so the start y velocity is between -4 and -2, moving up the map. Clearing the
	 * flag turns off the Goal branches for this bubble.
	 */
	public void triggerBabyEscape() {
	    this.state = BubbleState.BubbleBabyEscaping;
	    velocity.y = (-BABY_GRAVITY / 3.5f) - (float)(BABY_GRAVITY / 3.5f * java.lang.Math.random() );
	    Baby baby = new Baby();
	    baby.setPosition(this.position.x, 0, this.position.y);
	    owner.addBaby(baby);
	    this.flag = BubbleFlag.BubbleFlagNone;

	    SoundEffect.play(soundEffectForKey("baby_escape"));
	}

	/**
	 * Under gravity 7, starting from -3, velocity.y passes 8 after about 1.6 s, which flags
	 * removal. Alpha fades as 1 - vy/8 while descending, so vy 4 gives 0.5. The spin speed starts
	 * at 0 and drops by 360 each second.
	 */
	public void handleBabyEscape(double timeElapsed) {
	   applyGravity(timeElapsed, BABY_GRAVITY);
	    if ((this.velocity.y > 0 && position.y > owner.mapHeight()) || this.velocity.y > 8) {
	        this.flagForRemoval = true;
	        String key = "special";
	        String name = this.particleNameForType(key);
	        if (name != null) {
	            cachedVertex.set(position.x, 0, position.y);
	            ((LevelDriveStar)this.owner.associatedView()).createParticleEffect(name, cachedVertex);
	        }
	}
	    if (velocity.y > 0) {
	    alphaMultiplier = java.lang.Math.max(0, 1 - velocity.y / 8);
	}
	    babyAngle += babyAngleVelocity * timeElapsed;
	    babyAngleVelocity += -360 * timeElapsed;
	}

	public void triggerExplodeWithDelay(float delay) {
	    this.triggerExplode(BubbleScoreFlag.BubbleScoreRemoved, delay);
	}

	/**
	 * Doom and Blower start at frame 2.001 and everything else at 0.001. handleExploding compares
	 * against the exact literal 0.001f to play the pop sound once, so Doom and Blower never play
	 * it.
	 */
	public void triggerExplode(BubbleScoreFlag newScoreFlag, float delay) {
	    state = BubbleState.BubbleExploding;
	    if (this.flag == BubbleFlag.BubbleFlagGoal) {
	        babyAnimationFrame = 3;
	    }
	    if (this.type == BubbleType.BubbleTypeDoom) {
	        animationFrame = 2.001f;
	    } 
        else if (this.type == BubbleType.BubbleTypeBlower) {
            animationFrame = 2.001f;
        } 
	    else {
	        animationFrame = 0.001f;
	    }
	    scoreFlag = newScoreFlag;
	    animationDelay = delay;
	    this.stopParticle();
	    String key = "pop";
	    String name = this.particleNameForType(key);
	    if (name != null) {
	        cachedVertex.set(position.x, 0, position.y);
	        ((LevelDriveStar)this.owner.associatedView()).createParticleEffect(name, cachedVertex);
	    }
	}


	/**
	 * The frame stays at its seed until the delay runs out. At 30 frames per second it passes 7
	 * after 14 frames at 60 fps; it is then clamped to 7 and the finishing branch runs. Each later
	 * call lifts it past 7 again while the state is unchanged.
	 */
	public void handleExploding(double timeElapsed) {
	    this.moveTowardTargetWithSpeed(1.0, timeElapsed);
	    if (animationDelay > 0) {
	        animationDelay -= timeElapsed;
	    } 
	    else {
	        if (animationFrame == 0.001f) {
	            SoundEffect.play(soundEffectForKey("generic_pop"));
	        }

	        animationFrame += BUBBLE_EXPLODE_SPEED * timeElapsed;
	        if (animationFrame > 7) {
	            animationFrame = 7;
	            if (this.type == BubbleType.BubbleTypeMagnifier && this.context != 1) {
	                // Temporarily scroll the camera when a magnifier pops
	                if (VerticalCameraScroller.instance().isTemporaryScrolling == false && owner.mapHeight() > AppOffset.MAXIMUM_ROWS) {
	                    // For example, 3 rows off screen starts the camera at 4 times
	                    // ROW_PROPORTION.
	                    float startingCameraZ = ((float)owner.numRowsOffScreen + 1.0f) * AppOffset.ROW_PROPORTION;
	                    VerticalCameraScroller.instance().isCameraOnlyScroll = true;
	                    VerticalCameraScroller.instance().startTemporaryScrolling(startingCameraZ, 3);
	                }
	            } 
	            if (this.flag == BubbleFlag.BubbleFlagGoal) {
	                // bonusScore is zero during the commit, so the call sees only the base score.
	                // Score is then cleared so the escaping baby does not score it again.
	                int tempBonusScore = this.bonusScore;
	                this.bonusScore = 0;
	                owner.scoreCalculator().commitScoreForBubble(this, this.score);
	                this.bonusScore = tempBonusScore;
	                this.score = 0;
	                triggerBabyEscape();
	            } 
	            else {
	                this.flagForRemoval = true;
	            }
	        }
	    }
	}

	/**
	 * Resets the frame so handleCracking runs its full 0 to 7 sequence.
	 */
	public void triggerCrack() {
	    this.state = BubbleState.BubbleCracking;
	    animationFrame = 0;
	    this.stopParticle();
	    String key = "special";
	    String name = this.particleNameForType(key);
	    if (name != null) {
	        cachedVertex.set(position.x, 0, position.y);
	        ((LevelDriveStar)this.owner.associatedView()).createParticleEffect(name, cachedVertex);
	    }
	    SoundEffect.play(soundEffectForKey("crystal_pop"));
	}

	/**
	 * At 15 frames per second the crack takes about 0.47 s. The bubble then becomes
	 * values()[context], so context must hold a valid ordinal, as handleRemoval sets; a context of
	 * 0 yields BubbleTypeNone.
	 */
	public void handleCracking(double timeElapsed) {
	    this.moveTowardTargetWithSpeed(1.0, timeElapsed);
	    animationFrame += BUBBLE_CRACKING_SPEED * timeElapsed;
	    if (animationFrame > 7) {
	        animationFrame = 0;
	        this.type = BubbleType.values()[this.context];
	        owner.incrementTypeCount(this.type);
	        this.state = BubbleState.BubbleStatic;
	    }
	}

	/**
	 * BecomingStatic counts as static too, so a bubble still settling into its slot passes.
	 */
	public boolean isStatic() {
	    return this.state == BubbleState.BubbleStatic || this.state == BubbleState.BubbleBecomingStatic;
	}

	public boolean isLockType() {
	    return (this.type == BubbleType.BubbleTypeLockHoriz || this.type == BubbleType.BubbleTypeLockNegSlope || this.type == BubbleType.BubbleTypeLockPosSlope);
	}

	public boolean isChained() {
	    return (this.chainStateHoriz.numChains > 0 || this.chainStateNegSlope.numChains > 0 || this.chainStatePosSlope.numChains > 0);
	}

	/**
	 * Adds a signed delta to the matching direction; types other than the three locks are ignored.
	 */
	public void updateNumChains(BubbleType bubbleType, int numChains) {
	    switch(bubbleType){
	    case BubbleTypeLockHoriz:
	        chainStateHoriz.numChains += numChains;
	        break;
	    case BubbleTypeLockNegSlope:
	        chainStateNegSlope.numChains += numChains;
	        break;
	    case BubbleTypeLockPosSlope:
	        chainStatePosSlope.numChains += numChains;
	        break;
		default:
	    	break;
	    }
	}

	public void updateHasPreviousLink(BubbleType bubbleType, boolean isLink) {
	    switch (bubbleType) {
	    case BubbleTypeLockHoriz:
	        chainStateHoriz.hasPreviousLink = isLink;
	        break;
	    case BubbleTypeLockNegSlope:
	        chainStateNegSlope.hasPreviousLink = isLink;
	        break;
	    case BubbleTypeLockPosSlope:
	        chainStatePosSlope.hasPreviousLink = isLink;
	        break;
	    default:
	    	break;
	    }
	}

	public int numChainsOfType(BubbleType bubbleType) {
	    switch (bubbleType) {
	    case BubbleTypeLockHoriz:
	        return this.chainStateHoriz.numChains;
	    case BubbleTypeLockNegSlope:
	        return this.chainStateNegSlope.numChains;
	    case BubbleTypeLockPosSlope:
	        return this.chainStatePosSlope.numChains;
	    default:
	    	return 0;
	    }
	}

	/**
	 * Outside Unlocking this is numLocks. Otherwise one is subtracted for each direction already
	 * unlocking; for example 3 locks with two unlocking gives 1.
	 */
	public int pendingNumLocks() {
	    if (state != BubbleState.BubbleUnlocking) {
	        return numLocks;
	    } 
        int unlockCount = 0;
        if (chainStateHoriz.unlocking) {
            unlockCount++;
        }
        if (chainStateNegSlope.unlocking) {
            unlockCount++;
        }
        if (chainStatePosSlope.unlocking) {
            unlockCount++;
        }
		return numLocks-unlockCount;
	}

	public int context() {
	    return context;
	}

	/**
	 * Only a change does work. For Ink, the old glyphs are dropped and, when the new context is
	 * positive, its digits are rebuilt at font size 10, centred, with the count taken from the
	 * font afterwards.
	 */
	public void setContext(int newContext) {
	    if (newContext != context) {
	        context = newContext;
	        if (this.type == BubbleType.BubbleTypeInk) {
		    	if(extraVertices !=null) {
		    		extraVertices = null;
		    	}
		    	
		    	if (context >0) {
			    	FontMetrics fm = new FontMetrics(10, FontMetrics.FontJustification.FontJustificationCenter);
                    extraVertices = BubbleScoreFont.instance().verticesWith(String.valueOf(context), fm);
                    extraVertexCount = BubbleScoreFont.instance().count;
                    
		    	}
	    	}
	    }
	}


	/**
	 * Removes the bubble from the owner's special tracking before the type changes, then refreshes
	 * the idle particle name, which may be null.
	 */
	protected void setType(BubbleType newType) {
	    if (this.type != newType) {
	        owner.removeSpecialBubble(this);
	        this.type = newType;
	        this.idleAnimationName = this.particleNameForType("idle");
	    }
	}

	protected void setFlag(BubbleFlag newFlag) {
	    if (this.flag != newFlag) {
	        this.flag = newFlag;
	        this.idleAnimationName = this.particleNameForType("idle");
	    }
	}

	/**
	 * Applies the plus effect on the owner and shows the special particle at the bubble.
	 */
	protected void handlePlusRemoval() {
	    owner.applyPlusBubble();
	    String key = "special";
	    String name = this.particleNameForType(key);
	    
        ((LevelDriveStar)this.owner.associatedView()).createParticleEffect(name, Vertex.make(position.x, 0, position.y));
	}

	/**
	 * With anti-venom the poison is not applied and the "blocked" effect is shown instead of
	 * "special".
	 */
	private void handlePoisonRemoval() {
	    String key = "";
	    if (!owner.hasAntiVenom) {
	        owner.applyPoisonBubble();
	        key = "special";
	    } 
        else {
            key = "blocked";
        }
        
        String name = this.particleNameForType(key);
        cachedVertex.set(position.x, 0, position.y);
        ((LevelDriveStar)this.owner.associatedView()).createParticleEffect(name, cachedVertex);
	}

	/**
	 * Only Poison and Plus flags have removal effects; any other flag does nothing.
	 */
	private void handleSpecialBubbleRemoval() {
	    if (this.flag == BubbleFlag.BubbleFlagPoison) {
	        handlePoisonRemoval();
	    } 
        else if (this.flag == BubbleFlag.BubbleFlagPlus) {
            handlePlusRemoval();
        }
	}

	/**
	 * Removes every occupied neighbor whatever its state; Plus neighbors run their effect first,
	 * Poison neighbors do not. The bomb removes itself only when static, and the returned count
	 * covers neighbors only.
	 */
	public int handleBombRemoval() {
	    int bubblesRemoved = 0;
	    StaticMapNode node = owner.map.nodeAt(this.target.x, this.target.y);
	    List<StaticMapNode> neighbors = owner.map.neighborsForNode(node);
	    for (StaticMapNode searchNode : neighbors) {
	        if (searchNode.bubble != null) {
	            if (searchNode.bubble.flag == BubbleFlag.BubbleFlagPlus) {
	                searchNode.bubble.handlePlusRemoval();
	            }
	            this.owner.removeBubble(searchNode.bubble);

	            bubblesRemoved++;
	        }
	    }
	    if (this.isStatic()) {
	        this.owner.removeBubble(this);
	    }
	    
	    return bubblesRemoved;
	}

	/**
	 * Removes nothing and always returns 0. It primes each adjacent static crystal with this
	 * bubble's type ordinal, or a rainbow's context, which handleCracking later uses as the new
	 * type, and then runs this bubble's poison or plus effect.
	 */
	public int handleRemoval() {
	    int bubblesRemoved = 0;
	    StaticMapNode node = owner.map.nodeAt(this.target.x, this.target.y);
	    List<StaticMapNode> neighbors = owner.map.neighborsForNode(node);
	    int i = 0;
	    while (i < neighbors.size()) {
	        StaticMapNode searchNode = neighbors.get(i);
	        if (searchNode.bubble != null && searchNode.bubble.state == BubbleState.BubbleStatic) {
	            if (searchNode.bubble.type == BubbleType.BubbleTypeCrystal) {
	                if (this.type == BubbleType.BubbleTypeRainbow) {
	                    searchNode.bubble.context = this.context;
	                }
	                else {
	                    searchNode.bubble.context = this.type.ordinal();
	                }
	            }
	        }
	        i++;
	    }

	    if (this.flag == BubbleFlag.BubbleFlagPoison) {
	        handlePoisonRemoval();
	    } 
        else if (this.flag == BubbleFlag.BubbleFlagPlus) {
            handlePlusRemoval();
        }

	    return bubblesRemoved;
	}

	/**
	 * Hitting a Star collects the star, every bubble of this bubble's type and this bubble, and
	 * removes them together. A Magnifier removes only itself. Electric clears its whole row and
	 * this bubble. Any other type returns 0 and does nothing.
	 */
	public int handleCollision(Bubble closest) {
	    int bubblesRemoved = 0;
	    if (closest.type == BubbleType.BubbleTypeStar) {
	        List<Bubble> list = new ArrayList<Bubble>();
	        list.add(closest);
	        // bubblesWithType appends into the list passed in, so the star stays first and this
	        // bubble is added last.
	        owner.bubblesWithType(this.type, list);
	        list.add(this);
	        for (Bubble b : list) {
	            b.handleSpecialBubbleRemoval();
	        }
	        owner.removeBubbles(list, this.position);
	        bubblesRemoved += list.size();
	        SoundEffect.play(soundEffectForKey("star_pop"));

	        closest.startParticle("special", 1);
	        
	        return bubblesRemoved;
	    } 
        else if (closest.type == BubbleType.BubbleTypeMagnifier) {
            bubblesRemoved++;
            owner.removeBubble(closest);
            SoundEffect.play(soundEffectForKey("magnifier_pop"));
	    } 
        else if (closest.type == BubbleType.BubbleTypeElectric) {
	        Vertex origin = closest.position;
	        List<StaticMapNode> row = owner.map.nodesInRow(closest);

	        int i = 0;
	        while (i < row.size()) {
	            StaticMapNode searchNode = row.get(i);
	            if (searchNode.bubble != null) {
	                searchNode.bubble.handleSpecialBubbleRemoval();
	                int xDistance = (int)Math.abs(origin.x - searchNode.bubble.position.x);
	                // The delay grows with whole units of distance: 2.5 units truncates to 2,
	                // giving 0.2 s.
	                owner.removeBubble(searchNode.bubble, xDistance * BUBBLES_POP_DELAY);
	                bubblesRemoved++;

	            }

	            i++;
	        }
	        owner.removeBubble(this);
	        bubblesRemoved++;

	        String lightningParticle = closest.particleNameForType("special");
	        if (lightningParticle != null) {
	            float newX;
	            i = 0;
                // One burst at the origin, then steps 1 to 10 outward on each side, skipping x
                // below 0.5 or above 10. Each has delay 0.1·i so the lightning spreads out in step
                // with the delayed removals.
                while (i < 11) {
                    if (i == 0) {
                        cachedVertex.set(origin.x, 0, origin.y);
                        ((LevelDriveStar)owner.associatedView()).createParticleEffect( lightningParticle, cachedVertex);
                    } 
                    else {
                        newX = origin.x - i;
                        if (newX >= 0.5) {
                            cachedVertex.set(newX, 0, origin.y);
                            ParticleEmittersBillboardPrimitive bp = ((LevelDriveStar)owner.associatedView()).createParticleEffect( lightningParticle, cachedVertex);
                            bp.delay = BUBBLES_POP_DELAY * i;
                        }
                        newX = origin.x + i;
                        if (newX <= 10.0f) {
                            cachedVertex.set(newX, 0, origin.y);
                            ParticleEmittersBillboardPrimitive bp = ((LevelDriveStar)owner.associatedView()).createParticleEffect( lightningParticle, cachedVertex);
                            bp.delay = BUBBLES_POP_DELAY * i;
                        }
                    }
                    i++;
                }

	        }
            SoundEffect.play(soundEffectForKey("lightning_pop"));
	    }
	    return bubblesRemoved;
	}

	/**
	 * Returns null when the app has no sound-effect map.
	 */
	private String soundEffectForKey(String key) {
	    String name = null;
	    StormHashMap soundEffectNames = GameContext.instance().appConstants.soundEffectNames;
        if(soundEffectNames != null) {
    	    name = GameContext.instance().appConstants.soundEffectNames.getString(key);
        }
	    return name;
	}

	/**
	 * The parameter type (an event such as "idle", "pop", "special" or "blocked") shadows the
	 * field, so the field is read as this.type. On devices that are not high-end this always
	 * returns null.
	 */
	public String particleNameForType(String type) {
	    String name = null;
	    String particleKey = null;
	    if (particleTypeToKey == null) {

	        particleTypeToKey = new StormHashMap();
	        particleTypeToKey.put(String.valueOf(BubbleType.BubbleTypeDeadWeight.ordinal()),"deadweight");
	        particleTypeToKey.put(String.valueOf(BubbleType.BubbleTypeSticky.ordinal()),"sticky");
	        particleTypeToKey.put(String.valueOf(BubbleType.BubbleTypeStar.ordinal()),"star");
	        particleTypeToKey.put(String.valueOf(BubbleType.BubbleTypeInk.ordinal()),"ink");
	        particleTypeToKey.put(String.valueOf(BubbleType.BubbleTypeMagnifier.ordinal()),"magnifier");
	        particleTypeToKey.put(String.valueOf(BubbleType.BubbleTypeElectric.ordinal()),"electric");
	        particleTypeToKey.put(String.valueOf(BubbleType.BubbleTypeCrystal.ordinal()),"crystal");
	        particleTypeToKey.put(String.valueOf(BubbleType.BubbleTypeRainbow.ordinal()),"rainbow");
	        particleTypeToKey.put(String.valueOf(BubbleType.BubbleTypeBomb.ordinal()),"bomb");
            particleTypeToKey.put(String.valueOf(BubbleType.BubbleTypeFireBomb.ordinal()),"bomb");
	        particleTypeToKey.put(String.valueOf(BubbleType.BubbleTypeDoom.ordinal()),"doom");
	    }

	    boolean isHighEnd = GameContext.instance().isHighEndDevice() != 0;
	    if (isHighEnd) {
	        // Goal, Poison and Plus flags override the type. Types not in the map, such as the
	        // eight colours, have no category; with no category, only "pop" falls back to the
	        // default pop particle.
	        switch (this.flag) {
	            case BubbleFlagGoal:
	                particleKey =  "baby";
	                break;
	            case BubbleFlagPoison:
	                particleKey =  "poison";
	                break;
	            case BubbleFlagPlus:
	                particleKey = "plus";
	                break;
	            default:
	                particleKey =  particleTypeToKey.getString(String.valueOf(this.type.ordinal()));
	                break;
	        }

	        if (particleKey != null) {
	            StormHashMap particleDict = GameContext.instance().appConstants.typeParticleMapping.getDictionary(particleKey);
	            if (particleDict != null) {
	                name = particleDict.getString(type);
	            }
	        } 
	        else if ("pop".equals(type)) {
	            name = GameContext.instance().appConstants.defaultPopParticle;
	        }
	    }

	    return name;
	}

	/**
	 * Quadratic Bezier from start to destination, with the control point at the midpoint x and one
	 * unit above start.y. Example: start (2,10), destination (6,4), t 0.5 gives control (4,9) and
	 * the point (4, 8).
	 */
	protected float getBezierParameter(boolean isX) {
	    cachedVertex.set((animationDestination.x + animationStart.x) / 2.0f, animationStart.y - 1.0f, 0.0f);
	    if(isX) {
	        return (1 - bezierParameter) * (1 - bezierParameter) * animationStart.x + (1 - bezierParameter) * 2 * bezierParameter * cachedVertex.x + bezierParameter * bezierParameter * animationDestination.x;
	    }
	    else {
	        return (1 - bezierParameter) * (1 - bezierParameter) * animationStart.y + (1 - bezierParameter) * 2 * bezierParameter * cachedVertex.y + bezierParameter * bezierParameter * animationDestination.y;
	    }
	}

	/**
	 * Writes into the existing position object rather than replacing it.
	 */
	public void startProjectileAnimationWithStart(Vertex start, Vertex targetPosition) {
	    animationDestination.set(targetPosition);
	    animationStart.set(start);
	    position.set(start);
	    animationState = BubbleAnimationState.BubbleAnimationStateProjectile;
	    bezierParameter = 0.0f;
	}

    /**
     * Progress from 0 to 1 along the projectile curve; a negative value ends the animation on the
     * next update.
     */
    public float bezierParameter;

    public void updateForAnimation(double timeElapsed) {
	    switch (animationState) {
	        case BubbleAnimationStateRolling:  
	            Vertex position = this.position;
	            Vertex direction = animationDestination.subtract(this.position);
	            direction.normalize();
	            Vertex newPosition = this.position.add(direction.multiply((float)(NEXT_PENDING_BUBBLE_ROLL_SPEED * timeElapsed)));
	            // Completion is tested only on x, so a roll must head toward larger x; a
	            // destination at or left of the start is reached on the first update.
	            if (newPosition.x < animationDestination.x) {
	                this.position.set(newPosition);
	            } 
	            else {
	                this.position.set(animationDestination);
	                this.animationState = BubbleAnimationState.BubbleAnimationStateNone;
	            }
	            break;
	         case BubbleAnimationStateProjectile:
	             // At 2.5 per second, capped at 1, the curve ends after 0.4 s and the state
	             // returns to None.
	             if (bezierParameter >= 0.0f) {
	                 bezierParameter += BUBBLE_PROJECTILE_SPEED * timeElapsed;
	                 bezierParameter = (float)java.lang.Math.min(1.0, bezierParameter);
	                 this.position.set(getBezierParameter(true), getBezierParameter(false), 0);
	                 if (bezierParameter >= 1.0f) {
	                     this.animationState = BubbleAnimationState.BubbleAnimationStateNone;
	                 }
	             } 
	             else {
	                 this.animationState = BubbleAnimationState.BubbleAnimationStateNone;
	             }
	             break;
	         case BubbleAnimationStateNone: 
	         default: 
	    }
	}

	/**
	 * Shifts the drawn position and both animation endpoints by z rows; target is not shifted here
	 * unless it is the same object as position.
	 */
	public void handleVerticalCameraScroll(float z) {
	    this.position.set(this.position.x,this.position.y + z,0);
	    this.animationStart.set(this.animationStart.x,this.animationStart.y + z,0);
	    this.animationDestination.set(this.animationDestination.x,this.animationDestination.y + z,0);
	}
}
