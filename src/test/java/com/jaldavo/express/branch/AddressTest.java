/*
 * Tests the address book against the shared test server, with users made by login and addresses
 * added straight through the address service. Each test opens ChooseAddressActivity, either
 * through the profile or send tab or built directly. It moves between the senders' tab (tvLeft)
 * and the receivers' tab (tvRight) and opens AddressControlActivity to add or edit. It reloads the
 * book by pausing and resuming its controller, and checks rows by the exact text "name     phone".
 * One test holds the server's lock so that requests pile up on the serial task thread, then checks
 * which answer each tab ends up showing.
 */
package com.jaldavo.express.branch;

import static com.jaldavo.express.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.TestStoExpressApplication;
import com.jaldavo.express.activity.MainActivity;
import com.jaldavo.express.activity.address.AddressControlActivity;
import com.jaldavo.express.activity.address.ChooseAddressActivity;
import com.jaldavo.express.activity.address.ChoosePCPActivity;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.bean.Address;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The address book: its tabs, picking one for a shipment, add, edit, delete, and the form's pickers. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {


    private static View row(ChooseAddressActivity book, String nameAndPhone) {
        // Waits for the row, then looks it up again, because the list may rebuild its children
        // while the wait idles the looper.
        waitFor(() -> rowWith(list(book), nameAndPhone) != null);
        return rowWith(list(book), nameAndPhone);
    }

    /** A finger drawn from right to left across the row. */
    private static void swipeLeft(View row) {
        // Two moves 20 ms apart from x 250 to x 20, at height 20.
        drag(row, 250, 20, 20, 20, 2, 20);
    }

    private static boolean empty(ChooseAddressActivity book) {
        return withText(list(book), "亲，您还没有设置地址信息!") != null;
    }

    /**
     * Adds the address in the current AppConfig session with a fixed street and fixed region ids,
     * and fails unless rc is 0.
     */
    private static void addAddress(String type, String name, String phone, String isDefault) {
        Address address = new Address();
        address.sessionId = AppConfig.sessionId;
        address.addressType = type;
        address.userName = name;
        address.telephoneNo = phone;
        address.address = "业辉路18号";
        address.provinceId = "310000";
        address.cityId = "310100";
        address.prefectureId = "310118";
        address.isDefault = isDefault;
        assertEquals(0, ServiceProvider.getAddressService().addAddress(address).rc);
    }

    private static ListView list(ChooseAddressActivity book) {
        return pullList(book, R.id.ptrlv);
    }

    @Test
    public void addressBookFromTheProfileTab() {
        login("15550001001");
        MainActivity main = home();
        click(main, R.id.scv_my);
        idleFor(100);
        click(main, R.id.svAddress);
        Intent request = next(main);
        // The controller is kept so that pause and resume can make the book reload after a form
        // closes.
        ActivityController<ChooseAddressActivity> controller = Robolectric.buildActivity(ChooseAddressActivity.class, request).setup();
        ChooseAddressActivity book = controller.get();
        assertEquals("地址薄", text(book, R.id.tv_title));
        waitFor(() -> withText(book.getWindow().getDecorView(), "亲，您还没有设置地址信息!") != null);
        // The manage control is hidden while the list is empty.
        assertEquals(View.GONE, book.findViewById(R.id.tv_control).getVisibility());

        // add one: the location fills the region, the user the rest
        click(book, R.id.tv_right);
        AddressControlActivity form = openNext(book, AddressControlActivity.class);
        assertEquals("新增地址", text(form, R.id.tv_title));
        assertEquals("设为默认发件人地址", text(form, R.id.tv_default));
        waitFor(() -> text(form, R.id.tv_location).equals("上海市 上海市 青浦区"));
        type(form, R.id.et_name, "张三");
        type(form, R.id.et_phone, "15550001002");
        type(form, R.id.et_address, "赵巷镇业辉路1号");
        click(form, R.id.bt_commit);
        waitFor(form::isFinishing);

        // Pausing and resuming makes the book reload, so the new address shows.
        controller.pause().resume();
        View row = row(book, "张三     15550001002");
        // The first address saved shows the default mark.
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_default).getVisibility());
        assertEquals("地址  上海市上海市青浦区 赵巷镇业辉路1号", text(row, R.id.tv_address));

        // manage mode: a tap on the row opens it to edit
        click(book, R.id.tv_control);
        assertEquals("取消管理地址", text(book, R.id.tv_control));
        waitFor(() -> row(book, "张三     15550001002").findViewById(R.id.iv_arrow).getVisibility() == View.VISIBLE);
        tap(row(book, "张三     15550001002"), 100, 20);
        AddressControlActivity edit = openNext(book, AddressControlActivity.class);
        assertEquals("修改地址", text(edit, R.id.tv_title));
        assertEquals("赵巷镇业辉路1号", text(edit, R.id.et_address));
        type(edit, R.id.et_name, "张三丰");
        click(edit, R.id.bt_commit);
        waitFor(edit::isFinishing);
        controller.pause().resume();

        // back again, the tab reloads; before its answer the row is swiped open and deleted, then the receivers' tab
        // asked for before the answers: the sender goes all the same (the server answers once the block is left)
        View edited = row(book, "张三丰     15550001002");
        // While this thread holds the lock the server keeps its answers. The reload, the delete
        // and the receivers' tab request therefore all queue on the serial task thread in this
        // order before any of them is answered.
        synchronized (server()) {
            controller.pause().resume();
            swipeLeft(edited);
            edited.findViewById(R.id.action).performClick();
            click(book, R.id.tvRight);
        }
        TestStoExpressApplication.finishTasks();
        // Back on the senders' tab, the reload must show the list empty, proving the delete went
        // through.
        click(book, R.id.tvLeft);
        waitFor(() -> empty(book));
        assertEquals(View.GONE, book.findViewById(R.id.tv_control).getVisibility());
    }

    @Test
    public void pickAnAddressForAShipmentFromTheSendForm() {
        // Type "0" addresses belong to the senders' tab (tvLeft) and type "1" to the receivers'
        // tab (tvRight); 钱七 is the receivers' default.
        login("15550001003");
        addAddress("0", "李四", "15550001004", "0");
        addAddress("1", "赵六", "15550001005", "0");
        addAddress("1", "钱七", "15550001006", "1");
        MainActivity main = home();
        click(main, R.id.scv_send);
        idleFor(100);
        click(main, R.id.receiver_fl);
        Intent request = next(main);
        ChooseAddressActivity book = open(ChooseAddressActivity.class, request);
        assertEquals("选择地址", text(book, R.id.tv_title));
        // Opened from the send form's receiver field, the book starts on the receivers' tab.
        row(book, "赵六     15550001005");
        // the senders asked for, the receivers back before they come: each tab keeps its own
        click(book, R.id.tvLeft);
        click(book, R.id.tvRight);
        TestStoExpressApplication.finishTasks();
        // The senders' answer arrived after the receivers' tab was chosen, yet the list still
        // shows receivers.
        assertNull(rowWith(list(book), "李四     15550001004"));

        click(book, R.id.tvLeft);
        row(book, "李四     15550001004");
        click(book, R.id.tvRight);
        tap(row(book, "钱七     15550001006"), 100, 20);
        // A tap in pick mode finishes the book with a result at once; the result is then handed to
        // main as the system would.
        assertTrue(book.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
        assertEquals("钱七     15550001006", text(main, R.id.receiver_tv_name));
    }

    @Test
    public void addressFormWithContactAndRegionPickers() {
        login("15550001007");
        ActivityController<ChooseAddressActivity> controller = Robolectric.buildActivity(ChooseAddressActivity.class).setup();
        ChooseAddressActivity book = controller.get();
        // Built with no intent, so the book is in manage mode rather than pick mode.
        waitFor(() -> empty(book));
        click(book, R.id.tvRight);
        click(book, R.id.tv_right);
        AddressControlActivity form = openNext(book, AddressControlActivity.class);
        // Adding from the receivers' tab labels the default switch for receivers.
        assertEquals("设为默认收件人地址", text(form, R.id.tv_default));
        waitFor(() -> text(form, R.id.tv_location).length() > 0);

        // the form check: nothing goes without a name and a phone
        type(form, R.id.et_address, "前进路1号");
        click(form, R.id.bt_commit);
        // The form is given 500 ms to finish and must still be open.
        idleFor(500);
        assertFalse(form.isFinishing());

        // located again, a fix with neither province nor city leaves the typed address
        System.setProperty("amap.province", "");
        System.setProperty("amap.city", "");
        try {
            click(form, R.id.iv_location);
            idleFor(100);
        } finally {
            // Cleared in finally so that later tests get the normal location fix even when the
            // click throws.
            System.clearProperty("amap.province");
            System.clearProperty("amap.city");
        }
        assertEquals("前进路1号", text(form, R.id.et_address));

        // The picked number "155 5000 1099" lands in the phone field without its spaces.
        pickContact(form, "王五", "155 5000 1099");
        assertEquals("王五", text(form, R.id.et_name));
        assertEquals("15550001099", text(form, R.id.et_phone));

        // the region picker, filtered by pinyin as typed
        click(form, R.id.tv_location);
        Intent region = shadowOf(form).getNextStartedActivityForResult().intent;
        ChoosePCPActivity pcp = open(ChoosePCPActivity.class, region);
        GridView grid = (GridView) pcp.findViewById(R.id.gv);
        // Each filter must leave exactly one cell: a Han character for the province, then Latin
        // letters for the city and the district.
        for (String[] step : new String[][] {{"江", "江苏省"}, {"su", "苏州市"}, {"kun", "昆山市"}}) {
            waitLoaded();
            waitFor(() -> grid.getAdapter() != null);
            type(pcp, R.id.country_edit, step[0]);
            assertEquals(1, grid.getAdapter().getCount());
            TextView cell = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_name);
            assertEquals(step[1], cell.getText().toString());
            grid.performItemClick(null, 0, 0);
        }
        shadowOf(form).receiveResult(region, shadowOf(pcp).getResultCode(), shadowOf(pcp).getResultIntent());
        assertEquals("江苏省 苏州市 昆山市", text(form, R.id.tv_location));

        // Tapping tb before saving leaves the new receiver without the default mark, as checked on
        // its row below.
        click(form, R.id.tb);
        click(form, R.id.bt_commit);
        waitFor(form::isFinishing);
        controller.pause().resume();
        View row = row(book, "王五     15550001099");
        assertEquals(View.INVISIBLE, row.findViewById(R.id.iv_default).getVisibility());
        assertEquals("地址  江苏省苏州市昆山市 前进路1号", text(row, R.id.tv_address));
    }

    @Test
    public void refusedSaveAndDeleteKeepTheForm() {
        login("15550001008");
        addAddress("0", "孙八", "15550001009", "0");
        ChooseAddressActivity book = open(ChooseAddressActivity.class, new Intent());
        View row = row(book, "孙八     15550001009");
        // A session the server does not know, so the delete and the add below are refused.
        AppConfig.sessionId = "ended-session";

        swipeLeft(row);
        click(row, R.id.action);
        waitToast("删除失败");
        // The refused delete leaves the row in the list.
        assertNotNull(rowWith(list(book), "孙八     15550001009"));

        click(book, R.id.tv_right);
        AddressControlActivity form = openNext(book, AddressControlActivity.class);
        waitFor(() -> text(form, R.id.tv_location).length() > 0);
        type(form, R.id.et_name, "周九");
        type(form, R.id.et_phone, "15550001010");
        type(form, R.id.et_address, "赵巷镇1号");
        click(form, R.id.bt_commit);
        waitToast("亲，添加失败！！！");
        // The refused add shows the failure toast and keeps the form open with what was typed.
        assertFalse(form.isFinishing());
    }
}
