/*
 * Lets the user pick a province, then a city, then a prefecture from one grid, fetching each level
 * from the address service and returning all three picks to the calling screen. The level field
 * decides which shown list the adapter, the tap handler and the search filter use. It moves
 * forward only inside a successful load callback, so a failed fetch leaves the grid on the current
 * level. Each level keeps a full list and a shown list, and typing filters the full list into the
 * shown list by the start of each item's spell_name. Tapping a prefecture puts the three picks
 * into an Intent result and finishes.
 */
package com.jaldavo.express.activity.address;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.jaldavo.express.R;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.bean.City;
import com.jaldavo.express.bean.Prefecture;
import com.jaldavo.express.bean.Province;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.ui.ClearEditText;
import com.jaldavo.express.util.DialogUtil;
import com.jaldavo.express.util.PinyinUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

public class ChoosePCPActivity extends BaseActivity {
    /**
     * Current depth of the picker. getCount, getView, the tap handler and the filter each branch
     * on it, and getCount returns 0 for a value none of its branches handle.
     */
    private enum RegionLevel {//行政区域等级
        COUNTRY, PROVINCE, CITY, PREFECTURE
    }

    @ViewInject(R.id.gv)
    private GridView gridView;
    @ViewInject(R.id.country_edit)
    private ClearEditText searchEdit;
    @ViewInject(R.id.tv_pcp)
    private TextView pcpText;

    /**
     * Starts at PROVINCE so the first list bound is the province list; loadCities and
     * loadPrefectures move it forward only after their data arrives.
     */
    private RegionLevel level = RegionLevel.PROVINCE;
    /**
     * Shown lists are what the grid displays and what a tap position indexes into; the text
     * watcher rebuilds them from the full lists on every change.
     */
    private List<Province> shownProvinces = new ArrayList<>();
    private List<City> shownCities = new ArrayList<>();
    private List<Prefecture> shownPrefectures = new ArrayList<>();

    /**
     * Full results of the latest fetch for each level, kept so that clearing the search restores
     * every item.
     */
    private List<Province> allProvinces = new ArrayList<>();
    private List<City> allCities = new ArrayList<>();
    private List<Prefecture> allPrefectures = new ArrayList<>();

    private Province selectedProvince;
    private City selectedCity;
    private Prefecture selectedPrefecture;
    /**
     * Text shown in pcpText, joined with two spaces: a province tap gives "A", a city tap "A  B",
     * and a prefecture tap "A  B  C".
     */
    private String selectedPath;//选中的行政区域


    /**
     * Fetches the cities of one province off the main thread behind a loading dialog. On success
     * (non-null result, rc 0, non-null data) it replaces both city lists and switches to CITY.
     * Otherwise only the dialog closes and the grid keeps showing provinces.
     */
    private void loadCities(final String provinceId) {
        NetworkTask<Void, Void, ResultBean<List<City>>> task = new NetworkTask<Void, Void, ResultBean<List<City>>>(this) {
            @Override
            protected void onPreExecute() {
                DialogUtil.showLoading(getActivityContext(), "正在给力加载中...", true);
            }

            @Override
            protected ResultBean<List<City>> doInBackground(Void... params) {
                return ServiceProvider.getAddressService().getCities(provinceId);
            }

            @Override
            protected void onPostExecute(ResultBean<List<City>> result) {
                DialogUtil.dismissLoading();
                if (result != null && result.rc == 0 && result.data != null) {
                    for (City city : result.data) {
                        // spell_name must be filled before any filtering, because the text watcher
                        // calls startsWith on it for every item.
                        city.spell_name = PinyinUtils.getInstance().toPinyin(city.cityName);
                    }

                    allCities.clear();
                    allCities.addAll(result.data);

                    shownCities.clear();
                    shownCities.addAll(result.data);

                    // Switched before notifyDataSetChanged so that getCount and getView read the
                    // city list during the refresh.
                    level = RegionLevel.CITY;
                    adapter.notifyDataSetChanged();
                }
            }
        };
        task.executeIfOnline();
    }

    /**
     * Same pattern as loadCities one level down: success replaces both prefecture lists and moves
     * to PREFECTURE, and failure leaves the city grid in place.
     */
    private void loadPrefectures(final String cityId) {
        NetworkTask<Void, Void, ResultBean<List<Prefecture>>> task = new NetworkTask<Void, Void, ResultBean<List<Prefecture>>>(this) {
            @Override
            protected void onPreExecute() {
                DialogUtil.showLoading(getActivityContext(), "正在给力加载中...", true);
            }

            @Override
            protected ResultBean<List<Prefecture>> doInBackground(Void... params) {
                return ServiceProvider.getAddressService().getPrefectures(cityId);
            }

            @Override
            protected void onPostExecute(ResultBean<List<Prefecture>> result) {
                DialogUtil.dismissLoading();
                if (result != null && result.rc == 0 && result.data != null) {
                    for (Prefecture prefecture : result.data) {
                        prefecture.spell_name = PinyinUtils.getInstance().toPinyin(prefecture.prefectureName);
                    }

                    allPrefectures.clear();
                    allPrefectures.addAll(result.data);

                    shownPrefectures.clear();
                    shownPrefectures.addAll(result.data);

                    level = RegionLevel.PREFECTURE;
                    adapter.notifyDataSetChanged();
                }
            }
        };

        task.executeIfOnline();
    }

