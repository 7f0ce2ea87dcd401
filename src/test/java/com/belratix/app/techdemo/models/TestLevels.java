package com.belratix.app.techdemo.models;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.BackgroundLayer;
import com.belratix.app.model.GuideLine;
import com.belratix.app.model.LauncherAvatar;
import com.belratix.app.model.LevelDescriptor;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.geometry.Vertex;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper for the rules of play at model level: the game constants the rules read, levels
 * built from the same level data the server sends, and a game page without the game's set-up, so
 * that the model's calls into the page change nothing on screen.
 */
public final class TestLevels {
    private TestLevels() {
    }

    /**
     * A game page created without the game's set-up (no views, no level started): the model's calls
     * into it record, or do nothing.
     */
    public static class Page extends GameActivity {
        public int bubblesAdded;
        public int landings;

        @Override public void onCreate() { }

        @Override public void bubbleLanded(boolean allow) { landings++; }
        @Override public void updateBubblesRemainingLabel() { }
        @Override public void playBubbleLandedSoundForBubblesRemoved(int removed, int dropped) { }
        @Override public void showPoisonParticleOnAssistant() { }
        @Override public void showParticleOnAssistant(String type, String particleType) { }
        @Override public void addBubbles(int bubblesToAdd) { bubblesAdded += bubblesToAdd; }
    }

    /**
     * Sets the game constants (scores as in the stand-in's data: 10 per pop, 20 per drop, 100 per
     * goal, tiers "5|0|10|10|100|20" for pops and drops, chains from 2 with "3|0|6|50|100|100"),
     * the failure texts, and creates and registers a {@link Page}, which it returns.
     */
    public static Page setUp() {
        return setUp(Page.class);
    }

    /** As {@link #setUp()}, with a page of the given class. */
    public static <P extends Page> P setUp(Class<P> pageClass) {
        GameContext gc = GameContext.instance();
        AppConstants c = new AppConstants();
        c.maximumGameHeight = 20;
        c.minimumRowClearance = 2;
        c.maximumBabiesOnScreen = 3;
        c.bubbleCollisionDiameter = 0.85f;
        c.bubbleProjectileSpeed = 25;
        c.chainMissPenalty = 1;
        c.poisonCount = 3;
        c.plusCount = 5;
        c.inkCount = 3;
        c.bubblesRemovedScoreMultiplier = 10;
        c.bubblesDroppedScoreMultiplier = 20;
        c.bubblesGoalScoreMultiplier = 100;
        c.bubblesRemovedBonusMinCount = 4;
        c.bubblesDroppedBonusMinCount = 3;
        c.bubblesChainBonusMinCount = 2;
        c.bubblesRemovedBonusTiersMultipliersString = "5|0|10|10|100|20";
        c.bubblesDroppedBonusTiersMultipliersString = "5|0|10|10|100|20";
        c.bubblesChainBonusTiersMultipliersString = "3|0|6|50|100|100";
        c.bubblesChainDroppedBonusTiersMultipliersString = "3|0|6|10|100|20";
        c.bubblesRemainingBonusTiersMultipliersString = "5|0|10|10|100|20";
        c.soundEffectNames = new StormHashMap();
        c.bubblePopSoundThresholds = new StormHashMap();
        c.typeParticleMapping = new StormHashMap();
        gc.appConstants = c;
        gc.appStrings = new StormHashMap();
        gc.appStrings.put("FAILURE:HIT_DOOM", "You hit a doom bubble.");
        gc.appStrings.put("FAILURE:NO_BUBBLES", "You ran out of bubbles.");
        P page = Robolectric.buildActivity(pageClass).create().get();
        page.guideLine = new GuideLine();
        page.avatar = new LauncherAvatar();
        page.avatar.setGroundLayers(new ArrayList<BackgroundLayer>());
        CallCenter.registerGameActivity(page);
        try {
            // Freed babies find the page as the started page does (GameActivity.instance()).
            Field instance = GameActivity.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, page);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return page;
    }

    /** One bubble of the level data: column, row, type ordinal (used as group id), flag ordinal. */
    public static StormHashMap bubble(int x, int y, Bubble.BubbleType type, Bubble.BubbleFlag flag) {
        StormHashMap b = new StormHashMap();
        b.put("x", x);
        b.put("y", y);
        b.put("group_id", type.ordinal());
        b.put("flag", flag.ordinal());
        return b;
    }

    public static StormHashMap bubble(int x, int y, Bubble.BubbleType type) {
        return bubble(x, y, type, Bubble.BubbleFlag.BubbleFlagNone);
    }

    /** Level data as the server sends it: 20 shots, targets 100, 300, 1000, the colour picker free. */
    public static StormHashMap levelData(StormHashMap... bubbles) {
        StormHashMap data = new StormHashMap();
        data.put("height", 13);
        data.put("bubble_count", 20);
        data.put("target_scores", new ArrayList<Object>(Arrays.asList(100, 300, 1000)));
        data.put("start_bubble", 0);
        data.put("cp_mode", 0);
        data.put("cp_dont_check_consec", false);
        data.put("cp_dont_check_window", false);
        data.put("bubbles", new ArrayList<Object>(Arrays.asList((Object[]) bubbles)));
        return data;
    }

    /** The level built from the data, with a descriptor named "1". */
    public static LevelModel level(StormHashMap data) {
        LevelDescriptor descriptor = new LevelDescriptor();
        descriptor.name = "1";
        descriptor.levelJSON = data;
        return new LevelModel(data, 1, 0, descriptor);
    }

    public static LevelModel level(StormHashMap... bubbles) {
        return level(levelData(bubbles));
    }

    /** The static bubble in the slot at (column, row), or null. */
    public static Bubble at(LevelModel level, int x, int y) {
        com.belratix.dolphin.drive.geometry.CGPoint p = level.map.pointForGridSpace(x, y);
        return level.map.bubbleAt(p.x, p.y);
    }

    /**
     * Shoots a bubble of the type from just below the slot at (column, row) straight up, and runs
     * the level's simulation until it has landed and every pop and fall has ended.
     */
    public static Bubble shootUpInto(LevelModel level, int x, int y, Bubble.BubbleType type) {
        com.belratix.dolphin.drive.geometry.CGPoint p = level.map.pointForGridSpace(x, y);
        level.addProjectileX(p.x, p.y + 1.5f, 25, Vertex.make(0, -1, 0), type);
        Bubble shot = level.bubbles.get(level.bubbles.size() - 1);
        runUntilSettled(level);
        return shot;
    }

    /** Runs the simulation in 0.05 steps until nothing moves (at most 20 seconds of play). */
    public static void runUntilSettled(LevelModel level) {
        for (int i = 0; i < 400; i++) {
            level.simulate(0.05);
            boolean moving = false;
            for (Bubble b : level.bubbles) {
                if (b.state != Bubble.BubbleState.BubbleStatic) moving = true;
            }
            if (!moving && i > 0) return;
        }
    }

    public static List<Bubble> ofType(LevelModel level, Bubble.BubbleType type) {
        List<Bubble> found = new ArrayList<Bubble>();
        for (Bubble b : level.bubbles) {
            if (b.type == type && b.isStatic()) found.add(b);
        }
        return found;
    }
}
