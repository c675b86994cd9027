/*
 * AdapterView that makes one child per adapter item and places them in a single row that a finger
 * drag scrolls. resetViews rebuilds every child whenever an adapter is set or reports a change.
 * onMeasure sizes the children and sums contentWidth, onLayout places them left to right, and
 * onTouchEvent uses contentWidth to bound the scroll.
 */
package com.jaldavo.express.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Lays every adapter row out from left to right. Each row is at least an equal share of the
 * width, so a few rows fill it; wider content can be dragged sideways. Rows are not recycled.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

  private ListAdapter adapter;
  private int contentWidth;
  /**
   * X of the previous touch event, so each move scrolls by the distance since the last one.
   */
  private float lastX;

  private DataSetObserver observer = new DataSetObserver() {
    @Override public void onChanged() {
      resetViews();
    }

    @Override public void onInvalidated() {
      resetViews();
    }
  };

  public HorizontalListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override public ListAdapter getAdapter() {
    return adapter;
  }

  @Override public void setAdapter(ListAdapter adapter) {
    // Unregistering the old adapter stops its later changes from rebuilding this view.
    if (this.adapter != null) {
      this.adapter.unregisterDataSetObserver(observer);
    }
    this.adapter = adapter;
    adapter.registerDataSetObserver(observer);
    resetViews();
  }

  @Override public View getSelectedView() {
    return null;
  }

  @Override public void setSelection(int position) {
  }

  private void resetViews() {
    // Each rebuild starts empty and passes a null convertView, so getView must create a new view
    // every time.
    removeAllViewsInLayout();
    for (int i = 0; i < adapter.getCount(); i++) {
      View child = adapter.getView(i, null, this);
      LayoutParams params = child.getLayoutParams();
      if (params == null) {
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      }
      // preventRequestLayout true avoids one layout request per child; the single requestLayout
      // below covers them all.
      addViewInLayout(child, -1, params, true);
    }
    // The scroll goes back to the start, since the new content may be narrower than the old
    // offset.
    scrollTo(0, 0);
    requestLayout();
    invalidate();
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int innerHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
    int childHeightSpec = heightMode == MeasureSpec.EXACTLY
        ? MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY)
        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    int count = getChildCount();
    // With 320 px, no padding and 4 rows, share is 80: a row measuring 60 is remeasured at exactly
    // 80, while one at 120 keeps 120, making contentWidth exceed 320 so dragging turns on.
    int share = count > 0 ? (width - getPaddingLeft() - getPaddingRight()) / count : 0;
    int height = 0;
    contentWidth = 0;
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeightSpec);
      if (child.getMeasuredWidth() < share) {
        child.measure(MeasureSpec.makeMeasureSpec(share, MeasureSpec.EXACTLY), childHeightSpec);
      }
      contentWidth += child.getMeasuredWidth();
      height = Math.max(height, child.getMeasuredHeight());
    }
    // The width follows the parent, not contentWidth, so wider content is reached by scrolling.
    setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
        resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
  }

  @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    int childLeft = getPaddingLeft();
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      child.layout(childLeft, getPaddingTop(), childLeft + child.getMeasuredWidth(),
          getPaddingTop() + child.getMeasuredHeight());
      childLeft += child.getMeasuredWidth();
    }
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    // With contentWidth 400, no padding and width 320, maxScroll is 80, the furthest the content
    // can shift.
    int maxScroll = contentWidth + getPaddingLeft() + getPaddingRight() - getWidth();
    if (maxScroll <= 0) {
      return super.onTouchEvent(event);
    }
    if (event.getAction() == MotionEvent.ACTION_MOVE) {
      // Dragging left raises the scroll, and the result is clamped to 0..maxScroll.
      int x = getScrollX() + (int) (lastX - event.getX());
      scrollTo(Math.max(0, Math.min(maxScroll, x)), 0);
    }
    // Set on every event, ACTION_DOWN included, so the first move counts from where the finger
    // landed.
    lastX = event.getX();
    return true;
  }
}
