/*
 * Runs the profile tab: it shows the stored user's phone number or a login prompt, lets the user
 * pick a new avatar from the camera or the gallery, and sends each menu row to its screen.
 * onResume reads the user from UserDao each time the tab comes back, so a login made on another
 * screen shows up on return. Avatar choice starts an activity for result with request code 0 for
 * the camera or 1 for the album. onActivityResult then scales the image to 50 by 50 and shows it.
 * A receiver for the message count action lives from onStart to onStop and calls refreshUserInfo
 * on each broadcast.
 */
package com.jaldavo.express.address;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldavo.express.R;
import com.jaldavo.express.activity.address.ChooseAddressActivity;
import com.jaldavo.express.activity.order.OrderListStatusActivity;
import com.jaldavo.express.activity.user.FeedBackActivity;
import com.jaldavo.express.activity.user.LoginActivity;
import com.jaldavo.express.activity.user.MyCollectActivity;
import com.jaldavo.express.activity.user.NoticeCenterActivity;
import com.jaldavo.express.activity.user.SettingActivity;
import com.jaldavo.express.activity.user.UserActivity;
import com.jaldavo.express.base.BaseFragment;
import com.jaldavo.express.bean.User;
import com.jaldavo.express.db.dao.UserDao;
import com.jaldavo.express.ui.MySelfSheetDialog;
import com.jaldavo.express.ui.StoView;
import com.jaldavo.express.util.AppHelper;
import com.jaldavo.express.util.BitmapUtils;
import com.jaldavo.express.util.DialogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xutils.view.annotation.ViewInject;

public class MineFragment extends BaseFragment {

    @ViewInject(R.id.tvLogin)
    private TextView loginText;// 登录提示
    @ViewInject(R.id.ivIcon)
    private ImageView iconView;// 头像
    @ViewInject(R.id.rlSucess)
    private RelativeLayout successLayout;// 成功显示的部分
    @ViewInject(R.id.svAddress)
    private StoView addressView;// 常用地址
    @ViewInject(R.id.svMyOrder)
    private StoView orderView;// 我的订单
    @ViewInject(R.id.svMyCollect)
    private StoView collectView;// 我的收藏
    @ViewInject(R.id.svNews)
    private StoView newsView;// 消息中心
    @ViewInject(R.id.svContact)
    private StoView contactView;// 联系我们
    @ViewInject(R.id.svFeedBack)
    private StoView feedbackView;// 意见反馈
    @ViewInject(R.id.svSet)
    private StoView settingView;// 设置
    @ViewInject(R.id.tvName)
    private TextView nameText;// 姓名
    @ViewInject(R.id.tvPhone)
    private TextView phoneText;// 手机号

    /**
     * onActivityResult uses these request codes to tell the two avatar sources apart, so they must
     * stay distinct.
     */
    private final int cameraRequest = 0;
    private final int albumRequest = 1;
    /**
     * Created in onStart when null and set back to null in onStop, so each start registers a new
     * receiver.
     */
    private MessageCountReceiver receiver;

