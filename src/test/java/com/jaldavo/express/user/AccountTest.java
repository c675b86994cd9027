/*
 * Covers the account screen reached from the profile tab: the masked number, changing the mobile
 * and the password, and logging out from the account screen and from settings. Each test begins
 * from setUp, which puts a fresh user on the test server and logs in, so every test runs logged in
 * with its own number and "pass01". assertLoggedOutLocally checks the three places the app keeps a
 * login: the local UserDao row and AppConfig's session and mobile. A change of mobile or password
 * ends in a local logout, after which the test logs in again with the new details.
 */
package com.jaldavo.express.user;

import static com.jaldavo.express.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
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
import org.robolectric.shadows.ShadowDialog;

/** My account: the masked number, changing the mobile and the password, logging out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The current test's number, set fresh in setUp so tests do not share a server user.
     */
    private String mobile;

    @Before
    public void setUp() {
        mobile = newMobile();
        server().addUser(mobile, "pass01");
        logIn(mobile, "pass01");
    }

    /** My account, opened from the profile tab's header. */
    private UserActivity myAccount() {
        // The profile tab's header opens the account screen; openNext checks the started intent is
        // for UserActivity.
        MainActivity main = mainTab(R.id.scv_my).get();
        click(main, R.id.rlSucess);
        return openNext(main, UserActivity.class);
    }

    private static String masked(String mobile) {
        // Keeps the first three and everything from index 7, e.g. "12345678901" becomes
        // "123****8901"; the number needs at least seven characters.
        return mobile.substring(0, 3) + "****" + mobile.substring(7);
    }

    private static void assertLoggedOutLocally(android.app.Activity screen) {
        assertNull(new UserDao(screen).getUser());
        // A logout leaves empty strings, not null, in AppConfig.
        assertEquals("", AppConfig.sessionId);
        assertEquals("", AppConfig.mobileNo);
    }

    @Test
    public void changeMobileFromMyAccount() {
        UserActivity account = myAccount();
        assertEquals("已绑定手机号" + masked(mobile), text(account, R.id.tv_phone));
        click(account, R.id.tv_update_phone);
        UpdateMobiActivity change = openNext(account, UpdateMobiActivity.class);
        assertEquals(masked(mobile), text(change, R.id.tvOldPhone));

        // A number that already has a user is refused, even before any code has been requested.
        String taken = newMobile();
        server().addUser(taken, "pass01");
        type(change, R.id.et_new_phone, taken);
        type(change, R.id.etCode, "123456");
        click(change, R.id.btn_submit);
        waitToast("修改失败");

        String newMobile = newMobile();
        type(change, R.id.et_new_phone, newMobile);
        click(change, R.id.tv_gain_code);
        waitToast("获取验证码成功！");
        // wrongCode gives a code that differs from the one the server sent, so the change fails
        // and the screen stays open.
        type(change, R.id.etCode, wrongCode(newMobile));
        click(change, R.id.btn_submit);
        waitToast("修改失败");
        assertFalse(change.isFinishing());

        type(change, R.id.etCode, server().lastCode(newMobile));
        click(change, R.id.btn_submit);
        waitToast("修改成功");
        // Success closes both the change screen and the account screen under it and logs the user
        // out locally; the new number then logs in with the unchanged password.
        assertTrue(change.isFinishing());
        assertTrue(account.isFinishing());
        assertLoggedOutLocally(change);
        logIn(openNext(change, LoginActivity.class), newMobile, "pass01");
        waitToast("登录成功");
    }

    @Test
    public void changePasswordFromMyAccount() {
        UserActivity account = myAccount();
        click(account, R.id.rl_update_pwd);
        UpdatePwdActivity change = openNext(account, UpdatePwdActivity.class);
        type(change, R.id.etOldPwd, "wrong1");
        // With only the old password typed, the submit button is not clickable yet.
        assertFalse(change.findViewById(R.id.btnSubmit).isClickable());
        type(change, R.id.etNewOwd, "pass02");
        click(change, R.id.btnSubmit);
        // A wrong old password is refused by the server.
        waitToast("修改密码失败");

        type(change, R.id.etOldPwd, "pass01");
        click(change, R.id.btnSubmit);
        waitToast("修改成功");
        assertTrue(change.isFinishing());
        assertTrue(account.isFinishing());
        assertLoggedOutLocally(change);
        openNext(change, LoginActivity.class);
        // The two-argument logIn succeeds only with the new password.
        logIn(mobile, "pass02");
    }

    @Test
    public void logOutFromMyAccountThenLogInAgain() {
        UserActivity account = myAccount();
        click(account, R.id.btn_exit);
        assertTrue(account.isFinishing());
        assertLoggedOutLocally(account);
        // Logging out stops push, and logging in again starts it.
        assertTrue(JPushInterface.isPushStopped(account));

        logIn(mobile, "pass01");
        assertFalse(JPushInterface.isPushStopped(account));
    }

    @Test
    public void logOutFromSettingsAfterConfirming() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.svExit).getVisibility());
        click(settings, R.id.svExit);
        assertEquals("您确定要退出登录吗？", dialogMessage());
        // The negative button cancels, so the screen stays and the user is still logged in.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_neg).performClick();
        assertFalse(settings.isFinishing());
        assertEquals(mobile, AppConfig.mobileNo);

        click(settings, R.id.svExit);
        confirm(null);
        assertTrue(settings.isFinishing());
        assertLoggedOutLocally(settings);

        // A new settings screen built after the logout hides the exit row.
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.svExit).getVisibility());
    }
}
