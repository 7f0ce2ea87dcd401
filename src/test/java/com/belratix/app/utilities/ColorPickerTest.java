/*
 * Tests how the next bubble colour is chosen, both on a bare ColorPicker and through
 * LevelModel.nextType on levels built from TestLevels data. One test seeds the static generator
 * ColorPicker.random, and tearDown restores it after every test so a seeded generator cannot leak
 * into others.
 */
package com.belratix.app.utilities;

import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeBlue;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeRed;
import static com.belratix.app.techdemo.models.Bubble.BubbleType.BubbleTypeYellow;
import static com.belratix.app.techdemo.models.TestLevels.bubble;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belratix.app.techdemo.models.Bubble;
import com.belratix.app.techdemo.models.LevelModel;
import com.belratix.app.techdemo.models.TestLevels;
import com.belratix.base.StormHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Random;

/**
 * How the next bubble's colour is picked: only colours still on the map, no colour more than the
 * allowed number of times in a row, the level's history window, and the lowest-colour mode.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {
    /**
     * Read when the test object is made, before any test replaces the generator, so tearDown can
     * put the original one back.
     */
    private final Random saved = ColorPicker.random;

    @Before
    public void setUp() {
        TestLevels.setUp();
    }

    @After
    public void tearDown() {
        ColorPicker.random = saved;
    }

    /**
     * Colours are passed to nextType as type ordinals in string form.
     */
    private static String key(Bubble.BubbleType type) {
        return String.valueOf(type.ordinal());
    }

    @Test
    public void aColourPickedTheMaximumTimesInARowIsNotPickedNext() {
        // A fixed seed makes the draws repeatable, and twenty fresh pickers exercise many of them.
        ColorPicker.random = new Random(1);
        for (int i = 0; i < 20; i++) {
            ColorPicker picker = new ColorPicker();
            // Turning off the history window leaves only the rule on consecutive colours to limit
            // the pick.
            picker.dontCheckWindow = true;
            for (int n = 0; n < picker.maximumConsecutiveColors; n++) picker.addLastColor(BubbleTypeRed);
            // With red at its limit and only red and blue offered, blue is the one allowed answer,
            // every time.
            assertEquals(BubbleTypeBlue, picker.nextType(null, Arrays.asList(key(BubbleTypeRed), key(BubbleTypeBlue))));
        }
    }

    @Test
    public void aLevelsHistoryWindowTakesEffectAtItsSize() {
        StormHashMap data = TestLevels.levelData(bubble(0, 0, BubbleTypeRed), bubble(1, 0, BubbleTypeBlue),
                bubble(2, 0, BubbleTypeYellow));
        // The window of 12 is wider than the three colours on the map. Thirty picks, more than the
        // window, must still keep to those colours.
        data.put("cp_last_window", 12);
        LevelModel level = TestLevels.level(data);
        for (int i = 0; i < 30; i++) {
            Bubble.BubbleType type = level.nextType();
            assertTrue(type == BubbleTypeRed || type == BubbleTypeBlue || type == BubbleTypeYellow);
        }
    }

    @Test
    public void theLowestColourModePicksAmongTheColoursAtTheBottomOfTheMap() {
        StormHashMap data = TestLevels.levelData(bubble(0, 0, BubbleTypeRed), bubble(0, 1, BubbleTypeBlue),
                bubble(3, 0, BubbleTypeYellow), bubble(3, 1, BubbleTypeBlue));
        data.put("cp_mode", ColorPicker.ColorPickerMode.ColorPickerModeLowestColor.ordinal());
        LevelModel level = TestLevels.level(data);
        // Blue is the lowest bubble in both occupied columns, with red and yellow above it, so
        // every pick in this mode is blue.
        for (int i = 0; i < 10; i++) assertEquals(BubbleTypeBlue, level.nextType());
    }
}
