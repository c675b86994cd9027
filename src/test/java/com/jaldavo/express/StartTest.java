package com.jaldavo.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.jaldavo.express.activity.GuideActivity;
import com.jaldavo.express.activity.MainActivity;
import com.jaldavo.express.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start as a launcher does it: the first run shows the guide, a later run the main screen's home tab. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Intent launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        TestSupport.idleFor(3500);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstRunShowsGuideAndLaterRunOpensHomeTab() {
        TestSupport.server();
        assertEquals(GuideActivity.class.getName(), launch().getComponent().getClassName());

        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("首页", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
    }
}
