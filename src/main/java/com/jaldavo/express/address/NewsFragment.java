/*
 * Shows the user's news in a pull-to-refresh list with a delete-all row that is visible only while
 * the list has entries. initData starts the first load with a loading dialog, while pull-down
 * refreshes and news update broadcasts reload without it. Each load ends in showNews, which
 * refills newsList in place, creates the adapter on first use and finishes the pull-down refresh.
 * Delete-all asks the server to clear the news and empties the local list only when the reply
 * reports success.
 */
package com.jaldavo.express.address;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jaldavo.express.R;
import com.jaldavo.express.adapter.NewsAdapter;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.base.BaseFragment;
import com.jaldavo.express.bean.News;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.ui.LoadingDialog;
import com.jaldavo.express.ui.pullrefreshview.PullToRefreshBase;
import com.jaldavo.express.ui.pullrefreshview.PullToRefreshListView;
import com.jaldavo.express.util.DateUtil;
import com.jaldavo.express.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

public class NewsFragment extends BaseFragment {

    @ViewInject(R.id.slv)
    private PullToRefreshListView listView;
    @ViewInject(R.id.ll_delete_all)
    private LinearLayout deleteAllLayout;

    private NewsReceiver receiver;
    private LoadingDialog loadingDialog;
    private NewsAdapter adapter;
    /**
     * Backing list of NewsAdapter; it is changed only in place so the adapter keeps the same
     * reference.
     */
    private List<News> newsList = new ArrayList<News>();

    private void deleteAllNews() {
        new NetworkTask<Void, Void, ResultBean<String>>(context) {

            @Override
            protected ResultBean<String> doInBackground(Void... params) {
                return ServiceProvider.getUserService().clearNews();
            }

            @Override
            protected void onPostExecute(ResultBean<String> result) {
                // On any failure, including a null result, the list is kept and a toast says the
                // server is busy and the delete failed.
                if (result != null && result.rc == 0) {
                    newsList.clear();
                    adapter.notifyDataSetChanged();
                    deleteAllLayout.setVisibility(newsList.size() == 0 ? View.GONE : View.VISIBLE);
                } else {
                    ToastUtil.showToast(NewsFragment.this.context, "服务器忙，删除失败！");
                }
            }
        }.executeIfOnline();
    }

    /**
     * A null or failed result keeps the previous entries but still sets the row visibility, binds
     * the adapter and finishes the pull-down refresh, so the indicator is cleared either way.
     */
    private void showNews(ResultBean<List<News>> result) {
        if (result != null && result.rc == 0) {
            newsList.clear();
            newsList.addAll(result.data);
        }
        deleteAllLayout.setVisibility(newsList.size() == 0 ? View.GONE : View.VISIBLE);
        if (adapter == null) {
            adapter = new NewsAdapter(context, newsList);
            listView.getRefreshableView().setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        listView.onPullDownRefreshComplete();
    }

    /**
     * Both callbacks read showDialog: the dialog is created in onPreExecute and dismissed in
     * onPostExecute only when it is true, so the two checks must stay in step.
     */
    private void loadNews(final boolean showDialog) {
        new NetworkTask<Void, Void, ResultBean<List<News>>>(context) {
            @Override
            protected void onPreExecute() {
                if (showDialog) {
                    loadingDialog = new LoadingDialog(NewsFragment.this.context);
                    loadingDialog.setTitle("正在登录");
                    loadingDialog.show();
                }
            }

            @Override
            protected ResultBean<List<News>> doInBackground(Void... params) {
                return ServiceProvider.getUserService().getNews();
            }

            @Override
            protected void onPostExecute(ResultBean<List<News>> result) {
                if (showDialog) {
                    loadingDialog.dismiss();
                }
                showNews(result);
            };
        }.executeIfOnline();
    }

    @Override
    public void initView() {
        deleteAllLayout.setOnClickListener(this);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadNews(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
    }

    @SuppressLint("InflateParams")
    @Override
    public View createView(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.fragment_news, null);
        return rootView;
    }

    /**
     * Registers before calling super, while onStop unregisters before calling super; a new
     * receiver is created after each stop.
     */
    @Override
    public void onStart() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jaldavo.express.update.news");
        if (receiver == null) {
            receiver = new NewsReceiver();
        }
        context.registerReceiver(receiver, intentFilter);
        super.onStart();
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        listView.getRefreshableView().setSelector(new ColorDrawable(Color.TRANSPARENT));

        // Labels the list with the current time as its last update before the first load.
        listView.setLastUpdatedLabel(DateUtil.getCurrentTime());
        loadNews(true);
    }

    @Override
    public void onStop() {
        context.unregisterReceiver(receiver);
        receiver = null;
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_delete_all:
                deleteAllNews();
                break;
            default:
                break;
        }
    }

    class NewsReceiver extends BroadcastReceiver {

        /**
         * Any broadcast on the news action reloads the list without the loading dialog.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            loadNews(false);
        }
    }

}
