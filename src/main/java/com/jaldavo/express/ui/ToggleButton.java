/*
 * A switch view drawn as a rounded track, a highlight pill and a round thumb, all animated by a
 * Rebound spring running between 0 (off) and 1 (on). A click flips checked, sets the spring target
 * and notifies the listener at once. While attached, spring updates interpolate the thumb
 * position, highlight size and track colour, then request a redraw. onLayout computes the geometry
 * those updates depend on.
 */
package com.jaldavo.express.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.jaldavo.express.R;

public class ToggleButton extends View {

  public interface ToggleListener {
    void onToggle(boolean checked);
  }

  private SpringSystem springSystem;
  private Spring spring;

  private int onColor = Color.parseColor("#ed6900");
  private int offColor = Color.parseColor("#e7e7e7");
  private int highlightColor = Color.parseColor("#f5f5f5");
  private int thumbColor = Color.parseColor("#ffffff");

  /**
   * The current blend of offColor and onColor. It starts at offColor and is updated on each spring
   * update.
   */
  private int trackColor = offColor;

  private boolean checked = false;
  private int thumbSize;
  private float thumbX;
  private int thumbInset = 2;
  private float highlightSize;

  private float thumbMinX;
  private float thumbMaxX;
  private float startCenterX;
  private float centerY;
  private float endCenterX;
  private float radius;

  private Paint paint;
  private RectF rect = new RectF();

  private ToggleListener toggleListener;

  private ToggleButton(Context context) {
    super(context);
  }

