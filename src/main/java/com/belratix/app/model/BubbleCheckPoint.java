/*
 * Holds a checkpoint's bubble attributes and a target position. The target is stored as the vertex
 * returned by Vertex.make, not as the caller's reference, and it is null until setTarget runs.
 */
package com.belratix.app.model;

import com.belratix.app.techdemo.models.Bubble;
import com.belratix.dolphin.drive.geometry.Vertex;

public class BubbleCheckPoint
{
    private Vertex  target;
    public boolean  hasSpider;
    public boolean  hasSnow;
    public boolean  isLight;
    public boolean  isSwitch;
    public Bubble.BubbleFlag flag;
    public Bubble.BubbleType type;
    public int      context;

    public Vertex target()
    {
        return this.target;
    }

    public void setTarget(Vertex v)
    {
        this.target = Vertex.make(v);
    }
}
