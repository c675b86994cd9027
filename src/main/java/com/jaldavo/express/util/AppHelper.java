/*
 * Static helpers used by screens: reading one contact row into a User, building a standard no-data
 * view, checking for a session id, computing a two-hour time window from the server-adjusted
 * clock, and checking a waybill number's length with a toast when it is rejected. The methods
 * share no state with each other. The login check and the time window read AppConfig statics.
 */
package com.jaldavo.express.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.AbsListView;

import com.jaldavo.express.R;
import com.jaldavo.express.AppConfig;
import com.jaldavo.express.bean.User;
import com.jaldavo.express.ui.StoCommonView;

public class AppHelper {


    /**
     * Expects the cursor to sit on a Contacts row that includes DISPLAY_NAME, HAS_PHONE_NUMBER and
     * _ID. When the contact has phone numbers, a second query walks every Phone row for that
     * contact id. Each row overwrites phone, so the number kept is the one from the last row. With
     * no numbers, mobileNo stays empty.
     */
    public static User readContact(Context context, Cursor cursor) {
        User contact = new User();
        //联系人姓名
        contact.userName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        //联系人号码
        String phone = "";
        if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            Cursor phones = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id, null, null);
            if (phones.moveToFirst()) {
                while (!phones.isAfterLast()) {
                    int index = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int type_index = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                    int type = phones.getInt(type_index);
                    phone = phones.getString(index);
                    phones.moveToNext();
                }
            }
            if (!phones.isClosed()) {
                phones.close();
            }
        }
        contact.mobileNo = phone;
        return contact;
    }

    /**
     * Builds the placeholder shown when a list has no data: a gray 14dp description, 10dp of
     * spacing and a 69x47dp image. AbsListView.LayoutParams with a fixed 300dp height let it be
     * added straight into a list view.
     */
    public static StoCommonView createEmptyView(Context context, String txt) {
        StoCommonView emptyView = new StoCommonView(context);
        emptyView.setDesText(txt);
        emptyView.setDesTextSize(AppUtils.dp2px(context, 14.0F));
        emptyView.setVerticalSpace(AppUtils.dp2px(context, 10.0F));
        emptyView.setDesTextColor(context.getResources().getColor(R.color.tv_gray));
        emptyView.setImage(context.getResources().getDrawable(R.mipmap.nodata));
        emptyView.setImageSize(AppUtils.dp2px(context, 69.0F), AppUtils.dp2px(context, 47.0F));
        emptyView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AppUtils.dp2px(context, 300.0F)));
        return emptyView;
    }

    /**
     * @return 是否已经登录
     */
    public static boolean isLoggedIn() {
        // Any non-empty session id counts as logged in; null or zero length means logged out.
        return !TextUtils.isEmpty(AppConfig.sessionId);
    }


    /**
     * Returns "start,end" for a two-hour window, using the local clock shifted by
     * AppConfig.serverTimeOffset. It relies on DateUtil.formatDateTime giving a date, a space,
     * then a colon-separated time. Before 09:00 the window is today 09:00-11:00, and from 16:00 on
     * it is tomorrow 09:00-11:00. Otherwise it starts at the next half or full hour, so at 15:45
     * it is today 16:00:00 to 18:00:00.
     */
    public static String getAvailableTimeSlots() {
        long time = System.currentTimeMillis() + AppConfig.serverTimeOffset;
        String currentDateTime = DateUtil.formatDateTime(time);
        String current = currentDateTime.split(" ")[1].trim();
        String currentDate = DateUtil.formatDateTime(time).split(" ")[0].trim();
        String currentHour = current.split(":")[0];
        String startTime = "";
        String endTime = "";
        //判断当前时间是否早于规定有效时间
        if (Integer.parseInt(currentHour) < 9) {
            startTime = currentDate + " " + "09" + ":00:00";
            endTime = currentDate + " " + "11" + ":00:00";
        } else {
            if (Integer.parseInt(currentHour) >= 16) {//当且天有效时间段已过,返回明天的日期时间段
                // Adding one day in milliseconds (86,400,000, which fits in an int) before
                // formatting gives tomorrow's date part.
                currentDate = DateUtil.formatDateTime(time + 24 * 60 * 60 * 1000).split(" ")[0].trim();
                startTime = currentDate + " " + "09" + ":00:00";
                endTime = currentDate + " " + "11" + ":00:00";

            } else {
                if (Integer.parseInt(current.split(":")[1]) < 30) {
                    //在10:00-10:29之间,返回:10:30:00-12:30:00
                    startTime = Integer.parseInt(current.split(":")[0]) + ":" + "30" + ":00";
                    // The int additions run before the string concatenation because evaluation
                    // goes left to right, so hour 14 yields "16:30:00", not "142:30:00".
                    endTime = Integer.parseInt(current.split(":")[0]) + 2 + ":" + "30" + ":00";
                } else {//在10:30-10:59之间,返回:11:00:00-13:00:00
                    startTime = Integer.parseInt(current.split(":")[0]) + 1 + ":" + "00" + ":00";
                    // The same left-to-right rule applies: hour + 1 + 2 is summed first, so hour
                    // 15 gives "18:00:00".
                    endTime = Integer.parseInt(current.split(":")[0]) + 1 + 2 + ":" + "00" + ":00";
                }

                // Only this branch still needs the date prefix; the other two branches already
                // built full date-time strings.
                startTime = currentDate + " " + startTime;
                endTime = currentDate + " " + endTime;
            }
        }

        return startTime + "," + endTime;
    }

    /**
     * Accepts only non-empty values of 12 or 13 characters; any other input shows a toast and
     * returns false. The characters themselves are not checked.
     */
    public static boolean isValidWaybillNo(Context context, String waybillNo) {
        if (TextUtils.isEmpty(waybillNo)) {
            ToastUtil.showToast(context, context.getResources().getString(R.string.query_null));
        } else if (waybillNo.length() != 12 && waybillNo.length() != 13) {
            ToastUtil.showToast(context, context.getResources().getString(R.string.query_error));
        } else {
            return true;
        }
        return false;
    }
}
