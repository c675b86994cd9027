/*
 * Exercises the messages tab of MainActivity against server(). Before each test it adds two
 * messages for a new login: type 0 carrying an order number and type 1 carrying a waybill number.
 * Rows come back newest first. The helpers wait for both rows, read a row's text views, and swipe
 * a row open to expose its delete action. The later section holds the server's monitor so that a
 * reload and two deletes are all sent before any of them is answered.
 */
package com.jaldavo.express.messages;

import static com.jaldavo.express.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.activity.MainActivity;
import com.jaldavo.express.activity.order.OrderInfoActivity;
import com.jaldavo.express.activity.order.QueryResultActivity;
import com.jaldavo.express.api.ServiceProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The messages tab (MainActivity's third tab): the list, a tap opens the order or the waybill and marks it read,
 * swipe to delete one, delete all. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTabTest {
    /**
     * The number logged in by the setup, kept so later messages go to the same account.
     */
    private String mobile;

    @Before
    public void loggedInWithTwoMessages() {
        // as SplashActivity sets it at start: the rows are as wide as the screen
        AppConfig.screenWidth = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        mobile = login(newMobile());
        // A type 0 message opens OrderInfoActivity with its number as orderId; a type 1 message
        // opens QueryResultActivity with it as code, as the first test checks.
        server().addMessage(mobile, 0, "880001", "已下单");
        server().addMessage(mobile, 1, "3368012345678", "【上海青浦】已发出");
    }

    private static ListView messages(MainActivity main) {
        ListView list = pullList(main, R.id.slv);
        // The list counts as ready only once two rows are bound, so callers must have exactly two
        // messages at that point.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        return list;
    }

    private static TextView text(ListView list, int row, int id) {
        return (TextView) list.getChildAt(row).findViewById(id);
    }

    /**
     * Drags sideways across the row and waits a second for it to settle. The row must then have
     * scrolled by exactly the width of its action view, so a row left only partly open fails here.
     */
    private static void swipeOpen(ListView list, int row) {
        HorizontalScrollView scroll = (HorizontalScrollView) list.getChildAt(row);
        drag(scroll, 300, 20, 20, 22, 5, 20);
        idleFor(1000);
        assertEquals(scroll.findViewById(R.id.action).getWidth(), scroll.getScrollX());
    }

    /**
     * Resolves a colour resource to the int that getCurrentTextColor returns, so unread and read
     * rows can be told apart.
     */
    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    @Test
    public void openMarksReadSwipeDeletesOneAndDeleteAllEmpties() {
        MainActivity main = mainTab(R.id.scv_news).get();
        ListView list = messages(main);
        // The waybill message was added last, so it is row 0; the prefix 运单号 or 订单号 shows which
        // kind of number the row carries.
        assertEquals("运单号:3368012345678", text(list, 0, R.id.tv_num).getText().toString());
        assertEquals("最新状态:【上海青浦】已发出", text(list, 0, R.id.tv_status).getText().toString());
        assertEquals("订单号:880001", text(list, 1, R.id.tv_num).getText().toString());
        // tv_bl marks an unread row; after the tap the same row turns tv_gray.
        assertEquals(color(R.color.tv_bl), text(list, 0, R.id.tv_num).getCurrentTextColor());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_delete_all).getVisibility());

        // Taps inside the visible part of the row, away from the hidden delete action.
        tap(list.getChildAt(0), 100, 20);
        Intent waybill = next(main);
        assertEquals(QueryResultActivity.class.getName(), waybill.getComponent().getClassName());
        assertEquals("3368012345678", waybill.getStringExtra("code"));
        waitFor(() -> text(list, 0, R.id.tv_num).getCurrentTextColor() == color(R.color.tv_gray));
        // isRead 1 on the server's first message proves the read mark was sent, not only
        // repainted.
        assertEquals(1, ServiceProvider.getUserService().getNews().data.get(0).isRead);
        tap(list.getChildAt(1), 100, 20);
        Intent order = next(main);
        assertEquals(OrderInfoActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("880001", order.getStringExtra("orderId"));

        swipeOpen(list, 0);
        // Deletes the waybill row; the order message then moves up to row 0.
        list.getChildAt(0).findViewById(R.id.action).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Lets the list rebind its rows after the adapter change before row 0 is read.
        idleFor(100);
        assertEquals("订单号:880001", text(list, 0, R.id.tv_num).getText().toString());
        assertEquals(1, ServiceProvider.getUserService().getNews().data.size());

        // Delete all empties the server's list and hides its own button once the list is empty.
        click(main, R.id.ll_delete_all);
        waitFor(() -> main.findViewById(R.id.ll_delete_all).getVisibility() == View.GONE);
        assertEquals(0, ServiceProvider.getUserService().getNews().data.size());

        // a message of another kind opens nothing; two deletes in quick succession, tapped before the answer of a
        // reload (the server answers once the block is left), remove both
        server().addMessage(mobile, 2, "A1", "系统维护通知");
        server().addMessage(mobile, 1, "3368012345679", "已签收");
        // This broadcast makes the tab reload its messages from the server.
        main.sendBroadcast(new Intent("com.jaldavo.express.update.news"));
        messages(main);
        // Row 1 is the type 2 message, the older of the two, and tapping it starts no screen.
        tap(list.getChildAt(1), 100, 20);
        assertNull(next(main));
        swipeOpen(list, 1);
        // Holding the server's monitor keeps the reload and both deletes pending. idleFor(0) lets
        // the broadcast be handled first, so the reload is already in flight when the two actions
        // are clicked, and both deletes must outlast its answer.
        synchronized (server()) {
            main.sendBroadcast(new Intent("com.jaldavo.express.update.news"));
            idleFor(0);
            list.getChildAt(0).findViewById(R.id.action).performClick();
            list.getChildAt(1).findViewById(R.id.action).performClick();
        }
        // Once the first child is no longer a HorizontalScrollView, no message row is left.
        waitFor(() -> !(list.getChildAt(0) instanceof HorizontalScrollView));
        assertEquals(0, ServiceProvider.getUserService().getNews().data.size());
    }

    @Test
    public void failedDeletesKeepTheList() {
        MainActivity main = mainTab(R.id.scv_news).get();
        ListView list = messages(main);
        // After clearNews the server no longer holds the message, so the delete fails and both
        // rows stay.
        ServiceProvider.getUserService().clearNews();
        swipeOpen(list, 1);
        list.getChildAt(1).findViewById(R.id.action).performClick();
        waitToast("服务器忙，删除失败！");
        assertEquals(2, list.getAdapter().getCount());

        // With an unknown session the delete all is refused, and its button stays visible.
        AppConfig.sessionId = "expired-session";
        click(main, R.id.ll_delete_all);
        waitToast("服务器忙，删除失败！");
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_delete_all).getVisibility());
    }
}
