/*
 * Shows the account screen with the stored phone number partly masked, plus entries for changing
 * the phone number or password and for logging out. Logout deletes the stored user row, blanks the
 * session globals in AppConfig, sends a broadcast, stops JPush and finishes the screen. The
 * activity adds itself to AppManager on every resume, so UpdatePwdActivity can close it after a
 * password change.
 */
package com.jaldavo.express.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.AppManager;
import com.jaldavo.express.R;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.bean.User;
import com.jaldavo.express.db.dao.UserDao;

import org.xutils.view.annotation.ViewInject;

/**
 * 我的账户
 */
public class UserActivity extends BaseActivity {

    @ViewInject(R.id.tv_phone)
    private TextView phoneText;

    @ViewInject(R.id.tv_update_phone)
    private TextView updatePhoneText;

    @ViewInject(R.id.rl_update_pwd)
    private RelativeLayout updatePwdLayout;

    @ViewInject(R.id.btn_exit)
    private Button exitButton;

    @Override
    public void initData(Bundle bundle) {

        bindBackButton();
        setTitleText("我的账户");
        UserDao userDao = new UserDao(getActivityContext());
        User user = userDao.getUser();

        if (user != null) {
            // Expects a mobile number of at least 11 characters: "13812345678" becomes
            // "138****5678", showing the first three and the last four digits.
            String prefix = user.mobileNo.substring(0, 3);
            String suffix = user.mobileNo.substring(7, 11);

            phoneText.setText("已绑定手机号" + prefix + "****" +suffix);
        }

    }

    @Override
    public int getLayoutId() {
        return R.layout.act_user;
    }

    /**
     * 初始化视图
     */
    @Override
    public void initView() {
        this.updatePhoneText.setOnClickListener(this);
        this.updatePwdLayout.setOnClickListener(this);
        this.exitButton.setOnClickListener(this);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registering on resume rather than create means it is re-added each time the screen
        // returns to the foreground.
        AppManager.getInstance().addActivity(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_update_phone:
                navigateTo(UpdateMobiActivity.class);
                break;
            case R.id.rl_update_pwd:
                navigateTo(UpdatePwdActivity.class);
                break;
            case R.id.btn_exit:
                new UserDao(getActivityContext()).deleteAll();
                AppConfig.sessionId = "";
                AppConfig.mobileNo = "";
                // Any receiver registered for this action can react to the logout.
                sendBroadcast(new Intent("com.jaldavo.express.update.address"));
                JPushInterface.stopPush(getApplicationContext());
                finish();
                break;

        }
    }

    /**
     * Starts the given activity class with no extras.
     */
    private void navigateTo(Class clazz) {
        Intent intent = new Intent(this, clazz);
        startActivity(intent);
    }
}
