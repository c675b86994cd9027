package com.jaldavo.express.messages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.TestSupport;
import com.jaldavo.express.activity.MainActivity;
import com.jaldavo.express.bean.User;
import com.jaldavo.express.db.dao.UserDao;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** How the tests of this package reach the screens: a user logged in as LoginActivity leaves it, and the main screen's tabs. */
final class Screens {
    private Screens() {
    }

    /** A new user (mobile 1559xxxxxxx) on the server, logged in on the device as LoginActivity stores a login. */
    static String login() {
        String mobile;
        String session = null;
        do {
            mobile = String.format("1559%07d", (int) (Math.random() * 10000000));
            try {
                session = TestSupport.server().addUser(mobile, "123456");
            } catch (IllegalStateException taken) {
                // another test's number; draw again
            }
        } while (session == null);
        User user = new User();
        user.mobileNo = mobile;
        user.sessionId = session;
        new UserDao(RuntimeEnvironment.getApplication()).insert(user);
        AppConfig.city = session;
        AppConfig.address = mobile;
        return mobile;
    }

    /** The main screen on one of its bottom tabs (scv_home, scv_send, scv_news, scv_my). */
    static MainActivity mainTab(int tabId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(tabId).performClick();
        TestSupport.idleFor(100);
        return main;
    }

    /** Taps a row of the profile tab and returns what it starts. */
    static Intent profileRow(int rowId) {
        MainActivity main = mainTab(R.id.scv_my);
        main.findViewById(rowId).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Taps a row of the profile tab and returns the screen it starts. */
    static <T extends Activity> T openFromProfile(int rowId, Class<T> screen) {
        return Robolectric.buildActivity(screen, profileRow(rowId)).setup().get();
    }

    /** A finger drag on a view, from (x0, y0) to (x1, y1). */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
