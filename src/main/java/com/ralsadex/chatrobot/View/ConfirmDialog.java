/*
 * Shows a modal confirmation dialog in one of two button layouts, chosen by the type passed to the
 * constructor: a yes/no pair inside llSelector, or a single confirm button. Callers set the title,
 * message, button texts and listeners first. onCreate then inflates the layout and runs initView,
 * initData and initEvent in that order, because the last two use the views that initView looks up.
 * Texts are copied into the views only once, while listeners are looked up on every click. A
 * button click only forwards to its listener and does not dismiss the dialog, so the listener must
 * do that itself.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsadex.chatrobot.R;
import com.ralsadex.chatrobot.ui.login.base.BaseDialog;

public class ConfirmDialog extends BaseDialog {

    public static final int SINGLE_CONFIRM=0;
    public static final int CHOICE_CONFIRM =1;

    /**
     * Only CHOICE_CONFIRM selects the yes/no pair; any other value, not just SINGLE_CONFIRM, gives
     * the single-button layout.
     */
    private int diaoligType = CHOICE_CONFIRM;
    private Context mCtx;
    private String yesStr;
    private String noStr;
    private String singleYesStr;
    private String titleStr;
    private String messageStr;
    private Button btnYes;
    private Button btnNo;
    private Button btnSingleYes;
    private TextView tvTitle;
    private TextView tvMessage;
    private LinearLayout llSelector;

    private NoOnClickListener noOnClickListener;
    private YesOnClickListener yesOnClickListener;
    private SingleYesOnClickListener singleYesOnClickListener;


    public ConfirmDialog(@NonNull Context context, @StyleRes int themeResId, int diaoligType) {
        super(context, themeResId);
        mCtx = context;
        this.diaoligType = diaoligType;
    }

    /**
     * 设置取消按钮的显示内容和监听
     *
     * @param str
     * @param onNoOnclickListener
     */
    public void setNoOnClickListener(String str,  NoOnClickListener onNoOnclickListener) {
        // A null text keeps the earlier value, or the layout's own text if none was set. The
        // listener is replaced even when it is null, which makes the button do nothing.
        if (str != null) {
            noStr = str;
        }
        this.noOnClickListener = onNoOnclickListener;
    }

    /**
     * 设置确定按钮的显示内容和监听
     *
     * @param str
     * @param onYesOnclickListener
     */
    public void setYesOnClickListener(String str, YesOnClickListener onYesOnclickListener) {
        // Same rule as the no button: null text is ignored, but the listener is always replaced.
        if (str != null) {
            yesStr = str;
        }
        this.yesOnClickListener = onYesOnclickListener;
    }

    /**
     * 设置确定按钮的显示内容和监听
     *
     * @param str
     * @param onSingleYesOnClickListener
     */
    public void setSingleYesOnClickListener(String str, SingleYesOnClickListener onSingleYesOnClickListener) {
        if (str != null) {
            singleYesStr = str;
        }
        this.singleYesOnClickListener = onSingleYesOnClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature has to be requested before setContentView, because Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.confirm_dialog);
        // Touches outside the window no longer dismiss the dialog.
        setCanceledOnTouchOutside(false);
        initView();
        initData();
        initEvent();
    }

    private void initView() {
        btnYes = (Button) findViewById(R.id.btn_yes);
        btnNo = (Button) findViewById(R.id.btn_no);
        btnSingleYes = (Button) findViewById(R.id.btn_single_yes);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvMessage = (TextView) findViewById(R.id.tv_content);
        llSelector =(LinearLayout) findViewById(R.id.ll_selector);

        // Using INVISIBLE rather than GONE keeps the space of the hidden views in the layout.
        if (diaoligType == CHOICE_CONFIRM){
            llSelector.setVisibility(View.VISIBLE);
            btnSingleYes.setVisibility(View.INVISIBLE);
        } else {
            llSelector.setVisibility(View.INVISIBLE);
            btnSingleYes.setVisibility(View.VISIBLE);
        }
    }

    private void initData() {
        // A null field leaves the layout's text in place. This runs only from onCreate, so text
        // set after the dialog was first created never reaches the views.
        if(messageStr != null){
            tvMessage.setText(messageStr);
        }

        if(titleStr != null){
            tvTitle.setText(titleStr);
        }

        if (yesStr != null) {
            btnYes.setText(yesStr);
        }
        if (noStr != null) {
            btnNo.setText(noStr);
        }
        if (singleYesStr != null){
            btnSingleYes.setText(singleYesStr);
        }
    }

    private void initEvent() {
        //设置确定按钮被点击后，向外界提供监听
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so a listener set after the dialog is shown
                // still takes effect. With no listener set, the click is ignored.
                if (yesOnClickListener != null) {
                    yesOnClickListener.onClick();
                }
            }
        });
        //设置取消按钮被点击后，向外界提供监听
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noOnClickListener != null) {
                    noOnClickListener.onClick();
                }
            }
        });

        btnSingleYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (singleYesOnClickListener != null) {
                    singleYesOnClickListener.onClick();
                }
            }
        });
    }

    /**
     * 确定按钮被点击的监听
     */
    public interface YesOnClickListener {
        void onClick();
    }

    public interface SingleYesOnClickListener {
        void onClick();
    }

    /**
     * 取消按钮被点击的监听
     */
    public interface NoOnClickListener {
        void onClick();
    }

    /**
     * Only stores the text for initData. It is not passed to the window title, which
     * FEATURE_NO_TITLE hides anyway.
     */
    public void setTitle(String title) {
        titleStr = title;
    }

    public void setMessage(String str) {
        messageStr = str;
    }
}
