/*
 * Checks the settings screens reached from the profile tab. Each screen is opened by clicking its
 * row, asserting which activity the started intent names, and building that activity with
 * Robolectric. Results are read in two places: the "config" shared preferences, and static fields
 * of JPushInterface read by reflection. A ToggleButton's drawing is captured by a Canvas subclass
 * that records the rounded rectangles it is asked to draw.
 */
package com.jaldavo.express.messages;

import static com.jaldavo.express.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.jaldavo.express.R;
import com.jaldavo.express.activity.user.AboutActivity;
import com.jaldavo.express.activity.user.DNDActivity;
import com.jaldavo.express.activity.user.NewsInformActivity;
import com.jaldavo.express.activity.user.SettingActivity;
import com.jaldavo.express.ui.ToggleButton;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Settings from the profile tab: About (the guide again: GuideTest), notification sound and vibration, the push time window. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** What the app last handed to the JPush stand-in. */
    private static Object jpush(String field) throws Exception {
        // Reads a static field by name. setAccessible allows non-public fields, and get(null)
        // works only because the field is static.
        java.lang.reflect.Field f = JPushInterface.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Fails unless the row started exactly the expected screen; setup then takes the new activity
     * through create, start and resume, so its views exist.
     */
    private static <T extends Activity> ActivityController<T> open(Activity from, int rowId, Class<T> screen) {
        click(from, rowId);
        Intent next = next(from);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    /** What a switch draws: its track's colour (the first shape) and its thumb's centre x (the last). */
    private static int[] drawn(ToggleButton toggle) {
        // seen[0] holds the first colour, seen[1] the last centre x, and seen[2] counts the calls;
        // an array is used because the anonymous Canvas can only change elements of an effectively
        // final local.
        int[] seen = {0, 0, 0};
        toggle.draw(new Canvas() {
            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                // Only the first rounded rectangle records its colour, while every call overwrites
                // the x, so the last shape's centre is what remains.
                if (seen[2]++ == 0) {
                    seen[0] = paint.getColor();
                }
                seen[1] = (int) rect.centerX();
            }
        });
        return seen;
    }

    private static String prefs() {
        // Returns the whole preference map as a string, so contains can look for key=value and a
        // failed assertion prints every saved value.
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).getAll().toString();
    }

    @Test
    public void aboutAndNotificationSettings() throws Exception {
        SettingActivity settings = fromProfile(R.id.svSet, SettingActivity.class);
        AboutActivity about = open(settings, R.id.svAbout, AboutActivity.class).get();
        assertEquals("版本号：v1.0", text(about, R.id.tv_version));

        // sound off, vibration kept: saved, and JPush's builder for vibration only
        ActivityController<NewsInformActivity> inform = open(settings, R.id.svNews, NewsInformActivity.class);
        ToggleButton voice = (ToggleButton) inform.get().findViewById(R.id.tbVoice);
        assertTrue(voice.isChecked());
        voice.performClick();
        // The settings are saved and JPush is set up only by the time pause returns, so the checks
        // below come after it.
        inform.pause();
        assertTrue(prefs(), prefs().contains("shakeVoice=2"));
        // The builder under key 3 must carry only DEFAULT_VIBRATE, auto-cancel and the app logo in
        // the status bar.
        BasicPushNotificationBuilder builder = ((Map<Integer, BasicPushNotificationBuilder>) jpush("builders")).get(3);
        assertEquals(Notification.DEFAULT_VIBRATE, builder.notificationDefaults);
        assertEquals(Notification.FLAG_AUTO_CANCEL, builder.notificationFlags);
        assertEquals(R.mipmap.sto_logo, builder.statusBarDrawable);
        // A new instance reads the saved preference, so sound starts off and vibration on.
        NewsInformActivity again = open(settings, R.id.svNews, NewsInformActivity.class).get();
        assertFalse(((ToggleButton) again.findViewById(R.id.tbVoice)).isChecked());
        ToggleButton shock = (ToggleButton) again.findViewById(R.id.tbShock);
        assertTrue(shock.isChecked());
        // laid out anew, the switch that is on still draws its thumb on the right
        idleFor(2000);
        shock.requestLayout();
        idleFor(100);
        // A thumb centre beyond half the width means the thumb sits on the right.
        assertTrue(drawn(shock)[1] > shock.getWidth() / 2);
        // a switch given its own off colour draws its track in it from the start
        ToggleButton red = new ToggleButton(again, Robolectric.buildAttributeSet().addAttribute(R.attr.tbOffBorderColor, "#ff0000").build());
        red.layout(0, 0, 100, 40);
        assertEquals(Color.RED, drawn(red)[0]);

        // push time: 08-22 every day, then none at all
        ActivityController<DNDActivity> dnd = open(again, R.id.rlDND, DNDActivity.class);
        // ivAllDay is visible on entry, so the all-day choice is the starting state.
        assertEquals(View.VISIBLE, dnd.get().findViewById(R.id.ivAllDay).getVisibility());
        dnd.get().findViewById(R.id.rlMiddle).performClick();
        assertEquals(View.GONE, dnd.get().findViewById(R.id.ivAllDay).getVisibility());
        dnd.pause();
        // The middle row is saved as dnd_key 1 and handed to JPush as all seven days, hours 8 to
        // 22.
        assertTrue(prefs(), prefs().contains("dnd_key=1"));
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 4, 5, 6)), jpush("pushDays"));
        assertEquals(8, jpush("pushStartHour"));
        assertEquals(22, jpush("pushEndHour"));
        ActivityController<DNDActivity> reopened = open(again, R.id.rlDND, DNDActivity.class);
        assertEquals(View.VISIBLE, reopened.get().findViewById(R.id.ivMiddle).getVisibility());
        // The no-push row is saved as dnd_key 2 and leaves the push days empty.
        reopened.get().findViewById(R.id.rlNo).performClick();
        reopened.pause();
        assertTrue(prefs(), prefs().contains("dnd_key=2"));
        assertTrue(((Set<?>) jpush("pushDays")).isEmpty());
    }
}
