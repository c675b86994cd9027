/*
 * Builds the send-parcel form and turns it into an Order for the order status screen. The form
 * holds a sender and receiver address, parcel name, weight, remark, payment type, an optional
 * pickup slot and agreement to the waybill terms. Addresses come from three places: default
 * addresses loaded from the address service in initData, an address picked in the chooser screen
 * through onActivityResult, and a reload of both defaults when the update-address broadcast
 * arrives while the fragment is started. Each of these ends in updateAddress. updateAddress, text
 * edits and the agreement checkbox all call updateCommitState, which recomputes canCommit and the
 * button background. onClick builds the order from the fields that updateCommitState last cached.
 */
package com.jaldavo.express.address;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.activity.address.ChooseAddressActivity;
import com.jaldavo.express.activity.order.OrderStatusActivity;
import com.jaldavo.express.activity.tools.StoDescriptionActivity;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.base.BaseFragment;
import com.jaldavo.express.bean.Address;
import com.jaldavo.express.bean.Order;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.network.NetworkChecker;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.ui.TimeChooserDialog;
import com.jaldavo.express.util.AppHelper;
import com.jaldavo.express.util.DialogUtil;
import com.jaldavo.express.util.ToastUtil;

import org.xutils.view.annotation.ViewInject;

/**
 *
 * Description:寄件页面
 *
 */
public class SendFragment extends BaseFragment {

	@ViewInject(R.id.sender_fl)
	private FrameLayout senderContainer; /*寄件人layout*/
	@ViewInject(R.id.sender_tv_add)
	private TextView senderAddressText; /*寄件人添加入口*/
	@ViewInject(R.id.sender_rl_address)
	private RelativeLayout senderAddressLayout; /*寄件地址详情*/
	@ViewInject(R.id.sender_tv_name)
	private TextView senderNameText; /*寄件人姓名*/
	@ViewInject(R.id.sender_tv_address)
	private TextView senderDetailText; /*寄件详细地址*/

	@ViewInject(R.id.receiver_fl)
	private FrameLayout receiverContainer; /*收件人layout*/
	private AddressUpdateReceiver addressReceiver; /*有新地址增加的广播*/
	@ViewInject(R.id.receiver_tv_add)
	private TextView receiverAddressText; /*收件人添加入口*/
	@ViewInject(R.id.receiver_rl_address)
	private RelativeLayout receiverAddressLayout; /*收件地址详情*/
	@ViewInject(R.id.receiver_tv_name)
	private TextView receiverNameText; /*收件人姓名*/
	@ViewInject(R.id.receiver_tv_address)
	private TextView receiverDetailText; /*收件详细地址*/

	@ViewInject(R.id.et_des)
	private EditText descriptionEdit; /*备注信息*/
	@ViewInject(R.id.et_weight)
	private EditText weightEdit; /*包裹重量*/
	@ViewInject(R.id.et_name)
	private EditText parcelNameEdit; /*包裹名字*/
	@ViewInject(R.id.rg_pay)
	private RadioGroup payGroup; /*付款选项*/
	@ViewInject(R.id.rb_now_pay)
	private RadioButton nowPayButton; /*现付*/
	@ViewInject(R.id.rb_lazy_pay)
	private RadioButton lazyPayButton; /*到付*/

	@ViewInject(R.id.tv_send_now)
	private TextView sendNowText; /*预约时间*/
	
	@ViewInject(R.id.cb_is_agree)
	private CheckBox agreeCheckBox; /*是否同意条款*/
	@ViewInject(R.id.tv_sto_clause)
	private TextView clauseText; /*运单条款*/
	@ViewInject(R.id.bt_commit)
	private Button commitButton; /*提交下单*/

	private Address senderAddress; /*寄件人信息*/
	private Address receiverAddress; /*收件人信息*/

	private String parcelName;
	private String parcelWeight;
	private String remark;
	/**
	 * Only updateCommitState sets this; while it is false, tapping submit does nothing at all.
	 */
	private boolean canCommit = false; /*是否能下单*/
	
