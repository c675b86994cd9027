/*
 * Shows a route on the map from the device's first good location fix to a destination taken from
 * the launching intent's "lat" and "lon" extras. initData builds the map, the route search and the
 * orientation sensor. Turning on the map's location layer hands it this activity as
 * LocationSource, and activate then starts a high-accuracy location client whose fixes arrive in
 * onLocationChanged. The first fix sets startPoint and calls planRoute, which sends a bus, drive
 * or walk query chosen by travelMode; the matching onXxxRouteSearched callback draws the first
 * returned path. A popup opened from the title bar's right text switches travelMode and replans,
 * and compass readings rotate the location marker.
 */
package com.jaldavo.express.activity.branch;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.overlay.BusRouteOverlay;
import com.amap.api.maps2d.overlay.DrivingRouteOverlay;
import com.amap.api.maps2d.overlay.WalkRouteOverlay;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.jaldavo.express.R;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.util.AppUtils;
import com.jaldavo.express.util.ToastUtil;

import org.xutils.view.annotation.ViewInject;

public class NavigateActivity extends BaseActivity implements SensorEventListener,
        AMapLocationListener, AMap.OnMarkerClickListener,
        LocationSource, RouteSearch.OnRouteSearchListener {
    private PopupWindow popupWindow;
    /**
     * Set by activate and cleared by deactivate; while it is null, onLocationChanged ignores every
     * fix.
     */
    private OnLocationChangedListener locationListener;
    @ViewInject(R.id.map)
    private MapView mapView;
    private AMap aMap;
    private UiSettings uiSettings;
    private AMapLocationClient locationClient;
    /**
     * Custom marker drawn at the device position by onLocationChanged and turned by
     * onSensorChanged to follow the heading.
     */
    private Marker locationMarker;

    private SensorManager sensorManager;
    private Sensor orientationSensor;
    /**
     * Time of the last heading change that was applied; onSensorChanged ignores readings that
     * arrive less than sensorInterval (100 ms) after it.
     */
    private long lastSensorTime = 0;
    private final int sensorInterval = 100;
    /**
     * Last applied heading in degrees, kept within -180 to 180 by onSensorChanged.
     */
    private float lastHeading;
    /**
     * startPoint stays null until the first good fix; endPoint is set once in initData from the
     * intent extras.
     */
    private LatLonPoint startPoint, endPoint; //*< 起点，终点坐标
    /**
     * Strategy and mode values are passed unchanged into the bus, drive and walk queries built by
     * planRoute.
     */
    private int busStrategy = 0;
    private int driveStrategy = 0;
    private int walkMode = 0;
    private RouteSearch routeSearch;
    private BusRouteResult busRouteResult;// 公交模式查询结果
    private DriveRouteResult driveRouteResult;// 驾车模式查询结果
    private WalkRouteResult walkRouteResult;// 步行模式查询结果
    /**
     * Starts at 2, so the first search is a driving route unless the user picks another mode
     * before the first fix arrives.
     */
    private int travelMode = 2; //*< 出行模式,当前搜索的路线，1为公交,2为驾车，3为步行

    @SuppressLint("InflateParams")
    private void initPopupWindow() {
        View view = LayoutInflater.from(this).inflate(R.layout.navigate_choose_pop, null);
        TextView runTv = (TextView) view.findViewById(R.id.tv_run);
        TextView carTv = (TextView) view.findViewById(R.id.tv_car);
        TextView busTv = (TextView) view.findViewById(R.id.tv_bus);
        runTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (travelMode != 3) {
                    travelMode = 3;
                    // Choosing walking also sets the walk mode passed to WalkRouteQuery.
                    walkMode = 1;
                    popupWindow.dismiss();
                    if (startPoint != null) {
                        planRoute(startPoint, endPoint);
                    }
                }
            }
        });
        carTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (travelMode != 2) {
                    travelMode = 2;
                    popupWindow.dismiss();
                    if (startPoint != null) {
                        planRoute(startPoint, endPoint);
                    }
                }
            }
        });
        busTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (travelMode != 1) {
                    travelMode = 1;
                    // Choosing bus resets the bus strategy to 0 on each switch to bus.
                    busStrategy = 0;
                    popupWindow.dismiss();
                    if (startPoint != null) {
                        planRoute(startPoint, endPoint);
                    }
                }
            }
        });
        // Created after the listeners are attached; the listeners read the popupWindow field only
        // when clicked, so it is set by then.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * 销毁pop
     */
    private void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * 初始化AMap对象
     */
    private void initMap() {
        aMap.setOnMarkerClickListener(this);
        // 自定义系统定位蓝点
        locationMarker = aMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
                        .decodeResource(getResources(), R.mipmap.location_marker)))
                .anchor(0.5f, 0.5f));
        // A null object lets onMarkerClick tell this marker apart from markers that carry data.
        locationMarker.setObject(null);
        aMap.setLocationSource(this);// 设置定位监听
        // Enabling the location layer has the map call activate on this LocationSource, which
        // starts the location client.
        aMap.setMyLocationEnabled(true);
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
        // registerSensor relies on sensorManager and orientationSensor, which initData sets.
        registerSensor();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Stopping location here means no fixes arrive while paused; unregistering the sensor
        // stops heading updates.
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
        // The listener is cleared first so a fix delivered during shutdown is dropped, and the
        // client is nulled so the next activate creates a fresh one.
        locationListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        setTitleText("路径导航");
        bindBackButton();
        setRightText("交通工具", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is created on the first click and shown right away; later clicks
                // toggle it.
                if (popupWindow == null) {
                    initPopupWindow();
                    popupWindow.showAsDropDown(getRightTextView());
                } else {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    } else {
                        popupWindow.showAsDropDown(getRightTextView());
                    }
                }
            }
        });
        String lat = getIntent().getStringExtra("lat");
        String lon = getIntent().getStringExtra("lon");
        // Double.parseDouble throws NullPointerException if an extra is missing and
        // NumberFormatException if it is not a number.
        endPoint = new LatLonPoint(Double.parseDouble(lat), Double.parseDouble(lon));
        //初始化地图控制器对象
        if (aMap == null) {
            aMap = mapView.getMap();
            initMap();
            uiSettings = aMap.getUiSettings();
            enableMyLocation();
        }
        routeSearch = new RouteSearch(this);
        // The listener is set here, before any fix can call planRoute, so every search result
        // comes back to this activity.
        routeSearch.setRouteSearchListener(this);
        mapView.onCreate(savedInstanceState);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // TYPE_ORIENTATION readings give the azimuth in degrees in values[0], which
        // onSensorChanged uses.
        orientationSensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    /**
     * 定位成功后回调函数
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Fixes are dropped while deactivated, because locationListener is null then, and so are
        // failed fixes (a non-zero error code), which carry no position.
        if (locationListener != null && amapLocation != null && amapLocation.getErrorCode() == 0) {
            locationListener.onLocationChanged(amapLocation);
            Double geoLat = amapLocation.getLatitude();
            Double geoLng = amapLocation.getLongitude();
            locationMarker.setPosition(new LatLng(geoLat, geoLng));
            // Only the first good fix sets the start point and starts a search. Later fixes just
            // move the marker, so the route keeps its original start.
            if (firstLocation) {
                startPoint = new LatLonPoint(geoLat, geoLng);
                planRoute(startPoint, endPoint);
                firstLocation = false;
            }
        }

    }

    /**
     * Set to false by the first good fix and never reset, so a new location client created after
     * pause and resume does not replan.
     */
    private boolean firstLocation = true;

    public AMapLocationClientOption locationOption = null;

    /**
     * 激活定位
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        locationListener = listener;
        // A client is created only when none exists; a repeated activate just replaces the
        // listener.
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

    /**
     * 路线搜索
     *
     * @param start 开始点坐标
     * @param end   目标地坐标
     */
    public void planRoute(LatLonPoint start, LatLonPoint end) {
        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(start, end);
        // Any travelMode other than 1, 2 or 3 sends no query. Each query is asynchronous, and its
        // result comes back through the matching onXxxRouteSearched callback.
        if (travelMode == 1) {
            RouteSearch.BusRouteQuery query = new RouteSearch.BusRouteQuery(fromAndTo, busStrategy,
                    "北京", 0);// 公交路径规划
            routeSearch.calculateBusRouteAsyn(query);// 异步查询公交路线规划
        } else if (travelMode == 2) {
            // fromAndTo包含路径规划的起点和终点，driveStrategy表示驾车模式
            RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, driveStrategy,
                    null, null, "");
            routeSearch.calculateDriveRouteAsyn(query);// 异步查询驾车路线规划
        } else if (travelMode == 3) {
            // fromAndTo包含路径规划的起点和终点
            RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, walkMode);
            routeSearch.calculateWalkRouteAsyn(query);// 异步查询步行路线规划
        }

    }

    @Override
    public void onBusRouteSearched(BusRouteResult result, int rCode) {
        // A non-zero rCode shows the failure toast; a success with no paths shows the no-result
        // toast. The other two callbacks follow the same pattern.
        if (rCode == 0) {
            if (result != null && result.getPaths() != null
                    && result.getPaths().size() > 0) {
                busRouteResult = result;
                // Only the first returned path is drawn; others are ignored.
                BusPath busPath = busRouteResult.getPaths().get(0);

                // Clearing the map removes everything drawn before, including an earlier route of
                // any mode, so only one route is shown at a time.
                aMap.clear();
                BusRouteOverlay busRouteOverlay = new BusRouteOverlay(
                        this, aMap, busPath, busRouteResult.getStartPos(),
                        busRouteResult.getTargetPos());
                busRouteOverlay.removeFromMap();
                busRouteOverlay.addToMap();
                // Moves the camera so the whole route fits on screen.
                busRouteOverlay.zoomToSpan();
            } else {
                ToastUtil.showToast(getActivityContext(), "没有结果！");
            }
        } else {
            ToastUtil.showToast(getActivityContext(), "查询失败！");
        }

    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
        if (rCode == 0) {
            if (result != null && result.getPaths() != null
                    && result.getPaths().size() > 0) {
                driveRouteResult = result;
                DrivePath drivePath = driveRouteResult.getPaths().get(0);
                aMap.clear();
                DrivingRouteOverlay driveRouteOverlay = new DrivingRouteOverlay(
                        this, aMap, drivePath, driveRouteResult.getStartPos(),
                        driveRouteResult.getTargetPos());
                driveRouteOverlay.removeFromMap();
                driveRouteOverlay.addToMap();
                driveRouteOverlay.zoomToSpan();
            } else {
                ToastUtil.showToast(getActivityContext(), "没有结果！");
            }
        } else {
            ToastUtil.showToast(getActivityContext(), "查询失败！");
        }
    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int rCode) {
        if (rCode == 0) {
            if (result != null && result.getPaths() != null
                    && result.getPaths().size() > 0) {
                walkRouteResult = result;
                WalkPath walkPath = walkRouteResult.getPaths().get(0);
                aMap.clear();
                WalkRouteOverlay walkRouteOverlay = new WalkRouteOverlay(
                        this, aMap, walkPath, walkRouteResult.getStartPos(),
                        walkRouteResult.getTargetPos());
                walkRouteOverlay.removeFromMap();
                walkRouteOverlay.addToMap();
                walkRouteOverlay.zoomToSpan();
            } else {
                ToastUtil.showToast(getActivityContext(), "没有结果！");
            }
        } else {
            ToastUtil.showToast(getActivityContext(), "查询失败！");
        }
    }

    /**
     * planRoute never asks for ride routes, so this callback has nothing to handle.
     */
    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {}

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.getObject() != null) {}
        // Returning false leaves the map's default marker-click handling in place.
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.act_navigate;
    }

    @Override
    public void initView() {}

    public void registerSensor() {
        sensorManager.registerListener(this, orientationSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {

    }

    @Override
    public void onBackPressed() {
        // Back closes an open popup first and leaves the screen only when no popup is showing.
        if (popupWindow != null && popupWindow.isShowing()) {
            dismissPopup();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings that arrive within 100 ms of the last applied change are skipped entirely.
        if ((System.currentTimeMillis() - lastSensorTime) >= sensorInterval) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ORIENTATION:
                    float direction = event.values[0];
                    System.out.println(direction);
                    // The azimuth is shifted by the screen rotation and wrapped to -180..180. For
                    // example, 350 with a rotation of 0 gives 350 % 360 = 350, which is above 180,
                    // so it becomes -10.
                    direction = (direction + AppUtils
                            .getScreenRotation(this)) % 360;
                    if (direction > 180)
                        direction = direction - 360;
                    else if (direction < -180)
                        direction = direction + 360;
                    // Changes smaller than 3 degrees are ignored. Because lastSensorTime is
                    // updated only when a change is applied, small jitter never restarts the 100
                    // ms window. For example, lastHeading -10 and direction -8 differ by 2, so
                    // nothing happens.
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
}
