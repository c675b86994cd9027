/*
 * Wraps the caller's adapter in LoopAdapter and moves the pager between its copies and real pages.
 * loopListener is the only listener registered with the base pager. It turns pager positions into
 * real ones, drops repeated selections and makes the jump off a copy page once scrolling goes
 * idle. The caller's listeners are kept here and told only afterwards. A posted Runnable can step
 * the pages on a timer while the pager is at rest.
 */
package com.jaldavo.express.ui.loopviewpage;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager that loops without end. With n > 1 pages the pager holds n + 2: a copy of the last
 * page before the first and a copy of the first after the last, and on settling on a copy it
 * jumps to the real page without animation. The given adapter and the page change listeners only
 * ever see the real positions 0..n-1; onPageSelected is not repeated for the jump.
 */
public class LoopViewPager extends ViewPager {

  /**
   * In milliseconds, as postDelayed takes it.
   */
  private static final long AUTO_INTERVAL = 3000;

  private LoopAdapter loopAdapter;
  /**
   * Neither listener field is registered with the base pager; both are called only from
   * loopListener, with real positions.
   */
  private OnPageChangeListener pageChangeListener;
  private List<OnPageChangeListener> pageChangeListeners = new ArrayList<OnPageChangeListener>();
  /**
   * Mirrors the last state given to onPageScrollStateChanged, so the timer does not move a page
   * during a drag or a settle.
   */
  private int scrollState = SCROLL_STATE_IDLE;
  /**
   * -1 matches no real position, so the first selection after setAdapter is always passed on.
   */
  private int lastRealPosition = -1;

  private DataSetObserver dataObserver = new DataSetObserver() {
    // The pages start over at the first real one, as the caller's dots do after a reload.
    @Override public void onChanged() {
      // The wrapper answers POSITION_NONE for every page, so this rebuilds all pages, copies
      // included, with the new count.
      loopAdapter.notifyDataSetChanged();
      if (loopAdapter.getRealCount() > 1) {
        LoopViewPager.super.setCurrentItem(1, false);
      }
    }
  };

  /**
   * Steps one page on while the pager is at rest and has more than one page; a pager with no
   * adapter or pages just waits for the next tick.
   */
  private Runnable autoRunnable = new Runnable() {
    @Override public void run() {
      if (getRealCount() > 1 && scrollState == SCROLL_STATE_IDLE) {
        // setCurrentItem is not overridden, so this is the base pager's call. From the last real
        // page it scrolls onto the copy at n + 1, and the idle handling then jumps to item 1.
        setCurrentItem(getCurrentItem() + 1, true);
      }
      // The Runnable always reposts itself, so it keeps ticking until setAuto(false) removes it.
      postDelayed(this, AUTO_INTERVAL);
    }
  };

  private OnPageChangeListener loopListener = new OnPageChangeListener() {
    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      int real = toRealPosition(position);
      for (OnPageChangeListener listener : getListeners()) {
        listener.onPageScrolled(real, positionOffset, positionOffsetPixels);
      }
    }

    @Override public void onPageSelected(int position) {
      int real = toRealPosition(position);
      // Settling on a copy and jumping to its real page both map to the same real index. With n =
      // 3, settling on item 4 gives real 0, and the jump to item 1 gives real 0 again, so the jump
      // is not reported.
      if (real == lastRealPosition) {
        return;
      }
      lastRealPosition = real;
      for (OnPageChangeListener listener : getListeners()) {
        listener.onPageSelected(real);
      }
    }

