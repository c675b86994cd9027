/*
 * Runs a two-pane feedback screen: tapping tvLeft or tvRight switches between a submission form
 * and a history list. In the form, the user picks a type from a drop-down popup and types text,
 * which a watcher keeps in a field. Submitting posts a FeedBack through a NetworkTask, and on
 * success a dialog leads to the history pane. The history pane first shows the list cached as JSON
 * under the "advice" preference, then fetches from the server on its first showing and on every
 * pull-down. A server result replaces the shared feedBacks list and rewrites that cache. One
 * FeedbackAdapter is bound to feedBacks and created lazily by whichever path runs first.
 */
package com.jaldavo.express.activity.user;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaldavo.express.R;
import com.jaldavo.express.AppConfig;
import com.jaldavo.express.adapter.FeedbackAdapter;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.bean.FeedBack;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.ui.AlertDialogBuilder;
import com.jaldavo.express.ui.pullrefreshview.PullToRefreshBase;
import com.jaldavo.express.ui.pullrefreshview.PullToRefreshListView;
import com.jaldavo.express.util.DateUtil;
import com.jaldavo.express.util.DialogUtil;
import com.jaldavo.express.util.GsonUtil;
import com.jaldavo.express.util.SharedPrefUtil;
import com.jaldavo.express.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

@SuppressLint("NewApi")
public class FeedBackActivity extends BaseActivity {
    /**
     * The array index of the chosen entry is what gets sent as adviceType, and the popup adapter
     * lists this same array, so the order matters; picking the third entry sends "2".
     */
    private static final String[] feedbackTypes = {"包裹时效", "包裹安全", "服务问题", "软件问题", "其他反馈"};//反馈类型
    @ViewInject(R.id.tvLeft)
    private TextView tvLeft;
    @ViewInject(R.id.tvRight)
    private TextView tvRight;
    @ViewInject(R.id.linearFeedback)
    private LinearLayout linearFeedback;//意见反馈
    @ViewInject(R.id.rlFeedback)
    private RelativeLayout rlFeedback;//类型
    @ViewInject(R.id.iv_arrow)
    private ImageView ivArrow;
    @ViewInject(R.id.tv_feedback_des)
    private TextView tvFeedbackDes;
    @ViewInject(R.id.etFeedback)
    private EditText etFeedback;//反馈内容
    @ViewInject(R.id.tv)
    private TextView tvCount;//输入字数
    @ViewInject(R.id.btnSubmit)
    private Button btnSubmit;
    @ViewInject(R.id.etBill)
    private EditText etBill;//运单号
    @ViewInject(R.id.lvAdvice)
    private PullToRefreshListView lvAdvice;
    @ViewInject(R.id.fl)
    private FrameLayout flContainer;//反馈记录
    /**
     * Trimmed content kept current by textWatcher; it is null until the first edit, which the
     * submit check treats as empty.
     */
    private String feedbackText;
    private String adviceType;
    private int textLength;
    /**
     * Non-null exactly while the type popup is showing, so onClick and onKeyDown use it as an "is
     * open" flag.
     */
    private PopupWindow popupWindow;
    /**
     * Counts how often showHistory has run since the last successful submit. The server is queried
     * only when it is 0, so later switches reuse the list unless the user pulls down.
     */
    private int loadCount = 0;
    private FeedbackAdapter adapter;
    /**
     * Shared backing list of the adapter; it is only ever changed in place with clear/addAll, so
     * notifyDataSetChanged sees the new rows.
     */
    private List<FeedBack> feedBacks = new ArrayList<>();

    @Override
    public void initData(Bundle savedInstanceState) {
        tvLeft.setText("反馈意见");
        tvRight.setText("我的反馈");
        etFeedback.addTextChangedListener(textWatcher);
        setTitleText("意见反馈");
        bindBackButton();
        // Only pull-down refresh is enabled; the pull-up callback in initView does nothing.
        lvAdvice.setPullLoadEnabled(false);
        lvAdvice.setPullRefreshEnabled(true);
        lvAdvice.setScrollLoadEnabled(false);
        // The last-updated label is set once here and is not refreshed after later loads.
        lvAdvice.setLastUpdatedLabel(DateUtil.getCurrentTime());
    }

    @Override
    public int getLayoutId() {
        return R.layout.act_feedback;
    }

