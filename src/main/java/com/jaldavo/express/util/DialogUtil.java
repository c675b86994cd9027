/*
 * Shows app-wide dialogs: one shared loading indicator, a prompt asking whether to log in now, and
 * a sheet offering to call a number. showLoading always dismisses any earlier loading dialog
 * first, so the static field tracks at most one. dismissLoading clears that field.
 */
package com.jaldavo.express.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.jaldavo.express.activity.user.LoginActivity;
import com.jaldavo.express.ui.AlertDialogBuilder;
import com.jaldavo.express.ui.LoadingDialog;
import com.jaldavo.express.ui.MySelfSheetDialog;

public class DialogUtil {
    /**
     * Keeps a context-bound dialog across calls until dismissLoading sets it back to null.
     */
    private static LoadingDialog loadingDialog;

    public static void dismissLoading() {
        // Once the field is null, repeated calls do nothing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }

    public static void showLoginPrompt(final Context context) {
        // Confirming starts LoginActivity from the given context; the cancel button has no
        // listener.
        new AlertDialogBuilder(context).build().setTitle("提示").setMessage("您还没有登录，是否现在登录").setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, LoginActivity.class);
                context.startActivity(i);
            }
        }).setNegativeButton("取消", null).show();
    }

    public static void showCallSheet(final Context context, final String phone) {
        new MySelfSheetDialog(context)
                .builder().setCancelable(false).setCanceledOnTouchOutside(true)
                .addSheetItem("拨打电话--" + phone,
                        MySelfSheetDialog.SheetItemColor.Orange, new MySelfSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onItemClick(int which) {
                        // ACTION_CALL places the call directly rather than opening the dialer,
                        // which requires the CALL_PHONE permission.
                        Intent i = new Intent("android.intent.action.CALL",
                                Uri.parse("tel:" + phone));
                        context.startActivity(i);
                    }
                }).show();
    }

    public static void showLoading(Context context, String title, boolean cancelable) {
        // Dismissing first keeps an earlier dialog from being left on screen with no reference
        // once the field is replaced.
        dismissLoading();
        loadingDialog = new LoadingDialog(context);
        if (!TextUtils.isEmpty(title)) {
            loadingDialog.setTitle(title);
        }
        loadingDialog.setCancelable(cancelable);
        loadingDialog.show();
    }

}