    /**
     * Called once from initData. Unlike the deeper loads it leaves level unchanged, and it creates
     * and binds the adapter, so the grid has no adapter until this succeeds.
     */
    private void loadProvinces() {
        NetworkTask<Void, Void, ResultBean<List<Province>>> task = new NetworkTask<Void, Void, ResultBean<List<Province>>>(this) {
            @Override
            protected void onPreExecute() {
                DialogUtil.showLoading(getActivityContext(), "正在给力加载中...", true);
            }

            @Override
            protected ResultBean<List<Province>> doInBackground(Void... params) {
                return ServiceProvider.getAddressService().getProvinces();
            }

            @Override
            protected void onPostExecute(ResultBean<List<Province>> result) {
                DialogUtil.dismissLoading();
                if (result != null && result.rc == 0 && result.data != null) {
                    for (Province province : result.data) {
                        province.spell_name = PinyinUtils.getInstance().toPinyin(province.provinceName);
                    }

                    allProvinces.clear();
                    allProvinces.addAll(result.data);

                    shownProvinces.clear();
                    shownProvinces.addAll(result.data);

                    // Because the adapter is created here, the other loaders and the text watcher
                    // can only refresh the grid once provinces have loaded.
                    adapter = new PcpAdapter();
                    gridView.setAdapter(adapter);
                }
            }
        };
        task.executeIfOnline();
    }

    private PcpAdapter adapter;

    @Override
    public void initData(Bundle savedInstanceState) {
        setTitleText("选择省市区");
        bindBackButton();
        loadProvinces();
    }

    @Override
    public int getLayoutId() {
        return R.layout.act_choose_pcp;
    }

    @Override
    public void initView() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the shown, possibly filtered, list of the current level, so a
                // tap after a search picks the filtered item, not the item at that index in the
                // full list.
                if (level == RegionLevel.PROVINCE) {
                    selectedProvince = shownProvinces.get(position);
                    selectedPath = selectedProvince.provinceName;
                    loadCities(shownProvinces.get(position).id);
                } else if (level == RegionLevel.CITY) {
                    selectedCity = shownCities.get(position);
                    // Built from the province, so a second city tapped before the first loads replaces it.
                    selectedPath = selectedProvince.provinceName + "  " + selectedCity.cityName;
                    loadPrefectures(shownCities.get(position).id);
                } else if (level == RegionLevel.PREFECTURE) {
                    selectedPrefecture = shownPrefectures.get(position);
                    // Appends to the path built at city level rather than rebuilding it from the
                    // selected fields.
                    selectedPath = selectedPath + "  " + selectedPrefecture.prefectureName;

                    //把选中的区域传给上级界面
                    Intent i = new Intent(ChoosePCPActivity.this, AddressControlActivity.class);
                    // Passing the region beans as extras means Province, City and Prefecture must
                    // be Serializable or Parcelable for these putExtra calls to compile.
                    i.putExtra("province", selectedProvince);
                    i.putExtra("city", selectedCity);
                    i.putExtra("prefecture", selectedPrefecture);
                    setResult(888, i);//设置成功选中的标志码为888
                    finish();
                }

                // Runs after every tap. After a province or city tap the next level is still
                // loading, so clearing the search fires the text watcher, which refills the
                // current level's shown list from its full list.
                pcpText.setText(selectedPath);
                searchEdit.setText("");
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @SuppressLint("DefaultLocale")
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                //将输入的文字转为小写拼音
                final String term = PinyinUtils.getInstance().toPinyin(sequence.toString()).toLowerCase();

                // With an empty term the whole full list is copied back; otherwise only items
                // whose spell_name starts with the term stay. For spell_names "ab" and "cd", a
                // term of "a" keeps only the first.
                if (level == RegionLevel.PROVINCE) {
                    shownProvinces.clear();
                    if (TextUtils.isEmpty(term)) {
                        shownProvinces.addAll(allProvinces);
                    } else {
                        for (Province province : allProvinces) {
                            if (province.spell_name.startsWith(term)) {
                                shownProvinces.add(province);
                            }
                        }
                    }
                } else if (level == RegionLevel.CITY) {

                    shownCities.clear();
                    if (TextUtils.isEmpty(term)) {
                        shownCities.addAll(allCities);
                    } else {
                        for (City city : allCities) {
                            if (city.spell_name.startsWith(term)) {
                                shownCities.add(city);
                            }
                        }
                    }
                } else if (level == RegionLevel.PREFECTURE) {

                    shownPrefectures.clear();
                    if (TextUtils.isEmpty(term)) {
                        shownPrefectures.addAll(allPrefectures);
                    } else {
                        for (Prefecture prefecture : allPrefectures) {
                            if (prefecture.spell_name.startsWith(term)) {
                                shownPrefectures.add(prefecture);
                            }
                        }
                    }
                }
                // the adapter only exists once the provinces have loaded
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Draws whichever shown list matches level. getItem and getItemId return fixed values, so the
     * tap handler reads the shown lists directly.
     */
    private class PcpAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (level == RegionLevel.PROVINCE) {
                return shownProvinces.size();
            } else if (level == RegionLevel.CITY) {
                return shownCities.size();
            } else if (level == RegionLevel.PREFECTURE) {
                return shownPrefectures.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses the holder of a recycled row when convertView is not null, and inflates pcp_item
         * otherwise. The label comes from the shown list of the current level at position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PcpViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(ChoosePCPActivity.this, R.layout.pcp_item, null);
                holder = new PcpViewHolder();
                convertView.setTag(holder);
            } else {
                holder = (PcpViewHolder) convertView.getTag();
            }
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);

            if (level == RegionLevel.PROVINCE) {
                holder.nameView.setText(shownProvinces.get(position).provinceName);
            } else if (level == RegionLevel.CITY) {
                holder.nameView.setText(shownCities.get(position).cityName);
            } else if (level == RegionLevel.PREFECTURE) {
                holder.nameView.setText(shownPrefectures.get(position).prefectureName);
            }
            return convertView;
        }
    }

    private class PcpViewHolder {
        TextView nameView;
    }
}
