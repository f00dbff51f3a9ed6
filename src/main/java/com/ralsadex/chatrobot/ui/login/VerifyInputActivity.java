/*
 * Checks a one-time code sent by SMS to the phone number passed in the "phone" extra, then moves
 * on to ResetPasswordActivity. initData generates a code, sends it on a background thread and
 * shows the tip. onCreate then starts a 60-second TimeCount that keeps the resend button locked
 * until it finishes. Pressing resend generates a fresh code that replaces the stored one and
 * restarts the countdown. Pressing next compares the typed code against whatever randomCode holds
 * at that moment.
 */
package com.ralsadex.chatrobot.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsadex.chatrobot.R;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;

public class VerifyInputActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG="VerifyInputActivity";

    private EditText verify_edit;
    private Button btn_next;
    private TextView verify_btn;
    private TextView verify_code_tips;
    private TimeCount timeCount;
    private String phoneNumber;//手机号码
    private String randomCode;//验证码
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because setFullScreen requests a window feature, which
        // is only allowed before content is added.
        setFullScreen();
        setContentView(R.layout.activity_verify_input);

        btn_next = findViewById(R.id.verify_input_next_btn);
        btn_next.setEnabled(true);
        btn_next.setOnClickListener(this);

        verify_edit = findViewById(R.id.verify_input_name);
        verify_btn = findViewById(R.id.verify_code_get);
        verify_code_tips = findViewById(R.id.verify_input_text);

        // Runs after verify_code_tips is looked up, since initData writes to it.
        initData();

        // 60 * 1000 = 60000 ms in 1000 ms steps, so the button label counts down from about 59 to
        // 0 before onFinish unlocks it.
        timeCount = new TimeCount(60 * 1000, 1000);
        timeCount.start();

        verify_btn.setClickable(false);
        verify_btn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.verify_input_next_btn:
                String verifyCode = verify_edit.getText().toString().trim();
                // The input is trimmed first, so spaces alone count as empty. The comparison is
                // exact, so only the most recently generated code passes.
                if (verifyCode.equals("")) {
                    verify_code_tips.setText("验证码不能为空");
                } else if (!verifyCode.equals(randomCode)) {
                    verify_code_tips.setText("验证码输入有误");
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("phone", phoneNumber);
                    intent.setClass(this, ResetPasswordActivity.class);
                    startActivity(intent);
                    // Finishing removes this screen, so going back from the reset screen does not
                    // return to code entry.
                    finish();
                }
                break;

            case R.id.verify_code_get://获取验证码
                randomCode = LoginUtils.genRandomCode();
                timeCount = new TimeCount(60 * 1000, 1000);
                timeCount.start();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Sent on a new thread so the click handler returns at once; nothing from
                        // the send is reported back to the screen.
                        AaliSmsUtils.sendSms(phoneNumber, randomCode, "SMS_175538935");
                    }
                }).start();
                verify_code_tips.setText(getResources().getString(R.string.verify_input_tips) + phoneNumber);
                verify_code_tips.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * 读取传入的手机号，获取验证码
     */
    private void initData() {
        phoneNumber = getIntent().getStringExtra("phone");
        Log.e(TAG,"phone ="+phoneNumber);
        //产生随机验证码，发送短信
        randomCode = LoginUtils.genRandomCode();
        new Thread(new Runnable() {
            @Override
            public void run() {
                AaliSmsUtils.sendSms(phoneNumber, randomCode, "SMS_175538935");
            }
        }).start();

        verify_code_tips.setText(getResources().getString(R.string.verify_input_tips) + phoneNumber);
        verify_code_tips.setVisibility(View.VISIBLE);
    }


    /**
     * 计时器
     */
    private class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//millisInFuture总时长,countDownInterval时间间隔
        }

        @Override
        public void onTick(long millisUntilFinished) {
            verify_btn.setClickable(false);
            // Whole seconds left, by integer division; for example, 45300 ms shows 45.
            verify_btn.setText("重新获取(" + millisUntilFinished / 1000 + ")");
            verify_btn.setBackgroundColor(getResources().getColor(R.color.verify_text_blue));
        }

        @Override
        public void onFinish() {
            // The resend button becomes clickable again here, and the tip about the sent code is
            // hidden.
            verify_btn.setClickable(true);
            verify_code_tips.setVisibility(View.INVISIBLE);
            verify_btn.setText(getResources().getString(R.string.get_check_code));
            verify_btn.setBackgroundColor(getResources().getColor(R.color.text_clock_visitor));
        }
    }
}
