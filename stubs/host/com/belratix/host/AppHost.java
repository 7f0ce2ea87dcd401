package com.belratix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.GameServerStandIn;

/**
 * Host stand-in (not part of the game): plays the device around the app for the start and the
 * tests. It starts the game server stand-in, sets the device's Android id, launches the
 * manifest's launcher activity and keeps the activity stack as the system would (an activity the
 * app starts is created over the current one, FLAG_ACTIVITY_REORDER_TO_FRONT brings a live one
 * back, a finished one is destroyed and the one below resumed), runs the main looper, its clock
 * advancing in small steps as real time passes, so that the app's other threads (the GL thread of
 * {@link ShadowGLThread}, timers, network) run alongside, and delivers touches through the
 * window's real dispatch path. Use it from a Robolectric test configured with
 * {@code @Config(shadows = ShadowGLThread.class)}; call {@link #close()} at the end.
 */
public final class AppHost implements AutoCloseable {
    /** The Android id the start and the tests give the device. */
    public static final String ANDROID_ID = "5ca1ab1edeadbeef";
    /** The device's screen, for {@code @Config(qualifiers = AppHost.DEVICE)}: a 720x1280 phone. */
    public static final String DEVICE = "w360dp-h640dp-port-xhdpi";
    private static final long STEP_MILLIS = 10;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<Entry>();
    private GameServerStandIn server;

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller) {
            this.controller = controller;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /**
     * Starts the game server stand-in on loopback, at the port the manifest's base_host names.
     */
    public GameServerStandIn startServer() throws Exception {
        server = GameServerStandIn.start(GameServerStandIn.DEFAULT_PORT);
        return server;
    }

    /** Sets the device's Android id (Settings.Secure.ANDROID_ID), as a device has one. */
    public AppHost androidId(String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
        return this;
    }

    /** Launches the manifest's launcher activity, as the home screen does, and returns it. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) throw new IllegalStateException("the manifest has no launcher activity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        return current();
    }

    /** The activity in front, or null when none is live. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    /** Lets the app run for the given time (main looper, its clock, and the other threads). */
    public void pump(long millis) {
        for (long t = 0; t < millis; t += STEP_MILLIS) step();
    }

    /** Lets the app run until the condition holds (checked on the main thread) or the time is up. */
    public boolean pumpUntil(BooleanSupplier condition, long timeoutMillis) {
        for (long t = 0; t < timeoutMillis; t += STEP_MILLIS) {
            if (condition.getAsBoolean()) return true;
            step();
        }
        return condition.getAsBoolean();
    }

    private void step() {
        try {
            Thread.sleep(STEP_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
        Throwable glFailure = ShadowGLThread.failure();
        if (glFailure != null) throw new AssertionError("the GL thread died", glFailure);
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            startActivity(started);
        }
        finishFinishing();
    }

    /** What the system does on startActivity: the new (or reordered) activity comes in front. */
    public void startActivity(Intent intent) {
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
                : intent.resolveActivity(app.getPackageManager());
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            // Another app's activity (a store page, a browser): the device would leave the app.
            System.out.println("[host] not opened (outside the app): " + intent);
            return;
        }
        Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        Entry existing = null;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            for (Entry e : stack) {
                if (e.activity().getClass().getName().equals(component.getClassName()) && !e.activity().isFinishing()) {
                    existing = e;
                }
            }
        }
        if (existing != null && existing == top) {
            existing.controller.newIntent(intent);
            return;
        }
        if (top != null) top.controller.pause();
        if (existing != null) {
            stack.remove(existing);
            stack.add(existing);
            existing.controller.newIntent(intent);
            bringBack(existing);
        } else {
            Entry created = new Entry(Robolectric.buildActivity(activityClass(component.getClassName()), intent));
            stack.add(created);
            created.controller.setup();
        }
        if (top != null) {
            top.controller.stop();
            top.stopped = true;
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity class " + name, e);
        }
    }

    private static void bringBack(Entry e) {
        if (e.stopped) {
            e.controller.restart();
            e.stopped = false;
        }
        e.controller.resume().postResume().windowFocusChanged(true);
    }

    /** Destroys finished activities; when the front one finished, the one below comes back. */
    private void finishFinishing() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (!e.activity().isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (wasTop) {
                if (!e.stopped) e.controller.pause();
                if (!stack.isEmpty()) bringBack(stack.get(stack.size() - 1));
            }
            if (!e.stopped) e.controller.stop();
            e.controller.destroy();
        }
    }

    /** Taps the middle of the view: a down and an up through its window's touch dispatch. */
    public void tap(View view) {
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** Taps the view at (x, y) in its own coordinates, e.g. a point of the GL view. */
    public void tap(View view, float x, float y) {
        long down = touch(view, MotionEvent.ACTION_DOWN, x, y, 0);
        touch(view, MotionEvent.ACTION_UP, x, y, down);
        pump(50);
    }

    /**
     * Sends one touch event at (x, y) in the view's coordinates through the root of the view's
     * window (the activity's or a dialog's), as the system does; downTime 0 starts a gesture.
     * Returns the gesture's down time, for the events that follow.
     */
    public long touch(View view, int action, float x, float y, long downTime) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        if (downTime == 0) downTime = now;
        MotionEvent event = MotionEvent.obtain(downTime, now, action, at[0] + x, at[1] + y, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
        return downTime;
    }

    /** The views laid over the front activity's content (the content view first), front last. */
    public List<View> contentViews() {
        List<View> views = new ArrayList<View>();
        Activity a = current();
        if (a == null) return views;
        ViewGroup content = a.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) views.add(content.getChildAt(i));
        return views;
    }

    /** Platform dialogs (android.app.Dialog) now showing. */
    public List<Dialog> shownDialogs() {
        List<Dialog> showing = new ArrayList<Dialog>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) showing.add(d);
        }
        return showing;
    }

    /** A report of what shows: the front activity, the views over its content, dialogs and toasts. */
    public String describe() {
        StringBuilder s = new StringBuilder();
        Activity a = current();
        s.append("activity: ").append(a == null ? "(none)" : a.getClass().getName()).append('\n');
        for (Entry e : stack) {
            if (e.activity() != a) s.append("  below it: ").append(e.activity().getClass().getName()).append('\n');
        }
        s.append("window content (bottom to top):\n");
        for (View v : contentViews()) {
            s.append("  ").append(v.getClass().getName());
            if (v.getVisibility() != View.VISIBLE) s.append(" (not visible)");
            String text = texts(v);
            if (!text.isEmpty()) s.append(": ").append(text);
            s.append('\n');
        }
        for (Dialog d : shownDialogs()) {
            s.append("dialog: ").append(d.getClass().getName()).append(": ")
                    .append(texts(d.getWindow().getDecorView())).append('\n');
        }
        if (ShadowToast.getLatestToast() != null) {
            s.append("last toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return s.toString();
    }

    /** The texts of the visible text views inside v, joined by " | ". */
    public static String texts(View v) {
        StringBuilder s = new StringBuilder();
        collectTexts(v, s);
        return s.toString();
    }

    private static void collectTexts(View v, StringBuilder s) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim().replace('\n', ' ');
            if (!t.isEmpty()) s.append(s.length() == 0 ? "" : " | ").append(t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), s);
        }
    }

    /**
     * Draws the front activity's whole window, and any platform dialogs over it, into a PNG.
     * Needs Robolectric's native graphics ({@code @GraphicsMode(NATIVE)}). The stand-in GL draws
     * nothing, so the GL view's area shows the window background.
     */
    public File screenshot(File file) throws IOException {
        View decor = current().getWindow().getDecorView();
        if (decor.isLayoutRequested()) {
            // A layout still pending (e.g. the app crashed before its traversal ran).
            decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        decor.draw(canvas);
        for (Dialog d : shownDialogs()) {
            View dv = d.getWindow().getDecorView();
            canvas.save();
            canvas.translate((decor.getWidth() - dv.getWidth()) / 2f, (decor.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        // Through memory: the native compress cannot write to a file stream without extra JVM opens.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(file.toPath(), png.toByteArray());
        return file;
    }

    /** The value of a field declared by the object's class or a superclass, or null if none. */
    public static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /** Ends the activities, the server stand-in and the stand-in GL threads. */
    public void close() {
        try {
            while (!stack.isEmpty()) {
                Entry e = stack.remove(stack.size() - 1);
                if (!e.stopped) e.controller.pause().stop();
                e.controller.destroy();
            }
        } finally {
            if (server != null) server.stop();
            ShadowGLThread.stopAll();
        }
    }
}
