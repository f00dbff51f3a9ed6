// Stand-in for the old PictureSelector API's com.luck.picture.lib.config.PictureMimeType (see PictureSelector.java):
// the media kind to pick; the stand-in picks images only.
package com.luck.picture.lib.config;

public final class PictureMimeType {
    public static final int TYPE_IMAGE = 1;

    public static int ofImage() {
        return TYPE_IMAGE;
    }
}
