/*
 * Holds fixed numbers that place, size, time and layer the visual pieces of the map, island and
 * bubble screens. They are public static final fields of one class that has no methods or instance
 * state. Primitive fields are compile-time constants, so the Java compiler copies their values
 * into each class that reads them, and those classes must be recompiled after a change here. The
 * Vertex and Color fields are built once when the class is first initialized, and every reader
 * then shares those same objects. Fields mix int, float and double, so readers combining them may
 * need casts.
 */
package com.belratix.app;

import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;

public class AppOffset {
    // General
    public static final int PROGRESS_BAR_LAYER      = 15;               // The layer that the loading bar is on
    public static final double PROGRESS_BAR_WIDTH   = 0.6;              // The width of the loading bar

    /**
     * At 0 this is the lowest number among all the layer constants in this class.
     */
    public static final int MAP_BACKGROUND_LAYER = 0;
    public static final float MAP_ISLAND_OFFSET             = 2.f; // the 2d offset for the island sprite
    public static final float MAP_ISLAND_CAMERA_RADIUS      = .7f; // the 2d offset for the island when selected (outer circle)
    public static final float MAP_TILE_SIZE                 = 2.0f; // the size in camera coordinates of one map tile


    /**
     * This is a double holding the whole number -4, so a float reader needs an explicit cast.
     */
    public static final double MAP_OFFSET = -4;
    /**
     * This shares the value 30 with ISLAND_REFRESH_FREQUENCY and
     * CAMERA_INERTIA_ANIMATION_FREQUENCY, but each is a separate constant, so changing one leaves
     * the others as they are.
     */
    public static final int MAP_BACKGROUND_REFRESH_FREQUENCY    = 30;

    public static final float MAP_ALPHA_ANIMATION_DURATION = .2f;
    public static final float MAP_DESELECT_SIZE_RATIO = .5f;

    /**
     * MAP_NORMAL_ZOOM at 175 lies inside the pinch range of 100 to 300 set below, while
     * MAP_DETAIL_ZOOM at 100 sits exactly on its lower end.
     */
    public static final float MAP_NORMAL_ZOOM               = 175f;
    public static final float MAP_DETAIL_ZOOM               = 100f;

    /**
     * This reads MAP_DETAIL_ZOOM by simple name, so it must stay declared after that field,
     * because Java rejects a forward reference in a static initializer. Both fields resolve to 100
     * at compile time, so changing MAP_DETAIL_ZOOM moves this limit too.
     */
    public static final float MAP_PINCH_ZOOM_IN_LIMIT  = MAP_DETAIL_ZOOM;
    public static final float MAP_PINCH_ZOOM_OUT_LIMIT = 300f;

    public static final int ISLAND_ICON_LAYER               = 10;

    public static final float ISLAND_CLOUD_CLEARING_ANIMATION_DELAY = 2.5f;
    public static final float ISLAND_CLOUD_HIDE_DELAY               = 9.0f;
    // Alpha of the clouds.
    public static final float ISLAND_CLOUD_ALPHA                    = 0.8f;

    public static final int ISLAND_REFRESH_FREQUENCY                = 30;

    public static final float ISLAND_MIST_SCALE = 1.6f;
    public static final float ISLAND_MIST_ALPHA = 1.0f;

    // Bigger number means more inertia for the camera when it's scrolling.  Smaller number is less inertia.
    public static final float CAMERA_INERTIA_FACTOR                 = .9f;

    public static final int CAMERA_INERTIA_ANIMATION_FREQUENCY      = 30;

    public static final float CAMERA_OVERSHOOT_MAX_RETURN_FACTOR    = 7.5f;
    public static final float CAMERA_OVERSHOOT_ACCELERATION         = 2.f;

    public static final float ISLAND_LOCK_SCALE = .3f;
    /**
     * ISLAND_LOCK_SCALE is a float but this is a double, so an expression mixing the two widens to
     * double.
     */
    public static final double ISLAND_ZOOM_SCALE = 1.6;

