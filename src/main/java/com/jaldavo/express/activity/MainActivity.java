/*
 * Hosts four bottom tabs whose fragments share one container. Switching tabs hides all fragments
 * and then shows or adds the chosen one, all in a single transaction. Tab clicks go through
 * onClick, which calls setBottomTabSelected for the icons and showTab for the title, the
 * right-hand tool button and the fragment, and the titles array ties each index to its fragment's
 * tag. The tool button toggles a popup whose entries open StoDescriptionActivity with a
 * description key. The back key first closes that popup, then needs a second press within two
 * seconds to exit. Push notification defaults are rebuilt from AppConfig.ringMode on every resume.
 */
package com.jaldavo.express.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.activity.tools.StoDescriptionActivity;
import com.jaldavo.express.address.HomeFragment;
import com.jaldavo.express.address.MineFragment;
import com.jaldavo.express.address.NewsFragment;
import com.jaldavo.express.address.SendFragment;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.callback.DataCallback;
import com.jaldavo.express.ui.StoCommonView;
import com.jaldavo.express.util.UpdateManager;

import java.util.List;

import org.xutils.view.annotation.ViewInject;

/**
 *
 * 主页面
 *
 */
public class MainActivity extends BaseActivity {
	/**
	 * Indexed by tab number 0..3. The order must match the cases in showTab, setBottomTabSelected
	 * and onClick. Also the tabs' fragment tags.
	 */
	private static final String[] titles = {"首页", "我要寄件", "我的消息", "个人中心"};

	@ViewInject(R.id.scv_home)
	private StoCommonView homeTab;
	@ViewInject(R.id.scv_send)
	private StoCommonView sendTab;
	@ViewInject(R.id.scv_news)
	private StoCommonView newsTab;
	@ViewInject(R.id.scv_my)
	private StoCommonView myTab;

	@ViewInject(R.id.tv_title)
	private TextView titleText;
	@ViewInject(R.id.iv_image)
	private ImageView titleImage;

	public static boolean isRunning = true;
	private MessageReceiver messageReceiver;
	/**
	 * The fragment fields stay null until their tab is first shown or the fragment is found by tag
	 * after recreation, and hideFragments skips null entries.
	 */
	private FragmentManager fragmentManager;
	private HomeFragment homeFragment;
	private SendFragment sendFragment;
	private NewsFragment newsFragment;
	private MineFragment myFragment;
	private PopupWindow toolsPopup;
	private StoCommonView flowView;
	private StoCommonView contrabandView;
	private View bottomView;
	/**
	 * Starting at 0 means the first back press always only shows the toast, because the current
	 * time minus 0 is far above 2000.
	 */
	private long lastBackPressTime = 0;
	private UpdateManager updateHelper;

