/*
 * Static helpers for the Robolectric tests. One lazily started ExpressServer per JVM, whose base
 * URL is put into the express.server system property. Polling and looper-idling waits for work
 * that answers from other threads. Users created straight in the server and the local database, or
 * logged in through the login screen. Taps, typing, touch gestures, dialogs, lists and
 * started-intent handling, plus scripted contact and region pickers. Most helpers assume the
 * looper is paused and advance it only through waitFor and idleFor.
 */
package com.jaldavo.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldavo.express.activity.MainActivity;
import com.jaldavo.express.activity.SplashActivity;
import com.jaldavo.express.activity.address.ChoosePCPActivity;
import com.jaldavo.express.activity.user.LoginActivity;
import com.jaldavo.express.bean.User;
import com.jaldavo.express.db.dao.UserDao;
import com.jaldavo.express.server.ExpressServer;
import com.jaldavo.express.ui.pullrefreshview.PullToRefreshListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** The replacement server (one per test JVM), waiting for the app's background tasks, and what a user does on the screens. */
public final class TestSupport {
    /**
     * Seeded from nanoTime mod 9,000,000, so separate JVM runs start from different numbers.
     */
    private static final AtomicInteger NEXT = new AtomicInteger((int) Math.floorMod(System.nanoTime(), 9000000L));
    /**
     * Shared by all tests in the JVM; a test's users and codes stay on it after the test.
     */
    private static ExpressServer server;

    private TestSupport() {
    }

    /**
     * Synchronized so that concurrent first callers still share one server.
     */
    public static synchronized ExpressServer server() {
        if (server == null) {
            server = ExpressServer.start(0);
            System.setProperty("express.server", server.getBaseUrl());
        }
        return server;
    }

    /** Runs the main looper until the condition holds (the NetworkTasks answer from their own threads). */
    public static void waitFor(Callable<Boolean> condition) {
        // The deadline is 10 s of wall clock; the condition is checked before any idling, so one
        // that already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the main looper's clock run, for animations and delayed posts. */
    public static void idleFor(long millis) {
        // Advances the paused looper's clock by millis and runs the messages that fall due; 0 runs
        // only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A mobile number no other test uses (prefix 1558). */
    public static String newMobile() {
        // Increments before formatting and keeps seven digits: a counter of 42 gives
        // "15580000042", and the mod keeps the result at eleven digits.
        return "1558" + String.format("%07d", NEXT.incrementAndGet() % 10000000);
    }

    /** A code that is not the one last sent to the mobile. */
    public static String wrongCode(String mobile) {
        // Whichever of the two codes was last sent, the other one is returned, so the result never
        // matches the last code.
        return "000000".equals(server().lastCode(mobile)) ? "111111" : "000000";
    }

    /** A new user (password 123456) logged in as LoginActivity leaves it: saved, the session in AppConfig.sessionId, the mobile in mobileNo. */
    public static String login(String mobile) {
        // No screen is involved: the user is created in the server, saved to the local database
        // and put into AppConfig directly.
        User user = new User();
        user.mobileNo = mobile;
        user.sessionId = server().addUser(mobile, "123456");
        new UserDao(RuntimeEnvironment.getApplication()).insert(user);
        AppConfig.sessionId = user.sessionId;
        AppConfig.mobileNo = mobile;
        return mobile;
    }

    /** Types mobile and password into the login screen and taps its button. */
    public static void logIn(LoginActivity login, String mobile, String password) {
        type(login, R.id.et_login_name, mobile);
        type(login, R.id.et_login_pwd, password);
        click(login, R.id.btn_login);
    }

    /** Logs in on a login screen of its own. */
    public static void logIn(String mobile, String password) {
        // The screen is built with no intent; the test fails after 10 s if the success toast does
        // not appear.
        logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), mobile, password);
        waitToast("登录成功");
    }

    public static void grant(String... permissions) {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Sets the text directly, so no key events are sent, but text watchers still fire.
     */
    public static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        // Searches the whole window, so views outside the content view are found too.
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Waits for the toast, then forgets it. */
    public static void waitToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Resetting stops a later waitToast from matching this toast again.
        ShadowToast.reset();
    }

    /** The first view under root showing exactly this text. */
    public static View withText(View root, String text) {
        // Depth first, root included, exact text only; returns null when nothing matches.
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

    /** Taps the view showing this text in the latest dialog. */
    public static void clickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails when no dialog was shown, or when the latest one is already dismissed.
        assertTrue(dialog.isShowing());
        View item = withText(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, item);
        item.performClick();
    }

    /** The message of the latest AlertDialogBuilder dialog. */
    public static String dialogMessage() {
        // Reads R.id.txt_msg of the latest dialog.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_msg);
    }