    /**
     * This shares 102 with CLOUD_LAYER, so these numbers alone give no order between the two.
     */
    public static final int AVATAR_AURA_LAYER = 102;
    // Numbers for decoration sizes and locations for when zoomed in on an island
    public static final int CLOUD_LAYER = 102;
    public static final int MIST_LAYER = 101;
    public static final int TOP_LINE_LAYER = 100;
    public static final float TOP_LINE_HEIGHT = .6825f;
    public static final double TOP_LINE_HEIGHT_UV_PROPORTION = .8;
    public static final float TOP_LINE_OFFSET_Z = -.655f;

    public static final int GUIDE_LINE_LAYER = 98;
    
    public static final float QUEST_ALERT_FADE_IN_DELAY = 0.2f;
    public static final float QUEST_ALERT_FADE_OUT_DELAY = 3.0f;
    public static final float QUEST_ALERT_FADE_OUT_DURATION = 0.2f;

    // General
    public static final int BUBBLE_LAYER = 105;
    public static final int BUBBLE_PARTICLE_LAYER = 109; //Super effect layer
    public static final int AVATAR_LAYER = 103;
    public static final int BABY_IN_FRONT_OF_AVATAR_LAYER = 110;
    /**
     * Both friend layers sit one apart, 103 and 104, and the lower one equals AVATAR_LAYER.
     */
    public static final int FACEBOOK_FRIEND_LAYER = 103;
    public static final int FACEBOOK_FRIEND_BUBBLE_LAYER = 104;
    
    /**
     * At 250 this is the highest layer number in the class, well above SCORE_TEXT_LAYER at 120.
     */
    public static final int BONUS_TEXT_LAYER = 250;
    public static final float LIGHTNING_X_DELAY = 0.1f;

    public static final float ROW_PROPORTION      = .91f;
    public static final int MAXIMUM_ROWS          = 13;
    public static final int LEVEL_WIDTH           = 11;

    /**
     * SCREEN_HEIGHT is a double while SCROLL_SPEED is a float, so a product of the two is a
     * double.
     */
    public static final double SCREEN_HEIGHT      = 20.0;
    public static final float SCROLL_SPEED        = 3.0f;

    public static final float PENDING_BUBBLE_X_OFFSET = .45f;
    public static final float PENDING_BUBBLE_Y_OFFSET = .82f;
    public static final float NEXT_PENDING_BUBBLE_X_OFFSET = .6f;
    public static final float NEXT_PENDING_BUBBLE_Y_OFFSET = .75f;
    /**
     * Each _IPAD value pairs with a field above: -0.2 against 0.6 for the x offset, and -2.7
     * against -1.9 for the starting x offset. The y offsets have no such variant.
     */
    public static final float NEXT_PENDING_BUBBLE_X_OFFSET_IPAD = -0.2f;
    public static final float NEXT_PENDING_BUBBLE_STARTING_X_OFFSET = -1.9f;
    public static final float NEXT_PENDING_BUBBLE_STARTING_X_OFFSET_IPAD = -2.7f;
    public static final float NEXT_PENDING_BUBBLE_STARTING_Y_OFFSET = -0.8f;
    
    // Background plane geometry data.
    public static final float BACKGROUND_X_OFFSET      =  5.25f;
    public static final float BACKGROUND_Z_OFFSET      =  5.0f;
    public static final float BACKGROUND_SCALE         =  2.0f;
    /**
     * BACKGROUND_LAYER equals ISLAND_ICON_LAYER at 10, and FOREGROUND_LAYER equals
     * PROGRESS_BAR_LAYER at 15.
     */
    public static final int BACKGROUND_LAYER         = 10;
    public static final int FOREGROUND_LAYER         = 15;
    
    public static final double MAX_GUIDE_LINE_LENGTH         = 10;
    public static final double GUIDE_LINE_SPACING            = 0.2;
    public static final double GUIDE_LINE_SPACING_ENHANCED   = .7;
    /**
     * This is a float, while the neighbouring guide line lengths, spacings and touch height are
     * doubles.
     */
    public static final float GUIDE_LINE_MAX_ANGLE_HEIGHT   = 110;
    public static final double GUIDE_LINE_VALID_TOUCH_HEIGHT = 70;
    
