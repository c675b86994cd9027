/*
 * Shows the tracking result for the waybill number passed in the "code" extra and keeps a local
 * history record of each query through HistoryDao. initData starts a visible query (type 0), and
 * queryWaybill's handleResult fills the state strip and trace list, sets the collect and subscribe
 * buttons, and writes a history record in each of its three outcomes: a trace, an empty trace, or
 * no result. Collect and subscribe clicks fill one shared Bill from the latest QueryBean and send
 * it through sendCollectOrSubscribe, which on success disables the button and updates queryBean,
 * so the next request carries both states. A receiver registered in onStart reruns the query as
 * type 1, which refreshes data and buttons but leaves the progress bars and the success and
 * failure layouts alone. Sharing reads waybillInfo.status and the last trace entry kept in
 * details.
 */
package com.jaldavo.express.activity.order;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.adapter.StateAdapter;
import com.jaldavo.express.adapter.TraceAdapter;
import com.jaldavo.express.activity.user.LoginActivity;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.bean.Bill;
import com.jaldavo.express.bean.QueryBean;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.bean.WaybillInfo;
import com.jaldavo.express.callback.DataCallback;
import com.jaldavo.express.db.dao.HistoryDao;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.onekeyshare.ShareBuilder;
import com.jaldavo.express.ui.AlertDialogBuilder;
import com.jaldavo.express.ui.HorizontalListView;
import com.jaldavo.express.ui.MySelfSheetDialog;
import com.jaldavo.express.ui.ProgressBarLinear;
import com.jaldavo.express.util.AppHelper;
import com.jaldavo.express.util.AppUtils;
import com.jaldavo.express.util.DateUtil;
import com.jaldavo.express.util.DialogUtil;
import com.jaldavo.express.util.Logger;
import com.jaldavo.express.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

/**
 * 查询结果页
 */
public class QueryResultActivity extends BaseActivity {

    /**
     * Read once in initData from the intent; every query, history lookup, Bill and share link uses
     * this value.
     */
    private String trackNumber; // 运单号
    /**
     * Loaded from the stored record in initData and replaced from the remark dialog; the success
     * branch of handleResult copies it into the record it writes, and every Bill sends it.
     */
    private String remark; // 备注

    @ViewInject(R.id.linear_collect)
    private LinearLayout collectLayout;
    @ViewInject(R.id.linear_subscription)
    private LinearLayout subscriptionLayout;
    @ViewInject(R.id.linear_share)
    private LinearLayout shareLayout;
    @ViewInject(R.id.tvCollect)
    private TextView collectText;
    @ViewInject(R.id.tvSub)
    private TextView subscriptionText;
    @ViewInject(R.id.ivCollect)
    private ImageView collectIcon;
    @ViewInject(R.id.ivSub)
    private ImageView subscriptionIcon;
    /**
     * 添加备注
     */
    @ViewInject(R.id.tvAddR)
    private TextView addRemarkText;
    /**
     * 保存查询过的运单号
     */
    private HistoryDao waybillDao;
    /**
     * 运单实体类
     */
    private WaybillInfo waybillInfo;
    /**
     * 收藏/订阅请求参数
     */
    private Bill bill;
    /**
     * 查询实体类
     */
    private QueryBean queryBean;

    /**
     * Created and registered once in onStart. Each "com.jaldavo.query.action" broadcast triggers a silent
     * type 1 refresh.
     */
    private QueryResultReceiver receiver;

    /**
     * Hides the bottom bar until a visible query succeeds, starts the first query, then loads any
     * stored remark for the number.
     */
    @Override
    public void initData(Bundle savedInstanceState) {
        bottomLayout.setVisibility(View.GONE);// 隐藏底部栏
        waybillDao = new HistoryDao(this);
        setTitleText(getResources().getText(R.string.query_result).toString());
        bindBackButton();
        trackNumber = getIntent().getStringExtra("code");
        orderNoText.setText("单号：" + trackNumber);
        queryWaybill(0, trackNumber);
        // 查找是否已设置备注 如果已设置则设置备注显示
        WaybillInfo info = waybillDao.findByTrackNum(trackNumber);
        // Null when this number has no history record yet, so remark stays null.
        if (info != null) {
            remark = info.des;
            // A stored record can exist without a description, so the add-remark text keeps its
            // layout default.
            if (remark != null){
                addRemarkText.setText(remark);
            }
        }
    }

    /**
     * Trace entries of the last result that had any; the share text reads its last element as the
     * latest event.
     */
    private List<QueryBean.BillDetail> details;

