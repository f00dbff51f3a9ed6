package com.ralsadex.chatrobot;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ralsadex.chatrobot.CommUtil.RecognizeController;
import com.ralsadex.chatrobot.CommUtil.SoundPlayer;
import com.ralsadex.chatrobot.CommUtil.TalsatecEngine.TalsatecEngine;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.EV_Book.EV_Page;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;
import pl.droidsonroids.gif.GifImageView;

public class ElecInnerPageActivity extends BaseActivity implements View.OnClickListener {
    public Typeface FONT_NotoSansTC_Bold;

    public LocalTipPlayer tipLongSoundPlayer;
    float mCurPlayerSpeed;
    private MainApp mApp;
    public SoundPlayer soundPlayer;
    private RecognizeController recognizeController;

    public TalsatecEngine mTalsatecEngine;
    private TextView mTVFollowReadOrgContent;
    private TextView mTVFollowReadUserContent;
    private TextView mTVContextString;

    private ImageView mIVHeadFollowRead;
    private RelativeLayout mRLUserGuideFrame;
    private RelativeLayout mRLFrameStarAward;

    private Context mCtx;
    private InnerPageSubFollowReadHandler innerSubFollowReadHandler;
    private boolean isSubHandleWork = false;
    private int curIPSStatus;
    public ElecInnerPageMainHandler elecInnerPageMainHandler;
    private int curPageNum = 0;
    private Boolean isUserFollowGuideDone = false;
    private EV_Page curPage;
    private boolean isShowingStarAwardGuide;
    boolean isSSound_Playing;

    private GifImageView btnStartRecord;

    private GifImageView mGifIVHeadFollowRead;

    private final class InnerPageSubContextReadHandler extends Handler {
        private final static int SUB_MSG_CTX_READ = 30001;
        private final static int SUB_MSB_CTX_PLAY_FINISHED = 30002;
        private final static int SUB_MSG_CTX_READING = 30003;
        private static final int SUB_MSG_CTX_PLAY_NEXT_TEXT = 30004;
        private static final int SUB_MSG_CTX_USER_GUIDE_START = 30010;
        private static final int SUB_MSG_CTX_USER_GUIDE_NEXT = 30011;
        private static final int SUB_MSG_CTX_GIF_HEAD_HIDE = 30012;
        private static final int SUB_MSG_CTX_CN_AUDIO_FINISHED = 30013;

        boolean isKeyWordShowing = false;
        boolean isCNAudioReading = false;
        private int curReadGuideStep = -1;
        private int curReadingIndex = 0;
        private int curCNReadingIndex = 0;
        private int curLine = 0;
        private String curReadingString;
        private String curCnReadingString;
        private int readTimes = 0;

        InnerPageSubContextReadHandler() {
        }

        /**
         * Same stop sequence as the follow-read handler: audio, then recognition, then the mask,
         * then pending messages.
         */
        public void stopHandler() {
            Log.d("ElecInnerPageActivity", "InnerPageSubContextReadHandler --stopHandler");
            stopSoundPlayer();
            recognizeController.stopRecognize();
            recognizeController.setCmdRunMask(1);
            removeCallbacksAndMessages(null);
        }
    }

    /**
     * Drives the follow-read loop on the main thread: play a sentence, record the user, score it,
     * show stars, then play back. Each step is one message.
     */
    private final class InnerPageSubFollowReadHandler extends Handler {
        private final static int SUB_MSG_FOLLOW_READ = 20015;
        private static final int SUB_MSG_FOLLOW_READ_WAIT_USER = 20016;
        private static final int SUB_MSB_FOLLOW_READ_LISTEN = 20017;
        private static final int SUB_MSG_FOLLOW_READ_TEST_RESULT = 20018;
        private static final int SUB_MSG_FOLLOW_READ_STAR_AWARD_SHOW = 20019;
        private static final int SUB_MSG_FOLLOW_READ_STAR_AWARD_HIDE = 20020;
        private static final int SUB_MSG_FOLLOW_READ_DOING = 20021;
        private static final int SUB_MSG_FOLLOW_READ_NEXT = 20022;
        private static final int SUB_MSG_FOLLOW_READ_PLAYBACK = 20023;
        private static final int SUB_MSG_SHOW_FOLLOW_READ_PLAYBACK = 20024;
        private static final int SUB_MSG_HIDE_FOLLOW_READ_PLAYBACK = 20025;
        private static final int SUB_MSG_FOLLOW_READ_PLAYBACK_FINISHED = 20026;
        private static final int SUB_MSG_FOLLOW_READ_GIF_HEAD_HIDE = 20027;
        private static final int SUB_MSG_FOLLOW_READ_STAR_PICKUP_SHOW = 20028;
        private static final int SUB_MSG_FOLLOW_READ_STAR_PICKUP_HIDE = 20029;
        private static final int SUB_MSG_USER_FOLLOW_GUIDE_START = 20034;
        private static final int SUB_MSG_USER_FOLLOW_GUIDE_NEXT = 20035;
        boolean isKeyWordShowing = false;
        /**
         * Lets the anonymous listeners refer to this handler without reaching the outer activity's
         * fields.
         */
        private Handler handlerInstant = this;
        private String curFollowText;
        private int starLevel = 0;
        private int curFollowGuideStep = -1;
        private int curReadingIndex = 0;


