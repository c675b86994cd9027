/*
 * Shows the details of one service branch whose id arrives as the "branch" Intent extra, loading
 * them from the branch service when that id is not empty. The fetched Branch is kept in a field
 * that the navigate button, the call rows and the error row each check for null, so they do
 * nothing until a load succeeds. The error row opens an input dialog whose text is sent as a
 * correction report, with the outcome shown as a toast.
 */
package com.jaldavo.express.activity.branch;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldavo.express.R;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.bean.Branch;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.ui.AlertDialogBuilder;
import com.jaldavo.express.util.DialogUtil;
import com.jaldavo.express.util.ToastUtil;

import org.xutils.view.annotation.ViewInject;

public class BranchInfoActivity extends BaseActivity {
    @ViewInject(R.id.ll_bottom)
    private LinearLayout bottomLayout;
    @ViewInject(R.id.ll_error)
    private LinearLayout errorLayout;
    @ViewInject(R.id.ll_service)
    private LinearLayout serviceLayout;
    @ViewInject(R.id.ll_order)
    private LinearLayout orderLayout;
    @ViewInject(R.id.tv_name)
    private TextView nameText;
    @ViewInject(R.id.tv_address)
    private TextView addressText;
    @ViewInject(R.id.tv_num)
    private TextView phoneText;
    @ViewInject(R.id.tv_catchRange)
    private TextView catchRangeText;
    @ViewInject(R.id.tv_uhitchRange)
    private TextView uhitchRangeText;
    @ViewInject(R.id.tv_time)
    private TextView timeText;
    @ViewInject(R.id.tv_desp)
    private TextView despText;//网点描述

    /**
     * Read from the launching Intent; when it is null or empty no load runs and the screen stays
     * unfilled.
     */
    private String branchId;
    /**
     * Null until loadBranch gets rc 0; every click action reads from it.
     */
    private Branch branch;

    /**
     * Sends the correction text without a loading dialog. The toast reports success only when rc
     * is 0; a null result counts as failure.
     */
    private void submitFeedback(final String branchId, final String content) {
        NetworkTask<Void, Void, ResultBean<String>> task = new NetworkTask<Void, Void, ResultBean<String>>(this) {
            @Override
            protected ResultBean<String> doInBackground(Void... params) {
                return ServiceProvider.getBranchService().reportPointError(branchId, content);
            }

            @Override
            protected void onPostExecute(ResultBean<String> result) {
                if (result != null && result.rc == 0) {
                    ToastUtil.showToast(getActivityContext(), "提交成功");

                } else {
                    ToastUtil.showToast(getActivityContext(), "提交失败");
                }
            }
        };
        task.executeIfOnline();
    }

    private void loadBranch() {
        NetworkTask<Void, Void, ResultBean<Branch>> task = new NetworkTask<Void, Void, ResultBean<Branch>>(this) {
            @Override
            protected void onPreExecute() {
                DialogUtil.showLoading(getActivityContext(), "正在给力加载中...", true);
            }

            @Override
            protected ResultBean<Branch> doInBackground(Void... params) {
                return ServiceProvider.getBranchService().getBranchDetails(branchId);
            }

            @Override
            protected void onPostExecute(ResultBean<Branch> result) {
                DialogUtil.dismissLoading();
                // Only rc is checked here, so data may still be null; showBranchInfo then leaves
                // the text views untouched while the bottom bar is shown.
                if (result != null && result.rc == 0) {
                    bottomLayout.setVisibility(View.VISIBLE);
                    branch = result.data;
                    showBranchInfo();
                } else {
                    ToastUtil.showToast(getActivityContext(), "获取网点信息失败");
                }
            }
        };
        task.executeIfOnline();
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        setTitleText("网点详情");
        bindBackButton();

        branchId = getIntent().getStringExtra("branch");
        // Registered before the load starts, so a tap before the branch arrives falls through the
        // null check and nothing opens.
        setRightText("导航", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (branch != null) {
                    Intent i = new Intent(getActivityContext(), NavigateActivity.class);
                    i.putExtra("lat", branch.lat);
                    i.putExtra("lon", branch.lon);
                    startActivity(i);
                }
            }
        });
        if (!TextUtils.isEmpty(branchId)) {
            loadBranch();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.act_branch_info;

    }

    @Override
    public void initView() {
        // All three rows send their clicks to onClick below, which switches on the view id.
        errorLayout.setOnClickListener(this);
        orderLayout.setOnClickListener(this);
        serviceLayout.setOnClickListener(this);
    }

    protected void showBranchInfo() {
        if (branch != null) {
            nameText.setText(branch.pointName);
            addressText.setText(branch.pointAddress);
            // Opening hours are a fixed string and are not taken from the Branch.
            timeText.setText("周一到周五 8:30--17:00 \n周六周日 8:30--16:00");
            phoneText.setText(branch.telephoneNo);
            catchRangeText.setText(branch.catchRange);
            uhitchRangeText.setText(branch.uhitchRange);
            despText.setText(branch.desp);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The order and service rows share one action, a call sheet for the branch phone,
            // shown only when a number is present.
            case R.id.ll_order:
            case R.id.ll_service:
                if (branch != null && !TextUtils.isEmpty(branch.telephoneNo)) {
                    DialogUtil.showCallSheet(getActivityContext(), branch.telephoneNo);
                }
                break;

            case R.id.ll_error:
                if (branch != null && !TextUtils.isEmpty(branch.id)) {
                    final AlertDialogBuilder builder = new AlertDialogBuilder(this);
                    // builder is final so the positive button's listener can read the typed text
                    // when pressed, and the report goes out with the loaded branch's id rather
                    // than the Intent id.
                    builder.build().setTitle("网点纠错").setMessage("纠错信息将提交客服人员").setInputHint("请输入纠错信息").setPositiveButton("确定", new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            submitFeedback(branch.id, builder.getInputText());
                        }
                    }).setNegativeButton("取消", null).show();
                }
                break;
        }
    }
}
