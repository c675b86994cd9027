/*
 * Signs a user in either by mobile number plus password or by mobile number plus an SMS code,
 * switched from the title bar's right text. One TextWatcher, shared by all three inputs, copies
 * the trimmed text into mobileNo, password and smsCode. It also enables the login button only when
 * the fields needed by the current mode are filled, and onClick then reads those fields. Both
 * login paths run a NetworkTask and, when the result has rc 0 and a non-empty sessionId, meet in
 * onLoginSuccess, which publishes the session, sets the push alias, saves the user, broadcasts
 * refresh intents and finishes. Requesting a code also starts a one-second Timer whose ticks pass
 * through a Handler to show the resend countdown.
 */
package com.jaldavo.express.activity.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.AppManager;
import com.jaldavo.express.R;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.bean.User;
import com.jaldavo.express.db.dao.UserDao;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.ui.LoadingDialog;
import com.jaldavo.express.util.Md5Util;
import com.jaldavo.express.util.ToastUtil;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.xutils.view.annotation.ViewInject;

public class LoginActivity extends BaseActivity {
    private LoadingDialog loadingDialog;

    @ViewInject(R.id.btn_login)
    private Button loginButton;

    @ViewInject(R.id.et_login_name)
    private EditText loginNameInput;

    @ViewInject(R.id.et_login_pwd)
    private EditText passwordInput;

    @ViewInject(R.id.et_code)
    private EditText codeInput;

    @ViewInject(R.id.tv_register)
    private TextView registerText;

    @ViewInject(R.id.tv_forget_pwd)
    private TextView forgetPwdText;

    @ViewInject(R.id.tv_gain_code)
    private TextView getCodeText;    //获取短信验证码

    @ViewInject(R.id.ll_pwd)
    private LinearLayout passwordLayout;      //输入密码布局

    @ViewInject(R.id.ll_code)
    private LinearLayout codeLayout;          //输入验证码布局

    /**
     * True means the password layout is shown and the button needs a mobile number and a password;
     * false means the code layout is shown and the button needs a mobile number and a code.
     */
    private boolean passwordLoginMode = true;


    /**
     * These are refreshed only by inputWatcher on each text change, so they hold the latest
     * trimmed input that onClick reads; they stay null until the user types in one of the three
     * fields.
     */
    private String mobileNo;
    private String password;
    private String smsCode;
    private UserDao userStore;
    /**
     * Remaining seconds shown on the resend text; CountdownTask lowers it on the Timer thread, and
     * it is reset to 60 each time a code is requested.
     */
    private int countdownSeconds = 60;
    private Timer countdownTimer;
    private CountdownTask countdownTask;

