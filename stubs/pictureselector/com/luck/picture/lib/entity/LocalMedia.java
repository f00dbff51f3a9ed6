// Stand-in for the old PictureSelector API's com.luck.picture.lib.entity.LocalMedia (see PictureSelector.java): one
// picked image, an absolute path of a readable file.
package com.luck.picture.lib.entity;

public class LocalMedia {
    private final String mPath;

    public LocalMedia(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }
}
