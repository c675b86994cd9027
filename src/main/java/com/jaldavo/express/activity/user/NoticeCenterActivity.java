/*
 * Shows the announcement list in a pull-to-refresh list. Both initData and a pull-down call
 * loadNotices, which fetches notices through a NetworkTask and passes the response to showNotices
 * once it completes. showNotices copies a usable response into the shared notices list. On the
 * first pass it attaches the NoticeAdapter, and after that it only notifies it; then it ends the
 * refresh animation. The adapter reads notices directly and shows a single empty-state row while
 * the list is empty.
 */
package com.jaldavo.express.activity.user;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldavo.express.R;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.bean.Notice;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.ui.pullrefreshview.PullToRefreshBase;
import com.jaldavo.express.ui.pullrefreshview.PullToRefreshListView;
import com.jaldavo.express.util.AppHelper;
import com.jaldavo.express.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

/**
 * 公告消息
 *
 */
public class NoticeCenterActivity extends BaseActivity {
    @ViewInject(R.id.slv)
    private PullToRefreshListView noticeList;
    @ViewInject(R.id.ll_delete_all)
    private LinearLayout deleteAllLayout;
    private NoticeAdapter adapter;
    /**
     * Shared by showNotices and NoticeAdapter. The adapter keeps no copy, so any change here must
     * be followed by notifyDataSetChanged before the list reflects it.
     */
    private List<Notice> notices = new ArrayList<>();

    /**
     * count and type are passed unchanged to getNotices, and both callers in this class ask with 5
     * and 0.
     */
    private void loadNotices(final int count, final int type) {

        new NetworkTask(this){
            // Not an override. doInBackground casts its params and forwards them here, and
            // onPostExecute casts the result to ResultBean for onResult. So the fetch runs in the
            // background and showNotices gets the response in onPostExecute.
            protected ResultBean<List<Notice>> loadInBackground(Void... params) {

                return ServiceProvider.getUserService().getNotices(count,type);
            }
            protected void onResult(ResultBean<List<Notice>> result) {
                showNotices(result);
            }
            @Override
            protected Object doInBackground(Object[] params) {
                return loadInBackground((Void[]) params);
            }
            @Override
            protected void onPostExecute(Object result) {
                onResult((ResultBean) result);
            }
        }.executeIfOnline(new Void[0]);
    }

    private void showNotices(ResultBean<List<Notice>> result) {
        // Only a successful response (rc 0) carrying at least one notice replaces the list. A null
        // result, any other rc, or an empty data list leaves the previous notices on screen.
        if(result!=null&&result.rc==0&&result.data!=null&&result.data.size()>0){
            notices.clear();
            notices.addAll(result.data);
        }
        // The adapter is created on the first response, so the list has no adapter until the first
        // load finishes.
        if(adapter==null){
            adapter = new NoticeAdapter();
            noticeList.getRefreshableView().setAdapter(adapter);
        }else{
            adapter.notifyDataSetChanged();
        }
        // Reached on every outcome, success or failure, so the pull-down indicator is always
        // released.
        noticeList.onPullDownRefreshComplete();
    }


    @Override
    public void initData(Bundle savedInstanceState) {
        setTitleText("公告中心");
        bindBackButton();
        //设置列表背景选中透明色
        noticeList.getRefreshableView().setSelector(new ColorDrawable(Color.TRANSPARENT));
        noticeList.setLastUpdatedLabel(DateUtil.getCurrentTime());
        //初步加载
        loadNotices(5,0);
    }

    @Override
    public int getLayoutId() {
        return R.layout.act_notice_center;
    }

    @Override
    public void initView() {
        this.deleteAllLayout.setOnClickListener(this);
        // A pull-down repeats the initial 5/0 load, and a pull-up does nothing.
        noticeList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //重新加载
                loadNotices(5,0);
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){

        }
    }
    private class NoticeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // With no notices it still reports one row, so getView can draw the empty-state
            // message. For example, 0 notices gives 1 row and 3 notices give 3 rows.
            return notices.size()==0?1:notices.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if(notices.size()==0){
                // The empty-state view is built fresh on every call, because the row branch below
                // only recycles RelativeLayout views.
                convertView = AppHelper.createEmptyView(getActivityContext(),"亲，还没有相关公告信息!");
            }else{
                // A convert view is reused only when it is a RelativeLayout, and its tag is then
                // read as the ViewHolder. Anything else, such as the empty-state view, is dropped
                // and a new notice_item row is inflated and tagged.
                if(convertView!=null&&(convertView instanceof RelativeLayout)){
                    vh = (ViewHolder) convertView.getTag();
                }else{
                    vh = new ViewHolder();
                    convertView = View.inflate(getActivityContext(),R.layout.notice_item,null);
                    convertView.setTag(vh);
                    vh.contentView = (TextView) convertView.findViewById(R.id.tv_content);
                    vh.timeView = (TextView) convertView.findViewById(R.id.tv_time);
                }
                Notice notice = notices.get(position);
                // A blank content or createtime leaves that TextView untouched, so a recycled row
                // keeps the text of the notice it last showed.
                if(!TextUtils.isEmpty(notice.content)){
                    vh.contentView.setText(notice.content);
                }
                if(!TextUtils.isEmpty(notice.createtime)){
                    vh.timeView.setText(notice.createtime);
                }
            }
            return convertView;
        }
    }
    class ViewHolder{
        TextView contentView;
        TextView timeView;
    }
}