    /** Types into the latest AlertDialogBuilder dialog's input (when text is not null) and confirms it. */
    public static void confirm(String input) {
        // A null input leaves R.id.etRemark untouched; R.id.btn_pos is tapped either way.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        if (input != null) {
            ((TextView) dialog.findViewById(R.id.etRemark)).setText(input);
        }
        dialog.findViewById(R.id.btn_pos).performClick();
    }

    /** Starts the screen the intent names (checked to be of the type where the intent names one). */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Intents without a component, such as implicit ones, skip the type check.
        if (intent.getComponent() != null) {
            assertEquals(type.getName(), intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next screen the activity started (past the system's permission requests), checked to be of the type, then opened. */
    public static <T extends Activity> T openNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Permission-request intents carry no component and an action ending in
        // REQUEST_PERMISSIONS; they are skipped, so at least one real screen must have been
        // started.
        while (next.getComponent() == null && next.getAction().endsWith("REQUEST_PERMISSIONS")) {
            next = shadowOf(from).getNextStartedActivity();
        }
        assertEquals(type.getName(), next.getComponent().getClassName());
        return open(type, next);
    }

    public static Intent next(Activity from) {
        // Each call consumes one started intent and returns null once none is left.
        return shadowOf(from).getNextStartedActivity();
    }

    /** The simple name of the activity an intent starts. */
    public static String screen(Intent intent) {
        String name = intent.getComponent().getClassName();
        // Keeps what follows the last dot: "com.jaldavo.express.activity.MainActivity" gives
        // "MainActivity".
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** The simple name of the next screen the activity started (null: none). */
    public static String nextScreen(Activity from) {
        Intent next = next(from);
        return next == null ? null : screen(next);
    }

    /** The main screen as the launcher reaches it: through the splash (and the guide on a first run). */
    public static MainActivity home() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Two starts cover a first run: the first may reach the guide, the second then reaches
        // main; otherwise the test fails.
        for (int run = 0; run < 2; run++) {
            Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
            // 3500 ms of looper time is enough for the splash's delayed start, the same value
            // StartTest uses.
            idleFor(3500);
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                return open(MainActivity.class, next);
            }
        }
        throw new AssertionError("the main screen did not open");
    }

    /** The main screen on one of its bottom tabs (scv_home, scv_send, scv_news, scv_my), with nothing started yet. */
    public static ActivityController<MainActivity> mainTab(int tabId) {
        // Built with no intent; clearing the started activities makes a later next() see only what
        // the tab tap and later taps start.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clearNextStartedActivities();
        click(main.get(), tabId);
        // Lets the tab switch's posted work run.
        idleFor(100);
        return main;
    }

    /** Taps a row of the profile tab and opens the screen it starts. */
    public static <T extends Activity> T fromProfile(int rowId, Class<T> screen) {
        MainActivity main = mainTab(R.id.scv_my).get();
        click(main, rowId);
        return openNext(main, screen);
    }

    /** A finger drawn on a view from (x0, y0) to (x1, y1) in even moves, one every step ms. */
    public static void drag(View view, float x0, float y0, float x1, float y1, int moves, long step) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= moves; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * step, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / moves, y0 + (y1 - y0) * i / moves, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + (moves + 1) * step, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    public static void tap(View view, float x, float y) {
        // With zero moves the loop and its division never run: a down and an up at the same point
        // 50 ms apart.
        drag(view, x, y, x, y, 0, 50);
    }

    /** Picks, in the contact picker the screen's iv_contact opens, the phone's one contact (id 7) with one number. */
    public static void pickContact(Activity screen, String name, String number) {
        // The provider answers every contacts query: Phone URIs get one row with the number and
        // type 2 (Phone.TYPE_MOBILE), and any other URI gets contact "7" with the name and one
        // phone.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor c;
                if (uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
                    c = new MatrixCursor(new String[] {Phone.NUMBER, Phone.TYPE});
                    c.addRow(new Object[] {number, 2});
                } else {
                    c = new MatrixCursor(new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER});
                    c.addRow(new Object[] {"7", name, 1});
                }
                return c;
            }

            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        click(screen, R.id.iv_contact);
        // Fails with NullPointerException when the tap started nothing for a result.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns the contact URI ending in 7 to the screen, as a picker would.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, "7")));
    }

    /** The list inside a pull-to-refresh view of the screen. */
    public static ListView pullList(Activity screen, int id) {
        return ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
    }

    /** The row of the list showing this text. */
    public static View rowWith(ListView list, String text) {
        // Only the rows currently laid out as children are searched; returns null when none shows
        // the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The loading dialog of a request is gone. */
    public static void waitLoaded() {
        // Also true when no dialog has been shown yet.
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Picks province, city and district in the region picker the caller started last, and hands
     * its answer back to the caller.
     */
    public static void pickRegion(Activity caller, String... names) {
        // Consumes the latest started-for-result intent, so it must be the region picker's.
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        ChoosePCPActivity pcp = open(ChoosePCPActivity.class, request);
        GridView grid = (GridView) pcp.findViewById(R.id.gv);
        for (String name : names) {
            // Before each name, waits for the latest dialog to be hidden and the grid to have an
            // adapter.
            waitLoaded();
            waitFor(() -> grid.getAdapter() != null);
            int position = -1;
            // Builds a throwaway cell per position to read its tv_name, and stops at the first
            // exact match.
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
        // Passes the picker's own result code and intent back to the caller.
        shadowOf(caller).receiveResult(request, shadowOf(pcp).getResultCode(), shadowOf(pcp).getResultIntent());
    }
}
