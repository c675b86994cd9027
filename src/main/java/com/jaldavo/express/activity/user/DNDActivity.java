/*
 * Lets the user pick one of three push-notification time modes, stores the choice under "dnd_key"
 * as "0", "1" or "2", and applies it to JPush. initData restores the stored mode and shows that
 * row's check icon. Taps on the three rows only change mode and the icons. Saving and the JPush
 * call happen in onPause, so the choice takes effect when the page is left or covered, not on tap.
 */
package com.jaldavo.express.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.jaldavo.express.R;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.util.SharedPrefUtil;

import java.util.HashSet;
import java.util.Set;

import org.xutils.view.annotation.ViewInject;

/**
 * @Function 免打扰设置
 */
public class DNDActivity extends BaseActivity {

    @ViewInject(R.id.rlAllDay)
    private RelativeLayout allDayLayout;
    @ViewInject(R.id.rlMiddle)
    private RelativeLayout middleLayout;
    @ViewInject(R.id.rlNo)
    private RelativeLayout noLayout;

    @ViewInject(R.id.ivAllDay)
    private ImageView allDayIcon;
    @ViewInject(R.id.ivMiddle)
    private ImageView middleIcon;
    @ViewInject(R.id.ivNo)
    private ImageView noIcon;


    /**
     * Empty day set used by mode 2; it is created in initData and never filled.
     */
    private Set<Integer> noWeekDays;
    /**
     * Holds 0, 1 or 2, matching the stored string. It starts at 0, so a missing key behaves like
     * mode 0.
     */
    private int mode = 0;

    /**
     * Builds a fresh set of the seven day indexes 0 to 6 on each call.
     */
    private Set<Integer> allWeekDays() {
        Set<Integer> days = new HashSet<Integer>();
        days.add(0);
        days.add(1);
        days.add(2);
        days.add(3);
        days.add(4);
        days.add(5);
        days.add(6);

        return days;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        bindBackButton();
        setTitleText("免打扰设置");

        // A stored value other than the three known strings leaves mode at 0 and the icons as the
        // layout set them.
        String savedMode = SharedPrefUtil.getString(this, "dnd_key", "0");
        if ("0".equals(savedMode)) {
            mode = 0;
            allDayIcon.setVisibility(View.VISIBLE);
            middleIcon.setVisibility(View.GONE);
            noIcon.setVisibility(View.GONE);
        } else if ("1".equals(savedMode)) {
            mode = 1;
            allDayIcon.setVisibility(View.GONE);
            middleIcon.setVisibility(View.VISIBLE);
            noIcon.setVisibility(View.GONE);
        } else if ("2".equals(savedMode)) {
            mode = 2;
            allDayIcon.setVisibility(View.GONE);
            middleIcon.setVisibility(View.GONE);
            noIcon.setVisibility(View.VISIBLE);
        }

        noWeekDays = new HashSet<Integer>();

    }

    @Override
    public int getLayoutId() {
        return R.layout.act_dnd;
    }

    @Override
    public void initView() {
        allDayLayout.setOnClickListener(this);
        middleLayout.setOnClickListener(this);
        noLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlAllDay:
                mode = 0;
                allDayIcon.setVisibility(View.VISIBLE);
                middleIcon.setVisibility(View.GONE);
                noIcon.setVisibility(View.GONE);
                break;
            case R.id.rlMiddle:
                allDayIcon.setVisibility(View.GONE);
                middleIcon.setVisibility(View.VISIBLE);
                noIcon.setVisibility(View.GONE);
                mode = 1;
                break;
            case R.id.rlNo:
                allDayIcon.setVisibility(View.GONE);
                middleIcon.setVisibility(View.GONE);
                noIcon.setVisibility(View.VISIBLE);
                mode = 2;
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, even if nothing changed. Mode 0 allows pushes on all seven days
        // from hour 0 to 23. Mode 1 allows them on all days from hour 8 to 22. Mode 2 passes the
        // empty day set with hours 0 to 0.
        switch (mode) {
            case 0:
                SharedPrefUtil.putString(DNDActivity.this, "dnd_key", "0");
                JPushInterface.setPushTime(getApplicationContext(), allWeekDays(), 0, 23);
                break;
            case 1:
                SharedPrefUtil.putString(DNDActivity.this, "dnd_key", "1");
                JPushInterface.setPushTime(getApplicationContext(), allWeekDays(), 8, 22);
                break;
            case 2:
                SharedPrefUtil.putString(DNDActivity.this, "dnd_key", "2");
                JPushInterface.setPushTime(getApplicationContext(), noWeekDays, 0, 0);
                break;
            default:
                break;
        }
    }
}
