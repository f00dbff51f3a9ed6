/*
 * Lets the user crop an image passed in through the "path" extra. The image is decoded with
 * downsampling toward 1080 pixels wide, rotated upright from its EXIF orientation, and shown in a
 * ClipImageLayout. Confirming clips the selection and saves it to head_icon.jpg in the app's files
 * directory. It then returns that path with result code 2. onCreate sets path and saveBmpPath
 * before initView and initEvent run, because both rely on them.
 */
package com.ralsadex.chatrobot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.View.ClipImageLayout;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;

import java.io.FileInputStream;
import java.io.IOException;

public class ClipImageActivity extends BaseActivity{
    private final static String TAG = ClipImageActivity.class.getSimpleName();
    ClipImageLayout clipImageLayout;
    ImageButton btnBack;
    Button btnEnter;
    private String path;
    private MainApp mainApp;
    private String saveBmpPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_clip_image);
        path = getIntent().getStringExtra("path");
        mainApp = (MainApp)getApplication();
        // The file name is fixed, so each confirmed crop overwrites the previous one.
        saveBmpPath = mainApp.getFilesDir().getAbsolutePath() + "/head_icon.jpg";
        initView();
        initEvent();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void initView() {
        btnBack = (ImageButton) findViewById(R.id.btn_exit);
        btnEnter = (Button) findViewById(R.id.btn_enter);
        clipImageLayout = (ClipImageLayout) findViewById(R.id.cil_layout);
        // The EXIF orientation is read separately because decoding alone does not apply it. A
        // result of 0 means the bitmap is used as it is.
        int digree = readBitmapDegree(path);
        Bitmap bitmap = createBitmap(path);
        if (bitmap != null) {
            if(digree == 0){
                clipImageLayout.setImageBitmap(bitmap);
            }else{
                clipImageLayout.setImageBitmap(rotateBitmap(digree,bitmap));
            }
        } else {
            // If decoding fails, the screen closes. initEvent still runs afterward, but the
            // activity is already finishing.
            this.finish();
        }
    }
    protected void initEvent() {
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ClipImageActivity.this.finish();
            }
        });
        btnEnter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bitmap bitmap = clipImageLayout.clip();
                // The clipped region is written to saveBmpPath before the path is handed back, so
                // the caller can read the file as soon as it gets the result.
                Util.saveBitmapFile(bitmap, 20, saveBmpPath);
                Intent intent = new Intent();
                intent.putExtra("result_path", saveBmpPath);
                // The caller receives result code 2, with the saved file's path under
                // "result_path".
                setResult(2, intent);
                ClipImageActivity.this.finish();
            }
        });
    }

    private Bitmap createBitmap(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels. If the file cannot be
        // read, outWidth is -1 and the sample size stays 1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        int width = options.outWidth;
        if (width > 1080) {
            // Integer division gives the step. For example, a width of 3240 gives 3, and a width
            // of 2000 gives 1, so no downsampling. The decoder rounds the value down to a power of
            // two, so 3 acts as 2.
            options.inSampleSize = width / 1080;
        }
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inDither = false;
        Bitmap bitmap = null;
        FileInputStream is = null;
        try {
            is = new FileInputStream(path);
            // The second pass decodes through the stream's file descriptor. The finally block
            // closes the stream whether or not decoding succeeds.
            bitmap = BitmapFactory.decodeFileDescriptor(is.getFD(), null,
                    options);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * 读取图片属性：旋转的角度
     *
     * @param path 图片路径
     * @return degree 旋转的角度
     */
    private int readBitmapDegree(String path) {
        int degree = 0;
        try {
            // 从指定路径下读取图片，并获取其EXIF信息
            ExifInterface exifInterface = new ExifInterface(path);
            // 获取图片的旋转信息
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations are mapped. Mirrored, transposed or missing
            // orientation values fall through to 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Rotates about the origin and creates a new bitmap sized to fit the rotated content. For
     * example, a 4000×3000 image rotated 90 degrees becomes 3000×4000. With filtering off, pixels
     * are copied without smoothing.
     */
    private Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        Matrix matrix =new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(), bitmap.getHeight(),matrix,false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

}
