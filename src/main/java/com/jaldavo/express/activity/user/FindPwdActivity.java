/*
 * Resets a password in three steps: phone number, SMS verification code and new password. A single
 * TextWatcher copies the trimmed values of all three fields into mobileNo, verifyCode and
 * newPassword, and enables or disables the submit button's look. Requesting a code checks the
 * phone number and starts a one-second Timer whose ticks pass through a main-thread Handler to
 * drive the countdown label. The code request runs at the same time. Submitting sends the phone,
 * the code and an MD5 of the new password, and the screen finishes on success.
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

import com.jaldavo.express.R;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.bean.User;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.ui.LoadingDialog;
import com.jaldavo.express.util.Md5Util;
import com.jaldavo.express.util.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.xutils.view.annotation.ViewInject;

@SuppressLint("HandlerLeak")
public class FindPwdActivity extends BaseActivity  {

	@ViewInject(R.id.etPhone)
	private EditText etPhone;
	@ViewInject(R.id.et_code)
	private EditText etCode;
	@ViewInject(R.id.tv_gain_code)
	private TextView tvGainCode;
	@ViewInject(R.id.et_pwd)
	private EditText etPwd;
	@ViewInject(R.id.btn_submit)
	private Button btnSubmit;

	private String mobileNo;
	private String verifyCode;
	private String newPassword;

	private Timer timer;

	private CountdownTask countdownTask;

	private LoadingDialog loadingDialog;
	/**
	 * Value posted on the next tick; it is reset to 60 every time a code is requested.
	 */
	private int countdown = 60;

	@Override
	public void initData(Bundle savedInstanceState) {
		etPhone.requestFocus();
		setTitleText("找回密码");
		bindBackButton();
		loadingDialog = new LoadingDialog(this);
	}

	@Override
	public int getLayoutId() {
		return R.layout.act_find_pwd;
	}

	@Override
	public void initView() {
		tvGainCode.setOnClickListener(this);
		etPhone.addTextChangedListener(inputWatcher);
		etCode.addTextChangedListener(inputWatcher);
		etPwd.addTextChangedListener(inputWatcher);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_gain_code:
				// Uses mobileNo as captured by the watcher; before any typing it is null, which
				// isEmpty treats as empty.
				if (TextUtils.isEmpty(this.mobileNo)) {
					ToastUtil.showToast(this, "请输入新手机号");
					return;
				}
				// Only the length is checked; any 11-character input passes.
				if (this.mobileNo.length() != 11) {
					ToastUtil.showToast(this, "请输入正确的手机号码");
					return;
				}
				// The button stays disabled until the Handler receives 0, which blocks repeat
				// requests during the countdown.
				tvGainCode.setEnabled(false);
				countdown = 60;
				timer = new Timer();
				countdownTask = new CountdownTask();
				// Zero delay makes the first tick show "60秒" at once, then one tick per second.
				timer.schedule(countdownTask, 0, 1000);
				requestVerifyCode(mobileNo);
				break;
			case R.id.btn_submit:
				if (!TextUtils.isEmpty(verifyCode)) {
					User user = new User();
					user.mobileNo = mobileNo;
					user.verifyCode = verifyCode;
					// Only the MD5 hash of the new password is sent, never the typed text.
					user.newPassword = Md5Util.md5(newPassword);
					resetPassword(user);
				} else {
					ToastUtil.showToast(getActivityContext(),"请输入验证码！");
				}
				break;
		}
	}

	/* 监听文本框输入 */
	private TextWatcher inputWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The submit click listener is attached on the first text change, so before any typing
			// this screen registers no handler on the button.
			btnSubmit.setOnClickListener(FindPwdActivity.this);
			mobileNo = etPhone.getText().toString().trim();
			verifyCode = etCode.getText().toString().trim();
			newPassword = etPwd.getText().toString().trim();
			// The button is clickable and styled only while all three fields are non-empty.
			if (!"".equals(mobileNo) && !"".equals(verifyCode) && !"".equals(newPassword)) {
				btnSubmit.setClickable(true);
				btnSubmit.setBackgroundResource(R.drawable.button_bg_yes);
			} else {
				btnSubmit.setClickable(false);
				btnSubmit.setBackgroundResource(R.drawable.button_bg_no);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	public void requestVerifyCode(final String mobile) {
		new NetworkTask<Void, Void, ResultBean<String>>(this) {
			@Override
			protected ResultBean<String> doInBackground(Void... params) {
				return ServiceProvider.getUserService().sendVerificationCode(mobile);
			}
			@Override
			protected void onPostExecute(ResultBean<String> resultBean) {
				if (resultBean != null) {
					// Only a success with a non-empty msg shows a toast; other outcomes are
					// silent, and the countdown runs on either way.
					if (resultBean.rc == 0 && !TextUtils.isEmpty(resultBean.msg)) {
						ToastUtil.showToast(getActivityContext(), "获取验证码成功！");
					}
				}
			}
		}.executeIfOnline();
	}

	class CountdownTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread, so UI changes go through handler. The post-decrement posts
			// 60, 59, … 1, 0: 61 messages over about 60 seconds.
			handler.sendEmptyMessage(countdown--);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops further ticks once the activity is gone.
		if (timer != null)
			timer.cancel();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Reaching 0 re-enables the button, relabels it and cancels both timer and task.
			if (msg.what == 0) {
				tvGainCode.setEnabled(true);
				tvGainCode.setText("重新发送");
				timer.cancel();
				countdownTask.cancel();
			} else {
				tvGainCode.setText(msg.what+"秒");
			}
		}
	};

	private void resetPassword(final User user) {
		new NetworkTask<Void, Void, ResultBean<String>>(this) {
			@Override
			protected ResultBean<String> doInBackground(Void... params) {
				return ServiceProvider.getUserService().retrievePassword(user);
			}
			@Override
			protected void onPostExecute(ResultBean<String> resultBean) {
				// Closes the dialog opened in onPreExecute whatever the result; success also
				// leaves the screen.
				loadingDialog.dismiss();
				if (resultBean != null && resultBean.rc == 0) {
					ToastUtil.showToast(FindPwdActivity.this, "密码重置成功");
					finish();
				} else {
					ToastUtil.showToast(FindPwdActivity.this, "找回密码失败");
				}
			}

			@Override
			protected void onPreExecute() {
				loadingDialog.show();
			}
		}.executeIfOnline();
	}
}
