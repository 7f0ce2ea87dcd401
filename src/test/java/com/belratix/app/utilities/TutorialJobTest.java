package com.belratix.app.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.HomeActivity;
import com.belratix.app.activity.LevelPlayer;
import com.belratix.app.model.GameContext;
import com.belratix.app.views.GamePauseDialogView;
import com.belratix.app.views.LevelSelectDialogView;
import com.belratix.app.views.TutorialDialogView;
import com.belratix.base.view.DialogView;
import com.belratix.host.AppHost;
import com.belratix.host.ShadowGLThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The tutorial of the stand-in's level 2, from the start: its pre-game steps over the level-select
 * dialog, its level-start steps in the level, each advanced by its action; then it is recorded and
 * does not show on the next play.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLThread.class, qualifiers = AppHost.DEVICE)
public class TutorialJobTest {

	private LevelPlayer player;
	private AppHost host;

	@Test
	public void level2TutorialRunsThroughItsStepsOnceAndIsRecorded() throws Exception {
		try (LevelPlayer player = LevelPlayer.start()) {
			this.player = player;
			host = player.host;
			LevelSelectDialogView levelSelect = player.openLevel(1);

			// Over the level-select dialog: the boost info gives way to the tutorial's pick.
			expectStep("Boosts help you win. Pick one before you play.", R.drawable.tutorial_arrow_down);
			assertEquals(View.INVISIBLE, levelSelect.findViewById(R.id.boost_info_button).getVisibility());
			expectStep("Tap the bomb to take it into the level.", R.drawable.tutorial_arrow_down);
			host.tap(levelSelect.findViewById(R.id.play_button));
			assertTrue(host.current() instanceof HomeActivity);
			host.tap(levelSelect.findViewById(R.id.power_up1_view).findViewById(R.id.button));
			host.tap(levelSelect.findViewById(R.id.play_button));
			assertTrue(host.pumpUntil(() -> host.current() instanceof GameActivity, 20000));
			GameActivity ga = (GameActivity) host.current();

			// When the start text ends; the swap step blocks firing.
			expectStep("Tap the swap button to change your bubble.", R.drawable.tutorial_arrow_down);
			host.tap(ga.glview, 360, 300);
			assertEquals(0, ga.levelModel.bubblesFired);
			host.tap(ga.findViewById(R.id.swap_helper_button));
			expectStep("Tap above to shoot your bubble.", R.drawable.tutorial_arrow_up);
			host.tap(ga.glview, 360, 300);
			expectStep("Shoot at the left wall to bank your bubble.", R.drawable.tutorial_arrow_left);
			host.tap(ga.glview, 5, 950);
			TutorialDialogView tap = expectStep("Tap the arrow.", R.drawable.tutorial_arrow_up);
			int[] arrow = new int[2];
			tap.tutorialArrow.getLocationInWindow(arrow);
			host.tap(ga.glview, arrow[0] + 10, arrow[1] + 10);
			expectStep("Free all the babies to win!", R.drawable.tutorial_arrow_up);
			// The last step closes by its timer and the tutorial is recorded.
			assertTrue(host.pumpUntil(() -> !TutorialManager.instance().inTutorial, 10000));
			assertNull(shownStep());
			assertEquals(Arrays.asList("level2Tutorial"), GameContext.instance().userInfo.userData.tutorialProgress);
			assertTrue(host.pumpUntil(() -> player.sent("ftce,level2Tutorial"), 20000));

			// Back to the map and level 2 again: no tutorial.
			host.tap(ga.findViewById(R.id.pause_button));
			host.tap(player.first(GamePauseDialogView.class).findViewById(R.id.main_menu_button));
			host.tap(player.top(DialogView.class).findViewById(R.id.main_button));
			assertTrue(host.pumpUntil(() -> host.current() instanceof HomeActivity, 20000));
			assertSame(levelSelect, player.openLevel(1));
			host.pump(1000);
			assertNull(shownStep());
			assertEquals(View.VISIBLE, levelSelect.findViewById(R.id.boost_info_button).getVisibility());
		}
	}

	/** Waits for the step with this text and checks that its arrow shows the named drawable. */
	private TutorialDialogView expectStep(String text, int arrowDrawable) {
		assertTrue("step: " + text, host.pumpUntil(() -> shownStep() != null && text.equals(shownStep().text.getText().toString()), 10000));
		TutorialDialogView d = shownStep();
		assertTrue(d.tutorialArrow.isShown());
		assertEquals(arrowDrawable, shadowOf(d.tutorialArrow.getDrawable()).getCreatedFromResId());
		return d;
	}

	private TutorialDialogView shownStep() {
		return player.top(TutorialDialogView.class);
	}
}
