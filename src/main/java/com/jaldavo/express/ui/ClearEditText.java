/*
 * EditText whose right compound drawable acts as a clear button. setClearIconVisible adds or
 * removes the icon as focus and text change, and onTouchEvent empties the text when a tap is
 * released over the icon's area.
 */
package com.jaldavo.express.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear icon on the right, shown while it has focus and text. Tapping the icon
 * empties the field. It uses onTextChanged rather than a TextWatcher, so the caller's watchers
 * see every change.
 */
public class ClearEditText extends EditText {

  private Drawable clearDrawable;

  public ClearEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    // A drawableRight from the layout is used as the icon; otherwise a framework one.
    clearDrawable = getCompoundDrawables()[2];
    if (clearDrawable == null) {
      clearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
      // The fallback icon is 1.5 times the text size; 16 px text gives 24 by 24 bounds, which
      // setCompoundDrawables needs set.
      int size = (int) (getTextSize() * 1.5f);
      clearDrawable.setBounds(0, 0, size, size);
    }
    setClearIconVisible(false);
  }

  private void setClearIconVisible(boolean visible) {
    Drawable[] drawables = getCompoundDrawables();
    // The left, top and bottom drawables are kept; only the right one is swapped.
    setCompoundDrawables(drawables[0], drawables[1], visible ? clearDrawable : null, drawables[3]);
  }

  @Override protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    setClearIconVisible(focused && length() > 0);
  }

  /**
   * Also runs from the TextView constructor, before clearDrawable is set.
   */
  @Override protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    super.onTextChanged(text, start, lengthBefore, lengthAfter);
    if (clearDrawable != null) {
      setClearIconVisible(hasFocus() && text.length() > 0);
    }
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    // The icon's area runs from getWidth() - getTotalPaddingRight() to getWidth() -
    // getPaddingRight(); with width 300, total right padding 60 and right padding 10, a release at
    // x 240 to 290 clears the text.
    if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
        && event.getX() >= getWidth() - getTotalPaddingRight()
        && event.getX() <= getWidth() - getPaddingRight()) {
      setText("");
    }
    // The event still reaches super, so focus and cursor handling go on after a clear.
    return super.onTouchEvent(event);
  }
}
