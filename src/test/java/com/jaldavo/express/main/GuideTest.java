/*
 * Checks that the guide pager has four pages with an indicator and that only the last page shows
 * its button. That button leads to one of two outcomes, depending on how the guide was started.
 * Started directly, it opens the main screen and finishes; started from the intent that the
 * Settings row sends, it finishes without starting anything.
 */
package com.jaldavo.express.main;

import static com.jaldavo.express.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.jaldavo.express.R;
import com.jaldavo.express.TestSupport;
import com.jaldavo.express.activity.GuideActivity;
import com.jaldavo.express.activity.MainActivity;
import com.jaldavo.express.activity.user.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The guide's four pages; the last page's button enters the main screen, or only closes when Settings opened it. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /** Swipes to the last page and returns its button (the only one shown). */
    private static View lastPageButton(GuideActivity guide) {
        // Four pages with the indicator shown, and the first page's button hidden.
        ViewPager pager = (ViewPager) guide.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.indicator).getVisibility());
        assertEquals(View.GONE, pager.getChildAt(0).findViewById(R.id.tv_next).getVisibility());
        // Jumping to the last page and idling lets the page change settle. The loop then checks
        // every page the pager has laid out, which covers neighbours as well, and expects exactly
        // one visible button.
        pager.setCurrentItem(3);
        TestSupport.idleFor(1000);
        View shown = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View next = pager.getChildAt(i).findViewById(R.id.tv_next);
            if (next.getVisibility() == View.VISIBLE) {
                // A second visible button fails here, so the helper proves the button is unique,
                // not merely present.
                assertNull(shown);
                shown = next;
            }
        }
        return shown;
    }

    @Test
    public void lastPageEntersMain() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        lastPageButton(guide).performClick();
        // Started with no extras, the button starts the main screen and finishes the guide.
        assertEquals(MainActivity.class.getName(), next(guide).getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void openedFromSettingsOnlyCloses() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The guide is built from the intent that Settings started, so whatever that intent
        // carries is what makes the button only close.
        click(settings, R.id.svNewFun);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next(settings)).setup().get();
        lastPageButton(guide).performClick();
        assertNull(next(guide));
        assertTrue(guide.isFinishing());
    }
}
