package com.jaldavo.express.messages;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.TestSupport;
import com.jaldavo.express.activity.user.NoticeCenterActivity;
import com.jaldavo.express.ui.pullrefreshview.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Announcements from the profile tab's 消息中心 row, logged in or not: the notices of type 0, newest first. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {

    @Test
    public void announcementsListNewestFirst() {
        TestSupport.server();
        AppConfig.city = "";
        NoticeCenterActivity screen = Screens.openFromProfile(R.id.svNews, NoticeCenterActivity.class);
        assertEquals("公告中心", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.slv)).getRefreshableView();
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        TestSupport.idleFor(100);
        String first = ((TextView) list.getChildAt(0).findViewById(R.id.tv_content)).getText().toString();
        assertEquals(true, first.startsWith("清明节期间"));
        String t0 = ((TextView) list.getChildAt(0).findViewById(R.id.tv_time)).getText().toString();
        String t2 = ((TextView) list.getChildAt(2).findViewById(R.id.tv_time)).getText().toString();
        assertEquals(true, t0.compareTo(t2) > 0);
        assertEquals(View.GONE, screen.findViewById(R.id.ll_delete_all).getVisibility());
    }
}
