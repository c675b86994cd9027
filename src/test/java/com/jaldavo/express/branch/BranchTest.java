/*
 * Exercises the branch screens under Robolectric against the test server: the nearby map that is
 * filled once a location fix arrives, taps on markers and on empty map points, the search by
 * region and keyword, a branch's details with its call and error report, and route planning. setUp
 * grants the location and call permissions before every test. The helpers find a marker by title,
 * turn a map position into pixels for a tap, and open the details screen for a branch id and wait
 * for it to load. withoutLocation and sensorOnlyWhileResumed are shared by the search and route
 * tests, which both begin with a failed first fix.
 */
package com.jaldavo.express.branch;

import static com.jaldavo.express.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.activity.MainActivity;
import com.jaldavo.express.activity.branch.BranchInfoActivity;
import com.jaldavo.express.activity.branch.NavigateActivity;
import com.jaldavo.express.activity.branch.NearbyBranchActivity;
import com.jaldavo.express.activity.branch.SearchBranchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/** Branches near the device and near a tapped point, the search by region, a branch's details and the route to it. */
@RunWith(RobolectricTestRunner.class)
public class BranchTest {

    /**
     * Runs before every test, so no location or call flow stops on a permission request;
     * CALL_PHONE is needed for the ACTION_CALL intents asserted later.
     */
    @Before
    public void setUp() {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
    }

