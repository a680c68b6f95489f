/*
 * Stand-in for PhotoView of com.github.chrisbanes:PhotoView (not served by the registries here): an
 * ImageView. The app only constructs it.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
    }
}
