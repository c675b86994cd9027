package com.jaldavo.express.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.TestSupport;
import com.jaldavo.express.activity.MainActivity;
import com.jaldavo.express.activity.user.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

/** Steps of the account tests: typing, clicking, following a started screen, waiting for a toast. */
final class UserSteps {
    private static final AtomicInteger NEXT = new AtomicInteger((int) Math.floorMod(System.nanoTime(), 9000000L));

    private UserSteps() {
    }

    /** A mobile number no other test uses (prefix 1558). */
    static String newMobile() {
        return "1558" + String.format("%07d", NEXT.incrementAndGet() % 10000000);
    }

    /** A code that is not the one last sent to the mobile. */
    static String wrongCode(String mobile) {
        return "000000".equals(TestSupport.server().lastCode(mobile)) ? "111111" : "000000";
    }

    /** The app's state as after a fresh start with nobody logged in. */
    static void loggedOut() {
        TestSupport.server();
        AppConfig.city = "";
        AppConfig.address = "";
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        TestSupport.idleFor(10);
    }

    static void waitToast(String text) {
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** Starts the screen that activity {@code from} started last, checking that it is {@code cls}. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** The main screen switched to its profile tab ("个人中心"). */
    static ActivityController<MainActivity> profileTab() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clearNextStartedActivities();
        click(main.get(), R.id.scv_my);
        return main;
    }

    /** Logs in on the login screen with mobile and password. */
    static void logIn(String mobile, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_login_name, mobile);
        type(login, R.id.et_login_pwd, password);
        click(login, R.id.btn_login);
        waitToast("登录成功");
    }
}
