/*
 * RelativeLayout whose click plays a short press animation and calls a typed listener with the
 * tapped view. setAnimClickListener installs the OnClickListener that does both.
 */
package com.jaldavo.express.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

/**
 * Tile that shrinks a little and springs back when tapped, and reports the tap with itself.
 */
public class AnimRelativeLayout extends RelativeLayout {

  public interface OnAnimClickListener {
    void onAnimClick(AnimRelativeLayout v);
  }

  public AnimRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * The listener is called at the tap itself, not at the end of the animation, so it does not
   * wait on frames being drawn.
   */
  public void setAnimClickListener(final OnAnimClickListener listener) {
    // This replaces any OnClickListener set before, and a later setOnClickListener would drop this
    // one.
    setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        // Scales to 90% about the centre; one REVERSE repeat makes it 100 ms down and 100 ms back,
        // 200 ms in all.
        ScaleAnimation press = new ScaleAnimation(1f, 0.9f, 1f, 0.9f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        press.setDuration(100);
        press.setRepeatCount(1);
        press.setRepeatMode(Animation.REVERSE);
        startAnimation(press);
        listener.onAnimClick(AnimRelativeLayout.this);
      }
    });
  }
}
