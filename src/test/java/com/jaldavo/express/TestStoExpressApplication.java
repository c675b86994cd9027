package com.jaldavo.express;

import java.lang.reflect.Method;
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
 */
public class TestStoExpressApplication extends StoExpressApplication implements TestLifecycleApplication {
    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor();
    private static final AtomicInteger RUNNING = new AtomicInteger();

    @Override
    public void onCreate() {
        TestSupport.server();
        AppConfig.city = "";
        AppConfig.address = "";
        AppConfig.msgCount = 0;
        AppConfig.lastUpdateTime = 0;
        AppConfig.netState = 0;
        AppConfig.screenWidth = 0;
        AppConfig.screenHeight = 0;
        AppConfig.latitude = 31.1806063083;
        AppConfig.longitude = 121.1852003612;
        super.onCreate();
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
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        finishTasks();
        // the frame the last change scheduled is drawn while the test's app is alive (not in the next test's start)
        TestSupport.idleFor(100);
        finishTasks();
    }

    /** Waits until the app's background tasks are done and their answers handled. */
    public static void finishTasks() {
        TestSupport.waitFor(() -> RUNNING.get() == 0);
        TestSupport.idleFor(0);
    }
}
