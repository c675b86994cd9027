/*
 * Fetches branches around a point from the branch service and draws them as markers, searching
 * around every good location fix and around any point the user taps on the map. initData sets up
 * the map and the orientation sensor, and turning on the location layer leads to activate, whose
 * client feeds onLocationChanged. That method moves the location marker, stores the fix in
 * AppConfig and calls searchNearbyBranches, whose result goes to addBranchMarkers. Each branch
 * marker carries its Branch as object, which onMarkerClick uses to fill the panel and to measure
 * the distance from currentLatLng; the panel's phone number and look row then act on
 * selectedBranch.
 */
package com.jaldavo.express.activity.branch;

import android.Manifest;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.bean.Branch;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.callback.DataCallback;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.util.AppUtils;

import java.text.DecimalFormat;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

/**
 * Map of branches near the device location, or near a point tapped on the map. Tapping a branch
 * marker fills the branch panel with its name, phone, address and distance.
 */
public class NearbyBranchActivity extends BaseActivity implements SensorEventListener, AMapLocationListener,
        AMap.OnMapClickListener, AMap.OnMarkerClickListener, LocationSource {
    private AMapLocationClient locationClient;
    /**
     * Non-null only between activate and deactivate; fixes that arrive while it is null are
     * ignored.
     */
    private OnLocationChangedListener locationListener;
    private Marker locationMarker;
    private SensorManager sensorManager;
    private Sensor orientationSensor;
    /**
     * Time of the last applied heading change; readings within sensorInterval (100 ms) of it are
     * skipped.
     */
    private long lastSensorTime = 0;
    private final int sensorInterval = 100;
    private float lastHeading;
    /**
     * Latest good fix; onMarkerClick measures the distance from it.
     */
    private LatLng currentLatLng;
    private Marker selectedMarker;
    /**
     * Branch shown in the panel, set by onMarkerClick and used by the look row to open its
     * details.
     */
    private Branch selectedBranch;
    @ViewInject(R.id.map)
    private MapView mapView;
    @ViewInject(R.id.ll_branch)
    private LinearLayout branchLayout;
    @ViewInject(R.id.ll_look)
    private LinearLayout lookLayout;
    @ViewInject(R.id.tv_branchName)
    private TextView branchNameText;
    @ViewInject(R.id.tv_branchNum)
    private TextView branchNumText;
    @ViewInject(R.id.tv_branchAddress)
    private TextView branchAddressText;
    @ViewInject(R.id.tv_distance)
    private TextView distanceText;
    private AMap aMap;
    private UiSettings uiSettings;

    /**
     * The coordinates go to getBranchList as strings built by concatenation, e.g. longitude 116.3
     * becomes "116.3", with longitude first. A null result is ignored, and markers are added only
     * when rc is 0 and data is non-null.
     */
    private void searchNearbyBranches(final Double longitude, final Double latitude) {
        new NetworkTask<Void, Void, ResultBean<List<Branch>>>(this) {
            @Override
            protected ResultBean<List<Branch>> doInBackground(Void... arg0) {
                return ServiceProvider.getBranchService().getBranchList("" + longitude, "" + latitude);
            }

            @Override
            protected void onPostExecute(ResultBean<List<Branch>> result) {
                if (result == null) {
                    return;
                }
                if (result.rc == 0 && result.data != null) {
                    addBranchMarkers(result.data);
                }
            }
        }.executeIfOnline();
    }

    /**
     * Markers are added without removing earlier ones. A branch whose lat or lon string does not
     * parse throws NumberFormatException and stops the loop at that branch.
     */
    private void addBranchMarkers(List<Branch> branches) {
        for (Branch branch : branches) {
            LatLng latLng = new LatLng(Double.parseDouble(branch.lat), Double.parseDouble(branch.lon));
            final Marker marker = aMap.addMarker(new MarkerOptions().position(latLng)
                    .title(branch.pointName)
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.branch))
                    .draggable(true));
            // The Branch object on the marker is what onMarkerClick checks with instanceof to tell
            // branch markers from the location and tapped-point markers.
            marker.setObject(branch);
        }
    }

    /**
     * 初始化AMap对象
     */
    private void initMap() {
        aMap.setOnMarkerClickListener(this);
        aMap.setOnMapClickListener(this);
        // 自定义系统定位蓝点
        locationMarker = aMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
                        .decodeResource(getResources(), R.mipmap.location_marker)))
                .anchor(0.5f, 0.5f));
        // A null object keeps onMarkerClick from treating the location marker as a branch.
        locationMarker.setObject(null);
        aMap.setLocationSource(this);// 设置定位监听
        // Enabling the location layer has the map call activate on this LocationSource; the camera
        // then starts at zoom level 12.
        aMap.setMyLocationEnabled(true);
        aMap.moveCamera(CameraUpdateFactory.zoomTo(12));
    }

    /**
     * 设置一些amap的属性
     */
    private void enableMyLocation() {
        uiSettings.setMyLocationButtonEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        registerSensor();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Stops and destroys the location client so no fixes or searches happen while paused.
        deactivate();
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void deactivate() {
        // The listener is cleared before the client stops, so a late fix is dropped; nulling the
        // client makes the next activate build a new one.
        locationListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }


    @Override
    public void initData(Bundle savedInstanceState) {
        setTitleText("附近网点");
        bindBackButton();
        setRightIcon(R.mipmap.search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NearbyBranchActivity.this, SearchBranchActivity.class);
                startActivity(intent);
            }
        });
        //初始化地图控制器对象
        if (aMap == null) {
            aMap = mapView.getMap();
            initMap();
            uiSettings = aMap.getUiSettings();
            enableMyLocation();
        }
        // registerSensor in onResume relies on sensorManager and orientationSensor, which are set
        // here.
        mapView.onCreate(savedInstanceState);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        orientationSensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    /**
     * 定位成功后回调函数
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (locationListener != null && amapLocation != null && amapLocation.getErrorCode() == 0) {
            locationListener.onLocationChanged(amapLocation);
            Double geoLat = amapLocation.getLatitude();
            Double geoLng = amapLocation.getLongitude();
            // Stores the fix in AppConfig's static fields, where other code can read the latest
            // position.
            AppConfig.latitude = geoLat;
            AppConfig.longitude = geoLng;
            currentLatLng = new LatLng(geoLat, geoLng);
            locationMarker.setPosition(currentLatLng);
            // Every good fix starts a new branch search, not just the first one; a failed fix (a
            // non-zero error code) carries no position and is dropped above.
            searchNearbyBranches(geoLng, geoLat);
        }
    }

    public AMapLocationClientOption locationOption = null;

    /**
     * 激活定位
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        locationListener = listener;
        // Only one client is created; calling activate again just replaces the listener.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(this);
            locationOption = new AMapLocationClientOption();
            // 设置定位监听
            locationClient.setLocationListener(this);
            // 设置为高精度定位模式
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 设置定位参数
            locationClient.setLocationOption(locationOption);
            locationClient.startLocation();
        }
    }


    public void registerSensor() {
        sensorManager.registerListener(this, orientationSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Same heading filter as the navigation screen: skip readings within 100 ms of the last
        // applied change, then wrap azimuth plus screen rotation into -180..180.
        if ((System.currentTimeMillis() - lastSensorTime) >= sensorInterval) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ORIENTATION:
                    float direction = event.values[0];
                    System.out.println(direction);
                    direction = (direction + AppUtils
                            .getScreenRotation(this)) % 360;
                    if (direction > 180)
                        direction = direction - 360;
                    else if (direction < -180)
                        direction = direction + 360;
                    // Changes under 3 degrees are dropped without updating lastSensorTime. For
                    // example, a heading of 10 followed by 12 leaves the marker unchanged.
                    if (!(Math.abs(lastHeading - direction) < 3f)) {
                        lastHeading = direction;
                        if (locationMarker != null) {
                            locationMarker.setRotateAngle(-lastHeading);
                            aMap.invalidate();
                        }
                        lastSensorTime = System.currentTimeMillis();
                    }
                    break;
            }

        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_look:
                // Nothing opens until a branch marker has been tapped. The branch id is passed as
                // the "branch" extra.
                if (selectedBranch != null) {
                    Intent intent = new Intent(getActivityContext(), BranchInfoActivity.class);
                    intent.putExtra("branch", selectedBranch.id);
                    startActivity(intent);
                }
                break;
            case R.id.tv_branchNum:
                checkAndRequestPermissions(new String[]{Manifest.permission.CALL_PHONE}, new DataCallback() {
                    @Override
                    public void onResult(List<String> data) {

                    }

                    @Override
                    public void onEmpty() {
                        // The number dialed is whatever the panel currently shows, which is the
                        // telephoneNo of the last tapped branch.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + branchNumText.getText()));
                        startActivity(intent);
                    }
                });

                break;
        }
    }

    @Override
    public void initView() {
        // Registers only the two views that onClick handles.
        branchNumText.setOnClickListener(this);
        lookLayout.setOnClickListener(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.act_nearby;
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Only branch markers fill the panel; the location and tapped-point markers skip this
        // block but still get the delayed hide below.
        if (marker.getObject() != null && marker.getObject() instanceof Branch) {
            marker.showInfoWindow();
            selectedBranch = (Branch) marker.getObject();
            branchLayout.setVisibility(View.VISIBLE);
            branchNameText.setText(selectedBranch.pointName);
            branchAddressText.setText(selectedBranch.pointAddress);
            branchNumText.setText(selectedBranch.telephoneNo);
            float distance = AMapUtils.calculateLineDistance(currentLatLng, new LatLng(Double.parseDouble(selectedBranch.lat), Double.parseDouble(selectedBranch.lon)));
            DecimalFormat decimalFormat = new DecimalFormat("##0.0");
            // calculateLineDistance returns meters, which are divided by 1000 and formatted to one
            // decimal place. For example, 1234 m gives 1.234, shown as 1.2.
            distanceText.setText("距离" + decimalFormat.format(distance / 1000) + "千米");
        }
        // Hides the info window 2000 ms after the tap, whichever marker it was.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                marker.hideInfoWindow();
            }
        }, 2000);
        // Returning false leaves the map's default marker-click handling in place.
        return false;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (aMap != null) {
            // Clearing removes every earlier marker, including the branch markers, before the new
            // search around the tapped point.
            aMap.clear();
        }
        branchLayout.setVisibility(View.GONE);
        // The pin is anchored at its bottom center, so its tip sits on the tapped point.
        selectedMarker = aMap.addMarker(new MarkerOptions()
                .anchor(0.5f, 1.0f)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.datouzhen))
                .position(latLng)
                .title("该处附近网点"));
        selectedMarker.showInfoWindow();
        branchLayout.setVisibility(View.GONE);
        // Searches around the tapped point; the next location fix still starts its own search
        // around the device.
        searchNearbyBranches(latLng.longitude, latLng.latitude);
    }
}
