/*
 * A clickable span that underlines and colours the terms-of-use or privacy-policy text and opens
 * UserAgreementActivity when either one is tapped.
 */
package com.ralsadex.chatrobot.ui.login;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.ralsadex.chatrobot.R;

/**
 * 创建点击事件
 */
public class TextSpan extends ClickableSpan {
    public static final String TEXT_USER_INSTRUCTIONS = "使用条款";
    public static final String TEXT_SECRET = "隐私政策";

    private Context context;
    private String clickString;

    public TextSpan(String clickString, Context context) {
        this.clickString = clickString;
        this.context = context;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(true);
        // These literals match TEXT_USER_INSTRUCTIONS and TEXT_SECRET. For any other string the
        // colour stays as the paint already has it, because the parent's link styling is not
        // called.
        if (clickString.equals("使用条款")) {
            ds.setColor(context.getResources().getColor(R.color.text_blue));
        } else if (clickString.equals("隐私政策")) {
            ds.setColor(context.getResources().getColor(R.color.text_blue));
        }
    }

    @Override
    public void onClick(@NonNull View widget) {
        if (clickString.equals("使用条款")) {
            Intent intent = new Intent();
            intent.setClass(context, UserAgreementActivity.class);
            // The context should be an Activity, because starting an activity from another kind of
            // context without FLAG_ACTIVITY_NEW_TASK can throw.
            context.startActivity(intent);
        } else if (clickString.equals("隐私政策")) {
            Intent intent = new Intent();
            intent.setClass(context, UserAgreementActivity.class);
            context.startActivity(intent);
        }
    }
}
