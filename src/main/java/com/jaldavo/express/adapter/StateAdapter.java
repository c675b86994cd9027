/*
 * Adapter for a four-step shipment progress list: collected, in transit, out for delivery, signed.
 * type is the current step, from 0 to 3. Each row gets an icon and a text colour (#333333 dark,
 * #d9d9d9 gray) from a fixed table keyed by type and position. Row 0 is always dark with the same
 * icon.
 */
package com.jaldavo.express.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldavo.express.R;

public class StateAdapter extends BaseAdapter {
    /**
     * The four step labels. The count and order here set the row count and the positions the
     * switches below match.
     */
    private static String[] states = {"已揽件", "运输中", "派件中", "已签收"};
    /**
     * Current step, 0 to 3. With any other value rows 1 to 3 keep the icon and colour of the
     * freshly inflated or recycled view.
     */
    private int type;//当前状态
    private LayoutInflater inflater;

    public StateAdapter(Context context, int type) {
        this.type = type;
        inflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        return states.length;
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
        StateHolder holder;
        // Only one row layout is used, so a non-null view can always be reused with its
        // StateHolder tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.lv_state_item, null);
            holder = new StateHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_state);
            holder.label = (TextView) convertView.findViewById(R.id.tv_state);
            convertView.setTag(holder);
        } else {
            holder = (StateHolder) convertView.getTag();
        }
        holder.label.setText(states[position]);
        // The first step is styled the same for every type.
        if (position == 0) {
            holder.icon.setBackgroundResource(R.mipmap.one);
            holder.label.setTextColor(Color.parseColor("#333333"));
        }
        // 按当前状态设置后续步骤的图标和文字颜色
        if (type == 0) {
            // Type 0: rows 1 and 2 get icon four and row 3 gets icon five, all gray, so only row 0
            // is dark.
            switch (position) {
                case 1:
                    holder.icon.setBackgroundResource(R.mipmap.four);
                    holder.label.setTextColor(Color.parseColor("#d9d9d9"));
                    break;
                case 2:
                    holder.icon.setBackgroundResource(R.mipmap.four);
                    holder.label.setTextColor(Color.parseColor("#d9d9d9"));
                    break;
                case 3:
                    holder.icon.setBackgroundResource(R.mipmap.five);
                    holder.label.setTextColor(Color.parseColor("#d9d9d9"));
                    break;
            }
        } else if (type == 1) {
            // Type 1: row 1 is dark with icon three, and rows 2 and 3 stay gray with icons four
            // and five. The dark rows are 0 and 1.
            switch (position) {
                case 1:
                    holder.icon.setBackgroundResource(R.mipmap.three);
                    holder.label.setTextColor(Color.parseColor("#333333"));
                    break;
                case 2:
                    holder.icon.setBackgroundResource(R.mipmap.four);
                    holder.label.setTextColor(Color.parseColor("#d9d9d9"));
                    break;
                case 3:
                    holder.icon.setBackgroundResource(R.mipmap.five);
                    holder.label.setTextColor(Color.parseColor("#d9d9d9"));
                    break;
            }
        } else if (type == 2) {
            // Type 2: row 1 gets icon two, row 2 is dark with icon three, and row 3 stays gray
            // with icon five. Icon three again marks the last dark row.
            switch (position) {
                case 1:
                    holder.icon.setBackgroundResource(R.mipmap.two);
                    holder.label.setTextColor(Color.parseColor("#333333"));
                    break;
                case 2:
                    holder.icon.setBackgroundResource(R.mipmap.three);
                    holder.label.setTextColor(Color.parseColor("#333333"));
                    break;
                case 3:
                    holder.icon.setBackgroundResource(R.mipmap.five);
                    holder.label.setTextColor(Color.parseColor("#d9d9d9"));
                    break;
            }
        } else if (type == 3) {
            // Type 3: rows 1 and 2 get icon two and row 3 gets icon six, all dark, so every row is
            // dark. Across types the number of dark rows is type + 1.
            switch (position) {
                case 1:
                    holder.icon.setBackgroundResource(R.mipmap.two);
                    holder.label.setTextColor(Color.parseColor("#333333"));
                    break;
                case 2:
                    holder.icon.setBackgroundResource(R.mipmap.two);
                    holder.label.setTextColor(Color.parseColor("#333333"));
                    break;
                case 3:
                    holder.icon.setBackgroundResource(R.mipmap.six);
                    holder.label.setTextColor(Color.parseColor("#333333"));
                    break;
            }
        }
        return convertView;
    }

    private class StateHolder {
        ImageView icon;
        TextView label;
    }
}
