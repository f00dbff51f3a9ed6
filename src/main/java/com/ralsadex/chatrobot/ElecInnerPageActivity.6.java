package com.ralsadex.chatrobot;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ralsadex.chatrobot.CommUtil.AnimationUtil;
import com.ralsadex.chatrobot.CommUtil.RecognizeController;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.EV_Book.EV_ChatNLPResponse;
import com.ralsadex.chatrobot.EV_Book.EV_ContextQuestion;
import com.ralsadex.chatrobot.View.ElecPageDialogue;
import com.ralsadex.chatrobot.View.ElecPageDialogueAdapter;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import pl.droidsonroids.gif.GifImageView;

public class ElecInnerPageActivity extends BaseActivity implements View.OnClickListener {
    public Typeface FONT_NotoSansTC_Bold;

    private Context mCtx;
    private GifImageView btnStartRecord;

    private RelativeLayout tvPeepAnswer;
    private ImageView tvPeepAnswerTitle;

    private RelativeLayout mRelativeLayoutFrameChatBox;
    private RelativeLayout mRelativeLayoutFrameChatTipInfo;
    private TimerTask tipTimerTask = null;

    private RecognizeController recognizeController;
    private boolean mIsInnerChatMode = false;

    public LocalTipPlayer tipLongSoundPlayer;

    /**
     * This uses the Handler constructor with no Looper, which binds to the creating thread's
     * Looper. It must therefore be built on a thread that has one, such as the UI thread.
     */
    private class InnerPageSubChatWithRobot extends Handler {

        private final static int TYPE_OF_CHAT_INNER_PAGE = 1;

        private EV_ChatNLPResponse chatNlpRes;
        private List<ElecPageDialogue>  chatDialogueList = new ArrayList<>();
        private List<EV_ContextQuestion> tipQuestionList;
        /**
         * The field initializer reads mCtx when the handler is constructed, so mCtx must already
         * be set by then.
         */
        private ElecPageDialogueAdapter chatDialogAdapter = new ElecPageDialogueAdapter(chatDialogueList, mCtx);
        private int lastUserItem = 0;
        private boolean isPageChatPeeping = false;
        private boolean isBookChatPeeping = false;
        public int getTypeOfChat() {
            return typeOfChat;
        }

        public void setTypeOfChat(int typeOfChat) {
            this.typeOfChat = typeOfChat;
        }

        /**
         * This stays -1 until setTypeOfChat is called. TYPE_OF_CHAT_INNER_PAGE is 1.
         */
        public int typeOfChat = -1;


        public void clearData() {
            chatDialogueList.clear();
            if (chatDialogAdapter != null)
                chatDialogAdapter.notifyDataSetChanged();
            // A null token removes all pending messages and posted runnables of this handler.
            removeCallbacksAndMessages(null);
        }


        private void popupAskBookPeepAnimation() {
            // The flag is set as soon as the animation starts, not when it ends. Repeated calls
            // therefore never stack a second slide-up, and only a withdraw re-enables it.
            if (isBookChatPeeping == false) {
                // The chat box slides to the tip panel's current offset minus the panel's height
                // plus 55dp. For example, with offset 0, height 300px and 55dp = 110px at density
                // 2, the target is -190px. Because the last two keyframes are equal, the box
                // reaches the target at 1000ms and holds there for the remaining 1000ms.
                ObjectAnimator ofFloat = ObjectAnimator.ofFloat(mRelativeLayoutFrameChatBox, "translationY", new float[]{mRelativeLayoutFrameChatTipInfo.getTranslationY(),
                        mRelativeLayoutFrameChatTipInfo.getTranslationY() - mRelativeLayoutFrameChatTipInfo.getHeight() + Util.dp2px(mCtx, 55), mRelativeLayoutFrameChatTipInfo.getTranslationY() - mRelativeLayoutFrameChatTipInfo.getHeight() + Util.dp2px(mCtx, 55)});
                ofFloat.setDuration(2000);
                ofFloat.setRepeatCount(0);
                ofFloat.start();
                isBookChatPeeping = true;
            }
        }
        private void withdrawAskBookPeepAnimation() {
            // This does nothing unless a popup ran first, so calling it from stopHandler on a
            // closed box is harmless.
            if (isBookChatPeeping == true) {
                ObjectAnimator ofFloat = ObjectAnimator.ofFloat(mRelativeLayoutFrameChatBox, "translationY", new float[]{mRelativeLayoutFrameChatBox.getTranslationY(),
                        0, 0});
                ofFloat.setDuration(2000);
                ofFloat.setRepeatCount(0);
                ofFloat.start();
                isBookChatPeeping = false;
            }
        }
        private void hideBookPeepInfo() {
            mRelativeLayoutFrameChatTipInfo.setVisibility(View.INVISIBLE);
        }