    /**
     * Each sheet item starts a different activity for result, so onActivityResult can tell the
     * image sources apart by request code.
     */
    private void showAvatarDialog() {
        new MySelfSheetDialog(getActivity()).builder().setCancelable(false).setCanceledOnTouchOutside(true)
                .addSheetItem("拍照", MySelfSheetDialog.SheetItemColor.Orange, new MySelfSheetDialog.OnSheetItemClickListener() {

                    @Override
                    public void onItemClick(int which) {
                        // The camera writes the full photo to image.jpg at the root of external
                        // storage. onActivityResult later decodes it from that same path, so both
                        // places must use the same name.
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // 指定调用相机拍照后照片的储存路径
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg")));
                        startActivityForResult(intent, cameraRequest);

                    }
                }).addSheetItem("从相册获取", MySelfSheetDialog.SheetItemColor.Orange, new MySelfSheetDialog.OnSheetItemClickListener() {

                    @Override
                    public void onItemClick(int which) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(intent, albumRequest);
                    }
                }).show();
    }

    private void refreshUserInfo() {

    }

    private void navigateTo(Class activityClass) {
        Intent intent = new Intent(getActivity(), activityClass);
        startActivity(intent);
    }

    /**
     * Routes every clickable row and the avatar to onClick, which dispatches on the view id.
     */
    @Override
    public void initView() {
        loginText.setOnClickListener(this);
        iconView.setOnClickListener(this);
        successLayout.setOnClickListener(this);
        addressView.setOnClickListener(this);
        orderView.setOnClickListener(this);
        collectView.setOnClickListener(this);
        newsView.setOnClickListener(this);
        contactView.setOnClickListener(this);
        feedbackView.setOnClickListener(this);
        settingView.setOnClickListener(this);
    }

    @SuppressLint("InflateParams")
    @Override
    public View createView(LayoutInflater inflater) {
        rootView = inflater.inflate(R.layout.fragment_myinfo, null);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera writes to the EXTRA_OUTPUT file and usually returns no data intent, so its
        // branch acts on RESULT_OK; the album branch acts only when the data intent is non-null.
        if (requestCode == cameraRequest) {// 拍照
            if (resultCode == Activity.RESULT_OK) {
                // Must match the EXTRA_OUTPUT file set in showAvatarDialog.
                String pathString = Environment.getExternalStorageDirectory() + "/image.jpg";
                Bitmap bitmap = BitmapFactory.decodeFile(pathString);
                // decodeFile returns null when the file is missing or is not an image, for example
                // when the camera saved nothing; the avatar then stays unchanged.
                if (bitmap == null)
                    return;
                // The source bitmap is recycled right after scaling, so only the 50 by 50 result
                // is kept for the view.
                Bitmap temp = BitmapUtils.scaleBitmap(bitmap, 50, 50);
                bitmap.recycle();
                iconView.setImageBitmap(temp); // 将图片显示到ImageView中
            }
        } else if (requestCode == albumRequest) {// 从相册获取
            if (data != null) {
                // 对获取到的对象进行处理
                ContentResolver cr = context.getContentResolver();
                Uri uri = data.getData();
                try {
                    // getBitmap decodes the image behind the content URI. A missing or unreadable
                    // source raises the exceptions below, which are only logged, and the old
                    // avatar remains.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
                    if (bitmap == null)
                        return;
                    Bitmap temp = BitmapUtils.scaleBitmap(bitmap, 50, 50);
                    bitmap.recycle();
                    iconView.setImageBitmap(temp); // 将图片显示到ImageView中

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Paired with onStop, which unregisters the receiver and clears the field.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jaldavo.express.update.messagecount");
        if (receiver == null) {
            receiver = new MessageCountReceiver();
        }
        context.registerReceiver(receiver, intentFilter);
    }

    /**
     * With a stored user, the details layout shows the phone number and the name is hidden;
     * without one, only the login prompt shows.
     */
    @Override
    public void onResume() {
        super.onResume();
        User user = new UserDao(context).getUser();
        if (user != null) {
            successLayout.setVisibility(View.VISIBLE);
            loginText.setVisibility(View.GONE);
            phoneText.setText(user.mobileNo);
            nameText.setVisibility(View.GONE);
        } else {

            successLayout.setVisibility(View.GONE);
            loginText.setVisibility(View.VISIBLE);
        }
        refreshUserInfo();
    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onStop() {
        super.onStop();
        // unregisterReceiver throws when the receiver is not registered, so this depends on
        // onStart having run first.
        context.unregisterReceiver(receiver);
        receiver = null;
    }

    /**
     * The address, order, collect and feedback rows need a login and show DialogUtil's login
     * prompt otherwise. The header, notices, avatar, login, contact and settings rows act without
     * that check.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlSucess:
                navigateTo(UserActivity.class);
                break;
            case R.id.svNews:
                navigateTo(NoticeCenterActivity.class);
                break;
            case R.id.ivIcon:// 头像
                showAvatarDialog();
                break;
            case R.id.tvLogin:// 登录提示
                navigateTo(LoginActivity.class);
                break;
            case R.id.svAddress:// 常用地址
                if (!AppHelper.isLoggedIn()) {
                    DialogUtil.showLoginPrompt(context);
                } else {
                    navigateTo(ChooseAddressActivity.class);
                }
                break;
            case R.id.svMyOrder:// 我的订单
                if (!AppHelper.isLoggedIn()) {
                    DialogUtil.showLoginPrompt(context);
                } else {
                    navigateTo(OrderListStatusActivity.class);
                }
                break;
            case R.id.svMyCollect:// 我的收藏
                if (!AppHelper.isLoggedIn()) {
                    DialogUtil.showLoginPrompt(context);
                } else {
                    navigateTo(MyCollectActivity.class);
                }
                break;
            case R.id.svFeedBack:// 意见反馈
                if (!AppHelper.isLoggedIn()) {
                    DialogUtil.showLoginPrompt(context);
                } else {
                    navigateTo(FeedBackActivity.class);
                }
                break;
            case R.id.svContact:
                // Opens a call sheet for the fixed number string passed here.
                DialogUtil.showCallSheet(context, "55555");
                break;
            case R.id.svSet:// 设置
                navigateTo(SettingActivity.class);
                break;
            default:
                break;
        }
    }

    /**
     * Handles the message count broadcast registered in onStart by calling refreshUserInfo; a
     * receiver registered this way runs on the main thread.
     */
    private class MessageCountReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUserInfo();
        }
    }
}
