/*
 * Calls to it come only from WheelView.changeItem, with item indexes.
 */
package com.jaldavo.express.ui.wheelView;

/**
 * Told when the current item of a WheelView changes to another index.
 */
public interface OnWheelChangedListener {
  void onChanged(WheelView wheel, int oldValue, int newValue);
}
