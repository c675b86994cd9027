/*
 * Runs the parcel query screen. A list header holds the scan button, the waybill input and the
 * search button, and below it is the query history kept by HistoryDao. onResume reloads the shared
 * waybills list from the database on every return, and HistoryAdapter renders it. Each row can be
 * swiped left to reveal a delete action, while a short tap opens QueryResultActivity for that
 * waybill. The right title icon opens the collection screen for logged-in users.
 */
package com.jaldavo.express.activity.order;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.activity.user.MyCollectActivity;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.bean.WaybillInfo;
import com.jaldavo.express.callback.DataCallback;
import com.jaldavo.express.db.dao.HistoryDao;
import com.jaldavo.express.ui.AlertDialogBuilder;
import com.jaldavo.express.ui.ClearEditText;
import com.jaldavo.express.ui.pullrefreshview.PullToRefreshBase;
import com.jaldavo.express.ui.pullrefreshview.PullToRefreshListView;
import com.jaldavo.express.scan.CaptureActivity;
import com.jaldavo.express.util.AppHelper;
import com.jaldavo.express.util.DateUtil;
import com.jaldavo.express.util.DialogUtil;
import com.jaldavo.express.util.KeyboardHelper;
import com.jaldavo.express.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

public class QueryMainActivity extends BaseActivity {

    @ViewInject(R.id.lv_history)
    private PullToRefreshListView lvHistory;
    @ViewInject(R.id.ll_delete_all)
    private LinearLayout llDeleteAll;

    private Intent intent = null;
    /**
     * Shared between the activity and HistoryAdapter, which reads this outer field on every call.
     * The list can therefore be refilled in place or replaced, as long as notifyDataSetChanged
     * follows.
     */
    private List<WaybillInfo> waybills = new ArrayList<>();
    private KeyboardHelper keyboardHelper;
    private RelativeLayout rlScan;
    private ClearEditText atScan;
    private RelativeLayout rlSearch;
    private String searchCode;
    private HistoryDao historyDao;
    private HistoryAdapter historyAdapter;

    @Override
    public void initData(Bundle bundle) {
        historyDao = new HistoryDao(this);
        setRightIcon(R.mipmap.collect_40, this);
        setTitleText("快件查询");
        bindBackButton();

        keyboardHelper = new KeyboardHelper(this);

        View head = View.inflate(this, R.layout.query_main_head, null);
        rlScan = (RelativeLayout) head.findViewById(R.id.rl_scan);
        atScan = (ClearEditText) head.findViewById(R.id.at_scan);
        rlSearch = (RelativeLayout) head.findViewById(R.id.rl_search);

        // The header must be added before the adapter is set in onResume, because the header is
        // attached to the inner ListView.
        lvHistory.getRefreshableView().addHeaderView(head);
        // 设置是否可以上拉加载
        lvHistory.setPullLoadEnabled(false);
        // 设置是否可以下拉刷新
        lvHistory.setPullRefreshEnabled(true);
        // 设置是否可以自动加载
        lvHistory.setScrollLoadEnabled(false);
        lvHistory.getRefreshableView().setSelector(new ColorDrawable(Color.TRANSPARENT));
        lvHistory.setLastUpdatedLabel(DateUtil.getCurrentTime());
    }

    @Override
    public int getLayoutId() {
        return R.layout.act_query_main;
    }

