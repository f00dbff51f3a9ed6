package com.ralsadex.chatrobot;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ralsadex.chatrobot.CommUtil.LocalResSoundPlayer;
import com.ralsadex.chatrobot.CommUtil.RecognizeController;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.EV_Book.EV_BookTools;
import com.ralsadex.chatrobot.EV_Book.EV_ChatNLPResponse;
import com.ralsadex.chatrobot.EV_Book.EV_Page;
import com.ralsadex.chatrobot.View.ElecPageDialogue;
import com.ralsadex.chatrobot.View.ElecPageDialogueAdapter;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import pl.droidsonroids.gif.GifImageView;

public class ElecInnerPageActivity extends BaseActivity implements View.OnClickListener{
    private TimerTask tipTimerTask = null;
    private boolean isSubHandleWork = false;
    private int curIPSStatus;
    private MainApp mApp;
    private Context mCtx;
    private EV_Page curPage;
    private int curPageNum = 0;
    private RelativeLayout mFrameDialog;
    private ImageView mIVDialogHead;
    private GifImageView mGifIVDialogHead;
    private RelativeLayout tvPeepAnswer;
    private GifImageView tvPeepAnswerPlay;
    private TextView tvPeepAnswerText;
    private RecyclerView mListDialog;
    private ImageView mIVLogoTotalChat;
    private RelativeLayout mRelativeLayoutFrameChatTipInfo;
    private TextView mTVChatTipInfoQuestion;
    private TextView mTVChatTipInfoContent;
    private RelativeLayout mRelativeLayoutFrameChatBox;
    private boolean mIsAskMode = true;
    private boolean mIsInnerChatMode = false;

    private Boolean isUserPageAskGuideDone = false;
    private Boolean isUserTotalAskGuideDone = false;

    public LocalResSoundPlayer tipSoundPlayer;
    public LocalTipPlayer tipLongSoundPlayer;
    float mCurPlayerSpeed;
    private String[] mQuestionAudioList;
    private int mCurrentQuestionAudioIndex;
    private RelativeLayout mRLFrameStarAward;
    private RecognizeController recognizeController;
    private InnerPageSubChatWithRobot innerSubChatWithRobotHandler;

    private class InnerPageSubChatWithRobot extends Handler{
        private static final String TAG = "ElecInnerPageActivity";

        private static final int MSG_LISTEN_START = 5001;
        private static final int MSG_LISTEN_FAILED = 5002;
        private static final int ASR_TASK_STATUS_PICKING_UP = 20011;
        private static final int ASR_TASK_STATUS_PICKED_UP = 20012;
        private static final int MSG_INNER_PAGE_CHAT_START = 60000;
        private static final int MSG_BOOK_CHAT_START = 60001;
        private static final int MSG_PLAY_ROBOT_TIPS = 60002;
        private static final int MSG_PLAY_RIGHT_WRONG_ANSWER = 60003;
        private static final int MSG_REUPLOAD_ANSWER = 60004;
        private static final int MSG_CHAT_END = 60005;
        private static final int MSG_FLIP_PEEP_QES = 60006;
        private static final int MSG_SHOW_ANSWER_RESULT = 60007;
        private static final int MSG_PLAY_NEXT_QESTION = 60009;
        private static final int MSG_HEAD_STOP_ANIMATION = 60010;
        private static final int MSG_DISMISS_STAR_AWARD = 60011;
        private static final int MSG_SKIP_ASK_GUIDE = 61001;

        private static final int INNER_PAGE_CHAT_DEMO_ASK_PAGE_STEP1 = 60901;
        private static final int INNER_PAGE_CHAT_DEMO_ASK_PAGE_STEP2 = 60902;
        private static final int INNER_PAGE_CHAT_DEMO_ASK_PAGE_STEP3 = 60903;
        private static final int INNER_PAGE_CHAT_DEMO_ASK_WHOLE_STEP1 = 60904;
        private static final int INNER_PAGE_CHAT_DEMO_ASK_WHOLE_STEP2 = 60905;
        private static final int INNER_PAGE_CHAT_DEMO_ASK_WHOLE_STEP3 = 60906;

