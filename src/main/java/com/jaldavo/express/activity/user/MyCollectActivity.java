/*
 * Shows the user's collected waybills from the server in a pull-to-refresh list, with a cancel
 * action on each row and a clear-all action. loadCollects fills the shared bills list and creates
 * the adapter when the first load finishes. Each server change that succeeds marks the affected
 * mail numbers as not collected in the local HistoryDao before the list is changed. When bills is
 * empty the adapter reports one row, so an empty-state view can be shown. Its notifyDataSetChanged
 * override hides the delete-all bar whenever bills is empty.
 */
package com.jaldavo.express.activity.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldavo.express.R;
import com.jaldavo.express.activity.order.QueryResultActivity;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.bean.Bill;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.bean.WaybillInfo;
import com.jaldavo.express.db.dao.HistoryDao;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.ui.AlertDialogBuilder;
import com.jaldavo.express.ui.pullrefreshview.PullToRefreshBase;
import com.jaldavo.express.ui.pullrefreshview.PullToRefreshListView;
import com.jaldavo.express.util.AppHelper;
import com.jaldavo.express.util.DateUtil;
import com.jaldavo.express.util.DialogUtil;
import com.jaldavo.express.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

public class MyCollectActivity extends BaseActivity {

    @ViewInject(R.id.lvCollect)
    private PullToRefreshListView listView;

    @ViewInject(R.id.ll_delete_all)   //删除全部
    private LinearLayout deleteAllLayout;

    private CollectAdapter adapter;

    private HistoryDao collectDao;

    /**
     * The adapter's only data; loadCollects, clearAllCollects and cancelCollect change it in
     * onPostExecute and then notify the adapter.
     */
    private List<Bill> bills = new ArrayList<Bill>();

