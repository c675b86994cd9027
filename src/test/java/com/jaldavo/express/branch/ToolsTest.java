/*
 * Tests the tools screen reached from the home tile: a three-cell grid whose first two cells open
 * the description screen with a bundled HTML page and whose third opens the freight query, then
 * the freight quote built from two regions and a weight, and the customer service call. Every test
 * starts from a fresh main screen made in setUp; tools() taps the tile and returns the screen it
 * opens, and cell() clicks a grid item by position. Unlike the branch tests, no permission is
 * granted up front, so the call test sees the permission request first.
 */
package com.jaldavo.express.branch;

import static com.jaldavo.express.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.GridView;

import com.jaldavo.express.R;
import com.jaldavo.express.activity.MainActivity;
import com.jaldavo.express.activity.order.OneKeyOrderActivity;
import com.jaldavo.express.activity.tools.ContactActivity;
import com.jaldavo.express.activity.tools.FreightQueryActivity;
import com.jaldavo.express.activity.tools.StoDescriptionActivity;
import com.jaldavo.express.activity.tools.ToolsMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The tools grid, its pages, the freight quote and the customer service call (a banner's page: TrackTest). */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    /**
     * The home screen shared by the helpers; it is replaced before each test by setUp.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        main = home();
    }

    /**
     * Robolectric draws nothing, so the page is identified by the last URL the WebView was asked
     * to load, read from its shadow.
     */
    private static String page(StoDescriptionActivity page) {
        return shadowOf((WebView) page.findViewById(R.id.wv)).getLastLoadedUrl();
    }

    private ToolsMainActivity tools() {
        click(main, R.id.home_arl_tool);
        return openNext(main, ToolsMainActivity.class);
    }

    /**
     * performItemClick needs the child view, so the position must refer to a cell that is already
     * laid out; the position is passed as the item id as well.
     */
    private static void cell(ToolsMainActivity tools, int position) {
        GridView grid = (GridView) tools.findViewById(R.id.gvTools);
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    @Test
    public void toolCellsOpenTheirPages() {
        ToolsMainActivity tools = tools();
        GridView grid = (GridView) tools.findViewById(R.id.gvTools);
        // Three laid-out children with a nonzero height show that the grid is really measured and
        // not just given an adapter.
        assertEquals(3, grid.getChildCount());
        assertTrue(grid.getChildAt(0).getHeight() > 0);
        assertEquals("运费查询", text(grid.getChildAt(2), R.id.tv_tool));

        // The first cell opens the description screen titled with the sending steps and loading
        // send.html; the second opens the same screen on contraband.html.
        cell(tools, 0);
        StoDescriptionActivity steps = openNext(tools, StoDescriptionActivity.class);
        assertEquals("寄件流程", text(steps, R.id.tv_title));
        assertEquals("file:///android_asset/tool/send.html", page(steps));
        cell(tools, 1);
        assertEquals("file:///android_asset/tool/contraband.html", page(openNext(tools, StoDescriptionActivity.class)));
        cell(tools, 2);
        openNext(tools, FreightQueryActivity.class);
    }

    @Test
    public void freightQuoteForTwoRegionsAndAWeight() {
        ToolsMainActivity tools = tools();
        cell(tools, 2);
        FreightQueryActivity freight = openNext(tools, FreightQueryActivity.class);
        click(freight, R.id.tv_freight_send_city);
        pickRegion(freight, "上海市", "上海市", "青浦区");
        click(freight, R.id.tv_freight_receive_city);
        pickRegion(freight, "江苏省", "苏州市", "昆山市");
        assertEquals("江苏省 苏州市 昆山市", text(freight, R.id.tv_freight_receive_city));

        // no weight yet: the query button does nothing
        int toasts = ShadowToast.shownToastCount();
        click(freight, R.id.btn_query);
        idleFor(500);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("", text(freight, R.id.tv_sh_price));

        // With a weight the server answers, and the total, first-weight and additional-weight
        // prices are shown exactly as it returns them.
        type(freight, R.id.et_weight, "2.5");
        click(freight, R.id.btn_query);
        waitFor(() -> text(freight, R.id.tv_sh_price).length() > 0);
        assertEquals("16", text(freight, R.id.tv_sh_price));
        assertEquals("10", text(freight, R.id.tv_first_price));
        assertEquals("3", text(freight, R.id.tv_xu_price));

        // a weight the server can't read: the failed answer
        type(freight, R.id.et_weight, "abc");
        click(freight, R.id.btn_query);
        waitToast("查询失败!");

        // The send button opens the one-key order screen and finishes the freight screen, so back
        // does not return to it.
        click(freight, R.id.btn_send);
        openNext(freight, OneKeyOrderActivity.class);
        assertTrue(freight.isFinishing());
    }

    @Test
    public void customerServiceCall() {
        click(main, R.id.home_arl_server);
        ContactActivity contact = openNext(main, ContactActivity.class);
        assertTrue(contact.findViewById(R.id.ivService).getHeight() > 0);
        // the call permission is asked for, and refused
        click(contact, R.id.tvPhone);
        contact.onRequestPermissionsResult(1, new String[] {Manifest.permission.CALL_PHONE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("没有授权拨打电话权限...", ShadowToast.getTextOfLatestToast());

        // Once granted, the tap shows a dialog whose item carries the number, and choosing it
        // starts ACTION_CALL to the number that tvPhone shows.
        grant(Manifest.permission.CALL_PHONE);
        click(contact, R.id.tvPhone);
        clickInDialog("拨打电话--555-0100");
        Intent call = next(contact);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + text(contact, R.id.tvPhone), call.getDataString());
    }
}
