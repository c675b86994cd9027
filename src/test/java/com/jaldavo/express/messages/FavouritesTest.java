/*
 * Tests the favourites screen opened from the profile tab for a newly logged-in user. collect
 * subscribes a waybill on the server and also inserts a collected entry into the local query
 * history, since the screen changes both. The first test lists three entries, opens one, cancels
 * one and clears all after the confirm dialog. The second covers a cancel that fails, a clear that
 * fails and a screen that was opened offline. Tests read both the server's collectibles and the
 * local is_collect flag to show that the two stay in step.
 */
package com.jaldavo.express.messages;

import static com.jaldavo.express.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.activity.order.QueryResultActivity;
import com.jaldavo.express.activity.user.MyCollectActivity;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.bean.Bill;
import com.jaldavo.express.bean.WaybillInfo;
import com.jaldavo.express.db.dao.HistoryDao;
import com.jaldavo.express.ui.StoCommonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My favourites from the profile tab: the list, a tap opens the tracking result, cancel one, clear all after confirming. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /** Collects a waybill as the tracking result screen does, and marks it collected in the local query history. */
    private static void collect(HistoryDao history, String mailNo) {
        // Bound to the current session; rc 0 is the success code asserted for the subscribe call.
        Bill bill = new Bill();
        bill.sessionId = AppConfig.sessionId;
        bill.mailNo = mailNo;
        bill.collectState = "0";
        assertEquals(0, ServiceProvider.getBillService().subscribe(bill).rc);
        WaybillInfo info = new WaybillInfo();
        info.track_num = mailNo;
        info.query_time = "2026-01-01 10:00:00";
        // is_collect 1 marks the waybill as collected locally; cancelling or clearing must set it
        // back to 0.
        info.is_collect = 1;
        history.insert(info);
    }

    /**
     * Returns the ListView inside the screen's lvCollect pull list.
     */
    private static ListView rows(MyCollectActivity screen) {
        return pullList(screen, R.id.lvCollect);
    }

    @Test
    public void listOpenCancelOneAndClearAll() {
        login(newMobile());
        HistoryDao history = new HistoryDao(RuntimeEnvironment.getApplication());
        // Three waybills are collected in order, and the list shows the newest first, so the third
        // is at the top and the first at the bottom.
        collect(history, "268801234567");
        collect(history, "3368012345678");
        collect(history, "268801234568");
        MyCollectActivity screen = fromProfile(R.id.svMyCollect, MyCollectActivity.class);
        ListView list = rows(screen);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // The short idle after the count lets the rows be laid out before getChildAt reads them.
        idleFor(100);
        assertEquals("268801234568", text(list.getChildAt(0), R.id.tv_code));
        assertEquals("268801234567", text(list.getChildAt(2), R.id.tv_code));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_delete_all).getVisibility());

        // The middle row is the second waybill, and a click opens the tracking result with its
        // number as the "code" extra.
        list.getChildAt(1).performClick();
        Intent open = next(screen);
        assertEquals(QueryResultActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("3368012345678", open.getStringExtra("code"));

        // Cancelling removes only that row. Its local flag goes to 0 while the others keep 1, and
        // the server keeps two.
        list.getChildAt(1).findViewById(R.id.tvCancel).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(0, history.findByTrackNum("3368012345678").is_collect);
        assertEquals(1, history.findByTrackNum("268801234567").is_collect);
        assertEquals(2, ServiceProvider.getBillService().getCollectiblesHistory().data.size());

        // Clear all asks for confirmation first. Afterwards the bar hides, local flags and server
        // entries are gone, and the list shows the empty view.
        click(screen, R.id.ll_delete_all);
        assertEquals("是否清空所有收藏？", dialogMessage());
        confirm(null);
        waitFor(() -> screen.findViewById(R.id.ll_delete_all).getVisibility() == View.GONE);
        idleFor(100);
        assertEquals(0, history.findByTrackNum("268801234567").is_collect);
        assertEquals(0, ServiceProvider.getBillService().getCollectiblesHistory().data.size());
        assertTrue(list.getChildAt(0) instanceof StoCommonView);
    }

    @Test
    public void cancelledElsewhereAndFailedClearAreShown() {
        login(newMobile());
        String session = AppConfig.sessionId;
        HistoryDao history = new HistoryDao(RuntimeEnvironment.getApplication());
        collect(history, "268801234567");
        MyCollectActivity screen = fromProfile(R.id.svMyCollect, MyCollectActivity.class);
        ListView list = rows(screen);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);
        // The server's history is emptied behind the screen, so cancelling fails. The row and its
        // local flag are expected to stay unchanged.
        ServiceProvider.getBillService().clearHistory();
        list.getChildAt(0).findViewById(R.id.tvCancel).performClick();
        waitToast("取消收藏失败！");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, history.findByTrackNum("268801234567").is_collect);

        // An invalid session makes clear all fail, and the bar stays visible.
        AppConfig.sessionId = "expired-session";
        click(screen, R.id.ll_delete_all);
        confirm(null);
        waitToast("清除收藏失败");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_delete_all).getVisibility());

        // opened offline, so nothing loaded; back online, clearing all still works
        AppConfig.sessionId = session;
        ConnectivityManager network = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        MyCollectActivity offline = Robolectric.buildActivity(MyCollectActivity.class).setup().get();
        shadowOf(network).setActiveNetworkInfo(online);
        click(offline, R.id.ll_delete_all);
        confirm(null);
        waitLoaded();
        assertEquals(0, ServiceProvider.getBillService().getCollectiblesHistory().data.size());
    }
}