    /**
     * Searches the markers currently on the map's screen in order and returns the first whose
     * title matches exactly, or null; callers rely on that null both to wait for a marker to
     * appear and to assert that one is absent.
     */
    private static Marker marker(MapView map, String title) {
        for (Marker marker : map.getMap().getMapScreenMarkers()) {
            // Calling equals on the argument rather than on getTitle() means markers without a
            // title never throw, but title itself must not be null.
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Goes through the map's current projection, so the tap lands on the point wherever the camera
     * has moved since the markers were placed.
     */
    private static void tapMap(MapView map, LatLng at) {
        Point p = map.getMap().getProjection().toScreenLocation(at);
        tap(map, p.x, p.y);
    }

    /**
     * Passes the id as the "branch" extra, the same extra that list rows and the map panel are
     * asserted to send, and waits for the load so callers see either the data or the failure
     * toast.
     */
    private static BranchInfoActivity branchInfo(String id) {
        BranchInfoActivity info = open(BranchInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BranchInfoActivity.class).putExtra("branch", id));
        waitLoaded();
        return info;
    }

    @Test
    public void nearbyBranchesOnTheMapFromTheHomeTile() {
        MainActivity main = home();
        click(main, R.id.home_arl_near);
        NearbyBranchActivity nearby = openNext(main, NearbyBranchActivity.class);
        MapView map = (MapView) nearby.findViewById(R.id.map);
        // the fix, then one marker per branch within 10 km
        waitFor(() -> map.getMap().getMapScreenMarkers().size() == 5);
        assertNotNull(marker(map, "松江佘山网点"));

        // Tapping at a marker's own screen point selects that branch: the bottom panel fills with
        // its name, address and distance, and that marker's info window opens.
        tapMap(map, marker(map, "青浦赵巷网点").getPosition());
        assertEquals(View.VISIBLE, nearby.findViewById(R.id.ll_branch).getVisibility());
        assertEquals("青浦赵巷网点", text(nearby, R.id.tv_branchName));
        assertEquals("上海市青浦区赵巷镇业辉路18号", text(nearby, R.id.tv_branchAddress));
        assertEquals("距离0.8千米", text(nearby, R.id.tv_distance));
        assertTrue(marker(map, "青浦赵巷网点").isInfoWindowShown());

        // The number view starts ACTION_CALL directly rather than the dialer, which only works
        // because setUp granted CALL_PHONE.
        click(nearby, R.id.tv_branchNum);
        Intent call = next(nearby);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:021-55501001", call.getDataString());
        click(nearby, R.id.ll_look);
        assertEquals("1001", openNext(nearby, BranchInfoActivity.class).getIntent().getStringExtra("branch"));

        // a tap 150 px east of the centre: a pin there and the branches within 10 km of it
        tap(map, map.getWidth() / 2f + 150, map.getHeight() / 2f);
        assertEquals(View.GONE, nearby.findViewById(R.id.ll_branch).getVisibility());
        assertTrue(marker(map, "该处附近网点").isInfoWindowShown());
        waitFor(() -> marker(map, "青浦徐泾网点") != null);
        assertNull(marker(map, "青浦城区网点"));
    }

    /** The heading sensor is listened to only while the screen is in front. */
    private static void sensorOnlyWhileResumed(ActivityController<? extends Activity> screen) {
        // The activity registers itself as the listener, hence the cast; the shadow records which
        // listeners are currently registered.
        ShadowSensorManager sensors = shadowOf((SensorManager) screen.get().getSystemService(Context.SENSOR_SERVICE));
        // Pause must remove the listener and resume must register it again; checking both
        // directions catches a screen that registers only once in onCreate.
        screen.pause();
        assertFalse(sensors.hasListener((SensorEventListener) screen.get()));
        screen.resume();
        assertTrue(sensors.hasListener((SensorEventListener) screen.get()));
    }

    /** Opens the screen while location is off: its first fix fails (error 12). */
    private static <T extends Activity> ActivityController<T> withoutLocation(Class<T> type, Intent intent) {
        // The property is set only across setup and a 100 ms idle and then cleared, so only the
        // first fix fails and later fixes in the same test succeed.
        System.setProperty("amap.error", "12");
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        idleFor(100);
        System.clearProperty("amap.error");
        return screen;
    }

    @Test
    public void searchBranchesByRegionAndKeyword() {
        // the failed fix is neither kept nor searched around
        double lat = AppConfig.latitude;
        ActivityController<NearbyBranchActivity> screen = withoutLocation(NearbyBranchActivity.class, new Intent());
        assertEquals(lat, AppConfig.latitude, 0);
        sensorOnlyWhileResumed(screen);
        NearbyBranchActivity nearby = screen.get();
        click(nearby, R.id.rl_right);
        SearchBranchActivity search = openNext(nearby, SearchBranchActivity.class);
        ListView list = (ListView) search.findViewById(R.id.lv);

        // Searching before any region is picked only shows the "choose province, city and
        // district" toast and sends nothing.
        click(search, R.id.iv_search);
        assertEquals("请选择省市区", ShadowToast.getTextOfLatestToast());

        click(search, R.id.tv_area);
        pickRegion(search, "上海市", "上海市", "青浦区");
        assertEquals("上海市 上海市 青浦区", text(search, R.id.tv_area));
        type(search, R.id.et_keyword, "徐泾");
        click(search, R.id.iv_search);
        // Waits for both the row count and the named row, so the assertions below never run
        // against a list that is only partly filled.
        waitFor(() -> list.getAdapter().getCount() == 2 && withText(list, "青浦徐泾网点") != null);
        View row = rowWith(list, "青浦徐泾网点");
        assertEquals("距离7.4千米", text(row, R.id.tv_distance));

        click(row, R.id.tv_branchNum);
        assertEquals("tel:021-55501002", next(search).getDataString());
        // A click on the whole row opens the details with id 1002, whereas the number view inside
        // the row dials instead.
        row.performClick();
        assertEquals("1002", openNext(search, BranchInfoActivity.class).getIntent().getStringExtra("branch"));

        // nothing found: the toast, and the rows found before stay
        type(search, R.id.et_keyword, "没有这个");
        click(search, R.id.iv_search);
        waitToast("没有相关网点信息");
        assertNotNull(withText(list, "青浦徐泾网点"));
    }

    @Test
    public void branchDetailsCallAndErrorReport() {
        BranchInfoActivity info = branchInfo("1004");
        assertEquals(View.VISIBLE, info.findViewById(R.id.ll_bottom).getVisibility());
        assertEquals("松江佘山网点", text(info, R.id.tv_name));
        assertEquals("021-55501004", text(info, R.id.tv_num));
        assertTrue(text(info, R.id.tv_catchRange).length() > 0);

        // The service row opens a dialog whose item text carries the branch number; choosing that
        // item starts the call.
        click(info, R.id.ll_service);
        clickInDialog("拨打电话--021-55501004");
        assertEquals("tel:021-55501004", next(info).getDataString());

        // The first report is confirmed with an empty remark and is expected to fail; waiting for
        // any toast first avoids reading the toast before the request returns.
        click(info, R.id.ll_error);
        clickInDialog("确定");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("提交失败", ShadowToast.getTextOfLatestToast());
        click(info, R.id.ll_error);
        ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.etRemark)).setText("电话已改为021-55509999");
        clickInDialog("确定");
        waitToast("提交成功");
        assertTrue(server().errorReports("1004").contains("电话已改为021-55509999"));
    }

    @Test
    public void unknownBranchShowsFailure() {
        // An id the server does not know shows the failure toast and keeps the bottom bar hidden,
        // and the route button then starts nothing.
        BranchInfoActivity info = branchInfo("9999");
        assertEquals("获取网点信息失败", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, info.findViewById(R.id.ll_bottom).getVisibility());
        click(info, R.id.tv_right);
        assertNull(next(info));
    }

    @Test
    public void routeByCarThenWalkingAndBus() {
        BranchInfoActivity info = branchInfo("1002");
        // The intent started here is handed to withoutLocation, so the navigate screen is built
        // with exactly the extras the details screen sent.
        click(info, R.id.tv_right);
        // the failed first fix plans nothing; the first good one, after a pause, plans from the device
        ActivityController<NavigateActivity> screen = withoutLocation(NavigateActivity.class, next(info));
        sensorOnlyWhileResumed(screen);
        NavigateActivity navigate = screen.get();
        MapView map = (MapView) navigate.findViewById(R.id.map);
        // An end marker appearing shows that a route was planned after the failed fix; its start
        // is the device position and its end is branch 1002's position.
        waitFor(() -> marker(map, "终点") != null);
        assertEquals(31.1806063083, marker(map, "起点").getPosition().latitude, 1e-9);
        Marker car = marker(map, "终点");
        assertEquals(31.1890, car.getPosition().latitude, 1e-9);
        assertEquals(121.2620, car.getPosition().longitude, 1e-9);

        // Each mode is chosen from the popup behind tv_right; waiting until the end marker is a
        // different object shows the route was redrawn, and exactly two markers afterwards shows
        // the old start and end were removed rather than stacked.
        for (int mode : new int[] {R.id.tv_run, R.id.tv_bus}) {
            Marker before = marker(map, "终点");
            click(navigate, R.id.tv_right);
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(mode).performClick();
            waitFor(() -> marker(map, "终点") != before);
            assertEquals(2, map.getMap().getMapScreenMarkers().size());
        }
    }
}
