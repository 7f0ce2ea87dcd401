package com.belratix.app.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.contextmenuviews.radialcontextmenuview.RadialContextMenuItemView;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.WorldMap;
import com.belratix.app.techdemo.models.Bubble;
import com.belratix.app.techdemo.models.LevelModel;
import com.belratix.app.views.LevelSelectDialogView;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.casual.controllers.AppBase;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveScene;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.host.AppHost;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.GameServerStandIn;

/**
 * Test helper: plays the app as a user does, through {@link AppHost} (taps on views, touches on the
 * GL view, the Back key). Start it with {@link #start()} from a test configured with
 * {@code @Config(shadows = ShadowGLThread.class, qualifiers = AppHost.DEVICE)}, open a level with
 * {@link #openLevel(int)} and {@link #play()}, then aim and shoot with {@link #shootAt(float, float)}.
 * World coordinates are the level's: x is the column (0 to 11), z is the row times 0.91, row 0 at
 * the top.
 */
public final class LevelPlayer implements AutoCloseable {
    public final AppHost host = new AppHost();
    public GameServerStandIn server;

    private LevelPlayer() {
    }

    /** A change to the stand-in's data. */
    public interface WorldChange {
        void apply(JSONObject world) throws Exception;
    }

    /** Starts the server stand-in and the app, and waits for the map with its start-up notices closed. */
    public static LevelPlayer start() throws Exception {
        return start(world -> { });
    }

    /** As {@link #start()}, with the stand-in's data (world.json) changed first for the test. */
    public static LevelPlayer start(WorldChange worldChange) throws Exception {
        LevelPlayer player = new LevelPlayer();
        player.server = player.host.startServer();
        worldChange.apply(player.server.world());
        player.host.androidId(AppHost.ANDROID_ID);
        player.host.launch();
        assertTrue("the map did not come up", player.host.pumpUntil(() ->
                player.host.current() instanceof HomeActivity
                        && Boolean.TRUE.equals(AppHost.field(player.host.current(), "initialized"))
                        && AppHost.field(player.host.current(), "titleScreenView") == null, 120000));
        // The login's ad and notices come one at a time on the login dialog timer: close each.
        assertTrue("the login dialogs did not end", player.host.pumpUntil(() -> {
            player.closeOverlays();
            return GameContext.instance().mandatoryNotices == null && AppBase.instance().dialogTimer == null
                    && !ViewUtil.showingOverlay();
        }, 30000));
        return player;
    }

    /** Presses Back while the front activity shows an overlay (notices, promotions, dialogs). */
    public void closeOverlays() {
        for (int i = 0; i < 10 && ViewUtil.showingOverlay(); i++) {
            back();
        }
    }

