/*
 * Tests the grid of bubble slots on an 11 by 13 map by putting static bubbles straight into its
 * nodes, then checking slot positions, neighbours, hits and snapping, same-colour groups, which
 * bubbles hang, and the lowest colours. Each test gets a fresh map from setUp, after
 * TestLevels.setUp has installed the game constants, so bubbles from one test never reach another.
 * Tests address slots by column and row, as level data does, through node().
 */
package com.belratix.app.techdemo.models.partition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belratix.app.techdemo.models.Bubble;
import com.belratix.app.techdemo.models.TestLevels;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The grid of bubble slots: where a slot is, which slots neighbour it (odd rows sit half a slot to
 * the right), where a shot snaps, which bubbles form a group and which still hang from the top.
 */
@RunWith(RobolectricTestRunner.class)
public class StaticBubbleMapTest {
    private StaticBubbleMap map;

    @Before
    public void setUp() {
        TestLevels.setUp();
        map = new StaticBubbleMap(11, 13);
    }

    /**
     * Converts column and row to the slot's world point and looks that point up, so the node
     * returned is the one the map itself would find there.
     */
    private StaticMapNode node(int x, int y) {
        CGPoint p = map.pointForGridSpace(x, y);
        return map.nodeAt(p.x, p.y);
    }

    /**
     * Places a static bubble at the node's own position and stores it in the node directly, with
     * no shot or snapping; a second put on the same slot replaces the bubble there.
     */
    private Bubble put(int x, int y, Bubble.BubbleType type) {
        StaticMapNode n = node(x, y);
        Bubble b = new Bubble(type, n.x, n.y, Vertex.make(), 0, Bubble.BubbleState.BubbleStatic, null);
        n.bubble = b;
        return b;
    }

    /**
     * Positions rounded to two decimals and gathered in a set, so neighbour lists compare without
     * float noise or order.
     */
    private static Set<String> places(List<StaticMapNode> nodes) {
        Set<String> s = new HashSet<String>();
        for (StaticMapNode n : nodes) s.add(String.format("%.2f,%.2f", n.x, n.y));
        return s;
    }

    @Test
    public void slotsAndTheirNeighboursOnEvenAndOddRows() {
        // Slots are one unit apart across and 0.91 down, with odd rows shifted half a slot, so
        // column 2 on row 1 sits at x 2 + 0.5 = 2.5.
        assertEquals(2.5f, map.pointForGridSpace(2, 1).x, 0);
        assertEquals(0.91f, map.pointForGridSpace(2, 1).y, 0);
        // A world point falls in the slot of its row, odd rows offset by half a slot.
        assertSame(node(1, 1), map.nodeAt(2.4f, 0.95f));
        // nodeAt goes by the slot's span, not the nearest centre: on row 1 the x 2.4 falls in
        // column 1, whose span runs from 1.5 to 2.5, though column 2's centre at 2.5 is nearer; on
        // row 2, with no offset, the same x falls in column 2.
        assertSame(node(2, 2), map.nodeAt(2.4f, 1.9f));

        // A top-row slot has only its two side neighbours and the two odd-row slots below, at 1.5
        // and 2.5.
        assertEquals(new HashSet<String>(Arrays.asList("1.00,0.00", "3.00,0.00", "1.50,0.91", "2.50,0.91")),
                places(map.neighborsForNode(node(2, 0))));
        // An odd-row slot touches both sides, columns 2 and 3 above, and columns 2 and 3 below,
        // since it sits half a slot right of both rows.
        assertEquals(new HashSet<String>(Arrays.asList("1.50,0.91", "3.50,0.91", "2.00,0.00", "3.00,0.00", "2.00,1.82", "3.00,1.82")),
                places(map.neighborsForNode(node(2, 1))));
        // A slot on the left edge of an even row keeps only three neighbours: one to its right and
        // one each in the rows above and below, at 0.5.
        assertEquals(new HashSet<String>(Arrays.asList("0.50,0.91", "1.00,1.82", "0.50,2.73")),
                places(map.neighborsForNode(node(0, 2))));
    }

