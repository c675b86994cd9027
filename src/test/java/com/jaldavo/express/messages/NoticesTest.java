/*
 * Opens the announcement centre from the profile tab without logging in. It checks that the screen
 * lists three notices, newest first, and shows no delete-all bar.
 */
package com.jaldavo.express.messages;

import static com.jaldavo.express.TestSupport.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.jaldavo.express.R;
import com.jaldavo.express.activity.user.NoticeCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Announcements from the profile tab's 消息中心 row, logged in or not: the notices of type 0, newest first. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

    @Test
    public void announcementsListNewestFirst() {
        NoticeCenterActivity screen = fromProfile(R.id.svNews, NoticeCenterActivity.class);
        assertEquals("公告中心", text(screen, R.id.tv_title));
        ListView list = pullList(screen, R.id.slv);
        // Waits for three items, then lets 100 ms pass so the rows are bound before their text is
        // read.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        idleFor(100);
        String first = text(list.getChildAt(0), R.id.tv_content);
        assertEquals(true, first.startsWith("清明节期间"));
        String t0 = text(list.getChildAt(0), R.id.tv_time);
        String t2 = text(list.getChildAt(2), R.id.tv_time);
        // The times are compared as strings, which orders them by time only while every row uses
        // the same fixed-width format.
        assertEquals(true, t0.compareTo(t2) > 0);
        // The bar that the messages tab shows stays hidden here, so announcements cannot be
        // deleted.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_delete_all).getVisibility());
    }
}
