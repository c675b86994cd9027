/*
 * Lets the user rate and comment on an order passed as the parcelable "order" extra, showing its
 * number and courier details. A TextWatcher keeps the trimmed text in content and sets
 * contentValid, which onClick checks before submitComment sends the order id, the rating as a
 * string and the comment. Success shows a toast and closes the screen; a failure or null result
 * shows a toast and stays. Tapping the courier phone opens a call sheet when a phone number is
 * present.
 */
package com.jaldavo.express.activity.order;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jaldavo.express.R;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.bean.Order;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.util.DialogUtil;
import com.jaldavo.express.util.ToastUtil;

import org.xutils.view.annotation.ViewInject;

/**
 * 评价订单
 */
public class ValuationOrderActivity extends BaseActivity {

    @ViewInject(R.id.tv_order_no)
    private TextView orderNoText;
    @ViewInject(R.id.tv_name)
    private TextView nameText;
    @ViewInject(R.id.tv_mobile)
    private TextView mobileText;
    @ViewInject(R.id.rb_star)
    private RatingBar ratingBar;
    @ViewInject(R.id.et_content)
    private EditText contentEdit;
    @ViewInject(R.id.tv_length)
    private TextView lengthText;
    @ViewInject(R.id.btnSubmit)
    private Button submitButton;

    /**
     * Read from the intent in initData; its orderId is shown and sent with the rating.
     */
    private Order order;

    /**
     * Trimmed comment text, updated only by the watcher and sent as the comment.
     */
    private String content;

    /**
     * False until the first edit, so submitting an untouched box shows the prompt instead of
     * sending.
     */
    private boolean contentValid = false;

    /**
     * The loading dialog opens in onPreExecute and is dismissed first in handleResult; the screen
     * closes only when rc is 0.
     */
    private void submitComment(final String orderNo, final String rating, final String comment) {
        new NetworkTask(getActivityContext()) {
            protected ResultBean<String> runInBackground(Void... params) {
                return ServiceProvider.getOrderService().submitValuation(orderNo, rating, comment);
            }

            protected void handleResult(ResultBean<String> result) {
                DialogUtil.dismissLoading();
                if (result == null || result.rc != 0) {
                    ToastUtil.showToast(getActivityContext(), "评论失败");
                } else {
                    ToastUtil.showToast(getActivityContext(), "评论成功");
                    finish();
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
                super.onPreExecute();
                DialogUtil.showLoading(getActivityContext(), "正在评论中...", true);
            }
        }.executeIfOnline(new Void[0]);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        bindBackButton();
        this.setTitleText("评价订单");
        order = getIntent().getParcelableExtra("order");
        orderNoText.setText(order.orderId);
        nameText.setText(TextUtils.isEmpty(order.courierName) ? "" : order.courierName);
        mobileText.setText(TextUtils.isEmpty(order.courierPhone) ? "" : order.courierPhone);
    }

    @Override
    public int getLayoutId() {
        return R.layout.act_valuation_order;
    }

    @Override
    public void initView() {
        submitButton.setOnClickListener(this);
        mobileText.setOnClickListener(this);
        contentEdit.addTextChangedListener(textWatcher);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSubmit:
                if (contentValid) {
                    // The float rating is sent as text, for example 3.5 becomes "3.5".
                    submitComment(order.orderId, ratingBar.getRating() + "", content);
                } else {
                    ToastUtil.showToast(getActivityContext(), "请填写您的意见");
                }
                break;
            case R.id.tv_mobile:
                if (order != null && !TextUtils.isEmpty(order.courierPhone)) {
                    DialogUtil.showCallSheet(getActivityContext(), order.courierPhone);
                }
                break;
        }
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            content = contentEdit.getText().toString().trim();
            // The remaining count uses the untrimmed length: "  hi" gives 200 - 4 = 196, while
            // content is "hi".
            lengthText.setText("还可以输入" + (200 - s.length()) + "字");
            // After trimming, whitespace-only input counts as empty and keeps submitting disabled.
            if ((!TextUtils.isEmpty(content))) {
                contentValid = true;
            } else {
                contentValid = false;
            }
            // The button background tracks contentValid after every change.
            submitButton.setBackgroundResource(contentValid ? R.drawable.button_bg_yes : R.drawable.button_bg_no);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
