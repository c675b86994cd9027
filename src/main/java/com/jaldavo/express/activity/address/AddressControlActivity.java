/*
 * Lets the user add a new address or edit an existing one (name, phone, province/city/district and
 * street detail) and sends it to the address service. The intent's "address" extra picks the mode.
 * Without it, an AMap location fix pre-fills the street text, and a name-to-id lookup fills the
 * region. With it, the form is filled from that address. Every text change reruns validateForm,
 * which caches the trimmed values and the canCommit flag that the commit click reads. A successful
 * add or update finishes the activity and sends an update broadcast.
 */
package com.jaldavo.express.activity.address;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.LocationSource;
import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.bean.Address;
import com.jaldavo.express.bean.City;
import com.jaldavo.express.bean.Prefecture;
import com.jaldavo.express.bean.Province;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.ui.ToggleButton;
import com.jaldavo.express.util.AppHelper;
import com.jaldavo.express.util.ToastUtil;

import org.xutils.view.annotation.ViewInject;

/**
 * Acts as its own AMap location listener, which receives fixes, and as a LocationSource, whose
 * activate/deactivate manage a client separately from startLocation/stopLocation.
 */
public class AddressControlActivity extends BaseActivity implements AMapLocationListener, LocationSource {
	@ViewInject(R.id.et_name)
	private EditText		nameEdit;
	@ViewInject(R.id.et_phone)
	private EditText		phoneEdit;
	@ViewInject(R.id.et_address)
	private EditText		addressEdit;
	@ViewInject(R.id.iv_contact)
	private ImageView		contactIcon;
	@ViewInject(R.id.tv_location)
	private TextView		locationView;
	@ViewInject(R.id.iv_location)
	private ImageView		locationIcon;
	@ViewInject(R.id.iv_voice)
	private ImageView		voiceIcon;
	@ViewInject(R.id.tv_default)
	private TextView		defaultText;
	@ViewInject(R.id.tb)
	private ToggleButton	defaultToggle;
	@ViewInject(R.id.bt_commit)
	private Button			commitButton;

	/**
	 * Written only by validateForm; the commit click reruns validateForm before reading it, so it
	 * never acts on a stale value.
	 */
	private boolean			canCommit = false;

	/**
	 * These four hold the trimmed form values captured by the latest validateForm call; the commit
	 * handler copies them into the outgoing Address.
	 */
	private String			userName;
	private String			detailAddress;
	private String			locationText;
	private String			phoneNumber;
	/**
	 * Read from the intent, -1 when absent; 0 and 1 select the sender and recipient labels in
	 * initData.
	 */
	private int				addressType;
	/**
	 * Null means add mode; otherwise its ids, id and addressType are the fallbacks used when
	 * updating.
	 */
	private Address			currentAddress;
	/**
	 * Set either by the region picker (request 2) or by loadRegionIds after a location fix; each
	 * stays null until one of those runs.
	 */
	private Province		province;
	private City			city;
	private Prefecture		prefecture;

	/**
	 * Runs modifyAddress off the main thread and handles the ResultBean on the main thread.
	 */
	private void updateAddress(final Address address) {
		new NetworkTask<Void, Void, ResultBean<String>>(this) {
			@Override
			protected ResultBean<String> doInBackground(Void... params) {
				return ServiceProvider.getAddressService().modifyAddress(address);
			}

			@Override
			protected void onPostExecute(ResultBean<String> result) {
				// Only rc 0 counts as success; a null result or any other code shows the failure
				// toast and keeps the form open.
				if (result != null && result.rc == 0) {
					finish();
					sendBroadcast(new Intent("com.jaldavo.express.update.address"));
				}
				else {
					ToastUtil.showToast(getApplicationContext(), "亲，修改失败！！！");
				}
			}
		}.executeIfOnline();
	}

	/**
	 * Sends "province city district" names joined by single spaces and gets back the matching ids
	 * in one Address.
	 */
	private void loadRegionIds(String regionNames) {
		new NetworkTask<Void, Void, ResultBean<Address>>(this) {
			@Override
			protected ResultBean<Address> doInBackground(Void... params) {
				return ServiceProvider.getAddressService().getIdsByNames(regionNames);
			}

			@Override
			protected void onPostExecute(ResultBean<Address> result) {
				// On failure the region fields keep their previous values and no message is shown.
				if (result != null && result.rc == 0) {
					province = new Province();
					province.provinceName = result.data.provinceName;
					province.id = result.data.provinceId;
					
					city = new City();
					city.cityName = result.data.cityName;
					city.id = result.data.cityId;
					
					prefecture = new Prefecture();
					prefecture.prefectureName = result.data.prefectureName;
					prefecture.id = result.data.prefectureId;
					
					// Changing locationView's text fires the text watcher, so the form is
					// revalidated without an explicit call.
					showRegion();
				}
			};
		}.executeIfOnline();
	}

