/*
 * At level end, launches the player's unused bubbles as scoring active bubbles. start fires the
 * pending and next-pending bubbles, then a game-loop timer calls fireRemainingBubbles, which
 * launches up to three per tick from the stored next-pending position until the count reaches
 * zero. Launches are capped by maximumBubblesRemainingToLaunch, and the bubbles over that cap are
 * scored on the last launch. Each score is bubblesRemainingScore plus a tier multiplier chosen by
 * BubbleScoreCalculator.updateTier from the shot ordinal. calculateTotalScore sums the same scores
 * without launching anything.
 */
package com.belratix.app.utilities;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.BubbleScoreCalculator;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.ScoreTierMultiplier;
import com.belratix.app.techdemo.models.Bubble;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.List;
import java.util.Random;

public class RemainingBubblesLauncher {
	private static java.util.Random random = new Random();
	/**
	 * Tier list parsed from the app constants string; an empty list leaves currentTier null.
	 */
	private List<ScoreTierMultiplier> bubblesRemainingBonusTMArray;
	private ScoreTierMultiplier currentTier;
	/**
	 * Launches still owed; the launch made while this is 1 also scores the extras.
	 */
	public int remainingBubblesToShoot;
	private GameLoopTimerSelector remainingBubbleTimer;
	/**
	 * 1-based ordinal of the bubble being scored; it picks the tier.
	 */
	private int bubblesShot;
	/**
	 * Count of remaining bubbles above the launch cap; these are never launched, only scored.
	 */
	private int extraBubbles;
	/**
	 * Reused and overwritten for every launch.
	 */
	final Vertex dir = Vertex.make();
	public boolean started;
	/**
	 * Captured at the end of start; every timer launch starts from it.
	 */
	private Vertex storedNextPendingBubblePosition;

	public RemainingBubblesLauncher() {
		bubblesRemainingBonusTMArray = ScoreTierMultiplier
				.scoreTierMultipliersArrayWithString(GameContext.instance().appConstants.bubblesRemainingBonusTiersMultipliersString);
		if (bubblesRemainingBonusTMArray.size() > 0) {
			currentTier = bubblesRemainingBonusTMArray.get(0);
		}
	}

	/**
	 * Walks ordinals 1 to bubblesRemaining, updating the tier for each, e.g. 3 bubbles with base
	 * 10 and multiplier 2 total 36.
	 */
	public int calculateTotalScore() {
		GameActivity gvc = CallCenter.getGameActivity();

		ScoreTierMultiplier tier = null;
		if (bubblesRemainingBonusTMArray.size() > 0) {
			tier = bubblesRemainingBonusTMArray.get(0);
		}

		int totalScore = 0;
		for (int i = 0; i < gvc.levelModel.bubblesRemaining(); i++) {
			tier = BubbleScoreCalculator.updateTier(i + 1,
					bubblesRemainingBonusTMArray, tier);
			int newScore = GameContext.instance().appConstants.bubblesRemainingScore
					+ tier.tierMultiplier;
			totalScore += newScore; 
		}
		return totalScore;
	}

	/**
	 * Uses bubblesShot as already incremented by addRandomActiveBubble, so ordinals match
	 * calculateTotalScore.
	 */
	protected int bubbleScore() {
		int totalScore = 0;

		// the last launched bubble also scores all bubbles beyond the launch limit
		if (remainingBubblesToShoot == 1) {
			// With cap 10 and 13 remaining, extraBubbles is 3, so this last launch sums four
			// scores at ordinals 10 to 13.
			for (int i = 0; i < extraBubbles + 1; i++) {
				currentTier = BubbleScoreCalculator.updateTier(bubblesShot,
						bubblesRemainingBonusTMArray, currentTier);
				int newScore = GameContext.instance().appConstants.bubblesRemainingScore
						+ currentTier.tierMultiplier;
				totalScore += newScore;
				bubblesShot++;
			}
			return totalScore;
		}

		currentTier = BubbleScoreCalculator.updateTier(bubblesShot,
				bubblesRemainingBonusTMArray, currentTier);
		int newScore = GameContext.instance().appConstants.bubblesRemainingScore
				+ currentTier.tierMultiplier;
		totalScore += newScore; 

		return totalScore;
	}

