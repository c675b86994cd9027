/*
 * Shows the customer's rating and comment for one order, plus any customer service reply. initData
 * reads the order from the intent, fills the order number and courier fields, and then calls
 * loadValuation. loadValuation fetches the valuation in the background and fills the remaining
 * views when it returns.
 */
package com.jaldavo.express.activity.order;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jaldavo.express.R;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.bean.Order;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.bean.Valuation;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.util.DialogUtil;
import com.jaldavo.express.util.ToastUtil;

import org.xutils.view.annotation.ViewInject;

public class OrderValuationInfoActivity extends BaseActivity {
    @ViewInject(R.id.tv_order_no)
    private TextView tvOrderNo;
    @ViewInject(R.id.tv_name)
    private TextView tvName;
    @ViewInject(R.id.tv_mobile)
    private TextView tvMobile;
    @ViewInject(R.id.rb_star)
    private RatingBar rbStar;
    @ViewInject(R.id.tv_content)
    private TextView tvContent;
    @ViewInject(R.id.tv_answer)
    private TextView tvAnswer;
    @ViewInject(R.id.tv_create_time)
    private TextView tvCreateTime;
    @ViewInject(R.id.tv_mod_time)
    private TextView tvModTime;

    @ViewInject(R.id.ll_kefu)
    private LinearLayout llKefu;

    private Order order;

    /**
     * 获取评价信息
     */
    private void loadValuation(final String orderNo) {
        new NetworkTask<Void, Void, ResultBean<Valuation>>(getActivityContext()) {

            @Override
            protected void onPreExecute() {
                DialogUtil.showLoading(getActivityContext(), "正在给力加载中...", true);
            }

            @Override
            protected ResultBean<Valuation> doInBackground(Void... params) {
                return ServiceProvider.getOrderService().getValuation(orderNo);
            }

            @Override
            protected void onPostExecute(ResultBean<Valuation> result) {
                DialogUtil.dismissLoading();

                // A result is used only when it is non-null, rc is 0 and data is present. Any
                // other case leaves the views empty and shows the failure toast.
                if (result != null && result.rc == 0 && result.data != null) {
                    rbStar.setRating(Float.parseFloat(result.data.star));
                    tvContent.setText(result.data.content);
                    tvCreateTime.setText(result.data.createTime);

                    // The reply block is shown only when a reply exists, and its time comes from
                    // modTime. With an empty reply the whole block is GONE rather than showing
                    // empty fields.
                    if (!TextUtils.isEmpty(result.data.reply)) {
                        llKefu.setVisibility(View.VISIBLE);
                        tvModTime.setText(result.data.modTime);
                        tvAnswer.setText(result.data.reply);
                    } else {
                        llKefu.setVisibility(View.GONE);
                    }
                } else {
                    ToastUtil.showToast(getActivityContext(), "获取信息失败");
                }
            }
        }.executeIfOnline();
    }


    @Override
    public void initData(Bundle bundle) {
        bindBackButton();
        setTitleText("订单评价详情");

        // The order must be passed under the "order" extra. Its orderId is both displayed and used
        // as the valuation lookup key.
        order = getIntent().getParcelableExtra("order");

        tvOrderNo.setText(order.orderId);
        tvName.setText(TextUtils.isEmpty(order.courierName) ? "" : order.courierName);
        tvMobile.setText(TextUtils.isEmpty(order.courierPhone) ? "" : order.courierPhone);
        loadValuation(order.orderId);
    }

    @Override
    public int getLayoutId() {
        return R.layout.act_order_valuation_info;
    }

    @Override
    public void initView() {
        tvMobile.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_mobile:
                // A tap on the phone number does nothing until the order is loaded and has a
                // courier phone.
                if (order == null || TextUtils.isEmpty(order.courierPhone)) return;
                DialogUtil.showCallSheet(getActivityContext(), order.courierPhone);
                break;
        }
    }
}
