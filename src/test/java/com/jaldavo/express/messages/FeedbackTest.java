/*
 * Drives the feedback screen end to end under Robolectric, starting each test from a fresh login
 * and opening FeedBackActivity from the profile tab. One test sends a typed feedback and then
 * checks two things: the history list, and the record the user service hands back. The other walks
 * the form's checks and the failure toasts. The type is always picked through the popup helper.
 * History rows are read only after waiting for both the adapter count and the bound row views,
 * because the history loads asynchronously.
 */
package com.jaldavo.express.messages;

import static com.jaldavo.express.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.activity.user.FeedBackActivity;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.bean.FeedBack;
import com.jaldavo.express.ui.pullrefreshview.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Feedback from the profile tab: the type, the text and a waybill number sent; the history tab and its pull to refresh. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * Clicks the type row, then takes the latest popup the application shadow recorded and clicks
     * the item at index in its list. The click must really show the popup, otherwise the latest
     * popup is an older one or none.
     */
    private static void chooseType(FeedBackActivity screen, int index) {
        click(screen, R.id.rlFeedback);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView types = (ListView) popup.getContentView().findViewById(R.id.lv_feedback);
        shadowOf(types).performItemClick(index);
    }

    /**
     * Lets the main looper run 100 ms first, so a list that has just refreshed has bound its child
     * views before the row at position is read.
     */
    private static String rowText(ListView list, int position, int id) {
        idleFor(100);
        return text(list.getChildAt(position), id);
    }

    @Test
    public void sendFeedbackThenSeeItInHistoryAndPullToRefresh() {
        login(newMobile());
        FeedBackActivity screen = fromProfile(R.id.svFeedBack, FeedBackActivity.class);
        // Index 3 shows 软件问题 and is stored as adviceType "3", so here the list index and the
        // stored type code are the same number.
        chooseType(screen, 3);
        assertEquals("软件问题", text(screen, R.id.tv_feedback_des));
        type(screen, R.id.etFeedback, "查询页面打不开");
        // The seven characters typed leave 293, so the counter counts down from 300.
        assertEquals("还可以输入293个字", text(screen, R.id.tv));
        // The spaces around the number check that businessNo is stored trimmed, as asserted below.
        type(screen, R.id.etBill, " 268801234567 ");
        click(screen, R.id.btnSubmit);
        waitToast("反馈成功");

        // The success shows as a dialog as well as a toast; once it is confirmed, the form is
        // hidden and the history frame is shown.
        assertEquals("反馈成功", dialogMessage());
        confirm(null);
        assertEquals(View.GONE, screen.findViewById(R.id.linearFeedback).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fl).getVisibility());
        PullToRefreshListView history = (PullToRefreshListView) screen.findViewById(R.id.lvAdvice);
        ListView list = history.getRefreshableView();
        // Waits for exactly one item and for a bound first row that contains tvAdvice; the adapter
        // count alone can be right before the rows are laid out.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
                && list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.tvAdvice) != null);
        assertEquals("查询页面打不开", rowText(list, 0, R.id.tvAdvice));
        // Reads the record back through the service, so the type and the trimmed number are
        // checked as stored and not as displayed.
        FeedBack sent = ServiceProvider.getUserService().getFeedbacks().data.get(0);
        assertEquals("3", sent.adviceType);
        assertEquals("268801234567", sent.businessNo);

        // a feedback sent meanwhile from another device shows after a pull down
        FeedBack other = new FeedBack();
        other.sessionId = AppConfig.sessionId;
        other.advice = "派送太慢";
        other.adviceType = "0";
        other.praise = "1";
        // rc 0 means the service accepted the extra feedback; it is added outside the screen, so
        // only a refresh can bring it in.
        assertEquals(0, ServiceProvider.getUserService().addFeedback(other).rc);
        // A long pull downwards from near the top of the list starts the refresh, and the newer
        // feedback then comes first as row 0.
        drag(history, 100, 10, 100, 600, 5, 20);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("派送太慢", rowText(list, 0, R.id.tvAdvice));
    }

    @Test
    public void typeAndTextAreRequiredAndFailedAnswersAreShown() {
        login(newMobile());
        FeedBackActivity screen = fromProfile(R.id.svFeedBack, FeedBackActivity.class);
        type(screen, R.id.etFeedback, "包裹破损");
        click(screen, R.id.btnSubmit);
        // With no type chosen, the submit is refused before any request is made, so the toast is
        // there at once and needs no waiting.
        assertEquals("请选择意见类型！", ShadowToast.getTextOfLatestToast());
        chooseType(screen, 1);
        // Text of spaces only counts as no text.
        type(screen, R.id.etFeedback, "  ");
        click(screen, R.id.btnSubmit);
        assertEquals("请输入你的意见！", ShadowToast.getTextOfLatestToast());

        // An unknown session makes the server refuse both the submit and the history load that
        // tvRight starts, so each shows its own failure toast.
        AppConfig.sessionId = "expired-session";
        type(screen, R.id.etFeedback, "包裹破损");
        click(screen, R.id.btnSubmit);
        waitToast("反馈失败！");
        click(screen, R.id.tvRight);
        waitToast("获取失败");
    }
}
