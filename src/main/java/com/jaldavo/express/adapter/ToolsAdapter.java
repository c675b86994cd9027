/*
 * Grid adapter for three fixed tool entries: sending process, prohibited items and freight query.
 * Each cell pairs an icon and a title taken from parallel arrays at the same index. Every cell is
 * made square-ish by a height derived from the screen width.
 */
package com.jaldavo.express.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;

public class ToolsAdapter extends BaseAdapter {
    /**
     * titles and icons are matched by index and count comes from titles, so both arrays must keep
     * the same length and order.
     */
    public static final String titles[] = {"寄件流程", "违禁品", "运费查询"};
    public static final int icons[] = {R.mipmap.jjlc, R.mipmap.wjp, R.mipmap.yfcx};
    private LayoutInflater inflater;


    private AbsListView.LayoutParams itemParams;

    public ToolsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        // Each cell is half the screen width tall. A 1080 px screen gives 540 px cells.
        // AppConfig.screenWidth has to be set before this constructor runs, or cells get height 0.
        itemParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AppConfig.screenWidth / 2);
    }

    @Override
    public int getCount() {
        return titles.length;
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
        ToolHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gv_tools_item, null);
            holder = new ToolHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_tool);
            holder.title = (TextView) convertView.findViewById(R.id.tv_tool);
            convertView.setTag(holder);
        } else {
            holder = (ToolHolder) convertView.getTag();
        }
        // Set on every bind. A view inflated with a null parent has no AbsListView params of its
        // own.
        convertView.setLayoutParams(itemParams);
        holder.icon.setBackgroundResource(icons[position]);
        holder.title.setText(titles[position]);
        return convertView;
    }

    private class ToolHolder {
        ImageView icon;
        TextView title;
    }
}
