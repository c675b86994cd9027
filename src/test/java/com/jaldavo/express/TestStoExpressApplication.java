/*
 * Replaces the app for tests: before the app's own onCreate it resets AppConfig's statics and
 * starts the shared test server, and afterwards it routes every AsyncTask through one static
 * single-thread executor and counts the tasks still in flight. It also records every activity it
 * creates. At a test's end afterTest cancels Timer fields on those activities. It then drains
 * tasks and looper in two rounds, and finishTasks lets tests wait for the same quiet state.
 */
package com.jaldavo.express;

import android.app.Activity;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app under test (robolectric.properties): StoExpressApplication, whose background tasks (NetworkTask) run one
 * after another as AsyncTask's serial executor runs them, and finish before a test ends, so that no answer of one
 * test lands in the next. Each test starts as a fresh process would: the server up, nobody logged in, no update block,
 * no screen size until a splash sets it, the default location.
 * At a test's end the screens' countdown timers are cancelled and the image loader stopped: their threads would
 * otherwise post into the next test's looper while no application is set up.
 */
public class TestStoExpressApplication extends StoExpressApplication implements TestLifecycleApplication {
    /**
     * Static, so one thread serves every test in the JVM; tasks run strictly in the order they
     * were submitted.
     */
    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor();
    /**
     * Counts tasks submitted but not finished. It is raised before the task is handed to SERIAL,
     * so finishTasks can never see zero in the gap between submit and start.
     */
    private static final AtomicInteger RUNNING = new AtomicInteger();
    /**
     * Entries are never removed, so afterTest also reaches activities that were already destroyed.
     */
    private final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        // Starting the server first sets the express.server system property before the app's own
        // onCreate runs.
        TestSupport.server();
        AppConfig.sessionId = "";
        AppConfig.mobileNo = "";
        AppConfig.msgCount = 0;
        AppConfig.serverTimeOffset = 0;
        AppConfig.ringMode = 0;
        AppConfig.screenWidth = 0;
        AppConfig.screenHeight = 0;
        // The default location every test starts from.
        AppConfig.latitude = 31.1806063083;
        AppConfig.longitude = 121.1852003612;
        super.onCreate();
        // Every AsyncTask is submitted here instead of to Robolectric's default executor. The
        // finally block lowers the count even when a task throws, so a failing task cannot make
        // finishTasks hang.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            RUNNING.incrementAndGet();
            SERIAL.execute(() -> {
                try {
                    task.run();
                } finally {
                    RUNNING.decrementAndGet();
                }
            });
        });
        // Only creation is tracked; the other callbacks do nothing.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * Cancels every Timer-typed field declared directly on each activity's class (fields of
     * superclasses are not scanned), then drains background work, idles 100 ms, drains again and
     * stops the image loader.
     */
    @Override
    public void afterTest(Method method) {
        for (Activity activity : activities) {
            for (Field field : activity.getClass().getDeclaredFields()) {
                if (field.getType() == Timer.class) {
                    try {
                        field.setAccessible(true);
                        Timer timer = (Timer) field.get(activity);
                        if (timer != null) {
                            timer.cancel();
                        }
                    } catch (IllegalAccessException e) {
                        // An access failure fails the test rather than leaving a timer running
                        // into the next one.
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        finishTasks();
        // the frame the last change scheduled is drawn while the test's app is alive (not in the next test's start)
        TestSupport.idleFor(100);
        // The second drain catches tasks that the frame or posts run during the idle started.
        finishTasks();
        ImageLoader.getInstance().stop();
    }

    /** Waits until the app's background tasks are done and their answers handled. */
    public static void finishTasks() {
        // waitFor idles the main looper while it polls, so the answers the tasks post back are
        // handled too. Throws AssertionError after 10 s.
        TestSupport.waitFor(() -> RUNNING.get() == 0);
        // Runs whatever became due on the looper after the last task ended.
        TestSupport.idleFor(0);
    }
}