    // Geometry and locations of game objects
    public static final float CAMERA_X_OFFSET        =  -0.25f;
    public static final float CAMERA_HEIGHT          =  23.0f;
    public static final float DEFAULT_CAMERA_Z       = 7.32f;
    public static final float DEFAULT_LAUNCHER_Z     = 6.3f;
    
    public static final float PATH_BILLBOARD_WIDTH  = 0.2f;
    public static final float PATH_BILLBOARD_HEIGHT = 0.2f;
    public static final int PATH_LAYER            = 5;
    
    
    // Dispensor
    public static final int DISPENSER_BACKGROUND_LAYER  = 103;
    /**
     * The dispenser layers 103, 104 and 106 skip 105, which is the value of BUBBLE_LAYER.
     */
    public static final int DISPENSER_TEXT_LAYER        = 104;
    public static final int DISPENSER_FOREGROUND_LAYER  = 106;
    
    public static final float DISPENSER_X_OFFSET          = -1.75f;
    public static final float DISPENSER_Y_OFFSET          = -3.25f;
    /**
     * Width and height are both 5.0, so the dispenser area is square.
     */
    public static final float DISPENSER_WIDTH             = 5.0f;
    public static final float DISPENSER_HEIGHT            = 5.0f;
    
    public static final double DISPENSER_TEXT_SIZE        = 18; //Text size
    
    /**
     * Vertex.make runs once, during class initialization, and each field keeps that one object for
     * every reader. The long and short text offsets differ only in x, -1.2 against -0.66, and
     * share a z of -1.6.
     */
    public static final Vertex DISPENSER_TEXT_OFFSET_LONG = Vertex.make(-1.2f, 0, -1.6f);
    public static final Vertex DISPENSER_TEXT_OFFSET      = Vertex.make(-0.66f, 0, -1.6f);
    public static final Vertex DISPENSER_POISON_OFFSET    = Vertex.make(.1f, 0, -0.6f);
    
    public static final float BABY_TERMINAL_VELOCITY = 8;
    
    // Game constants
    public static final float SCORE_DISPLAY_TEXT_MIN_DISTANCE           = 0.6f;
    /**
     * This is an int of 24, unlike the refresh frequencies of 30 used for the map, islands and
     * camera.
     */
    public static final int SCORE_DISPLAY_REFRESH_RATE                  = 24;
    /**
     * The fade-in time of 0.25 and animated time of 1.0 are doubles, while the vertical offsets
     * below are floats.
     */
    public static final double SCORE_DISPLAY_FADE_IN_TIME               = 0.25;
    public static final double SCORE_DISPLAY_ANIMATED_TIME              = 1.0;
    public static final double SCORE_DISPLAY_FADE_OUT_VERTICAL_VELOCITY = -1.2;
    public static final double SCORE_DISPLAY_POP_IN_SCALE               = 1.4;
    public static final float SCORE_DISPLAY_DROP_BILLBOARD_VERTICAL_OFFSET = -1.0f;

    public static final int STAR_COUNT_BACKGROUND_LAYER      = 12;
    public static final float BABY_AVATAR_OFFSET             = 1;
    public static final double STAR_COUNT_TEXT_SIZE          = 2.7;
    public static final int STAR_COUNT_TEXT_LAYER            = 13;
    /**
     * The locked variants, 103 and 104, match LOCK_LAYER and LOCK_THRESHOLD_NEEDED_LAYER, while
     * the unlocked star count layers are 12 and 13.
     */
    public static final int STAR_COUNT_BACKGROUND_LOCKED_LAYER      = 103;
    public static final int STAR_COUNT_TEXT_LOCKED_LAYER      = 104;
    public static final int LOCK_LAYER      = 103;
    public static final int LOCK_THRESHOLD_NEEDED_LAYER      = 104;

    public static final Vertex STAR_COUNT_TEXT_OFFSET      = Vertex.make(.07f, 0, -0.2f);
    public static final Vertex STAR_THRESHOLD_OFFSET      = Vertex.make(0, 0, -0.1f);   
    public static final Vertex STAR_THRESHOLD_NEEDED_OFFSET      = Vertex.make(0.63f, 0, 0.32f);   
    public static final double STAR_THRESHOLD_TEXT_SIZE          = 3.1;
    public static final float STAR_THRESHOLD_WIDTH               = 3.0f;
    public static final float STAR_THRESHOLD_HEIGHT              = 0.8f;

