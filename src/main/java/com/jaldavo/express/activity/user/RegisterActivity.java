/*
 * Registers a new account from a phone number, an SMS verification code and a password.
 * inputWatcher keeps phone, code and password in step with the inputs and makes submit clickable
 * only when all three are non-empty. Requesting a code starts a Timer whose task posts a falling
 * second count to handler. The handler updates the code button on the UI thread and stops the
 * timer at zero. Submitting hashes the password and calls register, which on success stores the
 * session, saves the user locally, binds the push alias and closes both this screen and
 * LoginActivity.
 */
package com.jaldavo.express.activity.user;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.jaldavo.express.AppManager;
import com.jaldavo.express.R;
import com.jaldavo.express.AppConfig;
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

/**
 * 用户注册
 *
 */
public class RegisterActivity extends BaseActivity {
    @ViewInject(R.id.et_register_name)
    private EditText phoneInput;
    @ViewInject(R.id.et_code)
    private EditText codeInput;
    @ViewInject(R.id.tv_gain_code)
    private TextView getCodeButton;
    @ViewInject(R.id.et_pwd)
    private EditText passwordInput;
    @ViewInject(R.id.btn_submit)
    private Button submitButton;

    /**
     * Set only by inputWatcher, so these stay null until the user first edits one of the three
     * fields.
     */
    private String phone;
    private String code;
    private String password;

    //验证码计数，控制时间
    private int countdown = 60;
    private Timer timer;
    private CountDownTask countDownTask;

    private LoadingDialog progressDialog;

