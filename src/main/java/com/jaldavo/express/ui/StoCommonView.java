/*
 * Compound view that creates an ImageView and a TextView in code and stacks them, centred, in a
 * vertical LinearLayout. Initial text and image come from the scvText and scvImage styleable
 * attributes; the setters then change text, size, colour, gap and image straight on the two
 * children.
 */
package com.jaldavo.express.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldavo.express.R;

/**
 * Image above a text, centred: bottom tabs, popup items and the empty-list row. It is a
 * LinearLayout on purpose, since adapters tell their own rows apart by RelativeLayout or
 * HorizontalScrollView.
 */
public class StoCommonView extends LinearLayout {

  /**
   * Text colours chosen by setChecked; the text starts in the unchecked colour.
   */
  private int checkedColor = Color.parseColor("#ed6900");
  private int uncheckedColor = Color.parseColor("#666666");

  private ImageView imageView;
  private TextView textView;

  public StoCommonView(Context context) {
    // With null attrs the styleable lookups find no values, so the text stays empty and no image
    // is set.
    this(context, null);
  }

  public StoCommonView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER);

    imageView = new ImageView(context);
    addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    textView = new TextView(context);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    textView.setTextColor(uncheckedColor);
    LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    // Default 3 dp gap between image and text, in pixels; setVerticalSpace replaces it.
    textParams.topMargin = (int) (3 * getResources().getDisplayMetrics().density);
    addView(textView, textParams);

    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.StoCommonView);
    textView.setText(ta.getString(R.styleable.StoCommonView_scvText));
    Drawable image = ta.getDrawable(R.styleable.StoCommonView_scvImage);
    if (image != null) {
      imageView.setImageDrawable(image);
    }
    // The TypedArray goes back to the shared pool here and must not be read afterwards.
    ta.recycle();
  }

  public void setDesText(String text) {
    textView.setText(text);
  }

  /**
   * size is already in pixels.
   */
  public void setDesTextSize(int size) {
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
  }

  /**
   * Gap in pixels between the image and the text.
   */
  public void setVerticalSpace(int space) {
    // The cast holds because the text view was added with LinearLayout params; setLayoutParams is
    // called again so the new margin takes effect.
    LayoutParams params = (LayoutParams) textView.getLayoutParams();
    params.topMargin = space;
    textView.setLayoutParams(params);
  }

  public void setDesTextColor(int color) {
    textView.setTextColor(color);
  }

  public void setImage(Drawable drawable) {
    imageView.setImageDrawable(drawable);
  }

  public void setImageSize(int width, int height) {
    // Sizes are in pixels; layout constants such as WRAP_CONTENT are also accepted.
    LayoutParams params = (LayoutParams) imageView.getLayoutParams();
    params.width = width;
    params.height = height;
    imageView.setLayoutParams(params);
  }

  /**
   * Shows the given icon and the checked (orange) or unchecked (grey) text colour.
   */
  public void setChecked(boolean checked, Drawable icon) {
    imageView.setImageDrawable(icon);
    textView.setTextColor(checked ? checkedColor : uncheckedColor);
  }
}
