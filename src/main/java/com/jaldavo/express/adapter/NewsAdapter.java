/*
 * Adapter for the message list, in which each row is a horizontal scroll view that can be swiped
 * left to reveal a delete action. The row's touch listener measures the distance between finger
 * down and up. Under 15 px counts as a tap, which marks the message read and opens the order or
 * waybill screen. Anything longer counts as a swipe, which snaps the row open or shut. At most one
 * open row is remembered in openedScroll, and it is closed on the next touch-down. Deleting and
 * marking read call the server in background tasks and change the shared list only after the
 * server returns rc 0.
 */
package com.jaldavo.express.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.activity.order.OrderInfoActivity;
import com.jaldavo.express.activity.order.QueryResultActivity;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.bean.News;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.util.AppHelper;
import com.jaldavo.express.util.ToastUtil;

import java.util.List;

/**
 * 消息适配器
 */
public class NewsAdapter extends BaseAdapter {

    private Context context;
    private List<News> news;
    /**
     * The holder of the row most recently swiped, whether the swipe opened or closed it. The
     * delete click reads it.
     */
    private NewsHolder openedHolder;
    /**
     * The row last left open. The next ACTION_DOWN on any row scrolls it back to 0.
     */
    private HorizontalScrollView openedScroll;
    /**
     * Raw screen coordinates of the last down and up events, shared by all rows' listeners.
     */
    private int downX, downY, upX, upY;

    public NewsAdapter(Context context, List<News> news) {
        this.context = context;
        this.news = news;
    }

    /**
     * 删除通知
     *
     * @param id 通知id
     */
    private void deleteNews(final String id) {
        // The entry with this id is removed only after the server returns rc 0, from the list as it
        // then stands, reloaded or not.
        new NetworkTask<Void, Void, ResultBean<String>>(context) {
            @Override
            protected ResultBean<String> doInBackground(Void... params) {
                return ServiceProvider.getUserService().deleteNews(id);
            }

            @Override
            protected void onPostExecute(ResultBean<String> result) {
                // rc 0 is the only result taken as success. A null result, such as a failed
                // request, shows the busy toast.
                if (result != null && result.rc == 0) {
                    news.remove(findNews(id));
                    notifyDataSetChanged();
                } else {
                    ToastUtil.showToast(context, "服务器忙，删除失败！");
                }
            }
        }.executeIfOnline();
    }

    /**
     * Sends a read mark for this message. Only on rc 0 is the local item set to read and the list
     * redrawn, so the row turns gray. A failure leaves the row unread and shows nothing.
     */
    private void markRead(final String id) {
        new NetworkTask<Void, Void, ResultBean<String>>(context) {
            @Override
            protected ResultBean<String> doInBackground(Void... params) {
                return ServiceProvider.getUserService().markNewsRead(id);
            }

            @Override
            protected void onPostExecute(ResultBean<String> result) {
                // Looked up again after the request, because the list may have lost this item
                // while the request ran. A missing item is skipped.
                News item = findNews(id);
                if (result != null && result.rc == 0 && item != null) {
                    item.isRead = 1;
                    notifyDataSetChanged();
                }
            }
        }.executeIfOnline();
    }

