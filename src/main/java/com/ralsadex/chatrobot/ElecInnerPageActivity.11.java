package com.ralsadex.chatrobot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ralsadex.chatrobot.CommUtil.LocalResSoundPlayer;
import com.ralsadex.chatrobot.CommUtil.SoundPlayer;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.EV_Book.EV_Page;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;
import pl.droidsonroids.gif.GifImageView;

public class ElecInnerPageActivity extends BaseActivity implements View.OnClickListener {
    public Typeface FONT_NotoSansTC_Bold;

    public LocalResSoundPlayer tipSoundPlayer;
    public LocalTipPlayer tipLongSoundPlayer;
    public SoundPlayer soundPlayer;
    private ImageButton btnRead, btnFollowRead, btnChat;
    public Activity mActivity;
    private Context mCtx;
    private MainApp mApp;


    private InnerPageSubContextReadHandler innerSubCtxReadHandler;
    private boolean isSubHandleWork = false;

    // 内页语音状态监控
    private int curIPSStatus;


    private EV_Page curPage;
    private GifImageView mGifIVHeadRead;
    private ImageView mIVHeadRead;
    private RelativeLayout tvPeepAnswer;

    private RelativeLayout mRLFrameStarAward;

    private TextView mTVContextString;
    private LinearLayout mTVContextLayout;
    private ImageView mTranslationCN;

    private RelativeLayout mRLUserGuideFrame;
    private ImageView mIVUserGuideCircleMark;
    private TextView mTVUserGuideTipInfo;
    private ImageView mIVUserGuideFingureMark;
    private TextView mTVUserGuideFingureTipInfo;



    private Boolean isUserReadGuideDone = false;

    private int curPageNum = 0;

    private boolean mIsInnerChatMode = false;

    float mCurPlayerSpeed;

    public ElecInnerPageMainHandler elecInnerPageMainHandler;

    /**
     * This drives reading of one inner page. It runs the user guide, plays sentences one at a time
     * with a growing subtitle, plays Chinese translations on request and reports completion to the
     * main handler. Every step is a message posted to this handler.
     */
    private final class InnerPageSubContextReadHandler extends Handler {
        boolean isKeyWordShowing = false;
        boolean isCNAudioReading = false;
        private String curReadingString;
        private String curCnReadingString;
        /**
         * This is -1 until the guide starts and 4 once every step has been shown.
         */
        private int curReadGuideStep = -1;
        private int curReadingIndex = 0;
        private int curCNReadingIndex = 0;
        private int curLine = 0;
        /**
         * This is 0 during the first pass over the page's sentences and 1 during the second.
         */
        private int readTimes = 0;


