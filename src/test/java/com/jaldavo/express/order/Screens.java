package com.jaldavo.express.order;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.TestSupport;
import com.jaldavo.express.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Helpers for this area's tests. */
final class Screens {
    private Screens() {
    }

    static void reset() {
        TestSupport.server();
        AppConfig.city = "";
        AppConfig.address = "";
        AppConfig.msgCount = 0;
    }

    /** A registered user, logged in as LoginActivity leaves it: the session in AppConfig.city, the mobile in address. */
    static String login(String mobile) {
        AppConfig.city = TestSupport.server().addUser(mobile, "123456");
        AppConfig.address = mobile;
        return AppConfig.city;
    }

    static void grant(String... permissions) {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String dialogMessage() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_msg);
    }

    /** Types into the latest AlertDialogBuilder dialog's input (when text is not null) and confirms it. */
    static void confirm(String input) {
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        if (input != null) {
            ((EditText) dialog.findViewById(R.id.etRemark)).setText(input);
        }
        dialog.findViewById(R.id.btn_pos).performClick();
    }

    /** MainActivity on its home tab, with nothing started yet. */
    static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleFor(0);
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** The simple name of the activity an intent starts. */
    static String screen(Intent intent) {
        String name = intent.getComponent().getClassName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    static String nextScreen(Activity a) {
        Intent next = next(a);
        return next == null ? null : Screens.screen(next);
    }

    /** Starts the screen the intent names, checking it is the one expected. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
