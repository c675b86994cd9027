package com.jaldavo.express;

/**
 * Attribute arrays for obtainStyledAttributes, each in ascending attribute-id order.
 */
public class AppAttrs {

    public static final class ToggleButtonStyleable {
        /**
         * ui.ToggleButton reads it by index: 0 thumb inset, 1 off colour, 2 highlight colour,
         * 3 on colour, 4 thumb colour.
         */
        public static final int[] ToggleButton = {
                R.attr.tbBorderWidth, R.attr.tbOffBorderColor, R.attr.tbOffColor, R.attr.tbOnColor, R.attr.tbSpotColor
        };
    }
}
