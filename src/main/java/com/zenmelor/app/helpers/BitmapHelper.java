package com.zenmelor.app.helpers;

import android.graphics.Bitmap;

/**
 * Bitmap operations used before an image is uploaded.
 */
public class BitmapHelper {

    /**
     * Scales the bitmap so that it fits in a square of maxImageSize, keeping its aspect ratio. A
     * bitmap that already fits comes back unchanged.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());
        if (ratio >= 1) {
            return realImage;
        }
        int width = Math.max(1, Math.round(ratio * realImage.getWidth()));
        int height = Math.max(1, Math.round(ratio * realImage.getHeight()));
        return Bitmap.createScaledBitmap(realImage, width, height, filter);
    }
}
