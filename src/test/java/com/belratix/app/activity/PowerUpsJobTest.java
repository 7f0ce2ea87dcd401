package com.belratix.app.activity;

import static com.belratix.app.activity.LevelPlayer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.app.model.BubbleItem;
import com.belratix.app.model.GameContext;
import com.belratix.app.techdemo.models.Bubble;
import com.belratix.app.techdemo.models.LevelModel;
import com.belratix.app.views.BoostInfoDialogView;
import com.belratix.app.views.InGamePowerUpItemView;
import com.belratix.app.views.LevelSelectDialogView;
import com.belratix.app.views.OutOfGemDialogView;
import com.belratix.casual.models.UserInfo;
import com.belratix.host.AppHost;
import com.belratix.host.ShadowGLThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Job: power-ups in a level, boost info, and the low-bubbles offer; from the start through the
 * stand-ins. The stand-in's level 3 (3 shots) offers a bomb before the game (100 coins), and in
 * the game a rainbow (3 gems), a bomb (30 gems) and +5 shots (5 gems); its top row holds a red and
 * a blue at columns 0 and 1, a doom bubble at 5, a blue and a red at 8 and 9. The player starts
 * with 500 coins and 20 gems.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLThread.class, qualifiers = AppHost.DEVICE)
public class PowerUpsJobTest {

    @Test
    public void powerUpsBoughtBeforeAndInTheLevelActAndAreCharged() throws Exception {
        try (LevelPlayer player = LevelPlayer.start()) {
            UserInfo user = GameContext.instance().userInfo;
            LevelSelectDialogView select = player.openLevel(2);
            player.host.tap(select.findViewById(R.id.power_up1_view).findViewById(R.id.button));
            GameActivity game = player.play();
            LevelModel level = game.levelModel;
            assertEquals(400, user.getCash());
            int bomb = BubbleItem.BonusType.BonusTypeBomb.ordinal();
            int rainbow = BubbleItem.BonusType.BonusTypeRainbow.ordinal();

            // The pre-game bomb on its button: the next bubble becomes a bomb, which pops both
            // bubbles it lands by.
            assertEquals("x1", text(game, R.id.power_up_count1));
            player.host.tap(game.findViewById(R.id.power_up_button1));
            assertEquals(Bubble.BubbleType.BubbleTypeBomb, level.pendingBubble.type);
            player.shootAt(0.5f, 0);
            assertEquals("[Doom, Blue, Red, DeadWeight]", board(level));
            assertEquals(0, level.powerUpCount.countForKey(bomb));

            // The panel: boost info lists the level's items.
            player.host.tap(game.findViewById(R.id.in_game_power_show_button));
            player.host.tap(game.findViewById(R.id.boost_info_button));
            BoostInfoDialogView info = player.first(BoostInfoDialogView.class);
            assertNotNull("no boost info", info);
            ListView list = info.findViewById(R.id.boost_info_list);
            List<String> names = new ArrayList<String>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                names.add(text(row, R.id.boost_name_label));
            }
            assertEquals("[Rainbow, Bomb, +5 Bubbles]", names.toString());
            player.host.tap(info.findViewById(R.id.dismiss_button));

            // 30 gems for the bomb are more than the player has: the out-of-gems offer, no charge.
            List<InGamePowerUpItemView> items = player.shown(InGamePowerUpItemView.class);
            assertEquals(3, items.size());
            player.host.tap(items.get(1).findViewById(R.id.buy_button));
            assertNotNull(player.host.describe(), player.first(OutOfGemDialogView.class));
            assertEquals(20, user.favorAmount);
            player.back();

            // The rainbow for 3 gems, on the second button; the next bubble pops the red it
            // lands by.
            player.host.tap(items.get(0).findViewById(R.id.buy_button));
            assertEquals(17, user.favorAmount);
            player.host.tap(game.findViewById(R.id.hide_in_game_power_up_button));
            player.host.pump(500);
            assertEquals("x1", text(game, R.id.power_up_count2));
            player.host.tap(game.findViewById(R.id.power_up_button2));
            assertEquals(Bubble.BubbleType.BubbleTypeRainbow, level.pendingBubble.type);
            player.shootAt(9.5f, 0.91f);
            assertTrue(board(level), !board(level).contains("Red"));
            assertEquals(0, level.powerUpCount.countForKey(rainbow));

            // One shot left: the low-bubbles offer adds 5 for 5 gems.
            View offer = game.findViewById(R.id.low_bubbles_overlay_view);
            assertEquals(View.VISIBLE, offer.getVisibility());
            player.host.tap(game.findViewById(R.id.low_bubbles));
            assertEquals(6, level.bubblesRemaining());
            assertEquals(12, user.favorAmount);
            assertEquals("12", text(game, R.id.gem_label));
            assertEquals(400, user.getCash());
            assertTrue(player.host.pumpUntil(() -> player.sent("bi,2002") && player.sent("bi,2003")
                    && !player.sent("bi,2006"), 20000));
            assertNull(player.first(BoostInfoDialogView.class));
        }
    }

    /** The types of the static bubbles, without their "BubbleType" prefix. */
    private static String board(LevelModel level) {
        List<String> types = new ArrayList<String>();
        for (Bubble b : level.bubbles) {
            if (b.isStatic()) types.add(b.type.name().substring("BubbleType".length()));
        }
        return types.toString();
    }
}
