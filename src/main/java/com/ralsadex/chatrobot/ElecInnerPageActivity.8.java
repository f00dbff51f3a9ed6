package com.ralsadex.chatrobot;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ralsadex.chatrobot.Book.AskAnswerResponse;
import com.ralsadex.chatrobot.CommUtil.AnimationUtil;
import com.ralsadex.chatrobot.CommUtil.RecognizeController;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.EV_Book.EV_ChatNLPResponse;
import com.ralsadex.chatrobot.EV_Book.EV_ContextQuestion;
import com.ralsadex.chatrobot.EV_Book.EV_Page;
import com.ralsadex.chatrobot.View.ElecPageDialogue;
import com.ralsadex.chatrobot.View.ElecPageDialogueAdapter;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import pl.droidsonroids.gif.GifImageView;

public class ElecInnerPageActivity extends BaseActivity implements View.OnClickListener{

    public Typeface FONT_NotoSansTC_Bold;
    private Context mCtx;
    private MainApp mApp;
    private RecognizeController recognizeController;
    public Activity mActivity;
    public ElecInnerPageMainHandler elecInnerPageMainHandler;

    private EV_Page curPage;
    private List<EV_ContextQuestion> listContextQuestion;

    private RecyclerView mListDialog;

    private boolean isCurrentPageFinish =false;

    public LocalTipPlayer tipLongSoundPlayer;
    
    private RelativeLayout tvPeepAnswer;
    private ImageView tvPeepAnswerTitle;
    private TextView tvPeepAnswerText;
    private GifImageView btnStartRecord;

    private boolean mIsInnerChatMode = false;
    
    private int curContextQuestion;

    private boolean nlpGetStandAnswer;

    /**  
     * page display  
     */ 
    private int curPageNum = 0;
    
    /**  
     * voice speed  
     */ 
    float mCurPlayerSpeed;

    /**
     * The fields start at -1, meaning not set yet. startAskAnswer and the context switch set the
     * content number and count to 0.
     */
    private class ContinueAnswerErrorMark
    {
        public int contentNum = -1;
        public int questionNum = -1;
        public int errCount = -1;
        public int getContentNum() {
            return contentNum;
        }

        public void setContentNum(int contentNum) {
            this.contentNum = contentNum;
        }

        public int getQuestionNum() {
            return questionNum;
        }

        public void setQuestionNum(int questionNum) {
            this.questionNum = questionNum;
        }

        public int getErrCount() {
            return errCount;
        }

        public void setErrCount(int errCount) {
            this.errCount = errCount;
        }


        /**
         * Only the error count is reset; the content and question numbers stay.
         */
        public void resetCount()
        {
            setErrCount(0);;
        }
    }

    private class InnerPageSubContextAnswerHandler extends Handler {
        private EV_ChatNLPResponse convertResponse;
        private AskAnswerResponse nlpAnswer;

        private List<ElecPageDialogue> caaDialogueList = new ArrayList<>();
        private ElecPageDialogueAdapter caaDialogAdapter = null;
        private int starLevel = 0;
        private ContinueAnswerErrorMark errorMark = new ContinueAnswerErrorMark();
        private int lastUserItem = 0;
        private boolean isConvert = false;
        private boolean isPeeping = false;
        private int curContextNum = 0;