    @Override
    public void initView() {
        tvLeft.setOnClickListener(this);
        tvRight.setOnClickListener(this);
        rlFeedback.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        // loadFeedBacks ends the refresh indicator itself, in onPostExecute or on a network error.
        lvAdvice.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadFeedBacks();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvLeft:
                // Mirrors showHistory in reverse: shows the form, hides the history container and
                // swaps the tab highlight back to tvLeft.
                linearFeedback.setVisibility(View.VISIBLE);
                flContainer.setVisibility(View.GONE);
                tvLeft.setBackgroundDrawable(getResources().getDrawable(R.drawable.sto_radius_left));
                tvLeft.setTextColor(getResources().getColor(R.color.tv_white));
                tvRight.setBackgroundDrawable(null);
                tvRight.setTextColor(getResources().getColor(R.color.tv_bl));
                break;
            case R.id.tvRight:
                showHistory();
                break;
            case R.id.rlFeedback:
                // Guards against opening a second popup while one is showing; the arrow flips up
                // while the popup is open.
                if (popupWindow == null) {
                    ivArrow.setBackgroundResource(R.mipmap.arrow_up20);
                    showTypePopup();
                }
                break;
            case R.id.btnSubmit:
                // Type is checked before text. The waybill number is optional and is sent trimmed,
                // possibly empty.
                if (TextUtils.isEmpty(adviceType)) {
                    ToastUtil.showToast(this, "请选择意见类型！");
                    break;
                }
                if (TextUtils.isEmpty(feedbackText)) {
                    ToastUtil.showToast(this, "请输入你的意见！");
                    break;
                }
                FeedBack feedBack = new FeedBack();
                feedBack.sessionId = AppConfig.sessionId;
                feedBack.advice = feedbackText;
                feedBack.businessNo = etBill.getText().toString().trim();
                feedBack.adviceType = adviceType;
                feedBack.praise = "1";
                submitFeedBack(feedBack);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open type popup and restores the arrow; only when no popup is
        // showing does it finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (popupWindow != null) {
                ivArrow.setBackgroundResource(R.mipmap.arrow_down20);
                popupWindow.dismiss();
                popupWindow = null;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The loading dialog is shown in onPreExecute and dismissed in onPostExecute; the task runs
     * only through executeIfOnline.
     */
    private void submitFeedBack(final FeedBack feedBack) {
        new NetworkTask<Void, Void, ResultBean<String>>(this) {
            @Override
            protected ResultBean<String> doInBackground(Void... params) {
                return ServiceProvider.getUserService().addFeedback(feedBack);
            }

            @Override
            protected void onPostExecute(ResultBean<String> resultBean) {
                DialogUtil.dismissLoading();
                // rc == 0 counts as success, while a null result or any other rc shows the failure
                // toast. Resetting loadCount makes the showHistory opened from the dialog fetch
                // the list again, so it includes the new entry.
                if (resultBean != null && resultBean.rc == 0) {
                    loadCount = 0;
                    ToastUtil.showToast(FeedBackActivity.this, "反馈成功");
                    new AlertDialogBuilder(FeedBackActivity.this).build().setMessage("反馈成功").setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showHistory();
                        }
                    }).show();
                } else {
                    ToastUtil.showToast(FeedBackActivity.this, "反馈失败！");
                }
            }

