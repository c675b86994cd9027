package com.jaldavo.express.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.TestSupport;
import com.jaldavo.express.activity.MainActivity;
import com.jaldavo.express.activity.address.ChooseAddressActivity;
import com.jaldavo.express.activity.address.ChoosePCPActivity;
import com.jaldavo.express.activity.order.OneKeyOrderActivity;
import com.jaldavo.express.activity.order.OrderStatusActivity;
import com.jaldavo.express.activity.user.LoginActivity;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.bean.Address;
import com.jaldavo.express.bean.City;
import com.jaldavo.express.bean.Order;
import com.jaldavo.express.bean.Prefecture;
import com.jaldavo.express.bean.Province;
import com.jaldavo.express.ui.wheelView.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The send tab's full form and the one-key order, each submitted to the server through OrderStatusActivity. */
@RunWith(RobolectricTestRunner.class)
public class SendOrderTest {

    @Before
    public void setUp() {
        TestSupport.server();
        AppConfig.city = "";
        AppConfig.address = "";
        AppConfig.msgCount = 0;
    }

    static String login(String mobile) {
        AppConfig.city = TestSupport.server().addUser(mobile, "123456");
        AppConfig.address = mobile;
        return AppConfig.city;
    }

    static Address address(String type, String name, String phone) {
        Address a = new Address();
        a.sessionId = AppConfig.city;
        a.addressType = type;
        a.isDefault = "0";
        a.userName = name;
        a.telephoneNo = phone;
        a.address = "赵巷镇1号";
        a.provinceId = "310000";
        a.cityId = "310100";
        a.prefectureId = "310118";
        a.provinceName = "上海市";
        a.cityName = "上海市";
        a.prefectureName = "青浦区";
        return a;
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static <T extends android.app.Activity> T submitted(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void clickDialogOk() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_pos).performClick();
    }

