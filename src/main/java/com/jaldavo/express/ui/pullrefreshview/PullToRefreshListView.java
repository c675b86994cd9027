/*
 * Supplies a ListView as the refreshable view and tells the base when the list is at its top or
 * bottom edge. A scroll listener set on the list calls onScrollEnded whenever scrolling goes idle,
 * which is how loading on scroll is triggered.
 */
package com.jaldavo.express.ui.pullrefreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * PullToRefreshBase around a ListView. The ListView is made without the layout's attributes, so
 * it does not take this view's id, padding or background.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

  public PullToRefreshListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override protected ListView createRefreshableView(Context context) {
    ListView listView = new ListView(context);
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The base decides whether to load; this only reports that scrolling stopped.
        if (scrollState == SCROLL_STATE_IDLE) {
          onScrollEnded();
        }
      }

      @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {
      }
    });
    return listView;
  }

  @Override protected boolean isReadyForPullDown() {
    ListView listView = getRefreshableView();
    // An empty list counts as ready at both edges, so it can still be pulled.
    if (listView.getChildCount() == 0) {
      return true;
    }
    // The first item must be showing with its top at or below the top padding, so that nothing is
    // hidden above it.
    return listView.getFirstVisiblePosition() == 0
        && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
  }

  @Override protected boolean isReadyForPullUp() {
    ListView listView = getRefreshableView();
    if (listView.getChildCount() == 0) {
      return true;
    }
    View last = listView.getChildAt(listView.getChildCount() - 1);
    // The last item must be showing with its bottom inside the bottom padding.
    return listView.getLastVisiblePosition() == listView.getCount() - 1
        && last.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
  }
}
