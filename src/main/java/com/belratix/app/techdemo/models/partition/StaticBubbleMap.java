/*
 * Keeps bubbles on a staggered grid of nodes, stored row by row in one flat array at index x +
 * width * y. Odd rows sit half a unit to the right, and rows are ROW_PROPORTION apart. Callers
 * convert between world positions and cells with gridSpaceForXY and pointForGridSpace, then query
 * occupancy, collisions and the nearest free cell, or run flood fills over the six-neighbour
 * layout. The fills share per-node searched flags and the bubbles' attached flags; these stay set
 * between calls, so each public flood fill resets them through clearMapSearch before it starts.
 * Only the first height rows are live, while the array holds heightOfArray rows, and addRows grows
 * the array when the live height passes that.
 */
package com.belratix.app.techdemo.models.partition;

import com.belratix.app.AppOffset;
import com.belratix.app.model.GameContext;
import com.belratix.app.techdemo.models.Bubble;
import com.belratix.base.util.StormUtil;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.List;

public class StaticBubbleMap
{
    /**
     * Chooses what a flood fill does: SearchBubbleType collects bubbles of a matching type, while
     * SearchBubbleAttached marks every reached bubble attached without regard to type.
     */
    public enum NodeSearchType
    {
        SearchBubbleType,
        SearchBubbleAttached,
    };
    
    private int width;
    /**
     * Live row count; bounds checks and whole-map scans use this rather than the array's row
     * count.
     */
    public int height;
    /**
     * Rows allocated in nodes; addRows raises it to height when height outgrows it.
     */
    private int heightOfArray;
    /**
     * Row-major: column x of row y is at x + width * y, so width must stay fixed once the array is
     * built.
     */
    private StaticMapNode[] nodes;
    
    public StaticBubbleMap(int width, int height)
    {
        this.width = width;
        this.height = height;
        
        // allocate enough coordinate pairs for the maximum amount of height
        // that we'll need
        heightOfArray = GameContext.instance().appConstants.maximumGameHeight;
        
        // allocate the node array for use in the table
        int count = width * heightOfArray;
        nodes = new StaticMapNode[count];
        
        // create and position nodes
        if (count != 0)
        {
            // Every allocated row gets a node at its cell centre, including rows past height, so
            // addRows can expose them without allocating.
            for (int x = 0; x < width; x++)
            {
                for (int y = 0; y < heightOfArray; y++)
                {
                    CGPoint point = pointForGridSpace(x, y);
                    StaticMapNode node = new StaticMapNode();
                    node.x = point.x;
                    node.y = point.y;
                    
                    nodes[x + width * y] = node;
                }
            }
        }
    }
    
    public void clear()
    {
        // Empties only the live rows; node positions and the searched and chained flags are left
        // as they are.
        for (int i = 0; i < width * height; i++)
        {
            nodes[i].bubble = null;
        }
    }
    
    /**
     * Maps the point to its cell and returns that node, or null when the cell falls outside the
     * live width × height area.
     */
    public StaticMapNode nodeAt(float x, float y)
    {
        StaticMapNode desiredNode = null;
        CGPoint pos = gridSpaceForXY(x, y);
        
        if (pos.x < 0 || pos.y < 0 || 
                pos.x >= width || pos.y >= height)
        {
            return null;
        }
        else
        {
            int index = (int)(pos.x + pos.y * width);
            
            desiredNode = nodes[index];
        }
        
        return desiredNode;
    }
    
    public Bubble bubbleAt(float x, float y)
    {
        StaticMapNode node = nodeAt(x, y);
        
        return (node != null ? node.bubble : null);
    }
    
