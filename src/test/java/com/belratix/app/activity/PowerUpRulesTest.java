/*
 * Each test feeds hand-built BubbleItems to the test page's applyPowerUp and checks what each
 * bonus type sets on the page (added bubbles, guide line) or on the level model (flags,
 * multiplier, pending bubble). Before each test, setUp builds a fresh page and a two-bubble level
 * and attaches the level to the page, so every applyPowerUp acts on that level. Paint splash,
 * rainbow and bomb are applied twice to show that a second use undoes the first. The rewind case
 * needs a checkpoint taken before its shot.
 */
package com.belratix.app.activity;

import static com.belratix.app.techdemo.models.Bubble.BubbleFlag.BubbleFlagGoal;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeBlue;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeBomb;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeRainbow;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeRed;
import static com.belratix.app.techdemo.models.TestLevels.at;
import static com.belratix.app.techdemo.models.TestLevels.bubble;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belratix.app.model.BubbleItem;
import com.belratix.app.techdemo.models.Bubble;
import com.belratix.app.techdemo.models.LevelModel;
import com.belratix.app.techdemo.models.TestLevels;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What each power-up does when the page applies it (GameActivity.applyPowerUp); how a rainbow or
 * a bomb then acts when it lands is in LevelRulesTest and PowerUpsJobTest.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerUpRulesTest {
    private TestLevels.Page page;
    private LevelModel level;

    @Before
    public void setUp() {
        page = TestLevels.setUp();
        // One red at column 2 and a blue goal at column 8 of row 0.
        level = TestLevels.level(bubble(2, 0, BubbleTypeRed), bubble(8, 0, BubbleTypeBlue, BubbleFlagGoal));
        // Without this link, applyPowerUp would have no level to set flags or the pending bubble
        // on.
        page.levelModel = level;
    }

    /**
     * Sets only the bonus type and amount; every other BubbleItem field keeps its default.
     */
    private static BubbleItem item(BubbleItem.BonusType type, float amount) {
        BubbleItem item = new BubbleItem();
        item.bonusType = type;
        item.bonusAmount = amount;
        return item;
    }

    @Test
    public void eachPowerUpSetsWhatItNames() {
        // The amount becomes the count: 5 gives bubblesAdded 5.
        page.applyPowerUp(item(BubbleItem.BonusType.BonusTypeExtraBubbles, 5));
        assertEquals(5, page.bubblesAdded);
        page.applyPowerUp(item(BubbleItem.BonusType.BonusTypeExtendedGuideline, 1));
        assertTrue(page.guideLine.enhanced);
        page.applyPowerUp(item(BubbleItem.BonusType.BonusTypeExtraScoreMultiplier, 1.5f));
        assertEquals(1.5f, level.scoreCalculator().finalScoreMultiplier, 0);
        page.applyPowerUp(item(BubbleItem.BonusType.BonusTypeAntiVenom, 1));
        assertTrue(level.hasAntiVenom);
        // Anti-venom alone leaves the halo off.
        assertFalse(level.hasGuardianHalo);
        page.applyPowerUp(item(BubbleItem.BonusType.BonusTypeGuardianHalo, 1));
        assertTrue(level.hasGuardianHalo);
        // The halo also sets invincible babies.
        assertTrue(level.hasInvincibleBabies);

        // Paint splash marks a plain bubble, and a second use takes the mark off.
        page.applyPowerUp(item(BubbleItem.BonusType.BonusTypePaintSplash, 1));
        assertEquals(Bubble.BubbleFlag.BubbleFlagPaintSplash, level.pendingBubble.flag);
        page.applyPowerUp(item(BubbleItem.BonusType.BonusTypePaintSplash, 1));
        assertEquals(Bubble.BubbleFlag.BubbleFlagNone, level.pendingBubble.flag);
    }

    @Test
    public void aRainbowOrBombTurnsThePendingBubbleWithTheGuideLineAndASecondUseTurnsItBack() {
        // A known starting type, so that turning the bubble back can be checked against red.
        level.setInitialPendingBubbleType(BubbleTypeRed);
        page.applyPowerUp(item(BubbleItem.BonusType.BonusTypeRainbow, 1));
        assertEquals(BubbleTypeRainbow, level.pendingBubble.type);
        assertEquals(255, page.guideLine.color.b); // white, where red has 37
        page.applyPowerUp(item(BubbleItem.BonusType.BonusTypeBomb, 1));
        assertEquals(BubbleTypeBomb, level.pendingBubble.type);
        assertEquals(0, page.guideLine.color.r); // black
        // A second bomb undoes the first, and the type returns to red, not to the rainbow.
        page.applyPowerUp(item(BubbleItem.BonusType.BonusTypeBomb, 1));
        assertEquals(BubbleTypeRed, level.pendingBubble.type);
        assertEquals(245, page.guideLine.color.r);
    }

    @Test
    public void aRewindTakesBackTheLastShot() {
        // The checkpoint comes before the shot, so the rewind can return to it.
        level.createCheckPoint();
        level.setBubblesRemaining(19);
        TestLevels.shootUpInto(level, 2, 1, BubbleTypeBlue);
        page.applyPowerUp(item(BubbleItem.BonusType.BonusTypeRewind, 1));
        assertNull(at(level, 2, 1));
        // One more than the 19 set before the shot.
        assertEquals(20, level.bubblesRemaining());
    }
}
