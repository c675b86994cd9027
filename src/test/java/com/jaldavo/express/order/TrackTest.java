/*
 * Drives the home tab and waybill tracking end to end under Robolectric, against the test server
 * that server() reaches. Each test acts on views with the static helpers (type, click, confirm,
 * drag) and follows the intent each screen starts into the next, so steps within a test must keep
 * their order. Typed, scanned and history queries all land in QueryResultActivity, which result
 * waits on until it settles. barcode and pickFromAlbum feed a generated Code 128 picture through
 * the album chooser in place of the camera. Tests share the server's data and AppConfig's static
 * session, which some set directly.
 */
package com.jaldavo.express.order;

import static com.jaldavo.express.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.TestStoExpressApplication;
import com.jaldavo.express.activity.MainActivity;
import com.jaldavo.express.activity.order.QueryMainActivity;
import com.jaldavo.express.activity.order.QueryResultActivity;
import com.jaldavo.express.activity.tools.StoDescriptionActivity;
import com.jaldavo.express.activity.user.LoginActivity;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.bean.Bill;
import com.jaldavo.express.bean.QueryBean;
import com.jaldavo.express.scan.CaptureActivity;
import com.jaldavo.express.ui.HorizontalListView;
import com.jaldavo.express.ui.StoCommonView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The home tab (a banner's web page too), and tracking a waybill: typed, scanned from an album picture, and from the query history. */
@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    /** The result screen once its first answer is shown. */
    private static QueryResultActivity result(Intent intent) {
        QueryResultActivity screen = open(QueryResultActivity.class, intent);
        // Either panel counts as settled, so callers get a screen that has finished its first load
        // whether the number was found or not; if neither panel ever shows, waitFor decides how
        // the test fails.
        waitFor(() -> screen.findViewById(R.id.linear_bottom_success).getVisibility() == View.VISIBLE
                || screen.findViewById(R.id.linear_query_failure_ver).getVisibility() == View.VISIBLE);
        return screen;
    }

    /**
     * Builds the same "code" extra that the search and scan paths put on their intents, so a
     * result screen can be opened without going through the home tab.
     */
    private static QueryResultActivity query(String code) {
        return result(new Intent(RuntimeEnvironment.getApplication(), QueryResultActivity.class).putExtra("code", code));
    }

    @Test
    public void trackWaybillTypedOnHomeTab() {
        MainActivity main = mainTab(R.id.scv_home).get();
        type(main, R.id.at_scan, " 268801234568 ");
        click(main, R.id.rl_search);
        // The search box is emptied once the search starts, and the spaces typed around the number
        // are gone in the heading checked below.
        assertEquals("", text(main, R.id.at_scan));
        QueryResultActivity screen = result(next(main));
        assertEquals("单号：268801234568", text(screen, R.id.tv_query_code));
        // Out for delivery: the first three steps reached, the trace newest first.
        HorizontalListView steps = screen.findViewById(R.id.lv_state);
        // Positions 2 and 3 are the third and fourth steps of the horizontal list; the third is
        // reached and the fourth is not, which shows in their colours.
        TextView third = steps.getAdapter().getView(2, null, steps).findViewById(R.id.tv_state);
        TextView fourth = steps.getAdapter().getView(3, null, steps).findViewById(R.id.tv_state);
        // Masking with 0xffffff drops the alpha byte so %06x prints six hex digits, e.g.
        // 0xff333333 becomes "333333"; joining both steps into one string gives a failure message
        // that shows all four values at once.
        assertEquals("派件中 #333333, 已签收 #d9d9d9", third.getText() + String.format(" #%06x, ", third.getCurrentTextColor() & 0xffffff)
                + fourth.getText() + String.format(" #%06x", fourth.getCurrentTextColor() & 0xffffff));
        ListView trace = screen.findViewById(R.id.lv_detail);
        assertTrue(text(trace.getAdapter().getView(0, null, trace), R.id.tv_content).contains("派件中"));

        // A remark, then the status shared to Android's share sheet, then the service number.
        click(screen, R.id.tvAddR);
        // confirm fills the remark dialog with the given text and accepts it; the remark then
        // replaces the text of the tap target itself.
        confirm("放门卫");
        assertEquals("放门卫", text(screen, R.id.tvAddR));
        click(screen, R.id.linear_share);
        Intent chooser = next(screen);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, so the text is read from the
        // inner intent.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("运单号：268801234568，运单状态：派件中，最新时间："));
        grant(Manifest.permission.CALL_PHONE);
        click(screen, R.id.tv_number);
        // Reaches the call item by position: the dialog's content root, its first child, that
        // child's first group, then that group's second child. A change to the sheet's layout
        // breaks these indexes.
        ViewGroup sheet = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        TextView call = (TextView) ((ViewGroup) sheet.getChildAt(0)).getChildAt(1);
        assertEquals("拨打电话--95000", call.getText().toString());
        call.performClick();
        assertEquals("tel:95000", next(screen).getDataString());

        // Logged out, subscribe asks for a login; after it the page refreshes silently for that user.
        String mobile = "15560000021";
        Bill kept = new Bill();
        // addUser returns the new user's session id, used here to subscribe the bill on the server
        // directly, so the page can show it as collected once that user logs in through the UI.
        kept.sessionId = server().addUser(mobile, "123456");
        kept.mailNo = "268801234568";
        kept.collectState = "0";
        assertEquals(0, ServiceProvider.getBillService().subscribe(kept).rc);
        click(screen, R.id.linear_subscription);
        assertEquals("您还没有登录，是否现在登录", dialogMessage());
        confirm(null);
        Intent toLogin = next(screen);
        // The default of 1 makes this pass only if the login intent really carries "query" set to
        // 0.
        assertEquals(0, toLogin.getIntExtra("query", 1));
        LoginActivity login = open(LoginActivity.class, toLogin);
        logIn(login, mobile, "123456");
        // The result screen is only checked after the login screen has finished, so the refresh
        // that follows the login is what sets the collected mark.
        waitFor(login::isFinishing);
        waitFor(() -> "已收藏".equals(text(screen, R.id.tvCollect)));
        assertFalse(screen.findViewById(R.id.linear_collect).isEnabled());

        // Logged in now, the same tap subscribes instead of asking for a login.
        click(screen, R.id.linear_subscription);
        waitFor(() -> "已订阅".equals(text(screen, R.id.tvSub)));
        assertEquals("订阅成功", ShadowToast.getTextOfLatestToast());
        assertEquals("0", ServiceProvider.getBillService().queryOrders("268801234568").data.bookState);
    }

    private static File barcode(String contents) throws Exception {
        // Encodes the digits as a 300 by 80 Code 128 matrix, in which true cells are bars.
        BitMatrix matrix = new Code128Writer().encode(contents, BarcodeFormat.CODE_128, 300, 80);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                // Bars are written black and gaps white, giving a picture that a barcode reader
                // can decode from the album.
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        // A fresh temporary file is made on every call, so each picture has its own path.
        File picture = File.createTempFile("barcode", ".png");
        ImageIO.write(image, "png", picture);
        return picture;
    }

    private static CaptureActivity pickFromAlbum(Intent scan, Uri picked) {
        CaptureActivity capture = open(CaptureActivity.class, scan);
        click(capture, R.id.btn_album);
        // The album chooser is started for a result; taking it from the shadow consumes it, and
        // the picked URI is then handed back as if the user had chosen it, which starts the
        // decode.
        Intent album = shadowOf(capture).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        shadowOf(capture).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
        return capture;
    }

    @Test
    public void scanBarcodePictureFromAlbum() throws Exception {
        // Camera and storage permissions are granted before the capture screen opens.
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = mainTab(R.id.scv_home).get();
        click(main, R.id.rl_scan);
        CaptureActivity capture = pickFromAlbum(next(main), Uri.fromFile(barcode("3368012345678")));
        // A readable waybill number makes the capture screen finish and pass the number on.
        assertTrue(capture.isFinishing());
        QueryResultActivity screen = result(next(capture));
        assertEquals("单号：3368012345678", text(screen, R.id.tv_query_code));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linear_bottom_success).getVisibility());

        // From the query screen too; a barcode that is no waybill number is refused.
        QueryMainActivity queryMain = Robolectric.buildActivity(QueryMainActivity.class).setup().get();
        click(queryMain, R.id.rl_scan);
        // The query screen starts the scan for a result, so its intent is taken with
        // getNextStartedActivityForResult rather than next. A five-digit code is refused, and the
        // capture screen stays open.
        CaptureActivity again = pickFromAlbum(shadowOf(queryMain).getNextStartedActivityForResult().intent, Uri.fromFile(barcode("12345")));
        assertEquals("运单号格式不正确，请输入12或13位运单号", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());

        // From the Downloads provider, whose newer document ids hold the file's path.
        ProviderInfo downloads = new ProviderInfo();
        // Registers a provider under the Downloads documents authority, with the
        // documents-provider intent filter, so the package manager resolves the document URI built
        // below to it.
        downloads.authority = downloads.packageName = "com.android.providers.downloads.documents";
        downloads.name = "Documents";
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        pm.addOrUpdateProvider(downloads);
        pm.addIntentFilterForProvider(new ComponentName(downloads.packageName, downloads.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        Uri document = DocumentsContract.buildDocumentUri(downloads.authority, "raw:" + barcode("3368012345678").getPath());
        // The capture intent here has no extras; only the "code" extra of the intent it starts is
        // checked.
        assertEquals("3368012345678", next(pickFromAlbum(new Intent(main, CaptureActivity.class), document)).getStringExtra("code"));
    }

    @Test
    public void queryHistory() throws Exception {
        // The session is set directly, so these queries are kept as that user's history and the
        // collect and subscribe taps below need no login.
        AppConfig.sessionId = server().addUser("15560000022", "123456");
        query("268801234567");
        // The second query then gets a later second than the first, so the history order checked
        // below is fixed.
        Thread.sleep(1100); // query times are to the second
        idleFor(1100);
        QueryResultActivity collected = query("3368012345679");
        click(collected, R.id.tvAddR);
        confirm("样品");
        // An empty remark keeps the old one; collect, then subscribe, leaves both on the server.
        click(collected, R.id.tvAddR);
        // Confirming an empty remark must leave "样品" in place, as the server check below shows.
        confirm("");
        click(collected, R.id.linear_collect);
        waitFor(() -> "已收藏".equals(text(collected, R.id.tvCollect)));
        click(collected, R.id.linear_subscription);
        waitFor(() -> "已订阅".equals(text(collected, R.id.tvSub)));
        QueryBean kept = ServiceProvider.getBillService().queryOrders("3368012345679").data;
        assertEquals("0 0 样品", kept.collectState + " " + kept.bookState + " " + kept.remark);
        // With its trace, the result can go into an intent or bundle.
        assertFalse(kept.details.isEmpty());
        // writeObject throws if anything reachable from the bean, its trace included, is not
        // serializable, so this line is the assertion.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(kept);
        collected.sendBroadcast(new Intent("com.jaldavo.query.action"));
        idleFor(0); // delivered, so the refreshes it starts are waited for
        TestStoExpressApplication.finishTasks();
        // Opened offline: the failure panel; a remark there keeps the collected mark.
        Thread.sleep(1100);
        ConnectivityManager network = (ConnectivityManager) collected.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The live network info is kept so it can be restored at once; without that, the history
        // screen below would open offline too.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        QueryResultActivity offline = query("3368012345679");
        click(offline, R.id.tvAddR);
        confirm("易碎");
        shadowOf(network).setActiveNetworkInfo(online);

        QueryMainActivity screen = Robolectric.buildActivity(QueryMainActivity.class).setup().get();
        // The list's adapter is wrapped with a header, so row views start at child 1 and the row
        // count is read from the wrapped adapter.
        ListView list = pullList(screen, R.id.lv_history);
        idleFor(100);
        View first = list.getChildAt(1);
        View second = list.getChildAt(2);
        // The newest query is first: the offline remark replaced "样品" and the collect icon still
        // shows.
        assertEquals("单号：3368012345679 已揽收 易碎", text(first, R.id.tvBill) + " " + text(first, R.id.tvState) + " " + text(first, R.id.tvDes));
        assertEquals(View.VISIBLE, first.findViewById(R.id.ivCollect).getVisibility());
        assertEquals("单号：268801234567 已签收", text(second, R.id.tvBill) + " " + text(second, R.id.tvState));
        assertEquals(View.GONE, second.findViewById(R.id.ivCollect).getVisibility());

        // Start and end at the same point make this drag a tap, which opens that row's result.
        drag(second, 300, 30, 300, 30, 1, 100);
        assertEquals("268801234567", next(screen).getStringExtra("code"));

        // Swiped open, the row is deleted after a confirmation; then all, after another.
        drag(second, 300, 30, 100, 30, 1, 100);
        click(second, R.id.tv_delete);
        assertEquals("是否删除此条记录", dialogMessage());
        confirm(null);
        idleFor(100);
        assertEquals(1, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
        click(screen, R.id.ll_delete_all);
        assertEquals("是否清空全部历史记录", dialogMessage());
        confirm(null);
        idleFor(100);
        assertEquals(View.GONE, screen.findViewById(R.id.ll_delete_all).getVisibility());
        // Once all rows are gone, child 1 is the empty-state view instead of a row.
        assertTrue(list.getChildAt(1) instanceof StoCommonView); // 暂无查件记录!
    }

    @Test
    public void waybillNumberChecksAndUnknownNumber() {
        QueryMainActivity screen = Robolectric.buildActivity(QueryMainActivity.class).setup().get();
        click(screen, R.id.rl_search);
        assertEquals("请输入运单号", ShadowToast.getTextOfLatestToast());
        // These have 11 and 14 digits, outside the 12 or 13 allowed, so a toast shows and no
        // screen starts.
        for (String wrong : new String[]{"26880123456", "99999999999999"}) {
            type(screen, R.id.at_scan, wrong);
            click(screen, R.id.rl_search);
            assertEquals("运单号格式不正确，请输入12或13位运单号", ShadowToast.getTextOfLatestToast());
            assertNull(next(screen));
        }
        // Twelve digits pass the format check, but the server knows no such waybill, so the result
        // shows the failure panel.
        type(screen, R.id.at_scan, "999999999999");
        click(screen, R.id.rl_search);

        QueryResultActivity result = result(next(screen));
        assertEquals(View.VISIBLE, result.findViewById(R.id.linear_query_failure_ver).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.linear_query_bottom).getVisibility());
        click(result, R.id.tv_again);
        // Retrying hides the failure panel at once; it comes back when the new query fails too.
        assertEquals(View.GONE, result.findViewById(R.id.linear_query_failure_ver).getVisibility());
        waitFor(() -> result.findViewById(R.id.linear_query_failure_ver).getVisibility() == View.VISIBLE);
    }


    private static boolean focused(ViewGroup dots, int index) {
        // A dot is focused when its background was built from the point_focus drawable.
        return shadowOf(dots.getChildAt(index).getBackground()).getCreatedFromResId() == R.drawable.point_focus;
    }

    /**
     * Gives the name of the screen the tile started, or null when it started none.
     */
    private static String opened(MainActivity main, int tile) {
        main.findViewById(tile).performClick();
        return nextScreen(main);
    }

    @Test
    public void bannersNoticeAndTiles() {
        MainActivity main = mainTab(R.id.scv_home).get();
        ViewGroup dots = main.findViewById(R.id.ll_point);
        // Banners load in the background, so the test waits for one dot per banner.
        waitFor(() -> dots.getChildCount() == 3);
        waitFor(() -> main.findViewById(R.id.ftv_news).getVisibility() == View.VISIBLE);
        assertTrue(text(main, R.id.ftv_news).startsWith("清明节期间"));
        assertTrue(focused(dots, 0));

        // A tap on a banner opens its page; the third has none.
        ViewGroup pager = main.findViewById(R.id.home_vp);
        List<String> pages = new ArrayList<>();
        // Holds the last banner intent found, which is opened below to check the web page.
        Intent opened = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            pager.getChildAt(i).findViewById(R.id.iv_image).performClick();
            Intent page = next(main);
            if (page != null) {
                assertEquals("StoDescriptionActivity", screen(page));
                assertEquals(1, page.getIntExtra("URL_TYPE", 0));
                // The greedy pattern drops everything up to the last slash, e.g.
                // ".../pages/banner1.html" becomes "banner1.html".
                pages.add(page.getStringExtra("DESCRIPTION").replaceAll(".*/", ""));
                opened = page;
            }
        }
        assertEquals(3, pager.getChildCount());
        assertTrue(pages.toString(), pages.size() == 2 && pages.contains("banner1.html") && pages.contains("banner2.html"));
        StoDescriptionActivity web = open(StoDescriptionActivity.class, opened);
        assertEquals("新闻中心", text(web, R.id.tv_title));
        String url = shadowOf((WebView) web.findViewById(R.id.wv)).getLastLoadedUrl();
        // The server's port varies, so the pattern accepts any port.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/ExpressApp/pages/banner\\d\\.html"));
        // The pages turn by themselves, the dots follow.
        idleFor(3500);
        assertTrue(focused(dots, 1) && !focused(dots, 0));

        // The banners stay from the cache when the server can't be reached.
        String server = System.getProperty("express.server");
        // Port 1 on the loopback address is unreachable, so the banner request fails and the three
        // dots can only come from the cache.
        System.setProperty("express.server", "http://127.0.0.1:1/ExpressApp");
        try {
            MainActivity offline = mainTab(R.id.scv_home).get();
            // Background tasks are run to completion before counting, so the failed request has
            // had its effect.
            TestStoExpressApplication.finishTasks();
            assertEquals(3, ((ViewGroup) offline.findViewById(R.id.ll_point)).getChildCount());
        } finally {
            // Restoring in finally keeps later tests on the real server even if the check fails.
            System.setProperty("express.server", server);
        }

        assertEquals("QueryMainActivity", opened(main, R.id.home_arl_query));
        assertEquals("ContactActivity", opened(main, R.id.home_arl_server));
        assertEquals("ToolsMainActivity", opened(main, R.id.home_arl_tool));
        assertEquals("OneKeyOrderActivity", opened(main, R.id.home_arl_quick));
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("NearbyBranchActivity", opened(main, R.id.home_arl_near));
    }

    @Test
    public void tilesAskForLogin() {
        MainActivity main = mainTab(R.id.scv_home).get();
        // Logged out, the order tile starts no screen; a login prompt shows instead and is
        // accepted next.
        assertNull(opened(main, R.id.home_arl_order));
        confirm(null);
        assertEquals("LoginActivity", nextScreen(main));
        login("15560000031");
        assertEquals("OrderListStatusActivity", opened(main, R.id.home_arl_order));
    }
}