        InnerPageSubFollowReadHandler() {
        }

        /**
         * Only drops pending messages; audio and recognition keep running.
         */
        public void clearData() {
            removeCallbacksAndMessages(null);
        }

        /**
         * Full stop: audio, recognition and every pending message. Command run mask 1 is set after
         * recognition stops.
         */
        public void stopHandler() {
            stopSoundPlayer();
            recognizeController.stopRecognize();
            recognizeController.setCmdRunMask(1);
            removeCallbacksAndMessages(null);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages are dropped, not deferred, unless the sub handler is switched on and
            // curIPSStatus is 16. A message posted while either check fails is lost and must be
            // sent again.
            if (!isSubHandleWork)
                return;
            if(curIPSStatus != 16)
                return;
            switch (msg.what) {
                case 20011:
                    sendEmptyMessageDelayed(20014, 500);
                    break;
                case SUB_MSG_FOLLOW_READ:
                    // 重设/同步页面跟读进度数据

                    curPage = (EV_Page) mApp.curElecBook.getPageList().get(curPageNum);
                    mTVFollowReadUserContent.setText("");

                    soundPlayer.stop();
                    // The round restarts from the first sentence; SUB_MSG_FOLLOW_READ_NEXT moves
                    // it forward one at a time.
                    curReadingIndex = 0;
                    sendEmptyMessageDelayed(SUB_MSG_FOLLOW_READ_DOING, 400);

                    // Returning false leaves the touch unconsumed. The animated head is swapped
                    // back after 2 s by SUB_MSG_FOLLOW_READ_GIF_HEAD_HIDE.
                    mIVHeadFollowRead.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            mIVHeadFollowRead.setVisibility(View.INVISIBLE);
                            mGifIVHeadFollowRead.setVisibility(View.VISIBLE);
                            showGif(mGifIVHeadFollowRead, R.drawable.gif_head_follow_read, 0);
                            sendEmptyMessageDelayed(SUB_MSG_FOLLOW_READ_GIF_HEAD_HIDE,2000);
                            return false;
                        }
                    });

                    setBtnReadPressed(false);
                    setBtnChatPressed(false);
                    setBtnFollowPressed(true);

                    break;
                // Per-sentence arrays take priority. If both arrays exist but curReadingIndex has
                // run past either length, the main handler gets 31900 after 1 s and the
                // single-text fallback below is not tried.
                case SUB_MSG_FOLLOW_READ_DOING: {
                    // play the current sentence, then wait for the user to record
                    if(curPage.getPageTextArray() != null &&
                            curPage.getPageTextAudioArray() != null){
                        String [] arrTextAudio = curPage.getPageTextAudioArray();
                        String [] arrText = curPage.getPageTextArray();
                        if(arrTextAudio.length > curReadingIndex && arrText.length > curReadingIndex){
                            // The player is given this handler and SUB_MSG_FOLLOW_READ_WAIT_USER,
                            // so the record button is enabled from that message and not here.
                            soundPlayer.cacheAndPlay(arrTextAudio[curReadingIndex], mCurPlayerSpeed, this, SUB_MSG_FOLLOW_READ_WAIT_USER);
                            curFollowText = Util.englistClean(arrText[curReadingIndex]);
                            mTVFollowReadOrgContent.setText(curFollowText);
                            mTVFollowReadUserContent.setText("");
                        } else {
                            elecInnerPageMainHandler.sendEmptyMessageDelayed(31900, 1000);
                        }
                        break;
                    }
                    // Fallback for pages with one text and one audio. It writes to
                    // mTVContextString, not mTVFollowReadOrgContent.
                    if(curPage.getPageTextAudio() != null &&
                            curPage.getPageText() != null){
                        String textAudio = curPage.getPageTextAudio();
                        soundPlayer.cacheAndPlay(textAudio, mCurPlayerSpeed, this, SUB_MSG_FOLLOW_READ_WAIT_USER);
                        curFollowText = Util.englistClean(curPage.getPageText());
                        mTVContextString.setText(curFollowText);
                        mTVFollowReadUserContent.setText("");
                        break;
                    }
                    elecInnerPageMainHandler.sendEmptyMessageDelayed(31900, 1000);
                    break;
                }
                // No bound check here. Running off the end is caught by the length check in DOING.
                case SUB_MSG_FOLLOW_READ_NEXT:
                    curReadingIndex++;
                    sendEmptyMessage(SUB_MSG_FOLLOW_READ_DOING);
                    break;
                // Ends the guide at once and restarts follow read with no delay, unlike the 2 s
                // wait used at the end of the guide.
                case 61001:
                    tipLongSoundPlayer.stopVoice();
                    hideFollowGuide ();
                    sendEmptyMessage(SUB_MSG_FOLLOW_READ);
                    break;
                case SUB_MSG_FOLLOW_READ_WAIT_USER:
                    enableRecordBtn();
                    // Two-state button. The first tap starts recording and swaps in a listener
                    // whose tap stops it. Each WAIT_USER reinstalls the start listener, so every
                    // sentence begins in the start state.
                    btnStartRecord.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showFollowReadRecordWave();
                            // Prompt audio is stopped before recording starts, so it is not
                            // captured together with the user's voice.
                            stopSoundPlayer();
                            btnStartRecord.setClickable(true);
                            // start button clicked