    /** The overlay in front (the one Back closes), or null. */
    @SuppressWarnings("unchecked")
    private static View topOverlay() {
        try {
            Field f = ViewUtil.class.getDeclaredField("overlays");
            f.setAccessible(true);
            List<View> overlays = (List<View>) f.get(null);
            return overlays.isEmpty() ? null : overlays.get(overlays.size() - 1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Back key. */
    public void back() {
        host.current().onBackPressed();
        host.pump(300);
    }

    /**
     * Leaves the app and comes back, as the home key and the recent-apps list do: the front
     * activity is paused and stopped, then restarted and resumed.
     */
    @SuppressWarnings("unchecked")
    public void leaveAndReturn() {
        List<Object> stack = (List<Object>) AppHost.field(host, "stack");
        ActivityController<?> front = (ActivityController<?>) AppHost.field(stack.get(stack.size() - 1), "controller");
        front.pause().stop();
        host.pump(500);
        front.restart().resume().postResume().windowFocusChanged(true);
        host.pump(500);
    }

    /**
     * Closes what shows over the map (notices), then taps the level bubble of the level with this
     * index in the island's radial menu.
     */
    public LevelSelectDialogView openLevel(int index) {
        closeOverlays();
        List<RadialContextMenuItemView> items = shown(RadialContextMenuItemView.class);
        assertTrue("no level bubble " + index + " on the map", items.size() > index);
        host.tap(items.get(index).findViewById(R.id.action_button));
        host.pump(500);
        LevelSelectDialogView dialog = first(LevelSelectDialogView.class);
        assertNotNull("the level-select dialog did not open", dialog);
        return dialog;
    }

    /**
     * Taps Play on the level-select dialog (after closing notices that came over it) and waits
     * until the level allows firing.
     */
    public GameActivity play() {
        assertTrue("no level-select dialog", host.pumpUntil(() -> first(LevelSelectDialogView.class) != null, 10000));
        LevelSelectDialogView dialog = first(LevelSelectDialogView.class);
        for (int i = 0; i < 10 && topOverlay() != dialog; i++) {
            back();
        }
        host.tap(dialog.findViewById(R.id.play_button));
        assertTrue("the level did not open", host.pumpUntil(() -> host.current() instanceof GameActivity, 20000));
        GameActivity game = (GameActivity) host.current();
        waitUntilFiringAllowed(game);
        return game;
    }

    /** Pumps until the level lets the player fire (scrolls, start text, flights and throws over). */
    public void waitUntilFiringAllowed(GameActivity game) {
        // While a level is (re)built it has no avatar yet.
        assertTrue("firing was not allowed in time", host.pumpUntil(() -> game.avatar != null && !game.blockFiring(), 20000));
    }

    /** The point of the GL view that shows the world point (x, z) on the level's plane. */
    public CGPoint screenPointOf(float x, float z) {
        DriveScene scene = DriveEngine.currentScene();
        // The level camera looks straight down, so screen and world are related linearly.
        Vertex a = scene.worldPointFromScreenPoint(new CGPoint(100, 100), 0, 0, 0.0f);
        Vertex b = scene.worldPointFromScreenPoint(new CGPoint(600, 1100), 0, 0, 0.0f);
        return new CGPoint(100 + (x - a.x) * 500 / (b.x - a.x), 100 + (z - a.z) * 1000 / (b.z - a.z));
    }

    /**
     * Waits until firing is allowed, closes notices over the level, then aims at the world point
     * (x, z) and shoots with a tap there (the default input mode, touch once), and waits until the
     * bubble has landed.
     */
    public void shootAt(float x, float z) {
        GameActivity game = (GameActivity) host.current();
        waitUntilFiringAllowed(game);
        LevelModel level = game.levelModel;
        int fired = level.bubblesFired;
        closeOverlays(); // notices that came over the level
        CGPoint p = screenPointOf(x, z);
        // An alert over the level takes the touches where it lies; it goes by itself.
        assertTrue("the level stays covered where it is aimed at", host.pumpUntil(() -> !covered(game, p), 10000));
        host.tap(game.glview, p.x, p.y);
        assertTrue("the bubble was not fired", host.pumpUntil(() -> level.bubblesFired > fired, 5000));
        assertTrue("the bubble did not land", host.pumpUntil(() -> !level.projectileInFlight && settled(level), 10000));
    }

    /** A dialog or alert lies over this point of the GL view. */
    private boolean covered(GameActivity game, CGPoint p) {
        int[] gl = new int[2];
        game.glview.getLocationInWindow(gl);
        for (DialogView d : shown(DialogView.class)) {
            int[] at = new int[2];
            d.getLocationInWindow(at);
            float x = gl[0] + p.x - at[0];
            float y = gl[1] + p.y - at[1];
            if (x >= 0 && y >= 0 && x < d.getWidth() && y < d.getHeight()) return true;
        }
        return false;
    }

    /** No bubble of the level is moving, popping or falling, or the level is over. */
    public static boolean settled(LevelModel level) {
        if (level.gameOver) return true;
        for (Bubble b : level.bubbles) {
            if (b.state != Bubble.BubbleState.BubbleStatic) return false;
        }
        return true;
    }

    /** The shown views of this class in the front activity's window, in drawing order. */
    public <T extends View> List<T> shown(Class<T> type) {
        List<T> found = new ArrayList<T>();
        Activity a = host.current();
        if (a != null) collect(a.getWindow().getDecorView(), type, found);
        return found;
    }

    /** The first shown view of this class in the front window, or null. */
    public <T extends View> T first(Class<T> type) {
        List<T> found = shown(type);
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        if (!v.isShown()) return;
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, found);
        }
    }

    /** Taps the island where the map's camera shows it on the GL view. */
    public void tapIsland(int islandNumber) {
        CGPoint p = DriveEngine.currentScene().screenCoordinatesForVertex(WorldMap.instance().findIsland(islandNumber).position());
        host.tap(((HomeActivity) host.current()).glview, p.x, p.y);
        host.pump(500);
    }

    /** The front-most shown view of this class in the front window, or null. */
    public <T extends View> T top(Class<T> type) {
        List<T> found = shown(type);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The drawable resource the image view shows, or 0. */
    public static int imageOf(View parent, int id) {
        ImageView view = parent.findViewById(id);
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * The change events of this kind ("flce", "bi" ...) sent to the server stand-in so far, with
     * any call, one csv record each ("version,time,kind,fields...").
     */
    public List<String> sentEvents(String kind) {
        List<String> events = new ArrayList<String>();
        for (GameServerStandIn.Request r : server.requests()) {
            for (String event : r.changeEvents) {
                if (event.split(",")[2].equals(kind)) events.add(event);
            }
        }
        return events;
    }

    /** Whether a change event was sent whose fields after its version and time begin with these, e.g. "bi,2005". */
    public boolean sent(String fields) {
        for (String event : sentEvents(fields.split(",")[0])) {
            if ((event.split(",", 3)[2] + ",").startsWith(fields + ",")) return true;
        }
        return false;
    }

    public void close() {
        host.close();
    }
}
