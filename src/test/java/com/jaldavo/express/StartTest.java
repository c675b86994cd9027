/*
 * Drives the app's launcher start through the splash and reads which screen the splash starts
 * next, twice in one test so that the second start sees what the first one saved. A second test
 * seeds a saved user, an older saved version, a vibrate ringer and a marker server-time offset
 * before the start. It then checks what the splash restores into AppConfig and into the JPush
 * alias, and waits for the server-time answer.
 */
package com.jaldavo.express;

import static com.jaldavo.express.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import cn.jpush.android.api.JPushInterface;

import com.jaldavo.express.activity.GuideActivity;
import com.jaldavo.express.activity.MainActivity;
import com.jaldavo.express.activity.SplashActivity;
import com.jaldavo.express.bean.User;
import com.jaldavo.express.db.dao.UserDao;
import com.jaldavo.express.util.SharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Date;

/** The app's start as a launcher does it: the first run shows the guide, a later run the main screen's home tab. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Builds the splash with the launcher intent and lets 3500 ms of looper time pass so its
     * delayed move can fire. It asserts that the splash finished and returns the intent it
     * started.
     */
    private Intent launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        TestSupport.idleFor(3500);
        assertTrue(splash.isFinishing());
        return next(splash);
    }

    @Test
    public void firstRunShowsGuideAndLaterRunOpensHomeTab() {
        assertEquals(GuideActivity.class.getName(), launch().getComponent().getClassName());

        // Within the same test the preferences the first start left are still there, so this
        // second start goes to the main screen and not to the guide.
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Opening main with the splash's own intent checks the extras the splash passed, which
        // land on the home tab titled 首页.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("首页", text(main, R.id.tv_title));
    }

    @Test
    public void savedLoginServerTimeAndRingModeAreRestoredAndANewVersionShowsTheGuideAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        User user = new User();
        user.mobileNo = "15570000001";
        user.sessionId = TestSupport.server().addUser(user.mobileNo, "123456");
        new UserDao(app).insert(user);
        // Not a first run, but the saved version "0.9" differs from the app's, which is what sends
        // this start to the guide (checked below), after which "1.0" is saved.
        SharedPrefUtil.putBoolean(app, "isFirst", false);
        SharedPrefUtil.putString(app, "version", "0.9");
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // A marker value: the waitFor below treats any other value as proof that the server-time
        // answer was handled.
        AppConfig.serverTimeOffset = 1;

        assertEquals(GuideActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals("1.0", SharedPrefUtil.getString(app, "version", ""));
        assertEquals(user.sessionId, AppConfig.sessionId);
        assertEquals(user.mobileNo, AppConfig.mobileNo);
        // The alias is read from the class's private static field, where the splash's alias
        // registration is expected to have stored the mobile number.
        Field alias = JPushInterface.class.getDeclaredField("alias");
        alias.setAccessible(true);
        assertEquals(user.mobileNo, alias.get(null));
        assertEquals(2, AppConfig.ringMode);
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, AppConfig.screenWidth);
        TestSupport.waitFor(() -> AppConfig.serverTimeOffset != 1);
        // The app's clock plus the offset is the server's (to its whole seconds).
        assertTrue(Math.abs(System.currentTimeMillis() + AppConfig.serverTimeOffset - new Date().getTime()) < 3000);
    }
}
