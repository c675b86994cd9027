/*
 * Adapts an Android Bitmap into a ZXing LuminanceSource by converting every pixel to one grayscale
 * byte at construction. Rows and the whole matrix are then served from that buffer.
 */
package com.jaldavo.express.util;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

public class BitmapLuminanceSource extends LuminanceSource {
    private byte[] pixels;

    protected BitmapLuminanceSource(Bitmap bmap) {
        super(bmap.getWidth(), bmap.getHeight());
        int[] rgbPixels = new int[(bmap.getWidth() * bmap.getHeight())];
        this.pixels = new byte[(bmap.getWidth() * bmap.getHeight())];
        bmap.getPixels(rgbPixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
        for (int i = 0; i < rgbPixels.length; i++) {
            // Luminance is (R + 2G + B) / 4, since shifting right by 7 and masking with 0x1fe
            // yields green times two. White gives (255+510+255)/4 = 255, stored as byte -1.
            this.pixels[i] = (byte) ((((rgbPixels[i] >> 16) & 0xff) + ((rgbPixels[i] >> 7) & 0x1fe) + (rgbPixels[i] & 0xff)) / 4);
        }
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        // Copies row y from the row-major buffer; row must be non-null and at least getWidth()
        // long.
        System.arraycopy(this.pixels, getWidth() * y, row, 0, getWidth());
        return row;
    }

    @Override
    public byte[] getMatrix() {
        return this.pixels;
    }
}
