/*
 * Shows a single-digit multiplication question in a fixed-size dialog and takes the answer from
 * ten digit buttons. initMul picks both factors after initView has found the views. Each digit
 * press appends to mAnswerText and triggers a check once the answer has as many digits as the
 * product. A right answer calls the activity's momLike and closes the dialog half a second later.
 * A wrong one shows a toast and clears the answer half a second later through handler.
 */
package com.ralsadex.chatrobot.View;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.ElecOpenBookActivity;
import com.ralsadex.chatrobot.R;
import com.ralsadex.chatrobot.ui.login.base.BaseDialog;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MomLikeDialog extends BaseDialog implements View.OnClickListener {

    private ImageView btnBg;
    private LinearLayout mLinearLayout;
    private TextView mMulNum1;
    /**
     * A factor from 0 to 9 set by initMul; the product is recomputed on every press.
     */
    private int mMul_1;
    private TextView mMulNum2;
    private int mMul_2;
    private TextView mAnswer;
    private ImageView mNum0;
    private ImageView mNum1;
    private ImageView mNum2;
    private ImageView mNum3;
    private ImageView mNum4;
    private ImageView mNum5;
    private ImageView mNum6;
    private ImageView mNum7;
    private ImageView mNum8;
    private ImageView mNum9;

    /**
     * Digits typed so far; handler clears it after a wrong answer.
     */
    private String mAnswerText = "";

    /**
     * Message 1, sent with a 500 ms delay, clears both the shown answer and mAnswerText, so a
     * wrong answer stays visible briefly before the next try.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                mAnswer.setText("");
                mAnswerText = "";
            }
            super.handleMessage(msg);
        }
    };

    private Context mContext;

    public MomLikeDialog(@NonNull Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Every constructor stores the context, which show(), judgeRight() and the toast use.
     */
    public MomLikeDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    protected MomLikeDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, since window features can't be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//一直亮屏
        setContentView(R.layout.dialog_mom_like);
        initView();
        // Runs after initView because it writes into the factor text views found there; a new
        // question is drawn each time onCreate runs.
        initMul();
        initEvent();
    }

    private void initEvent() {
        btnBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MomLikeDialog.this.dismiss();
            }
        });
        // An empty listener makes the panel consume taps so that they do nothing.
        mLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    private void initView() {
        btnBg = (ImageView) findViewById(R.id.iv_rl_bg);
        mLinearLayout = (LinearLayout) findViewById(R.id.mom_like_ll_bg);
        findViewById(R.id.mark_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MomLikeDialog.this.dismiss();
            }
        });
        mMulNum1 = (TextView) findViewById(R.id.mul_1);
        mMulNum2 = (TextView) findViewById(R.id.mul_2);
        mAnswer = (TextView) findViewById(R.id.answer);
        mNum0 = (ImageView) findViewById(R.id.num_0);
        mNum1 = (ImageView) findViewById(R.id.num_1);
        mNum2 = (ImageView) findViewById(R.id.num_2);
        mNum3 = (ImageView) findViewById(R.id.num_3);
        mNum4 = (ImageView) findViewById(R.id.num_4);
        mNum5 = (ImageView) findViewById(R.id.num_5);
        mNum6 = (ImageView) findViewById(R.id.num_6);
        mNum7 = (ImageView) findViewById(R.id.num_7);
        mNum8 = (ImageView) findViewById(R.id.num_8);
        mNum9 = (ImageView) findViewById(R.id.num_9);

        // All ten digit buttons share this dialog's onClick, which tells them apart by view id.
        mNum0.setOnClickListener(this);
        mNum1.setOnClickListener(this);
        mNum2.setOnClickListener(this);
        mNum3.setOnClickListener(this);
        mNum4.setOnClickListener(this);
        mNum5.setOnClickListener(this);
        mNum6.setOnClickListener(this);
        mNum7.setOnClickListener(this);
        mNum8.setOnClickListener(this);
        mNum9.setOnClickListener(this);

    }

    /**
     * nextInt(10) yields 0 to 9 inclusive and each value has its own case, so both text views are
     * always set. The shown text comes from the string resources num_0 to num_9, not from the
     * number itself.
     */
    private void initMul() {
        Random random = new Random();
        mMul_1 = random.nextInt(10);
        mMul_2 = random.nextInt(10);
        switch (mMul_1) {
            case 0:
                mMulNum1.setText(R.string.num_0);
                break;
            case 1:
                mMulNum1.setText(R.string.num_1);
                break;
            case 2:
                mMulNum1.setText(R.string.num_2);
                break;
            case 3:
                mMulNum1.setText(R.string.num_3);
                break;
            case 4:
                mMulNum1.setText(R.string.num_4);
                break;
            case 5:
                mMulNum1.setText(R.string.num_5);
                break;
            case 6:
                mMulNum1.setText(R.string.num_6);
                break;
            case 7:
                mMulNum1.setText(R.string.num_7);
                break;
            case 8:
                mMulNum1.setText(R.string.num_8);
                break;
            case 9:
                mMulNum1.setText(R.string.num_9);
                break;
        }
        switch (mMul_2) {
            case 0:
                mMulNum2.setText(R.string.num_0);
                break;
            case 1:
                mMulNum2.setText(R.string.num_1);
                break;
            case 2:
                mMulNum2.setText(R.string.num_2);
                break;
            case 3:
                mMulNum2.setText(R.string.num_3);
                break;
            case 4:
                mMulNum2.setText(R.string.num_4);
                break;
            case 5:
                mMulNum2.setText(R.string.num_5);
                break;
            case 6:
                mMulNum2.setText(R.string.num_6);
                break;
            case 7:
                mMulNum2.setText(R.string.num_7);
                break;
            case 8:
                mMulNum2.setText(R.string.num_8);
                break;
            case 9:
                mMulNum2.setText(R.string.num_9);
                break;
        }
    }

    @Override
    public void show() {
        super.show();
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // Applied after super.show so the size overrides the window's attributes; Util.dp2px is
        // given 431 and 294.
        int width = Util.dp2px(mContext, 431);
        int height = Util.dp2px(mContext, 294);
        attributes.width = width;
        attributes.height = height;
        getWindow().setAttributes(attributes);
    }

    @Override
    public void onClick(View v) {
        // Only the digit buttons use this listener, so each press appends exactly one character.
        switch (v.getId()) {
            case R.id.num_0: {
                mAnswerText += "0";
                break;
            }
            case R.id.num_1: {
                mAnswerText += "1";
                break;
            }
            case R.id.num_2: {
                mAnswerText += "2";
                break;
            }
            case R.id.num_3: {
                mAnswerText += "3";
                break;
            }
            case R.id.num_4: {
                mAnswerText += "4";
                break;
            }
            case R.id.num_5: {
                mAnswerText += "5";
                break;
            }
            case R.id.num_6: {
                mAnswerText += "6";
                break;
            }
            case R.id.num_7: {
                mAnswerText += "7";
                break;
            }
            case R.id.num_8: {
                mAnswerText += "8";
                break;
            }
            case R.id.num_9: {
                mAnswerText += "9";
                break;
            }
        }
        mAnswer.setText(mAnswerText);
        // A one-digit product is checked on every press, and a two-digit product only once two
        // digits are typed. Example: 3 × 3 = 9 is checked right after pressing 9. For 7 × 8 = 56,
        // the check waits after 5 and matches after 6, while 4 then 2 gives 42 and fails.
        int result = mMul_1 * mMul_2;
        if (String.valueOf(result).length() == 1) {
            judgeRight(result);
        } else {
            if (mAnswerText.length() == 2) {
                judgeRight(result);
            }
        }
    }

    /**
     * Parses the typed digits, which always include the press just made, and compares them with
     * the product; on success the context must be an ElecOpenBookActivity for the cast.
     */
    private void judgeRight(int result) {
        if (Integer.parseInt(mAnswerText) == result) {
            ElecOpenBookActivity elecOpenBookActivity = (ElecOpenBookActivity) mContext;
            elecOpenBookActivity.momLike();
            // A Timer delays the dismiss by 500 ms, so the correct answer stays on screen briefly
            // after momLike is called.
            Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    MomLikeDialog.this.dismiss();
                }
            };
            timer.schedule(timerTask,500);
        } else {
            // The delayed clear lets the wrong answer show alongside the toast before the field
            // empties.
            handler.sendEmptyMessageDelayed(1, 500);
            Toast.makeText(mContext, mContext.getResources().getString(R.string.answer_error), Toast.LENGTH_SHORT).show();
        }
    }
}
