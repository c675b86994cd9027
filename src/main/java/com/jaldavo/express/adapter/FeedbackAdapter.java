/*
 * List adapter for user feedback entries. Each row shows the advice text, its time and, when there
 * is one, the reply. An empty list still yields one row holding an empty-state view. Rows reuse a
 * view holder kept in the view's tag.
 */
package com.jaldavo.express.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldavo.express.R;
import com.jaldavo.express.bean.FeedBack;
import com.jaldavo.express.util.AppHelper;

import java.util.List;

public class FeedbackAdapter extends BaseAdapter {
    private Context context;
    private List<FeedBack> feedbacks;

    public FeedbackAdapter(Context context, List<FeedBack> feedbacks) {
        this.feedbacks = feedbacks;
        this.context = context;
    }

    @Override
    public int getCount() {
        // An empty list reports one row, so the list shows the empty-state view and not a blank
        // area.
        return feedbacks.size() == 0 ? 1 : feedbacks.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the FeedBack entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (feedbacks.size() == 0) {    //展示EmptyView
            convertView = AppHelper.createEmptyView(context, "暂无反馈消息！");
        } else {
            FeedbackHolder feedbackHolder;
            // A recycled view that is not a RelativeLayout, such as an empty-state view reused
            // once data arrives, is not reused, because it carries no FeedbackHolder tag.
            if (convertView == null || !(convertView instanceof RelativeLayout)) {
                convertView = View.inflate(context, R.layout.lv_feedback_item, null);
                feedbackHolder = new FeedbackHolder();
                feedbackHolder.adviceText = (TextView) convertView.findViewById(R.id.tvAdvice);
                feedbackHolder.replyText = (TextView) convertView.findViewById(R.id.tv_reply);
                feedbackHolder.timeText = (TextView) convertView.findViewById(R.id.tvTime);
                convertView.setTag(feedbackHolder);
            } else {
                feedbackHolder = (FeedbackHolder) convertView.getTag();
            }

            String advice = feedbacks.get(position).advice;
            feedbackHolder.adviceText.setText(advice);
            feedbackHolder.timeText.setText(feedbacks.get(position).createTime);
            // A null reply is shown as empty text.
            feedbackHolder.replyText.setText(feedbacks.get(position).reply == null ? "" : feedbacks.get(position).reply);

            // Visibility is set in both branches, so a recycled row never keeps the reply line of
            // an entry it showed before.
            if (!TextUtils.isEmpty(feedbacks.get(position).reply)) {
                feedbackHolder.replyText.setVisibility(View.VISIBLE);
            } else {
                feedbackHolder.replyText.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    class FeedbackHolder {
        TextView adviceText, timeText, replyText;
    }
}
