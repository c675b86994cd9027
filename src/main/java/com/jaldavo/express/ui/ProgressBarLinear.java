/*
 * View that animates itself: while running, each onDraw asks for the next frame, and the segment's
 * position comes from the uptime clock, not stored state. stop() clears the flag and hides the
 * view, which ends the redraw loop.
 */
package com.jaldavo.express.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Indeterminate loading bar: an orange segment runs along the track, top to bottom when the view
 * is taller than wide, else left to right. start() shows it and stop() hides it.
 */
public class ProgressBarLinear extends View {

  private static final long PERIOD = 1200;

  private int trackColor = Color.parseColor("#e7e7e7");
  private int barColor = Color.parseColor("#ed6900");
  private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private boolean running = false;

  public ProgressBarLinear(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void start() {
    running = true;
    setVisibility(VISIBLE);
    invalidate();
  }

  public void stop() {
    running = false;
    setVisibility(GONE);
  }

  @Override protected void onDraw(Canvas canvas) {
    int w = getWidth();
    int h = getHeight();
    paint.setColor(trackColor);
    canvas.drawRect(0, 0, w, h, paint);
    if (!running) {
      return;
    }
    boolean vertical = h > w;
    int length = vertical ? h : w;
    float segment = length / 3f;
    // phase runs 0..1 every 1200 ms; with width 300 the segment is 100, so phase 0 draws it at
    // -100..0, 0.5 at 100..200, and nearly 1 at about 300..400.
    float phase = (SystemClock.uptimeMillis() % PERIOD) / (float) PERIOD;
    float start = phase * (length + segment) - segment;
    paint.setColor(barColor);
    if (vertical) {
      canvas.drawRect(0, start, w, start + segment, paint);
    } else {
      canvas.drawRect(start, 0, start + segment, h, paint);
    }
    postInvalidateOnAnimation();
  }
}
