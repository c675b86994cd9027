/*
 * Sends the order from the "order" extra to the order service and shows whether it was accepted.
 * initData reads the order and the "isOneKeyOrder" flag, restores a saved answer if one exists,
 * and calls submitOrder. submit then returns the kept answer, or calls submitGhostOrder or
 * sendOrder. handleResult stores the reply in answer and answered, which onSaveInstanceState
 * writes out as JSON. It then shows either the success layout, with the logistic id, or the
 * failure layout, each sliding in. The buttons close the screen, open a call sheet, or open
 * OrderInfoActivity for the returned id.
 */
package com.jaldavo.express.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.jaldavo.express.R;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.bean.Order;
import com.jaldavo.express.bean.OrderResultBean;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.util.DialogUtil;
import com.jaldavo.express.util.AppHelper;
import com.jaldavo.express.util.GsonUtil;
import com.jaldavo.express.network.NetworkTask;

import org.xutils.view.annotation.ViewInject;

/**
 * 下单成功界面
 */
public class OrderStatusActivity extends BaseActivity {

	@ViewInject(R.id.linearSucess)
	private LinearLayout successLayout;
	@ViewInject(R.id.tv_continue)
	private TextView continueBtn;// 继续下单
	@ViewInject(R.id.tv_check)
	private TextView checkBtn;// 查看订单
	@ViewInject(R.id.rl_payInfo)
	private RelativeLayout payInfoLayout;// 支付信息
	@ViewInject(R.id.tvPhone)
	private TextView phoneTv;// 联系电话
	@ViewInject(R.id.tv_name)
	private TextView accountTv;// 账号
	@ViewInject(R.id.tv_pwd)
	private TextView passwordTv;// 密码
	@ViewInject(R.id.tv_notice)
	private TextView noticeTv;// 提示
	@ViewInject(R.id.tv_order_num)
	private TextView orderNumTv;

	@ViewInject(R.id.linearFaile)
	private LinearLayout failLayout;
	@ViewInject(R.id.tvNew)
	private TextView newOrderTv;// 重新下单
	@ViewInject(R.id.tvContact)
	private TextView contactTv;
	@ViewInject(R.id.rlFailInfo)
	private RelativeLayout failInfoLayout;


	private Order order;// 下单的实体类
	private Animation slideAnimation;// 动画
	/**
	 * Set only from a successful reply. Opening the order details needs it to be non-empty.
	 */
	private String txLogisticId;// 系统单号
	/**
	 * Chooses submitGhostOrder over sendOrder.
	 */
	private boolean oneKeyOrder;// 是否使用一键下单
	/**
	 * The server's answer (null when none came), kept across a recreation so the order is sent once.
	 */
	private OrderResultBean answer;
	/**
	 * Becomes true after any reply, null included, or when a saved answer is restored. Once it is
	 * true, submit returns answer instead of calling the service.
	 */
	private boolean answered;

