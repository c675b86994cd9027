/*
 * Draws one dot per page of the adapter of the attached pager, in a centered row. A page change
 * listener added in setViewPager records the selected position and redraws. The width is measured
 * from the dot count.
 */
package com.jaldavo.express.ui.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of the ViewPager, with the current page's dot in orange.
 */
public class CirclePageIndicator extends View {

  private ViewPager viewPager;
  /**
   * Index of the dot drawn in the focus color. If it is past the last dot, no dot is focused.
   */
  private int currentPage;
  private float radius;
  private float gap;
  private int focusColor = Color.parseColor("#ed6900");
  private int normalColor = Color.parseColor("#d9d9d9");
  private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public CirclePageIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    float density = getResources().getDisplayMetrics().density;
    // Dot radius and spacing are 4dp and 8dp, turned into pixels with the screen density.
    radius = 4 * density;
    gap = 8 * density;
  }

  /**
   * The pager's adapter gives the dot count, so it is set before this is called.
   */
  public void setViewPager(ViewPager view) {
    viewPager = view;
    // Starts from the pager's current item, so the right dot shows before any page change.
    currentPage = view.getCurrentItem();
    view.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
      }
    });
    // A new count changes the measured width, so a fresh layout is needed as well as a redraw.
    requestLayout();
    invalidate();
  }

  private int getCount() {
    if (viewPager == null || viewPager.getAdapter() == null) {
      return 0;
    }
    return viewPager.getAdapter().getCount();
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int count = getCount();
    // Example at density 2, radius 8px and gap 16px: 3 dots give 3 * 16 + 2 * 16 = 80px plus
    // padding. No dots give just the padding. resolveSize still gives way to an exact or smaller
    // size from the parent.
    int width = (int) (count * 2 * radius + Math.max(0, count - 1) * gap) + getPaddingLeft() + getPaddingRight();
    int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
    setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
  }

  @Override protected void onDraw(Canvas canvas) {
    int count = getCount();
    float total = count * 2 * radius + Math.max(0, count - 1) * gap;
    // The row is centered in the view's full width. The first center sits one radius in from the
    // row's left end, and each next one is one diameter plus gap further on.
    float x = (getWidth() - total) / 2 + radius;
    float y = getHeight() / 2f;
    for (int i = 0; i < count; i++) {
      paint.setColor(i == currentPage ? focusColor : normalColor);
      canvas.drawCircle(x, y, radius, paint);
      x += 2 * radius + gap;
    }
  }
}
