/*
 * Shows a full-screen, title-less dialog with two choices, take picture and storage, and passes
 * each button tap to a callback the caller registers. onCreate inflates the layout, then initView
 * looks up the views and initEvent binds their clicks, so the views exist before any listener is
 * attached. Tapping the background image dismisses the dialog. The two callback fields are read
 * only at tap time, so they may be set before or after the dialog is shown.
 */
package com.ralsadex.chatrobot.View;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralsadex.chatrobot.R;
import com.ralsadex.chatrobot.ui.login.base.BaseDialog;

public class SelectConfirmDialog extends BaseDialog {

    private Button btnTakePic;
    private Button btnStorage;
    private ImageView btnBg;
    private LinearLayout linearLayout;
    /**
     * Stays null until setTakePicClickListener is called; a tap on the button while it is null
     * does nothing.
     */
    private TakePicOnClickListener takePicOnClickListener;
    private StorageOnClickListener storageOnClickListener;
    private Context mCtx;


    public SelectConfirmDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        this.mCtx = context;
    }


    public void setTakePicClickListener(TakePicOnClickListener listener){
        takePicOnClickListener = listener;
    }

    public void setStorageOnClickListener(StorageOnClickListener listener){
        storageOnClickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call comes before the
        // layout is inflated below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //set window to always bright
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.select_confirm_dialog);
        // Touches outside the window do not cancel it; dismissal by tap goes through the
        // background image listener in initEvent.
        setCanceledOnTouchOutside(false);

        initView();
        initData();
        initEvent();

    }


    private void initView(){
        this.btnTakePic = findViewById(R.id.btn_take_pic);
        this.btnStorage = findViewById(R.id.btn_storage);
        this.btnBg = findViewById(R.id.iv_rl_bg);
        this.linearLayout = findViewById(R.id.ll_layout);
    }

    private void initEvent(){
        btnBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectConfirmDialog.this.dismiss();
            }
        });

        // The empty listener still makes the content layout clickable, so taps inside it are
        // consumed by it and not passed to a view beneath it, such as the background that
        // dismisses the dialog.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        btnTakePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(takePicOnClickListener != null){
                    takePicOnClickListener.onClick();
                }
            }
        });

        btnStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(storageOnClickListener != null){
                    storageOnClickListener.onClick();
                }
            }
        });
    }

    private void initData(){

    }

    public interface TakePicOnClickListener{
        void onClick();
    }

    public interface StorageOnClickListener{
        void onClick();
    }


}
