/*
 * Checks the server for a newer app version and, once the user confirms, downloads the APK and
 * launches its installation. checkUpdate runs a NetworkTask whose background step asks the user
 * service for version info. Its completion step picks a forced-update dialog, a normal update
 * dialog, or an up-to-date toast. Both dialogs delete an earlier APK and call downloadApk, which
 * downloads on a new thread and then calls installApk. Failures are posted to the handler field so
 * the toast runs on the handler's thread.
 */
package com.jaldavo.express.util;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import com.jaldavo.express.R;
import com.jaldavo.express.AppConfig;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.bean.Version;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.ui.AlertDialogBuilder;

import java.io.File;

@SuppressLint({"HandlerLeak", "SdCardPath"})
public class UpdateManager {
    private Context context = null;
    private NotificationManager notificationManager = null;
    // Uses the same file name FileDownloader writes, so the dialogs can delete an earlier copy
    // before downloading.
    private String apkPath = "/sdcard/StoExpressAndroid.apk";
    private final int failWhat = 1;
    // Only the value 1 enables the already-latest toast; any other value stays silent when no
    // update exists.
    private int checkType;
    // Built with the no-argument constructor, so it is bound to the Looper of the thread that
    // creates UpdateManager; that thread must have one, normally the main thread.
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case failWhat:
                    // msg.obj carries the Context the download was started with.
                    Toast.makeText((Context) msg.obj, "下载新版本失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    public UpdateManager(Context c, int checkType) {
        this.context = c;
        this.checkType = checkType;
    }

    private void showUnavailableDialog(final String url) {
        // The message adds a non-WIFI warning unless AppUtils reports the network type as WIFI.
        new AlertDialogBuilder(this.context).build().setTitle("提示").setMessage(AppUtils.getNetworkType(this.context) == ConnectivityManager.TYPE_WIFI ? "当前版本不可用，是否现在下载最新版本？" : "当前为非WIFI环境,当前版本不可用，是否现在下载最新版本？")
                .setCancelable(false).setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File file = new File(UpdateManager.this.apkPath);
                if (file.exists()) {
                    file.delete();
                }
                UpdateManager.this.downloadApk(UpdateManager.this.context, url);
            }
        }).setNegativeButton("取消", null).show();
    }

    private void showNewVersionDialog(final String url) {
        new AlertDialogBuilder(this.context).build().setTitle("提示").setMessage(AppUtils.getNetworkType(this.context) == ConnectivityManager.TYPE_WIFI ? "检测到最新版本，是否现在下载？" : "当前为非WIFI环境,检测到最新版本，是否现在下载？")
                .setCancelable(false).setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File file = new File(UpdateManager.this.apkPath);
                if (file.exists()) {
                    file.delete();
                }
                UpdateManager.this.downloadApk(UpdateManager.this.context, url);
            }
        }).setNegativeButton("取消", null).show();
    }


    public void checkUpdate() {
        // In this anonymous NetworkTask, doInBackground forwards to fetchVersion, and
        // onPostExecute casts the result back and hands it to handleVersionResult.
        NetworkTask task = new NetworkTask(this.context) {

            @Override
            public void showNetworkError() {
                ToastUtil.showToast(UpdateManager.this.context, UpdateManager.this.context.getResources().getString(R.string.no_net));
            }

            protected ResultBean<Version> fetchVersion(Void... voids) {
                return ServiceProvider.getUserService().checkVersion(
                        AppUtils.getVersionName(UpdateManager.this.context),
                        "1");
            }

            protected void handleVersionResult(ResultBean<Version> resultBean) {
                // Acts only on rc 0 with data and a versionNo; any other response, including null,
                // produces no dialog and no toast.
                if (resultBean != null && resultBean.rc == 0 && resultBean.data != null && resultBean.data.versionNo != null) {
                    // When isUseful is 1, the version comparison is skipped and the
                    // unavailable-version dialog is shown instead.
                    if (resultBean.data.isUseful == 1) {
                        AppConfig.msgCount = 1;
                        UpdateManager.this.showUnavailableDialog(resultBean.data.path);
                        return;
                    }
                    String[] currentParts = AppUtils.getVersionName(UpdateManager.this.context).split("\\.");
                    String[] newParts = resultBean.data.versionNo.split("\\.");
                    int newer = 0;
                    // Compares dot-separated segments numerically, padding the shorter version
                    // with 0 and stopping at the first difference; each segment must parse as an
                    // integer. For example, current 2.3.1 against server 2.10 gives 2-2=0, then
                    // 10-3=7, so newer is positive. Comparing 2.3 with 2.3.0 stays 0.
                    for (int i = 0; newer == 0 && i < Math.max(currentParts.length, newParts.length); i++) {
                        newer = Integer.parseInt(i < newParts.length ? newParts[i] : "0") - Integer.parseInt(i < currentParts.length ? currentParts[i] : "0");
                    }
                    if (newer > 0) {
                        UpdateManager.this.showNewVersionDialog(resultBean.data.path);
                    } else if (UpdateManager.this.checkType == 1) {
                        ToastUtil.showToast(UpdateManager.this.context, "当前已是最新版本");
                    }
                }
            }

            @Override
            protected void onPostExecute(Object resultBean) {
                handleVersionResult((ResultBean) resultBean);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return fetchVersion((Void[]) params);
            }
        };
        // An empty Void array is passed as the task parameters; fetchVersion ignores them.
        task.executeIfOnline(new Void[0]);
    }

    protected void installApk(final Context context, File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer start from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android N, file URIs cannot be handed to another app, so a FileProvider content URI
        // with a read grant is used. The authority string must match a provider declared for this
        // app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(context, "sto.com.express.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    // The progress dialog is shown on the calling thread while the download runs on a new thread
    // that updates its progress.
    protected void downloadApk(final Context context, final String url) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setMessage("正在下载更新");
        progressDialog.show();
        new Thread() {
            @Override
            public void run() {
                File file = null;
                try {
                    file = FileDownloader.downloadApk(url,
                            progressDialog);
                    Thread.sleep(500L);
                    // If FileDownloader returned null because storage was not mounted, installApk
                    // throws on the null file and control reaches the catch block below.
                    UpdateManager.this.installApk(context, file);
                    progressDialog.dismiss();
                } catch (Exception e) {
                    progressDialog.dismiss();
                    // Any failure, including an IOException from the download, dismisses the
                    // dialog and posts failWhat so the handler shows the failure toast.
                    android.os.Message msg = new android.os.Message();
                    msg.what = failWhat;
                    msg.obj = context;
                    (UpdateManager.this.handler).sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