    @Override
    public void initView() {
        rlScan.setOnClickListener(this);
        rlSearch.setOnClickListener(this);
        llDeleteAll.setOnClickListener(this);
        lvHistory.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down only ends the refresh animation; no data is reloaded here.
                lvHistory.onPullDownRefreshComplete();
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
                // Emptiness is checked against the database rather than the in-memory list.
                if (historyDao.findAll().size() == 0) {
                    ToastUtil.showToast(this, "亲，没有查件历史，无需清空哦");
                } else
                    showClearHistoryDialog();
                break;
            case R.id.rl_scan:
                keyboardHelper.hideKeyboard();
                // If the camera permission is available, the onEmpty path opens the scanner with
                // request code 0. If not, the onResult path shows a toast that the camera
                // permission is missing.
                checkAndRequestPermissions(new String[]{Manifest.permission.CAMERA}, new DataCallback() {
                    @Override
                    public void onResult(List<String> result) {
                        Toast.makeText(getActivityContext(), "没有授权相机权限...", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onEmpty() {
                        intent = new Intent(QueryMainActivity.this, CaptureActivity.class);
                        startActivityForResult(intent, 0);
                    }
                });
                break;
            case R.id.rl_search:
                searchCode = atScan.getText().toString().trim();
                // An invalid number stops here with the keyboard still open. A valid one is
                // trimmed and passed to QueryResultActivity under the "code" extra.
                if (!AppHelper.isValidWaybillNo(getActivityContext(), searchCode)) {
                    break;
                }
                keyboardHelper.hideKeyboard();
                intent = new Intent(this, QueryResultActivity.class);
                intent.putExtra("code", searchCode);
                startActivity(intent);
                break;
            case R.id.rl_right:
                // Collections need a logged-in user, so a guest gets the login prompt and the
                // screen stays put.
                if (!AppHelper.isLoggedIn()) {
                    DialogUtil.showLoginPrompt(this);
                    return;
                }
                intent = new Intent(this, MyCollectActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }

    }

    private void showClearHistoryDialog() {
        new AlertDialogBuilder(QueryMainActivity.this).build().setTitle("提示").setMessage("是否清空全部历史记录")
                .setPositiveButton("是", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        historyDao.deleteAll();
                        // Replacing the list object rather than clearing it still works, because
                        // the adapter reads the waybills field on every call. The adapter's
                        // notifyDataSetChanged then hides the delete-all button.
                        waybills = historyDao.findAll();
                        historyAdapter.notifyDataSetChanged();
                    }
                }).setNegativeButton("否", null).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is cleared and refilled in place on every resume. The adapter is created and
        // attached once, on the first resume after initData.
        waybills.clear();
        waybills.addAll(historyDao.findAll());
        if (historyAdapter == null) {
            historyAdapter = new HistoryAdapter();
            lvHistory.getRefreshableView().setAdapter(historyAdapter);
        }
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps swipe state shared across all rows: the raw touch-down and touch-up coordinates, and
     * the scroll view and holder of the row last swiped. This state lets a new touch collapse
     * whichever row is open.
     */
    private class HistoryAdapter extends BaseAdapter {
        private int downX;
        private int downY;
        private int upX;
        private int upY;
        private HorizontalScrollView openedScroll;
        private ViewHolder openedHolder;

        private void showDeleteDialog(final int position) {
            new AlertDialogBuilder(getActivityContext()).build().setTitle("提示").setMessage("是否删除此条记录")
                    .setPositiveButton("是", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The database row is deleted by tracking number first, then the same
                            // position is removed from the list, so both stay in step.
                            historyDao.deleteByTrackNum(waybills.get(position).track_num);
                            waybills.remove(position);
                            notifyDataSetChanged();
                        }
                    }).setNegativeButton("否", null).show();
        }

        @Override
        public int getCount() {
            // An empty history still reports one row, so getView can render the "no records"
            // placeholder in its place.
            return waybills.size() == 0 ? 1 : waybills.size();
        }

