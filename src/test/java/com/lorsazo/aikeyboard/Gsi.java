/*
 * Starts a Python server script on a free local port as a child process and points GsiApi at it
 * through the "gsi.api" system property. It also holds helpers the Robolectric tests share:
 * pumping the main looper until a condition holds, finding a button by caption in a view tree, and
 * a shadow that records input-method switching. start must run before any GsiApi call, and stop
 * after. The process handle is a static field that both use.
 */
package com.lorsazo.aikeyboard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/** Test helpers: the GSI stand-in on a free port, and waiting for the app's workers. */
final class Gsi {
    private static Process server;

    static void start() throws Exception {
        int port;
        // Binding port 0 makes the OS choose a free port. The socket closes at once so the script
        // can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        server = new ProcessBuilder("python3", "stubs/gsi_server.py", "" + port).redirectErrorStream(true).redirectOutput(new File("target/gsi-stub.log")).start();
        // This is set before waiting, because GsiApi.call reads the property on every call.
        System.setProperty("gsi.api", "http://localhost:" + port);
        // Polls up to 200 times, 50 ms apart (about 10 s), until a TCP connect succeeds. A refused
        // connect throws, and the catch swallows it.
        for (int i = 0; i < 200; i++) {
            try (Socket up = new Socket("localhost", port)) { return; } catch (Exception notYet) { Thread.sleep(50); }
        }
        throw new IllegalStateException("GSI stand-in did not start");
    }

    static void stop() { server.destroy(); }

    /** Runs what the app's threads posted to the main looper until done holds, for at most 10 s. */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Worker threads run in real time, so each pass sleeps to let them progress, then idles
        // the paused main looper to run what they posted. If done already holds, the method
        // returns at once.
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first button under view that shows caption, or null. */
    static Button button(View view, String caption) {
        // Needs an exact text match. The search is depth-first in child order.
        if (view instanceof Button b && b.getText().toString().equals(caption)) return b;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) { Button found = button(group.getChildAt(i), caption); if (found != null) return found; }
        return null;
    }

    /** The system's input-method switching, recorded. */
    @Implements(InputMethodManager.class)
    public static class Ime extends ShadowInputMethodManager {
        /**
         * These static flags outlive each test, so tests reset them before acting.
         */
        static boolean switched, picker;

        /**
         * Reports success without switching anything.
         */
        @Implementation protected boolean switchToNextInputMethod(IBinder token, boolean onlyCurrentIme) { return switched = true; }

        @Implementation protected void showInputMethodPicker() { picker = true; }
    }
}
