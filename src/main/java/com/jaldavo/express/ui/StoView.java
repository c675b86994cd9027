/*
 * Builds a fixed settings row in code: an icon, a title that takes the free width, and a gray
 * arrow at the right edge. The constructor creates and adds the three children, and then reads the
 * title text and icon from the layout's stoTitle and stoIcon attributes.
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
 * Settings and menu row: icon, title and a right arrow, configured from the stoIcon and stoTitle
 * attributes.
 */
public class StoView extends LinearLayout {

  public StoView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);
    float density = getResources().getDisplayMetrics().density;
    // 48dp is turned into pixels with the screen density, so the row keeps the same physical
    // height on every screen, for example 96px at density 2.
    setMinimumHeight((int) (48 * density));

    ImageView icon = new ImageView(context);
    LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    iconParams.leftMargin = (int) (15 * density);
    addView(icon, iconParams);

    TextView title = new TextView(context);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    title.setTextColor(Color.parseColor("#333333"));
    // A width of 0 with weight 1 gives the title all the space the icon and arrow leave, which
    // pushes the arrow to the right edge.
    LayoutParams titleParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
    titleParams.leftMargin = (int) (10 * density);
    addView(title, titleParams);

    TextView arrow = new TextView(context);
    // The arrow is a text glyph, not an image, so its size and color come from the sp size and
    // gray set below.
    arrow.setText("\u203A");
    arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    arrow.setTextColor(Color.parseColor("#999999"));
    LayoutParams arrowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    arrowParams.rightMargin = (int) (15 * density);
    addView(arrow, arrowParams);

    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.StoView);
    title.setText(ta.getString(R.styleable.StoView_stoTitle));
    Drawable image = ta.getDrawable(R.styleable.StoView_stoIcon);
    // getDrawable gives null when stoIcon is absent, and the icon view then stays empty.
    if (image != null) {
      icon.setImageDrawable(image);
    }
    // Recycling hands the TypedArray back to the system, so ta must not be read after this line.
    ta.recycle();
  }
}
