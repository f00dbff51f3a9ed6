/*
 * Shows a title-less dialog built from the dialog_download layout, with fullscreen and
 * keep-screen-on window flags, whose single TextView callers update through setShowText.
 */
package com.ralsadex.chatrobot.View;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralsadex.chatrobot.R;
import com.ralsadex.chatrobot.ui.login.base.BaseDialog;

public class DownloadDialog extends BaseDialog {
    private TextView mShowText;

    public DownloadDialog(@NonNull Context context) {
        super(context);
    }

    public DownloadDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DownloadDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As in the other dialogs, the title feature must be requested before setContentView,
        // since requesting it fails once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.dialog_download);
        mShowText = (TextView) findViewById(R.id.show_text);
    }

    public void setShowText(String text){
        // mShowText is only looked up in onCreate, so text passed before the dialog is first shown
        // is dropped rather than kept for later.
        if (mShowText != null){
            mShowText.setText(text);
        }
    }
}