	/**
	 * An empty string means no slot was picked. In that case onClick falls back to
	 * AppHelper.getAvailableTimeSlots(); the same rule applies to appointmentEnd.
	 */
	private String appointmentStart = "";/*用户选择的预约开始时间*/
	private String appointmentEnd = "";  /*用户选择的预约结束时间*/
	/**
	 * This is the value the radio listener assigns for rb_now_pay, so an order sent without
	 * touching the group carries it.
	 */
	private String paymentType = "现付";     /*付款方式*/
	/**
	 * Set only in updateAddress, together with senderAddress; receiverValid follows the same rule
	 * for receiverAddress.
	 */
	private boolean senderValid = false; /*寄件人信息不为空*/
	private boolean receiverValid = false; /*收件人信息不为空*/
	private boolean agreed = false; /*是否同意条款*/

	/**
	 * Shared by the name, weight and remark fields. Any keystroke in any of them re-reads all
	 * three, and this is the only place remark is captured for the order.
	 */
	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			updateCommitState();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * 更新下单按钮背景
	 */
	private void updateCommitState(){
		// Trimming makes a name or weight of only spaces count as empty. The trimmed strings are
		// stored in fields that onClick copies into the order.
		parcelName = parcelNameEdit.getText().toString().trim();
		parcelWeight = weightEdit.getText().toString().trim();
		remark = descriptionEdit.getText().toString().trim();
		// All five conditions must hold to enable ordering. For example, with name and weight
		// filled and both addresses set, an unticked terms box still leaves canCommit false.
		if (TextUtils.isEmpty(parcelName) ||
				TextUtils.isEmpty(parcelWeight) 
				||!senderValid
				||!receiverValid
				||!agreed)   {
    		commitButton.setBackgroundResource(R.drawable.button_bg_no);
    		canCommit = false;
    	}else{
    		canCommit = true;
    		commitButton.setBackgroundResource(R.drawable.button_bg_yes);
    	}
	}
	
	private void showSlotPicker(){
		// Bottom gravity is set on the dialog's window attributes and applied through
		// onWindowAttributesChanged, so the picker sits at the bottom of the screen.
		TimeChooserDialog dialog = new TimeChooserDialog(context,R.style.MMTheme_DataSheet);
		android.view.WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
		layoutParams.gravity = Gravity.BOTTOM;
		dialog.onWindowAttributesChanged(layoutParams);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		// A picked start and end replace any earlier choice. They are read only later, when
		// onClick builds an order.
		dialog.setOnTimeSelectedListener(new TimeChooserDialog.OnTimeSelectedListener() {
			@Override
			public void onTimeSelected(String start, String end) {
				appointmentStart = start;
				appointmentEnd = end;
				// The label shows the full start but only the part of end after its first space,
				// so an end of the form "A B" contributes just "B".
				sendNowText.setText(appointmentStart+"~"+appointmentEnd.split(" ")[1]);
			}
		});
	}

	/**
	 * 刷新地址控件展示内容
	 */
	private void updateAddress(boolean hasAddress, int type, Address address) {
		// Type 0 is the sender and 1 the receiver. This matches the types passed to loadAddress
		// and the request codes used when choosing an address; other values are ignored.
		switch (type) {
		case 0:
			// With hasAddress false the address is dropped and the side is marked invalid, which
			// disables submitting.
			senderAddress = hasAddress ? address : null;
			senderValid = hasAddress;
			senderAddressLayout.setVisibility(hasAddress ? View.VISIBLE
					: View.GONE);
			senderAddressText.setVisibility(hasAddress ? View.GONE : View.VISIBLE);
			// The address must be non-null whenever hasAddress is true.
			if (hasAddress) {
				senderNameText.setText(address.userName + "     "
						+ address.telephoneNo);
				senderDetailText.setText(address.provinceName
						+ address.cityName + address.prefectureName + " "
						+ address.address);
			}
			updateCommitState();
			break;

		case 1:
			receiverAddress = hasAddress ? address : null;
			receiverValid = hasAddress;
			receiverAddressLayout.setVisibility(hasAddress ? View.VISIBLE
					: View.GONE);
			receiverAddressText
					.setVisibility(hasAddress ? View.GONE : View.VISIBLE);
			if (hasAddress) {
				receiverNameText.setText(address.userName + "     "
						+ address.telephoneNo);
				receiverDetailText.setText(address.provinceName
						+ address.cityName + address.prefectureName + " "
						+ address.address);
			}
			updateCommitState();
			break;
		default:
			break;
		}
	}