	protected void addRandomActiveBubble(Vertex startPosition,
			Bubble.BubbleType startType) {

		// Incremented before scoring, so the first launch scores as ordinal 1.
		bubblesShot++;

		// x falls in 0 to 6.99 and y in about -21.04 to 0.
		dir.set(random.nextInt(700) / 100f, -random.nextInt(2400) / 114f, 0);
		int score = bubbleScore();

		// Without an activity or model the launch is skipped, but the score and tier have already
		// advanced.
		if ((CallCenter.getGameActivity() != null)
				&& (CallCenter.getGameActivity().levelModel != null)) {

			// The third argument is 18 times 0.8 to 1.1, giving one of 14.4, 16.2, 18.0 or 19.8.
			CallCenter.getGameActivity().levelModel.addActiveBubbleX(
					startPosition.x, startPosition.y,
					(float) (18.0 * (0.8 + random.nextInt(4) / 10f)),
					dir, startType, score);
		}
	}

	protected void fireRemainingBubbles() {
		Bubble.BubbleType typs[] = { Bubble.BubbleType.BubbleTypeRed, Bubble.BubbleType.BubbleTypeYellow,
				Bubble.BubbleType.BubbleTypeCyan, Bubble.BubbleType.BubbleTypePurple, Bubble.BubbleType.BubbleTypeGreen,
				Bubble.BubbleType.BubbleTypeBlue, Bubble.BubbleType.BubbleTypePink, Bubble.BubbleType.BubbleTypeOrange };
				

		// Zero launches left means the timer is removed by the name start registered it with.
		int toSend = Math.min(3, remainingBubblesToShoot);
		if (toSend == 0) {
			GameController.instance().removeGameLoopTimerSelector(
					"remainingBubbleTimer");
			remainingBubbleTimer = null;
		} else {
			for (int i = 0; i < toSend; i++) {

				addRandomActiveBubble(storedNextPendingBubblePosition,
						typs[random.nextInt(8)]);

				remainingBubblesToShoot--;

				// Decrement bubbles remaining and refresh the label
				CallCenter.getGameActivity().levelModel.setBubblesRemaining(CallCenter.getGameActivity().levelModel.bubblesRemaining() - 1);
				CallCenter.getGameActivity().updateBubblesRemainingLabel();
			}
		}
	}

	/**
	 * With cap 10 and 13 remaining, 10 will launch and 3 are extras. The two pending bubbles bring
	 * the count to 8, then ticks fire 3, 3 and 2, and the following tick removes the timer.
	 */
	public void start() {
		GameActivity gvc = CallCenter.getGameActivity();

		int maxBubblesRemaining = GameContext.instance().appConstants.maximumBubblesRemainingToLaunch;

		remainingBubblesToShoot = Math.min(maxBubblesRemaining,
				gvc.levelModel.bubblesRemaining());
		extraBubbles = Math.max(0, gvc.levelModel.bubblesRemaining()
				- maxBubblesRemaining);

		addRandomActiveBubble(gvc.levelModel.pendingBubble.position,
				gvc.levelModel.pendingBubble.type);
		remainingBubblesToShoot--;

		// for first shot we decrement next pending bubble too
		if (gvc.levelModel.nextPendingBubble != null) {
			addRandomActiveBubble(gvc.levelModel.nextPendingBubble.position,
					gvc.levelModel.nextPendingBubble.type);
			remainingBubblesToShoot--;
		}

		gvc.updateBubblesRemainingLabel();

		// The model count is reset to the launches still owed, which fireRemainingBubbles then
		// decrements.
		if (remainingBubblesToShoot > 0) {
			// Reset bubbles remaining count
			gvc.levelModel.setBubblesRemaining(remainingBubblesToShoot);

			remainingBubbleTimer = GameLoopTimerSelector.timerSelector(
					"remainingBubbleTimer", new Runnable() {
						@Override
						public void run() {
							fireRemainingBubbles();
						}
					}, 0, 0.2, true);
			GameController.instance().addGameLoopTimerSelector(
					remainingBubbleTimer, true);
		}
		
		// Stored after the timer is registered; the first tick reads it.
		if (gvc.levelModel != null && gvc.levelModel.nextPendingBubble != null) {
			storedNextPendingBubblePosition = gvc.levelModel.nextPendingBubble.position;
		}
		started = true;
	}

	/**
	 * Removes the timer by name, then drops the tier list and current tier.
	 */
	protected void dealloc() {
		GameController.instance().removeGameLoopTimerSelector(
				"remainingBubbleTimer");
		remainingBubbleTimer = null;

		if (bubblesRemainingBonusTMArray != null) {
			bubblesRemainingBonusTMArray.clear();
			bubblesRemainingBonusTMArray = null;
		}

		if(currentTier!=null){
			currentTier = null;
			}
	}
}
