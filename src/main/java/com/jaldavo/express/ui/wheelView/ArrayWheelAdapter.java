/*
 * Gives WheelView the item count and each item's display text from a list.
 */
package com.jaldavo.express.ui.wheelView;

import java.util.List;

/**
 * Wheel items from a list. The list is read as it is at draw time, not copied.
 */
public class ArrayWheelAdapter<T> {

  private List<T> items;

  public ArrayWheelAdapter(List<T> items) {
    this.items = items;
  }

  public int getItemsCount() {
    return items.size();
  }

  public String getItem(int index) {
    // String.valueOf shows a null element as "null".
    return String.valueOf(items.get(index));
  }
}