	/**
	 * Same flow as updateAddress, but calls addAddress and shows the add-failure toast.
	 */
	private void addAddress(final Address address) {
		new NetworkTask<Void, Void, ResultBean<String>>(this) {
			@Override
			protected ResultBean<String> doInBackground(Void... params) {
				return ServiceProvider.getAddressService().addAddress(address);
			}

			@Override
			protected void onPostExecute(ResultBean<String> result) {
				if (result != null && result.rc == 0) {
					finish();
					sendBroadcast(new Intent("com.jaldavo.express.update.address"));
				}
				else {
					ToastUtil.showToast(getApplicationContext(), "亲，添加失败！！！");
				}
			}
		}.executeIfOnline();
	}

	/**
	 * 判断表单是否可以提交
	 */
	TextWatcher								textwatcher				= new TextWatcher() {
																		// Attached to the three edit texts and to
																		// locationView, so any change to the four required
																		// values re-evaluates the commit state.
																		public void onTextChanged(CharSequence s, int start, int before,
																				int count) {
																			validateForm();
																		}

																		public void beforeTextChanged(
																				CharSequence s,
																				int start, int count,
																				int after) {

																		}

																		public void afterTextChanged(Editable s) {

																		}
																	};

	private Handler							handler					= new Handler();

	private AMapLocation					lastLocation;

	/**
	 * Loads currentAddress into the views; the region text is the three names joined by spaces and
	 * trimmed.
	 */
	private void fillForm() {
		nameEdit.setText(currentAddress.userName);
		phoneEdit.setText(currentAddress.telephoneNo);
		addressEdit.setText(currentAddress.address);
		locationView.setText((currentAddress.provinceName + " " + currentAddress.cityName + " " + currentAddress.prefectureName)
				.trim());
		// isDefault "0" means default, matching the commit mapping; Integer.parseInt throws
		// NumberFormatException if the string is not an integer.
		defaultToggle.setIsSwitch(Integer.parseInt(currentAddress.isDefault) == 0);
		// Only the button look changes here; canCommit is set when validateForm runs, and the
		// commit click runs it first.
		commitButton.setBackgroundResource(R.drawable.button_bg_yes);
	}

	/**
	 * Needs all three region objects to be non-null.
	 */
	private void showRegion() {
		locationView.setText(province.provinceName + " " + city.cityName + " " + prefecture.prefectureName);
		locationIcon.setImageDrawable(getResources().getDrawable(R.mipmap.gps_location_y));
	}

