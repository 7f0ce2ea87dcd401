/*
 * Tests TutorialManager by starting LevelTutorials built here and driving them with notifications
 * on the default NSNotificationCenter, then reading the newest TutorialDialogView in the
 * activity's content view. setUp fixes a 320 by 480 portrait screen and a fresh activity. It
 * enables tutorials with no wait between dialogs, and empties the progress list and the
 * change-event list, so each test starts with nothing recorded. shown() runs one game-state update
 * before looking, because dialogs appear through the game loop's timers.
 */
package com.belratix.app.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.LevelTutorial;
import com.belratix.app.model.TutorialStep;
import com.belratix.app.model.TutorialStep.TutorialActionType;
import com.belratix.app.model.UserData;
import com.belratix.app.views.TutorialDialogView;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.casual.models.ChangeEvent;
import com.belratix.casual.models.UserInfo;
import com.belratix.dolphin.drive.ScreenMetrics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The tutorial's rules: each step waits for its own action, and a level's tutorial is recorded
 * once, after both its pre-game and its level-start steps.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialManagerTest {

	private S8ActivityBase activity;
	private TutorialManager tm;
	/**
	 * Posting here is how these tests advance steps, and the tap, fire and bounce notifications
	 * all go through it.
	 */
	private final NSNotificationCenter center = NSNotificationCenter.defaultCenter();

	@Before
	public void setUp() {
		ScreenMetrics.setNativeDimensions(320, 480);
		ScreenMetrics.setOrientation(Configuration.ORIENTATION_PORTRAIT);
		activity = Robolectric.buildActivity(S8ActivityBase.class).setup().get();
		GameContext gc = GameContext.instance();
		gc.appConstants = new AppConstants();
		gc.appConstants.tutorialEnabled = true;
		// No wait between dialogs, so the next step's dialog is there after the single update that
		// shown() runs.
		gc.appConstants.tutorialInterdialogTime = 0;
		gc.userInfo = new UserInfo();
		gc.userInfo.userData = new UserData();
		gc.userInfo.userData.tutorialProgress = new ArrayList<Object>();
		// GameContext is a shared singleton whose events persist across tests. Clearing them lets
		// the count of FinishTutorialChangeEvent start at zero.
		gc.changeEvents.clear();
		tm = TutorialManager.instance();
	}

	/**
	 * Every step gets the same up arrow at (100, 200). context holds the action's extra value, for
	 * example 1 on the bank step, which a right bounce satisfies.
	 */
	private static TutorialStep step(String text, TutorialActionType action, boolean blockInput, Object... context) {
		TutorialStep s = new TutorialStep();
		s.text = text;
		s.actionType = action;
		s.blockInput = blockInput;
		s.arrowName = "tutorialArrowUp.png";
		s.arrowX = 100;
		s.arrowY = 200;
		s.context = new ArrayList<Object>(Arrays.asList(context));
		return s;
	}

	/** The tutorial dialog on screen, or null; runs the game loop's timers first. */
	private TutorialDialogView shown() {
		GameController.instance().updateGameState(0);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Scans from the last child back, so the dialog added most recently is the one returned.
		for (int i = content.getChildCount() - 1; i >= 0; i--) {
			View v = content.getChildAt(i);
			if (v instanceof TutorialDialogView) return (TutorialDialogView) v;
		}
		return null;
	}

	private String shownText() {
		TutorialDialogView d = shown();
		return d == null ? null : d.text.getText().toString();
	}

	private void tapAt(float x, float y) {
		// The tap position travels as a list of two floats, x then y.
		center.postNotification(TutorialManager.TUTORIAL_TAPPED_NOTIFICATION, new ArrayList<Float>(Arrays.asList(x, y)));
	}

	@Test
	public void eachStepAdvancesOnlyOnItsOwnAction() {
		LevelTutorial t = new LevelTutorial();
		t.name = "steps";
		t.levelStartSteps = Arrays.asList(
				step("swap", TutorialActionType.TutorialActionTypePressSwap, true),
				step("fire", TutorialActionType.TutorialActionTypeFire, false),
				step("bank right", TutorialActionType.TutorialActionTypeBank, false, 1),
				step("power-up", TutorialActionType.TutorialActionTypeChoosePowerUp, false),
				step("tap", TutorialActionType.TutorialActionTap, true),
				step("read", TutorialActionType.TutorialActionShowDialog, false, 60));
		tm.start(t, t.levelStartSteps);

		assertEquals("swap", shownText());
		// The swap step blocks input. A fire does not advance it, and only the swap press does.
		assertTrue(tm.blockInput);
		center.postNotification(TutorialManager.TUTORIAL_FIRED_NOTIFICATION, null);
		assertEquals("swap", shownText());
		center.postNotification(TutorialManager.TUTORIAL_PRESSED_SWAP_NOTIFICATION, null);
		assertEquals("fire", shownText());
		// The fire step does not block, so the flag clears when it shows.
		assertFalse(tm.blockInput);

		center.postNotification(TutorialManager.TUTORIAL_FIRED_NOTIFICATION, null);
		assertEquals("bank right", shownText());

		// The bank step with context 1 ignores a left bounce and advances on a right one.
		center.postNotification(TutorialManager.TUTORIAL_BOUNCE_NOTIFICATION, "left");
		assertEquals("bank right", shownText());
		center.postNotification(TutorialManager.TUTORIAL_BOUNCE_NOTIFICATION, "right");
		assertEquals("power-up", shownText());

		// The power-up step is advanced by the start-game notification.
		center.postNotification(TutorialManager.TUTORIAL_START_GAME_NOTIFICATION, null);
		assertEquals("tap", shownText());

		// A tap counts on the arrow only.
		RelativeLayout.LayoutParams arrow = (RelativeLayout.LayoutParams) shown().tutorialArrow.getLayoutParams();
		// Five pixels past the arrow's right edge, at its top: ignored.
		tapAt(arrow.leftMargin + arrow.width + 5, arrow.topMargin + 1);
		assertEquals("tap", shownText());
		// One pixel inside the arrow's top-left corner: accepted.
		tapAt(arrow.leftMargin + 1, arrow.topMargin + 1);
		assertEquals("read", shownText());

		// Other dialogs closing (a quest alert posts the same name) do not close this step.
		center.postNotification(TutorialManager.TUTORIAL_DIALOG_CLOSED_NOTIFICATION, null);
		// Neither a close with no dialog nor one naming a different TutorialDialogView closes the
		// step.
		center.postNotification(TutorialManager.TUTORIAL_DIALOG_CLOSED_NOTIFICATION, new TutorialDialogView(activity));
		assertEquals("read", shownText());
		// Only the shown dialog closing itself ends the last step, and with it the tutorial.
		shown().dialogClosed();
		assertNull(shownText());
		assertFalse(tm.inTutorial);
	}

	@Test
	public void aLevelTutorialIsRecordedOnceAfterBothStepLists() {
		LevelTutorial t = new LevelTutorial();
		t.name = "level2Tutorial";
		t.preGameSteps = Arrays.asList(step("pick", TutorialActionType.TutorialActionShowDialog, false, 60));
		t.levelStartSteps = Arrays.asList(step("fire", TutorialActionType.TutorialActionTypeFire, false));
		UserData userData = GameContext.instance().userInfo.userData;

		// Over the level-select dialog; Play dismisses it, which stops the tutorial.
		tm.start(t, t.preGameSteps);
		// Closing the only pre-game step and then stop() records nothing: progress waits for the
		// level-start steps as well.
		shown().dialogClosed();
		assertNull(shownText());
		tm.stop();
		assertTrue(userData.tutorialProgress.isEmpty());

		// When the level's start text ends.
		tm.start(t, t.levelStartSteps);
		assertEquals("fire", shownText());
		// Once the last level-start step is done, the name is added once and exactly one
		// FinishTutorialChangeEvent is queued.
		center.postNotification(TutorialManager.TUTORIAL_FIRED_NOTIFICATION, null);
		assertNull(shownText());
		assertEquals(Arrays.asList("level2Tutorial"), userData.tutorialProgress);
		assertEquals(1, GameContext.instance().changeEvents.size());
		ChangeEvent.FinishTutorialChangeEvent event = (ChangeEvent.FinishTutorialChangeEvent) GameContext.instance().changeEvents.get(0);
		assertEquals("level2Tutorial", event.tutorialName);

		// The next play shows nothing and records nothing more.
		tm.start(t, t.preGameSteps);
		tm.start(t, t.levelStartSteps);
		assertNull(shownText());
		assertEquals(1, userData.tutorialProgress.size());
		assertEquals(1, GameContext.instance().changeEvents.size());
	}
}