	@Override
	public void initData(Bundle savedInstanceState) {
		// The receiver registered here is the one unregistered in onDestroy.
		registerMessageReceiver();
		fragmentManager = getSupportFragmentManager();
		// After a recreation the manager has restored the fragments; they are taken up, not added again.
		homeFragment = (HomeFragment) fragmentManager.findFragmentByTag(titles[0]);
		sendFragment = (SendFragment) fragmentManager.findFragmentByTag(titles[1]);
		newsFragment = (NewsFragment) fragmentManager.findFragmentByTag(titles[2]);
		myFragment = (MineFragment) fragmentManager.findFragmentByTag(titles[3]);
		// The update check runs only from the callback's onEmpty, and onResult does nothing with
		// the list it receives.
		checkAndRequestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new DataCallback() {
					@Override
					public void onEmpty() {
						checkUpdate();
					}

					@Override
					public void onResult(List<String> datas) {

					}
				}

		);
		setRightIcon(R.mipmap.tool_icon,new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The popup is built on the first click and then reused, and later clicks toggle
				// it. It drops down below the parent of the right text view.
				if(toolsPopup == null){
					initToolsPopup();
					toolsPopup.showAsDropDown((View)getRightTextView().getParent(), 0, 0);
				}else{
					if(toolsPopup.isShowing()){
						toolsPopup.dismiss();
					}else{
						toolsPopup.showAsDropDown((View)getRightTextView().getParent(), 0, 0);
					}
				}
			}
		});
		setRightVisible(false);
		// Starts on tab 0, and the icon selection and showTab must get the same index, just as
		// each tab case in onClick passes it to both.
		setBottomTabSelected(0);
		showTab(0);
	}

	@Override
	public int getLayoutId() {
		return R.layout.act_main;
	}

	@Override
	public void initView() {
		homeTab.setOnClickListener(this);
		sendTab.setOnClickListener(this);
		newsTab.setOnClickListener(this);
		myTab.setOnClickListener(this);
	}

	public void registerMessageReceiver() {
		messageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// The high priority ranks this receiver ahead of others of lower priority when the action
		// is sent as an ordered broadcast.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction("com.jaldavo.express.MESSAGE_RECEIVED_ACTION");
		registerReceiver(messageReceiver, filter);
	}

	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.jaldavo.express.MESSAGE_RECEIVED_ACTION".equals(intent.getAction())) {
				String message = intent.getStringExtra("message");
				String extras = intent.getStringExtra("extras");
				StringBuilder showMsg = new StringBuilder();
				showMsg.append("message : " + message + "\n");
				// TextUtils.isEmpty treats a missing extras string the same as an empty one, so
				// only a non-empty value adds the second line.
				if (!TextUtils.isEmpty(extras)) {
					showMsg.append("extras : " + extras + "\n");
				}
			}
		}
	}

	/**
	 * Hides every fragment that exists, including the one about to be shown; showTab then calls
	 * show on that one in the same transaction, and that later operation makes it visible.
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if (homeFragment != null) {
			transaction.hide(homeFragment);
		}
		if (sendFragment != null) {
			transaction.hide(sendFragment);
		}
		if (newsFragment != null) {
			transaction.hide(newsFragment);
		}
		if (myFragment != null) {
			transaction.hide(myFragment);
		}
	}

	
	/**
	 * showText true shows the text title and hides the image. False does the opposite. The text is
	 * set either way.
	 */
	private void setTitle(boolean showText, String title) {
		titleText.setText(title);
		if (showText) {
			titleText.setVisibility(View.VISIBLE);
			titleImage.setVisibility(View.INVISIBLE);
		} else {
			titleText.setVisibility(View.INVISIBLE);
			titleImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Index must be 0..3, because titles[index] throws for any other value. Each fragment is
	 * created once, on the first visit to its tab, tagged with its title and kept in its field
	 * afterwards.
	 */
	private void showTab(int index) {
		// Tab 0 shows the image title and the other tabs show their text; for example, index 2
		// shows "我的消息".
		if (index == 0) {
			setTitle(false, titles[index]);
		} else {
			setTitle(true, titles[index]);
		}
		// The right tool button is visible only on tab 1.
		if(index == 1){
			setRightVisible(true);
		}else{
			setRightVisible(false);
		}

		// Hiding, showing and adding are queued in one transaction, so the switch takes effect in
		// a single commit.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		hideFragments(transaction);
		switch (index) {
			case 0:
				// On the first visit a new fragment is added with its title as tag, and that tag
				// is what initData uses to find it again after recreation.
				if (homeFragment == null) {
					homeFragment = new HomeFragment();
					transaction.add(R.id.main_fl, homeFragment, titles[index]);
				} else {
					transaction.show(homeFragment);
				}
				break;
			case 1:
				if (sendFragment == null) {
					sendFragment = new SendFragment();
					transaction.add(R.id.main_fl, sendFragment, titles[index]);
				} else {
					transaction.show(sendFragment);
				}
				break;
			case 2:
				if (newsFragment == null) {
					newsFragment = new NewsFragment();
					transaction.add(R.id.main_fl, newsFragment, titles[index]);
				} else {
					transaction.show(newsFragment);
				}
				break;
			case 3:
				if (myFragment == null) {
					myFragment = new MineFragment();
					transaction.add(R.id.main_fl, myFragment, titles[index]);
				} else {
					transaction.show(myFragment);
				}
				break;
		}
		transaction.commit();
	}

	private void setBottomTabSelected(int index) {
		// Every tab is first unchecked with its plain icon, and then one is checked with its
		// highlighted icon; an index outside 0..3 leaves all four unchecked.
		resetBottomTabs();
		switch (index) {
			case 0:
				homeTab.setChecked(true, getResources().getDrawable(R.mipmap.btm_home_y));
				break;
			case 1:
				sendTab.setChecked(true, getResources().getDrawable(R.mipmap.btm_send_y));
				break;
			case 2:
				newsTab.setChecked(true, getResources().getDrawable(R.mipmap.btm_news_y));
				break;
			case 3:
				myTab.setChecked(true, getResources().getDrawable(R.mipmap.btm_user_y));
				break;
			default:
				break;
		}
	}

	@SuppressLint("InflateParams")
	private void initToolsPopup(){
		View view = LayoutInflater.from(this).inflate(R.layout.tools_popup, null);
		flowView = (StoCommonView)view.findViewById(R.id.scv_flow);
		contrabandView = (StoCommonView)view.findViewById(R.id.scv_contraband);
		bottomView = view.findViewById(R.id.view_bottom);
		flowView.setOnClickListener(this);
		contrabandView.setOnClickListener(this);
		bottomView.setOnClickListener(this);
		// The popup covers the whole screen, and a tap on view_bottom reaches onClick, which
		// dismisses it.
		toolsPopup = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	private void dismissPopup(){
		if(toolsPopup != null){
			toolsPopup.dismiss();
		}
	}

	private void resetBottomTabs() {
		homeTab.setChecked(false, getResources().getDrawable(R.mipmap.btm_home));
		sendTab.setChecked(false, getResources().getDrawable(R.mipmap.btm_send));
		newsTab.setChecked(false, getResources().getDrawable(R.mipmap.btm_news));
		myTab.setChecked(false, getResources().getDrawable(R.mipmap.btm_user));
	}

	@Override
	public void onBackPressed() {
		// An open popup takes the back press, so exiting needs the popup closed first.
		if(toolsPopup != null && toolsPopup.isShowing()){
			dismissPopup();
		}else{
			long currentTime = System.currentTimeMillis();
			// Example: a press at 10000 ms shows the toast and records 10000, and a press at 11500
			// is 1500 ms later, so the activity finishes; a press at 12500 would instead toast
			// again and record the new time.
			if (currentTime - lastBackPressTime >= 2000) {
				Toast.makeText(MainActivity.this, "再按一次退出", Toast.LENGTH_SHORT).show();
				lastBackPressTime = currentTime;
				return;
			}
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// One handler serves both the bottom tabs and the popup entries, because initView and
		// initToolsPopup both register this activity as listener.
		switch (v.getId()) {
			case R.id.scv_home:
				setBottomTabSelected(0);
				showTab(0);
				break;
			case R.id.scv_send:
				setBottomTabSelected(1);
				showTab(1);
				break;
			case R.id.scv_news:
				setBottomTabSelected(2);
				showTab(2);
				break;
			case R.id.scv_my:
				setBottomTabSelected(3);
				showTab(3);
				break;
			case R.id.view_bottom:
				dismissPopup();
				break;
			case R.id.scv_flow:
				// Both popup entries open the same activity and differ only by the DESCRIPTION
				// extra; the popup is not dismissed here.
				Intent intentFlow = new Intent(this, StoDescriptionActivity.class);
				intentFlow.putExtra("DESCRIPTION", "寄件流程");
				startActivity(intentFlow);
				break;
			case R.id.scv_contraband:
				Intent intentContraband = new Intent(this, StoDescriptionActivity.class);
				intentContraband.putExtra("DESCRIPTION", "违禁品");
				startActivity(intentContraband);
				break;
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(messageReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The builder is rebuilt on each resume, so a ringMode changed elsewhere takes effect the
		// next time this activity returns to the front.
		BasicPushNotificationBuilder options = new BasicPushNotificationBuilder(this);
		options.statusBarDrawable = R.mipmap.sto_logo;
		options.notificationFlags = Notification.FLAG_AUTO_CANCEL;
		// ringMode 0, 1 and 2 map to sound, vibration and lights; sound; vibration. Value 3 leaves
		// notificationDefaults at the value set by the constructor.
		if (AppConfig.ringMode == 0) {
			options.notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
					| Notification.DEFAULT_LIGHTS;
		} else if (AppConfig.ringMode == 1) {
			options.notificationDefaults = Notification.DEFAULT_SOUND;
		} else if (AppConfig.ringMode == 2) {
			options.notificationDefaults = Notification.DEFAULT_VIBRATE;
		} else if (AppConfig.ringMode == 3) {
		}
		// The settings are registered with JPush under builder id 1.
		JPushInterface.setPushNotificationBuilder(1, options);
	}
	
	private void checkUpdate() {
		// The UpdateManager is created on the first call and reused for later checks.
		if(updateHelper == null){
			updateHelper = new UpdateManager(this, 0);
		}
		updateHelper.checkUpdate();
	}

}