    /**
     * This is built with the Color constructor at class initialization and shared by every reader,
     * as is SCORE_DISPLAY_TEXT_COLOR below.
     */
    public static final Color STAR_COUNT_TEXT_COLOR  = new Color (75, 75, 75, 200);

    public static final double INTERBABY_SPACING                      = 1;

    /**
     * The hand values are doubles with magnitudes from 10 to 90, far larger than most offsets in
     * this class.
     */
    public static final double HAND_RIGHT_X_OFFSET = -20;
    public static final double HAND_RIGHT_Y_OFFSET = -10;
    public static final double HAND_RIGHT_WIDTH = 80;
    public static final double HAND_RIGHT_HEIGHT = 90;

    public static final double PLATFORM_Z_OFFSET = -5.8;

    public static final float SCORE_DISPLAY_STATIC_VERTICAL_OFFSET = 0.7f;
    public static final float SCORE_DISPLAY_CHAIN_VERTICAL_OFFSET = 0.71f;
    public static final float SCORE_DISPLAY_BABY_VERTICAL_OFFSET = 0.51f;
    /**
     * The score text sizes are ints, while DISPENSER_TEXT_SIZE and STAR_COUNT_TEXT_SIZE are
     * doubles.
     */
    public static final int SCORE_DISPLAY_CHAIN_TEXT_SIZE = 20;
    public static final int SCORE_DISPLAY_BUBBLE_POP_TEXT_SIZE = 11;

    public static final int SCORE_DISPLAY_BABY_POP_TEXT_SIZE                 = 16;
    
    public static final float SCORE_DISPLAY_CHAIN_TEXT_WIDTH                 = 8.5f;
    public static final float SCORE_DISPLAY_CHAIN_TEXT_HEIGHT                 = 1.2f;

    public static final float SCORE_DISPLAY_DROP_TEXT_WIDTH                     = 8.0f;
    public static final float SCORE_DISPLAY_DROP_TEXT_HEIGHT                  = 0.9f;
    public static final float SCORE_DISPLAY_BABIES_TEXT_WIDTH                 = 8.0f;
    public static final float SCORE_DISPLAY_BABIES_TEXT_HEIGHT                  = 0.9f;
    public static final float SCORE_DISPLAY_BABY_TEXT_WIDTH                     = 8.0f;
    public static final float SCORE_DISPLAY_BABY_TEXT_HEIGHT                    = 0.9f;

    // The color for the score display
    public static final Color SCORE_DISPLAY_TEXT_COLOR  = new Color (255, 255, 255, 255);

    /**
     * The drop and baby text ratios share the value .56, and the chain and babies ratios are .51
     * and .64.
     */
    public static final float SCORE_DISPLAY_CHAIN_TEXT_ALPHA_RATIO       = .51f;
    public static final float SCORE_DISPLAY_DROP_TEXT_ALPHA_RATIO          = .56f;
    public static final float SCORE_DISPLAY_BABIES_TEXT_ALPHA_RATIO       = .64f;
    public static final float SCORE_DISPLAY_BABY_TEXT_ALPHA_RATIO          = .56f;
    
    public static final float SCORE_DISPLAY_ONE_STAR_RATIO                   = 0.2f;

    public static final int SCORE_TEXT_LAYER                    = 120;
    
    // Baby bubble constants
    public static final double BABY_PENDING_BUBBLE_THRESHOLD = 2; 
    
    // Leftover bubble constants
    public static final double LEFTOVER_BUBBLE_FIRE_SPEED = 18;

    /**
     * This is declared as a double even though it holds the whole number 20.
     */
    public static final double AVATAR_STREAK_MAX_LEVEL                     = 20;
    
    // Friend bubble constants
    public static final double FRIEND_BUBBLE_FLOAT_MAGNITUDE = 150;
    
    // Tutorial
    public static final int TUTORIAL_ARROW_LENGTH = 60;
    /**
     * This is an int, unlike the float _IPAD offsets declared for the pending bubbles.
     */
    public static final int TUTORIAL_IPAD_X_OFFSET = 20;
}
