/*
 * Holds the C2DM message permission name as a string constant.
 */
package com.misavik.bubble;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.misavik.bubble.permission.C2D_MESSAGE";
    }
}
