/*
 * One grid cell: its centre position, the bubble occupying it or null, and flags for searches and
 * chain marking.
 */
package com.belratix.app.techdemo.models.partition;

import com.belratix.app.techdemo.models.Bubble;

public class StaticMapNode
{
    public Bubble bubble;
    public float x, y;
    public boolean searched;
    public boolean chained;
    
    public StaticMapNode()
    {
        bubble = null;
        x = y = 0;
    }
}