        private void showContextAnswerPeepAnimation(View view){
            // The animation always moves tvPeepAnswer; the view argument only supplies its current
            // translationX as the start value. The end value 740 is given twice, so the panel
            // holds there and the 1500 ms run ends at 740.
            ObjectAnimator moveIn = ObjectAnimator.ofFloat(tvPeepAnswer, "translationX", view.getTranslationX(), 740, 740);
            moveIn.setDuration(1500);
            moveIn.setRepeatCount(0);

            moveIn.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if(mIsInnerChatMode) {
                        tvPeepAnswerTitle.setBackground(getResources().getDrawable(R.drawable.question_text));
                    }
                    else{
                        tvPeepAnswerTitle.setBackground(getResources().getDrawable(R.drawable.answer_text));
                    }
                    AnimationUtil.showAnswerQuestionAnim(ElecInnerPageActivity.this, tvPeepAnswerTitle);
                }
                @Override
                public void onAnimationEnd(Animator animation) { }
                @Override
                public void onAnimationCancel(Animator animation) { }
                @Override
                public void onAnimationRepeat(Animator animation) { }
            });

            moveIn.start();
        }

        private void hideContextAnswerPeepAnimation(View view){
            ObjectAnimator moveIn = ObjectAnimator.ofFloat(view, "translationX", view.getTranslationX(), 0, 0);
            moveIn.setDuration(1500);
            moveIn.setRepeatCount(0);
            // The title background is cleared at once, before the 1500 ms slide back to 0 has run.
            tvPeepAnswerTitle.setBackgroundResource(0);
            moveIn.start();
        }

        /**
         * This is the 100 ms variant, and it leaves the title background as it is.
         */
        private void hideContextAnswerPeepAnimationAtOnce(View view){
            ObjectAnimator moveIn = ObjectAnimator.ofFloat(view, "translationX", view.getTranslationX(), 0, 0);
            moveIn.setDuration(100);
            moveIn.setRepeatCount(0);
            moveIn.start();
        }

        public void hidePeepAnswer(){
            // The slide back runs only while peeping. The panel is made invisible in every case,
            // so the 100 ms slide runs on a hidden view.
            if(isPeeping) {
                hideContextAnswerPeepAnimationAtOnce(tvPeepAnswer);
                isPeeping = false;
            }

            tvPeepAnswer.setVisibility(View.INVISIBLE);
        }


        public void clearData(){
            caaDialogueList.clear();
            if(caaDialogAdapter != null) {
                caaDialogAdapter.notifyDataSetChanged();
            }

            // A null token removes every pending callback and message of this handler, including
            // queued question steps.
            removeCallbacksAndMessages(null);
        }

        /**
         * Sound and recognition are stopped before the queue is cleared. The command mask goes to
         * 1 here, while startAskAnswer sets it to 3.
         */
        public void stopHandler(){
            stopSoundPlayer();
            recognizeController.stopRecognize();
            recognizeController.setCmdRunMask(1);
            stopStarAward();
            clearData();
            hidePeepAnswer();
            disableRecordBtn();
        }

        private void startAskAnswer(){
            nlpAnswer = null;
            recognizeController.setCmdRunMask(3);
            curPage = mApp.curElecBook.getPageList().get(curPageNum);

            // The checks catch only null links. An index past the end of a list makes get throw
            // IndexOutOfBoundsException instead of failing the check.
            if(mApp.curElecBook.getPageList() != null
                    && mApp.curElecBook.getPageList().get(curPageNum) != null
                    && mApp.curElecBook.getPageList().get(curPageNum).getListPageContexts() != null
                    && mApp.curElecBook.getPageList().get(curPageNum).getListPageContexts().get(curContextNum) != null
                    && mApp.curElecBook.getPageList().get(curPageNum).getListPageContexts().get(curContextNum).getListContextQuestion() != null){
                listContextQuestion = mApp.curElecBook.getPageList().get(curPageNum)
                        .getListPageContexts().get(curContextNum).getListContextQuestion();
                // Shuffles in place the list returned by getListContextQuestion, so the order
                // changes in that list itself. curContextQuestion then restarts at 0.
                Collections.shuffle(listContextQuestion);
                curContextQuestion = 0;
                errorMark.setContentNum(0);
                errorMark.setErrCount(0);

                LinearLayoutManager layoutManager = new LinearLayoutManager(ElecInnerPageActivity.this);
                mListDialog.setLayoutManager(layoutManager);
                caaDialogueList.clear();
                // The adapter keeps a reference to caaDialogueList, which is cleared first.
                // Dialogue added later by RobotSay appears through this adapter.
                caaDialogAdapter = new ElecPageDialogueAdapter(caaDialogueList, mCtx);
                mListDialog.setAdapter(caaDialogAdapter);
                return;
            }

            // This is reached only when a link in the chain above is null. On success the method
            // returns before the toast.
            Util.showCustomToast(mActivity, mCtx, getString(R.string.elec_matter_error_tip));
        }

        private void startPlayQuestion(){
            recognizeController.stopRecognize();
            nlpGetStandAnswer = false;
            starLevel = 0;

            // all questions of the current context are done: finish or move on
            if(listContextQuestion == null || curContextQuestion >= listContextQuestion.size()){
                // When the finished context is the last one on the page, 40900 goes to the main
                // handler and no further question is loaded.
                if(mApp.curElecBook.getPageList().get(curPageNum).getListPageContexts().size() - 1 == curContextNum){
                    elecInnerPageMainHandler.sendEmptyMessage(40900);
                    return;
                }
                curPageNum++;
                // The question list is shuffled in place and the error mark is reset, so counting
                // starts again on the new list.
                listContextQuestion = mApp.curElecBook.getPageList().get(curPageNum)
                        .getListPageContexts().get(curPageNum).getListContextQuestion();
                Collections.shuffle(listContextQuestion);
                errorMark.setContentNum(0);
                errorMark.setErrCount(0);
            }

            if(listContextQuestion != null
                    && listContextQuestion.get(curContextQuestion) != null
                    && listContextQuestion.get(curContextQuestion).getCtxQuestionString() != null){
                isCurrentPageFinish = false;
                errorMark.setQuestionNum(curContextQuestion);
                stopStarAward();

                String questionString = listContextQuestion.get(curContextQuestion).getCtxQuestionString();
                RobotSay(caaDialogueList, caaDialogAdapter, mListDialog, questionString, 0);
                hidePeepAnswer();

                // peep text shows at most the first three answers
                String[] answerList = listContextQuestion.get(curContextQuestion).getCtxQuestionAnswerList();
                if(answerList != null && answerList.length > 0){
                    String peepText = "";
                    for(int i = 0; i < answerList.length && i < 3; i++){
                        peepText = peepText + (i + 1) + ". " + answerList[i] + "\n";
                    }
                    tvPeepAnswerText.setText(peepText);
                }

                String audioUrl = listContextQuestion.get(curContextQuestion).getCtxQuestionAudioUrl();
                // Playback starts only for a non-empty URL. This handler and 40003 are passed with
                // it.
                if(audioUrl != null && !audioUrl.isEmpty()){
                    startSoundPlayer(audioUrl, mCurPlayerSpeed, this, 40003);
                }
                return;
            }

            // 40901 is sent when the list is null or the current question or its text is null.
            elecInnerPageMainHandler.sendEmptyMessage(40901);
        }

        private void showAnswerGuide(int steps){
            RelativeLayout frameGuide = (RelativeLayout) findViewById(R.id.frame_user_guide);

            if(steps == 0){
                frameGuide.setVisibility(View.VISIBLE);
                findViewById(R.id.peep_mark).setVisibility(View.INVISIBLE);
                findViewById(R.id.guide_info_peep).setVisibility(View.INVISIBLE);
                findViewById(R.id.mic_mark).setVisibility(View.INVISIBLE);
                findViewById(R.id.guide_info_mic).setVisibility(View.VISIBLE);
                TextView guideInfo = (TextView) findViewById(R.id.guide_info_mic);
                guideInfo.setTypeface(FONT_NotoSansTC_Bold);
                guideInfo.setText("\u60f3\u4e00\u60f3\u8981\u600e\u4e48\u56de\u7b54\uff1f\n\u70b9\u51fb\u8fd9\u91cc\uff0c\u5927\u58f0\u8bf4\u51fa\u4f60\u7684\u7b54\u6848~");
                // Only the step-0 branch stops the current tip before playing.
                tipLongSoundPlayer.stopVoice();
                tipLongSoundPlayer.playVoice(ElecInnerPageActivity.this, R.raw.tip_39_guide_answer_mic_use);
                findViewById(R.id.peep_answer).setVisibility(View.VISIBLE);
                findViewById(R.id.dialog_start_record).setVisibility(View.VISIBLE);
                findViewById(R.id.circle_mark).setVisibility(View.VISIBLE);
                // The circle goes at the record button's window position plus half the size of
                // dialog_start_record. Example: location (100, 200) with an 80x60 view gives (140,
                // 230). Width and height are 0 before layout.
                int[] centerRecordBtn = new int[2];
                GifImageView btnRecordButtom = (GifImageView) findViewById(R.id.dialog_start_record);
                btnStartRecord.getLocationInWindow(centerRecordBtn);
                int micW = btnRecordButtom.getWidth(), micH = btnRecordButtom.getHeight();
                int[] posXY = {centerRecordBtn[0] + micW/2, centerRecordBtn[1] + micH/2};

                Util.setViewPos((ImageView) findViewById(R.id.circle_mark), mCtx, posXY[0], posXY[1]);
            }
            else{
                frameGuide.setVisibility(View.VISIBLE);
                findViewById(R.id.peep_mark).setVisibility(View.VISIBLE);
                TextView failTitle = (TextView) findViewById(R.id.guide_info_peep);
                failTitle.setTypeface(FONT_NotoSansTC_Bold);
                failTitle.setVisibility(View.VISIBLE);
                failTitle.setText("\u95ee\u9898\u597d\u96be\uff1f\n\u6ca1\u5173\u7cfb\uff0c\u70b9\u51fb\u8fd9\u91cc\u770b\u770b\u7b54\u6848\u63d0\u793a\u5427~");

                tipLongSoundPlayer.playVoice(ElecInnerPageActivity.this, R.raw.tip_40_guide_answer_peep);

                findViewById(R.id.mic_mark).setVisibility(View.INVISIBLE);
                findViewById(R.id.circle_mark).setVisibility(View.INVISIBLE);
                findViewById(R.id.guide_info_mic).setVisibility(View.INVISIBLE);
                findViewById(R.id.peep_answer).setVisibility(View.VISIBLE);
                findViewById(R.id.dialog_start_record).setVisibility(View.VISIBLE);
            }

            // A new listener replaces the old one on each call. A tap on the frame posts 40015 to
            // this handler.
            frameGuide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendEmptyMessage(40015);
                }
            });
        }

        /**
         * circle_mark is not hidden here.
         */
        private void hideAnswerGuide(){
            findViewById(R.id.frame_user_guide).setVisibility(View.INVISIBLE);
            findViewById(R.id.peep_mark).setVisibility(View.INVISIBLE);
            findViewById(R.id.guide_info_peep).setVisibility(View.INVISIBLE);
            findViewById(R.id.mic_mark).setVisibility(View.INVISIBLE);
            findViewById(R.id.guide_info_mic).setVisibility(View.INVISIBLE);
            findViewById(R.id.peep_answer).setVisibility(View.INVISIBLE);
            findViewById(R.id.dialog_start_record).setVisibility(View.INVISIBLE);
        }
        /**
         * -1 means no guide step has been shown yet.
         */
        int curUserGuideStep = -1;
    }
}
