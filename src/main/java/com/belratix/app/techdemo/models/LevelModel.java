package com.belratix.app.techdemo.models;

import com.belratix.app.AppOffset;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Baby;
import com.belratix.app.model.BubbleCheckPoint;
import com.belratix.app.model.BubbleItem;
import com.belratix.app.model.BubbleScoreCalculator;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.LevelDescriptor;
import com.belratix.app.model.LevelModelCheckPoint;
import com.belratix.app.model.TutorialStep;
import com.belratix.app.techdemo.models.partition.StaticBubbleMap;
import com.belratix.app.techdemo.models.partition.StaticMapNode;
import com.belratix.app.techdemo.views.LevelDriveStar;
import com.belratix.app.utilities.ColorPicker;
import com.belratix.app.utilities.Counter;
import com.belratix.app.utilities.VerticalCameraScroller;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.util.StormUtil;
import com.belratix.casual.models.QuestManager;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LevelModel extends DriveModel {

	// Constants
	private static final String LEVEL_MODEL_LAST_PROJECTILE_LANDED = "lastProjectileLanded";
	
	private final static String GAME_OVER_NOTIFICATION_NAME = "didReceiveGameOverNotification";
	private final static String GAME_OVER_SHOW_DIALOG_NOTIFICATION_NAME = "didReceiveGameOverShowDialogNotification";
	// Numeric constants
	private static final int MAX_BUBBLE_SPEED = 10;
	private static final int MINIMUM_GROUP_SIZE = 3;
	private static final float MIN_SIMULATION_TIMESTEP = 0.05f;
	private static final float MAX_SIMULATION_TIMESTEP = 0.3f;

	// Members
	public int width;
	public int height;
	// Important Game Data
	public StaticBubbleMap map;
	public List<Baby> babies;
	public List<Bubble> bubbles;
	public List<BubbleItem> powerUps;
	public Counter powerUpCount;
	public BubbleScoreCalculator scoreCalculator;
	public Bubble pendingBubble;
	public Bubble pendingColorMissingBubble;
	public Bubble nextPendingBubble;
	public Bubble nextPendingColorMissingBubble;
	public float pendingBubbleDestinationY;
	protected int bubblesRemaining;
	public int goalsRemaining;
	public int babiesSaved;
	public boolean gameOver;
	public int gameOverBubblesRemaining;
	public int islandNumber;
	public int levelNumber;
	public LevelDescriptor levelDescriptor;
	public int rainbowBubblesRemaining;
	public LevelModelCheckPoint checkpoint;
	// Timing
	private double lastUpdateTime;
	public double startTime;
	public int bubblesFired;
	private GameLoopTimerSelector timerSelector;
	// Update Tracking
	private int numRowsToShift;
	public int numRowsOffScreen;
	public int swapPreventedCount;
	public boolean projectileInFlight;
	public int currentTutorial;
	public int bubblesDiff;
	// Assistants
	private ColorPicker colorPicker;
	private StormHashMap groupTypes;
	public Bubble.BubbleType originalPendingType;
	public Bubble.BubbleType firstBubbleType;
	private List<Object> onScreenBabyNumbers;
	private int babiesAdded;
	public int totalExtraBubblesPurchased;
	private List<Bubble> inkBubbles;
	private List<Bubble> spiders;
	private List<Bubble> stickyBubbles;
	private List<Bubble> blowerBubbles;
	public List<Bubble> flipFlopBubbles;
	private Bubble.BubbleType lastRandomType;
	public int blowerBlockerCount;
	public boolean hasAntiVenom, hasInvincibleBabies, hasGuardianHalo;

	final Vertex cachedVertex = Vertex.make();
	
	public LevelModel(int newWidth, int newHeight) {
	    init(newWidth, newHeight);
	}
	
	public LevelModel(StormHashMap callResult, int island, int level,
			LevelDescriptor descriptor) {

		// Get the map structure and initialize the game data
		int dictHeight = Integer.valueOf(callResult.getInt("height"));
		// Heights below 13 are raised to 13, which makes numRowsOffScreen 0 below.
		int modelHeight = Math.max(dictHeight, AppOffset.MAXIMUM_ROWS);
		init( AppOffset.LEVEL_WIDTH, modelHeight);

	    levelDescriptor = descriptor;

		// Set level data up with the returned data
		StormHashMap groups = 
				callResult.getDictionary("groups");
		groupTypes = new StormHashMap();
		setBubblesRemaining(Integer.valueOf(callResult.getInt("bubble_count")));
		List<Integer> scores = callResult.getArray("target_scores");
		setTargetScores(scores);
		List<StormHashMap> dictBubbles = callResult.getArray("bubbles");

		// Set the actual number of rows visible
		numRowsOffScreen = height - AppOffset.MAXIMUM_ROWS;
				
		//populate groupTypes map with key - group ids, value - number corresponding to the bubble type
		if(groups != null) {
			Iterator it = groups.keySet().iterator();
			while(it.hasNext()){
				String groupKey = (String)it.next();
				StormHashMap typeProb = groups.getDictionary(groupKey);
				// Each group is sampled once, so every bubble sharing a group id gets the same
				// type.
				int sample = sampleFromDictionary(typeProb);
				groupTypes.put(groupKey, sample);
			}
		}
		
		// Place all the bubbles
		Iterator it = dictBubbles.iterator();
		
		while(it.hasNext()) {
			StormHashMap bubbleInfo = (StormHashMap)it.next();
			Bubble.BubbleFlag flag = Bubble.BubbleFlag.values()[bubbleInfo.getInt("flag")];
			int group = bubbleInfo.getInt("group_id");
			String groupKey = String.valueOf(group);
			int type;
			if(groups != null && groups.get(groupKey) != null) {
				type = groupTypes.getInt(groupKey);
			} else {
				// Without a matching group entry, the group id is used directly as the type
				// ordinal. Ids out of range leave BubbleTypeNone.
				type = group;
			}
			Bubble.BubbleType bubbleType = Bubble.BubbleType.BubbleTypeNone;
			if(type >= 0 && type < Bubble.BubbleType.values().length) {
				bubbleType = Bubble.BubbleType.values()[type];
			}
			addPassiveBubbleX(bubbleInfo.getFloat("x"), bubbleInfo.getFloat("y"), bubbleType, flag);
		}

		// Determine which baby numbers should be on the screen at the start of
		// the level.
		List<Integer> availableNumbers = new ArrayList<Integer>();
		// This must follow bubble placement, because goalsRemaining is counted as goal bubbles are
		// added.
		for (int j = 0; j < goalsRemaining; j++)
			availableNumbers.add(j);
		int limit = Math.min(
				GameContext.instance().appConstants.maximumBabiesOnScreen,
				goalsRemaining);
		for (int i = 0; i < limit; i++) {
			// Pickup one of the babies
			Integer babyPicked = availableNumbers.get((int) (Math.random() * availableNumbers.size()));
			// babyPicked is an Integer, so this removes by value rather than by index, keeping the
			// picked numbers distinct.
			availableNumbers.remove(babyPicked);
			onScreenBabyNumbers.add(babyPicked);
		}

		// Setup all the level tracking data
		levelNumber = level;
		islandNumber = island;

		int startBubbleType = callResult.getInt("start_bubble");
		// A start_bubble of 0 means the color picker chooses. Otherwise it is a group id when that
		// group exists, or else a type ordinal.
		if (startBubbleType != 0) {
			
			String groupKey = String.valueOf(startBubbleType);
			if(groups != null && groups.get(groupKey)!=null) {
				firstBubbleType = Bubble.BubbleType.values()[groupTypes.getInt(groupKey)];
			} else {
				firstBubbleType = Bubble.BubbleType.values()[startBubbleType];
			}
		} else
			firstBubbleType = nextType();

		// Set details about how to pick the colors of bubbles
		colorPicker.mode = ColorPicker.ColorPickerMode.values()[callResult.getInt("cp_mode")];
		colorPicker.dontCheckConsecutive = callResult.getBoolean("cp_dont_check_consec");
		colorPicker.dontCheckWindow = callResult.getBoolean("cp_dont_check_window");
		colorPicker.weightedModes = callResult.getDictionary("cp_weighted_modes");
		if (callResult.get("cp_consec_window") != null)
			colorPicker.consecutiveLastColorsWindowSize = callResult.getInt("cp_consec_window");
		if (callResult.get("cp_max_consec") != null)
			colorPicker.maximumConsecutiveColors = callResult.getInt("cp_max_consec");
		if (callResult.get("cp_last_window") != null)
			colorPicker.setLastColorsWindowSize(Math.max(colorPicker.typeCount.data.size() , callResult.getInt("cp_last_window")));

		// Set things up
		setupStartingBubbles( firstBubbleType, defaultCameraZ() + AppOffset.DEFAULT_LAUNCHER_Z);
	}

	public static int sampleFromDictionary(StormHashMap typeProb) {
		// Draws an integer in 0..9999 and walks the keys, summing their probabilities scaled by
		// 10000. With {"2": 0.25, "5": 0.75}, draws 0..2499 give 2 and draws 2500..9999 give 5.
		// Keys must parse as integers. If the probabilities sum to less than 1, a high draw
		// matches nothing, the assertion fires and 0 is returned.
		int randNum = (int) (Math.random() * 10000);
		float totalProb = 0f;
		float lowerBound = 0f;
		boolean choseValue = false;
		Iterator neighborIter;
		int value = 0;
		
		neighborIter = typeProb.keySet().iterator();
		while(neighborIter.hasNext()){
			
			String typeKey = (String)neighborIter.next();
			float currentProb = typeProb.getFloat(typeKey);
			totalProb += currentProb;

			if(randNum >= lowerBound * 10000 && randNum < totalProb * 10000) {
				value = Integer.parseInt(typeKey);
				choseValue = true;
				break;
			}
			lowerBound += currentProb;
		}

		StormUtil.S8Assert(choseValue, "Invalid group specified");
		
		return value;
	}
	
	private void init(int newWidth, int newHeight) {
		// Save off the width and height of the map structure
		width = newWidth;
		height = newHeight;
		map = new StaticBubbleMap(width, height);
		powerUpCount = new Counter();
		scoreCalculator = new BubbleScoreCalculator();
		powerUps = new ArrayList<BubbleItem>();
		colorPicker = new ColorPicker();
		babies = new ArrayList<Baby>();
		bubbles = new ArrayList<Bubble>();
		onScreenBabyNumbers = new ArrayList<Object>();
		inkBubbles = new ArrayList<Bubble>();
		spiders = new ArrayList<Bubble>();
		stickyBubbles = new ArrayList<Bubble>();
		blowerBubbles = new ArrayList<Bubble> ();
		flipFlopBubbles = new ArrayList<Bubble>();
		// The observer is removed in dealloc.
		NSNotificationCenter.defaultCenter().addObserver(this, "handleVerticalCameraScroll", "didReceiveCameraVerticalScroll");
		refreshView();
	}

	public void setupStartingBubbles(Bubble.BubbleType firstType, float avatarZ) {
		
		Bubble.BubbleType type = Bubble.BubbleType.BubbleTypeNone;
		boolean needDifferentTypes = false;
		
		// If this is a tutorial level, see if we want to try to make the first two bubble colors different
		if (levelDescriptor != null && levelDescriptor.levelTutorial != null && levelDescriptor.levelTutorial.levelStartSteps != null && levelDescriptor.levelTutorial.levelStartSteps.size() > 0) {
			TutorialStep step = (TutorialStep) levelDescriptor.levelTutorial.levelStartSteps.get(0);
			if (step.actionType == TutorialStep.TutorialActionType.TutorialActionTypePressSwap)
				needDifferentTypes = true;
		}

		Bubble.BubbleType nextPendingType;
		if (needDifferentTypes) {
			// typeCount keys are type ordinals stored as strings, so the first pending color is
			// removed by that string. This forces the next pending bubble to differ when the
			// tutorial opens with a swap.
			List<String> allColors = new ArrayList<String>(colorPicker.typeCount.data.keySet());
			allColors.remove(String.valueOf(firstType.ordinal()));
			nextPendingType = colorPicker.nextType(this, allColors );
		}
		else
			nextPendingType = nextType();
		
		setupStartingBubbles(firstType, nextPendingType, avatarZ);
	}

	public void setupStartingBubbles(Bubble.BubbleType firstType, Bubble.BubbleType nextPendingType, float avatarZ) {

		gameOver = Boolean.valueOf(false);
		// cachedVertex is shared by several calls, so it is zeroed before each use as a velocity.
		cachedVertex.set(0,0,0);
		// The pending bubble is centred horizontally; a width of 11 places it at x 5.25.
		pendingBubble = new Bubble(firstType, ((float) width / 2)
				+ (-0.25f), avatarZ + AppOffset.PENDING_BUBBLE_Y_OFFSET,
				cachedVertex, 0.0f, Bubble.BubbleState.BubbleStatic, this);
		setInitialPendingBubbleType(firstType);
		pendingBubbleDestinationY = pendingBubble.position.y;

		float nextPendingBubbleXOffset = AppOffset.NEXT_PENDING_BUBBLE_X_OFFSET;
		cachedVertex.set(0,0,0);

		nextPendingBubble = new Bubble(nextPendingType,
				nextPendingBubbleXOffset, avatarZ + AppOffset.NEXT_PENDING_BUBBLE_Y_OFFSET, cachedVertex, 0.0f,
				Bubble.BubbleState.BubbleStatic, this);

		nextPendingBubble.animationDestination.set(nextPendingBubble.position);
	}

	public void handleVerticalCameraScroll(NSNotificationCenter.NSNotification notification) {
		float distance = 0.0f;
		// With no distance attached, the scroll distance is 0.
		if (notification.object != null) {
			distance = (Float) notification.object;
		}

		// Don't do anything for vertical camera scroll if this is a camera-only change
		if (VerticalCameraScroller.instance().isCameraOnlyScroll == false) {
			if (pendingBubble != null)
				pendingBubble.handleVerticalCameraScroll(distance);
			if (nextPendingBubble != null)
				nextPendingBubble.handleVerticalCameraScroll(distance);
		}
	}

	@Override
	public void dealloc() {
		// Clean up babies
		if (babies != null) {
			Iterator<Baby> it = babies.iterator();
			while (it.hasNext()) {
				Baby baby = it.next();
				baby.dealloc();
			}
			babies.clear();
			babies = null;
		}
		if (onScreenBabyNumbers != null) {
			onScreenBabyNumbers.clear();
			onScreenBabyNumbers = null;
		}

		clearBubbles();
		map = null;

		NSNotificationCenter.defaultCenter().removeObserver(this);

		scoreCalculator = null;
		levelDescriptor = null;
		if (powerUps != null) {
			powerUps.clear();
			powerUps = null;

		}
		powerUpCount = null;
		colorPicker = null;
		if (groupTypes != null) {
			groupTypes.clear();
			groupTypes = null;
		}

		super.dealloc();
	}

	public void applyPoisonBubble() {

		bubblesDiff -= GameContext.instance().appConstants.poisonCount;
		CallCenter.getGameActivity().updateBubblesRemainingLabel();
		CallCenter.getGameActivity().showPoisonParticleOnAssistant();
		SoundEffect.play(GameContext.instance().appConstants.soundEffectNames.getString("poison_pop"));
	}

	public void applyPlusBubble() {
		bubblesDiff += GameContext.instance().appConstants.plusCount;
		CallCenter.getGameActivity().showParticleOnAssistant("plus", "special");
		CallCenter.getGameActivity().updateBubblesRemainingLabel();
		SoundEffect.play(GameContext.instance().appConstants.soundEffectNames.getString("plus_pop"));
	}

	public void clearBubbles() {
		if (bubbles != null) {
			Iterator<Bubble> it = bubbles.iterator();
			while (it.hasNext()) {
				Bubble b = (Bubble) it.next();


			}
			bubbles.clear();
		}

		if (map != null)
			this.map.clear();

		pendingBubble = null;
		nextPendingBubble = null;

		if (inkBubbles != null) {
			inkBubbles.clear();
		}
		if (stickyBubbles != null){
			stickyBubbles.clear();
		}
		if(blowerBubbles != null){
			blowerBubbles.clear();
		}
	}

	protected void sendGameOver(String overString) {
		// Game over is sent at most once, and the remaining bubble count is frozen at that moment.
		if (gameOver == false) {
			NSNotificationCenter.defaultCenter().postNotification(GAME_OVER_NOTIFICATION_NAME, overString, null);
			gameOver = true;
			gameOverBubblesRemaining = bubblesRemaining;
		}
	}

	public List<Integer> targetScores(){
		return scoreCalculator().targetScores;
	}

	protected int totalScore(){
		return scoreCalculator().totalScore;
	}
	
	public BubbleScoreCalculator scoreCalculator() {
		// Created on demand because dealloc clears the field.
		if (scoreCalculator == null) {
			scoreCalculator = new BubbleScoreCalculator();
		}

		return scoreCalculator;
	}

	public boolean canSwap() {
		// Swapping needs no active prevention and a next pending bubble.
		return ((swapPreventedCount == 0) && (nextPendingBubble != null));
	}

	public void bubblesWithType(Bubble.BubbleType type,
			List<Bubble> list) {
		for (Bubble b : bubbles) {
			if (b.isStatic() == true
					&& (b.type == type || (b.type == Bubble.BubbleType.BubbleTypeCrystal && b.context() == type.ordinal()))) {
				if (b.type == Bubble.BubbleType.BubbleTypeCrystal && b.context() == type.ordinal())
					b.setContext(0);
				list.add(b);
			}
		}
	}

	public Bubble.BubbleType nextType() {
		return colorPicker.nextType( this);
	}

	public int mapHeight() {
		return map.height;
	}
	public float defaultCameraZ() {
		// Heights up to 13 use 7.32, and each extra row adds 0.91, the same row spacing used in
		// scrollCamera. A height of 15 gives 9.14.
		float visibleHeight = AppOffset.DEFAULT_CAMERA_Z;
		if (height > AppOffset.MAXIMUM_ROWS)
			visibleHeight += (height - AppOffset.MAXIMUM_ROWS) * AppOffset.ROW_PROPORTION;
		return visibleHeight;
	}
	protected boolean onScreen(Bubble b) {
		float visibleThreshold = mapHeight()
				- (GameContext.instance().appConstants.minimumRowClearance + 13) - 5;
		return (b.position.y > visibleThreshold);
	}
	protected int numActiveBlowerBubbles(){
		if (blowerBubbles != null){
			int blowersOnScreen = 0;
			for (Bubble bubble : blowerBubbles){
				if (bubble.isOnScreen == true){
					blowersOnScreen++;
				}
			}
			return (int)(blowersOnScreen);
		}
		return 0;
	}

	public int typeForGroup(int group) {
		int type = group;
		String groupKey = String.valueOf(group);
		if(groupTypes.get(groupKey) != null)
			type = groupTypes.getInt(groupKey);
		
		return type;
	}
	
	public void addBaby(Baby baby) {
		float pendingBubbleXPosition = 0.0f;
		if (pendingBubble != null)
			pendingBubbleXPosition = pendingBubble.position.x;
		float zVelocity = (float) (-2.0 - (2.0 * (Math.random())));
		// number counts the babies added before this one, matching the numbers picked in the constructor.
		baby.number = babiesAdded++;
		baby.setAnimationState(Baby.BabyAnimationState.BabyAnimationStateFall);
		baby.velocity.set(0, 0, zVelocity);
		// Babies picked at level start land at a random x in [1, 11). The rest head to -3 or 14,
		// past the -2 and 13 limits where simulate drops them.
		if (onScreenBabyNumbers.contains(baby.number))
			baby.destinationX = (float) ((Math.random() * 10.0 + 1.0) * 100.0) / 100.0f;
		// The other babies exit on the side of the pending bubble they are on.
		else if (baby.position.x < pendingBubbleXPosition)
			baby.destinationX = -3.0f;
		else
			baby.destinationX = 14.0f;
		babies.add(baby);
	}


	public void setBubblesRemaining(int bubbleCount) {
		bubblesRemaining = bubbleCount;
		// refresh bubbleRemaning label in the UI
		CallCenter.getGameActivity().updateBubblesRemainingLabel();
	}

	public int bubblesRemaining() {
		return  bubblesRemaining;
	}

	protected void setTargetScores(List<Integer> array) {
		scoreCalculator().targetScores = array;
	}

	public void incrementTypeCount(Bubble.BubbleType type) {
		if (Bubble.isNormalType(type))
			colorPicker.typeCount.increment(type.ordinal(), 1);
	}

	public void decrementTypeCount(Bubble.BubbleType type) {
		if (Bubble.isNormalType(type)) {
			colorPicker.typeCount.decrement(type.ordinal(), 1);
			
			// When the last bubble of a color is gone, pending bubbles of that color are redrawn.
			// This happens only while the counter still holds some entry.
			if (colorPicker.typeCount.countForKey(Integer.valueOf(type.ordinal())) == 0 && colorPicker.typeCount.data.size() > 0) {
				// Update the two pending colors if necessary.
				if (pendingBubble != null && pendingBubble.type == type) {
					setInitialPendingBubbleType(nextType());
					
					// Also update the guide line color.
					CallCenter.getGameActivity().guideLine.color = pendingBubble.rgbColor();
					CallCenter.getGameActivity().guideLine.refreshView();
				}
				if (nextPendingBubble != null && nextPendingBubble.type == type)
					nextPendingBubble.type = nextType();
			}
		}
	}

	public void setInitialPendingBubbleType(Bubble.BubbleType type) {
		pendingBubble.type = type;
		originalPendingType = type;
	}

	public void dirtyBubbleTextures() {
		((LevelDriveStar)associatedView()).dirtyBubbleTextures(); 
	}

	public void addProjectileX(float x, float y, float speed, Vertex direction, Bubble.BubbleType type) {
		Bubble bubble = new Bubble(type, x, y, direction, speed, Bubble.BubbleState.BubbleProjectile, this);
		bubbles.add(bubble);
	}

	public void addActiveBubbleX(float x, float y, float speed, Vertex direction, Bubble.BubbleType type, int score) {
		Bubble bubble;
		bubble = new Bubble(type, x, y, direction, speed, Bubble.BubbleState.BubbleActive, this);
		bubble.score = score;
		incrementTypeCount(bubble.type);
		bubbles.add(bubble);
	}
	
	protected void addPassiveBubbleAtNode(float x, float y, Bubble.BubbleType type, Bubble.BubbleFlag flag, StaticMapNode node) {
		addPassiveBubbleAtNode(x, y, type, flag, false, node);
	}

	protected Bubble addPassiveBubbleAtNode(float x, float y, Bubble.BubbleType type, Bubble.BubbleFlag flag, boolean hasSpider, StaticMapNode node) {
		Bubble bubble = null;
		// With no node at that position, nothing is added and null is returned.
		if (node != null){
			cachedVertex.set(0,0,0);
			bubble = new Bubble(type, x, y, cachedVertex,
					0, Bubble.BubbleState.BubbleStatic, this);
			bubble.flag = flag;
			bubble.hasSpider = hasSpider;
			if (bubble.type == Bubble.BubbleType.BubbleTypeSticky){
				stickyBubbles.add(bubble);
			}else if (bubble.type == Bubble.BubbleType.BubbleTypeInk) {
				// Ink bubbles start with inkCount as their spreading countdown.
				bubble.setContext(GameContext.instance().appConstants.inkCount);
				inkBubbles.add(bubble);
			}else if (bubble.type == Bubble.BubbleType.BubbleTypeBlower){
				blowerBubbles.add(bubble);
			}
			if (bubble.flag == Bubble.BubbleFlag.BubbleFlagGoal)
				goalsRemaining++;
			else if (bubble.flag == Bubble.BubbleFlag.BubbleFlagFlipFlop)
				flipFlopBubbles.add(bubble);
			
			node.bubble = bubble;
			bubble.target.set(node.x, node.y, 0);
			// After this, position and target are the same object.
			bubble.position = bubble.target;

			// Flip-flop bubbles are left out of the color counts.
			if (bubble.flag != Bubble.BubbleFlag.BubbleFlagFlipFlop)
				incrementTypeCount(bubble.type);
			bubbles.add(bubble);
		}
		
		return bubble;
	}

	public void addPassiveBubbleX(float x, float y, Bubble.BubbleType type, Bubble.BubbleFlag flag) {
		CGPoint world = this.map.pointForGridSpace((int)x, (int)y);
		StaticMapNode node = this.map.nodeAt(world.x,world.y);
		addPassiveBubbleAtNode(x, y, type, flag, node);
	}

	protected void processInkBubbles() {
		// New ink bubbles are gathered separately and appended after the loop. Adding to
		// inkBubbles while iterating it would make the iterator throw
		// ConcurrentModificationException, and newly inked bubbles do not count down in the pass
		// that created them.
		List<Bubble> newInkBubbles = new ArrayList<Bubble>();
		
		Iterator<Bubble> it = inkBubbles.iterator();
		
		while(it.hasNext()) {
		
			Bubble bubble = it.next();
	
			StaticMapNode node = map.nodeAt(bubble.target.x, bubble.target.y);
			// Each static ink bubble counts its context down once per call. At zero it converts
			// one random lower neighbour that is not ink or dead weight, and it then stays as
			// plain ink.
			if (bubble.state == Bubble.BubbleState.BubbleStatic && node != null && node.bubble != null && bubble.context() != 0) {
				bubble.setContext(bubble.context() - 1);
				if (bubble.context() == 0) {
					List<StaticMapNode> neighbors = map.bottomNeighborsForNode(node);

					List<Bubble> neighborBubbles = new ArrayList<Bubble>();
					for (int i = 0; i < neighbors.size(); i++) {
						StaticMapNode temp = (StaticMapNode) neighbors.get(i);
						if (temp.bubble != null && temp.bubble.type != Bubble.BubbleType.BubbleTypeInk && temp.bubble.type != Bubble.BubbleType.BubbleTypeDeadWeight)
							neighborBubbles.add(temp.bubble);
					}
					
					// If the ink bubble has no other neighbors, don't bother spawning more ink bubbles. Leave this one as a static ink bubble.
					if (neighborBubbles.size() > 0) {
						
						Bubble nextInk = neighborBubbles.get((int) ((Math.random() * neighborBubbles.size())));
						// The old color is discounted before retyping, so the color counts stay
						// consistent.
						decrementTypeCount(nextInk.type);
						nextInk.type = Bubble.BubbleType.BubbleTypeInk;
						nextInk.stopParticle();
						nextInk.startParticle("idle");
						
						// Which particle effect should we play? 
						String inkDripParticleName = null;
						if (nextInk.position.x < bubble.position.x)
							inkDripParticleName = bubble.particleNameForType("dripLeft");
						else
							inkDripParticleName = bubble.particleNameForType("dripRight");
						if (inkDripParticleName != null) {
							cachedVertex.set(bubble.position.x, 0, bubble.position.y);
							((LevelDriveStar) bubble.owner.associatedView()).createParticleEffect(inkDripParticleName, cachedVertex, 1);
						}
						
						SoundEffect.play(GameContext.instance().appConstants.soundEffectNames.getString("ink_drip"));
							
						// Inking a goal bubble loses the level. Otherwise the new ink bubble
						// starts a full countdown and loses its flag.
						if (nextInk.flag == Bubble.BubbleFlag.BubbleFlagGoal)
						{
							sendGameOver(GameContext.instance().appStrings.getString("FAILURE:INK_LOSS"));
						}
						else {
							nextInk.setContext(GameContext.instance().appConstants.inkCount);
							nextInk.flag = Bubble.BubbleFlag.BubbleFlagNone;
						}
			
						newInkBubbles.add(nextInk);
					}
					
					bubble.stopParticle();
				}
			}
		}

		it = newInkBubbles.iterator();
		while( it.hasNext()) {
			inkBubbles.add(it.next());
		}
	}

	public void removeBubble(Bubble b)
	{ removeBubble(b,0.0f); 
	}

	public void removeBubble(Bubble b, float delay) {
		// Bubbles already exploding are skipped, so counts and goals are not decremented twice.
		if (b.state != Bubble.BubbleState.BubbleExploding) {
			map.removeBubble(b);
			b.triggerExplodeWithDelay(delay);
			decrementTypeCount(b.type);
			if (b.flag == Bubble.BubbleFlag.BubbleFlagGoal) {
				goalsRemaining--;
				babiesSaved++;
			}
		}
	}

	public void removeSpecialBubble(Bubble b){
		List<Bubble> specialBubbleVector;
		switch (b.type) {
		case BubbleTypeSticky:
			specialBubbleVector = stickyBubbles;
			break;
		case BubbleTypeInk:
			specialBubbleVector = inkBubbles;
			break;
		case BubbleTypeBlower:
			specialBubbleVector = blowerBubbles;
			break;
		default:
			return;
		}

		boolean couldRemove = false;
		for (Bubble b1 : specialBubbleVector){
			if (b1 == b){
				couldRemove = true;
				// The loop breaks right after removing, so the for-each iterator is never advanced
				// over the changed list.
				specialBubbleVector.remove(b);
				break;
			}
		}
		StormUtil.S8Assert(couldRemove == true, "Could not find special bubble to remove" );
	}

	public void removeBubbles(List<Bubble> list, Vertex point) {
		float delay = 0.0f;
		Iterator<Bubble> it = list.iterator();
		while(it.hasNext()) {
			Bubble b = it.next();
			// Each pop is delayed 0.01 per earlier bubble plus 0.045 per unit of distance from
			// point. For example, the third bubble at distance 2 waits 0.02 + 0.09 = 0.11.
			removeBubble(b, delay * 0.1f + b.position.distance(point) * 0.045f);
			delay += 0.1f;
		}
	}
	
	protected int makeProjectileBubblePassive(Bubble bubble, List<StaticMapNode> nodeNeighbors) {
		int bubblesRemoved = 0;

		// Only a projectile can become passive.
		if (bubble.state != Bubble.BubbleState.BubbleProjectile) {
			StormUtil.S8Assert(false, "[LevelModel makeProjectileBubblePassive] failed: tried to make non-projectile bubble passive");
			return 0;
		}

		// Round the projectile to the closest possible map node.
		boolean collisionOccurred = false;
		StaticMapNode node = map.emptyNodeClosestTo(bubble.position.x, bubble.position.y);

		if (node != null) {
			// If the nearest empty node is more than one unit away, the projectile does not snap
			// to it. It falls with a random sideways speed between about -2.875 and 3.125.
			if ((float) Math.sqrt((node.x - bubble.position.x) *  (node.x - bubble.position.x) + (node.y - bubble.position.y) * (node.y - bubble.position.y)) > 1.0f) {
				collisionOccurred = true;
				bubble.setVelocity(Vertex.make((float)(((Math.random()* 24.0 - 11.5) / 24.0)) * 6,-1.0f,0));
				bubble.state = Bubble.BubbleState.BubbleFalling;
			}
		} else {
			StormUtil.S8Assert(false, "[LevelModel makeProjectileBubblePassive] failed: no empty node found for bubble!");
			return 0;
		}

		// If there is an emtpy node, simply assign the bubble's position to that empty node.
		if (!collisionOccurred) {
			node.bubble = bubble;
			bubble.state = Bubble.BubbleState.BubbleBecomingStatic;
			bubble.target.set(node.x, node.y, 0);

			// Since this bubble has now become static, increment the number of that type of static bubble in the level.
			incrementTypeCount(bubble.type);

			// Push all bubbles away from the projectile
			bubble.displaceNeighbors();

			// Check the neighbors for a Doom bubble
			StaticMapNode n;
			nodeNeighbors.addAll(map.neighborsForNode(node));

			Iterator<StaticMapNode> it = nodeNeighbors.iterator();
			while(it.hasNext()) {
				n = it.next();
				// Bomb and fire bomb projectiles never trigger the Doom check.
				if (bubble.type == Bubble.BubbleType.BubbleTypeBomb || bubble.type == Bubble.BubbleType.BubbleTypeFireBomb)
					continue;
				// A Doom neighbour ends the game only when no guardian halo is active and the Doom
				// bubble is neither locked nor under snow. The return skips match checking
				// entirely.
				if (n.bubble != null && n.bubble.type == Bubble.BubbleType.BubbleTypeDoom && hasGuardianHalo == false && n.bubble.numLocks == 0 && !n.bubble.hasSnow) {
					// If the projectile bubble connects to the Doom bubble on impact then the player loses the game.
					sendGameOver(GameContext.instance().appStrings.getString("FAILURE:HIT_DOOM"));
					n.bubble.startParticle("special");
					SoundEffect.play("doom_hit");
					return bubblesRemoved;
				}
			}

			// If matches of 3 or more are found, then pop this group of bubbles.
			List<Bubble> connectionList = map.connectedBubblesOfSameType(node);

			int numConnected = connectionList.size();

			// If the user landed 3 or more bubbles of the same type, then remove them.
			if ((numConnected >= 3)
					|| ((numConnected > 1) && (bubble.type == Bubble.BubbleType.BubbleTypeRainbow))) {
				// get the list of all connected bubble and pop them
				removeBubbles(connectionList, bubble.position);
				bubblesRemoved += connectionList.size();

				// Determine the type of the rainbow bubble.
				if (bubble.type == Bubble.BubbleType.BubbleTypeRainbow) {
					Iterator<Bubble> it2 = connectionList.iterator();
					while(it2.hasNext()) {
						Bubble b = it2.next();
						if (Bubble.isNormalType(b.type)) {
							// The rainbow takes the color of the first normal bubble in its group,
							// stored as its context.
							bubble.setContext(b.type.ordinal());
							break;
						}
					}
				}

				// Handle the removal of each popped bubble.
				Iterator<Bubble> it2 = connectionList.iterator();
				while(it2.hasNext()) {
					Bubble b = it2.next();
					bubblesRemoved += b.handleRemoval();
				}
			} else {
				// If this is a rainbow that didn't find a match, just remove it.
				if (bubble.type == Bubble.BubbleType.BubbleTypeRainbow && (bubblesRemoved == 0)) {
					removeBubble(bubble);
					bubblesRemoved++;
				}
			}

			// If no bubbles were removed and the pending bubble is getting close to a ceiling, then add a row.
			if ((bubblesRemoved == 0) && (((pendingBubbleDestinationY - bubble.target.y) < GameContext.instance().appConstants.minimumRowClearance) && (mapHeight() < GameContext.instance().appConstants.maximumGameHeight))) {
				numRowsToShift++;

				// Expand the vertical area that the player has to add more bubbles.
				map.addRows(1);
			}
		}

		return bubblesRemoved;
	}

	protected void scrollCamera() {
		// Scroll the view.
		VerticalCameraScroller vcs = VerticalCameraScroller.instance();
		if (numRowsToShift < 0)
			map.addRows(numRowsToShift);
		// Each row is 0.91 units high. The camera eases over 3.0, and the pending bubble's
		// destination moves with it.
		float cameraDiff = numRowsToShift * AppOffset.ROW_PROPORTION;
		pendingBubbleDestinationY += cameraDiff;
		vcs.startScrolling(cameraDiff, AppOffset.SCROLL_SPEED);

		// Update our condition for being on or off screen
		numRowsOffScreen += numRowsToShift;
		updateOnScreen();
	}

	protected void updateOnScreen() {
		Iterator<Bubble> it = bubbles.iterator();

		while(it.hasNext()) {
			Bubble b = it.next();
			b.isOnScreen = onScreen(b);
		}
	}

	protected void simulate(double timeElapsed) {
		int bubblesRemoved = 0;
		boolean bubblesMoving = false;
		boolean babiesFalling = false;

		if (pendingBubble != null) 
			pendingBubble.updateForAnimation(timeElapsed);
		if (nextPendingBubble != null)
			nextPendingBubble.updateForAnimation(timeElapsed);

		for (int i = 0; i < bubbles.size(); i++ )  {
			Bubble bubble = (Bubble) bubbles.get(i);
			
			if (bubble.state != Bubble.BubbleState.BubbleStatic) {
			    bubblesMoving = true;
			}

			// Process bubble.  A bubble can only be in one state in any particular frame,
			// so check the bubble only once per frame for efficiency.
			if (bubble.state == Bubble.BubbleState.BubbleStatic) {
				bubble.handleBeingStatic(timeElapsed);
			} else if (bubble.state == Bubble.BubbleState.BubbleExploding){
				bubble.handleExploding(timeElapsed);				
			} else if (bubble.state == Bubble.BubbleState.BubbleCracking){
				bubble.handleCracking(timeElapsed);				
			} else if (bubble.state == Bubble.BubbleState.BubbleProjectile) {
				// Move the projectile in steps no longer than the maximum speed
				boolean makeProjectilePassive = false;
				List<StaticMapNode> neighborNodes = new ArrayList<StaticMapNode>();
				float bubbleSpeed = bubble.velocity().getLength();
				// The projectile moves in sub-steps of at most MAX_BUBBLE_SPEED, and each sub-step
				// is checked for a hit. A speed of 25 moves as 10, 10 and 5, each scaled by
				// timeElapsed, stopping at the first collision.
				while ((bubbleSpeed > 0) && !makeProjectilePassive) {
					Vertex partialVelocity = bubble.velocity();
					if (bubbleSpeed > MAX_BUBBLE_SPEED) {
						partialVelocity.setLength(10);;
						bubbleSpeed -= MAX_BUBBLE_SPEED;
					} else {
						partialVelocity.setLength(bubbleSpeed);
						bubbleSpeed = 0;
					}
					bubble.position = bubble.position.add(partialVelocity.multiply((float)timeElapsed));
					bubble.bounceOffWalls();
					// A projectile that reaches y 0 is pinned there and becomes passive.
					if (bubble.position.y <=0) {
						bubble.position.set(bubble.position.x, 0, 0);
						makeProjectilePassive = true;
					} else {
						makeProjectilePassive = map.collidesWithBubblesAt(	bubble.position.x, bubble.position.y);
					}
				}
				if (makeProjectilePassive) {
					bubblesRemoved += makeProjectileBubblePassive(bubble,neighborNodes);
					if(neighborNodes != null){
						for (StaticMapNode n : neighborNodes) {
 							Bubble b = n.bubble;
							if (b != null) {
								// So the neighboring bubble is affected
								bubblesRemoved += bubble.handleCollision(b);
							}
						}
					}
					
					if (bubble.type == Bubble.BubbleType.BubbleTypeBomb) {
						SoundEffect.play(GameContext.instance().appConstants.soundEffectNames.getString("bomb_pop"));
						bubblesRemoved += bubble.handleBombRemoval();
					} 
					if (bubble.type == Bubble.BubbleType.BubbleTypeRainbow) {
						SoundEffect.play(GameContext.instance().appConstants.soundEffectNames.getString("rainbow_pop"));
					}
					projectileInFlight = false;
					if (gameOver == false)
						CallCenter.getGameActivity().bubbleLanded(true);
					// Process the ink bubbles
					processInkBubbles();
					if (bubblesRemoved == 0){
						CallCenter.getGameActivity().playBubbleLandedSoundForBubblesRemoved(0, 0);
						scoreCalculator().resetChain();
						
					}
				}
				else {
					projectileInFlight = true;
				}
			} else if (bubble.state == Bubble.BubbleState.BubbleBecomingStatic){
				bubble.handleBecomingStatic(timeElapsed);
			} else if (bubble.state == Bubble.BubbleState.BubbleFalling || bubble.state == Bubble.BubbleState.BubbleActive) {
				bubble.handleFalling(timeElapsed);
			} else if (bubble.state == Bubble.BubbleState.BubbleBabyEscaping) {
				bubble.handleBabyEscape(timeElapsed);
			}
		}

		// If projectiles were removed this turn then there may be some attached bubbles remaining
		if (bubblesRemoved!=0)
			map.findAttachedBubbles(stickyBubbles);

		// Post-process bubbles and remove any that are marked for removal.
		int numBubblesRemoved = bubblesRemoved;
		int numBubblesDropped = 0;
		int numScoredBubbles = 0;
		
		// The index advances only when nothing is removed, because a removal shifts the later
		// bubbles down one slot.
		for (int i = 0; i < bubbles.size();) {
			Bubble b = (Bubble) bubbles.get(i);
			if (b.flagForRemoval == true) {
				removeSpecialBubble(b);
				if ((b.score > 0)||(b.bonusScore > 0))
                    scoreCalculator().commitScoreForBubble(b, b.score + b.bonusScore);
				bubbles.remove(b);
				// We don't increment the index because removing the bubble
				// moves all the children to the new location.
				// So the index in back where we want it.
			} else {
				// There may be some bubbles we need to either start
				// or stop animating.
				if (b.scoreFlag != Bubble.BubbleScoreFlag.BubbleScoreNone)
					numScoredBubbles++;
				if (b.state == Bubble.BubbleState.BubbleStatic) {
					if (b.particle == null && b.isOnScreen && b.idleAnimationName != null) {
						b.startParticle("idle");
					} else if (b.particle != null && b.isOnScreen == false) {
						b.stopParticle();
					}
				}

				// Check for dropped bubbles if it doesn't have a sticky particle
				// and is not attached to the roof
				if (!(b.type == Bubble.BubbleType.BubbleTypeSticky) && !b.attached && b.isStatic()) {
					decrementTypeCount(b.type);
					if (b.flag == Bubble.BubbleFlag.BubbleFlagGoal) {
						goalsRemaining--;
						babiesSaved++;
					}
					b.triggerFall();
					numBubblesDropped++;
				} else if (b.type == Bubble.BubbleType.BubbleTypeCrystal && b.context() != 0 && b.isStatic()){
					//Trigger cracking
					b.triggerCrack();
				}

				i++;
			}
		}
		// Babies are like bubbles previously popped, and they may hit the ground
		Baby baby;
		List<Baby> babiesToRemove = new ArrayList<Baby>();
		Iterator<Baby> babiesIt = babies.iterator();
		
		while(babiesIt.hasNext()){
			baby = babiesIt.next();
			baby.update(timeElapsed, CallCenter.getGameActivity().avatarZ);
			if (baby.animationState == Baby.BabyAnimationState.BabyAnimationStateFall) {
				babiesFalling = true;
			}else if (baby.animationState == Baby.BabyAnimationState.BabyAnimationStateDance){
					// They may go offscreen
					if (baby.position.x < -2.0f || 13.0f < baby.position.x)
						babiesToRemove.add(baby);
			}

		}
		babies.removeAll(babiesToRemove);

		// If game on then send game over with success/failure
		if (goalsRemaining == 0)
		{
			Iterator<Bubble> it = bubbles.iterator();
			while(it.hasNext()){
				Bubble bubble = it.next();
				if (bubble.isStatic()) {
					bubble.triggerFall();
					numBubblesDropped++;
					numScoredBubbles++;
				}
			}
			sendGameOver(null);
		}

		// If there were any bubbles dropped score them in a chain reaction.
		if (numScoredBubbles > 0)
		{
		    // Completing a move with one of these special bubbles gives us an entry in the scoring history.
		    List<Bubble> activatedBubbles = new ArrayList<Bubble>();
		    Iterator<Bubble> it = bubbles.iterator();
		    while(it.hasNext()) {
		    	Bubble b = it.next();
			    if (b.scoreFlag != Bubble.BubbleScoreFlag.BubbleScoreNone)
			        activatedBubbles.add(b);
		    }
		    int oldChainCount = scoreCalculator().chainCount;
		    int scoreForShot = scoreCalculator().calculateScoreWithBubbles(activatedBubbles);
		    
		    // Check if there was a quest completed, and broadcast an event if so.
		    QuestManager.instance().completeMoveWithScore(scoreForShot, levelDescriptor.name);
		    if (scoreCalculator().maxChainCount > oldChainCount)
		    	QuestManager.instance().reachChain(scoreCalculator().maxChainCount, levelDescriptor.name);
		 }

		// Adjust the number of rows to shift.
		if (((numBubblesRemoved > 0) || (numBubblesDropped > 0)) && (numRowsOffScreen > 0))
			numRowsToShift -= map.numRowsCanShift(numRowsOffScreen);

		if (numRowsToShift != 0) {
			scrollCamera();
			numRowsToShift =0;
		}

		// If there were bubble changes during this turn, then specify it and update the status label.
		if (bubblesDiff != 0) {
 			if (bubblesDiff > 0) {
				CallCenter.getGameActivity().addBubbles(bubblesDiff);
			}
			else if (bubblesDiff < 0) {
				// The remaining count is clamped at 0. Below 2 there is no next pending bubble,
				// and at 0 there is no pending bubble.
				setBubblesRemaining(Math.max(bubblesRemaining + bubblesDiff, 0));

				// Update the pending bubbles visibility...
				if (bubblesRemaining < 2)
				{
					nextPendingBubble = null;
				}
				if (bubblesRemaining == 0)
				{
					pendingBubble = null;
				}
			}
			bubblesDiff = 0;
		}

		// Once nothing is moving, check whether the game is over
		if (bubblesMoving == false && babiesFalling == false)
		{
			// The game is lost when the player has run out of bubbles.
			if (bubblesRemaining == 0)
				sendGameOver(GameContext.instance().appStrings.getString("FAILURE:NO_BUBBLES"));

			// If the game should be over, then initiate the game over phase.  Do not
			// allow any more turns for the player.
			if (gameOver){
				NSNotificationCenter.defaultCenter().postNotification(GAME_OVER_SHOW_DIALOG_NOTIFICATION_NAME, null, null);
			}
		}
		
		 // Notify the CallCenter of the note we should play for which bubbles
	    // were removed and dropped
	    if(numBubblesRemoved > 0 || numBubblesDropped > 0) {
			CallCenter.getGameActivity().playBubbleLandedSoundForBubblesRemoved(numBubblesRemoved, numBubblesDropped);
	    }
	}
	public void startSimulation() {
		// Runs refresh 60 times per second.
		double period = (1.0f / 60.0f);
		
		timerSelector = GameLoopTimerSelector.timerSelector("LevelModel.startSimulation", new Runnable(){
			@Override
			public void run() {
				refresh();
			}
		}, 0, period, true);
		
		GameController.instance().addGameLoopTimerSelector(timerSelector);
	}



	public void refresh() {
		double currentTime = 0.0;
		// Handle the special case of the first frame.
		// Don't do anything else on the first refresh
		if (lastUpdateTime == 0.0f) {
			lastUpdateTime = GameContext.instance().nowAsDouble();
			Iterator<Bubble> it = bubbles.iterator();
			while(it.hasNext()){
				Bubble b = it.next();
				b.isOnScreen = onScreen(b);
			}
			
			return;
		}
		currentTime = GameContext.instance().nowAsDouble();

		// Elapsed time is capped at MAX_SIMULATION_TIMESTEP and then split into
		// MIN_SIMULATION_TIMESTEP slices, with the remainder simulated last. For example, 0.17 of
		// elapsed time gives three steps of 0.05 and a final step of 0.02.
		double simulationTimeStep = Math.min(currentTime - lastUpdateTime, MAX_SIMULATION_TIMESTEP);
		int numIntervals = (int) (simulationTimeStep / MIN_SIMULATION_TIMESTEP);

		for (int i = 0; i < numIntervals; i++) {
			simulate(MIN_SIMULATION_TIMESTEP);
			simulationTimeStep -= MIN_SIMULATION_TIMESTEP;
		}
		simulate(simulationTimeStep);
		lastUpdateTime = currentTime;
	}
	
	@Override
	public DriveStar driveStarInstanceForThisModel() {
		return new LevelDriveStar(this);
	}

	public void setupExplodingPending(Bubble.BubbleType type)
	{
		pendingColorMissingBubble = new Bubble(type, pendingBubble.position.x, pendingBubble.position.y,
				Vertex.make(0, 0, 0), 0.0f, Bubble.BubbleState.BubbleStatic, this);
		pendingColorMissingBubble.isColorMissing = true;
		pendingColorMissingBubble.triggerExplode(Bubble.BubbleScoreFlag.BubbleScoreNone, 0);
	}

	public void setupExplodingNextPending(Bubble.BubbleType type)
	{
		nextPendingColorMissingBubble = new Bubble(type, nextPendingBubble.position.x, nextPendingBubble.position.y,
	                           Vertex.make(0, 0, 0), 0.0f, Bubble.BubbleState.BubbleStatic, this);
		
		nextPendingColorMissingBubble.isColorMissing = true;
		nextPendingColorMissingBubble.triggerExplode(Bubble.BubbleScoreFlag.BubbleScoreNone, 0.0f);		
	}
	
	protected int applyLockBubbles(List<Bubble> lockBubbles, int diff) {
		int bubblesRemoved = 0;
		Iterator<Bubble> iterator;
		
		// Handle all of the newly connected locks.
		iterator = lockBubbles.iterator();
		while(iterator.hasNext()){
			Bubble b = iterator.next();
			Bubble highestChainedBubble = null;

			// Get a list of all the chained bubbles.
			int initialHeight = map.height;
			List<StaticMapNode> chainNodes = map.chainNodes( b);
			height += (map.height - initialHeight);

			// Go through and either create new chain bubbles or remove locks on the existing ones.
			Iterator<StaticMapNode> it = chainNodes.iterator();
			while (it.hasNext()) {
				StaticMapNode n = it.next();
				if (n.bubble == null) {
					if (n.chained == true){
						// Empty chained nodes get a new chain bubble, so n.bubble is filled before
						// the lock check below.
						addPassiveBubbleAtNode(n.x, n.y, Bubble.BubbleType.BubbleTypeChain,	Bubble.BubbleFlag.BubbleFlagNone, false, n);
					}
				}
				
				// Unlock or add a lock to the bubble
				if (n.bubble.numChainsOfType(b.type) + diff <= 0) {
					if (n.chained == false &&
							(n.bubble.type == Bubble.BubbleType.BubbleTypeChain || n.bubble.numLocks > 1)) {
						// If we removed a chain and we have another lock left, then just reduce the lock count
						n.bubble.numLocks--;
					}
					else {
						// If we removed a normal lock and there are no more chains, then trigger an unlock
						switch (b.type) {
						case BubbleTypeLockPosSlope:
						case BubbleTypeLockNegSlope:
							n.bubble.triggerUnlockWithDelay(
									Math.abs(b.position.y - n.bubble.position.y) * 0.075f,
											b.type);
							break;
						case BubbleTypeLockHoriz:
							n.bubble.triggerUnlockWithDelay(
									Math.abs(b.position.x - n.bubble.position.x) * 0.075f, 
									b.type);
							break;
						default:
							break;
						}
					}
				}
				else {
					n.bubble.numLocks += diff;
					if (n.chained == true) {
						n.bubble.updateNumChains(b.type, diff);
						n.bubble.updateHasPreviousLink(b.type, true);
						if (b.type == Bubble.BubbleType.BubbleTypeLockHoriz) {
							// The head of a horizontal chain is the bubble with the smallest x;
							// for other locks it is the one with the smallest y.
							if (highestChainedBubble == null || n.bubble.position.x < highestChainedBubble.position.x)
								highestChainedBubble = n.bubble;
						}
						else {
							if (highestChainedBubble == null || n.bubble.position.y < highestChainedBubble.position.y)
								highestChainedBubble = n.bubble;
						}
					}
				}
				// The chained mark is cleared so the next lock's chain starts from unmarked nodes.
				n.chained = false;
			}
			// The first bubble of the chain has no previous link.
			if (highestChainedBubble != null)
				highestChainedBubble.updateHasPreviousLink(b.type, false);
		}
		
		return bubblesRemoved;
	}

	/**
	 * Saves the board (the bubbles the map holds), the pending colours, the counts and the score,
	 * so that applyCheckPoint can put the level back as it was before the shot about to be fired.
	 */
	public void createCheckPoint() {
		LevelModelCheckPoint cp = new LevelModelCheckPoint();
		for (Bubble b : bubbles) {
			StaticMapNode node = map.nodeAt(b.target.x, b.target.y);
			if (node != null && node.bubble == b) {
				BubbleCheckPoint bcp = new BubbleCheckPoint();
				bcp.setTarget(b.target);
				bcp.hasSpider = b.hasSpider;
				bcp.hasSnow = b.hasSnow;
				bcp.isLight = b.isLightBubble;
				bcp.isSwitch = b.isSwitchBubble;
				bcp.flag = b.flag;
				bcp.type = b.type;
				bcp.context = b.context();
				cp.bubbles.add(bcp);
			}
		}
		cp.nextPendingBubbleType = (nextPendingBubble != null) ? nextPendingBubble.type : originalPendingType;
		cp.originalPendingType = originalPendingType;
		cp.height = map.height;
		cp.blowerBlockerCount = blowerBlockerCount;
		cp.numBabies = babiesSaved;
		cp.bubblesRemaining = bubblesRemaining;
		cp.bubblesFired = bubblesFired;
		cp.numRowsOffScreen = numRowsOffScreen;
		cp.swapPreventedCount = swapPreventedCount;
		BubbleScoreCalculator sc = scoreCalculator();
		cp.lastNumBubblesRemoved = sc.lastNumBubblesRemoved;
		cp.chainCount = sc.chainCount;
		cp.lastNumBubblesDropped = sc.lastNumBubblesDropped;
		cp.totalScore = sc.totalScore;
		cp.totalPoppedScore = sc.totalPoppedScore;
		cp.totalDroppedScore = sc.totalDroppedScore;
		cp.powerUpCount.data.putAll(powerUpCount.data);
		checkpoint = cp;
	}

	/**
	 * Puts the level back as the checkpoint saved it: the board, the camera rows, the pending
	 * bubbles (in their plain colours), the counts and the score. Without a checkpoint nothing
	 * changes.
	 */
	public void applyCheckPoint() {
		LevelModelCheckPoint cp = checkpoint;
		if (cp == null)
			return;

		for (Bubble b : bubbles)
			b.stopParticle();
		if (pendingBubble != null)
			pendingBubble.stopParticle();
		clearBubbles();
		flipFlopBubbles.clear();
		colorPicker.resetTypeCount();
		goalsRemaining = 0;

		// Rows shifted by the shot scroll back, and the map takes its old height.
		numRowsToShift = cp.numRowsOffScreen - numRowsOffScreen;
		if (numRowsToShift != 0) {
			scrollCamera();
			numRowsToShift = 0;
		}
		map.addRows(cp.height - map.height);

		for (BubbleCheckPoint bcp : cp.bubbles) {
			Vertex t = bcp.target();
			Bubble b = addPassiveBubbleAtNode(t.x, t.y, bcp.type, bcp.flag, bcp.hasSpider, map.nodeAt(t.x, t.y));
			b.hasSnow = bcp.hasSnow;
			b.isLightBubble = bcp.isLight;
			b.isSwitchBubble = bcp.isSwitch;
			b.setContext(bcp.context);
		}
		updateOnScreen();

		setupStartingBubbles(cp.originalPendingType, cp.nextPendingBubbleType, CallCenter.getGameActivity().avatarZ);
		blowerBlockerCount = cp.blowerBlockerCount;
		babiesSaved = cp.numBabies;
		bubblesFired = cp.bubblesFired;
		swapPreventedCount = cp.swapPreventedCount;
		projectileInFlight = false;
		bubblesDiff = 0;
		setBubblesRemaining(cp.bubblesRemaining);
		if (bubblesRemaining < 2)
			nextPendingBubble = null;
		CallCenter.getGameActivity().guideLine.color = pendingBubble.rgbColor();
		CallCenter.getGameActivity().guideLine.refreshView();
		powerUpCount.data.clear();
		powerUpCount.data.putAll(cp.powerUpCount.data);

		BubbleScoreCalculator sc = scoreCalculator();
		sc.lastNumBubblesRemoved = cp.lastNumBubblesRemoved;
		sc.chainCount = cp.chainCount;
		sc.lastNumBubblesDropped = cp.lastNumBubblesDropped;
		sc.totalScore = cp.totalScore;
		sc.totalPoppedScore = cp.totalPoppedScore;
		sc.totalDroppedScore = cp.totalDroppedScore;
		NSNotificationCenter.defaultCenter().postNotification(BubbleScoreCalculator.BUBBLE_SCORE_CALCULATOR_UPDATED_NOTIFICATION, sc, null);
	}
}
