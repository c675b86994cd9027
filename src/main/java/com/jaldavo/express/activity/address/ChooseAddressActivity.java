/*
 * Shows the user's saved addresses in a pull-to-refresh list split into a sender tab (type 0) and
 * a receiver tab (type 1), and lets the user add, edit, delete or pick one. Each load runs on a
 * NetworkTask that fetches one type's list and hands it to refreshList, which fills that type's
 * cache and, if the tab is still selected, the shown list. Switching tabs shows a non-empty cache
 * at once and fetches otherwise. Rows are horizontal scroll views that a swipe opens to reveal
 * delete and edit buttons. A short tap either opens the editor in manage mode or, in pick mode,
 * returns the address as the activity result and finishes.
 */
package com.jaldavo.express.activity.address;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.address.SendFragment;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.bean.Address;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.ui.pullrefreshview.PullToRefreshBase;
import com.jaldavo.express.ui.pullrefreshview.PullToRefreshListView;
import com.jaldavo.express.util.AppHelper;
import com.jaldavo.express.util.DateUtil;
import com.jaldavo.express.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

/**
 * 选择地址界面
 *
 */
public class ChooseAddressActivity extends BaseActivity {

    @ViewInject(R.id.ptrlv)
    private PullToRefreshListView pullListView;
    /**
     * Rows the adapter currently shows, always filled from one tab's data, either from a cache or
     * from a fresh load.
     */
    private List<Address> displayList = new ArrayList<Address>();
    /**
     * Cache of the last successful sender (type 0) load, used to switch back to that tab without a
     * request and kept in step with deletions.
     */
    private List<Address> senderList = new ArrayList<Address>();
    private List<Address> receiverList = new ArrayList<Address>();
    /**
     * Left and right tab labels; they stay null until refreshList adds the tab header when the
     * first load returns.
     */
    private TextView leftTab, rightTab;

    private ChooseAddressActivity.AddressAdapter adapter;

    @ViewInject(R.id.tv_control)
    private TextView manageButton;
    /**
     * Set from the "title" extra, true by default. When true the screen is an address book where a
     * plain tap does nothing; when false it is a picker where a tap returns the address.
     */
    private boolean titleMode;

    /**
     * Toggled by the manage button; while on, rows show an arrow and a tap opens the editor
     * instead of picking.
     */
    private boolean manageMode = false;
    /**
     * Selected tab, 0 for senders and 1 for receivers. It decides which tab is highlighted, which
     * type loadAddresses asks for and which type is passed to the add and edit screens.
     */
    private int addressType;

    /**
     * Tab the screen was opened on, also passed to setResult as the result code when an address is
     * picked.
     */
    private int category;

    /**
     * Fetches the selected tab's list off the main thread and passes the result to refreshList,
     * which also copes with a null result.
     */
    private void loadAddresses() {
        // The type is fixed before the request so that refreshList can tell whether the user
        // switched tabs while the request was running.
        final int type = addressType;

        new NetworkTask<Void, Void, ResultBean<List<Address>>>(this) {

            @Override
            protected ResultBean<List<Address>> doInBackground(Void... voids) {
                return ServiceProvider.getAddressService().getAddressList(type);
            }

            @Override
            protected void onPostExecute(ResultBean<List<Address>> result) {
                refreshList(type, result);
            }

            @Override
            protected void onPreExecute() {
            }

        }.executeIfOnline();
    }

    /**
     * Adds the two-tab header once; the header count check keeps later refreshes from stacking
     * more copies above the list.
     */
    private void addTabHeader (){
        if (pullListView.getRefreshableView().getHeaderViewsCount() == 0) {
            View tabHeader = View.inflate(this, R.layout.select_two_top_tab, null);
            leftTab = (TextView) tabHeader.findViewById(R.id.tvLeft);
            rightTab = (TextView) tabHeader.findViewById(R.id.tvRight);
            leftTab.setText("发件人");
            rightTab.setText("收件人");
            leftTab.setOnClickListener(this);
            rightTab.setOnClickListener(this);
            updateTabStyle();
            pullListView.getRefreshableView().addHeaderView(tabHeader);
        }
    }

    /**
     * Highlights the left tab for type 0 and the right tab for type 1; any other value leaves both
     * styles as they were.
     */
    private void updateTabStyle() {
        switch (addressType) {
            case 0:
                leftTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.sto_radius_left));
                leftTab.setTextColor(getResources().getColor(R.color.tv_white));

