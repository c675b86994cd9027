/*
 * Collects a sender's name, phone, area, address, goods name and remark and hands an Order to
 * OrderStatusActivity. On start an AMap location client is started, and the first fix that names a
 * province or city fills the address and asks the server to resolve that area into province, city
 * and prefecture ids. The area can also be chosen by hand through ChoosePCPActivity, and name and
 * phone can be taken from a picked contact. A TextWatcher on every field, together with the
 * agreement checkbox, recomputes the cached field values and whether submission is allowed, and
 * the commit button reads those cached values. A popup opened from the title bar's right icon
 * leads to description screens.
 */
package com.jaldavo.express.activity.order;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.LocationSource;
import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.activity.address.ChoosePCPActivity;
import com.jaldavo.express.activity.tools.StoDescriptionActivity;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.bean.Address;
import com.jaldavo.express.bean.City;
import com.jaldavo.express.bean.Order;
import com.jaldavo.express.bean.Prefecture;
import com.jaldavo.express.bean.Province;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.network.NetworkChecker;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.callback.DataCallback;
import com.jaldavo.express.ui.StoCommonView;
import com.jaldavo.express.util.AppHelper;
import com.jaldavo.express.util.DialogUtil;
import com.jaldavo.express.util.ToastUtil;

import java.util.List;

import org.xutils.view.annotation.ViewInject;

public class OneKeyOrderActivity extends BaseActivity implements AMapLocationListener, LocationSource {
    private Province        province;
    private City            city;
    private Prefecture      prefecture;
    @ViewInject(R.id.et_name)
    private EditText        nameEdit;
    @ViewInject(R.id.et_phone)
    private EditText        phoneEdit;
    @ViewInject(R.id.et_address)
    private EditText        addressEdit;
    @ViewInject(R.id.et_des)
    private EditText        descEdit;
    @ViewInject(R.id.et_goodsName)
    private EditText        goodsNameEdit;
    @ViewInject(R.id.tv_location)
    private TextView        locationView;
    @ViewInject(R.id.iv_location)
    private ImageView       locationIcon;
    @ViewInject(R.id.iv_contact)
    private ImageView       contactIcon;
    @ViewInject(R.id.tv_sto_clause)
    private TextView        stoClauseView;
    @ViewInject(R.id.bt_commit)
    private Button          commitButton;
    @ViewInject(R.id.linearPhone)
    private LinearLayout    phoneLayout;
    @ViewInject(R.id.cb_is_agree)
    private CheckBox        agreeBox;

    private PopupWindow     popupWindow;
    private StoCommonView   flowView;
    private StoCommonView   contrabandView;
    private View            bottomView;

    /**
     * Set only by updateCommitState; the commit click does nothing while it is false.
     */
    private boolean         canSubmit = false;
    /**
     * Mirrors the agreement checkbox; it is one of the conditions updateCommitState checks.
     */
    private boolean         agreed = false;

    private Handler         handler = new Handler();
    private AMapLocation            lastLocation;
    private AMapLocationClient      locationClient;
    /**
     * Held for the LocationSource contract; activate stores it and deactivate clears it.
     */
    private OnLocationChangedListener activateCallback;
    /**
     * Trimmed snapshots taken by updateCommitState on each change; the commit click builds the
     * Order from these rather than reading the views again.
     */
    private String senderName, senderAddress, areaText, senderPhone, parcelName, remark;