    /**
     * The same watcher is attached to all three inputs, so any edit re-reads every field.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Submit gets its click listener only here, on the first text change, so the button
            // has no listener before any typing.
            submitButton.setOnClickListener(RegisterActivity.this);
            phone = phoneInput.getText().toString().trim();
            code = codeInput.getText().toString().trim();
            password = passwordInput.getText().toString().trim();
            // The values are trimmed, so input made only of spaces counts as empty and keeps
            // submit unclickable.
            if ("".equals(phone) || "".equals(code) || "".equals(password)) {
                submitButton.setClickable(false);
                submitButton.setBackgroundResource(R.drawable.button_bg_no);
            } else {
                submitButton.setClickable(true);
                submitButton.setBackgroundResource(R.drawable.button_bg_yes);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        public void afterTextChanged(Editable s) {

        }
    };
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // msg.what carries the seconds left. A value of 0 restores the button as a resend
            // action and cancels both the Timer and its task.
            if (msg.what == 0) {
                getCodeButton.setEnabled(true);
                getCodeButton.setText("重新发送");
                timer.cancel();
                countDownTask.cancel();
            } else {
                getCodeButton.setText(msg.what + "秒");
            }
        }

        ;
    };

    private void register(final User user){
        new NetworkTask(this){
            protected ResultBean<String> loadInBackground(Void... arg0) {
                return ServiceProvider.getUserService().register(user);
            }
            protected void onResult(ResultBean<String> result) {
                progressDialog.dismiss();
                // rc 201 means the number is already registered and rc 0 is success. Any other
                // code, or a null result, is shown as a failure.
                if(result!=null&&result.rc==201){
                    ToastUtil.showToast(RegisterActivity.this,"此手机号已注册");
                }else if(result!=null&&result.rc==0){
                    ToastUtil.showToast(RegisterActivity.this, "注册成功");
                    // The session id comes from the response, while the mobile number comes from
                    // the submitted user.
                    AppConfig.sessionId = result.sessionId;
                    AppConfig.mobileNo = user.mobileNo;
                    //保存用户信息
                    UserDao userDao = new UserDao(getActivityContext());
                    user.sessionId = result.sessionId;
                    // Keeps a single stored user: an existing record is updated, otherwise one is
                    // inserted.
                    if(userDao.exists()){
                        userDao.update(user);
                    }else{
                        userDao.insert(user);
                    }
                    // Push is resumed if it was stopped, for example by logging out in
                    // SettingActivity, and the alias is then set to the new mobile number.
                    if (JPushInterface.isPushStopped(getApplicationContext())) {
                        JPushInterface.resumePush(getApplicationContext());
                    }
                    // 注册别名
                    JPushInterface.setAlias(getApplicationContext(),
                            AppConfig.mobileNo, new TagAliasCallback() {
                                @Override
                                public void gotResult(int arg0, String arg1, Set<String> arg2) {
                                }
                            });
                    //关闭上级界面
                    AppManager.getInstance().finishActivity(LoginActivity.class);
                    //关闭当前界面
                    RegisterActivity.this.finish();
                }else{
                    ToastUtil.showToast(RegisterActivity.this, "注册失败");
                }
            }
            @Override
            protected Object doInBackground(Object[] params) {
                return loadInBackground((Void[]) params);
            }
            @Override
            protected void onPostExecute(Object result) {
                onResult((ResultBean) result);
            }
            @Override
            public void showNetworkError() {
                ToastUtil.showToast(RegisterActivity.this, getResources().getString(R.string.no_net));
            };
            @Override
            protected void onPreExecute() {
                // The progress dialog is shown before the request and dismissed first thing in
                // onResult, whatever the outcome.
                progressDialog.show();
            }
        }.executeIfOnline(new Void[0]);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        this.phoneInput.requestFocus();
        setTitleText("用户注册");
        bindBackButton();
        progressDialog = new LoadingDialog(this);
    }

    public void requestVerifyCode(final String phone){
        new NetworkTask(this){
            protected ResultBean<String> loadInBackground(Void... arg0) {
                return ServiceProvider.getUserService().sendVerificationCode(phone);
            }
            protected void onResult(ResultBean<String> result) {
                // Only an rc 0 reply with a non-empty msg is confirmed. Failures are silent, and
                // the countdown that was already started keeps running.
                if(result!=null&&result.rc==0&&!TextUtils.isEmpty(result.msg)){
                    ToastUtil.showToast(getActivityContext(),"获取验证码成功！");
                }
            }
            @Override
            protected Object doInBackground(Object[] params) {
                return loadInBackground((Void[]) params);
            }
            @Override
            protected void onPostExecute(Object result) {
                onResult((ResultBean) result);
            }
        }.executeIfOnline(new Void[0]);
    }
    @Override
    public int getLayoutId() {
        return R.layout.act_register;
    }

    @Override
    public void initView() {
        getCodeButton.setOnClickListener(this);
        phoneInput.addTextChangedListener(inputWatcher);
        codeInput.addTextChangedListener(inputWatcher);
        passwordInput.addTextChangedListener(inputWatcher);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_gain_code://获取验证码
                // phone stays null until the user types, so emptiness is checked before
                // phone.length() is read.
                if (TextUtils.isEmpty(phone)) {
                    ToastUtil.showToast(this, "请输入手机号");
                    return;
                }
                // Only the length is checked: any 11-character string passes, digits or not.
                if(phone.length()!=11){
                    ToastUtil.showToast(this, "请输入正确的手机号码");
                    return;
                }
                getCodeButton.setEnabled(false);
                countdown = 60;
                timer = new Timer();
                countDownTask = new CountDownTask();
                // A delay of 0 and a period of 1000 ms make the first tick show 60秒 at once. It
                // then shows 59, 58 and so on, and the tick carrying 0 arrives about 60 seconds
                // in.
                timer.schedule(countDownTask, 0, 1000);
                requestVerifyCode(phone);
                break;
            case R.id.btn_submit://提交
                // Only the code is checked here. Phone and password are guaranteed non-empty
                // because inputWatcher leaves the button clickable only when all three fields are
                // filled.
                if(!TextUtils.isEmpty(code)){
                    //注册用户
                    User user = new User();
                    user.mobileNo = phone;
                    user.verifyCode = code;
                    // The request carries the MD5 digest of the trimmed password, not the password
                    // itself.
                    user.passWord = Md5Util.md5(password);
                    register(user);
                }else{
                    ToastUtil.showToast(getActivityContext(), "请输入验证码！");
                }
                break;
        }
    }

    class CountDownTask extends TimerTask {
        @Override
        public void run() {
            // Posts the current value and then decrements it, so a sequence of 60, 59, …, 0
            // reaches the handler.
            handler.sendEmptyMessage(countdown--);
        }
    }
}
