/*
 * Shows a full-screen, title-less update prompt with version and description text and cancel and
 * confirm buttons. onCreate inflates the layout and looks up the four text views, and every setter
 * writes straight to one of them. The setters therefore work only after onCreate has run, which
 * the platform does when the dialog is shown or created; before that, the view fields are null.
 * Click handling is supplied by the caller through the two listener setters.
 */
package com.ralsadex.chatrobot.View;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralsadex.chatrobot.R;
import com.ralsadex.chatrobot.ui.login.base.BaseDialog;

public class UpdateDialog extends BaseDialog implements View.OnClickListener{

    private Context mContext;
    private TextView mVersion;
    private TextView mDesc;
    private TextView mCancel;
    private TextView mConfirm;

    public UpdateDialog(@NonNull Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Every constructor stores mContext, since setmConfirmBg needs it.
     */
    public UpdateDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    protected UpdateDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //set window to always bright
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.dialog_update);
        setCanceledOnTouchOutside(false);

        mVersion = findViewById(R.id.version_name);
        mDesc = findViewById(R.id.desc);
        mCancel = findViewById(R.id.cancel);
        mConfirm = findViewById(R.id.confirm);

    }

    public void setmVersion(String version) {
        mVersion.setText(version);
    }

    public void setmDesc(String desc) {
        mDesc.setText(desc);
    }

    /**
     * GONE removes the cancel button from layout entirely, so the remaining views can take its
     * space, unlike INVISIBLE, which would keep the gap.
     */
    public void setmCancelVisible(boolean visible) {
        if(visible) {
            mCancel.setVisibility(View.VISIBLE);
        }else {
            mCancel.setVisibility(View.GONE);
        }
    }


    /**
     * Swaps the confirm button's background to confirm_bg_1 from mContext's resources; the
     * drawable is looked up again on each call.
     */
    public void setmConfirmBg() {
        mConfirm.setBackground(mContext.getResources().getDrawable(R.drawable.confirm_bg_1));
    }

    /**
     * Replaces any listener set earlier on the cancel view; passing null removes it.
     */
    public void setmCancelOnClickListener(View.OnClickListener listener) {
        mCancel.setOnClickListener(listener);
    }

    public void setmConfirmOnClickListener(View.OnClickListener listener) {
        mConfirm.setOnClickListener(listener);
    }

    @Override
    public void onClick(View v) {

    }
}
