/*
 * Runs the launch screen. It records the screen size, starts a server time sync, restores the
 * saved user's session into AppConfig and registers that user's mobile number as the push alias,
 * and derives AppConfig.ringMode. It then fades the splash view for three seconds. When the fade
 * ends it opens MainActivity if the guide has been seen and the stored version matches the
 * installed one, and otherwise opens GuideActivity and stores both flags. It then finishes, so the
 * splash does not stay on the back stack.
 */
package com.jaldavo.express.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.bean.User;
import com.jaldavo.express.db.dao.UserDao;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.util.AppUtils;
import com.jaldavo.express.util.DateUtil;
import com.jaldavo.express.util.Logger;
import com.jaldavo.express.util.SharedPrefUtil;

import java.util.Set;

public class SplashActivity extends Activity {

	private void startSplashAnimation(View view) {

		// The fade runs from 0.6 to full opacity over 3000 ms, and navigation happens only in
		// onAnimationEnd, so the duration sets how long the splash stays.
		AlphaAnimation alpha = new AlphaAnimation(0.6F, 1.0F);
		alpha.setDuration(3000L);
		alpha.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				String version = AppUtils.getVersionName(SplashActivity.this);
				// On a first run isFirst is still at its default of true, so the guide is shown
				// whatever this version comparison gives.
				String oldVersion = SharedPrefUtil.getString(SplashActivity.this,"version","0.0");

				Intent intent=null;

				// Both conditions must hold for MainActivity. After an app update isFirst is false
				// but the versions differ, so the guide is shown again and the new version is
				// stored.
				if(!SharedPrefUtil.getBoolean(SplashActivity.this,"isFirst",true)&&oldVersion.equals(version)){
					intent = new Intent(SplashActivity.this,MainActivity.class);
				}else{
					intent = new Intent(SplashActivity.this, GuideActivity.class);
					SharedPrefUtil.putBoolean(SplashActivity.this,"isFirst",false);
					SharedPrefUtil.putString(SplashActivity.this,"version", AppUtils.getVersionName(SplashActivity.this));
				}
				startActivity(intent);
				finish();
				// The transition is overridden right after startActivity and finish, so these fade
				// animations apply to this switch.
				overridePendingTransition(R.anim.alpha_main_in, R.anim.alpha_main_out);
			}
		});
		view.startAnimation(alpha);
	}

	private void syncServerTime(){
		new NetworkTask(this) {
			// doInBackground and onPostExecute below only forward to these two typed helpers,
			// casting the untyped values.
			protected ResultBean<String> requestServerTime(Void... params) {
				return ServiceProvider.getUserService().getCurrentTime();
			}

			protected void handleResult(ResultBean<String> resultBean) {
				if(resultBean != null && resultBean.rc == 0){
					// The offset is server time minus local time; with a server time of 1000500 ms
					// and a local time of 1000000 ms it is 500, and adding it to local time gives
					// server time. A null result or a nonzero rc keeps the previous offset.
					AppConfig.serverTimeOffset = DateUtil.toMillis(resultBean.msg) - System.currentTimeMillis();
				}
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return requestServerTime((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				handleResult((ResultBean) result);
			}
		}.executeIfOnline(new Void[0]);
	}



	/**
	 * 初始化设置文件
	 */
	private void initRingMode() {

		// AudioManager() 对声音进行控制的类
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// 获取配置文件的标识
		if (SharedPrefUtil.getShakeVoice(this)==0) {
			// The stored setting sets ringMode first. Values outside 0..3 leave it unchanged.
			AppConfig.ringMode = 0;
		} else if (SharedPrefUtil.getShakeVoice(this)==1) {
			AppConfig.ringMode = 1;
		} else if (SharedPrefUtil.getShakeVoice(this)==2) {
			AppConfig.ringMode = 2;
		} else if (SharedPrefUtil.getShakeVoice(this)==3) {
			AppConfig.ringMode = 3;
		}
		// 获取当前的状态
		switch (audioManager.getRingerMode()) {
		// 静音状态
		case AudioManager.RINGER_MODE_SILENT:
			// The device's ringer state overrides the stored setting. A silent phone gives 3 and
			// vibrate gives 2, so a stored 0 on a phone set to vibrate ends as 2.
			AppConfig.ringMode = 3;
			break;
		// 振动状态
		case AudioManager.RINGER_MODE_VIBRATE:
			AppConfig.ringMode = 2;
			break;
		// In normal ringer mode the stored value is kept.
		default:
			break;
		}
	}

	public void initAppInfo() {
		// Screen width and height are stored in static AppConfig fields for other code to read.
		AppConfig.screenWidth = getResources().getDisplayMetrics().widthPixels;
		AppConfig.screenHeight = getResources().getDisplayMetrics().heightPixels;
		syncServerTime();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		View view = View.inflate(this, R.layout.act_splash, null);
		setContentView(view);

		initAppInfo();

		//调用极光API设置别名
		User user = new UserDao(this).getUser();
		// Without a saved user, sessionId and mobileNo keep their earlier values and JPush is
		// neither initialised nor given an alias here.
		if(user!=null){
			AppConfig.sessionId=user.sessionId;
			AppConfig.mobileNo=user.mobileNo;
			Logger.error("mobileNo---- "+AppConfig.mobileNo);
			JPushInterface.init(getApplicationContext());
			// JPush keeps at most the three latest notifications shown.
			JPushInterface.setLatestNotificationNumber(this, 3);
			JPushInterface.setAlias(this, AppConfig.mobileNo,new TagAliasCallback() {
				@Override
				public void gotResult(int i, String s, Set<String> set) {

				}
			});
		}

		// ringMode is set here, before the animation ends, so it is ready when
		// MainActivity.onResume reads it.
		initRingMode();
		startSplashAnimation(view);


	}

	@Override
	protected void onPause() {
		super.onPause();
		// JPush onPause and onResume follow this activity's own lifecycle calls, each after the
		// call to super.
		JPushInterface.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}
}
