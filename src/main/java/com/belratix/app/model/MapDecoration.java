/*
 * Data for one map decoration: image or animation scheme, layer, position, size and sliding motion
 * settings.
 */
package com.belratix.app.model;

import com.belratix.base.ModelObject;

public class MapDecoration extends ModelObject {
    public String imagePath;
    public String animationScheme;
    public int layer;
    public float x;
    public float y;
    public float width;
    public float height;
    public float slideFrequency;
    public float slideAmplitude;
}
