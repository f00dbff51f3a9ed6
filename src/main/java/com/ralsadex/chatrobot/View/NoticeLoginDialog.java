/*
 * Shows a full-screen, untitled yes/no dialog from the notice_login_dialog layout and forwards
 * each button press to a listener the caller registers. The setters store a label and a listener;
 * onCreate then finds the buttons, applies any stored labels and wires each click to whichever
 * listener is set when the button is pressed. Labels therefore take effect only if set before the
 * dialog is first created, while listeners may be set at any time.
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

import com.ralsadex.chatrobot.R;
import com.ralsadex.chatrobot.ui.login.base.BaseDialog;

public class NoticeLoginDialog extends BaseDialog {
    private Context mCtx;
    private Button btnYes,btnNo;
    /**
     * Null until a setter supplies a non-null label; null keeps the text from the layout.
     */
    private String yesStr,noStr;
    private NoOnClickListener noOnClickListener;
    private YesOnClickListener yesOnClickListener;
    public NoticeLoginDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        this.mCtx = context;
    }

    public interface YesOnClickListener{
        void onClick();
    }

    /**
     * A null str keeps the previous label, but the listener is always replaced, even by null,
     * which makes the button do nothing.
     */
    public void setNoOnClickListener(String str, NoOnClickListener noOnClickListener) {
        if(str!=null){
            noStr = str;
        }
        this.noOnClickListener = noOnClickListener;
    }

    public interface NoOnClickListener{
        void onClick();
    }

    public void setYesOnClickListener(String str, YesOnClickListener yesOnClickListener) {
        if(str!=null){
            yesStr = str;
        }
        this.yesOnClickListener = yesOnClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.notice_login_dialog);
        // Touches outside do not close the dialog, and the button handlers here do not dismiss it
        // either.
        this.setCanceledOnTouchOutside(false);
        // initView must run first, since initData and initEvent use the buttons it finds.
        initView();
        initData();
        initEvent();
    }

    private void initView() {
        btnYes = findViewById(R.id.btn_yes);
        btnNo = findViewById(R.id.btn_no);
    }


    private void initData() {
        if(yesStr!=null){
            btnYes.setText(yesStr);
        }
        if(noStr!=null){
            btnNo.setText(noStr);
        }
    }

    private void initEvent() {
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after the dialog is shown still
                // works; null means the click is ignored.
                if(yesOnClickListener!=null){
                    yesOnClickListener.onClick();
                }
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(noOnClickListener!=null){
                    noOnClickListener.onClick();
                }
            }
        });
    }
}
