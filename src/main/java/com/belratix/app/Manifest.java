package com.belratix.app;

/**
 * C2DM expects this permission name to be the application package followed by
 * ".permission.C2D_MESSAGE".
 */
public final class Manifest {

    public static final class permission {

        /**
         * Permission to receive push notification messages
         */
        public static final String C2D_MESSAGE = "com.misavik.bubble.permission.C2D_MESSAGE";
        
    }

}
