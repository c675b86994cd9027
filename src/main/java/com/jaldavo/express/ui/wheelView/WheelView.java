/*
 * Draws the items around the current index and moves them by a pixel offset while the user drags.
 * scrollItems turns each whole item height of offset into a step of the current index, wrapping
 * when cyclic and clamping at the ends otherwise. A fling runs on a Scroller whose per-frame
 * change computeScroll passes to scrollItems. justify then snaps to the nearest item when the
 * motion ends. Every change of index goes through changeItem, which calls the listeners only when
 * the index differs.
 */
package com.jaldavo.express.ui.wheelView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker that draws the visible items around the current one, between two lines. A drag
 * or fling moves through the items and settles on the nearest one. Listeners hear of a change
 * only when the current index really changes; a new adapter keeps the current index.
 */
public class WheelView extends View {

  private ArrayWheelAdapter<?> adapter;
  private int currentItem = 0;
  /**
   * The measured height fits this many rows; onDraw draws one more on each side for rows sliding
   * in.
   */
  private int visibleItems = 5;
  private boolean cyclic = false;
  private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

  private int centerColor = Color.parseColor("#333333");
  private int otherColor = Color.parseColor("#999999");
  private int lineColor = Color.parseColor("#dddddd");
  private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint linePaint = new Paint();

  /**
   * 2.2 times the text size; a text size of 36px gives rows of 79px.
   */
  private int itemHeight;
  // Distance in pixels that the items are drawn away from their rest place; positive is down.
  private float offset = 0;
  private float lastY;
  private VelocityTracker velocityTracker;
  private Scroller scroller;
  /**
   * Scroller position at the previous frame, so each frame passes only its change.
   */
  private int lastScrollY;
  private int minFlingVelocity;

