/*
 * Plays the question_answer_appear_animation resource on a view; load or start failures are
 * caught, and only their stack traces are printed.
 */
package com.ralsadex.chatrobot.CommUtil;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ralsadex.chatrobot.R;

public class AnimationUtil {


    public static void showAnswerQuestionAnim(Context context, View view){
        try {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.question_answer_appear_animation);
            view.startAnimation(animation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