        private void popupAskPagePeepAnimation() {
            if (isPageChatPeeping == false) {
                // The peep panel slides to x = 740px. The end value is repeated, so it arrives at
                // 750ms of the 1500ms run and stays there.
                ObjectAnimator ofFloat = ObjectAnimator.ofFloat(tvPeepAnswer, "translationX", new float[]{tvPeepAnswer.getTranslationX(), 740, 740});
                ofFloat.setDuration(1500);
                ofFloat.setRepeatCount(0);
                ofFloat.addListener(new Animator.AnimatorListener() {

                    public void onAnimationCancel(Animator arg0) {
                    }

                    public void onAnimationEnd(Animator arg0) {
                    }

                    public void onAnimationRepeat(Animator arg0) {
                    }

                    // The title image is chosen when the slide begins, from mIsInnerChatMode at
                    // that moment. A mode change during the slide does not update it.
                    public void onAnimationStart(Animator arg0) {
                        if (mIsInnerChatMode == true) {
                            tvPeepAnswerTitle.setBackground(getResources().getDrawable(R.drawable.question_text));
                        } else {
                            tvPeepAnswerTitle.setBackground(getResources().getDrawable(R.drawable.answer_text));
                        }
                        AnimationUtil.showAnswerQuestionAnim(ElecInnerPageActivity.this, tvPeepAnswerTitle);
                    }
                });
                ofFloat.start();
                isPageChatPeeping = true;

            }
        }
        private void withdrawAskPagePeepAnimation() {
            if (isPageChatPeeping == true) {
                ObjectAnimator ofFloat = ObjectAnimator.ofFloat(tvPeepAnswer, "translationX", new float[]{tvPeepAnswer.getTranslationX(), 0, 0});
                ofFloat.setDuration(1500);
                ofFloat.setRepeatCount(0);
                ofFloat.start();
                // The title image is cleared right away, while the panel is still sliding back.
                tvPeepAnswerTitle.setBackgroundResource(0);
                isPageChatPeeping = false;
            }
        }
        private void hidePagePeepInfo(){
            tvPeepAnswer.setVisibility(View.INVISIBLE);
        }

        /**
         * Withdraw runs before hide, so both panels return to offset 0 before becoming invisible.
         * clearData then drops every queued message, so a pending guide step cannot reappear after
         * stopping.
         */
        public void stopHandler() {
            stopSoundPlayer();
            recognizeController.stopRecognize();
            recognizeController.setCmdRunMask(1);
            withdrawAskBookPeepAnimation();
            withdrawAskPagePeepAnimation();
            hideBookPeepInfo();
            hidePagePeepInfo();
            clearData();
            if (tipTimerTask != null) {
                tipTimerTask.cancel();
                // Nulling the task lets later code tell a cancelled timer from a running one.
                tipTimerTask = null;
            }
            disableRecordBtn();
        }

        /**
         * Both step counters start at -1. The show methods treat any step other than 0, including
         * -1, as the second step.
         */
        int curPageChatGuideStep = -1;
        int curTotalChatGuideStep = -1;

