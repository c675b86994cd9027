package com.jaldavo.express.branch;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.jaldavo.express.R;
import com.jaldavo.express.TestSupport;
import com.jaldavo.express.activity.MainActivity;
import com.jaldavo.express.activity.SplashActivity;
import com.jaldavo.express.activity.address.ChoosePCPActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** What a user does on the screens of this area: open what was started, tap, pick a region. */
final class Steps {
    private Steps() {
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The main screen as the launcher reaches it: through the splash (and the guide on a first run). */
    static MainActivity home() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (int run = 0; run < 2; run++) {
            Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
            TestSupport.idleFor(3500);
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                return open(MainActivity.class, next);
            }
        }
        throw new AssertionError("the main screen did not open");
    }

    /** The next screen the activity started (past the system's permission requests), checked to be of the type, then opened. */
    static <T extends Activity> T openNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next.getComponent() == null && next.getAction().endsWith("REQUEST_PERMISSIONS")) {
            next = shadowOf(from).getNextStartedActivity();
        }
        org.junit.Assert.assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, next);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** The first view under root showing exactly this text. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of the list showing this text. */
    static View rowWith(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static void clickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View item = withText(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, item);
        item.performClick();
    }

    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void tapMap(MapView map, LatLng at) {
        Point p = map.getMap().getProjection().toScreenLocation(at);
        tap(map, p.x, p.y);
    }

    static Marker marker(MapView map, String title) {
        for (Marker marker : map.getMap().getMapScreenMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    /** The loading dialog of a request is gone. */
    static void waitLoaded() {
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Picks province, city and district in the region picker the caller started last, and hands
     * its answer back to the caller.
     */
    static void pickRegion(Activity caller, String... names) {
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        ChoosePCPActivity pcp = open(ChoosePCPActivity.class, request);
        GridView grid = (GridView) pcp.findViewById(R.id.gv);
        for (String name : names) {
            waitLoaded();
            TestSupport.waitFor(() -> grid.getAdapter() != null);
            int position = -1;
            for (int i = 0; i < grid.getAdapter().getCount() && position < 0; i++) {
                View cell = grid.getAdapter().getView(i, null, grid);
                if (name.equals(((TextView) cell.findViewById(R.id.tv_name)).getText().toString())) {
                    position = i;
                }
            }
            if (position < 0) {
                throw new AssertionError("no region " + name);
            }
            grid.performItemClick(null, position, 0);
        }
        shadowOf(caller).receiveResult(request, shadowOf(pcp).getResultCode(), shadowOf(pcp).getResultIntent());
    }
}