  public WheelView(Context context, AttributeSet attrs) {
    super(context, attrs);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
        getResources().getDisplayMetrics()));
    linePaint.setColor(lineColor);
    itemHeight = (int) (textPaint.getTextSize() * 2.2f);
    scroller = new Scroller(context);
    minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
  }

  public void setCyclic(boolean cyclic) {
    this.cyclic = cyclic;
    invalidate();
  }

  public void setVisibleItems(int count) {
    visibleItems = count;
    requestLayout();
  }

  public void setAdapter(ArrayWheelAdapter<?> adapter) {
    this.adapter = adapter;
    invalidate();
  }

  /**
   * An index outside the items wraps round when cyclic and is ignored otherwise.
   */
  public void setCurrentItem(int index) {
    int count = getItemsCount();
    if (count == 0) {
      return;
    }
    if (index < 0 || index >= count) {
      if (!cyclic) {
        return;
      }
      // Wraps into range even for negatives. With 5 items, -1 becomes 4 and 7 becomes 2.
      index = (index % count + count) % count;
    }
    // Stops any fling so it does not move the wheel away from the index set here.
    scroller.forceFinished(true);
    offset = 0;
    changeItem(index);
  }

  public int getCurrentItem() {
    return currentItem;
  }

  public void addChangingListener(OnWheelChangedListener listener) {
    changingListeners.add(listener);
  }

  private int getItemsCount() {
    return adapter == null ? 0 : adapter.getItemsCount();
  }

  private void changeItem(int index) {
    if (index != currentItem) {
      int old = currentItem;
      currentItem = index;
      for (OnWheelChangedListener listener : changingListeners) {
        listener.onChanged(this, old, index);
      }
    }
    // The redraw happens even when the index is unchanged, since the offset may have moved.
    invalidate();
  }

  /**
   * Moves the items by dy pixels; every whole item height passed steps the current index. Without
   * cyclic the index stops at the ends and the items do not move past them.
   */
  private void scrollItems(float dy) {
    int count = getItemsCount();
    if (count == 0) {
      return;
    }
    offset += dy;
    // Truncates toward zero. With 80px rows and an offset of 170, steps is 2, the target is two
    // items earlier and 10px of offset remain.
    int steps = (int) (offset / itemHeight);
    int target = currentItem - steps;
    if (cyclic) {
      offset -= steps * itemHeight;
      target = (target % count + count) % count;
    } else {
      int clamped = Math.max(0, Math.min(count - 1, target));
      // Only the steps actually taken are removed from the offset. At index 0 a drag of +170 is
      // clamped to target 0; the offset stays 170, and the check below then zeroes it.
      offset -= (currentItem - clamped) * itemHeight;
      if ((clamped == 0 && offset > 0) || (clamped == count - 1 && offset < 0)) {
        offset = 0;
      }
      target = clamped;
    }
    changeItem(target);
  }

  /**
   * Settles on the nearest item.
   */
  private void justify() {
    // With 80px rows, an offset of 50 is past half, so scrollItems(30) brings it to 80, steps one
    // item and leaves 0. An offset of 30 simply springs back.
    if (offset > itemHeight / 2f) {
      scrollItems(itemHeight - offset);
    } else if (offset < -itemHeight / 2f) {
      scrollItems(-itemHeight - offset);
    }
    // Zeroing also drops any offset left by a non-cyclic clamp.
    offset = 0;
    invalidate();
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The height fits visibleItems rows plus padding; the width takes the default size.
    int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
    setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
        resolveSize(height, heightMeasureSpec));
  }

  @Override protected void onDraw(Canvas canvas) {
    float centerY = getHeight() / 2f;
    canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, linePaint);
    canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, linePaint);
    int count = getItemsCount();
    if (count == 0) {
      return;
    }
    Paint.FontMetrics metrics = textPaint.getFontMetrics();
    // Ascent is negative, so this shift puts the middle of the glyphs on y rather than the
    // baseline.
    float baselineShift = -(metrics.ascent + metrics.descent) / 2;
    // With 5 visible items this draws 3 rows on each side of the current one.
    int half = visibleItems / 2 + 1;
    for (int i = -half; i <= half; i++) {
      int index = currentItem + i;
      if (cyclic) {
        index = (index % count + count) % count;
      } else if (index < 0 || index >= count) {
        continue;
      }
      textPaint.setColor(i == 0 ? centerColor : otherColor);
      // The offset moves every row together during a drag or fling.
      float y = centerY + i * itemHeight + offset;
      canvas.drawText(adapter.getItem(index), getWidth() / 2f, y + baselineShift, textPaint);
    }
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    }
    velocityTracker.addMovement(event);
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // Keeps a parent, such as a scrolling container, from taking the vertical drag away.
        getParent().requestDisallowInterceptTouchEvent(true);
        scroller.forceFinished(true);
        lastY = event.getY();
        break;
      case MotionEvent.ACTION_MOVE:
        scrollItems(event.getY() - lastY);
        lastY = event.getY();
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // The velocity is in pixels per second.
        velocityTracker.computeCurrentVelocity(1000);
        int velocity = (int) velocityTracker.getYVelocity();
        velocityTracker.recycle();
        // Recycled and cleared here, so the next gesture obtains a new tracker.
        velocityTracker = null;
        if (Math.abs(velocity) > minFlingVelocity) {
          lastScrollY = 0;
          // Only the y axis moves, starting at 0 with wide bounds. computeScroll passes each
          // frame's change to scrollItems until the fling slows down.
          scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
          invalidate();
        } else {
          justify();
        }
        break;
    }
    return true;
  }

  @Override public void computeScroll() {
    if (scroller.computeScrollOffset()) {
      int y = scroller.getCurrY();
      // Without cyclic, the offset is zeroed at an end, so the fling may run on while the items
      // stay put.
      scrollItems(y - lastScrollY);
      lastScrollY = y;
      if (scroller.isFinished()) {
        // Once the fling stops, the wheel settles on the nearest item.
        justify();
      } else {
        postInvalidateOnAnimation();
      }
    }
  }
}
