/*
 * Drives the home tab: a looping image banner with a row of indicator dots, a one-line scrolling
 * notice, a waybill search box, a scan button and six animated tiles that open other screens.
 * initView wires the listeners, and initData turns on auto paging and starts two background
 * requests, one for the notice and one for the banner pictures. Banner pictures are first drawn
 * from a JSON copy kept in shared preferences. They are then replaced when the server returns a
 * non-empty list, which is also written back to that copy. The newsPictures list is shared by the
 * dot row, the page-change listener and BannerAdapter, so updateBanner refreshes them together.
 */
package com.jaldavo.express.address;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jaldavo.express.AppConfig;
import com.jaldavo.express.R;
import com.jaldavo.express.activity.MainActivity;
import com.jaldavo.express.activity.branch.NearbyBranchActivity;
import com.jaldavo.express.activity.order.OneKeyOrderActivity;
import com.jaldavo.express.activity.order.OrderListStatusActivity;
import com.jaldavo.express.activity.order.QueryMainActivity;
import com.jaldavo.express.activity.order.QueryResultActivity;
import com.jaldavo.express.activity.tools.ContactActivity;
import com.jaldavo.express.activity.tools.StoDescriptionActivity;
import com.jaldavo.express.activity.tools.ToolsMainActivity;
import com.jaldavo.express.api.BaseService;
import com.jaldavo.express.api.ServiceProvider;
import com.jaldavo.express.base.BaseFragment;
import com.jaldavo.express.bean.NewsPicture;
import com.jaldavo.express.bean.Notice;
import com.jaldavo.express.bean.ResultBean;
import com.jaldavo.express.callback.DataCallback;
import com.jaldavo.express.network.NetworkTask;
import com.jaldavo.express.scan.CaptureActivity;
import com.jaldavo.express.ui.AnimRelativeLayout;
import com.jaldavo.express.ui.ClearEditText;
import com.jaldavo.express.ui.MarqueeTextView;
import com.jaldavo.express.ui.loopviewpage.LoopViewPager;
import com.jaldavo.express.util.AppHelper;
import com.jaldavo.express.util.AppUtils;
import com.jaldavo.express.util.DialogUtil;
import com.jaldavo.express.util.GsonUtil;
import com.jaldavo.express.util.SharedPrefUtil;
import com.jaldavo.express.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

/**
 * Plain clicks from the search and scan rows arrive in onClick, and the six tiles report through
 * onAnimClick; both routes end in navigateTo, a permission check or a toast.
 */
public class HomeFragment extends BaseFragment implements AnimRelativeLayout.OnAnimClickListener {
    @ViewInject(R.id.home_vp)
    private LoopViewPager homeVp;
    @ViewInject(R.id.ll_point)
    private LinearLayout pointLayout;
    @ViewInject(R.id.rl_search)
    private RelativeLayout searchLayout;
    @ViewInject(R.id.rl_scan)
    private RelativeLayout scanLayout;
    @ViewInject(R.id.at_scan)
    private ClearEditText searchEdit;
    @ViewInject(R.id.home_arl_quick)
    private AnimRelativeLayout quickArl;
    @ViewInject(R.id.home_arl_query)
    private AnimRelativeLayout queryArl;
    @ViewInject(R.id.home_arl_near)
    private AnimRelativeLayout nearArl;
    @ViewInject(R.id.home_arl_order)
    private AnimRelativeLayout orderArl;
    @ViewInject(R.id.home_arl_server)
    private AnimRelativeLayout serverArl;
    @ViewInject(R.id.home_arl_tool)
    private AnimRelativeLayout toolArl;
    @ViewInject(R.id.ftv_news)
    private MarqueeTextView newsText;

    /**
     * Holds the trimmed text from the latest search tap and is read only within that same tap.
     */
    private String searchText;

