/*
 * Lets the user pick a province, city and prefecture, type a keyword, and list the matching
 * branches in a ListView whose header holds those inputs. The area comes back from
 * ChoosePCPActivity in onActivityResult and is kept in three fields. A tap on the search icon
 * passes their ids to searchBranches. Its background task refills the shared branches list that
 * BranchAdapter reads, and each row shows a branch's name, phone, address and straight-line
 * distance from AppConfig's coordinates. Tapping a row or its look area opens BranchInfoActivity
 * with the branch id, and tapping the phone starts a call.
 */
package com.jaldavo.express.activity.branch;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.activity.address.ChoosePCPActivity;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.bean.Branch;
import com.jaldavo.express.bean.City;
import com.jaldavo.express.bean.Prefecture;
import com.jaldavo.express.bean.Province;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.util.AppHelper;
import com.jaldavo.express.util.ToastUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

public class SearchBranchActivity extends BaseActivity {
    @ViewInject(R.id.lv)
    private ListView        listView;
    private EditText        keywordEdit;
    private TextView        areaView;
    private ImageView       searchIcon;
    private BranchAdapter   adapter;

    /**
     * Shared between the search task and BranchAdapter; it is never reassigned, only cleared and
     * refilled, so the adapter always reads the current results.
     */
    private List<Branch>    branches = new ArrayList<Branch>();
    /**
     * Keeps at least one integer digit and exactly one decimal, so 80 m shows as 0.1 and 2345 m as
     * 2.3.
     */
    private DecimalFormat   distanceFormat = new DecimalFormat("##0.0");
    private Province        province;
    private City            city;
    private Prefecture      prefecture;


    @Override
    public int getLayoutId() {
        return R.layout.act_search_branch;
    }

