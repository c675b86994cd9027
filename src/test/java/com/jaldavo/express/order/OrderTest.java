/*
 * Covers sending and tracking orders through the screens, checking results against the order,
 * address and user services. Orders come from the send tab, from the one-key form, or straight
 * from the service through placeOrder. setOrderState moves an order between status tabs. The list
 * helpers unwrap HeaderViewListAdapter to count only order rows, and skip child 0, which is the
 * tab header. Two sections hold the server's monitor so that several requests are sent before any
 * answer arrives.
 */
package com.jaldavo.express.order;

import static com.jaldavo.express.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.TestStoExpressApplication;
import com.jaldavo.express.activity.MainActivity;
import com.jaldavo.express.activity.order.OneKeyOrderActivity;
import com.jaldavo.express.activity.order.OrderInfoActivity;
import com.jaldavo.express.activity.order.OrderListStatusActivity;
import com.jaldavo.express.activity.order.OrderStatusActivity;
import com.jaldavo.express.activity.order.OrderValuationInfoActivity;
import com.jaldavo.express.activity.order.ValuationOrderActivity;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.bean.Address;
import com.jaldavo.express.bean.City;
import com.jaldavo.express.bean.Order;
import com.jaldavo.express.bean.Prefecture;
import com.jaldavo.express.bean.Province;
import com.jaldavo.express.ui.pullrefreshview.PullToRefreshListView;
import com.jaldavo.express.ui.wheelView.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sending from the send tab, the one-key order, and my orders by status: tabs, paging, cancel, details, rating. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    /** A default address in 上海市上海市青浦区 (type 0 sender, 1 receiver). */
    private static Address address(String type, String name, String phone) {
        // Fills every field the send tab shows. Province and city share one name, so the sender
        // line reads 上海市上海市青浦区 as asserted.
        Address a = new Address();
        a.sessionId = AppConfig.sessionId;
        a.addressType = type;
        a.isDefault = "0";
        a.userName = name;
        a.telephoneNo = phone;
        a.address = "赵巷镇1号";
        a.provinceId = "310000";
        a.cityId = "310100";
        a.prefectureId = "310118";
        a.provinceName = a.cityName = "上海市";
        a.prefectureName = "青浦区";
        return a;
    }


    @Test
    public void sendParcelFromSendTab() {
        login("15560000001");
        // rc 0 means the address was stored; the send tab then loads the sender and the receiver
        // by itself.
        assertEquals(0, ServiceProvider.getAddressService().addAddress(address("0", "张寄", "15560000001")).rc);
        assertEquals(0, ServiceProvider.getAddressService().addAddress(address("1", "周收", "13900003333")).rc);
        MainActivity main = mainTab(R.id.scv_send).get();
        // The name fields also carry the phone, so the wait only checks how they start.
        waitFor(() -> text(main, R.id.sender_tv_name).startsWith("张寄") && text(main, R.id.receiver_tv_name).startsWith("周收"));
        assertEquals("上海市上海市青浦区 赵巷镇1号", text(main, R.id.sender_tv_address));

        // Another receiver is picked from the address book.
        click(main, R.id.receiver_fl);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("ChooseAddressActivity", screen(pick.intent));
        // Category 1 is the receiver picker, matching addressType "1" of the addresses it returns.
        assertEquals(1, pick.intent.getIntExtra("category", -1));
        // Delivers the chosen address as the picker's result. Clearing the started activities
        // keeps the picker intent from being returned by a later next(main).
        shadowOf(main).receiveResult(pick.intent, 1, new Intent().putExtra("address", address("1", "李收", "13900001111")));
        shadowOf(main).clearNextStartedActivities();
        // The name and the phone are shown on one line, separated by five spaces.
        assertEquals("李收     13900001111", text(main, R.id.receiver_tv_name));

        // Tomorrow, a start at 10:30: the end wheel then shows 12:30 first, and OK returns what it shows.
        click(main, R.id.tv_send_now);
        // Date position 1 is tomorrow; begin wheel item 3 gives the 10:30 start that the assertion
        // below expects.
        Dialog chooser = ShadowDialog.getLatestDialog();
        ((GridView) chooser.findViewById(R.id.gv_date)).performItemClick(null, 1, 1);
        ((WheelView) chooser.findViewById(R.id.wv_begin)).setCurrentItem(3);
        chooser.findViewById(R.id.bt_ok).performClick();
        String slot = text(main, R.id.tv_send_now);
        // The end time defaults to two hours after the start, so 10:30 gives 12:30.
        assertTrue(slot, slot.endsWith(" 10:30:00~12:30:00"));

        type(main, R.id.et_name, "书");
        type(main, R.id.et_weight, "2");
        click(main, R.id.rb_lazy_pay);
        click(main, R.id.bt_commit);
        assertNull(next(main)); // terms not yet agreed
        click(main, R.id.cb_is_agree);
        click(main, R.id.bt_commit);

        // Builds the status screen from the intent the commit started; that screen sends the order
        // and shows its id.
        ActivityController<OrderStatusActivity> sent = Robolectric.buildActivity(OrderStatusActivity.class, next(main)).setup();
        waitFor(() -> text(sent.get(), R.id.tv_order_num).startsWith("请牢记订单号  DD"));
        // The id is whatever follows the fixed prefix, and the wait has already made sure it
        // starts with DD.
        String orderId = text(sent.get(), R.id.tv_order_num).substring("请牢记订单号  ".length());
        // Recreated (turned, say), the screen shows the same order and sends none again.
        OrderStatusActivity status = sent.recreate().get();
        waitFor(() -> text(status, R.id.tv_order_num).startsWith("请牢记订单号  DD"));
        assertEquals("请牢记订单号  " + orderId, text(status, R.id.tv_order_num));
        // tv_name stays hidden for a logged-in sender; it is used only for the account a one-key
        // order creates.
        assertEquals(View.GONE, status.findViewById(R.id.tv_name).getVisibility());
        click(status, R.id.tv_check);
        assertEquals(orderId, next(status).getStringExtra("orderId"));
        Order stored = ServiceProvider.getOrderService().getOrderDetails(orderId).data;
        // The stored start time must equal the slot up to '~'. 到付 follows from rb_lazy_pay, and
        // the receiver is the one picked, not the default.
        assertEquals("到付 李收 上海市,青浦区 " + slot.substring(0, slot.indexOf('~')), stored.payment + " " + stored.receiptUserName
                + " " + stored.sendCityName + " " + stored.appointmentStartTime);
        assertTrue(stored.appointmentEndTime.endsWith(" 12:30:00"));
    }

    @Test
    public void oneKeyOrderMakesAccountForNewSender() {
        // Built with nobody logged in; the form needs no account.
        OneKeyOrderActivity form = Robolectric.buildActivity(OneKeyOrderActivity.class).setup().get();
        // The area from the location, then another from the picker; name and number from the contact picker.
        waitFor(() -> "上海市 上海市 青浦区".equals(text(form, R.id.tv_location)));
        grant(Manifest.permission.READ_CONTACTS);
        // The spaces in the picked number are dropped, giving 15560000002.
        pickContact(form, "王一", "155 6000 0002");
        assertEquals("王一 15560000002", text(form, R.id.et_name) + " " + text(form, R.id.et_phone));
        type(form, R.id.et_address, "华新镇2号");
        type(form, R.id.et_goodsName, "衣服");
        click(form, R.id.cb_is_agree);

        click(form, R.id.tv_location);
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals("ChoosePCPActivity", screen(pick.intent));
        Province province = new Province();
        province.id = "310000";
        province.provinceName = "上海市";
        City city = new City();
        city.id = "310100";
        city.cityName = "上海市";
        Prefecture prefecture = new Prefecture();
        prefecture.id = "310117";
        prefecture.prefectureName = "松江区";
        // The picker answers with code 888, and the picked 松江区 replaces the located 青浦区.
        shadowOf(form).receiveResult(pick.intent, 888, new Intent().putExtra("province", province)
                .putExtra("city", city).putExtra("prefecture", prefecture));
        assertEquals("上海市 上海市 松江区", text(form, R.id.tv_location));

        click(form, R.id.bt_commit);
        Intent submit = next(form);
        // The flag tells the status screen to create an account along with the order.
        assertTrue(submit.getBooleanExtra("isOneKeyOrder", false));
        OrderStatusActivity status = open(OrderStatusActivity.class, submit);
        waitFor(() -> text(status, R.id.tv_order_num).startsWith("请牢记订单号  DD"));
        assertEquals(View.VISIBLE, status.findViewById(R.id.tv_name).getVisibility());
        // The new account uses the sender's number as its name and 123456 as its password.
        assertEquals("账号：15560000002 密码：123456", text(status, R.id.tv_name) + " " + text(status, R.id.tv_pwd));
    }

    @Test
    public void formChecksLoginAndFailedAnswer() {
        // Logged out: the address pickers and submit ask for a login.
        MainActivity main = mainTab(R.id.scv_send).get();
        // Logged out, the sender picker asks to log in, and confirming starts LoginActivity.
        click(main, R.id.sender_fl);
        confirm(null);
        assertEquals("LoginActivity", nextScreen(main));
        click(main, R.id.bt_commit);
        assertEquals("您还没有登录，是否现在登录", dialogMessage());

        // One-key order: an incomplete form does nothing; a sender number the server refuses shows the failure panel.
        OneKeyOrderActivity form = Robolectric.buildActivity(OneKeyOrderActivity.class).setup().get();
        // Forgets the intents started so far, so next(form) sees only what the commit starts.
        shadowOf(form).clearNextStartedActivities();
        type(form, R.id.et_name, "王二");
        type(form, R.id.et_phone, "12345");
        type(form, R.id.et_goodsName, "鞋");
        click(form, R.id.cb_is_agree);
        click(form, R.id.bt_commit);
        assertNull(next(form)); // no address
        Order order = new Order();
        order.sendUserName = "王二";
        order.sendTelephoneNo = "12345";
        order.sendAddress = "华新镇3号";
        order.parcelName = "鞋";
        // Starts the status screen directly with a sender number the server refuses, bypassing the
        // form's own checks.
        OrderStatusActivity status = open(OrderStatusActivity.class, new Intent(form, OrderStatusActivity.class)
                .putExtra("order", order).putExtra("isOneKeyOrder", true));
        waitFor(() -> status.findViewById(R.id.linearFaile).getVisibility() == View.VISIBLE);
    }

    /**
     * Creates an order through the service for the logged-in account and returns the txlogisticid
     * from the answer's msg. Every order has the same sender, receiver, weight and remark, so the
     * detail screen can be checked against fixed text.
     */
    private String placeOrder(String parcel) {
        Order order = new Order();
        order.sessionId = AppConfig.sessionId;
        order.sendUserName = "赵寄";
        order.sendTelephoneNo = AppConfig.mobileNo;
        order.sendAddress = "赵巷镇1号";
        order.sendProvinceName = "上海市";
        order.receiptUserName = "钱收";
        order.receiptTelephoneNo = "13900002222";
        order.receiptAddress = "人民路9号";
        order.parcelName = parcel;
        order.parcelWeight = "2";
        order.remark = "轻放";
        return ServiceProvider.getOrderService().sendOrder(order).msg.txlogisticid;
    }

    private static int rows(ListView list) {
        // Returns -1 before any adapter is set; otherwise the wrapped adapter's count, which
        // leaves out header and footer views.
        return list.getAdapter() == null ? -1 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** The first order row under the tabs, once it shows that order (null: any). */
    private static View first(ListView list, String orderId) {
        // Child 0 is the tab header, so child 1 is the first order row; null is returned until
        // that row shows the wanted order.
        View row = list.getChildCount() > 1 ? list.getChildAt(1) : null;
        boolean shown = row != null && row.findViewById(R.id.order_num) != null
                && (orderId == null || orderId.equals(text(row, R.id.order_num)));
        return shown ? row : null;
    }

    /** A slow finger drag, then the list's animations. */
    private static void pull(View view, float fromY, float toY) {
        // Drags in 10 steps over 100 ms, then lets 3 s pass so the refresh or load-more animation
        // finishes.
        drag(view, 100, fromY, 100, toY, 10, 100);
        idleFor(3000);
    }

    @Test
    public void myOrdersByStatus() {
        login("15560000011");
        // Fourteen orders in all: once the first is moved to state 4, the 13 others stay under the
        // first tab.
        String done = placeOrder("已取件的书");
        for (int i = 0; i < 13; i++) {
            placeOrder("书" + i);
        }
        server().setOrderState(done, 4);
        ActivityController<OrderListStatusActivity> controller = Robolectric.buildActivity(OrderListStatusActivity.class).setup();
        OrderListStatusActivity screen = controller.get();
        PullToRefreshListView pull = screen.findViewById(R.id.ptrlv);
        ListView list = pull.getRefreshableView();
        // The first page holds 12 of the 13 orders.
        waitFor(() -> rows(list) == 12);

        // Scrolled to the end, the next page of the 13 in progress comes; pulled down from the top, page 0 again.
        list.setSelection(rows(list));
        idleFor(100);
        pull(list, 300, 200);
        waitFor(() -> rows(list) == 13);
        list.setSelection(0);
        idleFor(100);
        // Pulling down from the top reloads page 0 alone, which brings the count back to 12.
        pull(pull, 20, 600);
        waitFor(() -> rows(list) == 12);

        // Back on the screen, the tab reloads; before its answer the newest two are cancelled with a reason, the second
        // before the first is answered (the server answers once the block is left): they leave this tab and show under
        // 已取消; the reason reaches the server whole.
        String newest = text(list.getChildAt(1), R.id.order_num);
        String third = text(list.getChildAt(3), R.id.order_num);
        synchronized (server()) {
            // pause and resume start the tab's reload. Inside the block both cancels and their
            // reasons are sent while that reload is still pending, and neither is answered before
            // the block is left.
            controller.pause().resume();
            list.getChildAt(1).findViewById(R.id.order_cancel).performClick();
            confirm("不寄了 & 改天");
            list.getChildAt(2).findViewById(R.id.order_cancel).performClick();
            confirm("不寄了 & 改天");
        }
        waitFor(() -> first(list, third) != null);
        // 已取消 asked for, 处理中 back before it answers: each tab keeps its own orders.
        click(list, R.id.tvRight);
        click(list, R.id.tvLeft);
        TestStoExpressApplication.finishTasks();
        assertEquals(10, rows(list));
        click(list, R.id.tvRight);
        // The two cancelled orders are the only rows of the 已取消 tab, the newest first.
        waitFor(() -> rows(list) == 2 && first(list, newest) != null);
        assertEquals("撤消订单", text(first(list, newest), R.id.order_status));
        assertEquals(View.GONE, first(list, newest).findViewById(R.id.order_cancel).getVisibility());
        // The newest message carries the reason with its '&' intact, so the reason was sent as one
        // value.
        assertEquals("撤消订单：不寄了 & 改天", ServiceProvider.getUserService().getNews().data.get(0).newsContent);

        // The done order, with its waybill number, opens in full.
        click(list, R.id.tvCenter);
        waitFor(() -> rows(list) == 1 && first(list, done) != null);
        // ll_bill shows because this order has a waybill number.
        assertEquals(View.VISIBLE, first(list, done).findViewById(R.id.ll_bill).getVisibility());
        first(list, done).performClick();
        Intent toInfo = next(screen);
        assertEquals("OrderInfoActivity", screen(toInfo));
        ActivityController<OrderInfoActivity> infoScreen = Robolectric.buildActivity(OrderInfoActivity.class, toInfo).setup();
        OrderInfoActivity info = infoScreen.get();
        waitFor(() -> done.equals(text(info, R.id.tv_orderId)));
        // All the detail fields are joined into one string so that a single assertion checks them;
        // the weight is shown with Kg added.
        assertEquals("赵寄  15560000011|钱收  13900002222|人民路9号|已取件的书|2Kg|轻放|取件成功",
                text(info, R.id.sender_tv_name) + "|" + text(info, R.id.receiver_tv_name) + "|" + text(info, R.id.receiver_tv_address)
                        + "|" + text(info, R.id.tv_orderName) + "|" + text(info, R.id.tv_orderWeight) + "|" + text(info, R.id.tv_orderDes)
                        + "|" + text(info, R.id.tv_orderStatus));
        assertTrue(text(info, R.id.tv_billId).startsWith("77"));

        // Rate it, then see the rating and customer service's reply.
        assertEquals("评价", text(info, R.id.tv_right));
        click(info, R.id.tv_right);
        ValuationOrderActivity rate = open(ValuationOrderActivity.class, next(info));
        ((RatingBar) rate.findViewById(R.id.rb_star)).setRating(4);
        type(rate, R.id.et_content, "很快");
        // The two characters typed leave 198, so the counter counts down from 200.
        assertEquals("还可以输入198字", text(rate, R.id.tv_length));
        click(rate, R.id.btnSubmit);
        // The rating screen finishes by itself on success, and the toast is read after that.
        waitFor(rate::isFinishing);
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        // pause and resume reload the details, which turns the button into 查看评价.
        infoScreen.pause().resume();
        waitFor(() -> "查看评价".equals(text(info, R.id.tv_right)));
        // The reply is added after the rating, so the view screen must show both.
        server().replyValuation(done, "感谢好评");
        click(info, R.id.tv_right);
        OrderValuationInfoActivity seen = open(OrderValuationInfoActivity.class, next(info));
        waitFor(() -> "很快".equals(text(seen, R.id.tv_content)));
        assertEquals(4.0f, ((RatingBar) seen.findViewById(R.id.rb_star)).getRating(), 0.01);
        assertEquals(View.VISIBLE, seen.findViewById(R.id.ll_kefu).getVisibility());
        assertEquals("感谢好评", text(seen, R.id.tv_answer));
    }

    @Test
    public void refusedCancelEmptyRatingAndMissingOrder() {
        login("15560000012");
        String order = placeOrder("伞");
        OrderListStatusActivity screen = Robolectric.buildActivity(OrderListStatusActivity.class).setup().get();
        ListView list = pullList(screen, R.id.ptrlv);
        waitFor(() -> first(list, order) != null);
        // Picked up meanwhile: the server no longer cancels it.
        server().setOrderState(order, 4);
        first(list, order).findViewById(R.id.order_cancel).performClick();
        confirm(null);
        waitToast("亲，订单取消失败!!!");
        assertEquals(1, rows(list));

        Order o = new Order();
        o.orderId = order;
        ValuationOrderActivity rate = Robolectric.buildActivity(ValuationOrderActivity.class, new Intent().putExtra("order", o)).setup().get();
        // Content of spaces only is refused before anything is sent.
        type(rate, R.id.et_content, "   ");
        click(rate, R.id.btnSubmit);
        assertEquals("请填写您的意见", ShadowToast.getTextOfLatestToast());

        // An order the server does not know: the details screen says so and closes on OK.
        OrderInfoActivity info = Robolectric.buildActivity(OrderInfoActivity.class, new Intent().putExtra("orderId", "DD000000000000")).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg) != null && "服务器忙".equals(dialogMessage()));
        confirm(null);
        assertTrue(info.isFinishing());
    }
}
