package com.jaldavo.express;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaldavo.express.server.ExpressServer;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Starts the replacement server once for the test JVM and waits for the app's background tasks. */
public final class TestSupport {
    private static ExpressServer server;

    private TestSupport() {
    }

    public static synchronized ExpressServer server() {
        if (server == null) {
            server = ExpressServer.start(0);
            System.setProperty("express.server", server.getBaseUrl());
        }
        return server;
    }

    /** Runs the main looper until the condition holds (the NetworkTasks answer from their own threads). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the main looper's clock run, for animations and delayed posts. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
