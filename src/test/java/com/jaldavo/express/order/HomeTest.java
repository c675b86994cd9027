package com.jaldavo.express.order;

import static com.jaldavo.express.order.SendOrderTest.clickDialogOk;
import static com.jaldavo.express.order.SendOrderTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.TestSupport;
import com.jaldavo.express.activity.MainActivity;
import com.jaldavo.express.activity.branch.NearbyBranchActivity;
import com.jaldavo.express.activity.order.OneKeyOrderActivity;
import com.jaldavo.express.activity.order.OrderListStatusActivity;
import com.jaldavo.express.activity.order.QueryMainActivity;
import com.jaldavo.express.activity.tools.ContactActivity;
import com.jaldavo.express.activity.tools.StoDescriptionActivity;
import com.jaldavo.express.activity.tools.ToolsMainActivity;
import com.jaldavo.express.activity.user.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The home tab: banners from the server, the notice line and the tiles. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() {
        TestSupport.server();
        AppConfig.city = "";
        AppConfig.msgCount = 0;
    }

    private static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleFor(0);
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private static boolean focused(ViewGroup dots, int index) {
        return shadowOf(dots.getChildAt(index).getBackground()).getCreatedFromResId() == R.drawable.point_focus;
    }

    private static String opened(MainActivity main, int tile) {
        main.findViewById(tile).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void bannersNoticeAndTiles() throws Exception {
        MainActivity main = home();
        ViewGroup dots = main.findViewById(R.id.ll_point);
        TestSupport.waitFor(() -> dots.getChildCount() == 3);
        TestSupport.waitFor(() -> main.findViewById(R.id.ftv_news).getVisibility() == View.VISIBLE);
        assertTrue(text(main.getWindow().getDecorView(), R.id.ftv_news).startsWith("清明节期间"));
        assertTrue(focused(dots, 0));

        // A tap on a banner opens its page; the third has none.
        ViewGroup pager = main.findViewById(R.id.home_vp);
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            pager.getChildAt(i).findViewById(R.id.iv_image).performClick();
            Intent page = shadowOf(main).getNextStartedActivity();
            if (page != null) {
                assertEquals(StoDescriptionActivity.class.getName(), page.getComponent().getClassName());
                assertEquals(1, page.getIntExtra("URL_TYPE", 0));
                pages.add(page.getStringExtra("DESCRIPTION").replaceAll(".*/", ""));
            }
        }
        assertEquals(3, pager.getChildCount());
        assertTrue(pages.toString(), pages.size() == 2 && pages.contains("banner1.html") && pages.contains("banner2.html"));
        // The pages turn by themselves, the dots follow.
        TestSupport.idleFor(3500);
        assertTrue(focused(dots, 1) && !focused(dots, 0));

        // The banners stay from the cache when the server can't be reached.
        String server = System.getProperty("express.server");
        System.setProperty("express.server", "http://127.0.0.1:1/ExpressApp");
        try {
            MainActivity offline = home();
            Thread.sleep(500);
            TestSupport.idleFor(100);
            assertEquals(3, ((ViewGroup) offline.findViewById(R.id.ll_point)).getChildCount());
        } finally {
            System.setProperty("express.server", server);
        }

        assertEquals(QueryMainActivity.class.getName(), opened(main, R.id.home_arl_query));
        assertEquals(ContactActivity.class.getName(), opened(main, R.id.home_arl_server));
        assertEquals(ToolsMainActivity.class.getName(), opened(main, R.id.home_arl_tool));
        assertEquals(OneKeyOrderActivity.class.getName(), opened(main, R.id.home_arl_quick));
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(NearbyBranchActivity.class.getName(), opened(main, R.id.home_arl_near));
    }

    @Test
    public void tilesAskForLoginOrUpdate() {
        MainActivity main = home();
        assertNull(opened(main, R.id.home_arl_order));
        clickDialogOk();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        AppConfig.city = TestSupport.server().addUser("15560000031", "123456");
        assertEquals(OrderListStatusActivity.class.getName(), opened(main, R.id.home_arl_order));

        AppConfig.msgCount = 1;
        assertNull(opened(main, R.id.home_arl_quick));
        assertEquals("当前版本不可以用，请您下载更新", ShadowToast.getTextOfLatestToast());
    }
}
