/*
 * Full-screen page that shows the agreement layout and closes itself from a single exit button.
 */
package com.ralsadex.chatrobot.ui.login;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ralsadex.chatrobot.R;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;

/**
 * 使用条款和隐私协议：正文在布局里（可滚动），返回按钮关闭本页
 */
public class UserAgreementActivity extends BaseActivity {
    private ImageView btnExit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_user_agreement);
        btnExit = (ImageView) findViewById(R.id.btn_exit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() returns to whichever screen opened this page.
                finish();
            }
        });
    }
}