            @Override
            protected void onPreExecute() {
                DialogUtil.showLoading(FeedBackActivity.this, "", false);
            }
        }.executeIfOnline();
    }

    //切换到反馈记录
    private void showHistory() {
        linearFeedback.setVisibility(View.GONE);
        flContainer.setVisibility(View.VISIBLE);
        tvLeft.setBackgroundDrawable(null);
        tvLeft.setTextColor(getResources().getColor(R.color.tv_bl));
        tvRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.sto_radius_right));
        tvRight.setTextColor(getResources().getColor(R.color.tv_white));
        // Shows the last successfully fetched list at once, so the pane is not blank while the
        // request runs. An empty string means no cache, and feedBacks is left as it was.
        String jsonString = SharedPrefUtil.getString(FeedBackActivity.this, "advice", "");
        if (!TextUtils.isEmpty(jsonString)) {
            Gson gson = new Gson();
            List<FeedBack> feedBacks = gson.fromJson(jsonString, new TypeToken<List<FeedBack>>() {
            }.getType());
            this.feedBacks.clear();
            this.feedBacks.addAll(feedBacks);
        }
        // Same lazy bind-or-notify step as in loadFeedBacks; whichever runs first creates the
        // single adapter.
        if (adapter == null) {
            adapter = new FeedbackAdapter(this, this.feedBacks);
            lvAdvice.getRefreshableView().setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Trace: first tap on tvRight has loadCount 0, so it fetches and then becomes 1; a second
        // tap has 1, so it only shows the cache; after a successful submit it is 0 again.
        if (loadCount == 0) {
            loadFeedBacks();
        }
        loadCount++;
    }

    //显示内容输入长度
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the whole field rather than s and trims it, so surrounding spaces are not
            // counted and text made only of spaces fails the submit check.
            feedbackText = etFeedback.getText().toString().trim();
            textLength = feedbackText.length();
            // With 120 characters entered the label shows 180 remaining; past 300 the label keeps
            // its last value.
            if (textLength <= 300) {
                tvCount.setText("还可以输入" + (300 - textLength) + "个字");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    //初始化反馈类型弹窗
    private void showTypePopup() {
        View contentView = View.inflate(this, R.layout.popup_feedback, null);
        ListView lvFeedback = (ListView) contentView.findViewById(R.id.lv_feedback);
        lvFeedback.setAdapter(new FeedbackTypeAdapter());
        lvFeedback.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tvFeedbackDes.setText(feedbackTypes[position]);
                ivArrow.setBackgroundResource(R.mipmap.arrow_down20);
                // The list position is stored as a decimal string, matching the index into
                // feedbackTypes.
                adviceType = position + "";
                popupWindow.dismiss();
                // Cleared here as well as in the dismiss listener, so the field is null however
                // the popup closes.
                popupWindow = null;
            }
        });
        // The popup is as wide as rlFeedback and focusable. With a background drawable set, it
        // also closes on an outside touch.
        popupWindow = new PopupWindow(contentView,
                rlFeedback.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Covers outside taps and back-key closes: it restores the arrow and clears the field so
        // rlFeedback can open the popup again.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivArrow.setBackgroundResource(R.mipmap.arrow_down20);
                popupWindow = null;
            }
        });
        popupWindow.showAsDropDown(rlFeedback, 0, 0);
    }

    private void loadFeedBacks() {
        new NetworkTask<Void, Void, ResultBean<List<FeedBack>>>(this) {
            @Override
            protected ResultBean<List<FeedBack>> doInBackground(Void... params) {
                return ServiceProvider.getUserService().getFeedbacks();
            }

            // On a network error the pull-down indicator is ended here too, otherwise it would
            // keep spinning.
            @Override
            public void showNetworkError() {
                super.showNetworkError();
                lvAdvice.onPullDownRefreshComplete();
            }

            @Override
            protected void onPostExecute(ResultBean<List<FeedBack>> resultBean) {
                // The refresh indicator and loading dialog are ended before the result is checked,
                // so they close on failure as well.
                lvAdvice.onPullDownRefreshComplete();
                DialogUtil.dismissLoading();
                // On success the list is replaced and the JSON cache is rewritten from it. On
                // failure both the shown list and the cache stay untouched.
                if (resultBean != null && resultBean.rc == 0 && resultBean.data != null) {
                    feedBacks.clear();
                    feedBacks.addAll(resultBean.data);
                    SharedPrefUtil.putString(FeedBackActivity.this, "advice", GsonUtil.toJson(feedBacks));
                    if (adapter == null) {
                        adapter = new FeedbackAdapter(FeedBackActivity.this, feedBacks);
                        lvAdvice.getRefreshableView().setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    ToastUtil.showToast(FeedBackActivity.this, "获取失败");
                }
            }

            @Override
            protected void onPreExecute() {
                DialogUtil.showLoading(FeedBackActivity.this, "", false);
            }
        }.executeIfOnline();
    }
    /**
     * Feeds the type popup straight from feedbackTypes; getItem and getItemId both return the
     * position itself.
     */
    private class FeedbackTypeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return feedbackTypes.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the ListView supplies one and inflates a new one only
            // when it does not.
            if (convertView == null) {
                convertView = View.inflate(FeedBackActivity.this, R.layout.feedback_item, null);
            }
            TextView tvFeedbackItem = (TextView) convertView.findViewById(R.id.tvFeedbackItem);
            tvFeedbackItem.setText(feedbackTypes[position]);
            return convertView;
        }
    }
}
