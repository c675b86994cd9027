package com.jaldavo.express.order;

import static com.jaldavo.express.order.SendOrderTest.clickDialogOk;
import static com.jaldavo.express.order.SendOrderTest.login;
import static com.jaldavo.express.order.SendOrderTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.TestSupport;
import com.jaldavo.express.activity.order.OrderInfoActivity;
import com.jaldavo.express.activity.order.OrderListStatusActivity;
import com.jaldavo.express.activity.order.OrderValuationInfoActivity;
import com.jaldavo.express.activity.order.ValuationOrderActivity;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.bean.Order;
import com.jaldavo.express.server.ExpressServer;
import com.jaldavo.express.ui.pullrefreshview.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My orders by status: tabs, paging, cancel, details, rating and its reply. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    private ExpressServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        AppConfig.city = "";
        AppConfig.address = "";
    }

    private String placeOrder(String parcel) {
        Order order = new Order();
        order.sessionId = AppConfig.city;
        order.sendUserName = "赵寄";
        order.sendTelephoneNo = AppConfig.address;
        order.sendAddress = "赵巷镇1号";
        order.sendProvinceName = "上海市";
        order.receiptUserName = "钱收";
        order.receiptTelephoneNo = "13900002222";
        order.receiptAddress = "人民路9号";
        order.receiptProvinceName = "江苏省";
        order.parcelName = parcel;
        order.parcelWeight = "2";
        order.remark = "轻放";
        return ServiceProvider.getOrderService().sendOrder(order).msg.txlogisticid;
    }

    private static int rows(ListView list) {
        return list.getAdapter() == null ? -1 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private static View row(ListView list, String orderId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            View num = child.findViewById(R.id.order_num);
            if (num != null && orderId.equals(text(child, R.id.order_num))) {
                return child;
            }
        }
        throw new AssertionError("no row for " + orderId);
    }

    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100, toY, 0));
        TestSupport.idleFor(3000);
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void myOrdersByStatus() {
        login("15560000011");
        String done = placeOrder("已取件的书");
        for (int i = 0; i < 13; i++) {
            placeOrder("书" + i);
        }
        server.setOrderState(done, 4);
        OrderListStatusActivity screen = Robolectric.buildActivity(OrderListStatusActivity.class).setup().get();
        PullToRefreshListView pull = screen.findViewById(R.id.ptrlv);
        ListView list = pull.getRefreshableView();
        TestSupport.waitFor(() -> rows(list) == 12);

        // Scrolled to the end, the next page of the 13 in progress comes.
        list.setSelection(rows(list));
        TestSupport.idleFor(100);
        drag(list, 300, 200);
        TestSupport.waitFor(() -> rows(list) == 13);
        // Pulled down from the top, page 0 again.
        list.setSelection(0);
        TestSupport.idleFor(100);
        drag(pull, 20, 600);
        TestSupport.waitFor(() -> rows(list) == 12);

        // Cancel the newest with a reason: it leaves this tab and shows under 已取消.
        String newest = text(list.getChildAt(1), R.id.order_num);
        row(list, newest).findViewById(R.id.order_cancel).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etRemark)).setText("不寄了");
        clickDialogOk();
        TestSupport.waitFor(() -> !newest.equals(text(list.getChildAt(1), R.id.order_num)));
        list.findViewById(R.id.tvRight).performClick();
        TestSupport.waitFor(() -> rows(list) == 1 && list.getChildCount() > 1 && list.getChildAt(1).findViewById(R.id.order_num) != null);
        assertEquals(newest, text(list.getChildAt(1), R.id.order_num));
        assertEquals("撤消订单", text(list.getChildAt(1), R.id.order_status));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.order_cancel).getVisibility());

        // The done order, with its waybill number, opens in full.
        list.findViewById(R.id.tvCenter).performClick();
        TestSupport.waitFor(() -> rows(list) == 1 && list.getChildCount() > 1 && done.equals(text(list.getChildAt(1), R.id.order_num)));
        View doneRow = row(list, done);
        assertEquals(View.VISIBLE, doneRow.findViewById(R.id.ll_bill).getVisibility());
        doneRow.performClick();
        ActivityController<OrderInfoActivity> infoScreen = Robolectric.buildActivity(OrderInfoActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup();
        OrderInfoActivity info = infoScreen.get();
        View page = info.getWindow().getDecorView();
        TestSupport.waitFor(() -> done.equals(text(page, R.id.tv_orderId)));
        assertEquals("赵寄  15560000011", text(page, R.id.sender_tv_name));
        assertEquals("钱收  13900002222", text(page, R.id.receiver_tv_name));
        assertEquals("人民路9号", text(page, R.id.receiver_tv_address));
        assertEquals("已取件的书", text(page, R.id.tv_orderName));
        assertEquals("2Kg", text(page, R.id.tv_orderWeight));
        assertEquals("轻放", text(page, R.id.tv_orderDes));
        assertEquals("取件成功", text(page, R.id.tv_orderStatus));
        assertTrue(text(page, R.id.tv_billId).startsWith("77"));

        // Rate it, then see the rating and customer service's reply.
        assertEquals("评价", text(page, R.id.tv_right));
        page.findViewById(R.id.tv_right).performClick();
        ValuationOrderActivity rate = open(info, ValuationOrderActivity.class);
        assertNotNull(text(rate.getWindow().getDecorView(), R.id.tv_name));
        ((RatingBar) rate.findViewById(R.id.rb_star)).setRating(4);
        ((EditText) rate.findViewById(R.id.et_content)).setText("很快");
        assertEquals("还可以输入198字", text(rate.getWindow().getDecorView(), R.id.tv_length));
        rate.findViewById(R.id.btnSubmit).performClick();
        TestSupport.waitFor(rate::isFinishing);
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        infoScreen.pause().resume();
        TestSupport.waitFor(() -> "查看评价".equals(text(page, R.id.tv_right)));
        server.replyValuation(done, "感谢好评");
        page.findViewById(R.id.tv_right).performClick();
        OrderValuationInfoActivity seen = open(info, OrderValuationInfoActivity.class);
        View v = seen.getWindow().getDecorView();
        TestSupport.waitFor(() -> "很快".equals(text(v, R.id.tv_content)));
        assertEquals(4.0f, ((RatingBar) seen.findViewById(R.id.rb_star)).getRating(), 0.01);
        assertEquals(View.VISIBLE, seen.findViewById(R.id.ll_kefu).getVisibility());
        assertEquals("感谢好评", text(v, R.id.tv_answer));
    }

    @Test
    public void refusedCancelEmptyRatingAndMissingOrder() {
        login("15560000012");
        String order = placeOrder("伞");
        OrderListStatusActivity screen = Robolectric.buildActivity(OrderListStatusActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.ptrlv)).getRefreshableView();
        TestSupport.waitFor(() -> rows(list) == 1 && list.getChildCount() > 1);
        // Picked up meanwhile: the server no longer cancels it.
        server.setOrderState(order, 4);
        row(list, order).findViewById(R.id.order_cancel).performClick();
        clickDialogOk();
        TestSupport.waitFor(() -> "亲，订单取消失败!!!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, rows(list));

        Order o = new Order();
        o.orderId = order;
        ValuationOrderActivity rate = Robolectric.buildActivity(ValuationOrderActivity.class,
                new Intent().putExtra("order", o)).setup().get();
        ((EditText) rate.findViewById(R.id.et_content)).setText("   ");
        rate.findViewById(R.id.btnSubmit).performClick();
        assertEquals("请填写您的意见", ShadowToast.getTextOfLatestToast());

        // Another user's order is not found: the details screen says so and closes on OK.
        OrderInfoActivity info = Robolectric.buildActivity(OrderInfoActivity.class,
                new Intent().putExtra("orderId", "DD000000000000")).setup().get();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg) != null
                && "服务器忙".equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_msg)));
        clickDialogOk();
        assertTrue(info.isFinishing());
    }
}