        private static final int INNER_PAGE_STATUS_PAGE_CHAT_DEMO_TIPS1 = 15;

        private EV_ChatNLPResponse chatNlpRes;
        private List<ElecPageDialogue> chatDialogueList = new ArrayList<>();
        private ElecPageDialogueAdapter chatDialogAdapter = new ElecPageDialogueAdapter(chatDialogueList, mCtx);

        private int lastUserItem = 0;
        private boolean isPageChatPeeping = false;
        private boolean isBookChatPeeping = false;
        public int typeOfChat = -1;

        int curPageChatGuideStep = -1;
        int curTotalChatGuideStep = -1;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message is dropped, not deferred, unless the sub-handler is switched on and
            // the page is in status 15. A message posted while either check fails is lost, so a
            // delayed step in a chain ends the chain if the state changes before it fires.
            if(!isSubHandleWork) {
                return;
            }
            if(curIPSStatus!=INNER_PAGE_STATUS_PAGE_CHAT_DEMO_TIPS1)
            {
                return;
            }
            switch (msg.what){
                case MSG_INNER_PAGE_CHAT_START:
                    disableRecordBtn();
                    stopStarAward();
                    // Clamps a page number past the end to the last page, so the page chat opens
                    // on the final page instead of indexing past the list.
                    if(curPageNum >= mApp.curElecBook.getPageList().size()){
                        curPageNum = mApp.curElecBook.getPageList().size()-1;
                    }
                    curPage = mApp.curElecBook.getPageList().get(curPageNum);
                    mFrameDialog.setVisibility(View.VISIBLE);
                    LinearLayoutManager layoutManger = new LinearLayoutManager(ElecInnerPageActivity.this);
                    mListDialog.setLayoutManager(layoutManger);
                    // Each chat start clears the shared dialogue list and binds a new adapter to
                    // it. The list and adapter must stay paired, because RobotSay,
                    // UserSayWithOutHead and setUserSpeaking all take both.
                    chatDialogueList.clear();
                    chatDialogAdapter = new ElecPageDialogueAdapter(chatDialogueList, mCtx);
                    mListDialog.setAdapter(chatDialogAdapter);
                    RobotSay(chatDialogueList, chatDialogAdapter, mListDialog,"来吧，问问题考考我吧~~", 0);
                    recognizeController.setCmdRunMask(5);
                    // The page chat posts the first tip at once. The whole-book chat below posts
                    // it 100 ms later.
                    sendEmptyMessage(MSG_PLAY_ROBOT_TIPS);

                    // Tapping the head swaps the still image for the animated one.
                    // MSG_HEAD_STOP_ANIMATION swaps them back 2000 ms later.
                    mIVDialogHead.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e(TAG, "-------MSG_INNER_PAGE_CHAT_START----------------->>>>>");
                            mIVDialogHead.setVisibility(View.INVISIBLE);
                            mGifIVDialogHead.setVisibility(View.VISIBLE);
                            showGif(mGifIVDialogHead, R.drawable.gif_head_chat, 0);
                            sendEmptyMessageDelayed(MSG_HEAD_STOP_ANIMATION, 2000);
                        }
                    });

                    break;

                case MSG_BOOK_CHAT_START: {
                    disableRecordBtn();
                    setBtnReadPressed(false);
                    setBtnChatPressed(true);
                    setBtnFollowPressed(false);
                    mRelativeLayoutFrameChatTipInfo.setVisibility(View.VISIBLE);
                    stopStarAward();
                    // typeOfChat 2 marks the whole-book chat. MSG_PLAY_ROBOT_TIPS and
                    // MSG_LISTEN_START branch on it, and the guide steps set 1.
                    typeOfChat = 2;
                    curPage = mApp.curElecBook.getPageList().get(curPageNum);
                    if(mApp.curElecBook.getPageList()!=null && mApp.curElecBook.getPageList().get(0)!=null)
                    {
                        String bookPic = mApp.curElecBook.getPageList().get(0).getPagePic();
                    }
                    mFrameDialog.setVisibility(View.VISIBLE);
                    LinearLayoutManager layoutManger = new LinearLayoutManager(ElecInnerPageActivity.this);
                    mListDialog.setLayoutManager(layoutManger);
                    chatDialogueList.clear();
                    chatDialogAdapter = new ElecPageDialogueAdapter(chatDialogueList, mCtx);
                    mListDialog.setAdapter(chatDialogAdapter);
                    RobotSay(chatDialogueList, chatDialogAdapter, mListDialog,"来吧，问问题考考我吧~~", 0);
                    recognizeController.setCmdRunMask(5);
                    sendEmptyMessageDelayed(MSG_PLAY_ROBOT_TIPS, 100);

                    mIVDialogHead.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e(TAG, "-------MSG_INNER_PAGE_CHAT_START----------------->>>>>");
                            mIVDialogHead.setVisibility(View.INVISIBLE);
                            mGifIVDialogHead.setVisibility(View.VISIBLE);
                            showGif(mGifIVDialogHead, R.drawable.gif_head_chat, 0);
                            sendEmptyMessageDelayed(MSG_HEAD_STOP_ANIMATION, 2000);
                        }
                    });

                    break;
                }

                case MSG_FLIP_PEEP_QES:
                    tvPeepAnswer.setClickable(true);
                    tvPeepAnswer.setVisibility(View.VISIBLE);
                    // The listener consumes every touch by returning true, and acts only on
                    // ACTION_DOWN. A touch on the collapsed panel expands it. A touch on the
                    // expanded panel collapses it only if it lands in the right third of its
                    // width.
                    tvPeepAnswer.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(event.getAction() == MotionEvent.ACTION_DOWN){
                                if(!isPageChatPeeping){
                                    // Expanded size is 1086x808 px, shifted 800 px left of the
                                    // parent, sitting 10 dp above the bottom. The collapsed size
                                    // below is 1086x484 with a 15 dp gap.
                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1086,808);
                                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    params.setMargins(-1*800, 0, 0, Util.dp2px(mCtx, 10));  //修改左边
                                    tvPeepAnswer.setLayoutParams(params);
                                    tvPeepAnswer.setBackground(getResources().getDrawable(R.drawable.elec_peep_question_big));
                                    popupAskPagePeepAnimation();
                                    // The question or answer text is read aloud only when the
                                    // book's age level equals the first age level in the category
                                    // list. Otherwise the panel expands silently.
                                    if(mIsInnerChatMode) {
                                        if( mApp.getBookCategory()!=null &&
                                                mApp.getBookCategory().getListAgeLevel()!=null &&
                                                mApp.getBookCategory().getListAgeLevel().size()>0 &&
                                                mApp.curElecBook.getAge_level() == mApp.getBookCategory().getListAgeLevel().get(0).getAgeId()) {
                                            playQuestionText();
                                        }
                                    }else {
                                        if( mApp.getBookCategory()!=null &&
                                                mApp.getBookCategory().getListAgeLevel()!=null &&
                                                mApp.getBookCategory().getListAgeLevel().size()>0 &&
                                                mApp.curElecBook.getAge_level() == mApp.getBookCategory().getListAgeLevel().get(0).getAgeId()) {
                                            playAnswerText();
                                        }
                                    }
                                }else {
                                    if (event.getX() >= v.getWidth()*2/3){
                                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1086,484);
                                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                        params.setMargins(-1*800, 0, 0, Util.dp2px(mCtx, 15));  //修改左边
                                        tvPeepAnswer.setLayoutParams(params);
                                        tvPeepAnswer.setBackground(getResources().getDrawable(R.drawable.elec_peep_question));
                                        tvPeepAnswerPlay.setImageResource(R.drawable.answer_play);
                                        withdrawAskPagePeepAnimation();
                                        // Collapsing also stops any clip that the expanded panel
                                        // started.
                                        stopSoundPlayer();
                                    }
                                }
                            }
                            return true;
                        }
                    });
                    break;

                case MSG_PLAY_ROBOT_TIPS:
                    stopStarAward();
                    // Appends an empty user bubble as the slot for the next spoken reply, unless
                    // the last entry is already an empty one. This keeps repeated tips from
                    // stacking blank bubbles. lastUserItem is the slot that setUserSpeaking fills
                    // later.
                    if(chatDialogueList.isEmpty() ||
                            !(chatDialogueList.get(chatDialogueList.size()-1).getdialogContent().isEmpty())) {
                        lastUserItem = UserSayWithOutHead(chatDialogueList, chatDialogAdapter, mListDialog, "", 0);
                    }
                    if(typeOfChat==2) {
                        tvPeepAnswer.setVisibility(View.INVISIBLE);
                        // The whole-book chat shows no per-page peep panel. It moves on to the
                        // book-level tip panel instead.
                        sendEmptyMessage(MSG_CHAT_END);
                        tipTimerTask = null;
                    }
                    else {
                        tvPeepAnswer.setVisibility(View.VISIBLE);
                        String ansTxt = "";
                        // Tips are stored as one '#'-separated string, and at most the first two
                        // are shown. For example, "A#B#C" becomes "1. A\n2. B\n".
                        String[] itemTipList = curPage.getListPageContexts().get(0).getCtxContextQuestionTips().split("#");
                        if(itemTipList!=null && itemTipList.length>0){
                            for (int i = 0;i< itemTipList.length && i<2;i++){
                                ansTxt = ansTxt + (i+1) +". "+ itemTipList[i] + "\n";
                            }
                        }else {
                            ansTxt = "";
                        }
                        tvPeepAnswerText.setText(ansTxt);
                        // The peep panel gets its touch handler 2000 ms after the tips are filled
                        // in.
                        sendEmptyMessageDelayed(MSG_FLIP_PEEP_QES, 2000);
                    }
                    resetRecordStartBtn();
                    break;
                case MSG_LISTEN_START:
                    // Recognition is stopped before the text is uploaded, so no second result
                    // arrives while the answer is pending.
                    recognizeController.stopRecognize();

                    if(typeOfChat==2)
                        withdrawAskBookPeepAnimation();
                    else {
                        withdrawAskPagePeepAnimation();
                    }
                    tvPeepAnswer.setClickable(false);
                    tvPeepAnswer.setVisibility(View.INVISIBLE);
                    // The recognized text arrives in the bundle under "asrResult". The ASR status
                    // path below reads "result" instead.
                    String chatText = msg.getData().getString("asrResult");
                    disableRecordBtn();

                    setUserSpeaking(chatDialogueList, chatDialogAdapter, lastUserItem, chatText);

                    // The upload result comes back to this handler. A response posts
                    // MSG_PLAY_RIGHT_WRONG_ANSWER, and a failed upload posts MSG_REUPLOAD_ANSWER.
                    nlpUploadQuestion(chatText, this, MSG_PLAY_RIGHT_WRONG_ANSWER, MSG_REUPLOAD_ANSWER);

                    break;

                case MSG_LISTEN_FAILED:
                    // Recognition is restarted before the retry prompt. The tip cycle is then
                    // posted again 3500 ms later, the same delay as the re-upload prompt.
                    recognizeController.startRecognize();
                    RobotSay(chatDialogueList, chatDialogAdapter, mListDialog,"I didn't hear you clearly，try again！", 0);
                    tipSoundPlayer.play(R.raw.didnot_hear_you_clearly_try_again);
                    sendEmptyMessageDelayed(MSG_PLAY_ROBOT_TIPS, 3500);
                    break;

                case MSG_REUPLOAD_ANSWER:
                    RobotSay(chatDialogueList, chatDialogAdapter, mListDialog,"Oh, please try again!", 0);
                    tipSoundPlayer.play(R.raw.tip_90_oh_please_try_again);
                    sendEmptyMessageDelayed(MSG_PLAY_ROBOT_TIPS, 3500);
                    break;

                case MSG_CHAT_END:
                    String ctxInfo = null;
                    if(mApp.getCurElecBook().getTotalChatContent()!=null &&
                            mApp.getCurElecBook().getTotalChatContent().getListPageContexts() !=null &&
                            mApp.getCurElecBook().getTotalChatContent().getListPageContexts().get(0)!=null &&
                            mApp.getCurElecBook().getTotalChatContent().getListPageContexts().get(0).getCtxContextQuestionTips()!=null){
                        ctxInfo = mApp.getCurElecBook().getTotalChatContent().getListPageContexts().get(0).getCtxContextQuestionTips();
                    }
                    if(Util.stringIsEmpty(ctxInfo)){
                        ctxInfo="";
                    }else {
                        // Up to six book-level questions are listed. For example, "A#B" becomes
                        // "问题1: A\n问题2: B\n".
                        String[] itemTipList = ctxInfo.split("#");
                        if (itemTipList != null && itemTipList.length > 0) {
                            ctxInfo = "";
                            for (int i = 0; i < itemTipList.length && i<6; i++) {
                                ctxInfo = ctxInfo + "问题" + (i + 1) + ": " + itemTipList[i] + "\n";
                            }
                        } else {
                            ctxInfo = "";
                        }
                    }
                    mTVChatTipInfoQuestion.setText(ctxInfo);
                    mIVLogoTotalChat.setVisibility(View.VISIBLE);
                    // ctxInfo is reused for the book text. It is reset to null so that the
                    // question text cannot leak in when the book text is absent.
                    ctxInfo = null;
                    if(mApp.getCurElecBook().getTotalChatContent()!=null &&
                            mApp.getCurElecBook().getTotalChatContent().getListPageContexts() !=null &&
                            mApp.getCurElecBook().getTotalChatContent().getListPageContexts().get(0)!=null &&
                            mApp.getCurElecBook().getTotalChatContent().getListPageContexts().get(0).getContextString()!=null){
                        ctxInfo = mApp.getCurElecBook().getTotalChatContent().getListPageContexts().get(0).getContextString();
                    }
                    if(Util.stringIsEmpty(ctxInfo)){
                        ctxInfo="";
                    }
                    SpannableStringBuilder ssb = new SpannableStringBuilder();
                    ssb.append("绘本内容\n");
                    ssb.append(ctxInfo);
                    // The span 0..5 covers exactly "绘本内容\n", which is four characters plus the
                    // newline. The size is already converted to pixels, so the dip flag is false.
                    ssb.setSpan(new AbsoluteSizeSpan(Util.dp2px(mCtx, 18), false), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//标题的前5个字符设置字体大小
                    mTVChatTipInfoContent.setText(ssb);

                    mRelativeLayoutFrameChatBox.setClickable(true);
                    // A touch on the collapsed panel pops it up. An open panel closes only on a
                    // touch in the right third of its width and the top fifth of its height.
                    mRelativeLayoutFrameChatBox.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(event.getAction() == MotionEvent.ACTION_DOWN){
                                if(!isBookChatPeeping){
                                    popupAskBookPeepAnimation();
                                }else {
                                    //点击右上角区域收起
                                    if (event.getX() >= v.getWidth()*2/3&& event.getY() < v.getHeight()*1/5){
                                        withdrawAskBookPeepAnimation();
                                    }
                                }
                            }
                            return true;
                        }
                    });
                    mRelativeLayoutFrameChatTipInfo.setVisibility(View.VISIBLE);
                    break;

                case MSG_PLAY_RIGHT_WRONG_ANSWER:
                    // A body that does not parse into a response is treated like a failed upload,
                    // and the retry prompt is posted with no delay.
                    chatNlpRes = EV_BookTools.extractEV_ChatNLPResponse(msg.getData().getString("HttpResponse"));
                    if(chatNlpRes==null){
                       sendEmptyMessageDelayed(MSG_REUPLOAD_ANSWER,0);
                       break;
                    }
                    // The answer audio posts MSG_SHOW_ANSWER_RESULT when it ends, and that step
                    // reads chatNlpRes. The field must therefore still hold this response until
                    // the clip finishes.
                    startRawPlay(chatNlpRes.getAnswer_audio(), mCurPlayerSpeed, this, MSG_SHOW_ANSWER_RESULT);
                    RobotSay(chatDialogueList, chatDialogAdapter, mListDialog,chatNlpRes.getAnswer(), 0);

                    break;

                case MSG_SHOW_ANSWER_RESULT:
                    // Ask mode shows the mark dialog with 3 for a correct answer and 1 otherwise.
                    // The other mode shows 3 or 1 stars out of 3 until tapped.
                    if(mIsAskMode==true)
                    {
                        if(chatNlpRes.getCorrect()==1)
                        {
                            showMarkDialog(3);
                        }
                        else {
                            showMarkDialog(1);
                        }
                    }
                    else {
                        mRLFrameStarAward.setClickable(true);
                        mRLFrameStarAward.setVisibility(View.VISIBLE);
                        if(chatNlpRes.getCorrect()==1)
                            showStarAward(3, 3);
                        else {
                            showStarAward(1, 3);
                        }

                        mRLFrameStarAward.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stopStarAward();
                                if(chatNlpRes.getCorrect()==1)
                                {
                                    showStarPickup(3, 3);
                                }
                                else {
                                    showStarPickup(1, 3);
                                }

                                // The pickup animation runs 500 ms before the award is hidden and
                                // the tip cycle starts again.
                                sendEmptyMessageDelayed(MSG_DISMISS_STAR_AWARD, 500);
                            }
                        });
                    }

                    break;

                case MSG_DISMISS_STAR_AWARD:
                    stopStarPickup();
                    mRLFrameStarAward.setVisibility(View.INVISIBLE);
                    sendEmptyMessage(MSG_PLAY_ROBOT_TIPS);
                    break;

                case MSG_HEAD_STOP_ANIMATION:
                    mIVDialogHead.setVisibility(View.VISIBLE);
                    mGifIVDialogHead.setVisibility(View.INVISIBLE);
                    break;

                case ASR_TASK_STATUS_PICKING_UP:
                    // Re-posts the tip cycle 500 ms after this status.
                    sendEmptyMessageDelayed(MSG_PLAY_ROBOT_TIPS, 500);
                    break;

                case ASR_TASK_STATUS_PICKED_UP:
                    withdrawAskBookPeepAnimation();
                    String asrText = msg.getData().getString("result");
                    setUserSpeaking(chatDialogueList, chatDialogAdapter, lastUserItem, asrText);
                    break;

                // The page guide runs once. When it is done, the page chat starts after 500 ms.
                // Otherwise the first guide step is shown.
                case INNER_PAGE_CHAT_DEMO_ASK_PAGE_STEP1:
                    typeOfChat = 1;
                    if(isUserPageAskGuideDone) {
                        sendEmptyMessageDelayed(MSG_INNER_PAGE_CHAT_START, 500);
                    }
                    else {
                        sendEmptyMessageDelayed(INNER_PAGE_CHAT_DEMO_ASK_PAGE_STEP2, 500);
                    }
                    break;

                case INNER_PAGE_CHAT_DEMO_ASK_PAGE_STEP2:
                case INNER_PAGE_CHAT_DEMO_ASK_PAGE_STEP3:
                    // -1 means the guide has not started. STEP2 and STEP3 share this branch, and
                    // each call shows the next passage. The call after the second passage ends the
                    // guide and starts the page chat 2000 ms later.
                    if(curPageChatGuideStep<0){
                        curPageChatGuideStep = 0;
                    }
                    if (curPageChatGuideStep < 2) {    //2:2段话都讲完
                        tipLongSoundPlayer.stopVoice();
                        showPageAskGuide(curPageChatGuideStep);
                        curPageChatGuideStep++;
                    }else {
                        tipLongSoundPlayer.stopVoice();
                        userPageAskGuideFinished();
                        hidePageAskGuide();
                        sendEmptyMessageDelayed(MSG_INNER_PAGE_CHAT_START, 2000);
                    }
                    break;

                case INNER_PAGE_CHAT_DEMO_ASK_WHOLE_STEP1:
                    typeOfChat = 1;
                    if(isUserTotalAskGuideDone) {
                        sendEmptyMessageDelayed(MSG_BOOK_CHAT_START, 200);
                    }
                    else {
                        sendEmptyMessageDelayed(INNER_PAGE_CHAT_DEMO_ASK_WHOLE_STEP2, 200);
                    }
                    break;

                case INNER_PAGE_CHAT_DEMO_ASK_WHOLE_STEP2:
                case INNER_PAGE_CHAT_DEMO_ASK_WHOLE_STEP3:
                    // The same counter scheme applies to the whole-book guide, which ends by
                    // starting the book chat after 1000 ms.
                    if (curTotalChatGuideStep < 0) {
                        curTotalChatGuideStep = 0;
                    }
                    if (curTotalChatGuideStep < 2) {    //2:2段话都讲完
                        tipLongSoundPlayer.stopVoice();
                        showTotalAskGuide(curTotalChatGuideStep);
                        curTotalChatGuideStep++;
                    }
                    else {
                        tipLongSoundPlayer.stopVoice();
                        userTotalAskGuideFinished();
                        hideTotalAskGuide();
                        sendEmptyMessageDelayed(MSG_BOOK_CHAT_START, 1000);
                    }
                    break;

                // Skipping marks the guide as finished, so later entries go straight to the chat.
                // It waits 1000 ms before the chat starts.
                case MSG_SKIP_ASK_GUIDE:    //跳过引导，直接进入问答
                    if(typeOfChat==1) {
                        userPageAskGuideFinished();
                        tipLongSoundPlayer.stopVoice();
                        hidePageAskGuide();
                        sendEmptyMessageDelayed(MSG_INNER_PAGE_CHAT_START, 1000);
                    }
                    else {
                        userTotalAskGuideFinished();
                        tipLongSoundPlayer.stopVoice();
                        sendEmptyMessageDelayed(MSG_BOOK_CHAT_START, 1000);
                    }
                    break;

                // Each finished clip posts this message again, so the question clips play in
                // order. The index is advanced before use. After the last clip, the play icon is
                // restored. A null list ends the chain.
                case MSG_PLAY_NEXT_QESTION:
                    if(mQuestionAudioList==null){
                        break;
                    }
                    else {
                        int playListLength = mQuestionAudioList.length;
                        mCurrentQuestionAudioIndex++;
                        stopSoundPlayer();
                        if(playListLength>mCurrentQuestionAudioIndex)
                        {
                            startSoundPlayer(mQuestionAudioList[mCurrentQuestionAudioIndex], mCurPlayerSpeed, innerSubChatWithRobotHandler, MSG_PLAY_NEXT_QESTION);

                        }
                        else {
                            tvPeepAnswerPlay.setImageResource(R.drawable.answer_play);
                        }
                    }
                    break;
            }
        }

    };

}
