/*
 * Checks which touches fire a shot in each GuideLine control type, using a GameActivity subclass
 * whose two firing hooks only count their calls. One test sends a tap and a drag end in each mode
 * and compares the counts; the other calls the fire-button path with the guide line aimed in
 * different directions.
 */
package com.belratix.app.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.belratix.app.model.GuideLine;
import com.belratix.app.model.GuideLine.ControlType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The input modes of the settings: which touch fires in each GuideLine.ControlType.
 */
@RunWith(RobolectricTestRunner.class)
public class InputModeTest {

	/** A game that counts the shots its touches set off instead of throwing. */
	static class CountingGame extends GameActivity {
		int shots;

		@Override
		protected void launchProjectileFromTap() {
			shots++;
		}

		@Override
		protected void startAvatarThrow() {
			shots++;
		}
	}

	@Test
	public void touchesThatFireInEachMode() {
		CountingGame game = new CountingGame();
		// tapAndDrag sets controlType on this guide line, so it has to exist before the first
		// call.
		game.guideLine = new GuideLine();
		// {a tap, the end of a drag}
		assertArrayEquals(new int[] {1, 0}, tapAndDrag(game, ControlType.ControlTypeTouchOnce));
		assertArrayEquals(new int[] {1, 1}, tapAndDrag(game, ControlType.ControlTypeTouchAndRelease));
		// In press-button mode neither touch fires; shots go through launchProjectileFromButton,
		// which the next test covers.
		assertArrayEquals(new int[] {0, 0}, tapAndDrag(game, ControlType.ControlTypeTouchAndPressButton));
	}

	@Test
	public void fireButtonFiresOnlyWhenAimedUp() {
		CountingGame game = new CountingGame();
		game.guideLine = new GuideLine();
		game.guideLine.controlType = ControlType.ControlTypeTouchAndPressButton;
		game.guideLine.startPosition.set(0, 0, 0);

		// End equal to start gives no direction, and (1, 0, 2) points toward +z: neither press may
		// fire.
		game.guideLine.endPosition.set(0, 0, 0);
		game.launchProjectileFromButton();
		game.guideLine.endPosition.set(1, 0, 2);
		game.launchProjectileFromButton();
		assertEquals(0, game.shots);

		// Pointing toward -z from the start is the only case here that fires.
		game.guideLine.endPosition.set(1, 0, -2);
		game.launchProjectileFromButton();
		assertEquals(1, game.shots);
	}

	private static int[] tapAndDrag(CountingGame game, ControlType type) {
		game.guideLine.controlType = type;
		// Resetting before each touch makes each array entry count that touch alone.
		game.shots = 0;
		game.handleTouchUpEvent(null);
		int tap = game.shots;
		game.shots = 0;
		game.handleDragEndEvent(null);
		return new int[] {tap, game.shots};
	}
}