	private void validateForm() {
		userName = nameEdit.getText().toString().trim();
		detailAddress = addressEdit.getText().toString().trim();
		locationText = locationView.getText().toString().trim();
		phoneNumber = phoneEdit.getText().toString().trim();

		// Commit is allowed only when all four values are non-empty after trimming; e.g. a name of
		// "  " trims to "" and disables it.
		if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(detailAddress) && !TextUtils.isEmpty(locationText)
				&& !TextUtils.isEmpty(phoneNumber)) {
			canCommit = true;
			commitButton.setBackgroundResource(R.drawable.button_bg_yes);
		}
		else {
			commitButton.setBackgroundResource(R.drawable.button_bg_no);
			canCommit = false;
		}
	}

	private void startLocation() {
		// A client still running from an earlier start is stopped first.
		stopLocation();
		locationClient = new AMapLocationClient(this);
		locationOption = new AMapLocationClientOption();
		// 设置定位监听
		locationClient.setLocationListener(this);
		// 设置为高精度定位模式
		locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		// 设置定位参数
		locationOption.setInterval(2000L);
		locationClient.setLocationOption(locationOption);
		// 启动定位
		locationClient.startLocation();
	}

	/**
	 * Tears down the client and clears the map listener; calling it with no client running does
	 * nothing beyond the null assignments.
	 */
	private void stopLocation() {
		locationListener = null;
		if (locationClient != null) {
			locationClient.stopLocation();
			locationClient.onDestroy();
		}
		locationClient = null;
	}

	/**
	 * Set by activate and cleared by stopLocation and deactivate.
	 */
	private LocationSource.OnLocationChangedListener locationListener;
	private AMapLocationClient locationClient;

	public AMapLocationClientOption locationOption = null;

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		// Same teardown as stopLocation, exposed through the LocationSource interface.
		locationListener = null;
		if (locationClient != null) {
			locationClient.stopLocation();
			locationClient.onDestroy();
		}
		locationClient = null;
	}

	/**
	 * 定位成功后回调函数
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Null fixes are ignored and location keeps running.
		if (amapLocation != null) {
			lastLocation = amapLocation;
			String provinceName = amapLocation.getProvince();
			// Falls back to the city when the province is empty. Location stops only once one of
			// them is non-empty; otherwise fixes keep arriving every 2000 ms and fill nothing.
			provinceName = TextUtils.isEmpty(provinceName) ? amapLocation.getCity() : provinceName;
			if (!TextUtils.isEmpty(provinceName)) {
				stopLocation();
			} else {
				return;
			}
			// The "desc" extra holds the full address text; without extras the street field is set
			// to an empty string.
			Bundle locBundle = amapLocation.getExtras();
			String desc = "";
			if (locBundle != null) {
				desc = locBundle.getString("desc", "");
			}
			// Strips the region names so only the street part remains, e.g. "Zhejiang Hangzhou
			// Xihu Wensan Road 1" becomes " Wensan Road 1" once "Zhejiang", "Hangzhou" and "Xihu"
			// are removed.
			addressEdit.setText(desc.replace(provinceName, "").replace(amapLocation.getCity(), "").replace(amapLocation.getDistrict(), ""));
			loadRegionIds(provinceName + " " + amapLocation.getCity() + " " + amapLocation.getDistrict());
		}
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		locationListener = listener;
		// Builds and starts a client only if none exists; unlike startLocation it sets no
		// interval, so the option's default applies.
		if (locationClient == null) {
			locationClient = new AMapLocationClient(this);
			locationOption = new AMapLocationClientOption();
			// 设置定位监听
			locationClient.setLocationListener(this);
			// 设置为高精度定位模式
			locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			// 设置定位参数
			locationClient.setLocationOption(locationOption);
			// 启动定位
			locationClient.startLocation();
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.act_add_address;
	}

	@Override
	public void initData(Bundle savedInstanceState) {
		bindBackButton();
		addressType = getIntent().getIntExtra("addressType", -1);
		currentAddress = getIntent().getParcelableExtra("address");

		// Add mode starts locating right away and turns the default switch on; edit mode shows the
		// stored values instead.
		if (currentAddress == null) {
			setTitleText("新增地址");
			startLocation();
			defaultToggle.setIsSwitch(true);
		}
		else {
			setTitleText("修改地址");
			fillForm();
		}
		// Any other addressType, including the -1 default, leaves the label text from the layout.
		if (addressType == 0) {
			defaultText.setText("设为默认发件人地址");
		}
		if (addressType == 1) {
			defaultText.setText("设为默认收件人地址");
		}
	}

	/**
	 * 初始化视图
	 */
	@Override
	public void initView() {
		nameEdit.addTextChangedListener(textwatcher);
		phoneEdit.addTextChangedListener(textwatcher);
		addressEdit.addTextChangedListener(textwatcher);
		locationView.addTextChangedListener(textwatcher);
		// Clicks are routed to onClick, which switches on the view id.
		commitButton.setOnClickListener(this);

		// 设置点击事件
		locationIcon.setOnClickListener(this);
		contactIcon.setOnClickListener(this);
		voiceIcon.setOnClickListener(this);
		locationView.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 is the contact picker and request 2 is ChoosePCPActivity, both started from
		// onClick.
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					if (data != null) {
						// ContentProvider展示数据类似一个单个数据库表
						// ContentResolver实例带的方法可实现找到指定的ContentProvider并获取到ContentProvider的数据
						Cursor contactCursor = managedQuery(data.getData(), null, null, null, null);
						// Moves to the picked contact's row before AppHelper.readContact reads it;
						// spaces are removed from the phone number before it is shown.
						contactCursor.moveToFirst();
						phoneEdit.setText(AppHelper.readContact(getActivityContext(), contactCursor).mobileNo.replace(" ", ""));
						nameEdit.setText(AppHelper.readContact(getActivityContext(), contactCursor).userName);
					}
				}
				break;
			case 2:
				// Unlike request 1, resultCode is not checked; any returned intent replaces all
				// three region objects and updates the text.
				if (data != null) {
					province = data.getParcelableExtra("province");
					city = data.getParcelableExtra("city");
					prefecture = data.getParcelableExtra("prefecture");
					showRegion();
				}
				break;
			default:
				break;
		}
	}

	@Override
	@SuppressLint("ShowToast")
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_contact:
				Intent contact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(contact, 1);
				break;
			case R.id.tv_location:
				Intent i = new Intent(this, ChoosePCPActivity.class);
				startActivityForResult(i, 2);
				break;
			case R.id.iv_location:// 精确定位
				startLocation();
				break;
			case R.id.bt_commit:// 提交操作
				// Recomputes the cached values so the Address uses the current field contents.
				validateForm();
				if (canCommit) {
					Address address = new Address();
					address.userName = userName;
					address.address = detailAddress;
					address.telephoneNo = phoneNumber;
					// Switch on gives "0" and off gives "1", the same encoding fillForm reads.
					address.isDefault = (defaultToggle.isChecked() ? 0 : 1) + "";
					address.sessionId = AppConfig.sessionId;
					if (currentAddress == null) {
						// In add mode a region that was never chosen or located is sent as empty
						// ids.
						address.prefectureId = prefecture==null?"":prefecture.id;
						address.cityId = city==null?"":city.id;
						address.provinceId = province==null?"":province.id;
						address.addressType = "" + addressType;
						addAddress(address);
					}
					else {
						// In edit mode a region that was not re-picked keeps the ids stored in
						// currentAddress.
						address.prefectureId = prefecture==null?currentAddress.prefectureId:prefecture.id;
						address.cityId = city==null?currentAddress.cityId:city.id;
						address.provinceId = province==null?currentAddress.provinceId:province.id;
						address.id = currentAddress.id;
						address.addressType = currentAddress.addressType;
						updateAddress(address);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any location in progress stops when the activity pauses and is not restarted on resume;
		// tapping the location icon starts it again.
		stopLocation();
	}
}
