/*
 * Lists the user's orders under three tabs (处理中, 已完成, 已取消) in a pull-to-refresh list. ordersByTab
 * keeps each tab's cached orders, pageIndexes keeps each tab's page number, and currentOrders is
 * the copy the adapter draws for currentTab. loadOrders fetches one page for a tab, and
 * onOrdersLoaded merges it into that tab's cache and, if the tab is still shown, into
 * currentOrders before updating the list. Switching tabs shows the cached orders, or reloads from
 * page 0 when the cache is empty. Resuming always reloads the current tab from page 0. Each row
 * opens the order details or the mail-number query, and on the first tab it offers cancelling
 * through a dialog.
 */
package com.jaldavo.express.activity.order;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldavo.express.R;
import com.jaldavo.express.OrderStatus;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.bean.Order;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.util.DateUtil;
import com.jaldavo.express.util.ToastUtil;
import com.jaldavo.express.util.AppHelper;
import com.jaldavo.express.ui.AlertDialogBuilder;
import com.jaldavo.express.ui.pullrefreshview.PullToRefreshBase;
import com.jaldavo.express.ui.pullrefreshview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ViewInject;

/**
 * 用户订单状态界面
 * 
 */
public class OrderListStatusActivity extends BaseActivity {

    /**
     * 头布局
     */
    private TextView tabRight;// 已取消
    private TextView tabLeft;// 处理中
    private TextView tabCenter;// 已完成

    /**
     * Takes the values 0, 1 and 2 for the left, center and right tabs. It is the key into
     * ordersByTab, the index into pageIndexes, and the tab value sent to getOrderList.
     */
    private int currentTab = 0;

    /**
     * Built in initData with keys 0 to 2, so get(tab) never returns null after that. The lists are
     * the per-tab caches.
     */
    private Map<Integer, List<Order>> ordersByTab;
    /**
     * The page each tab last asked for. A refresh sets it back to 0 and a pull-up adds one.
     */
    private int[] pageIndexes = new int[]{0, 0, 0};
    // 订单列表
    private List<Order> currentOrders = new ArrayList<Order>();
    /**
     * Null until the first reply; onOrdersLoaded creates it and sets it on the list.
     */
    private OrderAdapter orderAdapter;

    @ViewInject(R.id.ptrlv)
    private PullToRefreshListView pullListView;

