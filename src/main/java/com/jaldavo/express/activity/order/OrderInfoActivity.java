/*
 * Shows the details of one order, fetched from the order service by the id in the "orderId" extra.
 * initData reads that id, and onResume reloads the order every time the screen comes to the front.
 * The order is loaded through a NetworkTask: doInBackground calls fetchOrder, and onPostExecute
 * passes the reply to handleResult. A good reply is stored in order, and fillOrderInfo copies it
 * into the text views and the title bar's right-hand action. A failed load shows a dialog whose
 * button closes the screen. Tapping the bill number opens QueryResultActivity once an order with a
 * mail number is loaded.
 */
package com.jaldavo.express.activity.order;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.jaldavo.express.R;
import com.jaldavo.express.OrderStatus;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.bean.Order;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.util.DialogUtil;
import com.jaldavo.express.ui.AlertDialogBuilder;

import org.xutils.view.annotation.ViewInject;

/**
 * 订单详情
 */
public class OrderInfoActivity extends BaseActivity {

	/**
	 * 寄件人信息
	 */
	@ViewInject(R.id.sender_tv_name)
	private TextView senderNameTv;

	@ViewInject(R.id.sender_tv_address)
	private TextView senderAddressTv;

	/**
	 * 收件人信息
	 */
	@ViewInject(R.id.receiver_tv_name)
	private TextView receiverNameTv;

	@ViewInject(R.id.receiver_tv_address)
	private TextView receiverAddressTv;

	/**
	 * 物品信息
	 */
	@ViewInject(R.id.tv_orderName)
	private TextView orderNameTv;

	@ViewInject(R.id.tv_orderWeight)
	private TextView orderWeightTv;

	@ViewInject(R.id.tv_orderDes)
	private TextView orderDesTv;

	/**
	 * 订单信息
	 */
	@ViewInject(R.id.tv_orderId)
	private TextView orderIdTv;

	@ViewInject(R.id.tv_billId)
	private TextView billIdTv;

	@ViewInject(R.id.tv_orderStatus)
	private TextView orderStatusTv;

	@ViewInject(R.id.tv_orderTime)
	private TextView orderTimeTv;

	/**
	 * Stays null until the first good reply arrives. It is replaced on every later reload, and
	 * onClick checks it before use.
	 */
	private Order order;
	private String orderId;

	/**
	 * 加载订单
	 * 
	 * @param orderId
	 */
	private void loadOrder(final String orderId) {
		new NetworkTask(this) {
			protected ResultBean<Order> fetchOrder(Void... params) {
				return ServiceProvider.getOrderService().getOrderDetails(orderId);
			}

			@Override
			protected void onPreExecute() {
				DialogUtil.showLoading(OrderInfoActivity.this, "正在给力加载中...",
						true);
			}

			protected void handleResult(ResultBean<Order> result) {
				DialogUtil.dismissLoading();
				// A null reply, a nonzero rc or missing data all count as failure. Only rc 0 with
				// data is shown.
				if (result == null || result.rc != 0 || result.data == null) {
					new AlertDialogBuilder(OrderInfoActivity.this).build()
							.setTitle("提示").setMessage("服务器忙")
							.setPositiveButton("确定", new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Closes the screen, since there is no order to show behind
									// the dialog.
									finish();
								}
							}).show();
					return;
				}

				order = result.data;
				fillOrderInfo();
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return fetchOrder((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				handleResult((ResultBean) result);
			}
		}.executeIfOnline(new Void[0]);
	}

	private void fillOrderInfo() {

		// An isValuation of 0 gives the label "评价" and opens ValuationOrderActivity. Any other
		// value opens OrderValuationInfoActivity. The listener reads the order field when tapped,
		// so it follows the latest reload.
		setRightText(order.isValuation == 0 ? "评价" : "查看评价",
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivityContext(),
								order.isValuation == 0 ? ValuationOrderActivity.class
										: OrderValuationInfoActivity.class);
						intent.putExtra("order", order);
						startActivity(intent);
					}
				});

		// Null parts become empty strings. For example, a null name with phone "123" shows "
		// 123", not "null  123".
		senderNameTv.setText((order.sendUserName == null ? "" : order.sendUserName)
				+ "  "
				+ (order.sendTelephoneNo == null ? "" : order.sendTelephoneNo));
		senderAddressTv.setText(order.sendAddress);

		receiverNameTv
				.setText((order.receiptUserName == null ? ""
						: order.receiptUserName)
						+ "  "
						+ (order.receiptTelephoneNo == null ? ""
								: order.receiptTelephoneNo));
		receiverAddressTv.setText(order.receiptAddress);

		orderNameTv.setText(order.parcelName);
		// A null weight shows just "Kg".
		orderWeightTv
				.setText((order.parcelWeight == null ? "" : order.parcelWeight)
						+ "Kg");
		orderDesTv.setText(order.orderDetail);

		orderIdTv.setText(order.orderId);
		billIdTv.setText(order.mailNo);
		// The underline marks the bill number as tappable; its click is handled in onClick.
		billIdTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		// orderState is parsed as an index into OrderStatus.statusNames. When it is null or empty,
		// the status view keeps whatever text it had.
		if (!TextUtils.isEmpty(order.orderState)) {
			orderStatusTv.setText(OrderStatus.statusNames[Integer
					.parseInt(order.orderState)]);
		}
		orderTimeTv.setText(order.createTime);
	}

	@Override
	public void initData(Bundle savedInstanceState) {
		setTitleText("订单详情");
		bindBackButton();

		Intent intent = getIntent();
		orderId = intent.getStringExtra("orderId");
	}

	@Override
	public int getLayoutId() {
		return R.layout.act_order_info;
	}

	@Override
	public void initView() {
		billIdTv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.tv_billId:
			// Ignores taps that come before an order has loaded, or when the order has no mail
			// number.
			if (order != null && !TextUtils.isEmpty(order.mailNo)) {
				intent = new Intent(this, QueryResultActivity.class);
				intent.putExtra("code", order.mailNo);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The order is fetched on every resume, not once in initData, so returning from the rating
		// screens shows fresh data. Without an id, nothing loads.
		if (!TextUtils.isEmpty(orderId)) {
			loadOrder(orderId);
		}
	}
}
