/*
 * Settings screen that sends taps on its rows to About, the guide, news and the update check. It
 * offers logout only when a user is logged in. Logout asks for confirmation, then clears the
 * stored user and the in-memory session, sends an address-update broadcast, stops push and closes
 * the screen.
 */
package com.jaldavo.express.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.jaldavo.express.R;
import com.jaldavo.express.AppConfig;
import com.jaldavo.express.activity.GuideActivity;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.db.dao.UserDao;
import com.jaldavo.express.ui.AlertDialogBuilder;
import com.jaldavo.express.ui.StoView;
import com.jaldavo.express.util.AppHelper;
import com.jaldavo.express.util.UpdateManager;

import org.xutils.view.annotation.ViewInject;

/**
 * 设置
 *
 */
public class SettingActivity extends BaseActivity {

    @ViewInject(R.id.svAbout)
    private StoView aboutView;
    @ViewInject(R.id.svNewFun)
    private StoView newFunView;
    @ViewInject(R.id.svNews)
    private StoView newsView;
    @ViewInject(R.id.svUpdateVer)
    private StoView updateVerView;
    @ViewInject(R.id.svExit)
    private StoView exitView;
    @ViewInject(R.id.view_up)
    private View  upDivider;
    @ViewInject(R.id.view_down)
    private View  downDivider;


    /**
     * 检查更新
     */
    private void checkUpdate() {
        // The second argument, 1, is passed to UpdateManager as is.
        new UpdateManager(this, 1).checkUpdate();
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        setTitleText("设置");
        bindBackButton();
        // Visibility is decided once, in initData. The exit row and its two dividers are always
        // shown or hidden together.
        if(AppHelper.isLoggedIn()){
            exitView.setVisibility(View.VISIBLE);
            upDivider.setVisibility(View.VISIBLE);
            downDivider.setVisibility(View.VISIBLE);
        }else{
            exitView.setVisibility(View.GONE);
            upDivider.setVisibility(View.GONE);
            downDivider.setVisibility(View.GONE);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.act_setting;
    }

    @Override
    public void initView() {
        this.aboutView.setOnClickListener(this);
        this.newFunView.setOnClickListener(this);
        this.newsView.setOnClickListener(this);
        this.updateVerView.setOnClickListener(this);
        this.exitView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.svAbout:
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.svNewFun:
                Intent intent1 = new Intent(this, GuideActivity.class);
                intent1.putExtra("isEnterMain",false);
                startActivity(intent1);
                break;
            case R.id.svNews:
                Intent intent2 = new Intent(this, NewsInformActivity.class);
                startActivity(intent2);
                break;
            case R.id.svUpdateVer:
                checkUpdate();
                break;
            case R.id.svExit:
                AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(getActivityContext());
                // setCancelable(false) keeps the dialog from being dismissed by cancelling. The
                // negative button is given no listener, so only the positive button runs the
                // logout.
                dialogBuilder.build().setTitle("提示").setMessage("您确定要退出登录吗？").setCancelable(false).setPositiveButton("确定", new View.OnClickListener() {
                    public void onClick(View v) {
                        UserDao userDao = new UserDao(getActivityContext());
                        // Deletes every stored user and empties sessionId and mobileNo.
                        // UpdateMobiActivity does the same reset after a number change.
                        userDao.deleteAll();
                        AppConfig.sessionId = "";
                        AppConfig.mobileNo = "";
                        // This action is sent only after the session has been cleared, so any
                        // receiver that reads AppConfig sees the logged-out values.
                        sendBroadcast(new Intent("com.jaldavo.express.update.address"));
                        // Push stays stopped until a later successful registration in
                        // RegisterActivity resumes it.
                        JPushInterface.stopPush(getApplicationContext());
                        //关闭当前界面
                        SettingActivity.this.finish();
                    }
                }).setNegativeButton("取消", null).show();
                break;
        }
    }
}
