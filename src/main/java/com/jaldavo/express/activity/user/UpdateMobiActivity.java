/*
 * Changes the account's phone number. initData masks the stored number for display. inputWatcher
 * keeps newPhone and code current and makes submit clickable only when both are set. Requesting a
 * code for the new number runs the same Timer-and-handler countdown as registration. Submit passes
 * the session, the old and new numbers and the code to changeMobile. On success the local login is
 * wiped, LoginActivity is opened, and UserActivity and this screen are closed.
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
import android.widget.TextView;

import com.jaldavo.express.R;
import com.jaldavo.express.AppConfig;
import com.jaldavo.express.AppManager;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.bean.User;
import com.jaldavo.express.db.dao.UserDao;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.ui.LoadingDialog;
import com.jaldavo.express.util.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.xutils.view.annotation.ViewInject;

/**
 * 修改手机
 */
public class UpdateMobiActivity extends BaseActivity {
    @ViewInject(R.id.tvOldPhone)
    private TextView oldPhoneView;
    @ViewInject(R.id.et_new_phone)
    private EditText newPhoneInput;
    @ViewInject(R.id.etCode)
    private EditText codeInput;
    @ViewInject(R.id.tv_gain_code)
    private TextView getCodeButton;
    @ViewInject(R.id.btn_submit)
    private Button submitButton;

    //当前手机号
    private String currentMobile;
    private String newPhone;
    private String code;
    //验证码计数，控制时间
    private int countdown = 60;
    private Timer timer;
    private CountDownTask countDownTask;

    private LoadingDialog progressDialog;

    private TextWatcher inputWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            newPhone = newPhoneInput.getText().toString().trim();
            code = codeInput.getText().toString().trim();
            // Submit gets its click listener only after the first edit to either field.
            submitButton.setOnClickListener(UpdateMobiActivity.this);
            // The values are trimmed, so input made only of spaces counts as empty.
            if ("".equals(newPhone) || "".equals(code)) {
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
            // msg.what is the number of seconds left. At 0 the button is re-enabled as a resend
            // action and the Timer and its task are cancelled.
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

    private void changeMobile(final User user){
        new NetworkTask(this){
            protected ResultBean<String> loadInBackground(Void... arg0) {
                return ServiceProvider.getUserService().changeCellPhone(user);
            }
            protected void onResult(ResultBean<String> result) {
                progressDialog.dismiss();
                // Only rc 0 counts as success. A null result or any other code shows a failure and
                // leaves the current session in place.
                if(result!=null&&result.rc==0){
                    ToastUtil.showToast(UpdateMobiActivity.this, "修改成功");

                    //清除用户数据
                    UserDao userDao = new UserDao(getActivityContext());
                    // The stored user and the in-memory session are both dropped, so the user must
                    // log in again before doing anything else.
                    userDao.deleteAll();
                    AppConfig.sessionId = "";
                    AppConfig.mobileNo = "";
                    Intent intent = new Intent(UpdateMobiActivity.this, LoginActivity.class);
                    startActivity(intent);
                    // UserActivity is finished too, so it is not left in the back stack under the
                    // new login screen.
                    AppManager.getInstance().finishActivity(UserActivity.class);
                    finish();
                }else{
                    ToastUtil.showToast(UpdateMobiActivity.this, "修改失败");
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
            protected void onPreExecute() {
                progressDialog.show();
            }
        }.executeIfOnline(new Void[0]);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        progressDialog = new LoadingDialog(this);
        bindBackButton();
        setTitleText("更改手机号");
        // Needs a stored user whose number has at least 11 characters, since substring(7, 11)
        // throws on a shorter one. For example, 12345678901 is shown as 123****8901.
        UserDao userDao = new UserDao(this);
        User user = userDao.getUser();
        currentMobile = user.mobileNo;
        String prefix = currentMobile.substring(0, 3);
        String suffix = currentMobile.substring(7, 11);
        oldPhoneView.setText(prefix + "****" + suffix);
    }

    public void requestVerifyCode(final String phone){
        new NetworkTask(this){
            protected ResultBean<String> loadInBackground(Void... arg0) {
                return ServiceProvider.getUserService().sendVerificationCode(phone);
            }
            protected void onResult(ResultBean<String> result) {
                // Silent on failure, and the countdown keeps running either way.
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
        return R.layout.act_update_mobi;
    }

    @Override
    public void initView() {
        getCodeButton.setOnClickListener(this);
        newPhoneInput.addTextChangedListener(inputWatcher);
        codeInput.addTextChangedListener(inputWatcher);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_gain_code://获取验证码
                // Only emptiness is checked; unlike registration, the new number's length is not.
                if (TextUtils.isEmpty(newPhone)) {
                    ToastUtil.showToast(this, "请输入新手机号");
                    return;
                }
                getCodeButton.setEnabled(false);
                countdown = 60;
                timer = new Timer();
                countDownTask = new CountDownTask();
                // The first tick fires immediately with 60, then one tick follows per second until
                // 0 arrives about 60 seconds later.
                timer.schedule(countDownTask, 0, 1000);
                requestVerifyCode(newPhone);
                break;
            case R.id.btn_submit://提交
                if(!TextUtils.isEmpty(code)){
                    User user = new User();
                    // The session and the old number come from AppConfig, not from currentMobile.
                    user.sessionId = AppConfig.sessionId;
                    user.oldMobileNo = AppConfig.mobileNo;
                    user.newMobileNo = newPhone;
                    user.verifyCode = code;
                    changeMobile(user);
                }else{
                    ToastUtil.showToast(getActivityContext(), "请输入验证码！");
                }
                break;
            default:
                break;
        }
    }

    class CountDownTask extends TimerTask {
        @Override
        public void run() {
            // Sends the current count and then decrements it, so the handler receives 60, 59, …,
            // 0.
            handler.sendEmptyMessage(countdown--);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown if the screen closes mid-count. timer is still null when no code was
        // ever requested, hence the check.
        if (timer != null)
            timer.cancel();
    }
}
