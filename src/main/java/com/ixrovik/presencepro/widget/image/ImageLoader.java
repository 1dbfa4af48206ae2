package com.ixrovik.presencepro.widget.image;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loads an image from a URL into an ImageView through the app's Universal Image Loader, set up
 * once in PPApp.
 */
public class ImageLoader {
    public ImageLoader(Context context) {
    }

    public void displayImage(String url, ImageView imageView) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, imageView);
    }
}