  public ToggleButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    setup(attrs);
  }

  public ToggleButton(Context context, AttributeSet attrs, int defaultStyle) {
    super(context, attrs, defaultStyle);
    setup(attrs);
  }

  private int clamp(int value, int low, int high) {
    return Math.min(Math.max(value, low), high);
  }

  /**
   * The listener receives the new state immediately, while the thumb is still animating toward it.
   */
  private void toggle() {
    checked = !checked;
    spring.setEndValue(checked ? 1 : 0);
    if (toggleListener != null) {
      toggleListener.onToggle(checked);
    }
  }

  private void setup(AttributeSet attrs) {
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setAntiAlias(true);

    springSystem = SpringSystem.create();
    spring = springSystem.createSpring();
    // The spring's tension and friction let it overshoot past 0 and 1 before settling, which is
    // why the colour channels are clamped.
    spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(50, 7));
    setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        toggle();
      }
    });

    // The thumbInset default of 2 is raw pixels, not dp.
    TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.ToggleButton);
    // The attribute names do not match the fields. tbOffBorderColor sets the off track colour,
    // tbOffColor sets the highlight, tbSpotColor sets the thumb and tbBorderWidth sets thumbInset.
    offColor = ta.getColor(R.styleable.ToggleButton_tbOffBorderColor, offColor);
    onColor = ta.getColor(R.styleable.ToggleButton_tbOnColor, onColor);
    thumbColor = ta.getColor(R.styleable.ToggleButton_tbSpotColor, thumbColor);
    highlightColor = ta.getColor(R.styleable.ToggleButton_tbOffColor, highlightColor);
    thumbInset = ta.getDimensionPixelSize(R.styleable.ToggleButton_tbBorderWidth, thumbInset);
    ta.recycle();
  }

  /**
   * This reports the logical state, which changes at once. The drawing may still be animating
   * toward it.
   */
  public boolean isChecked() {
    return checked;
  }

  @Override public void draw(Canvas canvas) {
    rect.set(0, 0, getWidth(), getHeight());
    paint.setColor(trackColor);
    canvas.drawRoundRect(rect, radius, radius, paint);
    if (highlightSize > 0) {
      float r = highlightSize * .5f;
      // When off, the pill spans from the thumb to the right end at nearly full thumb height. When
      // on, it shrinks toward a 10 px band.
      rect.set(thumbX - r, centerY - r, endCenterX + r, centerY + r);
      paint.setColor(highlightColor);
      canvas.drawRoundRect(rect, r, r, paint);
    }
    // A track-coloured disc of the full track radius, slightly widened by 1 and 1.1 px, is drawn
    // behind the thumb. It hides the highlight there and leaves a ring around the thumb. For
    // example, height 40 and thumb 36 leave a 2 px ring.
    rect.set(thumbX-1 - radius, centerY - radius, thumbX+1.1f + radius, centerY + radius);
    paint.setColor(trackColor);
    canvas.drawRoundRect(rect, radius,radius, paint);
    
    float r = thumbSize * .5f;
    rect.set(thumbX - r, centerY - r, thumbX + r, centerY + r);
    paint.setColor(thumbColor);

    canvas.drawRoundRect(rect, r, r, paint);
  }

  @Override public void onAttachedToWindow() {
    super.onAttachedToWindow();

    // The listener is only registered while the view is attached, so a spring moving while
    // detached does not update the thumb or colour until the next attach or layout.
    spring.addListener(springListener);
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    spring.removeListener(springListener);
  }

  /**
   * Geometry assumes the view is at least as wide as it is tall. For example, 100x40 with inset 2
   * gives radius 20, a thumb range of 22 to 78, a thumb of 36 and a highlight of 36 off, 10 on. Every
   * layout pass sets thumb, highlight and track colour from the spring's current value, as its
   * updates do.
   */
  @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    int w = getWidth();
    int h = getHeight();
    radius = Math.min(w, h) * .5f;
    centerY = radius;
    startCenterX = radius;
    endCenterX = w - radius;

    thumbMinX = startCenterX + thumbInset;
    thumbMaxX = endCenterX - thumbInset;

    thumbSize = h - thumbInset * 2;
    // thumbMinX, thumbMaxX and thumbSize are zero before the first layout, so values mapped
    // earlier are wrong until this call reapplies the spring value.
    springListener.onSpringUpdate(spring);
    
  }

  // Interpolates thumb position, highlight size and track color from the spring value
  SimpleSpringListener springListener = new SimpleSpringListener() {
    @Override
    public void onSpringUpdate(Spring spring) {
      double value = spring.getCurrentValue();
      // The thumb position is not clamped, so a spring overshoot moves the thumb slightly past its
      // range and gives the bounce.
      thumbX = (float) SpringUtil.mapValueFromRangeToRange(value, 0, 1, thumbMinX, thumbMaxX);
      highlightSize = (float) SpringUtil.mapValueFromRangeToRange(1 - value, 0, 1, 10, thumbSize);

      int onB = Color.blue(onColor);
      int onR = Color.red(onColor);
      int onG = Color.green(onColor);
      int offB = Color.blue(offColor);
      int offR = Color.red(offColor);
      int offG = Color.green(offColor);
      // Each channel runs linearly from the on value at spring 1 to the off value at spring 0. For
      // example, with on 200, off 100 and value 0.25, the channel is 200 + 0.75 × (100 − 200) =
      // 125. An overshoot can push it outside 0–255, which the clamp prevents.
      int mixB = (int) SpringUtil.mapValueFromRangeToRange(1 - value, 0, 1, onB, offB);
      int mixR = (int) SpringUtil.mapValueFromRangeToRange(1 - value, 0, 1, onR, offR);
      int mixG = (int) SpringUtil.mapValueFromRangeToRange(1 - value, 0, 1, onG, offG);
      mixB = clamp(mixB, 0, 255);
      mixR = clamp(mixR, 0, 255);
      mixG = clamp(mixG, 0, 255);
      trackColor = Color.rgb(mixR, mixG, mixB);
      postInvalidate();
    }
  };

  /**
   * Unlike a click, this animates to the new state without notifying the listener.
   */
  public void setIsSwitch(boolean checked){
    this.checked = checked;
    spring.setEndValue(checked ? 1 : 0);
  }

  public void setOnToggleChanged(ToggleListener toggleListener){
    this.toggleListener = toggleListener;
  }
}