    /**
     * 获取收藏记录
     *
     * @param clear true-若有数据，则清空重新获取
     */
    private void loadCollects(final boolean clear) {
        new NetworkTask<Void, Void, ResultBean<List<Bill>>>(this) {

            @Override
            protected ResultBean<List<Bill>> doInBackground(Void... params) {
                return ServiceProvider.getBillService().getCollectiblesHistory();
            }

            @Override
            protected void onPostExecute(ResultBean<List<Bill>> result) {
                DialogUtil.dismissLoading();
                // On a null or failed result the old rows are kept even when clear is true,
                // because clearing only happens inside the success branch.
                if (result != null && result.rc == 0 && result.data != null) {
                    if (clear)    //true 先清空再添加
                        bills.clear();
                    bills.addAll(result.data);
                }
                // The adapter is created the first time a load finishes, whether or not it
                // succeeded, so an empty result still shows the empty-state row.
                if (adapter == null) {
                    adapter = new CollectAdapter();
                    listView.getRefreshableView().setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
                // Ends the pull-down animation for the first load and for a refresh started by the
                // user.
                listView.onPullDownRefreshComplete();
            }

            @Override
            protected void onPreExecute() {
                DialogUtil.showLoading(MyCollectActivity.this, "", false);
            }
        }.executeIfOnline();
    }

    /**
     * 展示清除收藏的对话框
     */
    private void showClearConfirmDialog() {
        // Nothing is sent to the server until the user confirms with the positive button.
        new AlertDialogBuilder(this).build().setTitle("提示").setMessage("是否清空所有收藏？").setPositiveButton("确定",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearAllCollects();
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * 清空所有收藏
     */
    private void clearAllCollects() {
        new NetworkTask<Void, Void, ResultBean<String>>(this) {

            @Override
            protected ResultBean<String> doInBackground(Void... params) {
                return ServiceProvider.getBillService().clearHistory();
            }

            @Override
            protected void onPostExecute(ResultBean<String> result) {
                DialogUtil.dismissLoading();
                if (result != null && result.rc == 0) {
                    //将列表的收藏状态改为未收藏
                    for (int i = 0; i < bills.size(); i++) {
                        WaybillInfo info = new WaybillInfo();
                        info.track_num = bills.get(i).mailNo;
                        info.is_collect = 0;
                        collectDao.updateInfo(info);
                    }

                    bills.clear();
                    if (adapter != null)    //列表从未加载（如打开时离线）则没有适配器
                        adapter.notifyDataSetChanged();
                } else
                    ToastUtil.showToast(MyCollectActivity.this, "清除收藏失败");
            }

            @Override
            protected void onPreExecute() {
                DialogUtil.showLoading(MyCollectActivity.this, "", false);
            }
        }.executeIfOnline();
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        setTitleText("我的收藏");
        bindBackButton();
        // Only pull-down refresh is enabled; pull-up and scroll loading are off, so each refresh
        // reloads the whole list instead of fetching pages.
        listView.setPullLoadEnabled(false);
        listView.setPullRefreshEnabled(true);
        listView.setScrollLoadEnabled(false);
        listView.setLastUpdatedLabel(DateUtil.getCurrentTime());

        // A transparent selector removes the list's default pressed highlight on rows.
        listView.getRefreshableView().setSelector(new ColorDrawable(Color.TRANSPARENT));

        // collectDao is created before the first load, since clearAllCollects and cancelCollect
        // use it in their callbacks.
        collectDao = new HistoryDao(this);

        // Passing true makes the first load start from an empty list.
        loadCollects(true);
    }

    @Override
    public int getLayoutId() {

        return R.layout.act_my_collect;
    }

    @Override
    public void initView() {
        deleteAllLayout.setOnClickListener(this);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadCollects(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_delete_all:
                showClearConfirmDialog();
                break;
        }
    }

    private class CollectAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            // With no bills one row is reported, so that getView can return the empty-state view;
            // for example, 0 bills gives a count of 1, while 3 bills gives 3.
            return bills.size() == 0 ? 1 : bills.size();
        }

        @Override
        public Object getItem(int position) {

            // getItem and getItemId are not used for data; rows read bills directly by position.
            return null;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        private class CollectViewHolder {
            TextView codeText;
            TextView stateText;
            TextView timeText;
            TextView cancelText;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The empty-state view is built again each time and returned before any holder is
            // used.
            if (bills.size() == 0) {
                convertView = AppHelper.createEmptyView(getActivityContext(), "暂无收藏记录！");
                return convertView;
            }
            CollectViewHolder holder;
            // A recycled view is reused, with its tag read as the holder, only when it is a
            // RelativeLayout; any other view is replaced by a fresh inflate that sets the holder
            // tag.
            if (convertView != null && convertView instanceof RelativeLayout) {
                holder = (CollectViewHolder) convertView.getTag();
            } else {
                convertView = View.inflate(getActivityContext(), R.layout.my_collect_item, null);
                holder = new CollectViewHolder();
                holder.codeText = (TextView) convertView.findViewById(R.id.tv_code);
                holder.stateText = (TextView) convertView.findViewById(R.id.tvState);
                holder.timeText = (TextView) convertView.findViewById(R.id.tvTime);
                holder.cancelText = (TextView) convertView.findViewById(R.id.tvCancel);
                convertView.setTag(holder);
            }
            final Bill bill = bills.get(position);
            holder.codeText.setText(bill.mailNo);
            if (bill.scantype != null) {
                holder.stateText.setText(bill.scantype);
            }
            holder.timeText.setText(bill.createTime);
            // Listeners are set again on every bind so that they capture this row's position and
            // bill.
            holder.cancelText.setOnClickListener(new View.OnClickListener() {    //点击已收藏，取消收藏

                @Override
                public void onClick(View v) {
                    cancelCollect(position, bill.id);    //调用取消收藏接口
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping a row opens QueryResultActivity with the mail number under the
                    // "code" extra.
                    Intent intent = new Intent(MyCollectActivity.this, QueryResultActivity.class);
                    intent.putExtra("code", bill.mailNo);
                    startActivity(intent);
                }
            });
            return convertView;
        }

        /**
         * position is the index at bind time, and it is used after the request returns to read
         * from bills and remove from it.
         */
        private void cancelCollect(final int position, final String billId) {
            new NetworkTask<Void, Void, ResultBean<String>>(getActivityContext()) {

                @Override
                protected ResultBean<String> doInBackground(Void... params) {
                    return ServiceProvider.getBillService().cancelHistory(billId);
                }

                @Override
                protected void onPostExecute(ResultBean<String> result) {
                    DialogUtil.dismissLoading();
                    if (result != null && result.rc == 0) {
                        //本地收藏改为未收藏
                        WaybillInfo info = new WaybillInfo();
                        // The mail number is read before bills.remove, because after removal that
                        // index points to the next bill.
                        info.track_num = bills.get(position).mailNo;
                        info.is_collect = 0;
                        collectDao.updateInfo(info);

                        bills.remove(position);
                        CollectAdapter.this.notifyDataSetChanged();
                    } else {
                        ToastUtil.showToast(getActivityContext(), "取消收藏失败！");
                    }
                }

                @Override
                protected void onPreExecute() {
                    DialogUtil.showLoading(getActivityContext(), "", false);
                }
            }.executeIfOnline();
        }

        @Override
        public void notifyDataSetChanged() {
            // Every notify passes through here, so the delete-all bar is visible exactly when
            // bills has entries; this is the only place its visibility is set.
            deleteAllLayout.setVisibility(bills.size() == 0 ? View.GONE : View.VISIBLE);    //列表为空时隐藏底部删除全部
            super.notifyDataSetChanged();
        }

    }
}