    @Test
    public void aShotHitsWithinABubblesDiameterAndSnapsToTheNearestFreeSlot() {
        put(2, 0, Bubble.BubbleType.BubbleTypeRed);
        // With the red at x 2, a point 0.8 from its centre counts as a hit and one 0.9 away does
        // not, which brackets the 0.85 collision diameter that TestLevels sets.
        assertTrue(map.collidesWithBubblesAt(2.8f, 0));
        assertFalse(map.collidesWithBubblesAt(2.9f, 0));

        // The nearest free centre wins: (2.5, 0.91) is about 0.1 away. Once it is taken, (1.5,
        // 0.91) at about 0.90 beats (2, 1.82) at about 0.96.
        assertSame(node(2, 1), map.emptyNodeClosestTo(2.4f, 0.95f));
        put(2, 1, Bubble.BubbleType.BubbleTypeRed);
        assertSame(node(1, 1), map.emptyNodeClosestTo(2.4f, 0.95f));
    }

    @Test
    public void aGroupIsTheConnectedBubblesOfOneColourARainbowJoiningColours() {
        Bubble a = put(0, 0, Bubble.BubbleType.BubbleTypeRed);
        Bubble b = put(1, 0, Bubble.BubbleType.BubbleTypeRed);
        Bubble c = put(1, 1, Bubble.BubbleType.BubbleTypeRed);
        put(2, 0, Bubble.BubbleType.BubbleTypeBlue);
        Bubble d = put(3, 0, Bubble.BubbleType.BubbleTypeRed);
        // The blue at column 2 cuts the red at column 3 off from the group, though it is red too.
        assertEquals(new HashSet<Bubble>(Arrays.asList(a, b, c)), new HashSet<Bubble>(map.connectedBubblesOfSameType(node(0, 0))));

        // This put replaces the blue. The rainbow joins the group and carries it on to the red at
        // column 3.
        Bubble rainbow = put(2, 0, Bubble.BubbleType.BubbleTypeRainbow);
        assertEquals(new HashSet<Bubble>(Arrays.asList(a, b, c, rainbow, d)),
                new HashSet<Bubble>(map.connectedBubblesOfSameType(node(0, 0))));
    }

    @Test
    public void bubblesHangFromTheTopRowOrAStickyBubble() {
        Bubble top = put(0, 0, Bubble.BubbleType.BubbleTypeRed);
        Bubble hanging = put(0, 1, Bubble.BubbleType.BubbleTypeBlue);
        Bubble loose = put(5, 2, Bubble.BubbleType.BubbleTypeRed);
        Bubble sticky = put(6, 2, Bubble.BubbleType.BubbleTypeSticky);
        Bubble stuck = put(6, 3, Bubble.BubbleType.BubbleTypeBlue);

        // With no list, only bubbles linked through neighbours to row 0 count, whatever their
        // colour: the blue hangs from the red above it, while the three at columns 5 and 6 touch
        // nothing that reaches the top.
        map.findAttachedBubbles(null);
        assertTrue(top.attached);
        assertTrue(hanging.attached);
        assertFalse(loose.attached);
        assertFalse(stuck.attached);

        // Passing the sticky bubble as an anchor attaches everything linked to it, both the red
        // beside it and the blue below it.
        map.findAttachedBubbles(Arrays.asList(sticky));
        assertTrue(loose.attached);
        assertTrue(stuck.attached);
    }

    @Test
    public void theLowestColoursAreColourKeys() {
        // Red lies above blue, and yellow lies above a dead-weight bubble. Blue counts as lowest,
        // and yellow still does because dead weight is not a colour. Keys are type ordinals as
        // strings, like the group ids in level data.
        put(0, 0, Bubble.BubbleType.BubbleTypeRed);
        put(0, 1, Bubble.BubbleType.BubbleTypeBlue);
        put(4, 0, Bubble.BubbleType.BubbleTypeYellow);
        put(4, 1, Bubble.BubbleType.BubbleTypeDeadWeight);
        assertEquals(Arrays.asList(String.valueOf(Bubble.BubbleType.BubbleTypeBlue.ordinal()),
                String.valueOf(Bubble.BubbleType.BubbleTypeYellow.ordinal())), map.lowestColors());
    }
}