    /**
     * Runs queryBranches in doInBackground and hands the result to showBranches in onPostExecute.
     */
    private void searchBranches(
            final String provinceId,
            final String cityId,
            final String prefectureId,
            final String keyword) {
        final NetworkTask task = new NetworkTask(this) {

            protected ResultBean<List<Branch>> queryBranches(Void... params) {
                return ServiceProvider.getBranchService().queryBranches(provinceId, cityId, prefectureId, keyword);
            }

            protected void showBranches(ResultBean<List<Branch>> branchesBean) {
                // Only a response with rc 0 and non-null data counts as success; an rc-0 empty
                // list clears the rows so the adapter falls back to its placeholder row.
                if (branchesBean != null && branchesBean.rc == 0 && branchesBean.data != null) {
                    // Cleared and refilled in place rather than replaced, because the adapter
                    // holds no list of its own and reads this field directly.
                    branches.clear();
                    branches.addAll(branchesBean.data);
                    adapter.notifyDataSetChanged();
                } else {
                    // On failure the previous results stay on screen and only a toast is shown.
                    ToastUtil.showToast(getApplicationContext(), "没有相关网点信息");
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return queryBranches((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                showBranches((ResultBean) result);
            }
        };
        // a Void[] is passed so the cast in doInBackground holds
        task.executeIfOnline(new Void[0]);
    }

    private void initHeader() {
        // Guards against adding a second header if initHeader runs again, which would also
        // reassign the view fields to the new header's children.
        if (listView.getHeaderViewsCount() == 0) {
            View headerView = View.inflate(this, R.layout.header_search_branch_view, null);
            keywordEdit = (EditText) headerView.findViewById(R.id.et_keyword);
            areaView = (TextView) headerView.findViewById(R.id.tv_area);
            searchIcon = (ImageView) headerView.findViewById(R.id.iv_search);
            // Both header views route to this activity's onClick, which switches on their ids.
            searchIcon.setOnClickListener(this);
            areaView.setOnClickListener(this);

            listView.addHeaderView(headerView);
        }
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        bindBackButton();
        setTitleText("搜索网点");
        initHeader();

        // A transparent selector removes the platform's row highlight; row taps are handled by
        // per-row listeners set in getView instead.
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        adapter = new BranchAdapter();
        // The header is added before setAdapter, which older Android versions require for
        // addHeaderView.
        listView.setAdapter(adapter);
    }

    @Override
    public void initView() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2: // the activity return from choose address
                if (data != null) {
                    // The three extras are read as a set; the area text joins their names with
                    // spaces, for example "P C D".
                    province = data.getParcelableExtra("province");
                    city = data.getParcelableExtra("city");
                    prefecture = data.getParcelableExtra("prefecture");
                    areaView.setText(province.provinceName + " " + city.cityName + " " + prefecture.prefectureName);
                    areaView.setTextColor(getResources().getColor(R.color.tv_bl));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_area:
                // Request code 2 matches the case handled in onActivityResult.
                startActivityForResult(new Intent(this, ChoosePCPActivity.class), 2);
                break;

            case R.id.iv_search:
                String keyword = keywordEdit.getText().toString().trim();
                // Only province is checked before its id, and city's and prefecture's, are passed
                // to searchBranches; an empty keyword is still sent.
                if (province != null) {
                    searchBranches(province.id,
                            city.id,
                            prefecture.id,
                            keyword);
                } else {
                    ToastUtil.showToast(getApplicationContext(), "请选择省市区");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Caches the child views of one branch_item row so a recycled row skips the findViewById
     * lookups.
     */
    class ViewHolder {
        TextView nameView;
        TextView numberView;
        TextView addressView;
        TextView distanceView;
        LinearLayout lookView;
    }

    private class BranchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reports one row when there are no results so getView can show the empty placeholder.
            return branches.size() == 0 ? 1 : branches.size();
        }

        @Override
        public Object getItem(int arg0) {
            // Rows index branches by position directly, so getItem and getItemId are not used by
            // this adapter's own code.
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {
            // The placeholder is built fresh on every call and never reuses convertView.
            if (branches.size() == 0) {
                convertView = AppHelper.createEmptyView(SearchBranchActivity.this, "亲，没有相关信息");
                return convertView;
            }
            ViewHolder holder;
            // only branch item rows (RelativeLayout) carry a holder; anything else is inflated anew
            if (convertView == null || !(convertView instanceof RelativeLayout)) {
                holder = new ViewHolder();
                convertView = View.inflate(SearchBranchActivity.this, R.layout.branch_item, null);
                convertView.setTag(holder);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_branchName);
                holder.numberView = (TextView) convertView.findViewById(R.id.tv_branchNum);
                holder.addressView = (TextView) convertView.findViewById(R.id.tv_branchAddress);
                holder.distanceView = (TextView) convertView.findViewById(R.id.tv_distance);
                holder.lookView = (LinearLayout) convertView.findViewById(R.id.ll_look);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Positions here are adapter positions; ListView offsets them past the header, so
            // position 0 is the first branch.
            holder.nameView.setText(branches.get(position).pointName);
            holder.numberView.setText(branches.get(position).telephoneNo);
            holder.addressView.setText(branches.get(position).pointAddress);
            // Compares the branch's lat and lon strings, parsed as doubles, with the device
            // coordinates held in AppConfig; the result is in metres.
            final float distance = AMapUtils.calculateLineDistance(
                    new LatLng(AppConfig.latitude, AppConfig.longitude),
                    new LatLng(Double.parseDouble(branches.get(position).lat), Double.parseDouble(branches.get(position).lon)));
            // Metres are divided by 1000 for kilometres, so 2345 m is formatted as 2.3.
            holder.distanceView.setText("距离" + distanceFormat.format(distance / 1000) + "千米");

            // Listeners are set on every bind, not only at inflation, because a recycled row must
            // act on its new position.
            holder.numberView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // ACTION_CALL places the call directly instead of only opening the dialer.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + branches.get(position).telephoneNo));
                    startActivity(intent);
                }
            });
            holder.lookView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    openBranchInfo(branches.get(position));
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openBranchInfo(branches.get(position));
                }
            });
            return convertView;
        }

        /**
         * Only the branch id is passed, under the key "branch".
         */
        private void openBranchInfo(Branch branch) {
            Intent intent = new Intent(getActivityContext(), BranchInfoActivity.class);
            intent.putExtra("branch", branch.id);
            startActivity(intent);
        }
    }
}
