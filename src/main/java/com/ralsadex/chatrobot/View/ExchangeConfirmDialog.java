package com.ralsadex.chatrobot.View;

import android.content.Context;

/**
 * Star exchange result: ConfirmDialog in its single-button mode showing one message.
 * YesOnClickListener is ConfirmDialog's own.
 */
public class ExchangeConfirmDialog extends ConfirmDialog {

    public ExchangeConfirmDialog(Context context, int themeResId, String message) {
        super(context, themeResId, SINGLE_CONFIRM);
        setMessage(message);
    }

    public void setYesOnClickListener(final YesOnClickListener yesOnClickListener) {
        setSingleYesOnClickListener(null, new SingleYesOnClickListener() {
            @Override
            public void onClick() {
                yesOnClickListener.onClick();
            }
        });
    }
}