    /**
     * 加载订单列表
     *
     * @param pageIndex
     */
    private void loadOrders(final int tab, final int pageIndex,
                            final boolean refresh) {
        // A refresh replaces the tab's list; otherwise the page is appended. The result goes to the
        // tab that asked for it, and onto the screen only while that tab is shown.
        new NetworkTask(this) {
            // tab and pageIndex are captured when the task is made, so a slow reply is still filed
            // under the tab and page that asked for it.
            protected ResultBean<List<Order>> fetchOrders(Void... params) {
                return ServiceProvider.getOrderService().getOrderList(tab, pageIndex);
            }

            protected void handleResult(ResultBean<List<Order>> result) {
                onOrdersLoaded(tab, result, refresh);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return fetchOrders((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((ResultBean) result);
            }

        }.executeIfOnline(new Void[0]);
    }

    /**
     * 订单列表的头部
     */
    private void addTabHeader() {
        // onOrdersLoaded calls this after every reply. The header-count check means the tab header
        // is inflated and added only once. The tab fields that resetTabStyles and onClick use are
        // assigned only here.
        if (pullListView.getRefreshableView()
                .getHeaderViewsCount() == 0) {

            View headView = View.inflate(this, R.layout.select_top_three_tab,
                    null);
            tabLeft = (TextView) headView.findViewById(R.id.tvLeft);
            tabCenter = (TextView) headView.findViewById(R.id.tvCenter);
            tabRight = (TextView) headView.findViewById(R.id.tvRight);

            // 设置文字
            tabLeft.setText("处理中");
            tabCenter.setText("已完成");
            tabRight.setText("已取消");

            // 设置点击
            tabLeft.setOnClickListener(this);
            tabCenter.setOnClickListener(this);
            tabRight.setOnClickListener(this);

            // 把tab添加到listview切换显示
            pullListView.getRefreshableView()
                    .addHeaderView(headView);
        }
    }

    private void refreshTabContent() {
        // The code treats 12 orders as a full page. Scroll loading is on only for a nonzero
        // multiple of 12: for example 24 enables it, while 30 or 0 disables it.
        pullListView.setScrollLoadEnabled(ordersByTab.get(currentTab).size() % 12 == 0
                && ordersByTab.get(currentTab).size() != 0);

        // With cached orders, the tab is shown at once. With an empty cache, page 0 is requested
        // with refresh, and currentOrders is replaced only when that reply comes in.
        if (ordersByTab.get(currentTab).size() > 0) {
            currentOrders.clear();
            currentOrders.addAll(ordersByTab.get(currentTab));
            orderAdapter.notifyDataSetChanged();
        } else {
            pageIndexes[currentTab] = 0;
            loadOrders(currentTab, pageIndexes[currentTab], true);
        }
    }

    /**
     * Clears the background and sets the tv_bl text color on all three tabs, so onClick can then
     * highlight just the tapped one.
     */
    private void resetTabStyles() {
        tabRight.setBackgroundDrawable(null);
        tabLeft.setBackgroundDrawable(null);
        tabCenter.setBackgroundDrawable(null);
        tabRight.setTextColor(getResources().getColor(R.color.tv_bl));
        tabLeft.setTextColor(getResources().getColor(R.color.tv_bl));
        tabCenter.setTextColor(getResources().getColor(R.color.tv_bl));
    }

    @SuppressLint("UseSparseArrays")
    @Override
    public void initData(Bundle savedInstanceState) {
        setTitleText("订单状态");
        bindBackButton();

        // The null check keeps an existing cache if initData runs again on the same instance.
        if (ordersByTab == null) {
            ordersByTab = new HashMap<Integer, List<Order>>();
            ordersByTab.put(0, new ArrayList<Order>());
            ordersByTab.put(1, new ArrayList<Order>());
            ordersByTab.put(2, new ArrayList<Order>());
        }

        pullListView.getRefreshableView()
                .setSelector(new ColorDrawable(Color.TRANSPARENT));
        pullListView.setLastUpdatedLabel(DateUtil.getCurrentTime());
        pullListView.setPullRefreshEnabled(true);
        // Pull-up loading stays off; paging happens through scroll loading, which each reply
        // switches on or off.
        pullListView.setPullLoadEnabled(false);
        pullListView.setScrollLoadEnabled(false);
        loadOrders(currentTab, pageIndexes[currentTab], true);
    }

    protected void onOrdersLoaded(int tab, ResultBean<List<Order>> result,
                                  boolean refresh) {
        // A refresh empties the tab's cache, and also currentOrders if that tab is still shown,
        // before the new page is added. A failed refresh therefore leaves the tab empty.
        if (refresh) {
            if (tab == currentTab) currentOrders.clear();
            ordersByTab.get(tab).clear();
        }

        // A null reply, a nonzero rc or missing data adds nothing and shows no message.
        if (result != null && result.rc == 0 && result.data != null) {
            ordersByTab.get(tab).addAll(result.data);
            if (tab == currentTab) currentOrders.addAll(result.data);
        }
        addTabHeader();

        // 设置是否可加载更多
        pullListView.setScrollLoadEnabled(currentOrders.size() % 12 == 0
                && currentOrders.size() != 0);

        // The adapter is created and set on the first reply; later replies only notify it.
        if (orderAdapter == null) {
            orderAdapter = new OrderAdapter();
            pullListView.getRefreshableView()
                    .setAdapter(orderAdapter);
        } else {
            orderAdapter.notifyDataSetChanged();
        }

        // Both the pull-down and the pull-up indicators are ended, whichever gesture started the
        // load.
        pullListView.onPullDownRefreshComplete();
        pullListView.onPullUpRefreshComplete();
    }

    @Override
    public int getLayoutId() {
        return R.layout.act_order_list;
    }

    @Override
    public void initView() {
        pullListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // Pull-down restarts the current tab at page 0 and replaces its list.
                        pageIndexes[currentTab] = 0;
                        loadOrders(currentTab, pageIndexes[currentTab], true);
                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // When the shown count is a multiple of 12, the next page is fetched and
                        // appended. For example, 12 rows raise the page from 0 to 1. Any other
                        // count marks the list as having no more data.
                        if (currentOrders.size() % 12 == 0) {
                            pageIndexes[currentTab]++;
                            loadOrders(currentTab, pageIndexes[currentTab], false);
                        } else {
                            pullListView.setHasMoreData(false);
                        }
                    }
                });
    }

    /**
     * 订单的adapter
     */
    private class OrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reports one row when there are no orders, so getView can return the empty
            // placeholder.
            return currentOrders.size() == 0 ? 1 : currentOrders.size();

        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;

            if (currentOrders.size() == 0) {
                view = AppHelper.createEmptyView(
                        OrderListStatusActivity.this, "亲，还没有订单的相关信息!");
                return view;
            }

            // ViewHolder无界面模型，设置模型中的数据
            OrderViewHolder holder;
            // A recycled view is reused only if it is a RelativeLayout, whose tag is then read as
            // an OrderViewHolder. Otherwise, such as after the placeholder, a new order_item row
            // is inflated.
            if (convertView == null || !(convertView instanceof RelativeLayout)) {
                holder = new OrderViewHolder();
                view = View.inflate(OrderListStatusActivity.this,
                        R.layout.order_item, null);
                view.setTag(holder);

                holder.orderNumTv = (TextView) view.findViewById(R.id.order_num);
                holder.billNumTv = (TextView) view.findViewById(R.id.bill_num);
                holder.billNumTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                holder.billLayout = (LinearLayout) view
                        .findViewById(R.id.ll_bill);
                holder.statusTv = (TextView) view
                        .findViewById(R.id.order_status);
                holder.timeTv = (TextView) view.findViewById(R.id.order_time);
                holder.cancelTv = (TextView) view
                        .findViewById(R.id.order_cancel);
            } else {
                view = convertView;
                holder = (OrderViewHolder) view.getTag();
            }

            final Order order = currentOrders.get(position);
            holder.orderNumTv.setText(order.orderId);
            holder.billNumTv.setText(order.mailNo);
            // Hides the bill row when the order has no mail number.
            holder.billLayout.setVisibility(TextUtils.isEmpty(order.mailNo) ? View.GONE
                    : View.VISIBLE);
            // orderState is parsed as an index into OrderStatus.statusNames.
            holder.statusTv.setText(OrderStatus.statusNames[Integer
                    .parseInt(order.orderState)]);
            holder.timeTv.setText(order.createTime);

            // The cancel action shows only on the first (处理中) tab. Rows are recycled, so it must
            // be set on every bind.
            if (currentTab == 0) {
                holder.cancelTv.setVisibility(View.VISIBLE);
            } else {
                holder.cancelTv.setVisibility(View.GONE);
            }

            // 设置各点击事件
            holder.billNumTv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(OrderListStatusActivity.this,
                            QueryResultActivity.class);
                    intent.putExtra("code", order.mailNo);
                    startActivity(intent);
                }

            });

            holder.cancelTv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Kept final so the confirm handler can read the reason typed into the
                    // dialog's input.
                    final AlertDialogBuilder dialog = new AlertDialogBuilder(
                            OrderListStatusActivity.this);
                    dialog.build()
                          .setTitle("提示")
                          .setMessage("是否取消订单？")
                          .setInputHint("请输入取消订单原因")
                          .setPositiveButton("确定", new OnClickListener() {
                              @Override
                              public void onClick(View v) {
                                  String reason = dialog.getInputText();
                                  // On success the order with this id is removed from both lists as
                                  // they then stand.
                                  cancelOrder(order.orderId, reason);
                              }
                          })
                          .setNegativeButton("取消", null)
                          .show();
                }
            });

            // Tapping anywhere else on the row opens OrderInfoActivity with this order's id.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(OrderListStatusActivity.this,
                            OrderInfoActivity.class);
                    intent.putExtra("orderId", order.orderId);
                    startActivity(intent);
                }
            });

            return view;
        }

        /**
         * 取消订单 如果成功则从 模型中移除并刷新adapter 否则 提示错误信息
         *
         * @param orderId
         * @param reason
         */
        private void cancelOrder(final String orderId, final String reason) {
            new NetworkTask(OrderListStatusActivity.this) {
                protected ResultBean<String> requestCancel(Void... params) {
                    return ServiceProvider.getOrderService().cancelOrder(orderId, reason);
                }

                protected void handleResult(ResultBean<String> result) {
                    if (result != null && result.rc == 0) {
                        // Both lists are trimmed so that the cache and the displayed list stay in
                        // step, reloaded or not. Cancelling is offered on the processing tab alone.
                        removeOrder(currentOrders, orderId);
                        removeOrder(ordersByTab.get(0), orderId);
                        // If the last row was removed, getCount falls back to 1 and the
                        // placeholder shows. Scroll loading is not recalculated here.
                        OrderAdapter.this.notifyDataSetChanged();
                    } else {
                        ToastUtil.showToast(getApplicationContext(),
                                "亲，订单取消失败!!!");
                    }
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    return requestCancel((Void[]) params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    handleResult((ResultBean) result);
                }
            }.executeIfOnline(new Void[0]);
        }
    }

    /**
     * Removes only the first order whose id equals orderId, then stops; with no match the list is
     * left unchanged. orderId must not be null, because equals is called on it.
     */
    private void removeOrder(List<Order> orders, String orderId) {
        for (int i = 0; i < orders.size(); i++) {
            if (orderId.equals(orders.get(i).orderId)) {
                orders.remove(i);
                return;
            }
        }
    }

    /**
     * viewhodler
     */
    class OrderViewHolder {
        /**
         * Filled once when a row is inflated, then read back from the view's tag on reuse.
         */
        TextView orderNumTv;
        TextView billNumTv;
        LinearLayout billLayout;
        TextView statusTv;
        TextView timeTv;
        TextView cancelTv;
    }

    /**
     * Each tab tap clears all tab styles, highlights the tapped tab with its own rounded drawable
     * and white text, sets currentTab, and then shows or loads that tab's orders.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvLeft:
                resetTabStyles();
                tabLeft.setBackgroundResource(R.drawable.sto_radius_left);
                tabLeft.setTextColor(getResources().getColor(R.color.tv_white));
                currentTab = 0;
                refreshTabContent();
                break;
            case R.id.tvCenter:
                resetTabStyles();
                tabCenter.setBackgroundResource(R.drawable.sto_radius_no);
                tabCenter.setTextColor(getResources().getColor(R.color.tv_white));
                currentTab = 1;
                refreshTabContent();
                break;
            case R.id.tvRight:
                resetTabStyles();
                tabRight.setBackgroundResource(R.drawable.sto_radius_right);
                tabRight.setTextColor(getResources().getColor(R.color.tv_white));
                currentTab = 2;
                refreshTabContent();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        // Every resume reloads the current tab from page 0 and replaces its list. The other tabs
        // keep their caches.
        pageIndexes[currentTab] = 0;
        loadOrders(currentTab, pageIndexes[currentTab], true);
        super.onResume();
    }
}