    @Override public void onPageScrollStateChanged(int state) {
      scrollState = state;
      int n = getRealCount();
      if (state == SCROLL_STATE_IDLE && n > 1) {
        // Item 0 is the copy of the last page and item n + 1 the copy of the first. With n = 3,
        // item 0 jumps to 3 and item 4 jumps to 1. The jump comes before the listeners hear of the
        // idle state, so they see the pager at rest on a real page.
        if (getCurrentItem() == 0) {
          LoopViewPager.super.setCurrentItem(n, false);
        } else if (getCurrentItem() == n + 1) {
          LoopViewPager.super.setCurrentItem(1, false);
        }
      }
      for (OnPageChangeListener listener : getListeners()) {
        listener.onPageScrollStateChanged(state);
      }
    }
  };

  public LoopViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The base method is called because the override below only adds to the local list and would
    // never register loopListener with the pager.
    super.addOnPageChangeListener(loopListener);
  }

  private int getRealCount() {
    return loopAdapter == null ? 0 : loopAdapter.getRealCount();
  }

  /**
   * The pager may report a scroll before any adapter is set.
   */
  private int toRealPosition(int position) {
    return loopAdapter == null ? position : loopAdapter.toRealPosition(position);
  }

  private List<OnPageChangeListener> getListeners() {
    // The copy lets a listener add another listener while it is being called without changing the
    // list that is being walked. The single listener is called after the added ones.
    List<OnPageChangeListener> listeners = new ArrayList<OnPageChangeListener>(pageChangeListeners);
    if (pageChangeListener != null) {
      listeners.add(pageChangeListener);
    }
    return listeners;
  }

  @Override public void setAdapter(PagerAdapter adapter) {
    // Each call wraps the adapter anew. The observer is registered on the given adapter, so that
    // adapter's own notifyDataSetChanged reaches the pager.
    loopAdapter = new LoopAdapter(adapter);
    lastRealPosition = -1;
    adapter.registerDataSetObserver(dataObserver);
    super.setAdapter(loopAdapter);
    // Starting on item 1, the first real page, leaves the copy at item 0 in reach of a swipe back.
    // With 0 or 1 page there are no copies and the pager stays on item 0.
    if (adapter.getCount() > 1) {
      super.setCurrentItem(1, false);
    }
  }

  @Override public void setOnPageChangeListener(OnPageChangeListener listener) {
    pageChangeListener = listener;
  }

  @Override public void addOnPageChangeListener(OnPageChangeListener listener) {
    pageChangeListeners.add(listener);
  }

  /**
   * Turns timed paging on or off. It may be turned on before any adapter is set.
   */
  public void setAuto(boolean auto) {
    // Removing first keeps repeated setAuto(true) calls from stacking a second timer.
    removeCallbacks(autoRunnable);
    if (auto) {
      postDelayed(autoRunnable, AUTO_INTERVAL);
    }
  }

  /**
   * Hands the wrapped adapter real positions. getItemPosition answers POSITION_NONE so that a
   * data change rebuilds every page, copies included.
   */
  private static class LoopAdapter extends PagerAdapter {
    private PagerAdapter adapter;

    LoopAdapter(PagerAdapter adapter) {
      this.adapter = adapter;
    }

    int getRealCount() {
      return adapter.getCount();
    }

    int toRealPosition(int position) {
      int n = getRealCount();
      // Shifts by one past the leading copy and wraps. With n = 3, item 0 gives 2, item 1 gives 0
      // and item 4 gives 0. With n of 0 or 1 the result is always 0.
      return n > 1 ? (position - 1 + n) % n : 0;
    }

    @Override public int getCount() {
      int n = getRealCount();
      // With 0 or 1 page no copies are added.
      return n > 1 ? n + 2 : n;
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
      // A copy and its real page ask the wrapped adapter for the same real position, so it must be
      // able to create two views for one position.
      return adapter.instantiateItem(container, toRealPosition(position));
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
      // The object passed on is the one the wrapped adapter returned from instantiateItem.
      adapter.destroyItem(container, toRealPosition(position), object);
    }

    @Override public boolean isViewFromObject(View view, Object object) {
      return adapter.isViewFromObject(view, object);
    }

    @Override public int getItemPosition(Object object) {
      return POSITION_NONE;
    }

    @Override public void startUpdate(ViewGroup container) {
      adapter.startUpdate(container);
    }

    @Override public void finishUpdate(ViewGroup container) {
      adapter.finishUpdate(container);
    }
  }
}