        @Override
        public Object getItem(int position) {
            return waybills.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (waybills.size() == 0) {
                convertView = AppHelper.createEmptyView(getActivityContext(), "暂无查件记录!");
            } else {
                ViewHolder holder;
                // A recycled view may be the empty placeholder rather than an item row. Only a
                // HorizontalScrollView root is reused, and anything else is inflated again.
                if (convertView == null || !(convertView instanceof HorizontalScrollView)) {
                    convertView = View.inflate(getActivityContext(), R.layout.bill_history_item, null);
                    holder = new ViewHolder();
                    holder.scrollView = (HorizontalScrollView) convertView.findViewById(R.id.hsv);
                    holder.actionView = convertView.findViewById(R.id.ll_action);
                    holder.contentView = convertView.findViewById(R.id.ll_content);
                    holder.ivCollect = (ImageView) convertView.findViewById(R.id.ivCollect);
                    holder.tvBill = (TextView) convertView.findViewById(R.id.tvBill);
                    holder.tvState = (TextView) convertView.findViewById(R.id.tvState);
                    holder.tvDes = (TextView) convertView.findViewById(R.id.tvDes);
                    holder.desLayout = (LinearLayout) convertView.findViewById(R.id.linearDes);
                    holder.tvDelete = (TextView) convertView.findViewById(R.id.tv_delete);
                    holder.tvDelete.setTag(position);
                    // Setting the content to full screen width pushes the action area off screen
                    // to the right, where it is reachable only by scrolling.
                    holder.contentView.getLayoutParams().width = AppConfig.screenWidth;
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                WaybillInfo info = waybills.get(position);
                holder.tvBill.setText("单号：" + info.track_num);
                // A missing or empty status shows "未查到" in red. "已签收" shows in grey, and any other
                // status in blue.
                if (info.status != null && !"".equals(info.status)) {
                    holder.tvState.setText(info.status);
                    if (!"已签收".equals(info.status)) {
                        holder.tvState.setTextColor(Color.parseColor("#3598dc"));
                    } else {
                        holder.tvState.setTextColor(Color.parseColor("#636568"));
                    }
                } else {
                    holder.tvState.setText("未查到");
                    holder.tvState.setTextColor(Color.parseColor("#ff0000"));
                }
                if (info.des != null && !"".equals(info.des)) {
                    holder.desLayout.setVisibility(View.VISIBLE);
                    holder.tvDes.setText(info.des);
                } else {
                    holder.desLayout.setVisibility(View.GONE);
                }

                // The collect marker is hidden only when is_collect is 0; any other value shows
                // it.
                if (info.is_collect == 0) {
                    holder.ivCollect.setVisibility(View.GONE);
                } else {
                    holder.ivCollect.setVisibility(View.VISIBLE);
                }
                holder.tvDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The delete button collapses the last swiped row before asking for
                        // confirmation. That row is normally the one being deleted, since only a
                        // swipe reveals the button.
                        openedHolder.scrollView.smoothScrollTo(0, 0);
                        showDeleteDialog(position);
                    }
                });
                convertView.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // A new touch first collapses whichever row was left open, so at
                                // most one row stays revealed.
                                if (openedScroll != null)
                                    openedScroll.smoothScrollTo(0, 0);
                                downX = (int) event.getRawX();
                                downY = (int) event.getRawY();
                                break;
                            case MotionEvent.ACTION_UP:
                                upX = (int) event.getRawX();
                                upY = (int) event.getRawY();
                                // This is the straight-line distance between down and up. For
                                // example, a down at (100,200) and an up at (109,212) gives dx 9
                                // and dy 12, so the distance is 15. That is not under 15, so it
                                // counts as a swipe.
                                double distance = Math.sqrt(Math.abs(downX - upX) * Math.abs(downX - upX)
                                        + Math.abs(downY - upY) * Math.abs(downY - upY));
                                // a short movement counts as a tap and opens the result page
                                if (distance < 15d) {
                                    Intent intent = new Intent(getActivityContext(), QueryResultActivity.class);
                                    intent.putExtra("code", waybills.get(position).track_num);
                                    startActivity(intent);
                                } else {
                                    openedHolder = (ViewHolder) v.getTag();
                                    int scrollX = openedHolder.scrollView.getScrollX();
                                    int actionWidth = openedHolder.actionView.getWidth();
                                    if (scrollX < actionWidth / 2) {
                                        openedHolder.scrollView.smoothScrollTo(0, 0);
                                    } else {
                                        openedHolder.scrollView.smoothScrollTo(actionWidth, 0);
                                        openedScroll = openedHolder.scrollView;
                                    }
                                    return true;
                                }
                            // A tap falls through to here and returns false, as ACTION_DOWN and
                            // moves do. That lets the HorizontalScrollView's own touch handling
                            // perform the drag.
                            default:
                                break;
                        }
                        return false;
                    }
                });
                // A recycled row may still be scrolled open from its previous item, so it is reset
                // to closed before being shown.
                if (holder.scrollView.getScrollX() != 0) {
                    holder.scrollView.scrollTo(0, 0);
                }
            }
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Every refresh, including those after deletes, keeps the delete-all button visible
            // only while there is history.
            llDeleteAll.setVisibility(waybills.size() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Caches the views of one swipeable history row. It is stored as the row's tag so that getView
     * and the touch listener can reach them.
     */
    private class ViewHolder {
        HorizontalScrollView scrollView;
        View contentView;
        View actionView;
        ImageView ivCollect;
        TextView tvBill;
        TextView tvState;
        TextView tvDes;
        LinearLayout desLayout;
        TextView tvDelete;
    }
}
