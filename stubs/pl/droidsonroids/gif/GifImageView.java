/*
 * Stand-in for GifImageView of pl.droidsonroids.gif:android-gif-drawable (the served package needs
 * its Android native library): an ImageView, which shows whatever drawable it is given.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
