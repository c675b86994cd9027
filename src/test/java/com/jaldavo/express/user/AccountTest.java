package com.jaldavo.express.user;

import static com.jaldavo.express.user.UserSteps.click;
import static com.jaldavo.express.user.UserSteps.follow;
import static com.jaldavo.express.user.UserSteps.type;
import static com.jaldavo.express.user.UserSteps.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.TestSupport;
import com.jaldavo.express.activity.MainActivity;
import com.jaldavo.express.activity.user.LoginActivity;
import com.jaldavo.express.activity.user.SettingActivity;
import com.jaldavo.express.activity.user.UpdateMobiActivity;
import com.jaldavo.express.activity.user.UpdatePwdActivity;
import com.jaldavo.express.activity.user.UserActivity;
import com.jaldavo.express.db.dao.UserDao;

import cn.jpush.android.api.JPushInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** My account: the masked number, changing the mobile and the password, logging out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private String mobile;

    @Before
    public void setUp() {
        UserSteps.loggedOut();
        mobile = UserSteps.newMobile();
        TestSupport.server().addUser(mobile, "pass01");
        UserSteps.logIn(mobile, "pass01");
    }

    /** My account, opened from the profile tab's header. */
    private UserActivity myAccount() {
        ActivityController<MainActivity> main = UserSteps.profileTab();
        click(main.get(), R.id.rlSucess);
        return follow(main.get(), UserActivity.class);
    }

    private static String masked(String mobile) {
        return mobile.substring(0, 3) + "****" + mobile.substring(7);
    }

    private static void assertLoggedOutLocally(android.app.Activity screen) {
        assertNull(new UserDao(screen).getUser());
        assertEquals("", AppConfig.city);
        assertEquals("", AppConfig.address);
    }

    @Test
    public void changeMobileFromMyAccount() {
        UserActivity account = myAccount();
        assertEquals("已绑定手机号" + masked(mobile), ((TextView) account.findViewById(R.id.tv_phone)).getText().toString());
        click(account, R.id.tv_update_phone);
        UpdateMobiActivity change = follow(account, UpdateMobiActivity.class);
        assertEquals(masked(mobile), ((TextView) change.findViewById(R.id.tvOldPhone)).getText().toString());

        String taken = UserSteps.newMobile();
        TestSupport.server().addUser(taken, "pass01");
        type(change, R.id.et_new_phone, taken);
        type(change, R.id.etCode, "123456");
        click(change, R.id.btn_submit);
        waitToast("修改失败");

        String newMobile = UserSteps.newMobile();
        type(change, R.id.et_new_phone, newMobile);
        click(change, R.id.tv_gain_code);
        waitToast("获取验证码成功！");
        type(change, R.id.etCode, UserSteps.wrongCode(newMobile));
        click(change, R.id.btn_submit);
        waitToast("修改失败");
        assertFalse(change.isFinishing());

        type(change, R.id.etCode, TestSupport.server().lastCode(newMobile));
        click(change, R.id.btn_submit);
        waitToast("修改成功");
        assertTrue(change.isFinishing());
        assertTrue(account.isFinishing());
        assertLoggedOutLocally(change);
        LoginActivity login = follow(change, LoginActivity.class);
        type(login, R.id.et_login_name, newMobile);
        type(login, R.id.et_login_pwd, "pass01");
        click(login, R.id.btn_login);
        waitToast("登录成功");
    }

    @Test
    public void changePasswordFromMyAccount() {
        UserActivity account = myAccount();
        click(account, R.id.rl_update_pwd);
        UpdatePwdActivity change = follow(account, UpdatePwdActivity.class);
        type(change, R.id.etOldPwd, "wrong1");
        assertFalse(change.findViewById(R.id.btnSubmit).isClickable());
        type(change, R.id.etNewOwd, "pass02");
        click(change, R.id.btnSubmit);
        waitToast("修改密码失败");

        type(change, R.id.etOldPwd, "pass01");
        click(change, R.id.btnSubmit);
        waitToast("修改成功");
        assertTrue(change.isFinishing());
        assertTrue(account.isFinishing());
        assertLoggedOutLocally(change);
        follow(change, LoginActivity.class);
        UserSteps.logIn(mobile, "pass02");
    }

    @Test
    public void logOutFromMyAccountThenLogInAgain() {
        UserActivity account = myAccount();
        click(account, R.id.btn_exit);
        assertTrue(account.isFinishing());
        assertLoggedOutLocally(account);
        assertTrue(JPushInterface.isPushStopped(account));

        UserSteps.logIn(mobile, "pass01");
        assertFalse(JPushInterface.isPushStopped(account));
    }

    @Test
    public void logOutFromSettingsAfterConfirming() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.svExit).getVisibility());
        click(settings, R.id.svExit);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("您确定要退出登录吗？", ((TextView) confirm.findViewById(R.id.txt_msg)).getText().toString());
        confirm.findViewById(R.id.btn_neg).performClick();
        assertFalse(settings.isFinishing());
        assertEquals(mobile, AppConfig.address);

        click(settings, R.id.svExit);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        assertTrue(settings.isFinishing());
        assertLoggedOutLocally(settings);

        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.svExit).getVisibility());
    }
}
