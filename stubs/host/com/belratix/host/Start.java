package com.belratix.host;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Host start (not part of the game): starts the program under Robolectric as a device would. The
 * manifest's Application (created by Robolectric), then its launcher activity, with the host's
 * stand-ins: the GL thread ({@link ShadowGLThread}), the device's Android id, and the game server
 * stand-in on loopback. It lets the app run until its first screen is up (the launcher page has
 * initialized and its title screen is gone, or a dialog shows), writes a screenshot of the window
 * to target/start.png and prints which activity and which dialogs and overlays show.
 * System property start.server=off starts it without the server stand-in; start.timeout is the
 * wait in seconds (default 120). Run by the README's start command; the name keeps it out of the
 * test suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLThread.class, qualifiers = AppHost.DEVICE)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        boolean withServer = !"off".equals(System.getProperty("start.server"));
        long timeout = Long.getLong("start.timeout", 120) * 1000;
        try (AppHost host = new AppHost()) {
            if (withServer) host.startServer();
            host.androidId(AppHost.ANDROID_ID);
            host.launch();
            boolean up = false;
            try {
                up = host.pumpUntil(() -> firstScreenUp(host), timeout);
                // Lets the screen settle (fade-ins) before the screenshot.
                if (up) host.pump(1000);
            } finally {
                // Also when the app crashed: what showed last.
                File png = host.current() == null ? null : host.screenshot(new File("target/start.png"));
                System.out.println("==== " + (up ? "first screen up" : "first screen NOT up")
                        + (withServer ? "" : " (server stand-in not running)"));
                System.out.print(host.describe());
                System.out.println("screenshot: " + (png == null ? "(no window)" : png.getAbsolutePath()));
            }
            assertTrue("the first screen did not come up within " + timeout / 1000 + " s", up);
        }
    }

    /** The front page has initialized and taken its title screen away, or a dialog shows. */
    private static boolean firstScreenUp(AppHost host) {
        Activity a = host.current();
        if (a == null) return false;
        if (!host.shownDialogs().isEmpty()) return true;
        for (View v : host.contentViews()) {
            if (isA(v, "com.belratix.base.view.DialogView") && v.getVisibility() == View.VISIBLE) return true;
        }
        return Boolean.TRUE.equals(AppHost.field(a, "initialized")) && AppHost.field(a, "titleScreenView") == null;
    }

    private static boolean isA(Object o, String className) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(className)) return true;
        }
        return false;
    }
}