    /** The phone's contacts: one contact with one number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE});
                phones.addRow(new Object[]{"155 6000 0002", 2});
                return phones;
            }
            MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            contacts.addRow(new Object[]{"7", "王一", 1});
            return contacts;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void sendParcelFromSendTab() {
        login("15560000001");
        assertEquals(0, ServiceProvider.getAddressService().addAddress(address("0", "张寄", "15560000001")).rc);
        assertEquals(0, ServiceProvider.getAddressService().addAddress(address("1", "周收", "13900003333")).rc);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.scv_send).performClick();
        TestSupport.idleFor(0);
        View root = main.getWindow().getDecorView();
        TestSupport.waitFor(() -> text(root, R.id.sender_tv_name).startsWith("张寄"));
        assertEquals("上海市上海市青浦区 赵巷镇1号", text(root, R.id.sender_tv_address));
        TestSupport.waitFor(() -> text(root, R.id.receiver_tv_name).startsWith("周收"));

        // Another receiver is picked from the address book.
        root.findViewById(R.id.receiver_fl).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ChooseAddressActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(1, pick.intent.getIntExtra("category", -1));
        Address receiver = address("1", "李收", "13900001111");
        receiver.address = "人民路8号";
        shadowOf(main).receiveResult(pick.intent, 1, new Intent().putExtra("address", receiver));
        shadowOf(main).clearNextStartedActivities();
        assertEquals("李收     13900001111", text(root, R.id.receiver_tv_name));

        // Tomorrow, a start at 10:30: the end wheel then shows 12:30 first, and OK returns what it shows.
        root.findViewById(R.id.tv_send_now).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        GridView dates = (GridView) chooser.findViewById(R.id.gv_date);
        dates.performItemClick(null, 1, 1);
        ((WheelView) chooser.findViewById(R.id.wv_begin)).setCurrentItem(3);
        chooser.findViewById(R.id.bt_ok).performClick();
        String slot = text(root, R.id.tv_send_now);
        assertTrue(slot, slot.endsWith(" 10:30:00~12:30:00"));

        type(root, R.id.et_name, "书");
        type(root, R.id.et_weight, "2");
        root.findViewById(R.id.rb_lazy_pay).performClick();
        root.findViewById(R.id.bt_commit).performClick();
        assertNull(shadowOf(main).getNextStartedActivity()); // terms not yet agreed
        root.findViewById(R.id.cb_is_agree).performClick();
        root.findViewById(R.id.bt_commit).performClick();

        OrderStatusActivity status = submitted(OrderStatusActivity.class, shadowOf(main).getNextStartedActivity());
        TestSupport.waitFor(() -> text(status.getWindow().getDecorView(), R.id.tv_order_num).startsWith("请牢记订单号  DD"));
        assertEquals(View.VISIBLE, status.findViewById(R.id.linearSucess).getVisibility());
        assertEquals(View.GONE, status.findViewById(R.id.tv_name).getVisibility());
        String orderId = text(status.getWindow().getDecorView(), R.id.tv_order_num).substring("请牢记订单号  ".length());
        status.findViewById(R.id.tv_check).performClick();
        assertEquals(orderId, shadowOf(status).getNextStartedActivity().getStringExtra("orderId"));
        Order stored = ServiceProvider.getOrderService().getOrderDetails(orderId).data;
        assertEquals("到付", stored.payment);
        assertEquals("李收", stored.receiptUserName);
        assertEquals("上海市,青浦区", stored.sendCityName);
        assertEquals(slot.substring(0, slot.indexOf('~')), stored.appointmentStartTime);
        assertTrue(stored.appointmentEndTime.endsWith(" 12:30:00"));
    }

    @Test
    public void oneKeyOrderMakesAccountForNewSender() {
        OneKeyOrderActivity form = Robolectric.buildActivity(OneKeyOrderActivity.class).setup().get();
        View root = form.getWindow().getDecorView();
        // Name and number from the contact picker.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        root.findViewById(R.id.iv_contact).performClick();
        ShadowActivity.IntentForResult contact = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, contact.intent.getAction());
        shadowOf(form).receiveResult(contact.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("王一", text(root, R.id.et_name));
        assertEquals("15560000002", text(root, R.id.et_phone));
        type(root, R.id.et_address, "华新镇2号");
        type(root, R.id.et_goodsName, "衣服");
        root.findViewById(R.id.cb_is_agree).performClick();

        root.findViewById(R.id.tv_location).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(ChoosePCPActivity.class.getName(), pick.intent.getComponent().getClassName());
        Province province = new Province();
        province.id = "310000";
        province.provinceName = "上海市";
        City city = new City();
        city.id = "310100";
        city.cityName = "上海市";
        Prefecture prefecture = new Prefecture();
        prefecture.id = "310118";
        prefecture.prefectureName = "青浦区";
        shadowOf(form).receiveResult(pick.intent, 888, new Intent().putExtra("province", province)
                .putExtra("city", city).putExtra("prefecture", prefecture));
        assertEquals("上海市 上海市 青浦区", text(root, R.id.tv_location));

        root.findViewById(R.id.bt_commit).performClick();
        Intent next = shadowOf(form).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("isOneKeyOrder", false));
        OrderStatusActivity status = submitted(OrderStatusActivity.class, next);
        View done = status.getWindow().getDecorView();
        TestSupport.waitFor(() -> text(done, R.id.tv_order_num).startsWith("请牢记订单号  DD"));
        assertEquals(View.VISIBLE, done.findViewById(R.id.tv_name).getVisibility());
        assertEquals("账号：15560000002", text(done, R.id.tv_name));
        assertEquals("密码：123456", text(done, R.id.tv_pwd));

        // The second order from the same number is placed under that account: no new account shown.
        OrderStatusActivity again = submitted(OrderStatusActivity.class, next);
        TestSupport.waitFor(() -> text(again.getWindow().getDecorView(), R.id.tv_order_num).startsWith("请牢记订单号"));
        assertEquals(View.GONE, again.findViewById(R.id.tv_name).getVisibility());
    }

    @Test
    public void formChecksLoginUpdateBlockAndFailedAnswer() {
        // Logged out: the address pickers and submit ask for a login.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.scv_send).performClick();
        TestSupport.idleFor(0);
        View root = main.getWindow().getDecorView();
        root.findViewById(R.id.sender_fl).performClick();
        clickDialogOk();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        root.findViewById(R.id.bt_commit).performClick();
        assertEquals("您还没有登录，是否现在登录", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_msg));

        // An app version that must be updated refuses before anything else.
        AppConfig.msgCount = 1;
        root.findViewById(R.id.bt_commit).performClick();
        assertEquals("当前版本不可以用，请您下载更新", ShadowToast.getTextOfLatestToast());
        AppConfig.msgCount = 0;

        // One-key order: an incomplete form does nothing; a sender number the server refuses shows the failure panel.
        OneKeyOrderActivity form = Robolectric.buildActivity(OneKeyOrderActivity.class).setup().get();
        View f = form.getWindow().getDecorView();
        shadowOf(form).clearNextStartedActivities();
        type(f, R.id.et_name, "王二");
        type(f, R.id.et_phone, "12345");
        type(f, R.id.et_goodsName, "鞋");
        f.findViewById(R.id.cb_is_agree).performClick();
        f.findViewById(R.id.bt_commit).performClick();
        assertNull(shadowOf(form).getNextStartedActivity()); // no address, no area
        Order order = new Order();
        order.sendUserName = "王二";
        order.sendTelephoneNo = "12345";
        order.sendAddress = "华新镇3号";
        order.parcelName = "鞋";
        order.sessionId = "";
        OrderStatusActivity status = submitted(OrderStatusActivity.class, new Intent(form, OrderStatusActivity.class)
                .putExtra("order", order).putExtra("isOneKeyOrder", true));
        TestSupport.waitFor(() -> status.findViewById(R.id.linearFaile).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, status.findViewById(R.id.linearSucess).getVisibility());
    }
}
