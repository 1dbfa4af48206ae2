/*
 * ImageView subclass that MotionDetector places over the preview to show the frames where motion
 * was found.
 */
package com.ixrovik.presencepro.motion;

import android.content.Context;
import android.widget.ImageView;

public class MotionImageView extends ImageView {
    public MotionImageView(Context context) {
        super(context);
    }
}