    /**
     * Sends a collect (type 0) or subscribe (type 1) request through the same subscribe call; the
     * Bill's collectState and bookState carry which one. On rc 0 the matching button is greyed and
     * disabled and queryBean is updated; a non-zero rc shows a failure toast, and a null result
     * shows a busy toast. The loading dialog opens in onPreExecute and is dismissed first thing in
     * handleResult.
     */
    private void sendCollectOrSubscribe(final int type, Bill bill) {
        new NetworkTask(this) {

            protected ResultBean<String> runInBackground(Void... params) {
                return ServiceProvider.getBillService().subscribe(bill);
            }

            protected void handleResult(ResultBean<String> result) {
                DialogUtil.dismissLoading();
                if (result != null) {
                    if (result.rc == 0) {
                        if (type == 0) {
                            ToastUtil.showToast(QueryResultActivity.this, "收藏成功");
                            collectText.setText("已收藏");
                            collectText.setTextColor(Color.parseColor("#636568"));
                            collectLayout.setEnabled(false);
                            collectIcon.setBackgroundResource(R.mipmap.query_collect_g);
                            // waybillInfo is the record built from the latest query result, so the
                            // history record gets the collected flag without a new query.
                            waybillInfo.is_collect = 1;
                            waybillDao.updateInfo(waybillInfo);
                            // The shown result is now collected too, so a subscribe sends that state.
                            queryBean.collectState = "0";
                        } else if (type == 1) {
                            ToastUtil.showToast(QueryResultActivity.this, "订阅成功");
                            subscriptionText.setText("已订阅");
                            subscriptionText.setTextColor(Color.parseColor("#636568"));
                            subscriptionLayout.setEnabled(false);
                            subscriptionIcon.setBackgroundResource(R.mipmap.query_sub_g);
                            // A later collect request copies bookState from queryBean, so it now
                            // carries "0" as well.
                            queryBean.bookState = "0";
                        }
                    } else {
                        if (type == 0) {
                            ToastUtil.showToast(QueryResultActivity.this, "收藏失败");
                        } else if (type == 1) {
                            ToastUtil.showToast(QueryResultActivity.this, "订阅失败");
                        }
                    }
                } else {
                    ToastUtil.showToast(QueryResultActivity.this,"服务器忙");
                }
            }

            // Bridges the untyped task callbacks to runInBackground and handleResult.
            @Override
            protected Object doInBackground(Object[] params) {
                return runInBackground((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((ResultBean) result);
            }

            @Override
            protected void onPreExecute() {
                DialogUtil.showLoading(QueryResultActivity.this, "", false);
            }
        }.executeIfOnline(new Void[0]);
    }

    private StateAdapter stateAdapter;
    private TraceAdapter detailAdapter;

    /**
     * Type 0 is a visible query that drives the progress bars and the success and failure layouts;
     * type 1 is the silent refresh from the receiver and touches only data, buttons and lists.
     * Every result, including a null one, writes a history record, choosing insert or update by
     * whether the number already exists.
     */
    private void queryWaybill(final int type, final String code) {
        new NetworkTask(this) {
            protected ResultBean<QueryBean> runInBackground(Void... params) {
                return ServiceProvider.getBillService().queryOrders(code);
            }

            // Shows no second message: offline, a shown query counts as failed, and handleResult
            // shows the failure layouts.
            @Override
            public void showNetworkError() {
                // 查询失败的页面在结果处理中显示
                if (type == 0) handleResult(null);
            }

            protected void handleResult(ResultBean<QueryBean> result) {
                // Each result builds a new record and replaces the shared one that collect success
                // and sharing use.
                waybillInfo = new WaybillInfo();
                if (type == 0) {
                    // Only a visible query started the bars in onPreExecute, so only it stops
                    // them.
                    verProgressBar.stop();
                    horProgressBar.stop();
                }
                if (result != null) {
                    // queryBean is replaced before the trace check, so collect and subscribe use
                    // this result's states even when the trace is empty.
                    queryBean = result.data;
                    // A non-null result with no trace entries is handled as a failed query. It
                    // leaves the trace shown before, which sharing reads.
                    if (queryBean.details != null && queryBean.details.size() != 0) {
                        details = queryBean.details;
                        waybillInfo.track_num = trackNumber;
                        // "0" means already collected; the button is greyed and disabled so a
                        // second collect cannot be sent.
                        if ("0".equals(result.data.collectState)) {
                            waybillInfo.is_collect = 1;
                            collectText.setText("已收藏");
                            collectText.setTextColor(Color.parseColor("#636568"));
                            collectLayout.setEnabled(false);
                            collectIcon.setBackgroundResource(R.mipmap.query_collect_g);
                        } else {
                            waybillInfo.is_collect = 0;
                        }
                        waybillInfo.des = remark;
                        waybillInfo.status = getStateText(queryBean.mailNoState);
                        waybillInfo.query_time = DateUtil.getCurrentTime();
                        // A new number is inserted; a known one gets its fields and its query time
                        // updated in two separate calls.
                        if (!waybillDao.exists(trackNumber)) {
                            waybillDao.insert(waybillInfo);
                        } else {
                            waybillDao.updateInfo(waybillInfo);
                            waybillDao.updateQueryTime(waybillInfo);
                        }

                        // "0" means already subscribed, handled the same way as the collect state
                        // above.
                        if ("0".equals(result.data.bookState)) {
                            subscriptionText.setText("已订阅");
                            subscriptionText.setTextColor(Color.parseColor("#636568"));
                            subscriptionLayout.setEnabled(false);
                            subscriptionIcon.setBackgroundResource(R.mipmap.query_sub_g);
                        } else {
                            subscriptionText.setText("订阅");
                        }  // 已签收
                        // State 3 is the signed state in getStateText; subscription is then
                        // disabled with the text "订阅" whatever bookState said above.
                        if (queryBean.mailNoState == 3) {
                            subscriptionText.setText("订阅");
                            subscriptionText.setTextColor(Color.parseColor("#636568"));
                            subscriptionLayout.setEnabled(false);
                            subscriptionIcon.setBackgroundResource(R.mipmap.query_sub_g);
                        }
                        // Only a visible query reveals the success layouts; a silent refresh
                        // updates the lists within whatever is already shown.
                        if (type == 0) {
                            bottomLayout.setVisibility(View.VISIBLE);
                            succeedTopLayout.setVisibility(View.VISIBLE);
                            bottomSuccessLayout.setVisibility(View.VISIBLE);
                        }
                        // Both adapters are rebuilt from this result, for either type, so the
                        // strip and trace always show the newest data.
                        stateAdapter = new StateAdapter(QueryResultActivity.this, queryBean.mailNoState);
                        stateList.setAdapter(stateAdapter);
                        detailAdapter = new TraceAdapter(QueryResultActivity.this, details);
                        detailList.setAdapter(detailAdapter);
                    } else{
                        // No trace: the record keeps only number and query time, and an existing
                        // record's collect flag is copied over so the update does not replace it
                        // with the new object's flag.
                        waybillInfo.track_num = trackNumber;
                        waybillInfo.query_time = DateUtil.getCurrentTime();
                        if (!waybillDao.exists(trackNumber)) {
                            waybillDao.insert(waybillInfo);
                        } else {
                            WaybillInfo info = waybillDao.findByTrackNum(trackNumber);
                            waybillInfo.is_collect = info.is_collect;
                            waybillDao.updateInfo(waybillInfo);
                            waybillDao.updateQueryTime(waybillInfo);
                        }
                        // The failure layouts stay until the next visible query hides them in
                        // onPreExecute.
                        if (type == 0){
                            bottomLayout.setVisibility(View.GONE);
                            failureHorLayout.setVisibility(View.VISIBLE);
                            failureVerLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // No result at all: an existing record only gets its query time updated, so
                    // its status, remark and collect flag stay as stored.
                    waybillInfo.track_num = trackNumber;
                    waybillInfo.query_time = DateUtil.getCurrentTime();
                    if (!waybillDao.exists(trackNumber)) {
                        waybillDao.insert(waybillInfo);
                    }else{
                        waybillDao.updateQueryTime(waybillInfo);
                    }
                    if (type == 0){
                        bottomLayout.setVisibility(View.GONE);
                        failureHorLayout.setVisibility(View.VISIBLE);
                        failureVerLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return runInBackground((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((ResultBean) result);
            }

            @Override
            protected void onPreExecute() {
                // A retry from tv_again hides any failure layouts from the last attempt before the
                // bars start again.
                if (type == 0) {
                    verProgressBar.start();
                    horProgressBar.start();
                    failureHorLayout.setVisibility(View.GONE);
                    failureVerLayout.setVisibility(View.GONE);
                }
            }
        }.executeIfOnline(new Void[0]);
    }

    /**
     * Set by copyAssetToStorage; checked for existence and a non-zero length before the share uses
     * its path.
     */
    private File logoFile;

    /**
     * Copies an asset to the external storage root only when the file is missing or empty. If
     * storage is not ready, logoFile keeps its previous value. An IOException is printed, both
     * streams are closed, and the caller checks logoFile before using it.
     */
    private void copyAssetToStorage(String fileName) {
        try {
            if (AppUtils.isExternalStorageReady()) {
                logoFile = new File(Environment.getExternalStorageDirectory() + File.separator + fileName);
                // Copies when the file is missing or zero length; for example a zero-byte file
                // left by an earlier failed copy is written again.
                if (!(logoFile.exists() && logoFile.length() > 0)) {
                    try (InputStream inputStream = getAssets().open(fileName);
                         FileOutputStream outputStream = new FileOutputStream(logoFile)) {
                        // Copies in 1024-byte chunks and writes only len bytes, since the last
                        // read is usually shorter than the buffer.
                        byte[] buff = new byte[1024];
                        int len;
                        while ((len = inputStream.read(buff)) != -1) {
                            outputStream.write(buff, 0, len);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps states 0 to 3 to their labels; any other value gives an empty string, which is stored
     * as the record status and shown in the share text.
     */
    private String getStateText(int state) {

        String stateText = "";
        if (state == 0) {
            stateText = "已揽收";
        } else if (state == 1) {
            stateText = "运输中";
        } else if (state == 2) {
            stateText = "派件中";
        } else if (state == 3) {
            stateText = "已签收";
        }
        return stateText;
    }

    /**
     * Shows one call item; choosing it requests CALL_PHONE, and the call starts only from the
     * callback's onEmpty, while onResult does nothing.
     */
    private void showCallDialog() {
        new MySelfSheetDialog(this).builder()
                .setCancelable(false)
                .setCanceledOnTouchOutside(true)
                .addSheetItem("拨打电话--95000",
                        MySelfSheetDialog.SheetItemColor.Orange, new MySelfSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onItemClick(int which) {
                                checkAndRequestPermissions(new String[]{Manifest.permission.CALL_PHONE}, new DataCallback() {
                                    @Override
                                    public void onEmpty() {
                                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "95000"));
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void onResult(List<String> permissions) {

                                    }
                                });
                            }
                        }).show();
    }

    /**
     * Stores a non-empty remark in the field, the label and the history record; whitespace-only
     * input passes isEmpty and is saved as well.
     */
    private void showRemarkDialog() {
        final AlertDialogBuilder dialog = new AlertDialogBuilder(this);
        dialog.build().setTitle("请输入备注信息").setMessage("备注信息将放入查件记录").setInputHint("请添加备注")
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String text = dialog.getInputText();
                        Log.i("tag",text);
                        Logger.error("ssss:" +text);
                        if (!TextUtils.isEmpty(text)) {
                            remark = text;
                            addRemarkText.setText(remark);
                            // The latest result's record, so its status stays as it is, with the stored
                            // collect flag: a record made without a shown result has none.
                            if (waybillInfo == null) waybillInfo = new WaybillInfo();
                            waybillInfo.track_num = trackNumber;
                            waybillInfo.des = remark;
                            WaybillInfo stored = waybillDao.findByTrackNum(trackNumber);
                            if (stored != null) waybillInfo.is_collect = stored.is_collect;
                            waybillDao.updateInfo(waybillInfo);
                        }
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Opens LoginActivity with the "query" extra set to 0; this screen keeps its receiver
     * registered, so a later "com.jaldavo.query.action" broadcast refreshes it.
     */
    private void showLoginDialog() {
        new AlertDialogBuilder(this).build().setTitle("提示").setMessage("您还没有登录，是否现在登录")
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(QueryResultActivity.this,LoginActivity.class);
                        intent.putExtra("query", 0);
                        startActivity(intent);
                    }
                }).setNegativeButton("取消", null).show();
    }

    @Override
    public int getLayoutId() {
        return R.layout.act_query_result;
    }

    /**
     * Routes the remark, retry, phone, collect, subscribe and share views to onClick.
     */
    @Override
    public void initView() {
        addRemarkText.setOnClickListener(this);
        againText.setOnClickListener(this);
        numberText.setOnClickListener(this);
        collectLayout.setOnClickListener(this);
        subscriptionLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        numberText.setOnClickListener(this);
    }

    @ViewInject(R.id.tv_query_code)
    private TextView orderNoText;
    @ViewInject(R.id.progressbar_ver)
    private ProgressBarLinear verProgressBar;
    @ViewInject(R.id.progressbar_hor)
    private ProgressBarLinear horProgressBar;
    @ViewInject(R.id.linear_query_failure_ver)
    private LinearLayout failureVerLayout;
    @ViewInject(R.id.linear_query_failure_hor)
    private LinearLayout failureHorLayout;
    @ViewInject(R.id.tv_again)
    private TextView againText;
    @ViewInject(R.id.tv_number)
    private TextView numberText;
    @ViewInject(R.id.linear_query_succeed_top)
    private LinearLayout succeedTopLayout;
    @ViewInject(R.id.linear_bottom_success)
    private LinearLayout bottomSuccessLayout;
    @ViewInject(R.id.lv_state)
    private HorizontalListView stateList;
    @ViewInject(R.id.lv_detail)
    private ListView detailList;
    @ViewInject(R.id.linear_query_bottom)
    private LinearLayout bottomLayout;

    /**
     * Collect and subscribe need a login; the Bill is created once and all its fields are
     * overwritten on each click. Both read queryBean, so they rely on a query result having
     * arrived; for example after a successful collect, queryBean.collectState is "0", so a
     * subscribe sends collectState "0" and bookState "0".
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 添加备注
            case R.id.tvAddR:
                showRemarkDialog();
                break;
            // 重新查询
            case R.id.tv_again:
                queryWaybill(0, trackNumber);
                break;
            // 拨打电话
            case R.id.tv_number:
                showCallDialog();
                break;
            // 收藏
            case R.id.linear_collect:
                if (AppHelper.isLoggedIn()) {
                    if (bill == null) bill = new Bill();
                    bill.sessionId = AppConfig.sessionId;
                    bill.mailNo = trackNumber;
                    bill.remark = remark;
                    bill.collectState = "0";
                    bill.bookState = queryBean.bookState;
                    sendCollectOrSubscribe(0, bill);
                } else {
                    showLoginDialog();
                }
                break;
            // 订阅
            case R.id.linear_subscription:
                if (AppHelper.isLoggedIn()) {
                    if (bill == null) bill = new Bill();
                    bill.sessionId = AppConfig.sessionId;
                    bill.mailNo = trackNumber;
                    bill.remark = remark;
                    bill.collectState = queryBean.collectState;
                    bill.bookState = "0";
                    sendCollectOrSubscribe(1, bill);
                } else {
                    showLoginDialog();
                }
                break;
            // Builds the share from the record status and the last trace entry's time and memo,
            // and sets the logo bitmap from resources.
            case R.id.linear_share:
                /** 初始化应用信息 */
                ShareSDK.initSDK(this);
                ShareBuilder shareBuilder = new ShareBuilder();
                shareBuilder.prepareShare();
                shareBuilder.setDefaults();
                shareBuilder.setTitle(getString(R.string.share));
                shareBuilder.setImage(BitmapFactory.decodeResource(getResources(), R.mipmap.sto_logo),
                        getString(R.string.app_name), null);
                shareBuilder.setTitleUrl("http://m.courier.example/index.php?s=/home/Main/order_search/orderId/" + trackNumber);
                shareBuilder.setText("运单号：" + trackNumber + "，运单状态：" + waybillInfo.status + "，最新时间："
                        + details.get(details.size() - 1).time + " " + details.get(details.size() - 1).memo +
                        "，详情请下载手机APP查询：http://www.courier.example/down/mobile.apk");
                // The copied logo path is attached only when the copy left a non-empty file;
                // otherwise only the bitmap set above is used.
                copyAssetToStorage("sto_logo.png");
                if (logoFile != null && logoFile.exists() && logoFile.length() > 0) {
                    shareBuilder.setImagePath(logoFile.getAbsolutePath());
                }
                shareBuilder.setUrl("http://m.courier.example/index.php?s=/home/Main/order_search/orderId/" + trackNumber);
                shareBuilder.setComment("我正在使用飞马速运APP查件，快来使用吧");
                shareBuilder.setSiteName(getString(R.string.app_name));
                shareBuilder.setSiteUrl("http://m.courier.example/index.php?s=/home/Main/order_search/orderId/" + trackNumber);
                shareBuilder.show(this);
                break;
        }

    }

    /**
     * Removes the receiver registered in onStart, so it lives for the whole activity lifetime.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check keeps a single registration, because onStart runs again after every stop.
        if (receiver == null) {
            receiver = new QueryResultReceiver();
            // Registered on the first start alone; it stays until onDestroy, so the refresh after a
            // login on another screen comes while this one is stopped.
            IntentFilter filter = new IntentFilter("com.jaldavo.query.action");
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Each broadcast runs a type 1 query for the current number.
     */
    private class QueryResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            queryWaybill(1, trackNumber);
        }
    }

}
