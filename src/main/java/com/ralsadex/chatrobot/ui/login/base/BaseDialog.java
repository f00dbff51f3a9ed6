/*
 * Dialog counterpart of BaseActivity's eye-care overlay. It removes the title and goes full screen
 * in onCreate, adds a full-size tinted view over its content in onStart and removes it in onStop.
 * The tint uses BaseActivity.getFilterColor(30) when MainApp's eye-care setting is anything but
 * "close", and is transparent otherwise.
 */
package com.ralsadex.chatrobot.ui.login.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ralsadex.chatrobot.MainApp;

public class BaseDialog extends Dialog {
    private static final String TAG = "BaseDialog";
    private ViewGroup content;
    private View view;
    /**
     * Kept so the overlay view can be built with the context the dialog was created from.
     */
    private Context mContext;


    public BaseDialog(@NonNull Context context) {
        super(context);
        this.mContext = context;
    }

    public BaseDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;
    }

    protected BaseDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.mContext = context;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subclasses that set their content should do so after calling this onCreate, since a
        // window feature can only be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStart() {
        if (view == null) {
            // Built before eyeCareProgress runs, because the open and close methods only tint an
            // existing view.
            initEyeCare();
        }

        eyeCareProgress();
    }

    @Override
    protected void onStop() {
        if (view != null) {
            // Dropping the reference means the next onStart adds a new overlay instead of reusing
            // the removed one.
            content.removeView(view);
            view = null;
        }
    }

    public void initEyeCare() {
        content = (ViewGroup) this.findViewById(android.R.id.content);
        // Unlike in BaseActivity, the view is created from mContext, the context given to the
        // constructor.
        view = new FrameLayout(mContext);
        view.setBackgroundColor(Color.TRANSPARENT);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e(TAG,"------TYPE_APPLICATION_OVERLAY-------");
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            Log.e(TAG,"------TYPE_SYSTEM_OVERLAY-------");
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }
        content.addView(view, params);
    }

    //显示蓝光
    private void eyeCareProgress(){
        if ( MainApp.getInstance().getEyeCareType().equals("close")){
            DialogCloseEye();
        }else {
            DialogOpenEye();
        }
    }
    public void DialogOpenEye() {
        Log.e(TAG, "----------openEye----------view=" + view);
        if (view != null){
            // With progress 30 this is argb(67, 128, 116, 37), the same tint BaseActivity uses.
            view.setBackgroundColor(BaseActivity.getFilterColor(30));
        }
    }


    public void DialogCloseEye() {
        Log.e(TAG, "-----------closeEye---------view=" + view);
        if (view != null){
            view.setBackgroundColor(Color.TRANSPARENT);
        }

    }
}
