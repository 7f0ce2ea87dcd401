package com.belratix.promotion;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name for C2DM messages; same value as com.misavik.bubble.Manifest.
         */
        public static final String C2D_MESSAGE="com.misavik.bubble.permission.C2D_MESSAGE";
    }
}
