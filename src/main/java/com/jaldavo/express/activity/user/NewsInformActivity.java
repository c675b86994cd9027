/*
 * Lets the user choose whether push notifications ring and vibrate, using two toggles backed by
 * one stored integer. initData turns the stored value into toggle states. onPause turns the
 * toggles back into a value and registers a matching JPush notification builder, so changes take
 * effect when the screen is left. The value is 0 for both on, 1 for sound only, 2 for vibration
 * only and 3 for neither.
 */
package com.jaldavo.express.activity.user;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.jaldavo.express.R;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.ui.ToggleButton;
import com.jaldavo.express.util.SharedPrefUtil;

import org.xutils.view.annotation.ViewInject;

public class NewsInformActivity extends BaseActivity {


    @ViewInject(R.id.rlDND)
    private RelativeLayout doNotDisturbLayout;

    /**
     * Read from SharedPrefUtil in initData; a value outside 0 to 3 leaves both toggles as the
     * layout set them.
     */
    private int ringMode;

    @ViewInject(R.id.tbVoice)
    private ToggleButton voiceToggle;

    @ViewInject(R.id.tbShock)
    private ToggleButton shockToggle;

    @Override
    public void initData(Bundle savedInstanceState) {
        bindBackButton();
        setTitleText("消息通知");

        ringMode = SharedPrefUtil.getShakeVoice(this);
        Log.i("tag", "震动铃声：" + ringMode);
        if (ringMode == 0) {
            voiceToggle.setIsSwitch(true);
            shockToggle.setIsSwitch(true);
        } else if (ringMode == 1) {
            voiceToggle.setIsSwitch(true);
            shockToggle.setIsSwitch(false);
        } else if (ringMode == 2) {
            voiceToggle.setIsSwitch(false);
            shockToggle.setIsSwitch(true);
        } else if (ringMode == 3) {
            voiceToggle.setIsSwitch(false);
            shockToggle.setIsSwitch(false);
        }
    }

    @Override
    public int getLayoutId() {

        return R.layout.act_news_inform;
    }

    @Override
    public void initView() {
        // Only the do-not-disturb row is a click target; the toggles are read on pause, not
        // listened to.
        doNotDisturbLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlDND:
                startActivity(new Intent(this, DNDActivity.class));
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // This runs on every exit from the screen, including opening DNDActivity; for example,
        // sound on with vibration off stores 1.
        boolean voiceOn = voiceToggle.isChecked();//获取开关状态
        boolean vibrateOn = shockToggle.isChecked();

        Log.i("tag", "铃声：" + voiceOn);
        Log.i("tag", "震动：" + vibrateOn);

        if (voiceOn && vibrateOn) {
            SharedPrefUtil.setShakeVoice(NewsInformActivity.this, 0);
        } else if (voiceOn && !vibrateOn) {
            SharedPrefUtil.setShakeVoice(NewsInformActivity.this, 1);
        } else if (!voiceOn && vibrateOn) {
            SharedPrefUtil.setShakeVoice(NewsInformActivity.this, 2);
        } else if (!voiceOn && !vibrateOn) {
            Log.i("tag", "3");
            SharedPrefUtil.setShakeVoice(NewsInformActivity.this, 3);
        }

        // The builder is chosen from the stored value read back, not from the local booleans;
        // builder ids 1 to 4 match modes 0 to 3, and every builder shows sto_logo and closes when
        // tapped.
        if (SharedPrefUtil.getShakeVoice(NewsInformActivity.this) == 0) {
            //设置点击通知栏通知后通知栏通知取消,震动，响铃
            BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(NewsInformActivity.this);
            builder.statusBarDrawable = R.mipmap.sto_logo;    //设置通知栏小图标
            builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;    //设置点击通知栏后，通知栏自动消失
            builder.notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
                    | Notification.DEFAULT_LIGHTS;    //设置响铃，震动，呼吸灯
            // Builder 1, for mode 0, takes sound, vibration and lights as its defaults.
            JPushInterface.setPushNotificationBuilder(1, builder);
        } else if (SharedPrefUtil.getShakeVoice(NewsInformActivity.this) == 1) {
            BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(NewsInformActivity.this);
            builder.statusBarDrawable = R.mipmap.sto_logo;    //设置通知栏小图标
            builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;    //设置点击通知栏后，通知栏自动消失
            builder.notificationDefaults = Notification.DEFAULT_SOUND;    //设置响铃
            JPushInterface.setPushNotificationBuilder(2, builder);
        } else if (SharedPrefUtil.getShakeVoice(NewsInformActivity.this) == 2) {
            BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(NewsInformActivity.this);
            builder.statusBarDrawable = R.mipmap.sto_logo;    //设置通知栏小图标
            builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;    //设置点击通知栏后，通知栏自动消失
            builder.notificationDefaults = Notification.DEFAULT_VIBRATE;    //设置震动
            JPushInterface.setPushNotificationBuilder(3, builder);
        } else if (SharedPrefUtil.getShakeVoice(NewsInformActivity.this) == 3) {
            BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(NewsInformActivity.this);
            builder.statusBarDrawable = R.mipmap.sto_logo;    //设置通知栏小图标
            builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;    //设置点击通知栏后，通知栏自动消失
            JPushInterface.setPushNotificationBuilder(4, builder);
        }
    }

}
