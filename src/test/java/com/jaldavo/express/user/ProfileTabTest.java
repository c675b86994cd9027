/*
 * Drives MainActivity's profile tab under Robolectric, using the static helpers from TestSupport
 * to open the tab, click views, answer dialogs, log in and read the next started intent. The tests
 * check four things. First, while logged out, the rows that need an account ask for a login and
 * start nothing until it is accepted. Second, once logged in, every row opens its screen. Third,
 * after AppConfig's session fields are blanked, a fresh login shows the new account. Fourth, both
 * avatar paths, album and camera, end with a 50 by 50 pixel avatar. Each check reads one started
 * intent, so one click is expected to start at most one activity.
 */
package com.jaldavo.express.user;

import static com.jaldavo.express.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.activity.MainActivity;
import com.jaldavo.express.activity.address.ChooseAddressActivity;
import com.jaldavo.express.activity.order.OrderListStatusActivity;
import com.jaldavo.express.activity.user.FeedBackActivity;
import com.jaldavo.express.activity.user.LoginActivity;
import com.jaldavo.express.activity.user.MyCollectActivity;
import com.jaldavo.express.activity.user.NoticeCenterActivity;
import com.jaldavo.express.activity.user.SettingActivity;
import com.jaldavo.express.activity.user.UserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The profile tab: its header by login state, its rows, the call sheet and the avatar sheet. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTabTest {

    /**
     * Compares class names as strings; when the click starts nothing, next gives null (as
     * rowsWhenLoggedOut relies on), and this throws NullPointerException instead of failing the
     * assertEquals.
     */
    private static void assertOpens(MainActivity main, int row, Class<? extends Activity> screen) {
        click(main, row);
        assertEquals(screen.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void rowsWhenLoggedOut() {
        // Logged out, the header shows tvLogin and hides rlSucess; rowsWhenLoggedIn checks the
        // reverse.
        MainActivity main = mainTab(R.id.scv_my).get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvLogin).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rlSucess).getVisibility());
        // Each of these rows must only raise the login prompt; the negative button just dismisses
        // it, and accepting is checked once after the loop with svFeedBack.
        for (int row : new int[]{R.id.svAddress, R.id.svMyOrder, R.id.svMyCollect, R.id.svFeedBack}) {
            click(main, row);
            assertEquals("您还没有登录，是否现在登录", dialogMessage());
            assertEquals(null, next(main));
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_neg).performClick();
        }
        // confirm accepts the prompt, which must lead to LoginActivity rather than the row's own
        // screen.
        click(main, R.id.svFeedBack);
        confirm(null);
        assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());

        // Notices and settings need no account, so they open directly even while logged out.
        assertOpens(main, R.id.svNews, NoticeCenterActivity.class);
        assertOpens(main, R.id.svSet, SettingActivity.class);
        // The contact row shows a sheet whose item label carries the number; choosing it must
        // start ACTION_CALL, which dials at once, unlike ACTION_DIAL, while Robolectric only
        // records the intent.
        click(main, R.id.svContact);
        clickInDialog("拨打电话--55555");
        Intent call = next(main);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:55555", call.getDataString());
    }

    @Test
    public void rowsWhenLoggedIn() {
        // Registers the account on the test server first, so logIn succeeds and the header can be
        // matched against this number.
        String mobile = newMobile();
        server().addUser(mobile, "pass01");
        logIn(mobile, "pass01");
        MainActivity main = mainTab(R.id.scv_my).get();
        assertEquals(View.GONE, main.findViewById(R.id.tvLogin).getVisibility());
        assertEquals(mobile, text(main, R.id.tvPhone));
        // Once logged in, rlSucess is the header shown, and it opens the account screen.
        assertOpens(main, R.id.rlSucess, UserActivity.class);
        assertOpens(main, R.id.svAddress, ChooseAddressActivity.class);
        assertOpens(main, R.id.svMyOrder, OrderListStatusActivity.class);
        assertOpens(main, R.id.svMyCollect, MyCollectActivity.class);
        assertOpens(main, R.id.svFeedBack, FeedBackActivity.class);
    }

    /** The session is lost (the process restarted without the splash) while the saved user stays: logging in anew replaces it. */
    @Test
    public void logInAgainAfterLostSessionShowsTheNewAccount() {
        String first = newMobile();
        String second = newMobile();
        server().addUser(first, "pass01");
        server().addUser(second, "pass02");
        logIn(first, "pass01");
        // Blanking only these two fields makes the tab treat the user as logged out, which the
        // login prompt at svAddress below confirms.
        AppConfig.sessionId = "";
        AppConfig.mobileNo = "";

        ActivityController<MainActivity> main = mainTab(R.id.scv_my);
        click(main.get(), R.id.svAddress);
        confirm(null);
        // Logs in through the LoginActivity that the accepted prompt started, not through a new
        // one.
        logIn(openNext(main.get(), LoginActivity.class), second, "pass02");
        waitToast("登录成功");

        // Pausing and resuming takes the place of coming back from the login screen, so the tab
        // rebuilds its header from the second login.
        main.pause().resume();
        assertEquals(second, text(main.get(), R.id.tvPhone));
        click(main.get(), R.id.rlSucess);
        UserActivity account = openNext(main.get(), UserActivity.class);
        // The account screen masks the middle digits: for an 11-digit number such as 13800138000
        // this is "138" + "****" + "8000", since substring(7) keeps the last four.
        assertEquals("已绑定手机号" + second.substring(0, 3) + "****" + second.substring(7),
                text(account, R.id.tv_phone));
        // The shared config must now hold the second account, not the first user who was saved
        // before the session was lost.
        assertEquals(second, AppConfig.mobileNo);
    }

    /**
     * A blank 120 pixel square, so a 50 pixel avatar proves the app scaled the image; PNG is
     * lossless, so the quality of 100 has no effect.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * The cast fails with ClassCastException if the app set any drawable other than a
     * BitmapDrawable.
     */
    private static void assertAvatarIs50px(MainActivity main) {
        ImageView icon = main.findViewById(R.id.ivIcon);
        Bitmap avatar = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        assertEquals(50, avatar.getWidth());
        assertEquals(50, avatar.getHeight());
    }

    @Test
    public void changeAvatarFromAlbumAndCamera() throws IOException {
        MainActivity main = mainTab(R.id.scv_my).get();
        ShadowActivity shadow = shadowOf(main);

        click(main, R.id.ivIcon);
        clickInDialog("从相册获取");
        // peek leaves the intent queued; receiveResult below looks up the request code the app
        // started it with, so the result reaches the app's onActivityResult.
        Intent pick = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The app reads the picked image through the content resolver, which now answers this uri
        // with fresh PNG bytes; the stream can be read only once.
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png()));
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertAvatarIs50px(main);

        ((ImageView) main.findViewById(R.id.ivIcon)).setImageDrawable(null);
        click(main, R.id.ivIcon);
        clickInDialog("拍照");
        Intent capture = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app must hand the camera this exact file through EXTRA_OUTPUT; the test then writes
        // the image there in the camera's place.
        File photo = new File(Environment.getExternalStorageDirectory(), "image.jpg");
        assertEquals(Uri.fromFile(photo), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // FileOutputStream throws FileNotFoundException when the parent directory is missing, so
        // it is created first.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(png());
        }
        // the camera wrote the file it was given and, as it usually does then, returns no data
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        assertAvatarIs50px(main);
    }
}
