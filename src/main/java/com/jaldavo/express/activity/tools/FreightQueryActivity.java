/*
 * Lets the user pick a sending area and a receiving area, type a weight, and fetch the freight
 * price for that pair from the order service. Area picks come back from ChoosePCPActivity through
 * onActivityResult, keyed by request code 0 for sending and 1 for receiving, and fill the two city
 * texts. Every text change runs refreshQueryButton, which caches the trimmed weight and sets
 * canQuery. The query button calls queryFreight only when canQuery is true, and the result fills
 * three price texts.
 */
package com.jaldavo.express.activity.tools;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldavo.express.R;
import com.jaldavo.express.activity.address.ChoosePCPActivity;
import com.jaldavo.express.activity.order.OneKeyOrderActivity;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.bean.City;
import com.jaldavo.express.bean.Freight;
import com.jaldavo.express.bean.Prefecture;
import com.jaldavo.express.bean.Province;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.util.DialogUtil;
import com.jaldavo.express.util.ToastUtil;

import org.xutils.view.annotation.ViewInject;

/**
 * @Function 运费查询页
 */
public class FreightQueryActivity extends BaseActivity {

	private Button queryButton;
	private Button contactButton;
	private Button sendButton;
	private TextView sendCityText;
	private TextView receiveCityText;
	private EditText weightEdit;

	/**
	 * Selections returned by the picker. Only the province ids are sent with the query; the city
	 * and prefecture just feed the displayed text.
	 */
	private Province sendProvince;
	private City sendCity;
	private Prefecture sendPrefecture;
	private Province receiveProvince;
	private City receiveCity;
	private Prefecture receivePrefecture;

	/**
	 * True only when the weight and both city texts are non-empty; kept in step by
	 * refreshQueryButton.
	 */
	private boolean canQuery = false;
	/**
	 * Trimmed weight from the last refreshQueryButton call, reused by the query. It is null until
	 * the first refresh, which does no harm because canQuery starts false.
	 */
	private String weight;

	@ViewInject(R.id.tv_sh_price)
	private TextView shPriceText;
	@ViewInject(R.id.tv_first_price)
	private TextView firstPriceText;
	@ViewInject(R.id.tv_xu_price)
	private TextView xuPriceText;

	/**
	 * Runs the price lookup off the main thread and writes the three price fields when it
	 * completes. A null result, a non-zero rc or missing data shows a failure toast and leaves the
	 * previous prices on screen.
	 */
	private void queryFreight(final String sendProvinceId, final String receiveProvinceId, final String weight) {
		new NetworkTask<Void, Void, ResultBean<Freight>>(this) {

			@Override
			protected ResultBean<Freight> doInBackground(Void... params) {
				return ServiceProvider.getOrderService().getFreightPrice(sendProvinceId, receiveProvinceId, weight);
			}

			@Override
			protected void onPostExecute(ResultBean<Freight> result) {

				if (result == null || result.rc != 0 || result.data == null) {
					ToastUtil.showToast(getActivityContext(), "查询失败!");
					return;
				}
				shPriceText.setText(result.data.freightPrice);
				firstPriceText.setText(result.data.firstKgPrice);
				xuPriceText.setText(result.data.continuedKgPrice);
			}

		}.executeIfOnline(new Void[0]);

	}

	/**
	 * Looks views up by id, unlike the injected price fields. initView and the watcher use these
	 * fields, so this must run in initData first or those calls hit null references.
	 */
	private void bindViews() {
		queryButton = (Button) findViewById(R.id.btn_query);
		contactButton = (Button) findViewById(R.id.btn_contact);
		sendButton = (Button) findViewById(R.id.btn_send);
		sendCityText = (TextView) findViewById(R.id.tv_freight_send_city);
		receiveCityText = (TextView) findViewById(R.id.tv_freight_receive_city);
		weightEdit = (EditText) findViewById(R.id.et_weight);
	}

	/**
	 * Example: a weight of " 2 " with both cities chosen stores "2", switches to the enabled
	 * background and sets canQuery; clearing the weight reverts both. The button stays clickable
	 * either way, and only the flag blocks the query.
	 */
	private void refreshQueryButton() {
		weight = weightEdit.getText().toString().trim();
		if (TextUtils.isEmpty(weight) || TextUtils.isEmpty(sendCityText.getText().toString().trim())
				|| TextUtils.isEmpty(receiveCityText.getText().toString().trim())) {
			queryButton.setBackgroundResource(R.drawable.button_bg_no);
			canQuery = false;
			return;
		}
		queryButton.setBackgroundResource(R.drawable.button_bg_yes);
		canQuery = true;
	}

	@Override
	public void initData(Bundle savedInstanceState) {
		bindViews();
		bindBackButton();
		setTitleText("运费查询");

	}

	@Override
	public int getLayoutId() {
		return R.layout.act_freight;
	}

	@Override
	public void initView() {
		contactButton.setOnClickListener(this);
		sendCityText.setOnClickListener(this);
		receiveCityText.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		queryButton.setOnClickListener(this);

		sendCityText.addTextChangedListener(inputWatcher);
		receiveCityText.addTextChangedListener(inputWatcher);
		weightEdit.addTextChangedListener(inputWatcher);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A null intent, such as when the picker is left without choosing, keeps the earlier
		// selection.
		if (data == null) {
			return;
		}
		switch (requestCode) {
		case 0: // 发件人地址选择返回
			sendProvince = data.getParcelableExtra("province");
			sendCity = data.getParcelableExtra("city");
			sendPrefecture = data.getParcelableExtra("prefecture");
			// Setting the text also fires inputWatcher, so the explicit refresh below is a second,
			// identical update.
			sendCityText.setText(sendProvince.provinceName + " " + sendCity.cityName + " " + sendPrefecture.prefectureName);
			refreshQueryButton();
			break;
		case 1:
			receiveProvince = data.getParcelableExtra("province");
			receiveCity = data.getParcelableExtra("city");
			receivePrefecture = data.getParcelableExtra("prefecture");
			receiveCityText.setText(receiveProvince.provinceName + " " + receiveCity.cityName + " " + receivePrefecture.prefectureName);
			refreshQueryButton();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_freight_send_city:
			startActivityForResult(new Intent(this, ChoosePCPActivity.class), 0);
			break;
		case R.id.tv_freight_receive_city:
			startActivityForResult(new Intent(this, ChoosePCPActivity.class), 1);
			break;
		case R.id.btn_query:
			if (canQuery) {
				queryFreight(sendProvince.id, receiveProvince.id, weight);
			}
			break;
		case R.id.btn_contact:
			DialogUtil.showCallSheet(FreightQueryActivity.this, "555-0100");
			break;
		case R.id.btn_send:
			// Opens the order page and finishes this one, so going back does not return to the
			// query.
			startActivity(new Intent(this, OneKeyOrderActivity.class));
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Shared by both city texts and the weight field. Only onTextChanged does work, re-evaluating
	 * the button state on every edit.
	 */
	TextWatcher inputWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			refreshQueryButton();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

}
