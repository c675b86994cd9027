package com.jaldavo.express.order;

import static com.jaldavo.express.order.SendOrderTest.clickDialogOk;
import static com.jaldavo.express.order.SendOrderTest.text;
import static com.jaldavo.express.order.SendOrderTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.TestSupport;
import com.jaldavo.express.activity.MainActivity;
import com.jaldavo.express.activity.order.QueryMainActivity;
import com.jaldavo.express.activity.order.QueryResultActivity;
import com.jaldavo.express.activity.user.LoginActivity;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.bean.Bill;
import com.jaldavo.express.scan.CaptureActivity;
import com.jaldavo.express.server.ExpressServer;
import com.jaldavo.express.ui.HorizontalListView;
import com.jaldavo.express.ui.pullrefreshview.PullToRefreshListView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Tracking a waybill: typed, scanned from an album picture, and from the query history. */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    private ExpressServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        AppConfig.city = "";
        AppConfig.address = "";
    }

    private static QueryResultActivity result(Intent intent) {
        assertEquals(QueryResultActivity.class.getName(), intent.getComponent().getClassName());
        QueryResultActivity screen = Robolectric.buildActivity(QueryResultActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> screen.findViewById(R.id.linear_bottom_success).getVisibility() == View.VISIBLE
                || screen.findViewById(R.id.linear_query_failure_ver).getVisibility() == View.VISIBLE);
        return screen;
    }

    private static QueryResultActivity query(String code) {
        return result(new Intent(RuntimeEnvironment.getApplication(), QueryResultActivity.class).putExtra("code", code));
    }

    private static void touch(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 30, 0));
        if (dx != 0) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 300 + dx, 30, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 300 + dx, 30, 0));
    }

    @Test
    public void trackWaybillTypedOnHomeTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleFor(0);
        type(main.getWindow().getDecorView(), R.id.at_scan, " 268801234568 ");
        main.findViewById(R.id.rl_search).performClick();
        assertEquals("", text(main.getWindow().getDecorView(), R.id.at_scan));
        QueryResultActivity screen = result(shadowOf(main).getNextStartedActivity());
        View page = screen.getWindow().getDecorView();
        assertEquals("单号：268801234568", text(page, R.id.tv_query_code));
        // Out for delivery: the first three steps reached, the trace newest first.
        HorizontalListView steps = screen.findViewById(R.id.lv_state);
        TextView third = steps.getAdapter().getView(2, null, steps).findViewById(R.id.tv_state);
        TextView fourth = steps.getAdapter().getView(3, null, steps).findViewById(R.id.tv_state);
        assertEquals("派件中", third.getText().toString());
        assertEquals(Color.parseColor("#333333"), third.getCurrentTextColor());
        assertEquals(Color.parseColor("#d9d9d9"), fourth.getCurrentTextColor());
        ListView trace = screen.findViewById(R.id.lv_detail);
        View newest = trace.getAdapter().getView(0, null, trace);
        assertTrue(text(newest, R.id.tv_content).contains("派件"));

        // A remark for the history.
        page.findViewById(R.id.tvAddR).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etRemark)).setText("放门卫");
        clickDialogOk();
        assertEquals("放门卫", text(page, R.id.tvAddR));

        // Share to Android's share sheet, then the service number.
        page.findViewById(R.id.linear_share).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("运单号：268801234568，运单状态：派件中，最新时间："));

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        page.findViewById(R.id.tv_number).performClick();
        ViewGroup sheet = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        TextView call = (TextView) ((ViewGroup) sheet.getChildAt(0)).getChildAt(1);
        assertEquals("拨打电话--95000", call.getText().toString());
        call.performClick();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:95000", dial.getDataString());

        // Logged out, subscribe asks for a login; after it the page refreshes silently for that user.
        String mobile = "15560000021";
        Bill kept = new Bill();
        kept.sessionId = server.addUser(mobile, "123456");
        kept.mailNo = "268801234568";
        kept.collectState = "0";
        assertEquals(0, ServiceProvider.getBillService().subscribe(kept).rc);
        page.findViewById(R.id.linear_subscription).performClick();
        assertEquals("您还没有登录，是否现在登录", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_msg));
        clickDialogOk();
        Intent toLogin = shadowOf(screen).getNextStartedActivity();
        assertEquals(0, toLogin.getIntExtra("query", 1));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        type(login.getWindow().getDecorView(), R.id.et_login_name, mobile);
        type(login.getWindow().getDecorView(), R.id.et_login_pwd, "123456");
        login.findViewById(R.id.btn_login).performClick();
        TestSupport.waitFor(login::isFinishing);
        TestSupport.waitFor(() -> "已收藏".equals(text(page, R.id.tvCollect)));
        assertTrue(!page.findViewById(R.id.linear_collect).isEnabled());

        page.findViewById(R.id.linear_subscription).performClick();
        TestSupport.waitFor(() -> "已订阅".equals(text(page, R.id.tvSub)));
        assertEquals("订阅成功", ShadowToast.getTextOfLatestToast());
        assertEquals("0", ServiceProvider.getBillService().queryOrders("268801234568").data.bookState);

    }

    private static Uri barcodePicture(String contents) throws Exception {
        BitMatrix matrix = new Code128Writer().encode(contents, com.google.zxing.BarcodeFormat.CODE_128, 300, 80);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        File file = File.createTempFile("barcode", ".png");
        ImageIO.write(image, "png", file);
        return Uri.fromFile(file);
    }

    private static void pickFromAlbum(CaptureActivity capture, Uri picture) {
        capture.findViewById(R.id.btn_album).performClick();
        ShadowActivity.IntentForResult album = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        shadowOf(capture).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picture));
    }

    @Test
    public void scanBarcodePictureFromAlbum() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleFor(0);
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.rl_scan).performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        pickFromAlbum(capture, barcodePicture("3368012345678"));
        assertTrue(capture.isFinishing());
        QueryResultActivity screen = result(shadowOf(capture).getNextStartedActivity());
        assertEquals("单号：3368012345678", text(screen.getWindow().getDecorView(), R.id.tv_query_code));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linear_bottom_success).getVisibility());

        // From the query screen too; a barcode that is no waybill number is refused.
        QueryMainActivity queryMain = Robolectric.buildActivity(QueryMainActivity.class).setup().get();
        queryMain.findViewById(R.id.rl_scan).performClick();
        CaptureActivity again = Robolectric.buildActivity(CaptureActivity.class,
                shadowOf(queryMain).getNextStartedActivityForResult().intent).setup().get();
        pickFromAlbum(again, barcodePicture("12345"));
        assertEquals("运单号格式不正确，请输入12或13位运单号", ShadowToast.getTextOfLatestToast());
        assertTrue(!again.isFinishing());
    }

    @Test
    public void queryHistory() {
        AppConfig.city = server.addUser("15560000022", "123456");
        query("268801234567");
        TestSupport.idleFor(2000);
        QueryResultActivity collected = query("3368012345679");
        collected.findViewById(R.id.linear_collect).performClick();
        TestSupport.waitFor(() -> "已收藏".equals(text(collected.getWindow().getDecorView(), R.id.tvCollect)));
        collected.findViewById(R.id.tvAddR).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etRemark)).setText("样品");
        clickDialogOk();

        QueryMainActivity screen = Robolectric.buildActivity(QueryMainActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.lv_history)).getRefreshableView();
        TestSupport.idleFor(100);
        View first = list.getChildAt(1);
        View second = list.getChildAt(2);
        assertEquals("单号：3368012345679", text(first, R.id.tvBill));
        assertEquals("已揽收", text(first, R.id.tvState));
        assertEquals(View.VISIBLE, first.findViewById(R.id.ivCollect).getVisibility());
        assertEquals("样品", text(first, R.id.tvDes));
        assertEquals("单号：268801234567", text(second, R.id.tvBill));
        assertEquals("已签收", text(second, R.id.tvState));
        assertEquals(View.GONE, second.findViewById(R.id.ivCollect).getVisibility());

        touch(second, 0);
        assertEquals("268801234567", shadowOf(screen).getNextStartedActivity().getStringExtra("code"));

        // Swiped open, the row is deleted after a confirmation.
        touch(second, -200);
        second.findViewById(R.id.tv_delete).performClick();
        assertEquals("是否删除此条记录", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_msg));
        clickDialogOk();
        TestSupport.idleFor(100);
        assertEquals(1, ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());

        screen.findViewById(R.id.ll_delete_all).performClick();
        assertEquals("是否清空全部历史记录", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_msg));
        clickDialogOk();
        TestSupport.idleFor(100);
        assertEquals(View.GONE, screen.findViewById(R.id.ll_delete_all).getVisibility());
        assertTrue(list.getChildAt(1).toString(), list.getChildAt(1) instanceof com.jaldavo.express.ui.StoCommonView);
    }

    @Test
    public void waybillNumberChecksAndUnknownNumber() {
        QueryMainActivity screen = Robolectric.buildActivity(QueryMainActivity.class).setup().get();
        View head = screen.getWindow().getDecorView();
        screen.findViewById(R.id.rl_search).performClick();
        assertEquals("请输入运单号", ShadowToast.getTextOfLatestToast());
        type(head, R.id.at_scan, "26880123456");
        screen.findViewById(R.id.rl_search).performClick();
        assertEquals("运单号格式不正确，请输入12或13位运单号", ShadowToast.getTextOfLatestToast());
        type(head, R.id.at_scan, "99999999999999");
        screen.findViewById(R.id.rl_search).performClick();
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        type(head, R.id.at_scan, "999999999999");
        screen.findViewById(R.id.rl_search).performClick();

        QueryResultActivity result = result(shadowOf(screen).getNextStartedActivity());
        assertEquals(View.VISIBLE, result.findViewById(R.id.linear_query_failure_ver).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.linear_query_bottom).getVisibility());
        result.findViewById(R.id.tv_again).performClick();
        assertEquals(View.GONE, result.findViewById(R.id.linear_query_failure_ver).getVisibility());
        TestSupport.waitFor(() -> result.findViewById(R.id.linear_query_failure_ver).getVisibility() == View.VISIBLE);
    }
}