    /**
     * Created lazily by the first updateBanner call, so it stays null until pictures come from the
     * cache or the server; later calls only notify it.
     */
    private BannerAdapter bannerAdapter;

    /**
     * One dot per entry of newsPictures, in the same order, so a selected page index maps straight
     * to the dot to highlight.
     */
    private List<View> pointViews = new ArrayList<View>();
    /**
     * A single 10 by 10 pixel params object reused by every dot view.
     */
    private LinearLayout.LayoutParams pointParams = new LinearLayout.LayoutParams(10, 10);

    /**
     * Backing list of BannerAdapter; it is cleared and refilled in place, never reassigned, so the
     * adapter keeps reading the current data.
     */
    private List<NewsPicture> newsPictures = new ArrayList<NewsPicture>();

    /**
     * Draws cached pictures at once, then asks the server for fresh ones. With an empty cache
     * nothing is drawn until a request succeeds. When the reply is null, has rc other than 0 or
     * holds an empty list, the cached banner stays as it is.
     */
    private void loadNewsPictures() {
        // 先获取本地存储的新闻图片
        String cachedJson = SharedPrefUtil.getString(context, "news_picture", "");
        if (!TextUtils.isEmpty(cachedJson)) {
            newsPictures.clear();
            // The stored string was written by GsonUtil.toJson from a list of the same type; the
            // TypeToken keeps the generic element type so Gson builds NewsPicture objects.
            List<NewsPicture> listResult = new Gson().fromJson(cachedJson, new TypeToken<List<NewsPicture>>() {
            }.getType());
            newsPictures.addAll(listResult);
            updateBanner();
        }
        // 更新新闻图片
        new NetworkTask<Void, Void, ResultBean<List<NewsPicture>>>(context) {

            @Override
            protected ResultBean<List<NewsPicture>> doInBackground(Void... params) {
                return ServiceProvider.getUserService().getPagePictures();
            }

            @Override
            protected void onPostExecute(ResultBean<List<NewsPicture>> result) {
                if (result != null) {
                    // Only a successful, non-empty reply replaces the list, so an empty server
                    // answer does not blank out the cached banner.
                    if (result.rc == 0 && result.data != null && result.data.size() > 0) {
                        newsPictures.clear();
                        // The fresh list is saved before it is shown, so the next start can draw
                        // it without waiting for the network.
                        SharedPrefUtil.putString(HomeFragment.this.context, "news_picture", GsonUtil.toJson(result.data));
                        newsPictures.addAll(result.data);
                        updateBanner();
                    }
                }
            };
        }.executeIfOnline();
    }

    /**
     * Rebuilds the dots first so pointViews matches newsPictures again. The adapter is attached to
     * the pager only when it is first created; later calls just notify it that the list changed.
     */
    private void updateBanner() {
        refreshPoints();
        if (bannerAdapter == null) {
            bannerAdapter = new BannerAdapter();
            if (homeVp != null)
                homeVp.setAdapter(bannerAdapter);
        } else
            bannerAdapter.notifyDataSetChanged();
    }

    /**
     * Clears and redraws the dot row from newsPictures and marks only the first dot as focused;
     * for example, three pictures give one focus dot followed by two normal dots.
     */
    private void refreshPoints() {
        pointViews.clear();
        pointLayout.removeAllViews();
        View view;
        for (int i = 0; i < newsPictures.size(); i++) {
            view = new View(context);
            // The margin is applied to the shared params object, so every dot gets the same left
            // gap of 5 dp converted by AppUtils.dp2px.
            pointParams.setMargins(AppUtils.dp2px(context, 5.0F), 0, 0, 0);
            view.setLayoutParams(pointParams);
            if (i == 0) {
                view.setBackgroundResource(R.drawable.point_focus);
            } else {
                view.setBackgroundResource(R.drawable.point_normal);
            }
            pointViews.add(view);
            pointLayout.addView(view);
        }
    }

