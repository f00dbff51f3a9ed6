package com.ralsadex.chatrobot;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.ralsadex.chatrobot.Book.AskAnswerResponse;
import com.ralsadex.chatrobot.CommUtil.LocalResSoundPlayer;
import com.ralsadex.chatrobot.EV_Book.AgeLevel;
import com.ralsadex.chatrobot.EV_Book.EV_BookTools;
import com.ralsadex.chatrobot.View.ElecPageDialogue;
import com.ralsadex.chatrobot.View.ElecPageDialogueAdapter;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;
import java.util.ArrayList;
import java.util.List;
import pl.droidsonroids.gif.GifImageView;

public class ElecInnerPageActivity extends BaseActivity implements View.OnClickListener {

    private int curIPSStatus;
    private boolean mAsrToSubHandler = false;
    private boolean isSubHandleWork = false;


    /**
     * Holds the miss count for the current question. The fields start at -1 until they are set or
     * reset.
     */
    private class ContinueAnswerErrorMark {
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

        //重置已错误次数
        public void resetCount() {
            setErrCount(0);
        }
    }

    private int curContextQuestion;
    private boolean nlpGetStandAnswer;

    //答案朗读次数控制
    private int mCurrentAnswerAudioIndex;
    private String[] mAnswerAudioList;

    private GifImageView mGifIVDialogHead;
    private ImageView mIVDialogHead;

    private RelativeLayout mRLUserGuideFrame;

    private Boolean isUserAnswerGuideDone = false;
    private boolean isShowingStarAwardGuide;

    private MainApp mApp;
    private RecyclerView mListDialog;			//底部交互显示list

    private GifImageView tvPeepAnswerPlay;  //选择答案情况下插入的变音按钮
    private RelativeLayout tvPeepAnswer;    //选择答案情况下插入的变音按钮背景

    private RelativeLayout mRLFrameStarAward; //星星奖励层

    public LocalResSoundPlayer tipSoundPlayer;
    public LocalTipPlayer tipLongSoundPlayer;
    float mCurPlayerSpeed;

    private boolean mIsInnerChatMode = false; //判断是否进入内部聊天模式

    private class InnerPageSubContextAnswerHandler extends Handler {
        private List<ElecPageDialogue> caaDialogueList = new ArrayList<ElecPageDialogue>();
        private ElecPageDialogueAdapter caaDialogAdapter = null;

        private AskAnswerResponse nlpAnswer;
        private int starLevel = 0;

        private ContinueAnswerErrorMark errorMark = new ContinueAnswerErrorMark();

        private int lastUserItem = 0;

        private boolean isConvert = false;
        private boolean isPeeping = false;

        int curUserGuideStep = -1;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message is dropped unless the sub handler is switched on and the page is in
            // inner chat state 12. Delayed messages already queued when either changes are dropped
            // too.
            if (!isSubHandleWork)
                return;

            Bundle aBundle;

            //只在内部点读聊天状态(12)下处理
            if (curIPSStatus != 12)
                return;

