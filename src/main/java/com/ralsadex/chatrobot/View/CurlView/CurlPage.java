package com.ralsadex.chatrobot.View.CurlView;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * One page of CurlView, filled by CurlView.PageProvider.updatePage. Only the front side is kept:
 * the back side (side 2) would show only while a page curls, and the curl renderer is not part
 * of this view.
 */
public class CurlPage {
    public static final int SIDE_FRONT = 1;

    Bitmap mTexture;
    int mColor = Color.WHITE;

    public void setTexture(Bitmap texture, int side) {
        if (side == SIDE_FRONT) {
            mTexture = texture;
        }
    }

    /**
     * The colour drawn behind the front bitmap.
     */
    public void setColor(int color, int side) {
        if (side == SIDE_FRONT) {
            mColor = color;
        }
    }
}
