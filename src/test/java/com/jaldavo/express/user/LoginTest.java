/*
 * Covers logging in by password and by SMS code, registering, a taken number, offline attempts and
 * resetting a forgotten password, each on its own fresh number from newMobile. Tests put users on
 * the test server with addUser, drive the screens with the TestSupport helpers and wait for each
 * toast before the next step, since the requests finish in the background. SMS codes are read back
 * with server().lastCode, and wrongCode gives one that will not match. After a success, the tests
 * check the local UserDao row and AppConfig so the login state the rest of the app reads is
 * covered too.
 */
package com.jaldavo.express.user;

import static com.jaldavo.express.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.activity.MainActivity;
import com.jaldavo.express.activity.user.FindPwdActivity;
import com.jaldavo.express.activity.user.LoginActivity;
import com.jaldavo.express.activity.user.RegisterActivity;
import com.jaldavo.express.db.dao.UserDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Logging in (by password, by SMS code), registering and resetting a forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logInWithPasswordFromProfileTab() {
        String mobile = newMobile();
        server().addUser(mobile, "pass01");
        ActivityController<MainActivity> main = mainTab(R.id.scv_my);
        click(main.get(), R.id.tvLogin);
        LoginActivity login = openNext(main.get(), LoginActivity.class);

        type(login, R.id.et_login_name, mobile);
        // With only the number typed, the login button is not clickable; a password makes it so.
        assertFalse(login.findViewById(R.id.btn_login).isClickable());
        type(login, R.id.et_login_pwd, "wrong1");
        click(login, R.id.btn_login);
        waitToast("账号或密码错误，请重新输入");
        // A wrong password keeps the login screen open for another try.
        assertFalse(login.isFinishing());

        type(login, R.id.et_login_pwd, "pass01");
        click(login, R.id.btn_login);
        waitToast("登录成功");
        assertTrue(login.isFinishing());
        assertEquals(mobile, AppConfig.mobileNo);
        assertEquals(mobile, new UserDao(login).getUser().mobileNo);
        // The session is kept on the device, the password is not.
        assertEquals("", new UserDao(login).getUser().passWord);

        // Pausing and resuming makes the profile tab show the logged-in state in place of its
        // login link.
        main.pause().resume();
        assertEquals(View.GONE, main.get().findViewById(R.id.tvLogin).getVisibility());
        assertEquals(mobile, text(main.get(), R.id.tvPhone));
    }

    @Test
    public void logInWithSmsCode() {
        String mobile = newMobile();
        server().addUser(mobile, "pass01");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView mode = login.findViewById(R.id.tv_right);
        // The label names the mode it switches to, so after the tap it reads as the password mode.
        assertEquals("验证码登录", mode.getText().toString());
        mode.performClick();
        assertEquals("普通登录", mode.getText().toString());
        assertEquals(View.GONE, login.findViewById(R.id.ll_pwd).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_code).getVisibility());

        click(login, R.id.tv_gain_code);
        // Asking for a code with no number typed gives a toast, not a request.
        waitToast("请输入新手机号");
        type(login, R.id.et_login_name, mobile);
        click(login, R.id.tv_gain_code);
        waitToast("获取验证码成功！");
        // Once a code is sent, the code button is disabled.
        assertFalse(login.findViewById(R.id.tv_gain_code).isEnabled());

        type(login, R.id.et_code, wrongCode(mobile));
        click(login, R.id.btn_login);
        waitToast("登录失败，请重新登录！");

        type(login, R.id.et_code, server().lastCode(mobile));
        click(login, R.id.btn_login);
        waitToast("登录成功");
        assertTrue(login.isFinishing());
        assertEquals(mobile, new UserDao(login).getUser().mobileNo);
    }

    @Test
    public void registerFromLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_register);
        RegisterActivity register = openNext(login, RegisterActivity.class);

        click(register, R.id.tv_gain_code);
        waitToast("请输入手机号");
        String mobile = newMobile();
        // Ten digits, one short of the full number, are refused before any code is sent.
        type(register, R.id.et_register_name, mobile.substring(0, 10));
        click(register, R.id.tv_gain_code);
        waitToast("请输入正确的手机号码");
        type(register, R.id.et_register_name, mobile);
        click(register, R.id.tv_gain_code);
        waitToast("获取验证码成功！");

        type(register, R.id.et_pwd, "pass01");
        type(register, R.id.et_code, wrongCode(mobile));
        click(register, R.id.btn_submit);
        waitToast("注册失败");

        type(register, R.id.et_code, server().lastCode(mobile));
        click(register, R.id.btn_submit);
        waitToast("注册成功");
        assertTrue(register.isFinishing());
        // A successful registration closes the login screen under it too and leaves the new user
        // logged in with a session.
        assertTrue(login.isFinishing());
        assertEquals(mobile, new UserDao(register).getUser().mobileNo);
        assertFalse(AppConfig.sessionId.isEmpty());
    }

    @Test
    public void registerTakenNumberIsRefused() {
        String mobile = newMobile();
        server().addUser(mobile, "pass01");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.et_register_name, mobile);
        type(register, R.id.et_pwd, "pass02");
        // The number already has a user, so the refusal comes for the number whatever code is
        // typed.
        type(register, R.id.et_code, "123456");
        click(register, R.id.btn_submit);
        waitToast("此手机号已注册");
        assertFalse(register.isFinishing());
    }

    @Test
    public void offlineLogInAndRegisterSayTheNetworkIsDown() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ConnectivityManager network = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline; the login and register screens each show their
        // own message for it.
        shadowOf(network).setActiveNetworkInfo(null);
        type(login, R.id.et_login_name, newMobile());
        type(login, R.id.et_login_pwd, "pass01");
        click(login, R.id.btn_login);
        waitToast("网络不给力");

        click(login, R.id.tv_register);
        RegisterActivity register = openNext(login, RegisterActivity.class);
        type(register, R.id.et_register_name, newMobile());
        type(register, R.id.et_pwd, "pass01");
        type(register, R.id.et_code, "123456");
        click(register, R.id.btn_submit);
        waitToast("网络不可用，请检查网络设置");
        // Offline, the register screen stays open.
        assertFalse(register.isFinishing());
    }

    @Test
    public void resetForgottenPasswordThenLogIn() {
        String mobile = newMobile();
        server().addUser(mobile, "pass01");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tv_forget_pwd);
        FindPwdActivity find = openNext(login, FindPwdActivity.class);

        type(find, R.id.etPhone, mobile);
        click(find, R.id.tv_gain_code);
        waitToast("获取验证码成功！");
        type(find, R.id.et_pwd, "newpw2");
        type(find, R.id.et_code, wrongCode(mobile));
        click(find, R.id.btn_submit);
        waitToast("找回密码失败");

        type(find, R.id.et_code, server().lastCode(mobile));
        click(find, R.id.btn_submit);
        waitToast("密码重置成功");
        assertTrue(find.isFinishing());

        // The login screen that opened the reset is still open and takes the new password.
        logIn(login, mobile, "newpw2");
        waitToast("登录成功");
    }
}