	/**
	 * 播放动画
	 * 
	 * @param view
	 */
	private void playEntryAnimation(final View view) {
		// The animation is reloaded on each call, and setDuration(2000) overrides the duration in
		// the resource.
		slideAnimation = AnimationUtils.loadAnimation(this,
				R.anim.slide_down_in);
		slideAnimation.setDuration(2000);
		view.startAnimation(slideAnimation);
		slideAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Clears the view's margins when the slide ends. The cast needs the view's parent
				// to be a RelativeLayout.
				LayoutParams params = (LayoutParams) view.getLayoutParams();
				params.setMargins(0, 0, 0, 0);
				view.setLayoutParams(params);
			}
		});
	}

	/**
	 * 提交订单
	 * 
	 * @param order
	 */
	private void submitOrder(final Order order) {
		// This sends the order via sendOrder or submitGhostOrder. The response reports how that
		// submission went; a recreated screen shows the answer it kept instead.
		new NetworkTask(this) {
			protected OrderResultBean submit(Void... params) {
				// Runs on the background side but makes no request when an answer is already held.
				if (answered) return answer;
				return oneKeyOrder ? ServiceProvider.getOrderService()
						.submitGhostOrder(order) : ServiceProvider
						.getOrderService().sendOrder(order);
			}

			@Override
			protected void onPreExecute() {
				DialogUtil.showLoading(OrderStatusActivity.this, "", false);
			}

			protected void handleResult(OrderResultBean result) {
				DialogUtil.dismissLoading();
				answer = result;
				answered = true;
				// Only rc 0 and rc 203 count as success. A null reply or any other rc shows the
				// failure layout and leaves txLogisticId unset.
				if (result == null || (result.rc != 0 && result.rc != 203)) {
					successLayout.setVisibility(View.GONE);
					failLayout.setVisibility(View.VISIBLE);
					playEntryAnimation(failInfoLayout);
					return;
				}

				txLogisticId = result.msg.txlogisticid;
				orderNumTv.setText("请牢记订单号  " + txLogisticId);
				successLayout.setVisibility(View.VISIBLE);
				failLayout.setVisibility(View.GONE);
				playEntryAnimation(payInfoLayout);
				// rc 203 also shows the account, password and notice views, with the account set
				// to the sender's phone number. With rc 0 they stay hidden.
				accountTv.setVisibility(result.rc == 203 ? View.VISIBLE
						: View.GONE);
				passwordTv.setVisibility(result.rc == 203 ? View.VISIBLE
						: View.GONE);
				noticeTv.setVisibility(result.rc == 203 ? View.VISIBLE
						: View.GONE);

				if (result.rc == 203) {
					accountTv.setText("账号：" + order.sendTelephoneNo);
					passwordTv.setText("密码：123456");
				}
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return submit((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				handleResult((OrderResultBean) result);
			}
		}.executeIfOnline(new Void[0]);
	}

	@Override
	public void initData(Bundle savedInstanceState) {
		setTitleText("信息提交成功");
		bindBackButton();

		Intent intent = getIntent();
		// The order comes as a Parcelable extra and is submitted straight away below, unless this is
		// a recreated screen that kept the answer.
		order = intent.getParcelableExtra("order");
		// 是否采用一键下单
		oneKeyOrder = intent.getBooleanExtra("isOneKeyOrder", false);
		// An answer is restored only when the saved state holds the "answer" key. Otherwise
		// answered stays false and the order is sent.
		if (savedInstanceState != null && savedInstanceState.containsKey("answer")) {
			answered = true;
			answer = GsonUtil.fromJson(savedInstanceState.getString("answer"), OrderResultBean.class);
		}

		submitOrder(order);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written only after a reply, so a screen recreated before any reply submits the order
		// again.
		if (answered) outState.putString("answer", GsonUtil.toJson(answer));
	}

	@Override
	public int getLayoutId() {
		return R.layout.act_order_status;
	}

	@Override
	public void initView() {
		continueBtn.setOnClickListener(this);
		checkBtn.setOnClickListener(this);
		phoneTv.setOnClickListener(this);
		newOrderTv.setOnClickListener(this);
		contactTv.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tvPhone:
			DialogUtil.showCallSheet(this, "5550100");
			break;
		case R.id.tv_continue:
			finish();
			break;
		case R.id.tv_check:
			// Viewing the order first requires a login, then a loaded order and a logistic id.
			// Without the id, the tap does nothing.
			if (!AppHelper.isLoggedIn()) {
				DialogUtil.showLoginPrompt(this);
				return;
			}

			if (order == null || TextUtils.isEmpty(txLogisticId)) {
				return;
			}

			Intent intent = new Intent(this, OrderInfoActivity.class);
			intent.putExtra("orderId", txLogisticId);
			startActivity(intent);
			break;
		// Closes this screen, returning to the screen that opened it.
		case R.id.tvNew:
			finish();
			break;
		case R.id.tvContact:
			DialogUtil.showCallSheet(this, "5550100");
			break;
		default:
			break;
		}
	}
}
