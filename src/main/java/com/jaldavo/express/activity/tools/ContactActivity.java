/*
 * Shows a customer-service page whose header image is sized from the screen width, and whose phone
 * text opens a call sheet for a fixed number once the call permission is granted. initData sizes
 * the image and initView wires the click. onClick sends the tap through the permission check to
 * dialService.
 */
package com.jaldavo.express.activity.tools;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldavo.express.R;
import com.jaldavo.express.AppConfig;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.callback.DataCallback;
import com.jaldavo.express.util.DialogUtil;

import java.util.List;

import org.xutils.view.annotation.ViewInject;

/**
 * @Function 联系客服 电话拨打
 */
public class ContactActivity extends BaseActivity {

	@ViewInject(R.id.ivService)
	private ImageView serviceIcon;
	@ViewInject(R.id.tvPhone)
	private TextView phoneText;

	private void dialService() {
		DialogUtil.showCallSheet(ContactActivity.this, "555-0100");
	}

	@Override
	public void initData(Bundle savedInstanceState) {
		setTitleText("客户服务");
		bindBackButton();

		// Height is three eighths of the screen width in integer math. For example, a width of
		// 1080 gives 1080 * 3 / 8 = 405 pixels. The multiply runs first, so the 3 / 8 fraction is
		// not truncated to zero.
		ViewGroup.LayoutParams iconParams = serviceIcon.getLayoutParams();
		iconParams.height = AppConfig.screenWidth * 3 / 8;
		serviceIcon.setLayoutParams(iconParams);
	}

	@Override
	public int getLayoutId() {
		return R.layout.act_contact;
	}

	@Override
	public void initView() {
		phoneText.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvPhone:
			// The onEmpty branch dials. onResult receives the permissions that still need a
			// request and only shows a toast, so in that branch no call sheet is opened.
			checkAndRequestPermissions(new String[] { Manifest.permission.CALL_PHONE }, new DataCallback() {
				@Override
				public void onEmpty() {
					dialService();
				}

				@Override
				public void onResult(List<String> needRequestPermissionList) {
					Toast.makeText(getActivityContext(), "没有授权拨打电话权限...", Toast.LENGTH_SHORT).show();
				}
			});

			break;
		default:
			break;
		}
	}
}
