/*
 * Shows the app's about screen: version, a scrollable product description, an underlined link to
 * the user agreement, and an exit button. The version is read through UpgradeManager. Taps go to
 * onClick, which either leaves for the user center or opens the agreement.
 */
package com.ralsadex.chatrobot;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.chatrobot.CommUtil.UpgradeManager;
import com.ralsadex.chatrobot.ui.login.UserAgreementActivity;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {
    private static final String AGREEMENT_TEXT = "使用条款和隐私协议";
    private TextView userAgreementTxt;
    private TextView tvVersion;
    private TextView tvContent;

    private ImageView btnExit;
    private final static String TAG = AboutUsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_about_us);
        btnExit = (ImageView) findViewById(R.id.btn_exit);
        btnExit.setOnClickListener(this);
        tvVersion = (TextView) findViewById(R.id.tv_version);
        tvContent = (TextView) findViewById(R.id.tv_product_content);
        userAgreementTxt = (TextView) findViewById(R.id.text_declare_about);
        userAgreementTxt.setText(AGREEMENT_TEXT);
        // Underlines the link text by setting the flags on the TextView's own paint, so no span or
        // styled string is needed.
        userAgreementTxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        userAgreementTxt.setOnClickListener(this);
        // Lets the description scroll inside its own TextView, so long text does not need a
        // ScrollView around it.
        tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        tvVersion.setText("版本号 V" + UpgradeManager.getVersionName(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Exit starts UserCenterActivity and then finishes this screen, so Back will not return here.
     * The agreement link starts UserAgreementActivity without finishing, so Back from the
     * agreement comes back to this screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_exit:
                Intent intent = new Intent();
                intent.setClass(AboutUsActivity.this, UserCenterActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.text_declare_about:
                Intent userintent = new Intent();
                userintent.setClass(AboutUsActivity.this, UserAgreementActivity.class);
                startActivity(userintent);
                break;
            default:
                break;
        }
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