    /**
     * Starts the given activity with a plain intent that carries no extras, for screens that need
     * no arguments.
     */
    private void navigateTo(Class activityClass) {
        Intent intent = new Intent(context, activityClass);
        startActivity(intent);
    }

    /**
     * Fetches notices for the given count and type and shows only the content of the first one;
     * initData asks for count 1 and type 0. On a failed or empty reply the text view is left as it
     * was.
     */
    private void loadNotices(final int count, final int type) {
        new NetworkTask<Void, Void, ResultBean<List<Notice>>>(context) {

            @Override
            protected ResultBean<List<Notice>> doInBackground(Void... params) {
                return ServiceProvider.getUserService().getNotices(count, type);
            }

            @Override
            protected void onPostExecute(ResultBean<List<Notice>> result) {
                if (result != null) {
                    if (result.rc == 0 && result.data != null && result.data.size() > 0) {
                        // The view is made visible again on each successful fetch, because the
                        // repeat listener hides it after the second repeat.
                        newsText.setVisibility(View.VISIBLE);
                        newsText.startMarquee();
                        newsText.setText(result.data.get(0).content);
                    }
                }
            };
        }.executeIfOnline();
    }

    @Override
    public void initView() {
        searchLayout.setOnClickListener(this);
        scanLayout.setOnClickListener(this);
        quickArl.setAnimClickListener(this);
        queryArl.setAnimClickListener(this);
        nearArl.setAnimClickListener(this);
        orderArl.setAnimClickListener(this);
        serverArl.setAnimClickListener(this);
        toolArl.setAnimClickListener(this);
        newsText.setOnMarqueeRepeatListener(new MarqueeTextView.OnMarqueeRepeatListener() {

            @Override
            public void onMarqueeRepeat(int repeatNum) {
                // Once the marquee reports repeat number 2, the notice is hidden until loadNotices
                // shows it again.
                if (repeatNum == 2) {
                    newsText.setVisibility(View.GONE);
                }
            }
        });
        homeVp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int position) {
                // Returns early when no dots exist yet, for example when neither the cache nor the
                // server has supplied pictures.
                if (pointViews.size() == 0) {
                    return;
                }
                if (pointViews.get(position) == null) {
                    return;
                }
                // Exactly one dot gets point_focus. For position 2 of four pictures, dots 0, 1 and
                // 3 get point_normal and dot 2 gets point_focus.
                for (int i = 0; i < pointViews.size(); i++) {
                    if (i == position) {
                        pointViews.get(i).setBackgroundResource(R.drawable.point_focus);
                    } else {
                        pointViews.get(i).setBackgroundResource(R.drawable.point_normal);
                    }
                }
            }
        });
    }

    @SuppressLint("InflateParams")
    @Override
    public View createView(LayoutInflater inflater) {
        // Inflated without a parent; the view is kept in rootView as well as returned.
        rootView = inflater.inflate(R.layout.fragment_home, null);
        return rootView;
    }

    /**
     * Dispatches on the tile's view id. The nearby tile first checks the location permission, and
     * the order tile needs a login. The quick-order tile is blocked with a toast when
     * AppConfig.msgCount equals 1, while the query, contact and tools tiles open directly.
     */
    @Override
    public void onAnimClick(AnimRelativeLayout animRelativeLayout) {
        switch (animRelativeLayout.getId()) {
            case R.id.home_arl_near:
                // The cast requires the host activity to be MainActivity. onEmpty opens the branch
                // screen; the onResult path, which receives the denied permissions, does nothing
                // here.
                MainActivity mainActivity = (MainActivity) getActivity();
                String[] permissions = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION };
                mainActivity.checkAndRequestPermissions(permissions, new DataCallback() {
                    @Override
                    public void onEmpty() {
                        navigateTo(NearbyBranchActivity.class);
                    }

                    @Override
                    public void onResult(List<String> deniedPermissions) {

                    }
                });
                break;
            case R.id.home_arl_order:
                if (AppHelper.isLoggedIn()) {
                    navigateTo(OrderListStatusActivity.class);
                }else{
                    DialogUtil.showLoginPrompt(context);
                }
                break;
            case R.id.home_arl_query:
                navigateTo(QueryMainActivity.class);
                break;
            case R.id.home_arl_quick:
                // When AppConfig.msgCount is 1, the one-key order screen stays closed and a toast
                // asks the user to download an update instead.
                if (AppConfig.msgCount == 1) {
                    ToastUtil.showToast(context, "当前版本不可以用，请您下载更新");
                } else {
                    navigateTo(OneKeyOrderActivity.class);
                }
                break;
            case R.id.home_arl_server:
                navigateTo(ContactActivity.class);
                break;
            case R.id.home_arl_tool:
                navigateTo(ToolsMainActivity.class);
                break;
            default:
                break;
        }
    }

    /**
     * Turns on auto paging, requests one notice of type 0, then loads the banner pictures, whose
     * cached copy may draw the banner at once.
     */
    @Override
    public void initData(Bundle savedInstanceState) {
        // 计时判断是否自动滚动
        homeVp.setAuto(true);
        // 请求通知
        loadNotices(1, 0);

        loadNewsPictures();
    }

    /**
     * The scan row needs the camera and storage permissions before CaptureActivity opens, and
     * shows a short toast on the denied path. The search row sends the trimmed text as the code
     * extra to QueryResultActivity only when AppHelper.isValidWaybillNo accepts it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_scan:
                // 扫码运单号
                MainActivity mainActivity = (MainActivity) getActivity();
                String[] permissions = new String[] { Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE };
                mainActivity.checkAndRequestPermissions(permissions, new DataCallback() {
                    @Override
                    public void onEmpty() {
                        Intent intent = new Intent(context, CaptureActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onResult(List<String> deniedPermissions) {
                        Toast.makeText(getContext(), "没有授权相应权限...", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case R.id.rl_search:
                searchText = searchEdit.getText().toString().trim();
                if (AppHelper.isValidWaybillNo(context, searchText)) {
                    Intent intent = new Intent(context, QueryResultActivity.class);
                    intent.putExtra("code", searchText);
                    startActivity(intent);
                    // The box is cleared only after a valid search has started, so a rejected
                    // entry stays in place for the user to correct.
                    searchEdit.setText("");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pages through the shared newsPictures list with one inflated item view per position. Each
     * item loads its image through the Universal Image Loader and opens a description screen when
     * tapped.
     */
    private class BannerAdapter extends PagerAdapter {

        /**
         * Shows the default news image while loading and on failure, caches in memory and on disk,
         * and decodes to RGB_565, which uses two bytes per pixel instead of four.
         */
        private DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.news_image_default)
                .showImageOnFail(R.mipmap.news_image_default).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        @Override
        public int getCount() {
            return newsPictures.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as the key object, so an identity check
            // matches a view to its page.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = View.inflate(context, R.layout.home_vp_item, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_image);
            // BaseService.buildPathUrl turns img_src into the URL the loader fetches.
            ImageLoader.getInstance().displayImage(BaseService.buildPathUrl(newsPictures.get(position).img_src), imageView, options);

            container.addView(view);

            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The list is read when the tap happens. An entry with an empty img_url does
                    // nothing; the others open StoDescriptionActivity with the link as DESCRIPTION
                    // and URL_TYPE 1.
                    if (!TextUtils.isEmpty(newsPictures.get(position).img_url)) {
                        Intent intent = new Intent(context, StoDescriptionActivity.class);
                        intent.putExtra("DESCRIPTION", newsPictures.get(position).img_url);
                        intent.putExtra("URL_TYPE", 1);
                        startActivity(intent);
                    }
                }
            });
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added, since the key object is that view.
            container.removeView((View) object);
        }

    }

}