                rightTab.setBackgroundDrawable(null);
                rightTab.setTextColor(getResources().getColor(R.color.tv_bl));
                break;
            case 1:
                leftTab.setBackgroundDrawable(null);
                leftTab.setTextColor(getResources().getColor(R.color.tv_bl));

                rightTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.sto_radius_right));
                rightTab.setTextColor(getResources().getColor(R.color.tv_white));
                break;
        }
    }

    /**
     * Reads the launch extras, wires the title bar and starts the first load; the "category"
     * extra, 0 by default, picks the opening tab.
     */
    @Override
    public void initData(Bundle savedInstanceState) {

        titleMode = getIntent().getBooleanExtra("title", true);
        if (titleMode) {
            setTitleText("地址薄");
        } else {
            setTitleText("选择地址");
        }

        bindBackButton();
        // The add button passes the tab selected at the moment of the click, not the tab the
        // screen opened on.
        setRightText("新增", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChooseAddressActivity.this, AddressControlActivity.class);
                intent.putExtra("addressType", addressType);
                startActivity(intent);
            }
        });
        category = getIntent().getIntExtra("category", 0);
        addressType = category;
        loadAddresses();
        pullListView.setLastUpdatedLabel(DateUtil.getCurrentTime());
        pullListView.getRefreshableView().setSelector(new ColorDrawable(Color.TRANSPARENT)); // 此处代码用来去掉listview的点击选中样式
    }

    protected void refreshList(int type, ResultBean<List<Address>> result) {
        // The list is emptied even when the request fails or returns a nonzero rc, so a failed
        // load shows the empty view. The cached tab lists are kept in that case. An answer for a
        // tab no longer shown only replaces that tab's cache.
        boolean shown = type == addressType;
        if (shown) displayList.clear();//刷新之前先清空列表
        if (result != null && result.rc == 0 && result.data != null) {
            if (type == 0) {
                senderList.clear();
                if (shown) displayList.addAll(result.data);
                senderList.addAll(result.data);
            }
            if (type == 1) {
                receiverList.clear();
                if (shown) displayList.addAll(result.data);
                receiverList.addAll(result.data);
            }
        }
        // The header and the adapter are created lazily here, so they first appear when the first
        // load returns, whatever it holds; the pull-down indicator is closed on every result.
        addTabHeader();
        if (adapter == null) {
            adapter = new ChooseAddressActivity.AddressAdapter();
            pullListView.getRefreshableView().setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
        pullListView.onPullDownRefreshComplete();
    }

    @Override
    public int getLayoutId() {
        return R.layout.act_choose_address;
    }

    /**
     * Pulling down reloads only the selected tab; pulling up does nothing.
     */
    @Override
    public void initView() {
        manageButton.setOnClickListener(this);
        pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadAddresses();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
    }

    /**
     * Handles the manage button and the two tab labels; a tap on the tab that is already selected
     * does nothing.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.tv_control:
                // Toggling rebinds every row so the arrows follow the new mode.
                manageMode = !manageMode;
                if (manageMode) {
                    manageButton.setText("取消管理地址");
                } else {
                    manageButton.setText("管理地址");
                }
                adapter.notifyDataSetChanged();
                break;

            case R.id.tvLeft:
                if (addressType != 0) {
                    addressType = 0;
                    updateTabStyle();
                    // An empty sender cache counts as not loaded, so a tab whose last load
                    // returned no addresses is fetched again on each switch to it.
                    if (senderList.size() > 0) {
                        displayList.clear();
                        displayList.addAll(senderList);
                        adapter.notifyDataSetChanged();
                    } else {
                        loadAddresses();
                    }
                }
                break;

            case R.id.tvRight:
                if (addressType != 1) {
                    addressType = 1;
                    updateTabStyle();
                    if (receiverList.size() > 0) {
                        displayList.clear();
                        displayList.addAll(receiverList);
                        adapter.notifyDataSetChanged();
                    } else {
                        loadAddresses();
                    }
                }
                break;
        }
    }

    /**
     * Reloads the selected tab each time the screen comes back to the front, so the list is
     * fetched again after returning from the add or edit screens started here.
     */
    @Override
    protected void onResume() {
        loadAddresses();
        super.onResume();
    }

    /**
     * Binds displayList to swipeable rows. The touch coordinates and the swiped row are fields
     * shared by all rows, since only one gesture runs at a time.
     */
    private class AddressAdapter extends BaseAdapter {

        private int downX;
        private int downY;

        private int upX;
        private int upY;

        /**
         * Holder of the row last swiped; the delete and edit buttons scroll it closed after
         * starting their action.
         */
        private AddressViewHolder swipedHolder;
        /**
         * Scroll view left open by the last swipe; the next touch down on any row scrolls it
         * closed, so at most one row stays open.
         */
        private HorizontalScrollView swipedScrollView;

        /**
         * Deletes on the server by id. The tab is captured first so that a success is applied to
         * the tab the delete was made on, even if the user has switched tabs since.
         */
        public void deleteAddress(final Address address) {
            final int type = addressType;

            new NetworkTask<Void, Void, ResultBean<String>>(ChooseAddressActivity.this) {

                @Override
                protected ResultBean<String> doInBackground(Void... voids) {
                    return ServiceProvider.getAddressService().deleteAddress(address.id);
                }

                @Override
                protected void onPostExecute(ResultBean<String> result) {
                    if (result != null && result.rc == 0) {
                        // The address with this id is removed from the shown list and from the cache
                        // of the tab it was deleted on, as they stand now, reloaded or not; a list
                        // that no longer holds it is left as it is.
                        removeAddress(displayList, address.id);
                        if (type == 0){
                            removeAddress(senderList, address.id);
                        }
                        if (type == 1){
                            removeAddress(receiverList, address.id);
                        }
                        notifyDataSetChanged();
                    } else {
                        ToastUtil.showToast(ChooseAddressActivity.this, "删除失败");
                    }
                }
            }.executeIfOnline();

        }

        /**
         * Removes only the first entry whose id equals the given id and stops there; the id must
         * not be null, and a list without that id is left unchanged.
         */
        private void removeAddress(List<Address> list, String id) {
            for (int i = 0; i < list.size(); i++) {
                if (id.equals(list.get(i).id)) {
                    list.remove(i);
                    return;
                }
            }
        }

        /**
         * When nothing is shown the count is 1, so that single row can hold the empty-state view:
         * 0 addresses give 1 row, 3 addresses give 3.
         */
        @Override
        public int getCount() {
            return displayList.size() == 0 ? 1 : displayList.size();
        }

        /**
         * Items and ids are not used by this screen; rows read displayList directly.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Builds either the empty-state view or an address row, binding its text, markers, touch
         * handling and buttons to the address at that position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (displayList.size() == 0) {// 给出是否需要做没有数据情况的处理
                convertView = AppHelper.createEmptyView(getActivityContext(), "亲，您还没有设置地址信息!");
            } else {

                //convertView可能是空数据提示视图，只有是HorizontalScrollView时才复用
                final AddressViewHolder holder;

                if (convertView == null || (!(convertView instanceof HorizontalScrollView))) {

                    holder = new AddressViewHolder();
                    convertView = View.inflate(ChooseAddressActivity.this, R.layout.address_item, null);
                    convertView.setTag(holder);
                    holder.scrollView = (HorizontalScrollView) convertView.findViewById(R.id.hsv);
                    holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rl);
                    holder.nameText = (TextView) convertView.findViewById(R.id.tv_name_number);
                    holder.addressText = (TextView) convertView.findViewById(R.id.tv_address);
                    holder.defaultText = (TextView) convertView.findViewById(R.id.tv_default);
                    holder.actionView = convertView.findViewById(R.id.action);
                    holder.updateView = convertView.findViewById(R.id.update);
                    holder.arrowIcon = (ImageView) convertView.findViewById(R.id.iv_arrow);
                    holder.defaultIcon = (ImageView) convertView.findViewById(R.id.iv_default);
                    // Row content is stretched to the screen width, so it fills the visible area
                    // and the delete and edit views after it stay hidden until the row is scrolled
                    // sideways.
                    holder.itemLayout.getLayoutParams().width = AppConfig.screenWidth;

                } else {

                    holder = (AddressViewHolder) convertView.getTag();
                }

                final Address info = displayList.get(position);
                holder.nameText.setText(info.userName + "     " + info.telephoneNo);
                holder.addressText.setText("地址  " +info.provinceName + info.cityName + info.prefectureName + " " +  info.address);

                // isDefault arrives as a string and must parse as an integer, or parseInt throws;
                // 0 shows the default marks. INVISIBLE rather than GONE keeps every row's layout
                // the same.
                if (Integer.parseInt(info.isDefault) == 0) {
                    holder.defaultIcon.setVisibility(View.VISIBLE);
                    holder.defaultText.setVisibility(View.VISIBLE);
                } else {
                    holder.defaultIcon.setVisibility(View.INVISIBLE);
                    holder.defaultText.setVisibility(View.INVISIBLE);
                }

                if (manageMode) {
                    holder.arrowIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.arrowIcon.setVisibility(View.INVISIBLE);
                }

                // Tells a tap from a swipe by the straight-line distance between the touch-down
                // and touch-up points on screen. Returning false lets the scroll view follow the
                // finger as usual.
                View.OnTouchListener listener = new View.OnTouchListener() {
                    @Override
                    @SuppressLint("ClickableViewAccessibility")
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                if (swipedScrollView != null) {
                                    swipedScrollView.smoothScrollTo(0, 0);
                                }
                                downX = (int) event.getRawX();
                                downY = (int) event.getRawY();
                                break;
                            case MotionEvent.ACTION_UP:
                                upX = (int) event.getRawX();
                                upY = (int) event.getRawY();

                                // For example, down at (100, 200) and up at (109, 212) give
                                // sqrt(81 + 144) = 15, which is not under 15, so the gesture
                                // counts as a swipe.
                                double length = Math.sqrt(Math.abs(downX - upX) * Math.abs(downX - upX)
                                        + Math.abs(downY - upY) * Math.abs(downY - upY));

                                if (length < 15) { // 点击行为
                                    if (manageMode){
                                        Intent intent = new Intent(ChooseAddressActivity.this, AddressControlActivity.class);
                                        intent.putExtra("address", info);
                                        intent.putExtra("addressType", addressType);
                                        startActivity(intent);
                                    } else {
                                        // In address-book mode a plain tap outside manage mode
                                        // does nothing.
                                        if (!titleMode) {
                                            // The picked address goes back in the intent with
                                            // category as the result code, and then the screen
                                            // closes.
                                            Intent intent = new Intent(ChooseAddressActivity.this, SendFragment.class);
                                            intent.putExtra("address",info);
                                            setResult(category, intent);
                                            finish();
                                        }
                                    }
                                } else { // 移动行为
                                    // On release the row snaps open when dragged past half the
                                    // width of the two hidden buttons and closes otherwise. With
                                    // buttons of 120 and 120 pixels, a scroll of 100 closes the
                                    // row and a scroll of 130 opens it to 240. Returning true
                                    // consumes the up event.
                                    swipedHolder = (AddressViewHolder) v.getTag();

                                    int scrollX = swipedHolder.scrollView.getScrollX();
                                    int actionW = swipedHolder.actionView.getWidth();
                                    int updateW = swipedHolder.updateView.getWidth();
                                    int openWidth = actionW + updateW;

                                    if (scrollX < openWidth / 2) {
                                        swipedHolder.scrollView.smoothScrollTo(0, 0);
                                    } else {
                                        swipedHolder.scrollView.smoothScrollTo(openWidth, 0);
                                        swipedScrollView = swipedHolder.scrollView;
                                    }
                                    return true;
                                }
                                break;
                        }

                        return false;
                    }
                };

                // The listener is set on each bind and replaces the one from the row's previous
                // position, so a tap acts on the address shown now.
                convertView.setOnTouchListener(listener);

                holder.actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The delete request is started and the swiped row closes at once, without
                        // waiting for the result.
                        deleteAddress(info);
                        swipedHolder.scrollView.smoothScrollTo(0, 0);
                    }
                });

                holder.updateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(getActivityContext(), AddressControlActivity.class);
                        intent.putExtra("address", info);
                        intent.putExtra("addressType", addressType); //addressType根据当前tab决定，用来确定是新增发件人还是收件人地址
                        startActivity(intent);
                        swipedHolder.scrollView.smoothScrollTo(0, 0);
                    }
                });

                // A recycled row may still be scrolled open from the address it showed before, so
                // it is reset at once without animation.
                if (holder.scrollView.getScrollX() != 0) {
                    holder.scrollView.scrollTo(0, 0);
                }

            }

            return convertView;
        }

        /**
         * Every refresh also hides the manage button while there is nothing to manage and shows it
         * again once rows exist.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            manageButton.setVisibility(displayList.size() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Views of one address row, looked up once when the row is inflated and kept as the row's tag
     * for reuse.
     */
    class AddressViewHolder {

        HorizontalScrollView scrollView;
        RelativeLayout itemLayout;

        TextView
                nameText,
                addressText,
                defaultText;

        View
                actionView, updateView;

        ImageView
                arrowIcon,
                defaultIcon;
    }

}
