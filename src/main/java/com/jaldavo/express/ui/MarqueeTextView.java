/*
 * TextView that scrolls its own content with scrollTo, driven by a Runnable reposted about every
 * 16 ms instead of the built-in marquee. startMarquee resets the position and the pass count and
 * starts the ticker, which advances the text a little on each run.
 */
package com.jaldavo.express.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Single-line text that scrolls to the left. Each time the text has fully left the view it counts
 * a completed pass (the first is 1), tells the listener, and comes back in from the right.
 */
public class MarqueeTextView extends TextView {

  public interface OnMarqueeRepeatListener {
    void onMarqueeRepeat(int repeatNum);
  }

  private static final long FRAME_DELAY = 16;

  private OnMarqueeRepeatListener repeatListener;
  private int repeatCount;
  private float scrollPos;
  /**
   * One dp per frame in pixels; at density 2 the text moves 2 px every 16 ms, about 125 px a
   * second.
   */
  private float step;

  /**
   * Runs while the view is visible. The text width is measured on every step, so text set after
   * startMarquee() is followed.
   */
  private Runnable ticker = new Runnable() {
    @Override public void run() {
      // Once the view is not visible the ticker stops reposting, and only startMarquee starts it
      // again.
      if (getVisibility() != VISIBLE) {
        return;
      }
      if (getWidth() > 0) {
        float textWidth = getPaint().measureText(getText().toString());
        scrollPos += step;
        if (scrollPos > textWidth) {
          repeatCount++;
          // Minus the width puts the first character at the right edge; with width 300 and text
          // 500 wide, the pass ends past 500 and restarts at -300.
          scrollPos = -getWidth();
          if (repeatListener != null) {
            repeatListener.onMarqueeRepeat(repeatCount);
          }
        }
        scrollTo((int) scrollPos, 0);
      }
      postDelayed(this, FRAME_DELAY);
    }
  };

  public MarqueeTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setSingleLine(true);
    setEllipsize(null);
    step = getResources().getDisplayMetrics().density;
  }

  /**
   * Starts over from the first character with the pass count at 0.
   */
  public void startMarquee() {
    removeCallbacks(ticker);
    repeatCount = 0;
    scrollPos = 0;
    post(ticker);
  }

  public void setOnMarqueeRepeatListener(OnMarqueeRepeatListener listener) {
    repeatListener = listener;
  }
}