                            mTalsatecEngine.recordStart(curFollowText, innerSubFollowReadHandler, SUB_MSG_FOLLOW_READ_TEST_RESULT);

                            btnStartRecord.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    stopRecordWave();
                                    btnStartRecord.setClickable(false);
                                    mTalsatecEngine.recordStop();
                                }
                            });
                        }
                    });
                    break;
                case SUB_MSG_FOLLOW_READ_TEST_RESULT:
                    int score = msg.arg1;
                    disableRecordBtn();

                    mTVFollowReadUserContent.setText(getFOLLOWReadResult(mTalsatecEngine, score));

                    // The star level is kept in a field because SHOW and PICKUP_SHOW read it later
                    // from separate messages.
                    starLevel = scoreToStar(score, 2);
                    sendEmptyMessageDelayed(SUB_MSG_FOLLOW_READ_STAR_AWARD_SHOW, 500);
                    break;
                case SUB_MSG_FOLLOW_READ_STAR_AWARD_SHOW:
                    mRLFrameStarAward.setClickable(true);
                    mRLFrameStarAward.setVisibility(View.VISIBLE);
                    showStarAward(starLevel, 1);
                    // With the guide showing, a tap on either the guide frame or the award frame
                    // moves on to the pickup. Each listener turns off clicks only on its own view.
                    if(isShowingStarAwardGuide) {
                        mRLUserGuideFrame.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mRLUserGuideFrame.setClickable(false);
                                sendEmptyMessage(SUB_MSG_FOLLOW_READ_STAR_PICKUP_SHOW);
                            }
                        });
                    }
                    mRLFrameStarAward.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mRLFrameStarAward.setClickable(false);
                            sendEmptyMessage(SUB_MSG_FOLLOW_READ_STAR_PICKUP_SHOW);
                        }
                    });
                    break;
                // Reached from 20011 after 500 ms. It hides the award and then goes to follow read
                // or to the first-time guide, depending on isUserFollowGuideDone.
                case 20014:
                    mRLFrameStarAward.setVisibility(View.INVISIBLE);

                    isKeyWordShowing = false;
                    if(isUserFollowGuideDone)
                        sendEmptyMessageDelayed(SUB_MSG_FOLLOW_READ, 500);
                    else
                        sendEmptyMessageDelayed(SUB_MSG_USER_FOLLOW_GUIDE_START, 500);

                    break;
                // Pickup animation, then the playback view 500 ms later.
                case SUB_MSG_FOLLOW_READ_STAR_PICKUP_SHOW:
                    stopStarAward();
                    showStarPickup(starLevel, 2);

                    sendEmptyMessageDelayed(SUB_MSG_SHOW_FOLLOW_READ_PLAYBACK, 500);
                    break;
                case SUB_MSG_SHOW_FOLLOW_READ_PLAYBACK:
                    stopStarPickup();
                    mRLFrameStarAward.setVisibility(View.INVISIBLE);

                    showFollowVoice();
                    break;
                // Playback done: the re-read button is enabled again, the playback icon is reset,
                // and isSSound_Playing is cleared.
                case SUB_MSG_FOLLOW_READ_PLAYBACK_FINISHED:
                    Button btnReFollowRead2 = (Button)findViewById(R.id.btn_re_follow_read);
                    btnReFollowRead2.setEnabled(true);
                    btnReFollowRead2.setBackgroundResource(R.drawable.btn_mic_normal);
                    isSSound_Playing = false;
                    GifImageView btnReFollowRead3 = (GifImageView)findViewById(R.id.btn_re_follow_playback);
                    btnReFollowRead3.setImageResource(R.drawable.btn_follow_playback);
                    break;
                case SUB_MSG_FOLLOW_READ_GIF_HEAD_HIDE:
                    mIVHeadFollowRead.setVisibility(View.VISIBLE);
                    mGifIVHeadFollowRead.setVisibility(View.INVISIBLE);
                    break;
                // Guide state machine. The first message shows step 0 and moves the step to 1. The
                // next one, sent by a tap on the frame, marks the guide finished and starts follow
                // read after 2 s. If the guide was already done, it goes straight to follow read.
                case SUB_MSG_USER_FOLLOW_GUIDE_START:
                case SUB_MSG_USER_FOLLOW_GUIDE_NEXT:
                    if(isUserFollowGuideDone) {
                        tipLongSoundPlayer.stopVoice();
                        hideFollowGuide ();
                        sendEmptyMessageDelayed(SUB_MSG_FOLLOW_READ, 2000);
                    } else if (curFollowGuideStep < 0) {
                        curFollowGuideStep = 0;
                        tipLongSoundPlayer.stopVoice();
                        showFollowGuide(curFollowGuideStep);
                        curFollowGuideStep++;
                    } else if (curFollowGuideStep < 1) {
                        tipLongSoundPlayer.stopVoice();
                        showFollowGuide(curFollowGuideStep);
                        curFollowGuideStep++;
                    } else {
                        tipLongSoundPlayer.stopVoice();
                        userFollowGuideFinished();
                        hideFollowGuide();
                        sendEmptyMessageDelayed(SUB_MSG_FOLLOW_READ, 2000);
                    }
                    break;
                default:
                    break;
            }
        }
        /**
         * Only step 0 has a layout; any other step value changes nothing.
         */
        private void showFollowGuide(int curFollowGuideStep) {
            if(curFollowGuideStep == 0) {
                RelativeLayout frame_user_guide = (RelativeLayout)findViewById(R.id.frame_user_guide);
                frame_user_guide.setVisibility(View.VISIBLE);
                findViewById(R.id.peep_mark).setVisibility(View.INVISIBLE);
                findViewById(R.id.guide_info_peep).setVisibility(View.INVISIBLE);

                findViewById(R.id.mic_mark).setVisibility(View.INVISIBLE);

                TextView guideInfo = (TextView)findViewById(R.id.guide_info_mic);
                guideInfo.setTypeface(FONT_NotoSansTC_Bold);
                guideInfo.setText("大声念出这句~");
                guideInfo.setVisibility(View.VISIBLE);

                tipLongSoundPlayer.playVoice(ElecInnerPageActivity.this, R.raw.tip_43_guide_follow_read_mic_use);
                findViewById(R.id.dialog_start_record).setVisibility(View.VISIBLE);
                findViewById(R.id.circle_mark).setVisibility(View.VISIBLE);

                // The centre uses btnStartRecord's window position plus half of
                // dialog_start_record's size. It is only centred when both views share a size.
                // Example: loc (100, 200) and an 80x60 view give (140, 230). Sizes read as 0
                // before layout.
                int [] loc = new int [2];
                GifImageView findViewById = (GifImageView) findViewById(R.id. dialog_start_record);
                btnStartRecord.getLocationInWindow(loc);
                int viewWidth = findViewById.getWidth();
                int viewHeight = findViewById.getHeight();
                loc[0] = loc[0] + viewWidth/2;
                loc[1] = loc[1] + viewHeight/2;
                Util.setViewPos((ImageView)findViewById(R.id.circle_mark),mCtx,loc[0],loc[1]);
                frame_user_guide.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendEmptyMessage(SUB_MSG_USER_FOLLOW_GUIDE_NEXT);
                    }
                });
            }
        }
        /**
         * Hides every guide view, including the peep views that step 0 never shows, so it can be
         * called whether or not the guide is visible.
         */
        private void hideFollowGuide() {
            findViewById(R.id.frame_user_guide).setVisibility(View.INVISIBLE);
            findViewById(R.id.peep_mark).setVisibility(View.INVISIBLE);
            findViewById(R.id.guide_info_peep).setVisibility(View.INVISIBLE);

            findViewById(R.id.mic_mark).setVisibility(View.INVISIBLE);
            findViewById(R.id.circle_mark).setVisibility(View.INVISIBLE);
            findViewById(R.id.guide_info_mic).setVisibility(View.INVISIBLE);
            findViewById(R.id.peep_answer).setVisibility(View.INVISIBLE);
            findViewById(R.id.dialog_start_record).setVisibility(View.INVISIBLE);
        }

    }
}
