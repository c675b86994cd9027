/*
 * Base screen for the app's activities: onCreate drops the title bar, inflates the subclass
 * layout, injects annotated views with xUtils, registers the activity in ActivityStack and calls
 * initData before initView, while onDestroy unregisters it. Top-bar helpers look up views by fixed
 * resource ids. A permission helper requests only the permissions not yet granted, under request
 * code 1, and reports through a DataCallback: onEmpty when nothing is denied, or onResult with the
 * denied names.
 */
package com.jaldavo.express.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldavo.express.R;
import com.jaldavo.express.callback.DataCallback;
import com.jaldavo.express.util.ActivityStack;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {
    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void initData(Bundle savedInstanceState);

    /**
     * 左上角返回按钮
     **/
    private RelativeLayout backLayout;
    // 右上角图标布局
    private RelativeLayout rightLayout;
    // 顶部标题
    private TextView titleView;
    //权限回调
    private DataCallback permissionCallback;

    /**
     * Looks up rl_back on each call, so it must run after setContentView; a click simply finishes
     * this activity.
     */
    public void bindBackButton() {
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public TextView getRightTextView() {
        return (TextView) findViewById(R.id.tv_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
        x.view().inject(this);
        ActivityStack.add(this);
        // initData runs before initView, so it sees the injected views but nothing that initView
        // sets up.
        initData(savedInstanceState);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.remove(this);
    }


    public Context getActivityContext() {
        return this;
    }

    /**
     * 申请权限
     *
     * @param permissions 权限列表
     */
    public void checkAndRequestPermissions(String[] permissions, DataCallback callback) {
        // Checks and requests against the topmost tracked activity rather than necessarily this
        // one; with no tracked activity the method returns and the callback is never invoked.
        Activity activity = ActivityStack.getTopActivity();
        if (activity == null) return;
        permissionCallback = callback;
        List<String> deniedList = new ArrayList<>();
        for (String permission : permissions) {
            int result = ContextCompat.checkSelfPermission(activity, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(permission);
            }
        }
        // Example: CAMERA granted and READ_CONTACTS not gives a request for READ_CONTACTS alone;
        // if every permission is already granted no dialog is shown and onEmpty is called at once.
        if (!deniedList.isEmpty()) {
            ActivityCompat.requestPermissions(activity, deniedList.toArray(new String[deniedList.size()]), 1);
        } else {
            permissionCallback.onEmpty();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, triggers neither
                // callback method.
                if (grantResults.length > 0) {
                    List<String> deniedList = new ArrayList<>();
                    // permissions and grantResults are parallel arrays, so index i pairs each name
                    // with its outcome.
                    for (int i = 0; i < grantResults.length; i++) {
                        int result = grantResults[i];
                        String permission = permissions[i];
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            deniedList.add(permission);
                        }
                    }
                    if (deniedList.isEmpty()) {
                        permissionCallback.onEmpty();
                    } else {
                        permissionCallback.onResult(deniedList);
                    }
                }
                break;
        }
    }

    public void setTitleText(String title) {
        titleView = (TextView) findViewById(R.id.tv_title);
        if (title != null) {
            titleView.setText(title);
        }
    }

    /**
     * Does nothing until setRightIcon has looked up rightLayout.
     */
    public void setRightVisible(boolean visible) {
        if (rightLayout != null) {
            if (visible) {
                rightLayout.setVisibility(View.VISIBLE);
            } else {
                rightLayout.setVisibility(View.GONE);
            }
        }
    }

    public void setRightText(String str, View.OnClickListener onClickListener) {
        TextView tv = (TextView) findViewById(R.id.tv_right);
        tv.setVisibility(View.VISIBLE);
        // An empty or null string keeps the current text and a null listener keeps the current
        // one, but the view is made visible either way.
        if (!TextUtils.isEmpty(str)) {
            tv.setText(str);
        }
        if (onClickListener != null) {
            tv.setOnClickListener(onClickListener);
        }
    }

    public void setRightIcon(int resId, View.OnClickListener onClickListener) {
        rightLayout = (RelativeLayout) findViewById(R.id.rl_right);
        ImageView iv = (ImageView) findViewById(R.id.ivRight);
        rightLayout.setVisibility(View.VISIBLE);
        // The icon is set as the background, and the listener goes on the surrounding layout, so
        // the whole area responds to clicks.
        iv.setBackgroundResource(resId);
        if (onClickListener != null) {
            rightLayout.setOnClickListener(onClickListener);
        }
    }

}
