// Stand-in for the old PictureSelector API (com.luck.picture.lib) that UserEditActivity calls: the versions a
// registry serves need AndroidX and take other arguments. Written from the app's calls. Instead of the library's own
// album and camera screens it starts the system's pick (ACTION_PICK, image/*) or capture (ACTION_IMAGE_CAPTURE with
// EXTRA_OUTPUT, a file in the cache) intent for result, and obtainMultipleResult turns the answer into an image file.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.PictureFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PictureSelector {
    private static final String TAG = "PictureSelector";

    static Context sContext;
    // the file the camera was asked to write, until its result is taken
    static String sCameraPath;

    private final Activity mActivity;

    private PictureSelector(Activity activity) {
        mActivity = activity;
    }

    public static PictureSelector create(Activity activity) {
        sContext = activity.getApplicationContext();
        return new PictureSelector(activity);
    }

    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(mActivity, false);
    }

    public PictureSelectionModel openCamera(int mimeType) {
        return new PictureSelectionModel(mActivity, true);
    }

    // the picked image as a readable file: a file:// Uri's path, a content:// Uri copied into the cache, or, when the
    // answer carries no Uri (or is null, as after a cancel), the file the camera wrote if it wrote one; else none
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<LocalMedia>();
        String path = sCameraPath;
        sCameraPath = null;
        Uri uri = data == null ? null : data.getData();
        if (uri != null) {
            path = "file".equals(uri.getScheme()) ? uri.getPath() : copyToCache(uri);
        }
        if (path != null && new File(path).length() > 0) {
            result.add(new LocalMedia(path));
        }
        return result;
    }

    private static String copyToCache(Uri uri) {
        File file = new File(PictureFileUtils.getCacheDir(sContext), "PICK_" + System.currentTimeMillis());
        try (InputStream in = sContext.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "copy " + uri + " failed", e);
            return null;
        }
    }
}
