/*
 * Adapts ConfirmDialog's two-button listeners to the reading screen's own listener interfaces by
 * wrapping each given listener in ConfirmDialog's type.
 */
package com.ralsadex.chatrobot.View;

import android.content.Context;

/**
 * Exit confirmation of the reading screen: ConfirmDialog in its two-button mode, under the
 * method names the reading screen calls.
 */
public class ExitConfirmDialog extends ConfirmDialog {

    public ExitConfirmDialog(Context context, int themeResId) {
        super(context, themeResId, CHOICE_CONFIRM);
    }

    /**
     * str is passed on unchanged; a yes click ends in onYesOnclick.
     */
    public void setYesOnclickListener(String str, final onYesOnclickListener onYesOnclickListener) {
        setYesOnClickListener(str, new YesOnClickListener() {
            @Override
            public void onClick() {
                onYesOnclickListener.onYesOnclick();
            }
        });
    }

    /**
     * Same wrapping for the no button; a click ends in onNoClick.
     */
    public void setNoOnclickListener(String str, final onNoOnclickListener onNoOnclickListener) {
        setNoOnClickListener(str, new NoOnClickListener() {
            @Override
            public void onClick() {
                onNoOnclickListener.onNoClick();
            }
        });
    }

    public interface onYesOnclickListener {
        void onYesOnclick();
    }

    public interface onNoOnclickListener {
        void onNoClick();
    }
}