    /**
     * Scans every live node and keeps those whose centre lies within radius, boundary included;
     * squared distances avoid a square root. The local list shadows the nodes field, hence
     * this.nodes.
     */
    public List<StaticMapNode> nodesWithin(float x, float y, float radius)
    {
        List<StaticMapNode> nodes = new ArrayList<StaticMapNode>();
        
        for (int i = 0; i < width * height; i++)
        {
            if ((x - this.nodes[i].x) * (x - this.nodes[i].x) + 
                    (y - this.nodes[i].y) * (y - this.nodes[i].y) <=
                    (radius * radius))
            {
                nodes.add(this.nodes[i]);
            }
        }
        
        return nodes;
    }
    
    /**
     * Clears the node holding bubble: first the cell at its target, and if that node holds
     * something else, every live node that refers to it.
     */
    public void removeBubble(Bubble bubble)
    {
        int count = 0;
        
        // find the node at the given bubble's target
        StaticMapNode node = nodeAt(bubble.target.x, bubble.target.y);
        
        // if we failed at this, do a linear search
        if (node == null || node.bubble != bubble)
        {
            for (int i = 0; i < width * height; i++)
            {
                if (nodes[i].bubble == bubble)
                {
                    nodes[i].bubble = null;
                    count++;
                }
            }
            
            // Reached after every linear scan, whether or not a reference was cleared.
            StormUtil.S8Assert(false, "[StaticBubbleMap removeBubble] failed: bubble not found!");
            
            // we've cleared all applicable references
            return;
        }
        
        node.bubble = null;
    }
    