    /**
     * The entry with this id in the list as it stands now, or null once it is gone.
     */
    private News findNews(String id) {
        for (News item : news) {
            // Called on the argument, so id must not be null, while an item with a null id simply
            // does not match.
            if (id.equals(item.id)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        // One row when empty, so the empty-state view is shown.
        return news.size() == 0 ? 1 : news.size();
    }

    @Override
    public Object getItem(int position) {
        return news.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (news.size() == 0) {
            convertView = AppHelper.createEmptyView(context, "亲，还没有相关消息!");
        } else {
            final NewsHolder holder;
            // An empty-state view recycled after data arrives is not a HorizontalScrollView and
            // has no NewsHolder tag, so a new row is inflated instead.
            if (convertView == null || !(convertView instanceof HorizontalScrollView)) {
                holder = new NewsHolder();
                convertView = View.inflate(context, R.layout.news_item, null);
                convertView.setTag(holder);
                holder.scroll = (HorizontalScrollView) convertView.findViewById(R.id.hsv);
                holder.numText = (TextView) convertView.findViewById(R.id.tv_num);
                holder.statusText = (TextView) convertView.findViewById(R.id.tv_status);
                holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
                holder.action = convertView.findViewById(R.id.action);
                holder.leftLayout = (LinearLayout) convertView.findViewById(R.id.ll_left);
                // Makes the row's content exactly as wide as the screen. The swipe code below
                // scrolls by the action view's width to reveal the action.
                holder.leftLayout.getLayoutParams().width = AppConfig.screenWidth;
            } else {
                holder = (NewsHolder) convertView.getTag();
            }
            final News n = news.get(position);
            // Only sysType 0 (order number) and 1 (waybill number) set this text. Any other value
            // leaves whatever a recycled row showed before.
            if (n.sysType == 0) {
                holder.numText.setText("订单号:" + n.businessNo);
            } else if (n.sysType == 1) {
                holder.numText.setText("运单号:" + n.businessNo);
            }
            holder.timeText.setText(n.createTime);
            holder.statusText.setText("最新状态:" + n.newsContent);
            // Both branches set all three colours, so a recycled row never keeps the read state of
            // another message.
            if (n.isRead == 0) {                     //未读
                holder.numText.setTextColor(context.getResources().getColor(R.color.tv_bl));
                holder.timeText.setTextColor(context.getResources().getColor(R.color.tv_bl));
                holder.statusText.setTextColor(context.getResources().getColor(R.color.tv_bl));
            } else {                            //已读
                holder.numText.setTextColor(context.getResources().getColor(R.color.tv_gray));
                holder.timeText.setTextColor(context.getResources().getColor(R.color.tv_gray));
                holder.statusText.setTextColor(context.getResources().getColor(R.color.tv_gray));
            }
            // Replaced on every bind, so the listener captures this row's item n.
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Any touch-down first closes the row left open before, so at most one
                            // row stays open.
                            if (openedScroll != null) {
                                openedScroll.smoothScrollTo(0, 0);
                            }
                            // Raw coordinates are used because the row itself scrolls under the
                            // finger, which would shift view-relative positions.
                            downX = (int) event.getRawX();
                            downY = (int) event.getRawY();

                            break;
                        case MotionEvent.ACTION_UP:
                            upX = (int) event.getRawX();
                            upY = (int) event.getRawY();
                            // Straight-line distance between down and up. For example, down at
                            // (100,200) and up at (109,212) gives 81 + 144 = 225, and sqrt(225) =
                            // 15, which is not under 15, so it counts as a swipe.
                            double dis = Math.sqrt(Math.abs(downX - upX) * Math.abs(downX - upX) + Math.abs(downY - upY)
                                    * Math.abs(downY - upY));

                            //如果小于一定值,就可以当成点击事件了
                            if (dis < 15) {
                                Intent intent = null;
                                // Only unread items send a read mark. Navigation below happens at
                                // once and does not wait for that request.
                                if (n.isRead == 0) {
                                    markRead(n.id);
                                }
                                if (n.sysType == 0) {
                                    intent = new Intent(context, OrderInfoActivity.class);
                                    intent.putExtra("orderId", n.businessNo);
                                } else if (n.sysType == 1) {
                                    intent = new Intent(context, QueryResultActivity.class);
                                    intent.putExtra("code", n.businessNo);
                                }
                                // Other kinds of message have no screen of their own.
                                if (intent != null) {
                                    context.startActivity(intent);
                                }
                            } else {
                                // v is the row the listener is attached to, so its tag is this
                                // row's NewsHolder.
                                openedHolder = (NewsHolder) v.getTag();
                                int scrollX = openedHolder.scroll.getScrollX();
                                int actionW = openedHolder.action.getWidth();
                                // Snaps to whichever side is nearer. With an action 200 px wide,
                                // scrollX 90 (< 100) closes the row, while scrollX 130 opens it to
                                // 200 and records it as the open row.
                                if (scrollX < actionW / 2) {
                                    openedHolder.scroll.smoothScrollTo(0, 0);
                                } else {

                                    openedHolder.scroll.smoothScrollTo(actionW, 0);
                                    openedScroll = openedHolder.scroll;
                                }
                                // Returning true after a swipe means the scroll view's own
                                // onTouchEvent does not see this up event, so the snap above sets
                                // the final position. Taps and other events return false and go
                                // through to the scroll view.
                                return true;
                            }

                            break;
                    }
                    return false;
                }
            });
            holder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the row recorded by the latest swipe, then deletes this row's item.
                    // openedHolder is set only by a swipe, so a swipe has to have happened first.
                    openedHolder.scroll.smoothScrollTo(0, 0);
                    deleteNews(n.id + "");
                }
            });
        }
        return convertView;
    }

    class NewsHolder {
        HorizontalScrollView scroll;
        TextView numText, timeText, statusText;
        View action;
        LinearLayout leftLayout;
    }
}
