/*
 * Lays out a collapsed header, the refreshable view and a collapsed footer in a vertical column,
 * and grows the header or footer by setting its height during a drag. handleDrag serves both the
 * intercept and the touch pass: it takes over a gesture only after the finger passes the touch
 * slop toward an edge that the subclass reports ready. On release it either starts a refresh or
 * load and calls the listener, or collapses the header or footer again. The refreshing and loading
 * flags block new pulls until the matching complete call resets them. A subclass can also start a
 * load through onScrollEnded.
 */
package com.jaldavo.express.ui.pullrefreshview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A header, the refreshable view and a footer, top to bottom. Dragging down while the view is at
 * its top opens the header; released past the header's height it starts a refresh and calls
 * onPullDownToRefresh. Pull-up (when enabled) does the same with the footer and
 * onPullUpToRefresh. The header and footer stay open until the matching complete call.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

  public interface OnRefreshListener<V extends View> {
    void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

    void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
  }

  /**
   * dragState stays DRAG_NONE until a move passes the slop toward a ready edge, and returns to it
   * on up or cancel.
   */
  private static final int DRAG_NONE = 0;
  private static final int DRAG_DOWN = 1;
  private static final int DRAG_UP = 2;

  private T refreshableView;
  private LinearLayout headerLayout;
  private TextView headerHint;
  private TextView headerTime;
  private TextView footerView;
  private OnRefreshListener<T> refreshListener;

  /**
   * Pull-down starts enabled and pull-up disabled.
   */
  private boolean pullRefreshEnabled = true;
  private boolean pullLoadEnabled = false;
  private boolean scrollLoadEnabled = false;
  private boolean hasMoreData = true;
  /**
   * While either flag is set, no new drag starts.
   */
  private boolean refreshing = false;
  private boolean loading = false;

  private int touchSlop;
  /**
   * The open heights of the header and footer, 60dp and 45dp. A pull must reach them on release to
   * start a refresh or load.
   */
  private int headerHeight;
  private int footerHeight;
  private float downY;
  private int dragState = DRAG_NONE;

  public PullToRefreshBase(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
    float density = getResources().getDisplayMetrics().density;
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    headerHeight = (int) (60 * density);
    footerHeight = (int) (45 * density);

    headerLayout = new LinearLayout(context);
    headerLayout.setOrientation(VERTICAL);
    // Bottom gravity keeps the two lines at the lower edge of the header as it grows.
    headerLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    headerHint = createText(context, 14, "#666666");
    headerHint.setText("下拉可以刷新");
    headerTime = createText(context, 12, "#999999");
    headerLayout.addView(headerHint);
    headerLayout.addView(headerTime);
    // The header starts at height 0, hidden; setViewHeight later changes only this height. The
    // footer below works the same way.
    addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

    refreshableView = createRefreshableView(context);
    // Height 0 with weight 1 gives the refreshable view whatever height the header and footer
    // leave.
    addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

    footerView = createText(context, 14, "#666666");
    footerView.setGravity(Gravity.CENTER);
    footerView.setText("正在加载...");
    addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
  }

  private TextView createText(Context context, int sizeSp, String color) {
    TextView text = new TextView(context);
    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    text.setTextColor(Color.parseColor(color));
    return text;
  }

  /**
   * Called from the constructor, before subclass fields are set.
   */
  protected abstract T createRefreshableView(Context context);

  protected abstract boolean isReadyForPullDown();

  protected abstract boolean isReadyForPullUp();

  public T getRefreshableView() {
    return refreshableView;
  }

  public void setPullRefreshEnabled(boolean enabled) {
    pullRefreshEnabled = enabled;
  }

  public void setPullLoadEnabled(boolean enabled) {
    pullLoadEnabled = enabled;
  }

  /**
   * When on, a scroll that ends at the bottom loads more, as long as there is more data.
   */
  public void setScrollLoadEnabled(boolean enabled) {
    scrollLoadEnabled = enabled;
  }

  public void setLastUpdatedLabel(CharSequence label) {
    // The label is shown after a fixed prefix.
    headerTime.setText("最后更新时间：" + label);
  }

  public void setOnRefreshListener(OnRefreshListener<T> listener) {
    refreshListener = listener;
  }

  /**
   * false also ends a load in progress, since no data will come for it.
   */
  public void setHasMoreData(boolean hasMoreData) {
    this.hasMoreData = hasMoreData;
    if (!hasMoreData) {
      onPullUpRefreshComplete();
    }
  }

  public void onPullDownRefreshComplete() {
    refreshing = false;
    headerHint.setText("下拉可以刷新");
    setViewHeight(headerLayout, 0);
  }

  public void onPullUpRefreshComplete() {
    loading = false;
    setViewHeight(footerView, 0);
  }

  /**
   * Called by subclasses when a scroll of the refreshable view has come to rest.
   */
  void onScrollEnded() {
    // A scroll ending at the bottom starts a load only when scroll loading is on, more data is
    // expected, and neither a refresh nor a load is running.
    if (scrollLoadEnabled && hasMoreData && !refreshing && !loading && isReadyForPullUp()) {
      startLoading();
    }
  }

  private void startRefreshing() {
    refreshing = true;
    headerHint.setText("正在刷新...");
    // The header is held at exactly its open height until onPullDownRefreshComplete collapses it.
    setViewHeight(headerLayout, headerHeight);
    // With no listener the header still opens and stays open.
    if (refreshListener != null) {
      refreshListener.onPullDownToRefresh(this);
    }
  }

  private void startLoading() {
    loading = true;
    setViewHeight(footerView, footerHeight);
    if (refreshListener != null) {
      refreshListener.onPullUpToRefresh(this);
    }
  }

  private void setViewHeight(View view, int height) {
    // The cast holds because every child was added with LinearLayout.LayoutParams.
    LayoutParams params = (LayoutParams) view.getLayoutParams();
    params.height = height;
    view.setLayoutParams(params);
  }

  /**
   * One handler for both the intercept and the touch pass; it returns true while a pull is in
   * progress. Until a pull starts, downY follows the finger, so a pull begins where the view
   * became ready rather than where the finger went down.
   */
  private boolean handleDrag(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downY = event.getY();
        dragState = DRAG_NONE;
        break;
      case MotionEvent.ACTION_MOVE:
        // dy is measured from downY, so it is positive when the finger has moved down.
        float dy = event.getY() - downY;
        if (dragState == DRAG_NONE && Math.abs(dy) > touchSlop) {
          // Leaving dragState at DRAG_NONE makes this call return false, so the gesture goes on to
          // the child.
          if (refreshing || loading) {
            break;
          }
          if (dy > 0 && pullRefreshEnabled && isReadyForPullDown()) {
            dragState = DRAG_DOWN;
          } else if (dy < 0 && pullLoadEnabled && isReadyForPullUp()) {
            dragState = DRAG_UP;
          } else {
            downY = event.getY();
          }
        }
        // The view follows half of the finger's travel.
        if (dragState == DRAG_DOWN) {
          // The header follows half the finger's travel. At density 2 the open height is 120px, so
          // the finger must move 240px below downY before the hint changes to the release text.
          // Moving back above downY gives 0, not a negative height.
          int height = (int) Math.max(0, dy / 2);
          headerHint.setText(height >= headerHeight ? "松开立即刷新" : "下拉可以刷新");
          setViewHeight(headerLayout, height);
        } else if (dragState == DRAG_UP) {
          setViewHeight(footerView, (int) Math.max(0, -dy / 2));
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (dragState == DRAG_DOWN) {
          // The decision uses the height reached at the last move.
          if (headerLayout.getLayoutParams().height >= headerHeight) {
            startRefreshing();
          } else {
            setViewHeight(headerLayout, 0);
          }
        } else if (dragState == DRAG_UP) {
          if (footerView.getLayoutParams().height >= footerHeight) {
            startLoading();
          } else {
            setViewHeight(footerView, 0);
          }
        }
        dragState = DRAG_NONE;
        // The gesture is over, so it is never claimed from here.
        return false;
    }
    // A true return from the intercept pass takes the rest of the gesture from the child, which
    // receives a cancel. Later events then arrive through onTouchEvent.
    return dragState != DRAG_NONE;
  }

  @Override public boolean onInterceptTouchEvent(MotionEvent event) {
    return handleDrag(event);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    handleDrag(event);
    // Always true, so after an intercept, or when no child takes the down, the rest of the gesture
    // keeps coming to this view.
    return true;
  }
}
