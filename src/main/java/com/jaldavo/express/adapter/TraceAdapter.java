/*
 * Adapter for a waybill's tracking history that shows the bills list in reverse, so its last entry
 * is the top row. Each entry's time string is split at a space into a date part and an hour part
 * for two text views. The top row gets a distinct icon and the rest share another.
 */
package com.jaldavo.express.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldavo.express.R;
import com.jaldavo.express.bean.QueryBean;

import java.util.List;

public class TraceAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<QueryBean.BillDetail> bills;

    public TraceAdapter(Context context, List<QueryBean.BillDetail> bills) {
        this.bills = bills;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Splits on single spaces. A "date time" string gives two parts, a string without a space
     * gives one, and a null time throws.
     */
    private String[] splitTime(String dateTime) {
        return dateTime.split(" ");
    }

    @Override
    public int getCount() {
        // Unlike the other adapters, an empty list yields zero rows and no empty-state view.
        return bills.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TraceHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.code_query_item, null);
            holder = new TraceHolder();
            holder.hourText = (TextView) convertView.findViewById(R.id.tv_time_hour);
            holder.yearText = (TextView) convertView.findViewById(R.id.tv_time_year);
            holder.icon = (ImageView) convertView.findViewById(R.id.iv);
            holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
            convertView.setTag(holder);
        } else {
            holder = (TraceHolder) convertView.getTag();
        }

        // Reverse index: with 5 bills, position 0 reads index 4 and position 4 reads index 0.
        String time[] = splitTime(bills.get(bills.size() - position - 1).time);
        // Only a "date time" pair has an hour text; any other time clears it, so a recycled row
        // keeps no old hour. The first part always goes to yearText.
        holder.hourText.setText(time.length == 2 ? time[1] : "");
        holder.yearText.setText(time[0]);
        holder.contentText.setText(bills.get(bills.size() - position - 1).memo);
        // The top row, which holds the last entry in bills, gets the icon_ok icon, and every other
        // row gets icon_up.
        if (position == 0) {
            holder.icon.setBackgroundResource(R.mipmap.icon_ok);
        } else {
            holder.icon.setBackgroundResource(R.mipmap.icon_up);
        }
        return convertView;
    }

    static class TraceHolder {
        public TextView hourText, yearText, contentText;
        public ImageView icon;
    }
}
