/*
 * Checks the main screen's four tabs. Each tab sets the title text or the logo and shows or hides
 * the tools icon, and only one tab's fragment is visible at a time. On the send tab, the tools
 * popup opens description pages, and its bottom view closes it. Back first closes an open popup,
 * then needs a second press within two seconds to finish. Each test builds a fresh activity in
 * start, and tap idles after clicking so that posted work finishes before assertions.
 */
package com.jaldavo.express.main;

import static com.jaldavo.express.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jaldavo.express.R;
import com.jaldavo.express.TestSupport;
import com.jaldavo.express.activity.MainActivity;
import com.jaldavo.express.activity.tools.StoDescriptionActivity;
import com.jaldavo.express.address.HomeFragment;
import com.jaldavo.express.address.MineFragment;
import com.jaldavo.express.address.NewsFragment;
import com.jaldavo.express.address.SendFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The main screen: four tabs, the send tab's tools popup, and back twice to leave. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    private MainActivity main;

    @Before
    public void start() {
        // A fresh activity per test, so tab state and the back-press timer never carry over.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Idling 100 ms after the click lets fragment transactions and title changes posted by the
     * click run before the caller asserts.
     */
    private void tap(int id) {
        main.findViewById(id).performClick();
        TestSupport.idleFor(100);
    }

    /** Title text or logo, tools icon, and which fragment alone is shown. */
    private void assertTab(String title, boolean logo, boolean tools, Class<?> fragment) {
        TextView titleView = (TextView) main.findViewById(R.id.tv_title);
        assertEquals(title, titleView.getText().toString());
        assertEquals(logo, titleView.getVisibility() != View.VISIBLE);
        assertEquals(logo, main.findViewById(R.id.iv_image).getVisibility() == View.VISIBLE);
        assertEquals(tools, main.findViewById(R.id.rl_right).getVisibility() == View.VISIBLE);
        int shown = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f != null && !f.isHidden()) {
                assertEquals(fragment, f.getClass());
                shown++;
            }
        }
        assertEquals(1, shown);
    }

    /** Opens the tools popup, taps an item and returns the page that the opened screen loads. */
    private String openTool(int id) {
        // The popup must be showing, an item click must start the description screen, and
        // view_bottom must close the popup; the started intent is then built into a real screen so
        // the URL it loads can be read.
        tap(R.id.rl_right);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(id).performClick();
        Intent intent = next(main);
        assertEquals(StoDescriptionActivity.class.getName(), intent.getComponent().getClassName());
        popup.getContentView().findViewById(R.id.view_bottom).performClick();
        assertFalse(popup.isShowing());
        StoDescriptionActivity page = Robolectric.buildActivity(StoDescriptionActivity.class, intent).setup().get();
        return shadowOf((WebView) page.findViewById(R.id.wv)).getLastLoadedUrl();
    }

    @Test
    public void tabsSwitchFragmentsTitlesAndTools() {
        assertTab("首页", true, false, HomeFragment.class);
        tap(R.id.scv_send);
        assertTab("我要寄件", false, true, SendFragment.class);
        // Clears earlier starts so next(main) inside openTool returns the tool item's intent and
        // not an older one.
        shadowOf(main).clearNextStartedActivities();
        assertEquals("file:///android_asset/tool/send.html", openTool(R.id.scv_flow));
        assertEquals("file:///android_asset/tool/contraband.html", openTool(R.id.scv_contraband));
        tap(R.id.scv_news);
        assertTab("我的消息", false, false, NewsFragment.class);
        tap(R.id.scv_my);
        assertTab("个人中心", false, false, MineFragment.class);
        tap(R.id.scv_home);
        assertTab("首页", true, false, HomeFragment.class);
        // Recreated (turned, say), it takes up the fragments the manager restored and adds none on top.
        main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        assertTab("首页", true, false, HomeFragment.class);
        tap(R.id.scv_my);
        assertTab("个人中心", false, false, MineFragment.class);
    }

    @Test
    public void backClosesThePopupThenLeavesOnlyOnASecondPressWithinTwoSeconds() throws InterruptedException {
        tap(R.id.scv_send);
        tap(R.id.rl_right);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // With the popup open, back only closes it and the activity stays.
        main.onBackPressed();
        assertFalse(popup.isShowing());
        assertFalse(main.isFinishing());

        // The second back shows the press-again toast. After sleeping past two seconds the third
        // press counts as a first press again, and only the fourth, within the window, finishes.
        main.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100); // the code reads the wall clock
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
