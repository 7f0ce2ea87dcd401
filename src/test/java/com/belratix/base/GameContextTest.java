/*
 * Checks StormHashMap's typed getters on parsed JSON, then parses a typed server result and merges
 * it into the GameContext singleton. The parser turns each JSON object with a "type" key into that
 * model class, so islands, levels, users and progress come back as objects whose fields can be
 * read directly. The last checks show that every context accessor, including the config entry
 * "GameContext", returns the one instance that received the merge.
 */
package com.belratix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belratix.app.model.GameContext;
import com.belratix.app.model.IslandData;
import com.belratix.app.model.IslandProgress;
import com.belratix.app.model.LevelDescriptor;
import com.belratix.casual.models.GameContextBase;
import com.belratix.casual.models.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The data every job reads: StormHashMap's getters, the parser turning typed server JSON into the
 * model classes, and the merge of a result into the one shared game context.
 */
@RunWith(RobolectricTestRunner.class)
public class GameContextTest {

    @Test
    public void gettersReadMissingAndMistypedValues() throws Exception {
        StormHashMap map = new ModelObjectManager().parseHashMap(new JSONObject(
                "{\"n\":\"12\",\"f\":2.5,\"l\":5000000000,\"t\":\"true\",\"one\":1,\"no\":0,\"s\":7,\"d\":{},\"a\":[1]}"));
        // Text that looks like a number is read as one: "12" gives 12.
        assertEquals(12, map.getInt("n").intValue());
        // getInt on 2.5 truncates to 2, and a missing key gives 0, not null.
        assertEquals(2, map.getInt("f").intValue());
        assertEquals(0, map.getInt("missing").intValue());
        assertEquals(2.5f, map.getFloat("f"), 0f);
        // getFloat also reads number-looking text, so "12" gives 12.0, and a missing key gives 0.
        assertEquals(12f, map.getFloat("n"), 0f);
        assertEquals(0f, map.getFloat("missing"), 0f);
        // getString gives the text of a number: 7 becomes "7", and a missing key gives "".
        assertEquals("7", map.getString("s"));
        assertEquals("", map.getString("missing"));
        // 5000000000 is beyond int range, yet getString returns it whole rather than truncated.
        assertEquals("5000000000", map.getString("l"));
        // getBoolean accepts the text "true" and the number 1; 0 and a missing key give false.
        assertTrue(map.getBoolean("t"));
        assertTrue(map.getBoolean("one"));
        assertFalse(map.getBoolean("no"));
        assertFalse(map.getBoolean("missing"));
        assertEquals(1, map.getArray("a").size());
        // A mismatched type gives null for getArray on an object and for getDictionary on an
        // array; an empty object gives an empty dictionary.
        assertNull(map.getArray("d"));
        assertTrue(map.getDictionary("d").isEmpty());
        assertNull(map.getDictionary("a"));
    }

    @Test
    public void typedResultBecomesModelsAndMergesIntoTheSharedContext() throws Exception {
        // unknownKey matches no field and the merge still succeeds; the text values "2" for
        // energyCost and "500" for cash are expected to come out as the numbers 2 and 500.
        StormHashMap result = new ModelObjectManager().parseHashMap(new JSONObject(
                "{\"contentCdnVersion\":\"1020\",\"unknownKey\":3,"
                + "\"islands\":{\"island1\":{\"type\":\"IslandData\",\"islandNumber\":1,\"childIds\":[2],"
                + "\"levels\":[{\"type\":\"LevelDescriptor\",\"name\":\"1\",\"energyCost\":\"2\","
                + "\"levelJSON\":{\"height\":13,\"target_scores\":[10,20,30]}}]}},"
                + "\"userInfo\":{\"type\":\"UserInfo\",\"id\":7,\"cash\":\"500\",\"serverTime\":1000,"
                + "\"userData\":{\"type\":\"UserData\",\"energy\":4,"
                + "\"islandProgress\":{\"island1\":{\"type\":\"IslandProgress\",\"maxLevelCompleted\":0,\"isUnlocked\":true}}}}}"));

        GameContext context = GameContext.instance();
        context.mergeChanges(result);

        IslandData island = (IslandData) context.islands.get("island1");
        assertEquals(1, island.islandNumber);
        assertEquals(Integer.valueOf(2), island.childIds.get(0));
        LevelDescriptor level = island.levels.get(0);
        assertEquals(2, level.energyCost);
        // levelJSON stays a StormHashMap, so its nested arrays are read through getArray: the
        // third target score is 30.
        assertEquals(30, ((Number) level.levelJSON.getArray("target_scores").get(2)).intValue());

        UserInfo user = context.userInfo;
        assertEquals(7, user.id);
        assertEquals(500, user.getCash());
        assertEquals(4, user.userData.energy);
        assertTrue(((IslandProgress) user.userData.islandProgress.get("island1")).isUnlocked);
        // A number-looking text is parsed to a number and read back into the String field.
        assertEquals("1020", context.contentCdnVersion);

        // All the static accessors must give the same object, so code holding any of them sees the
        // merged data.
        assertSame(context, GameContext.instance());
        assertSame(context, RootGameContext.instance());
        assertSame(context, GameContextBase.instance());
        assertSame(context, GameContextBase.instance());
        assertSame(context, ConfigManager.instance().getValue("GameContext"));
    }
}
