/*
 * Shows the about page with a back button, a title and the app version name read through AppUtils.
 */
package com.jaldavo.express.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jaldavo.express.R;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.util.AppUtils;

import org.xutils.view.annotation.ViewInject;

/**
 * @Function 关于
 */
public class AboutActivity extends BaseActivity {

	@ViewInject(R.id.tv_version)
	private TextView versionText;

	@Override
	public void initData(Bundle savedInstanceState) {
		bindBackButton();
		setTitleText("关于");
		// The version is read each time the page is created and shown after a label and a "v"
		// prefix.
		versionText.setText("版本号：v" + AppUtils.getVersionName(this));
	}

	@Override
	public int getLayoutId() {
		return R.layout.act_about;
	}

	@Override
	public void initView() {

	}

	@Override
	public void onClick(View v) {

	}

}