    /**
     * True when any occupied live node's centre is within bubbleCollisionDiameter of (x, y),
     * boundary included; squared distances are compared, and empty nodes are ignored.
     */
    public boolean collidesWithBubblesAt(float x, float y)
    {
        float d = GameContext.instance().appConstants.bubbleCollisionDiameter;
        
        for (int i = 0; i < width * height; i++)
        {
            StaticMapNode n = nodes[i];
            
            // check against existing bubbles
            if (n.bubble != null && (x - n.x) * (x - n.x) + (y - n.y) * 
                    (y - n.y) <= d * d)
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Tries radii 2, 4, 8 and 16 in turn and returns the nearest empty node within the first
     * radius that has one; each pass is a full map scan through nodesWithin. Because the
     * comparison is strict, ties keep the earlier node in row-major order. Returns null when no
     * empty node lies within 16 units.
     */
    public StaticMapNode emptyNodeClosestTo(float x, float y)
    {
        // starting at a close distance, increase until we find a node
        for (int i = 2; i <= 16; i *= 2)
        {
            List<StaticMapNode> nodes = nodesWithin(x, y, i);
            StaticMapNode closestNode = null;
            
            float distance;
            float closestDistance = Float.MAX_VALUE;
            
            for (int j = 0; j < nodes.size(); j++)
            {
                StaticMapNode node = (StaticMapNode)nodes.get(j);
            
                distance = (float)Math.sqrt((node.x - x) * (node.x - x) + 
                        (node.y - y) * (node.y - y));
                if (node.bubble == null && distance < closestDistance)
                {
                    closestDistance = distance;
                    closestNode = node;
                }
            }
            
            if (closestNode != null)
            {
                return closestNode;
            }
        }
        
        StormUtil.S8Assert(false, "[StaticBubbleMap nodeClosesetToX] failed!");
        
        return null;
    }
    
    // odd rows are shifted half a unit to the right
    protected boolean isOffsetForY(int y)
    {
        // Java's % keeps the sign, so a negative row such as -1 counts as not offset; chainNodes
        // reaches -1 as it moves past the top row.
        return (y % 2 == 1);
    }
    
    /**
     * Inverse of pointForGridSpace for cell centres. The row comes from rounding y / cbh, so a
     * point belongs to the nearest row; the column is truncated after removing an odd row's
     * half-unit shift. The cast truncates toward zero, so x in [0, 0.5) on an odd row still gives
     * column 0. Example: pointForGridSpace(2, 1) = (2.5, cbh), and (2.5, cbh) maps back to row 1,
     * column (int)2.0 = 2.
     */
    private CGPoint gridSpaceForXY(float x, float y)
    {
        // vertical spacing between rows
        final float cbh = AppOffset.ROW_PROPORTION;
        
        int gridY = Math.round(y / cbh);
        
        int gridX;
        
        if (isOffsetForY(gridY))
        {
            gridX = (int)(x - 0.5f);
        }
        else
        {
            gridX = (int)x;
        }
        
        return new CGPoint(gridX, gridY);
    }
    
    /**
     * Returns the centre of cell (x, y) without any bounds check, which lets it also place rows
     * that are being added.
     */
    public CGPoint pointForGridSpace(int x, int y)
    {
        // vertical spacing between rows
        final float cbh = AppOffset.ROW_PROPORTION;
        
        if (isOffsetForY(y))
        {
            return new CGPoint(x + 0.5f, y * cbh);
        }
        else
        {
            return new CGPoint(x, y * cbh);
        }
    }
    
    /**
     * Resets searched on every live node. In SearchBubbleAttached mode it also sets each live
     * bubble's attached to false, so any bubble the next fill does not reach reads as not
     * attached.
     */
    protected void clearMapSearch(NodeSearchType searchType)
    {
        // clear all searches
        for (int i = 0; i < width * height; i++)
        {
            nodes[i].searched = false;
            
            if (searchType == NodeSearchType.SearchBubbleAttached)
            {
                if (nodes[i].bubble != null)
                    nodes[i].bubble.attached = false;
            }
        }
    }

    /**
     * Offsets to the two cells in the row below: (0,1) and (-1,1) from an even row, and (1,1) and
     * (0,1) from an odd row, since odd rows sit half a unit right.
     */
    static final int[] bxLookup               = new int[] { 0, -1 };
    static final int[] byLookup               = new int[] { 1, 1 };
    static final int[] bxLookupOffset         = new int[] { 1, 0 };
    static final int[] byLookupOffset         = new int[] { 1, 1 };

    /**
     * Six neighbours in the order left, upper-left, upper-right, right, lower-right, lower-left;
     * the even-row and odd-row tables differ only in the columns above and below, because of the
     * half-unit shift.
     */
    static final int[] xLookup                = new int[] { -1, -1, 0, 1, 0, -1 };
    static final int[] yLookup                = new int[] { 0, -1, -1, 0, 1, 1 };
    static final int[] xLookupOffset          = new int[] { -1, 0, 1, 1, 1, 0 };
    static final int[] yLookupOffset          = new int[] { 0, -1, -1, 0, 1, 1 };
    
    /**
     * Recovers the node's cell from its centre, picks the table by row parity and returns the
     * in-bounds neighbours in table order. Cells outside the live area are skipped, so edge nodes
     * get fewer entries. numOffsets must not exceed the tables' length, and the parameters shadow
     * the static tables of the same names.
     */
    protected List<StaticMapNode> connectingNodes(StaticMapNode node, 
            int numOffsets, int[] xLookup, int[] yLookup, 
            int[] xLookupOffset, int[] yLookupOffset)
    {
        CGPoint point = gridSpaceForXY(node.x, node.y);
                
        boolean isOffset = isOffsetForY((int)point.y);
        
        List<StaticMapNode> result = new ArrayList<StaticMapNode>();
        
        int x, y;
        
        for (int i = 0; i < numOffsets; i++)
        {
            if (isOffset)
            {
                x = (int)point.x + xLookupOffset[i];
                y = (int)point.y + yLookupOffset[i];
            }
            else
            {
                x = (int)point.x + xLookup[i];
                y = (int)point.y + yLookup[i];
            }
            
            if (x < 0 || x >= width || y < 0 || y >= height)
                continue;
            
            StaticMapNode neighbor = nodes[width * y + x];
            
            result.add(neighbor);
        }
        
        return result;
    }
    
    /**
     * Returns the live nodes, empty or not, in the row below that touch node.
     */
    public List<StaticMapNode> bottomNeighborsForNode(StaticMapNode node)
    {
        List<StaticMapNode> result = new ArrayList<StaticMapNode>();
                
        result = connectingNodes(node, 2, bxLookup, byLookup, bxLookupOffset, byLookupOffset);
        
        return result;
    }
    
    /**
     * Returns up to six touching live nodes, empty or not, in xLookup order.
     */
    public List<StaticMapNode> neighborsForNode(StaticMapNode node)
    {
        List<StaticMapNode> result = 
            new ArrayList<StaticMapNode>();
        
        result = connectingNodes(node, 6, xLookup, yLookup, xLookupOffset, yLookupOffset);
        
        return result;
    }
    
    /**
     * Returns every node of the row holding b.position (not b.target), left to right. The row is
     * not range-checked, so the position must map to an allocated row.
     */
    public List<StaticMapNode> nodesInRow(Bubble b)
    {
        List<StaticMapNode> result = new ArrayList<StaticMapNode>();
        StaticMapNode temp;
        
        CGPoint p = gridSpaceForXY(b.position.x, b.position.y);

        for (int i = 0; i < width; i++)
        {
            temp = nodes[(int)p.y * width + i];
            result.add(temp);
        }
        
        return result;
    }
    
    /**
     * Depth-first fill over occupied nodes. A node is marked searched before the radius test, so a
     * node found outside radius is not revisited and nothing is explored from it. Null or empty
     * nodes end a branch without being marked. Recursion depth grows with the number of connected
     * bubbles reached.
     */
    protected void connectedBubblesWithinRadiusForNode(StaticMapNode node, 
            Vertex origin, List<Bubble> list, float radius)
    {
        if (node == null)
            return;
        
        if (node.bubble != null && !node.searched)
        {
            node.searched = true;
            
            // Distance is measured from the bubble's target, not from the node's centre.
            if (node.bubble.target.distance(origin) > radius)
            {
                // we've stepped outside of the radius
                return;
            }
            
            list.add(node.bubble);
            
            // search the surrounding bubbles
            List<StaticMapNode> surroundingNodes = neighborsForNode(node);
            
            for (int i = 0; i < surroundingNodes.size(); i++)
            {
                StaticMapNode searchNode = (StaticMapNode)surroundingNodes.get(i);
                
                connectedBubblesWithinRadiusForNode(searchNode, origin, list, radius);
            }
        }
    }
    
    /**
     * Resets searched flags and leaves attached flags alone, then fills outward using the start
     * bubble's own target as the centre. The start bubble is included whenever radius is not
     * negative. node must not be null, and an empty node yields an empty list.
     */
    public List<Bubble> connectedBubblesWithinRadiusForNode(StaticMapNode node, 
            float radius)
    {
        clearMapSearch(StaticBubbleMap.NodeSearchType.SearchBubbleType);
        
        List<Bubble> result = new ArrayList<Bubble>();
        
        if (node.bubble != null)
            connectedBubblesWithinRadiusForNode(node, node.bubble.target, 
                    result, radius);
        
        return result;
    }
    
    /**
     * Breadth-first fill that uses the local nodes list as its queue: i walks the list while
     * neighbours are appended. Each node is marked searched when it is queued, so it is queued at
     * most once. Returns null when the start is null, empty or already searched; in attached mode
     * the returned list stays empty.
     */
    protected List<Bubble> addConnectedBubblesToArrayFromNode(StaticMapNode startNode, 
            NodeSearchType searchType)
    {
        List<Bubble> list = new ArrayList<Bubble>();
        List<StaticMapNode> nodes = new ArrayList<StaticMapNode>();
        
        boolean searchingType = (searchType == NodeSearchType.SearchBubbleType);
        
        if (startNode != null && startNode.bubble != null && !startNode.searched)
        {
            nodes.add(startNode);
            
            startNode.searched = true;
        
            for (int i = 0; i < nodes.size(); i++)
            {
                StaticMapNode node = (StaticMapNode)nodes.get(i);
                
                // Attached mode only sets flags; type mode collects the bubble.
                if (!searchingType)
                    node.bubble.attached = true;
                else
                    list.add(node.bubble);
                
                List<StaticMapNode> surroundingNodes = neighborsForNode(node);
                
                for (StaticMapNode searchNode : surroundingNodes)
                {
                    if (searchNode.bubble == null || searchNode.searched)
                    {
                        continue;
                    }
                
                    // Matching compares with the node being expanded, not with the start node. So
                    // a rainbow bubble joins normal bubbles of any type on either side, and two
                    // different normal types beside one rainbow end up in one group. Two rainbows
                    // match through matchesType.
                    boolean matchesType = (searchNode.bubble.type == node.bubble.type);
                    boolean rainbowMatch = 
                        (searchNode.bubble.type == Bubble.BubbleType.BubbleTypeRainbow && 
                            Bubble.isNormalType(node.bubble.type)) ||
                        (node.bubble.type == Bubble.BubbleType.BubbleTypeRainbow && 
                            Bubble.isNormalType(searchNode.bubble.type));
                    
                    // In attached mode every occupied neighbour is queued; in type mode only
                    // matching ones are.
                    if (searchNode.bubble == null || 
                            searchingType && !matchesType && !rainbowMatch)
                    {
                    }
                    else
                    {
                        nodes.add(searchNode);
                        
                        searchNode.searched = true;
                    }
                }
            }
        }
        else
        {
            list = null;
        }
        
        return list;
    }
    
    /**
     * Marks attached every bubble connected to a top-row cell, then every bubble connected to a
     * sticky bubble's target cell; all other bubbles keep the false set by clearMapSearch.
     * searched is not reset between these fills, so later fills skip bubbles already reached, and
     * a start that was already reached returns null, which is ignored.
     */
    public void findAttachedBubbles(List<Bubble> stickyBubbles)
    {
        clearMapSearch(StaticBubbleMap.NodeSearchType.SearchBubbleAttached);
        
        for (int x = 0; x < width; x++)
        {
            // Row 0 is not offset, so with y = 0 the float x selects column x directly.
            StaticMapNode searchNode = nodeAt(x, 0);
            
            addConnectedBubblesToArrayFromNode(searchNode, StaticBubbleMap.NodeSearchType.SearchBubbleAttached);
        }
        
        if (stickyBubbles == null)
            return;
        
        // add the bubbles connected to the sticky bubbles
        for (Bubble sticky : stickyBubbles)
        {
            StaticMapNode searchNode = nodeAt(sticky.target.x, sticky.target.y);
            
            addConnectedBubblesToArrayFromNode(searchNode, StaticBubbleMap.NodeSearchType.SearchBubbleAttached);
        }
    }
    
    /**
     * Resets searched flags and checks that node is the one the map holds at node's own centre; a
     * node from elsewhere, or one outside the live area, fails and yields null. Otherwise returns
     * the matching group including node's bubble, or null if node is empty.
     */
    public List<Bubble> connectedBubblesOfSameType(StaticMapNode node)
    {
        clearMapSearch(NodeSearchType.SearchBubbleType);
        
        StaticMapNode mapNode = nodeAt(node.x, node.y);
        
        if (mapNode != node)
        {
            StormUtil.S8Assert(false, "[StaticBubbleMap connectedObjectsOfSametype] failed: node/mapnode inequality!");
            
            return null;
        }
        else
        {   
            List<Bubble> list = addConnectedBubblesToArrayFromNode(node, NodeSearchType.SearchBubbleType);
        
            return list;
        }
    }
    
    /**
     * Each column gives the type of its lowest normal bubble, as its ordinal string (ColorPicker's
     * colour key). Columns without one add nothing, so the list can be shorter than width and hold
     * repeats.
     */
    public List<String> lowestColors()
    {
        List<String> list = new ArrayList<String>();
        
        for (int x = 0; x < width; x++)
        {
            for (int y = height - 1; y >= 0; y--)
            {
                StaticMapNode node = nodes[x + y * width];
                
                if (node != null && node.bubble != null && 
                        Bubble.isNormalType(node.bubble.type))
                {   
                    // ordinal() follows BubbleType's declaration order, so reordering that enum
                    // changes these keys.
                    list.add(String.valueOf(node.bubble.type.ordinal()));
                    
                    break;
                }
            }
        }
        
        return list;
    }
    
    /**
     * Counts empty rows upward from row height - minimumRowClearance, stopping at the first row
     * that holds a bubble or after maxRowsToShift rows. Example: height 12, clearance 2 and limit
     * 3 check rows 10, 9 and 8; if only row 8 has a bubble, the result is 2. The scanned rows must
     * exist in the array, so the limit must keep y at 0 or above unless a bubble stops the scan
     * first.
     */
    public int numRowsCanShift(int maxRowsToShift)
    {
        int bottomMost = height - GameContext.instance().appConstants.minimumRowClearance;
        int topMost = bottomMost - maxRowsToShift;
        int count = 0;
        
        boolean stopSearching = false;
        
        for (int y = bottomMost; y > topMost; y--)
        {
            for (int x = 0; x < width; x++)
            {
                StaticMapNode searchNode = nodes[x + y * width];
            
                if (searchNode.bubble != null)
                {
                    stopSearching = true;
                    break;
                }
            }
            
            if (stopSearching)
                break;

            count++;
        }
        
        return count;
    }
    
    /**
     * Raises the live row count. Rows allocated in the constructor are simply exposed; past that,
     * the array is rebuilt with exactly height rows, so each further growth reallocates again.
     */
    public void addRows(int rowsToAdd)
    {
        height += rowsToAdd;
        
        if (height > heightOfArray)
        {
            StaticMapNode[] newNodes;
                
            newNodes = new StaticMapNode[width * height];
            
            for (int x = 0; x < width; x++)
            {
                // Indexing by x + width * y keeps each existing node, with its bubble and flags,
                // at the same index, since width does not change.
                for (int y = 0; y < heightOfArray; y++)
                {
                    newNodes[x + width * y] = nodes[x + width * y];
                }
            }
            
            for (int x = 0; x < width; x++)
            {
                // Only the new rows need fresh nodes, placed at their cell centres.
                for (int y = heightOfArray; y < height; y++)
                {
                    CGPoint point = pointForGridSpace(x, y);
                    
                    newNodes[x + width * y] = new StaticMapNode();
                    newNodes[x + width * y].x = point.x;
                    newNodes[x + width * y].y = point.y;
                }
            }
            
            heightOfArray = height;
            
            nodes = newNodes;
        }
    }
    
    /**
     * Collects the nodes a lock bubble covers and sets chained on the nodes of its line: a whole
     * row for LockHoriz, or a diagonal for the slope types that continues below the bubble and
     * adds rows as it goes. This method sets chained but never clears it. Other bubble types
     * return an empty list. The target must map to a cell inside the array, because the upward
     * loops do not check bounds.
     */
    public List<StaticMapNode> chainNodes(Bubble b)
    {
        List<StaticMapNode> result = new ArrayList<StaticMapNode>();
        StaticMapNode temp;
        
        CGPoint p = gridSpaceForXY(b.target.x, b.target.y);
        
        switch(b.type)
        {
        case BubbleTypeLockHoriz:
            
            // Column by column, every node from row 0 down to the bubble's row is returned, and
            // only the nodes of the bubble's row are marked.
            for (int x = 0; x < width; x++)
            {
                for (int y = 0; y <= (int)p.y; y++)
                {
                    temp = nodes[x + width * y];
                    result.add(temp);
                    
                    if (y == (int)p.y)
                        temp.chained = true;
                }
            }
            
            break;
            
        case BubbleTypeLockNegSlope:
        
            // from the bubble's row up to the top row
            int xplacer = (int)p.x;
            int yplacer = (int)p.y;
            
            // Each row contributes the nodes from xplacer to the right edge and marks xplacer's
            // node, so the marked nodes trace the upper-left neighbour chain.
            while (yplacer >= 0)
            {
                for (int x = xplacer; x < width; x++)
                {
                    temp = nodes[x + width * yplacer];
                    result.add(temp);
                    
                    if (x == xplacer)
                        temp.chained = true;
                }
                
                yplacer--;
                // Entering an odd row from an even one, the upper-left neighbour is one column
                // left; from odd to even it keeps the column. At column 0 the chain runs straight
                // up instead.
                if (xplacer > 0 && isOffsetForY(yplacer))
                {
                    xplacer--;
                }
            }
            
            // rows below the bubble's row
            yplacer = (int)(p.y + 1.0f);
            xplacer = (int)p.x;
            
            // The lower-right neighbour of an odd-row cell is one column right; for an even-row
            // cell it is the same column.
            if (isOffsetForY((int)p.y))
            {
                xplacer++;
            }
            
            // Continues down-right until the chain leaves the right edge, adding a row whenever
            // yplacer reaches height; addRows may replace the array, which is why nodes is read
            // afresh. Example: with width 8 and the bubble at cell (5, 4), rows 5 to 9 start at
            // columns 5, 6, 6, 7 and 7, and the loop ends when row 10 would start at 8.
            while (xplacer < width)
            {
                for (int x = xplacer; x < width; x++)
                {
                    if (yplacer >= height)
                        addRows(yplacer - height + 1);
                    
                    temp = nodes[x + width * yplacer];
                    result.add(temp);
                    
                    if (x == xplacer)
                        temp.chained = true;
                }
                
                // Entering an even row from an odd one moves the chain one column right.
                if (isOffsetForY(++yplacer))
                {
                    
                }
                else
                {
                    xplacer++;
                }
            }
            
            break;
            
        case BubbleTypeLockPosSlope:
            
            // Mirror of the negative slope: nodes are taken from xplacer to the left edge, and the
            // chain follows upper-right and then lower-left neighbours.
            xplacer = (int)(p.x);
            yplacer = (int)(p.y);
            
            // from the bubble's row up to the top row
            while (yplacer >= 0)
            {
                for (int x = xplacer; x >= 0; x--)
                {
                    temp = nodes[x + width * yplacer];
                    result.add(temp);
                    
                    if (x == xplacer)
                        temp.chained = true;
                }
                
                yplacer--;
                // Entering an even row upward from an odd one, the upper-right neighbour is one
                // column right; at the last column the chain runs straight up.
                if (xplacer < width - 1 && !isOffsetForY(yplacer))
                {
                    xplacer++;
                }
            }
            
            // rows below the bubble's row
            yplacer = (int)(p.y + 1.0f);
            xplacer = (int)(p.x);
            
            // The lower-left neighbour of an even-row cell is one column left; for an odd-row cell
            // it is the same column.
            if (!isOffsetForY((int)p.y))
            {
                xplacer--;
            }
            
            // Continues down-left until the chain leaves the left edge, growing the map as in the
            // negative slope case.
            while (xplacer >= 0)
            {
                for (int x = xplacer; x >= 0; x--)
                {
                    if (yplacer >= height)
                        addRows(yplacer - height + 1);
                    
                    temp = nodes[x + width * yplacer];
                    result.add(temp);
                    
                    if (x == xplacer)
                        temp.chained = true;
                }
                
                // go down
                if (isOffsetForY(++yplacer))
                {
                    // Entering an odd row from an even one, the lower-left neighbour is one column
                    // left.
                    xplacer--;
                }
            }
            
            break;
        }
        
        return result;
    }
}