    @Override
    public void initData(Bundle savedInstanceState) {
        AppManager.getInstance().addActivity(this);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setTitle("正在登录");
        userStore = new UserDao(this);

        setTitleText("登录");
        bindBackButton();
        // Each tap flips the mode and swaps which input layout is visible; the label names the
        // mode that the next tap switches to.
        setRightText("验证码登录", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordLoginMode = !passwordLoginMode;
                getRightTextView().setText(passwordLoginMode ? "验证码登录" : "普通登录");
                passwordLayout.setVisibility(passwordLoginMode ? View.VISIBLE : View.GONE);
                codeLayout.setVisibility(!passwordLoginMode ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * The login button only gets its click listener on the first text change, so tapping it before
     * any input does nothing.
     */
    TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            loginButton.setOnClickListener(LoginActivity.this);
            mobileNo = loginNameInput.getText().toString().trim();
            password = passwordInput.getText().toString().trim();
            smsCode = codeInput.getText().toString().trim();
            // Example: in password mode, a filled name field with an empty password disables the
            // button and shows button_bg_no, even if a code was typed in the hidden code field.
            if (passwordLoginMode) {
                if (TextUtils.isEmpty(mobileNo) || TextUtils.isEmpty(password)) {
                    loginButton.setClickable(false);
                    loginButton.setBackgroundResource(R.drawable.button_bg_no);
                } else {
                    loginButton.setClickable(true);
                    loginButton.setBackgroundResource(R.drawable.button_bg_yes);
                }
            } else {
                if (TextUtils.isEmpty(mobileNo) || TextUtils.isEmpty(smsCode)) {
                    loginButton.setClickable(false);
                    loginButton.setBackgroundResource(R.drawable.button_bg_no);
                } else {
                    loginButton.setClickable(true);
                    loginButton.setBackgroundResource(R.drawable.button_bg_yes);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * 登录
     */
    private void loginWithUser(final User user) {
        // onPreExecute shows the loading dialog and onPostExecute dismisses it before the result
        // is judged, so the dialog closes on success and on failure alike.
        new NetworkTask<Void, Void, ResultBean<String>>(this) {

            @Override
            protected ResultBean<String> doInBackground(Void... params) {
                return ServiceProvider.getUserService().login(user);
            }

            @Override
            protected void onPostExecute(ResultBean<String> result) {
                loadingDialog.dismiss();
                // Success needs a non-null result, rc equal to 0 and a non-empty sessionId;
                // anything else, a null result included, is reported as a wrong account or
                // password.
                if (result != null && result.rc == 0 && !TextUtils.isEmpty(result.sessionId)) {
                    // user.passWord here is the MD5 digest set in onClick, so that digest, not the
                    // typed password, is what onLoginSuccess stores.
                    onLoginSuccess(result.sessionId, user.mobileNo, user.passWord);
                } else
                    ToastUtil.showToast(LoginActivity.this, "账号或密码错误，请重新输入");
            }

            @Override
            protected void onPreExecute() {
                loadingDialog.show();
            }
        }.executeIfOnline();
    }

    private void loginWithSmsCode(final String mobileNo, final String smsCode) {
        new NetworkTask<Void, Void, ResultBean<String>>(this) {

            @Override
            protected ResultBean<String> doInBackground(Void... params) {
                // The SMS path sends the mobile number and code to verifyPhone and applies the
                // same rc and sessionId test as the password path.
                return ServiceProvider.getUserService().verifyPhone(mobileNo, smsCode);
            }

            @Override
            protected void onPostExecute(ResultBean<String> result) {
                loadingDialog.dismiss();
                if (result != null && result.rc == 0 && !TextUtils.isEmpty(result.sessionId)) {
                    // An empty password is passed so that onLoginSuccess leaves passWord unset on
                    // the stored user.
                    onLoginSuccess(result.sessionId, mobileNo, "");
                } else
                    ToastUtil.showToast(LoginActivity.this, "登录失败，请重新登录！");
            }

            @Override
            protected void onPreExecute() {
                loadingDialog.show();
            }
        }.executeIfOnline();
    }

    /**
     * Shared success step for both login modes; AppConfig.mobileNo must be assigned before
     * setAlias, because the alias call reads it from AppConfig.
     */
    private void onLoginSuccess(String sessionId, String mobileNo, String password) {
        ToastUtil.showToast(this, "登录成功");

        AppConfig.sessionId = sessionId;
        AppConfig.mobileNo = mobileNo;

        //将登录用户信息存入数据库
        User user = new User();
        user.sessionId = sessionId;
        user.mobileNo = mobileNo;
        // Only a non-empty password is copied, so an SMS login leaves passWord at whatever value a
        // new User starts with.
        if (!TextUtils.isEmpty(password)) {
            user.passWord = password;
        }

        // Push is resumed if it was stopped, then the device alias is set to the logged-in mobile
        // number; the callback ignores the result.
        if (JPushInterface.isPushStopped(getApplicationContext())) {
            JPushInterface.resumePush(getApplicationContext());
        }
        JPushInterface.setAlias(getApplicationContext(), AppConfig.mobileNo, new TagAliasCallback() {
            @Override
            public void gotResult(int i, String s, Set<String> set) {

            }
        });    //设置别名

        // exists() is called with no key, so a stored user row, if there is one, is updated
        // instead of a second row being inserted.
        if (userStore.exists()) {
            userStore.update(user);
        } else {
            userStore.insert(user);
        }

        // The "query" extra defaults to 1, so this broadcast is sent only when the starting intent
        // explicitly passed 0.
        if (getIntent() != null && getIntent().getIntExtra("query", 1) == 0) {//根据判断，更新主页广播
            sendBroadcast(new Intent("com.jaldavo.query.action"));
        }

        // Sent after every successful login, whatever the query extra holds.
        sendBroadcast(new Intent("com.jaldavo.express.update.address"));

        // Closing here returns the user to the screen that opened the login.
        finish();
    }

    @Override
    public int getLayoutId() {

        return R.layout.act_login;
    }

    @Override
    public void initView() {
        // The login button is not wired here; inputWatcher attaches its listener on the first
        // edit.
        registerText.setOnClickListener(this);
        forgetPwdText.setOnClickListener(this);
        getCodeText.setOnClickListener(this);

        // All three fields share one watcher, so typing in any of them checks the button again for
        // the current mode.
        loginNameInput.addTextChangedListener(inputWatcher);
        passwordInput.addTextChangedListener(inputWatcher);
        codeInput.addTextChangedListener(inputWatcher);
    }

    /**
     * 验证码倒计时任务
     */
    class CountdownTask extends TimerTask {

        /**
         * Runs on the Timer thread, so it only posts the value to countdownHandler; the
         * post-decrement sends the current value and then lowers it.
         */
        @Override
        public void run() {
            countdownHandler.sendEmptyMessage(countdownSeconds--);   //发送消息（60,59,58,....,0 每隔一秒）
        }

    }

    /**
     * Built with the no-argument constructor while the activity is created, so it handles messages
     * on the main thread, where the TextView may be changed.
     */
    @SuppressLint("HandlerLeak")
    private Handler countdownHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what carries the remaining seconds; 0 marks the end, which re-enables the resend
            // text and cancels both timer and task so that no more ticks are posted.
            if (msg.what == 0) {  //当what == 0时 重新获取
                getCodeText.setEnabled(true);
                getCodeText.setText("重新发送");

                countdownTimer.cancel();
                countdownTask.cancel();
            } else {
                getCodeText.setText(msg.what + "秒");    //获取重新发送的倒计时
            }
        }

    };

    /**
     * 请求验证码结果
     */
    public void requestSmsCode(final String mobileNo) {
        // Only a success toast is shown, when rc is 0 and msg is non-empty; the countdown started
        // in onClick runs on whatever the result is.
        new NetworkTask<Void, Void, ResultBean<String>>(this) {

            @Override
            protected ResultBean<String> doInBackground(Void... params) {
                return ServiceProvider.getUserService().sendVerificationCode(mobileNo);
            }

            @Override
            protected void onPostExecute(ResultBean<String> result) {
                if (result != null && result.rc == 0 && !TextUtils.isEmpty(result.msg)) {
                    ToastUtil.showToast(getActivityContext(), "获取验证码成功！");
                }
            }

        }.executeIfOnline();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:   //登录
                // Password mode hashes the typed password with Md5Util before sending, and
                // userName is sent as an empty string.
                if (passwordLoginMode) {
                    User user = new User();
                    user.mobileNo = mobileNo;
                    user.passWord = Md5Util.md5(password);
                    user.userName = "";
                    loginWithUser(user);
                } else {
                    if (!TextUtils.isEmpty(smsCode)) {
                        loginWithSmsCode(mobileNo, smsCode);
                    } else {
                        ToastUtil.showToast(getActivityContext(), "请输入验证码！");
                    }
                }
                break;
            case R.id.tv_register:    //注册
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.tv_forget_pwd:  //忘记密码
                startActivity(new Intent(this, FindPwdActivity.class));
                break;
            case R.id.tv_gain_code:   //获取验证码
                // The number comes from inputWatcher; with no mobile number, nothing is disabled
                // or scheduled.
                if (TextUtils.isEmpty(mobileNo)) {
                    ToastUtil.showToast(this, "请输入新手机号");
                    break;
                }
                // The text stays disabled until the handler receives the 0 tick, so a second Timer
                // cannot be started while one is running.
                getCodeText.setEnabled(false);    //倒计时期间不可点击
                countdownSeconds = 60;      //60秒内不能点击

                countdownTimer = new Timer();      //使用定时器 每隔一秒产生一次
                countdownTask = new CountdownTask();
                // Delay 0 and a period of 1000 ms: the first tick, 60, posts at once, and the 0
                // tick arrives about 60 seconds later.
                countdownTimer.schedule(countdownTask, 0, 1000);
                this.requestSmsCode(mobileNo);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppManager.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks once the activity is destroyed; countdownTimer is null if
        // no code was ever requested.
        if (countdownTimer != null)
            countdownTimer.cancel();
    }
}
