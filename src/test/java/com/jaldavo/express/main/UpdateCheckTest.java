/*
 * Checks the update check against the test server. It runs at start once storage may be written,
 * or from the Settings row. A newer version is downloaded behind a progress dialog and handed to
 * the package installer. The same version from Settings reports it is already the latest, or that
 * there is no network when offline. A version below the usable minimum forces an uncancelable
 * dialog, and order entry points then refuse with a toast. The server instance is shared, and
 * restore puts the published versions back after every test.
 */
package com.jaldavo.express.main;

import static com.jaldavo.express.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.jaldavo.express.R;
import com.jaldavo.express.TestSupport;
import com.jaldavo.express.activity.MainActivity;
import com.jaldavo.express.activity.user.SettingActivity;
import com.jaldavo.express.server.ExpressServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** The update check: at start once storage may be written, and from Settings' row. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * Judging by the tests, publishVersion takes the latest version then the minimum usable one;
     * restore sets both to 1.0 so a later test is not prompted by this test's versions.
     */
    private final ExpressServer server = TestSupport.server();

    @After
    public void restore() {
        server.publishVersion("1.0", "1.0");
    }

    /**
     * Granting storage before setup lets the check run at start without a permission request.
     */
    private MainActivity startMainWithStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Waits until a dialog exists and is showing, since the check answers asynchronously.
     */
    private static Dialog shownDialog() {
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }


    @Test
    public void newerVersionIsDownloadedWithProgressAndHandedToTheInstaller() throws Exception {
        // A newer latest version with 1.0 still usable gives the optional download prompt, and
        // mounted storage lets the file be written.
        server.publishVersion("1.0.1", "1.0");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = startMainWithStorage();

        Dialog dialog = shownDialog();
        assertEquals("当前为非WIFI环境,检测到最新版本，是否现在下载？", dialogMessage());
        // The progress dialog is taken right after the click, while it is the latest dialog, so
        // its final progress can be checked later.
        dialog.findViewById(R.id.btn_pos).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        // The installer intent is ACTION_VIEW with the APK MIME type and a content URI through the
        // app's file provider authority.
        Intent install = next(main);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("sto.com.express.fileprovider", install.getData().getAuthority());
        assertEquals(100, progress.getProgress());
        TestSupport.waitFor(() -> !progress.isShowing());
        // The bytes served at the download URL must equal the file saved on external storage, so
        // the download is checked whole and not only by name.
        byte[] served;
        try (InputStream in = new URL(server.getBaseUrl() + "/download/ExpressApp.apk").openStream()) {
            served = in.readAllBytes();
        }
        assertEquals("StoExpressAndroid.apk", install.getData().getLastPathSegment());
        File apk = new File(Environment.getExternalStorageDirectory(), "StoExpressAndroid.apk");
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void sameVersionFromSettingsIsAlreadyTheLatestAndOfflineSaysSo() {
        // With no active network the row shows the no-network toast and sends no request.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        click(settings, R.id.svUpdateVer);
        assertEquals(settings.getString(R.string.no_net), ShadowToast.getTextOfLatestToast());

        // Online again with the same version, only the already-latest toast appears and no dialog
        // is shown.
        shadowOf(cm).setActiveNetworkInfo(online);
        click(settings, R.id.svUpdateVer);
        waitToast("当前已是最新版本");
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unusableVersionForcesTheDialogAndOrdersAreRefused() {
        server.publishVersion("1.1", "1.1");
        // Storage is not granted here, so the check waits; feeding a granted result with request
        // code 1 starts it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The check waits for the storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        Dialog dialog = shownDialog();
        assertEquals("当前为非WIFI环境,当前版本不可用，是否现在下载最新版本？", dialogMessage());
        // For an unusable version the dialog cannot be dismissed without choosing.
        assertFalse(shadowOf(dialog).isCancelable());
        // No storage mounted: the download fails and the version stays unusable.
        dialog.findViewById(R.id.btn_pos).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitToast("下载新版本失败");
        assertFalse(progress.isShowing());
        // Cleared so the later next(main) checks only the quick-order tile.
        shadowOf(main).clearNextStartedActivities();

        click(main, R.id.home_arl_quick);
        assertEquals("当前版本不可以用，请您下载更新", ShadowToast.getTextOfLatestToast());
        assertNull(next(main));
        click(main, R.id.scv_send);
        TestSupport.idleFor(100);
        // Reset so the assertion reads the toast from the commit button and not the earlier one
        // from the tile.
        ShadowToast.reset();
        click(main, R.id.bt_commit);
        assertEquals("当前版本不可以用，请您下载更新", ShadowToast.getTextOfLatestToast());
    }
}
