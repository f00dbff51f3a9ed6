/*
 * Base activity that pins the screen to one of the two landscape orientations and lays a tinted
 * full-size view over the content as an eye-care filter. onResume chooses the orientation from the
 * current rotation, builds the overlay if it is missing, then tints or clears it according to
 * MainApp's eye-care setting. onStop removes the overlay again, so it is rebuilt on each return to
 * the foreground. getFilterColor is static and is also used by BaseDialog.
 */
package com.ralsadex.chatrobot.ui.login.base;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ralsadex.chatrobot.MainApp;

public class BaseActivity extends AppCompatActivity {
    private static final String TAG = BaseActivity.class.getSimpleName();

    private ViewGroup content;
    private View view;
    private int mOriention;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    public void setFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
        //隐藏手机顶部的通知栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        // Rotations 0 and 180 fall through to this default, so a device held in portrait is still
        // forced to landscape.
        mOriention = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        switch (rotation) {
            case Surface.ROTATION_90:
                mOriention = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_270:
                mOriention = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
        }
        // Requested only when it differs, so a resume that keeps the same orientation does not
        // issue another request.
        if (getRequestedOrientation() != mOriention) {
            setRequestedOrientation(mOriention);
        }

        if (view == null) {
            // The overlay has to exist before eyeCareProgress runs, because openEye and closeEye
            // do nothing while view is null.
            initEyeCare();
        }

        eyeCareProgress();

    }
    @Override
    protected void onStop() {
        super.onStop();
        if (view != null) {
            // Clearing view here is what makes the next onResume build and add a fresh overlay.
            content.removeView(view);
            view = null;
        }
    }

    public void initEyeCare() {
        content = (ViewGroup) this.findViewById(android.R.id.content);
        view = new FrameLayout(this);
        view.setBackgroundColor(Color.TRANSPARENT);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }
        // Added last to the content frame, so it is drawn over the layout and its background tints
        // everything beneath it.
        content.addView(view, params);
    }

    //显示蓝光
    private void eyeCareProgress(){
        // Any value other than "close" turns the filter on.
        if ( MainApp.getInstance().getEyeCareType().equals("close")){
            closeEye();
        }else {
            openEye();
        }
    }
    public void openEye() {
        Log.e(TAG, "----------openEye----------view=" + view);
        if (view != null)
            view.setBackgroundColor(getFilterColor(30));
    }

    public void closeEye() {
        Log.e(TAG, "-----------closeEye---------view=" + view);
        if (view != null)
            view.setBackgroundColor(Color.TRANSPARENT);
    }

    private static final int FILL_SATURATION = 80;
    /**
     * Clamps progress to 10..80 and turns it into a fraction of 80. As the fraction grows, alpha
     * rises toward 180, red and green fall toward 10 and blue falls toward 0, giving a stronger,
     * warmer tint. For progress 30: percent is 0.375, alpha 67, red 128, green 116, blue 37.
     */
    public static int getFilterColor(int progress) {
        int filter = FILL_SATURATION;
        int maxTransparency = 180;
        int maxY = 200;
        int maxM = 180;
        int maxC = 60;

        if(progress < 10) {
            progress = 10;
        }else if(progress > FILL_SATURATION) {
            progress = FILL_SATURATION;
        }
        float percent = progress/((float)filter);

        int alpha = (int)(maxTransparency*percent);
        int r = (int)(maxY-(maxY-10)*percent);
        int g = (int)(maxM-(maxM- 10)*percent);
        int b = (int)(maxC - (maxC - 0)*percent);
        return Color.argb(alpha, r, g, b);
    }

}
