/*
 * Scales a bitmap and always gives a new one, so the caller may recycle the source.
 */
package com.jaldavo.express.util;

import android.graphics.Bitmap;

public class BitmapUtils {

    /**
     * Always returns a new bitmap, since callers recycle the source right after;
     * createScaledBitmap hands back the source itself when the size already matches.
     */
    public static Bitmap scaleBitmap(Bitmap src, int width, int height) {
        Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
        // The copy is mutable and always in ARGB_8888, whatever the source's format.
        return scaled == src ? src.copy(Bitmap.Config.ARGB_8888, true) : scaled;
    }
}