    /**
     * Sends a space-separated "province city district" string and, on rc 0, replaces the area
     * fields with the names and ids from the reply.
     */
    private void loadAddress(final String latlng) {
        NetworkTask task = new NetworkTask(this) {
            protected ResultBean<Address> queryAddress(Void... params) {
                return ServiceProvider.getAddressService().getIdsByNames(latlng);
            }

            protected void showAddress(ResultBean<Address> bean) {
                // Fresh Province, City and Prefecture objects are built, so an area picked earlier
                // by hand is overwritten by the resolved one.
                if (bean != null && bean.rc == 0) {
                    province = new Province();
                    province.provinceName = bean.data.provinceName;
                    province.id = bean.data.provinceId;

                    city = new City();
                    city.cityName = bean.data.cityName;
                    city.id = bean.data.cityId;

                    prefecture = new Prefecture();
                    prefecture.prefectureName = bean.data.prefectureName;
                    prefecture.id = bean.data.prefectureId;

                    // Setting locationView's text fires the watcher, which re-checks whether the
                    // order can be submitted.
                    updateAreaText();
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return queryAddress((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                showAddress((ResultBean) result);
            }
        };
        // a Void[] is passed so the cast in doInBackground holds
        task.executeIfOnline(new Void[0]);
    }

    /**
     * The label and icon change only when all three names are non-empty; otherwise the previous
     * text stays.
     */
    private void updateAreaText() {
        if (!TextUtils.isEmpty(province.provinceName)
                && !TextUtils.isEmpty(city.cityName)
                && !TextUtils.isEmpty(prefecture.prefectureName)) {
            locationView.setText(province.provinceName + " " + city.cityName + " " + prefecture.prefectureName);
            locationIcon.setImageDrawable(getResources().getDrawable(R.mipmap.gps_location_y));
        }
    }

    /**
     * Snapshots every field first, so the cached strings are current even when the button stays
     * disabled.
     */
    private void updateCommitState() {
        senderName = nameEdit.getText().toString().trim();
        senderAddress = addressEdit.getText().toString().trim();
        areaText = locationView.getText().toString().trim();
        senderPhone = phoneEdit.getText().toString().trim();
        parcelName = goodsNameEdit.getText().toString().trim();
        remark = descEdit.getText().toString().trim();
        // Remark is optional; the other five fields must be non-empty after trimming, and the
        // agreement box must be checked.
        if (agreed && !TextUtils.isEmpty(senderName)
                && !TextUtils.isEmpty(senderAddress)
                && !TextUtils.isEmpty(areaText)
                && !TextUtils.isEmpty(senderPhone)
                && !TextUtils.isEmpty(parcelName)) {
            canSubmit = true;
            commitButton.setBackgroundResource(R.drawable.button_bg_yes);
        } else {
            commitButton.setBackgroundResource(R.drawable.button_bg_no);
            canSubmit = false;
        }
    }

    public AMapLocationClientOption locationOption = null;

    /**
     * Shared by all text fields and by locationView, so any edit or area change reruns
     * updateCommitState.
     */
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateCommitState();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void afterTextChanged(Editable s) { }
    };

    /**
     * Only builds the popup and wires its three views to onClick; the caller decides where to show
     * it.
     */
    @SuppressLint("InflateParams")
    private void showPopup() {
        View view = LayoutInflater.from(this).inflate(R.layout.tools_popup, null);
        flowView = (StoCommonView) view.findViewById(R.id.scv_flow);
        contrabandView = (StoCommonView) view.findViewById(R.id.scv_contraband);
        bottomView = view.findViewById(R.id.view_bottom);
        flowView.setOnClickListener(this);
        contrabandView.setOnClickListener(this);
        bottomView.setOnClickListener(this);

        // The popup fills the screen, and its bottom view dismisses it when tapped.
        popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    }

    private void dismissPopup() {
        if (popupWindow != null)
            popupWindow.dismiss();
    }

    /**
     * Starts a client unless one is running. No map hands a listener to activate here, so the
     * stored one may be null; the fixes come to onLocationChanged all the same.
     */
    private void requestLocation() {
        if (locationClient == null) {
            activate(activateCallback);
        }
    }

    private void stopLocation() {
        deactivate();
    }

    /**
     * Stops and destroys the client and clears the field, so a later requestLocation builds a new
     * client.
     */
    @Override
    public void deactivate() {// 停止定位
        activateCallback = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        setTitleText("一键下单");
        // The first tap builds the popup and shows it below the right icon's parent; later taps
        // toggle the same popup.
        setRightIcon(R.mipmap.tool_icon, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (popupWindow == null) {
                    showPopup();
                    popupWindow.showAsDropDown((View) getRightTextView().getParent(), 0, 0);
                } else if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else
                    popupWindow.showAsDropDown((View) getRightTextView().getParent(), 0, 0);
            }
        });
        bindBackButton();
        // Pre-fills the phone field from AppConfig; the watcher then recomputes the commit state.
        phoneEdit.setText(AppConfig.mobileNo);
        // Starts locating as soon as the screen is set up; onLocationChanged fills the area when a
        // usable fix arrives.
        requestLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null) {
            lastLocation = amapLocation;
            String addrStr = amapLocation.getProvince();
            if(TextUtils.isEmpty(addrStr))
                addrStr = amapLocation.getCity();
            // Location updates stop only once addrStr is non-empty. Otherwise later updates run
            // this handler again, and fill nothing.
            if(!TextUtils.isEmpty(addrStr))
                stopLocation();
            else
                return;
            String description = "";
            Bundle bundle = amapLocation.getExtras();
            if (bundle != null) {
                description = bundle.getString("desc", "");
            }
            // The three location strings are cut out of the "desc" extra so addressEdit keeps only
            // the remainder. With no extras or no "desc", the field is set to an empty string.
            addressEdit.setText(description.replace(addrStr, "").replace(amapLocation.getCity(), "").replace(amapLocation.getDistrict(), ""));
            // With province "P", city "C" and district "D" this sends "P C D"; with no province
            // the city is used twice, giving "C C D".
            loadAddress(addrStr + " " + amapLocation.getCity() + " " + amapLocation.getDistrict());
        }
    }

    /**
     * Builds and starts a high-accuracy client only when none exists; with a client already
     * running it only stores the listener.
     */
    @Override
    public void activate(OnLocationChangedListener listener) {// 定位
        activateCallback = listener;
        if (locationClient == null) {
            locationClient = new AMapLocationClient(this);
            locationOption = new AMapLocationClientOption();
            // 设置定位监听
            locationClient.setLocationListener(this);
            // 设置为高精度定位模式
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

            // 设置定位参数
            locationClient.setLocationOption(locationOption);

            // Updates are delivered to onLocationChanged because this activity was set as the
            // client's listener.
            locationClient.startLocation();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.act_one_key_order;
    }

    @Override
    public void initView() {
        nameEdit.addTextChangedListener(watcher);
        phoneEdit.addTextChangedListener(watcher);
        addressEdit.addTextChangedListener(watcher);
        // locationView is a TextView, not an EditText, but its text still fires the watcher when
        // the area is set.
        locationView.addTextChangedListener(watcher);
        descEdit.addTextChangedListener(watcher);
        goodsNameEdit.addTextChangedListener(watcher);
        commitButton.setOnClickListener(this);
        locationIcon.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        locationView.setOnClickListener(this);
        contactIcon.setOnClickListener(this);
        stoClauseView.setOnClickListener(this);
        // The checkbox is not a text field, so it updates agreed and recomputes the commit state
        // itself.
        agreeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                agreed = isChecked;
                updateCommitState();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // Result of the contact picker started with request code 1.
        case 1:
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri contactData = data.getData();
                // The cursor is moved to the first row and then read twice by readContact, once
                // for the number and once for the name.
                Cursor cursor = managedQuery(contactData, null, null, null,
                        null);
                cursor.moveToFirst();
                // Spaces are removed from the number, so "12 34" becomes "1234".
                phoneEdit.setText((AppHelper.readContact(
                        getActivityContext(), cursor)).mobileNo.replace(" ", ""));
                nameEdit.setText((AppHelper.readContact(
                        getActivityContext(), cursor)).userName);

            }
            break;

        // Result of ChoosePCPActivity; the three parcelables replace the current area and refresh
        // its label.
        case 2:
            if (data != null) {
                province = data.getParcelableExtra("province");
                city = data.getParcelableExtra("city");
                prefecture = data.getParcelableExtra("prefecture");
                updateAreaText();
            }
            break;

        default:
            break;
        }
    }

    /**
     * Back first closes an open tools popup and leaves the activity only when no popup is showing.
     */
    @Override
    public void onBackPressed() {
        if (popupWindow != null && popupWindow.isShowing()) {
            dismissPopup();
        } else
            super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.iv_contact:
                // The picker is opened from onEmpty; onResult, given a list of permission ids,
                // only shows a toast.
                checkAndRequestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, new DataCallback() {
                    @Override
                    public void onEmpty() {
                        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                                ContactsContract.Contacts.CONTENT_URI);
                        startActivityForResult(pickIntent, 1);
                    }

                    @Override
                    public void onResult(List<String> permissionIds) {
                        Toast.makeText(OneKeyOrderActivity.this, "没有获取读取联系人授权...", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case R.id.tv_location:
                Intent in = new Intent(this, ChoosePCPActivity.class);
                // Request code 2 matches the area case in onActivityResult.
                startActivityForResult(in, 2);
                break;
            case R.id.iv_location:
                requestLocation();
                break;
            case R.id.bt_commit:
                // With canSubmit false the click is ignored; without a network only a toast is
                // shown.
                if (canSubmit) {
                    if(NetworkChecker.isNetworkAvailable(this)) {
                        Intent intent2 = new Intent(this, OrderStatusActivity.class);
                        Order order = new Order();
                        order.sessionId = AppConfig.sessionId;
                        order.payment = "现付";
                        order.sendUserName = senderName;
                        order.sendProvinceName = province.provinceName;
                        // City and prefecture names are joined into one field, so "C" and "D"
                        // become "C,D".
                        order.sendCityName = city.cityName + "," + prefecture.prefectureName;
                        order.sendAddress = senderAddress;
                        order.sendTelephoneNo = senderPhone;
                        // Receiver details are sent as empty strings, and the weight is fixed at
                        // "1".
                        order.receiptAddress = "";
                        order.receiptTelephoneNo = "";
                        order.receiptUserName = "";
                        order.receiptProvinceName = "";
                        order.receiptCityName = "";
                        order.parcelName = parcelName;
                        order.remark = remark;
                        order.parcelWeight = "1";
                        // The slot string is split on commas, so a value "x,y" gives start time x
                        // and end time y.
                        String timeSlots = AppHelper.getAvailableTimeSlots();
                        order.appointmentStartTime = timeSlots.split(",")[0];
                        order.appointmentEndTime = timeSlots.split(",")[1];
                        order.orderChannel = 0;
                        intent2.putExtra("order", order);
                        // The flag tells OrderStatusActivity that the order came from this screen.
                        intent2.putExtra("isOneKeyOrder", true);
                        startActivity(intent2);
                    } else {
                        ToastUtil.showToast(this, "网络不给力，请检查你的网络");
                    }
                }
                break;
            case R.id.linearPhone:
                DialogUtil.showCallSheet(this, "555-0100");
                break;
            case R.id.tv_sto_clause:
                intent = new Intent(this, StoDescriptionActivity.class);
                intent.putExtra("DESCRIPTION", "申通快递运单契约条款");
                startActivity(intent);
                break;

            // Each popup entry opens StoDescriptionActivity with a different DESCRIPTION extra.
            case R.id.scv_flow:
                intent = new Intent(this, StoDescriptionActivity.class);
                intent.putExtra("DESCRIPTION", "寄件流程");
                startActivity(intent);
                break;

            case R.id.scv_contraband:
                intent = new Intent(this, StoDescriptionActivity.class);
                intent.putExtra("DESCRIPTION", "违禁品");
                startActivity(intent);
                break;

            // The bottom view of the popup closes it.
            case R.id.view_bottom:
                dismissPopup();
                break;
        }
    }

    /**
     * Location is stopped whenever the screen pauses and is not restarted on resume; tapping the
     * location icon starts it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopLocation();
    }
}
