/*
 * Lets the logged-in user change their password. Both text fields share one watcher that caches
 * their trimmed values and enables the submit button only when neither is empty. On submit, the
 * stored user's mobile number and session id are joined with MD5 hashes of both passwords and sent
 * in a background network task. On success, the local user row and session globals are cleared,
 * the login screen opens, and both this screen and the account screen close, so the user must log
 * in again.
 */
package com.jaldavo.express.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.AppManager;
import com.jaldavo.express.R;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.bean.User;
import com.jaldavo.express.db.dao.UserDao;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.util.DialogUtil;
import com.jaldavo.express.util.Md5Util;
import com.jaldavo.express.util.ToastUtil;

import org.xutils.view.annotation.ViewInject;

public class UpdatePwdActivity extends BaseActivity {

    @ViewInject(R.id.etOldPwd)
    private EditText oldPasswordView;
    /**
     * Trimmed text cached by the watcher. It stays null until the first edit, so onClick relies on
     * the button only becoming usable after a change.
     */
    private String oldPassword;

    @ViewInject(R.id.etNewOwd)
    private EditText newPasswordView;
    private String newPassword;

    @ViewInject(R.id.btnSubmit)
    private Button submitButton;

    @Override
    public void initData(Bundle bundle) {
        setTitleText("修改密码");
        bindBackButton();
    }

    @Override
    public int getLayoutId() {
        return R.layout.act_update_pwd;
    }

    @Override
    public void initView() {
        // Both fields use the same watcher, so an edit to either one re-reads both values
        // together.
        oldPasswordView.addTextChangedListener(passwordWatcher);
        newPasswordView.addTextChangedListener(passwordWatcher);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // This branch can only run after the watcher has registered this activity as the
            // submit button's click listener.
            case R.id.btnSubmit://修改密码
                UserDao userDao = new UserDao(getActivityContext());
                User loginUser = userDao.getUser();

                // If no user row is stored, the click does nothing and shows no message.
                if (loginUser != null) {
                    User user = new User();
                    user.mobileNo = loginUser.mobileNo;
                    // Both passwords are hashed with Md5Util before they are placed in the request
                    // object.
                    user.oldPassword = Md5Util.md5(oldPassword);
                    user.newPassword = Md5Util.md5(newPassword);
                    user.sessionId = loginUser.sessionId;

                    this.updatePassword(user);
                }

                break;
        }
    }

    private void updatePassword(final User user) {
        NetworkTask task = new NetworkTask(this) {
            @Override
            protected void onPreExecute() {
                DialogUtil.showLoading(UpdatePwdActivity.this, "", false);
            }

            // This is not an override. It is called from doInBackground below, and its result
            // flows to handleResult through onPostExecute.
            protected ResultBean<String> requestPasswordChange(Void... params) {
                return ServiceProvider.getUserService().changePassword(user);
            }

            protected void handleResult(ResultBean<String> resultBean) {
                // The loading dialog opened in onPreExecute is dismissed first, whatever the
                // outcome.
                DialogUtil.dismissLoading();

                // An rc of 0 means success. A null result, or any other rc, shows the failure
                // toast and keeps the user on this screen.
                if (resultBean != null && resultBean.rc == 0) {
                    ToastUtil.showToast(UpdatePwdActivity.this, "修改成功");

                    Intent intent = new Intent(UpdatePwdActivity.this, LoginActivity.class);
                    // Clears the stored login the same way the logout button in UserActivity does,
                    // so the old session id is no longer used.
                    new UserDao(getActivityContext()).deleteAll();
                    AppConfig.sessionId = "";
                    AppConfig.mobileNo = "";
                    startActivity(intent);
                    // UserActivity registers itself with AppManager in onResume, which lets it be
                    // closed here; back navigation then does not return to a stale account page.
                    AppManager.getInstance().finishActivity(UserActivity.class);
                    finish();
                } else {
                    ToastUtil.showToast(UpdatePwdActivity.this, "修改密码失败");
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return requestPasswordChange((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((ResultBean<String>) result);
            }

        };

        task.executeIfOnline(new Void[0]);
    }

    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            oldPassword = oldPasswordView.getText().toString().trim();
            newPassword = newPasswordView.getText().toString().trim();

            // Setting the listener on every text change just replaces it with the same one. This
            // is also the only place the button gets a click listener at all.
            submitButton.setOnClickListener(UpdatePwdActivity.this);

            // For example, old "abc" and new "  " trims to "", so the button becomes unclickable
            // and gets the button_bg_no background.
            if ("".equals(oldPassword) || "".equals(newPassword)) {
                submitButton.setClickable(false);
                submitButton.setBackgroundResource(R.drawable.button_bg_no);
            } else {
                submitButton.setClickable(true);
                submitButton.setBackgroundResource(R.drawable.button_bg_yes);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
