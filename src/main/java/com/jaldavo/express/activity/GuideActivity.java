/*
 * Shows a swipeable series of full-screen guide images with a page indicator, and only the last
 * page shows a button that closes the guide. The adapter builds each page when the pager asks for
 * it, using the static image array. The button's handler reads the isEnterMain flag taken from the
 * starting intent to decide whether MainActivity is opened before the guide finishes.
 */
package com.jaldavo.express.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldavo.express.R;
import com.jaldavo.express.base.BaseActivity;
import com.jaldavo.express.ui.viewpagerindicator.CirclePageIndicator;

import org.xutils.view.annotation.ViewInject;

/**
 * 引导页面
 */
public class GuideActivity extends BaseActivity{
    @ViewInject(R.id.pager)
    private ViewPager pager;
    @ViewInject(R.id.indicator)
    private CirclePageIndicator indicator;
    private GuideAdapter adapter;
    /**
     * Defaults to true when the starting intent carries no "isEnterMain" extra, so a plain launch
     * such as the one from SplashActivity goes on to MainActivity.
     */
    private boolean isEnterMain;

    /**
     * The array order is the page order, and both the page count and the last-page check come from
     * its length, so appending an image moves the button to the new last page.
     */
    private static final int[] guideImages = {R.mipmap.guide1, R.mipmap.guide2, R.mipmap.guide3, R.mipmap.guide4};

    @Override
    public void initData(Bundle bundle) {
        isEnterMain = getIntent().getBooleanExtra("isEnterMain",true);
        adapter = new GuideAdapter();
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);

    }

    @Override
    public int getLayoutId() {
        return R.layout.act_guide;
    }

    @Override
    public void initView() {
    }

    private class GuideAdapter extends PagerAdapter{

        @Override
        public int getCount() {
            return guideImages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // The page is inflated with no parent, so it stays unattached until instantiateItem
            // adds it to the container itself.
            View view = View.inflate(GuideActivity.this, R.layout.guide_vp_item, null);
            TextView tvNext = (TextView) view.findViewById(R.id.tv_next);
            // With four images only position 3 shows the button; position 2, for example, hides it
            // with GONE, so it takes no space.
            if(position == guideImages.length - 1){
                tvNext.setVisibility(View.VISIBLE);
            }else{
                tvNext.setVisibility(View.GONE);
            }
            view.setBackgroundResource(guideImages[position]);
            tvNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   // When the flag is false the guide only finishes and hands control back to
                   // whatever started it.
                   if(isEnterMain){
                       Intent intent = new Intent(GuideActivity.this,MainActivity.class);
                       startActivity(intent);
                   }
                    finish();
                }
            });
            // The same view is added and returned as the page key, which isViewFromObject relies
            // on by comparing identity and destroyItem relies on by casting it back to a View.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

    }

    @Override
    public void onClick(View v) {
    }
}