	/**
	 * 网络请求地址
	 */
	private void loadAddress(final int type) {
		// Each call runs its own task, and initData and the broadcast start one per side; the two
		// may finish in either order since each touches only its own side. When offline,
		// executeIfOnline shows a toast and runs nothing, so the current display stays as it is.
		new NetworkTask<Void, Void, ResultBean<Address>>(context) {
			@Override
			protected ResultBean<Address> doInBackground(Void... params) {
				return ServiceProvider.getAddressService().getDefaultAddress(type);
			}

			@Override
			protected void onPostExecute(ResultBean<Address> resultBean) {
				// A null result, a non-zero rc or missing data all clear that side and disable
				// ordering, rather than keeping what was shown before.
				if (resultBean != null && resultBean.rc == 0
						&& resultBean.data != null) {
					updateAddress(true, type, resultBean.data);
				} else {
					updateAddress(false, type, null);
				}
			}
		}.executeIfOnline();
	}

	@Override
	public void initView() {
		// The fragment itself handles clicks for the two address areas, the time label, the submit
		// button and the terms link; onClick dispatches on the view id.
		senderContainer.setOnClickListener(this);
		receiverContainer.setOnClickListener(this);
		sendNowText.setOnClickListener(this);
		commitButton.setOnClickListener(this);
		clauseText.setOnClickListener(this);
		descriptionEdit.addTextChangedListener(textWatcher);
		parcelNameEdit.addTextChangedListener(textWatcher);
		weightEdit.addTextChangedListener(textWatcher);
		
		payGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Highlights the chosen option's text and greys the other. Payment does not affect
				// canCommit, so updateCommitState is not called here.
				switch (checkedId) {
				case R.id.rb_now_pay:
					nowPayButton.setTextColor(context.getResources().getColor(R.color.tv_sto));
					lazyPayButton.setTextColor(context.getResources().getColor(R.color.tv_gray));
					paymentType = "现付";
					break;
				case R.id.rb_lazy_pay:
					lazyPayButton.setTextColor(context.getResources().getColor(R.color.tv_sto));
					nowPayButton.setTextColor(context.getResources().getColor(R.color.tv_gray));
					paymentType = "到付";
					break;
				default:
					break;
				}
			}
		});
		
		agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// agreed changes only here, so the user must tick the box before ordering can be
				// enabled.
				agreed = isChecked;
				updateCommitState();
			}
		});
		
	}

	@SuppressLint("InflateParams") 
	@Override
	public View createView(LayoutInflater inflater) {
		// Inflated with a null parent, so layout parameters declared on the root element are not
		// applied.
		rootView = inflater.inflate(R.layout.fragment_send, null);
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any returned intent is treated as a chosen address, and requestCode (0 for sender, 1 for
		// receiver, as set in onClick) picks the side. resultCode is not consulted.
		if (data != null) {
			Address address = data.getParcelableExtra("address");
			updateAddress(true, requestCode, address);
		}
	}

	@Override
	public void onStart() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jaldavo.express.update.address");
		// A new receiver is created on each start because onStop nulls the field after
		// unregistering.
		if (addressReceiver == null) {
			addressReceiver = new AddressUpdateReceiver();
		}

		// Registration lasts only from onStart to onStop, so update broadcasts sent while the
		// fragment is stopped are not received.
		context.registerReceiver(addressReceiver, intentFilter);
		super.onStart();
	}

	@Override
	public void initData(Bundle savedInstanceState) {

		// Defaults are fetched only for a logged-in user. Otherwise nothing loads and both valid
		// flags stay false, so ordering stays disabled.
		if (AppHelper.isLoggedIn()) {
			loadAddress(0);

			loadAddress(1);
		}

	}

	@Override
	public void onStop() {
		// This must pair with the registration in onStart, because unregistering a receiver that
		// is not registered throws IllegalArgumentException.
		context.unregisterReceiver(addressReceiver);
		addressReceiver = null;
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_commit:
			// When AppConfig.msgCount is 1, ordering is blocked with an update-required message
			// before login or form checks run.
			if (AppConfig.msgCount == 1) {
				ToastUtil.showToast(context, "当前版本不可以用，请您下载更新");
			}else{
				if (AppHelper.isLoggedIn()) {
					if (canCommit) {
						if (!NetworkChecker.isNetworkAvailable(context)) {
							ToastUtil.showToast(context,"网络不给力，请检查你的网络");
						}else{
							Order order = new Order();
							// This value is used only when no slot was picked. It is split on
							// commas, with index 0 as the start and index 1 as the end.
							String times = AppHelper.getAvailableTimeSlots();
							if ("".equals(appointmentStart)) {
								order.appointmentStartTime = times.split(",")[0];
							}else{
								order.appointmentStartTime = appointmentStart;
							}
							if ("".equals(appointmentEnd)) {
								order.appointmentEndTime = times.split(",")[1];
							}else{
								order.appointmentEndTime = appointmentEnd;
							}
							order.parcelName = parcelName;
							order.parcelWeight = parcelWeight;
							order.payment = paymentType;
							// canCommit requires receiverValid and senderValid, which
							// updateAddress sets together with these two addresses.
							order.receiptAddress = receiverAddress.address;
							order.receiptTelephoneNo = receiverAddress.telephoneNo;
							order.receiptUserName = receiverAddress.userName;
							order.receiptProvinceName = receiverAddress.provinceName;
							// City and prefecture are packed into one field as "city,prefecture";
							// for example, city "A" and prefecture "B" give "A,B".
							order.receiptCityName = receiverAddress.cityName + ","
									+ receiverAddress.prefectureName;
							order.sendAddress = senderAddress.address;
							order.sendTelephoneNo = senderAddress.telephoneNo;
							order.sendUserName = senderAddress.userName;
							order.sendProvinceName = senderAddress.provinceName;
							order.sendCityName = senderAddress.cityName + ","
									+ senderAddress.prefectureName;
							order.sessionId = AppConfig.sessionId;
							order.remark = remark;
							// Orders built on this screen always carry channel 0.
							order.orderChannel = 0;

							Intent intent = new Intent(context,
									OrderStatusActivity.class);
							// The order travels to OrderStatusActivity as an intent extra; nothing
							// in this method sends it to a service.
							intent.putExtra("order", order);
							startActivity(intent);
						}
					}
				} else {
					DialogUtil.showLoginPrompt(context);
				}
			}
			break;
		case R.id.tv_sto_clause:
			Intent intent2 = new Intent(context,
					StoDescriptionActivity.class);
			intent2.putExtra("DESCRIPTION", "申通快递运单契约条款");
			startActivity(intent2);
			break;
		case R.id.sender_fl:
			if (AppHelper.isLoggedIn()) {
				Intent intent = new Intent(context,ChooseAddressActivity.class);
				// Category 0 and request code 0 both match the sender type used by updateAddress;
				// the receiver branch uses 1 for both.
				intent.putExtra("category", 0);
				intent.putExtra("title", false);
				startActivityForResult(intent, 0);
			} else {
				DialogUtil.showLoginPrompt(context);
			}
			break;
		case R.id.receiver_fl:
			if (AppHelper.isLoggedIn()) {
				Intent intent = new Intent(context,
						ChooseAddressActivity.class);
				intent.putExtra("category", 1);
				intent.putExtra("title", false);
				startActivityForResult(intent, 1);
			} else {
				DialogUtil.showLoginPrompt(context);
			}
			break;
		case R.id.tv_send_now:
			showSlotPicker();
			break;
		default:
			break;
		}
	}

	/**
	 * 新增地址接收者
	 */
	class AddressUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any matching broadcast reloads both defaults, even if only one side changed. This
			// overwrites addresses the user picked by hand with the defaults.
			loadAddress(0);
			loadAddress(1);
		}
	}

}
