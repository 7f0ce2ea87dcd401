/*
 * Player's best score and star count for one level.
 */
package com.belratix.app.model;

import com.belratix.base.ModelObject;

public class LevelProgress extends ModelObject {
    public int highScore;
    public int stars;
}