        /**
         * This shows one guide step. Step 3 shows only the finger hint and its text. Steps 0, 1
         * and any other value circle a button and show a tip next to it. Each step also plays its
         * voice tip.
         */
        private void showCtxReadUserGuide(int guideStep) {
            int[] pos = new int[2];
            if (guideStep == 3) {
                mRLUserGuideFrame.setVisibility(View.VISIBLE);
                mIVUserGuideCircleMark.setVisibility(View.INVISIBLE);
                mTVUserGuideTipInfo.setVisibility(View.INVISIBLE);

                mIVUserGuideFingureMark.setVisibility(View.VISIBLE);
                mTVUserGuideFingureTipInfo.setVisibility(View.VISIBLE);
                mTVUserGuideFingureTipInfo.setTypeface(FONT_NotoSansTC_Bold);
                mTVUserGuideFingureTipInfo.setText("左右滑动可以进行翻页");
                tipSoundPlayer.play(R.raw.tip_24_guide_finger);
            } else {
                String mTip;
                View target;

                if (guideStep == 0) {
                    mRLUserGuideFrame.setVisibility(View.VISIBLE);
                    mIVUserGuideCircleMark.setVisibility(View.VISIBLE);
                    mTVUserGuideTipInfo.setVisibility(View.VISIBLE);

                    mIVUserGuideFingureMark.setVisibility(View.INVISIBLE);
                    mTVUserGuideFingureTipInfo.setVisibility(View.INVISIBLE);
                    mTip = "点击这里可以再听一遍哦~";

                    target = btnRead;
                    tipLongSoundPlayer.playVoice(ElecInnerPageActivity.this, R.raw.tip_21_guide_re_read);
                } else if (guideStep == 1) {
                    mRLUserGuideFrame.setVisibility(View.VISIBLE);
                    mIVUserGuideCircleMark.setVisibility(View.VISIBLE);
                    mTVUserGuideTipInfo.setVisibility(View.VISIBLE);

                    mIVUserGuideFingureMark.setVisibility(View.INVISIBLE);
                    mTVUserGuideFingureTipInfo.setVisibility(View.INVISIBLE);
                    mTip = "点击这里可以进入跟读模式~";

                    target =  btnFollowRead;
                    tipLongSoundPlayer.playVoice(ElecInnerPageActivity.this, R.raw.tip_22_guide_follow_read);
                } else {
                    mRLUserGuideFrame.setVisibility(View.VISIBLE);
                    mIVUserGuideCircleMark.setVisibility(View.VISIBLE);
                    mTVUserGuideTipInfo.setVisibility(View.VISIBLE);

                    mIVUserGuideFingureMark.setVisibility(View.INVISIBLE);
                    mTVUserGuideFingureTipInfo.setVisibility(View.INVISIBLE);
                    mTip = "点击这里可以进入提问模式~";

                    target = btnChat;
                    tipLongSoundPlayer.playVoice(ElecInnerPageActivity.this, R.raw.tip_23_guide_askme);
                }
                target.getLocationInWindow(pos);
                // This is the centre of the target button in window coordinates, used to place the
                // circle mark on it.
                int viewCenter[] = new int[] {
                        pos[0] + target.getWidth() / 2,
                        pos[1] + target.getHeight() / 2,
                };
                Util.setViewPos(mIVUserGuideCircleMark, mCtx, viewCenter[0], viewCenter[1]);

                mTVUserGuideTipInfo.setTypeface(FONT_NotoSansTC_Bold);
                mTVUserGuideTipInfo.setText(mTip);
                Util.setViewPos(mTVUserGuideTipInfo,
                        mCtx,
                        (viewCenter[0] - mTVUserGuideTipInfo.getWidth()) + Util.dp2px(mCtx, 30f),
                        viewCenter[1]);
            }

            mRLUserGuideFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap on the guide overlay advances it by one step through 30011.
                    InnerPageSubContextReadHandler.this.sendEmptyMessage(30011);
                }
            });
        }

        /**
         * This hides the whole guide overlay and all of its marks and tips.
         */
        private void hideCtxReadUserGuide() {
            mRLUserGuideFrame.setVisibility(View.INVISIBLE);
            findViewById(R.id.circle_mark).setVisibility(View.INVISIBLE);

            mIVUserGuideCircleMark.setVisibility(View.INVISIBLE);
            mTVUserGuideTipInfo.setVisibility(View.INVISIBLE);
            mIVUserGuideFingureMark.setVisibility(View.INVISIBLE);
            mTVUserGuideFingureTipInfo.setVisibility(View.INVISIBLE);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isSubHandleWork) return;
            // Every message, including delayed ones already queued, is dropped unless the sub
            // handler is enabled and the status is 11. Clearing either flag therefore stops the
            // whole read and guide chain.
            if (curIPSStatus != 11) return;

            switch (msg.what) {
                case 20011:
                    sendEmptyMessageDelayed(30000, 500L);
                    break;

                // This stops the guide and starts reading, but unlike the last guide step it does
                // not mark the guide as finished.
                case 61001:
                    tipLongSoundPlayer.stopVoice();
                    hideCtxReadUserGuide();
                    sendEmptyMessageDelayed(30001, 500L);
                    break;

                case 30000: {
                    // This resets the subtitle state so that reading restarts from the first
                    // sentence of the page.
                    stopStarAward();
                    mRLFrameStarAward.setVisibility(View.INVISIBLE);

                    // hide text Ctx and reset parameters
                    curReadingString = "";
                    curCnReadingString = "";
                    isCNAudioReading = false;
                    curLine = 0;
                    isKeyWordShowing = false;
                    curReadingIndex = 0;
                    curCNReadingIndex = 0;
                    mTVContextString.scrollTo(0, 0);
                    mTVContextString.setText("");

                    // On the first run the guide is shown before any reading. Otherwise the page
                    // is read right away.
                    if (isUserReadGuideDone) {
                        sendEmptyMessageDelayed(30001, 0L);
                    }
                    else {
                        sendEmptyMessageDelayed(30010, 400L);
                    }
                    break;
                }

                case 30001: {
                    setBtnReadPressed(true);
                    setBtnChatPressed(false);
                    setBtnFollowPressed(false);

                    // Out-of-range page numbers are clamped to the last page of the current book.
                    if (curPageNum >= mApp.curElecBook.getPageList().size()) {
                        curPageNum = mApp.curElecBook.getPageList().size() - 1;
                    }
                    curPage = mApp.curElecBook.getPageList().get(curPageNum);

                    if (mApp.curElecBook.getPageList() != null) {
                        if (mApp.curElecBook.getPageList().get(curPageNum) != null) {
                            if (mApp.curElecBook.getPageList().get(curPageNum).getPagePic() != null) {
                                mIsInnerChatMode = false;
                                // The size and margins here are raw pixels. The -800 left margin
                                // puts 800 of the panel's 1086 px to the left of its parent.
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(1086, 808);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                layoutParams.setMargins(-800, 0, 0, Util.dp2px(ElecInnerPageActivity.this.mCtx, 10));
                                tvPeepAnswer.setLayoutParams(layoutParams);
                                tvPeepAnswer.setBackground(getResources().getDrawable(R.drawable.elec_peep_answer));
                            }
                        }
                    }

                    // 首次加载 ，读主文本
                    sendEmptyMessage(30004);

                    // 保存字段
                    saveLastReadStatus();

                    // onTouch runs for every touch event, so one tap can queue several 30012
                    // messages. Each of them only restores the static icon. Returning false leaves
                    // the touch unconsumed.
                    mIVHeadRead.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            mIVHeadRead.setVisibility(View.INVISIBLE);
                            mGifIVHeadRead.setVisibility(View.VISIBLE);
                            showGif(mGifIVHeadRead, R.drawable.gif_head_read, 0);

                            InnerPageSubContextReadHandler.this.sendEmptyMessageDelayed(30012, 2000L);// 让GIF播放两秒种
                            return false;
                        }
                    });

                    break;
                }

                //阅读完毕
                case 30002: {
                    mIVHeadRead.setVisibility(View.INVISIBLE);

                    mTVContextLayout.setVisibility(View.INVISIBLE);
                    showIntoAskAnswerTip();

                    curReadingIndex = 0;
                    curCNReadingIndex = 0;
                    soundPlayer.stop();
                    // The finished page is handed back to the main handler after 2 s.
                    elecInnerPageMainHandler.sendEmptyMessageDelayed(30900, 2000L);
                    break;
                }

                case 30003: {
                    soundPlayer.stop();
                    // While the Chinese translation is playing, the English sequence is not
                    // advanced here. Message 30013 resumes it once the translation ends.
                    if (!isCNAudioReading){
                        sendEmptyMessageDelayed(30004, 1000L);
                    }
                    break;
                }

                // sub 更新字幕 logic
                case 30004: {
                    if (curPage.getPageTextArray() != null && curPage.getPageTextAudioArray() != null) {
                        mTVContextLayout.setVisibility(View.VISIBLE);
                        String[] audioNameArray = curPage.getPageTextAudioArray();
                        String[] textArray = curPage.getPageTextArray();

                        if (audioNameArray.length > curReadingIndex
                                && textArray.length > curReadingIndex) {

                            int curLine;
                            if (curReadingIndex > 0) {
                                curReadingString = curReadingString + "\n\n";
                                curLine = mTVContextString.getLineCount() + 1;
                            }
                            else  curLine = 0;

                            // The translation button works on the sentence being shown now. This
                            // has to be copied before curReadingIndex is advanced below.
                            curCNReadingIndex = curReadingIndex;
                            curReadingString = curReadingString + textArray[curReadingIndex];
                            mTVContextString.setText(curReadingString);

                            int offY = mTVContextString.getLineHeight();
                            // This scrolls by whole line heights so that the newest sentence sits
                            // at the top of the text view.
                            mTVContextString.scrollTo(0, (curLine * offY));

                            // The translation button appears only when Chinese text and audio
                            // arrays both exist and pass isCNTextNotNull.
                            if (curPage.getPageTextArrayCN() != null
                                    && curPage.getPageTextAudioArrayCN() != null
                                    && isCNTextNotNull(curPage.getPageTextArrayCN())) {
                                mTranslationCN.setVisibility(View.VISIBLE);
                                mTranslationCN.setBackgroundResource(R.drawable.translation_normal);
                            } else {
                                mTranslationCN.setVisibility(View.INVISIBLE);
                            }

                            // When the sentence finishes playing, 30003 is posted back to this
                            // handler. The index is only advanced after playback starts, so the
                            // next 30004 shows the next sentence.
                            soundPlayer.cacheAndPlay(
                                    audioNameArray[curReadingIndex],
                                    mCurPlayerSpeed,
                                    InnerPageSubContextReadHandler.this,
                                    30003);
                            curReadingIndex++;


                            mTranslationCN.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A second tap while the translation plays switches back to
                                    // English at once by showing the next sentence.
                                    if (isCNAudioReading) {
                                        isCNAudioReading = false;
                                        mTranslationCN.setBackgroundResource(R.drawable.translation_normal);
                                        sendEmptyMessage(30004);
                                    } else {
                                        if (curPage.getPageTextArrayCN() != null
                                                && curPage.getPageTextAudioArrayCN() != null) {
                                            mTranslationCN.setBackgroundResource(R.drawable.translation_pressed);
                                            String[] audioNameArrayCN = curPage.getPageTextAudioArrayCN();
                                            String[] textArrayCN = curPage.getPageTextArrayCN();
                                            if (textArrayCN.length > curCNReadingIndex && audioNameArrayCN.length > curCNReadingIndex) {
                                                if (curCNReadingIndex == 0 && readTimes == 1) {
                                                    curCnReadingString = "";
                                                }
                                                curCnReadingString = textArrayCN[curCNReadingIndex];
                                                mTVContextString.setText(curCnReadingString);
                                                mTVContextString.scrollTo(0, 0);
                                                isCNAudioReading = true;
                                                soundPlayer.cacheAndPlay(audioNameArrayCN[curCNReadingIndex],
                                                        mCurPlayerSpeed,
                                                        innerSubCtxReadHandler,
                                                        30013);
                                                curCNReadingIndex++;
                                            }
                                        } else {
                                            Util.showNoticeToast(mActivity, "此语段暂还没有中文翻译哦~");
                                        }
                                    }
                                }
                            });
                        }
                        else{
                            curReadingIndex = 0;
                            curReadingString = "";
                            // Each page is read twice. After the first pass, readTimes becomes 1
                            // and the sentences restart from index 0. After the second pass,
                            // readTimes goes back to 0 and the page finishes with 30002.
                            if (readTimes == 0) {
                                readTimes = 1;
                                if (!isCNAudioReading) {
                                    sendEmptyMessageDelayed(30004, 200);
                                }
                            }
                            else {
                                readTimes = 0;
                                if (!isCNAudioReading) {
                                    sendEmptyMessage(30002);
                                }
                            }
                        }
                    }
                    else {  // 若Text为null，则播放Audio模式
                        if (curPage.getPageTextAudio() != null && curPage.getPageText() != null) {
                            String audioName = curPage.getPageTextAudio();
                            // In audio-only mode, the single track plays once and 30002 is posted
                            // when it completes.
                            soundPlayer.cacheAndPlayLoop(audioName, mCurPlayerSpeed, this, 30002, 1);
                            mTVContextString.setText(curPage.getPageText());
                        } else {
                            if (!isCNAudioReading) {
                                sendEmptyMessage(30002);
                            }
                        }
                    }

                    break;
                }

                case 30010:
                case 30011: {
                    if (isUserReadGuideDone) {
                        tipLongSoundPlayer.stopVoice();
                        hideCtxReadUserGuide();
                        sendEmptyMessageDelayed(30001, 1000L);
                    } else {
                        // Guide steps are 0 for re-read, 1 for follow-read, 2 for ask mode and 3
                        // for the swipe hint. The field starts at -1, so the first message shows
                        // step 0.
                        if (curReadGuideStep < 0) curReadGuideStep = 0;

                        if (curReadGuideStep < 4) {
                            if (curReadGuideStep == 2) {
                                // The ask-mode step is skipped when the book's page_quiz is 0, so
                                // the swipe hint (step 3) is shown instead.
                                if (mApp.getCurElecBook().getPage_quiz() == 0) {
                                    curReadGuideStep++;
                                }
                            }

                            tipLongSoundPlayer.stopVoice();

                            showCtxReadUserGuide(curReadGuideStep);
                            curReadGuideStep++;
                        } else {
                            tipLongSoundPlayer.stopVoice();
                            userReadGuideFinished();
                            hideCtxReadUserGuide();
                            sendEmptyMessageDelayed(30001, 1000L);
                        }
                    }
                    break;
                }

                case 30012:
                    mIVHeadRead.setVisibility(View.VISIBLE);
                    mGifIVHeadRead.setVisibility(View.INVISIBLE);
                    break;

                case 30013: {
                    isCNAudioReading = false;
                    soundPlayer.stop();
                    mTranslationCN.setBackgroundResource(R.drawable.translation_normal);
                    // curReadingIndex already points past the sentence that was translated, so
                    // reading resumes with the following English sentence, not a repeat.
                    sendEmptyMessageDelayed(30004, 1000L);
                    break;
                }

            }
        }

    }
}
