// Stand-in for android-gif-drawable's pl.droidsonroids.gif.GifImageView (its decoder is native code built for
// Android only; see GifDrawable.java). An ImageView that, like the library's, shows a GIF given as android:src,
// android:background or setImageResource through a GifDrawable, and any other drawable as ImageView does.
package pl.droidsonroids.gif;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

public class GifImageView extends ImageView {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        GifDrawable src = gif(attrs.getAttributeResourceValue(ANDROID_NS, "src", 0));
        if (src != null) {
            setImageDrawable(src);
        }
        GifDrawable background = gif(attrs.getAttributeResourceValue(ANDROID_NS, "background", 0));
        if (background != null) {
            setBackground(background);
        }
    }

    @Override
    public void setImageResource(int resId) {
        GifDrawable drawable = gif(resId);
        if (drawable != null) {
            setImageDrawable(drawable);
        } else {
            super.setImageResource(resId);
        }
    }

    // the resource as a GifDrawable, or null when it is none or not a GIF
    private GifDrawable gif(int resId) {
        if (resId == 0) {
            return null;
        }
        try {
            return new GifDrawable(getResources(), resId);
        } catch (IOException | Resources.NotFoundException e) {
            return null;
        }
    }
}