            switch (msg.what) {
                case 20011:
                    this.sendEmptyMessageDelayed(40002, 500);
                    break;

                //聊天子消息开始
                case 40000:
                    // If the answer guide was already done, questioning starts at once. Otherwise
                    // the guide is shown first.
                    if (isUserAnswerGuideDone) {
                        startAskAnswer();
                        this.sendEmptyMessageDelayed(40002, 500);
                        break;
                    }
                    this.sendEmptyMessageDelayed(40014, 500);
                    break;

                //获取下一个问题
                case 40002:

                    //禁用按钮
                    disableRecordBtn();

                    //按钮效果
                    setBtnReadPressed(false);
                    setBtnChatPressed(false);
                    setBtnFollowPressed(false);

                    // 获取下一个答题问题
                    startPlayQuestion();

                    //隐藏星星奖励层
                    mRLFrameStarAward.setVisibility(View.INVISIBLE);

                    // The listener is installed again for every question. It returns false so the
                    // touch is not consumed. Each touch event shows the chat gif, and 40045
                    // restores the still head 2 s later.
                    mIVDialogHead.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            mIVDialogHead.setVisibility(View.INVISIBLE);
                            mGifIVDialogHead.setVisibility(View.VISIBLE);
                            showGif(mGifIVDialogHead, R.drawable.gif_head_chat, 0);

                            InnerPageSubContextAnswerHandler.this.sendEmptyMessageDelayed(40045, 2000);
                            return false;
                        }
                    });

                    break;

                case 40003:
                    isConvert = false;
                    resetRecordStartBtn();
                    tvPeepAnswer.setClickable(true);
                    tvPeepAnswer.setVisibility(View.VISIBLE);
                    tvPeepAnswer.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(final View v, MotionEvent event) {
                            // The first press starts the peep playback. While it plays, only a
                            // press on the right third stops it. Example: width 300 gives x >=
                            // 200. Presses elsewhere are consumed and ignored.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                if (!isPeeping) {
                                    isPeeping = true;
                                    showContextAnswerPeepAnimation(v);

                                    // In inner chat mode the question text is read. Otherwise the
                                    // answer text is read.
                                    if (mIsInnerChatMode) {
                                        // The hint is spoken only for books whose age level equals
                                        // the first AgeLevel in the category. The size check keeps
                                        // get(0) off an empty list.
                                        if (mApp.getBookCategory() != null && mApp.getBookCategory().getListAgeLevel() != null
                                                && mApp.getBookCategory().getListAgeLevel().size() > 0
                                                && mApp.curElecBook.getAge_level() == ((AgeLevel) mApp.getBookCategory().getListAgeLevel().get(0)).getAgeId()) {
                                            playQuestionText();
                                        }
                                    } else {
                                        if (mApp.getBookCategory() != null && mApp.getBookCategory().getListAgeLevel() != null
                                                && mApp.getBookCategory().getListAgeLevel().size() > 0
                                                && mApp.curElecBook.getAge_level() == ((AgeLevel) mApp.getBookCategory().getListAgeLevel().get(0)).getAgeId()) {
                                            playAnswerText();
                                        }
                                    }
                                } else {
                                    //如果用户点击了右侧1/3,则中止播放
                                    if (event.getX() >= v.getWidth() * 2 / 3) {
                                        isPeeping = false;
                                        hideContextAnswerPeepAnimation(v);
                                        stopSoundPlayer();
                                        tvPeepAnswerPlay.setImageResource(R.drawable.answer_play);
                                    }
                                }
                            }

                            return true;
                        }
                    });
                    // Adds an empty user bubble and keeps its position. 5001 and 20012 later fill
                    // that bubble with the recognised text.
                    lastUserItem = UserSayWithOutHead(caaDialogueList, caaDialogAdapter, mListDialog, "", R.drawable.elec_head_user);

                    break;

                //ASR语音识别服务网络无法连接
                case 5002:
                    RobotSay(caaDialogueList, caaDialogAdapter, mListDialog, "I didn't hear you clearly，try again！", 0);
                    //不响应用户响应
                    disableRecordBtn();
                    tipSoundPlayer.play(R.raw.didnot_hear_you_clearly_try_again);
                    // curContextQuestion is unchanged, so after the retry delay the same question
                    // is asked again.
                    this.sendEmptyMessageDelayed(40002, 5000);
                    break;

                //获取语音识别结果
                case 5001: {
                    mAsrToSubHandler = false;

                    //禁用录音按钮
                    disableRecordBtn();

                    if (isPeeping == true) {
                        isPeeping = false;
                        hideContextAnswerPeepAnimation(tvPeepAnswer);
                    }
                    tvPeepAnswer.setClickable(false);
                    tvPeepAnswer.setVisibility(View.INVISIBLE);
                    isPeeping = false;
                    // When isConvert is set, the recognition bundle is passed on unchanged as 5011
                    // and is not shown or scored here.
                    if (isConvert) {
                        Message message = this.obtainMessage(5011);
                        message.setData(msg.getData());
                        this.sendMessage(message);

                        break;
                    }

                    String voiceResult;
                    aBundle = msg.getData();
                    voiceResult = aBundle.getString("asrResult");
                    voiceResult = asrResultCorrect(voiceResult);
                    setUserSpeaking(caaDialogueList, caaDialogAdapter, lastUserItem, voiceResult);


                    //上传回答给NLP评判
                    nlpUploadAnswer(voiceResult, this, 40005, 40006);
                    break;
                }

                case 20012:
                    Bundle bd = msg.getData();
                    String userChat = bd.getString("result");
                    setUserSpeaking(caaDialogueList, caaDialogAdapter, lastUserItem, userChat);
                    break;

                //NLP回答结果
                case 40005: {
                    String nlpResponse;

                    nlpResponse = msg.getData().getString("HttpResponse");
                    Log.e("ElecInnerPageActivity", "NLP_RESPONSE:" + nlpResponse);

                    nlpAnswer = EV_BookTools.extractAskAnswerResponse(nlpResponse);

                    //当分辨不清是否回答正确时
                    if (nlpAnswer == null) {
                        nlpGetStandAnswer = false;
                        this.sendEmptyMessage(40006);
                        break;
                    }

                    //得到正确答案时
                    if (nlpGetStandAnswer) {
                        nlpGetStandAnswer = false;
                        tipSoundPlayer.play(R.raw.the_right_answer_is);
                        this.sendEmptyMessageDelayed(40010, 2000);
                        break;
                    }

                    starLevel = scoreToStar(nlpAnswer.score, 0);

                    tipSoundPlayer.play(R.raw.inner_show_award_star);

                    this.sendEmptyMessageDelayed(40008, 1000);

                    break;
                }

                //未找到正确答案
                case 40006: {
                    // A reset here keeps misses from the skipped question out of the next
                    // question's count.
                    errorMark.resetCount();
                    curContextQuestion++;
                    nlpGetStandAnswer = false;
                    this.sendEmptyMessage(40002);
                    break;
                }

                //显示星星奖励
                case 40008:

                    mRLFrameStarAward.setClickable(true);
                    mRLFrameStarAward.setVisibility(View.VISIBLE);
                    showStarAward(starLevel, 2);

                    if (isShowingStarAwardGuide) {
                        mRLUserGuideFrame.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mRLUserGuideFrame.setClickable(false);
                                InnerPageSubContextAnswerHandler.this.sendEmptyMessage(40016);
                            }
                        });
                    }



                    // Each clickable layer turns itself off before sending 40016, so that layer
                    // cannot send it twice.
                    mRLFrameStarAward.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mRLFrameStarAward.setClickable(false);
                            InnerPageSubContextAnswerHandler.this.sendEmptyMessage(40016);
                        }
                    });


                    break;

                //显示答案文字
                case 40010:
                    // This uses nlpAnswer from the latest 40005. The audio is started with this
                    // handler and 40011, and 40011 is the step that advances to the next question.
                    startSoundPlayer(nlpAnswer.getAnswer_audio(),
                            mCurPlayerSpeed, this, 40011);

                    RobotSay(caaDialogueList, caaDialogAdapter, mListDialog, nlpAnswer.getAnswer(), 0);
                    break;

                //读完文字后的等待进入下个问题
                case 40011:
                    curContextQuestion++;
                    this.sendEmptyMessage(40002);
                    break;

                //用户输入引导
                case 40014:
                case 40015:
                    // The guide has two screens, steps 0 and 1. The third message ends the guide
                    // and starts questioning.
                    if (curUserGuideStep < 0) {
                        curUserGuideStep = 0;
                    }

                    if (curUserGuideStep < 2) {
                        tipLongSoundPlayer.stopVoice();
                        showAnswerGuide(curUserGuideStep);
                        curUserGuideStep++;
                    } else {
                        tipLongSoundPlayer.stopVoice();
                        userAnswerGuideFinished();
                        hideAnswerGuide();
                        startAskAnswer();
                        this.sendEmptyMessageDelayed(40002, 2000);
                    }

                    break;

                //退出用户指导
                case 61001:
                    // Leaving the guide this way does not call userAnswerGuideFinished, unlike the
                    // normal end in 40014/40015.
                    tipLongSoundPlayer.stopVoice();
                    hideAnswerGuide();
                    startAskAnswer();
                    this.sendEmptyMessageDelayed(40002, 2000);
                    break;

                case 40016:
                    //停止星星奖励动画
                    stopStarAward();
                    showStarPickup(starLevel, 2);
                    // Levels 3 and 2 count as a pass, clear the miss count and move to the next
                    // question. Any other level counts as a miss.
                    if (starLevel == 3) {
                        errorMark.resetCount();
                        curContextQuestion++;
                    } else if (starLevel == 2) {
                        errorMark.resetCount();
                        curContextQuestion++;
                    } else {
                        // errCount starts at -1 and only becomes 0 after a reset. So on the first
                        // question it takes three misses (-1, 0, 1, 2) before the answer is given;
                        // after a reset it takes two.
                        errorMark.errCount++;
                        if (errorMark.errCount > 1) {
                            tipSoundPlayer.play(R.raw.the_right_answer_is);
                            curContextQuestion++;
                        }
                    }

                    // 40017 must run after this case, because it reads starLevel and the errCount
                    // left here.
                    this.sendEmptyMessageDelayed(40017, 1500);
                    break;

                case 40017:
                    stopStarPickup();
                    mRLFrameStarAward.setVisibility(View.INVISIBLE);
                    if (starLevel == 3) {
                        this.sendEmptyMessageDelayed(40002, 500);
                    } else if (starLevel == 2) {
                        this.sendEmptyMessageDelayed(40002, 500);
                    } else {
                        // errCount is only left above 1 by 40016 so that this branch can see it.
                        // Reset it here, not earlier, or the answer will never be played. Example:
                        // after a reset, two low-star answers take errCount from 0 to 2 and lead
                        // to 40010.
                        if (errorMark.errCount > 1) {
                            errorMark.resetCount();
                            this.sendEmptyMessageDelayed(40010, 500);
                        } else {
                            this.sendEmptyMessageDelayed(40002, 500);
                        }
                    }
                    break;

                //继续播放下一段答案音频
                case 40044:
                    // This is a no-op when there is no multi-part answer audio.
                    if (mAnswerAudioList == null)
                        break;

                    int playCnt = mAnswerAudioList.length;
                    // The index is advanced before the bound check. Example: with 3 clips, playing
                    // moves through 1 and 2, and reaching 3 equals the length, so it stops and
                    // restores the play icon.
                    mCurrentAnswerAudioIndex++;
                    stopSoundPlayer();

                    if (playCnt > mCurrentAnswerAudioIndex) {
                        startSoundPlayer(mAnswerAudioList[mCurrentAnswerAudioIndex],
                                mCurPlayerSpeed, innerSubCtxAskAnswerHandler, 40044);
                    } else {
                        tvPeepAnswerPlay.setImageResource(R.drawable.answer_play);
                    }
                    break;

                //头像Gif更改结束,变为图片
                case 40045:
                    mIVDialogHead.setVisibility(View.VISIBLE);
                    mGifIVDialogHead.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    private InnerPageSubContextAnswerHandler innerSubCtxAskAnswerHandler;
}