        /**
         * Step 0 shows the mic hint and the circle around the record button. Any other step shows
         * the peep hint. Each call replaces the overlay's click listener, so one tap posts exactly
         * one next-step message.
         */
        private void showPageAskGuide(int step) {
            RelativeLayout user_guide_layout = (RelativeLayout) findViewById(R.id.frame_user_guide);

            if(step == 0) {//first step, only show mic
                user_guide_layout.setVisibility(View.VISIBLE);
                //hide peep pic
                findViewById(R.id.page_chat_peep_mark).setVisibility(View.INVISIBLE);
                //hide peep guide text
                findViewById(R.id.page_chat_guide_info_peep).setVisibility(View.INVISIBLE);
                //hide mic pic
                findViewById(R.id.mic_mark).setVisibility(View.INVISIBLE);
                //show mic guide info
                findViewById(R.id.guide_info_mic).setVisibility(View.VISIBLE);
                TextView mic_tip_info = (TextView)(findViewById(R.id.guide_info_mic));
                mic_tip_info.setTypeface(FONT_NotoSansTC_Bold);
                mic_tip_info.setText("点击这里可以向机器人提问哦~");
                tipLongSoundPlayer.playVoice(ElecInnerPageActivity.this, R.raw.tip_41_guide_ask_mic_use);
                //end of guide for page chat
                findViewById(R.id.peep_answer).setVisibility(View.VISIBLE);
                findViewById(R.id.dialog_start_record).setVisibility(View.VISIBLE);
                findViewById(R.id.circle_mark).setVisibility(View.VISIBLE);
                int[] dialog_start_record_pos = new int[2];
                GifImageView dialog_start_record = (GifImageView) findViewById(R.id.dialog_start_record);
                // The window position comes from btnStartRecord, while the size comes from
                // dialog_start_record. For example, position (100, 600) with an 80x80 view gives a
                // center of (140, 640). Before layout the width and height are 0, so the center
                // equals the top-left corner.
                btnStartRecord.getLocationInWindow(dialog_start_record_pos);//获取在当前窗口内的绝对坐标
                int start_recordW = dialog_start_record.getWidth();
                int start_recordH = dialog_start_record.getHeight();
                int[] dialog_start_record_center_pos = new int[]{dialog_start_record_pos[0] + start_recordW / 2, dialog_start_record_pos[1] + start_recordH / 2};
                Util.setViewPos((ImageView) findViewById(R.id.circle_mark), mCtx, dialog_start_record_center_pos[0], dialog_start_record_center_pos[1]);

            }else { //second step, only show peep
                user_guide_layout.setVisibility(View.VISIBLE);
                //show peep pic
                findViewById(R.id.page_chat_peep_mark).setVisibility(View.VISIBLE);
                //show peep guide text
                TextView peep_guide_info = (TextView)(findViewById(R.id.page_chat_guide_info_peep));
                peep_guide_info.setVisibility(View.VISIBLE);
                peep_guide_info.setTypeface(FONT_NotoSansTC_Bold);
                peep_guide_info.setText("想不到问什么？\n没关系，点击这里看可以问什么~");
                tipLongSoundPlayer.playVoice(ElecInnerPageActivity.this, R.raw.tip_42_guide_ask_peep);
                //hide mic pic
                findViewById(R.id.mic_mark).setVisibility(View.INVISIBLE);
                findViewById(R.id.circle_mark).setVisibility(View.INVISIBLE);
                findViewById(R.id.guide_info_mic).setVisibility(View.INVISIBLE);//hide mic guide text
                //end of guide for page chat
                findViewById(R.id.peep_answer).setVisibility(View.VISIBLE);
                findViewById(R.id.dialog_start_record).setVisibility(View.VISIBLE);
            }

            user_guide_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // next step of the page chat guide
                    sendEmptyMessage(60903);
                }
            });
        }
        /**
         * This hides the views of both page guide steps, plus peep_mark and guide_info_peep, so it
         * can be called from either step.
         */
        private void hidePageAskGuide() {
            findViewById(R.id.frame_user_guide).setVisibility(View.INVISIBLE);
            findViewById(R.id.peep_mark).setVisibility(View.INVISIBLE);
            findViewById(R.id.guide_info_peep).setVisibility(View.INVISIBLE);
            findViewById(R.id.mic_mark).setVisibility(View.INVISIBLE);
            findViewById(R.id.guide_info_mic).setVisibility(View.INVISIBLE);
            findViewById(R.id.peep_answer).setVisibility(View.INVISIBLE);
            findViewById(R.id.dialog_start_record).setVisibility(View.INVISIBLE);
            findViewById(R.id.page_chat_peep_mark).setVisibility(View.INVISIBLE);
            findViewById(R.id.page_chat_guide_info_peep).setVisibility(View.INVISIBLE);
        }
        /**
         * This has the same two-step layout as the page guide, but it uses the tip frame and
         * global tip views and posts its own next-step message.
         */
        private void showTotalAskGuide(int step) {
            RelativeLayout user_guide_layout = (RelativeLayout) findViewById(R.id.frame_user_guide);
            if(step == 0) {//first step, only mic
                user_guide_layout.setVisibility(View.VISIBLE);
                //hide peep pic
                findViewById(R.id.peep_mark).setVisibility(View.INVISIBLE);
                //hide mic pic
                findViewById(R.id.mic_mark).setVisibility(View.INVISIBLE);
                //show mic guide info
                findViewById(R.id.guide_info_mic).setVisibility(View.VISIBLE);
                TextView mic_tip_info = (TextView) (findViewById(R.id.guide_info_mic));
                mic_tip_info.setTypeface(FONT_NotoSansTC_Bold);
                mic_tip_info.setText("点击这里可以向机器人提问哦~");
                tipLongSoundPlayer.playVoice(ElecInnerPageActivity.this, R.raw.tip_41_guide_ask_mic_use);

                findViewById(R.id.frame_chat_tip_info).setVisibility(View.VISIBLE);
                findViewById(R.id.dialog_start_record).setVisibility(View.VISIBLE);
                findViewById(R.id.circle_mark).setVisibility(View.VISIBLE);
                int[] dialog_start_record_pos = new int[2];
                GifImageView dialog_start_record = (GifImageView) findViewById(R.id.dialog_start_record);
                btnStartRecord.getLocationInWindow(dialog_start_record_pos);//获取在当前窗口内的绝对坐标
                int start_recordW = dialog_start_record.getWidth();
                int start_recordH = dialog_start_record.getHeight();
                int[] dialog_start_record_center_pos = new int[]{dialog_start_record_pos[0] + start_recordW / 2, dialog_start_record_pos[1] + start_recordH / 2};
                Util.setViewPos((ImageView) findViewById(R.id.circle_mark), mCtx, dialog_start_record_center_pos[0], dialog_start_record_center_pos[1]);
            }
            else { //second step, only peep
                user_guide_layout.setVisibility(View.VISIBLE);
                //show peep guide text
                TextView peep_guide_info = (TextView)findViewById(R.id.global_ask_tip_info);
                peep_guide_info.setVisibility(View.VISIBLE);
                peep_guide_info.setTypeface(FONT_NotoSansTC_Bold);
                peep_guide_info.setText("实在想不出？没关系，点点看这里有参考的问题哦~");
                tipLongSoundPlayer.playVoice(ElecInnerPageActivity.this, R.raw.tip_42_guide_ask_peep);
                //hide mic pic
                findViewById(R.id.mic_mark).setVisibility(View.INVISIBLE);
                findViewById(R.id.guide_info_mic).setVisibility(View.INVISIBLE);
                findViewById(R.id.circle_mark).setVisibility(View.INVISIBLE);
                //end of global ask guide
                findViewById(R.id.global_ask_tip_circle).setVisibility(View.VISIBLE);
                findViewById(R.id.dialog_start_record).setVisibility(View.VISIBLE);
            }

            user_guide_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // next step of the total chat guide
                    sendEmptyMessage(60906);
                }
            });
        }
        /**
         * This hides the global tip views and the shared overlay. It does not touch the page chat
         * peep views.
         */
        private void hideTotalAskGuide() {
            findViewById(R.id.frame_user_guide).setVisibility(View.INVISIBLE);
            findViewById(R.id.peep_mark).setVisibility(View.INVISIBLE);
            findViewById(R.id.guide_info_peep).setVisibility(View.INVISIBLE);

            findViewById(R.id.mic_mark).setVisibility(View.INVISIBLE);
            findViewById(R.id.guide_info_mic).setVisibility(View.INVISIBLE);
            //Total chat related
            findViewById(R.id.peep_answer).setVisibility(View.INVISIBLE);
            findViewById(R.id.dialog_start_record).setVisibility(View.INVISIBLE);
            findViewById(R.id.global_ask_tip_circle).setVisibility(View.INVISIBLE);
            findViewById(R.id.global_ask_tip_info).setVisibility(View.INVISIBLE);
        }
    }
}
