package com.ralsadex.chatrobot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ralsadex.chatrobot.CommUtil.GlideBox;
import com.ralsadex.chatrobot.CommUtil.HttpPostTask2;
import com.ralsadex.chatrobot.CommUtil.LocalResSoundPlayer;
import com.ralsadex.chatrobot.CommUtil.OssUtil;
import com.ralsadex.chatrobot.CommUtil.RecognizeController;
import com.ralsadex.chatrobot.CommUtil.ResGetter;
import com.ralsadex.chatrobot.CommUtil.TalsatecEngine.JsonBeanPackage.Word;
import com.ralsadex.chatrobot.CommUtil.TalsatecEngine.TalsatecEngine;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.CommUtil.VoiceAndString;
import com.ralsadex.chatrobot.EV_Book.AsrDict;
import com.ralsadex.chatrobot.EV_Book.BookDetailInfo;
import com.ralsadex.chatrobot.EV_Book.EV_ContextQuestion;
import com.ralsadex.chatrobot.EV_Book.EV_Page;
import com.ralsadex.chatrobot.EV_Book.EV_PageContext;
import com.ralsadex.chatrobot.View.ElecPageDialogue;
import com.ralsadex.chatrobot.View.ElecPageDialogueAdapter;
import com.ralsadex.chatrobot.View.MarkDialog;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;
import java.io.IOException;
import java.util.List;
import java.util.TimerTask;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ElecInnerPageActivity extends BaseActivity implements View.OnClickListener {
    public Activity mActivity;

    private MainApp mApp;
    private Context mCtx;
    private int curPageNum = 0;
    private InnerPageSubChatWithRobot innerSubChatWithRobotHandler;
    private InnerPageSubContextAnswerHandler innerSubCtxAskAnswerHandler;

    private RecognizeController recognizeController;
    private GifImageView btnStartRecord;

    public LocalResSoundPlayer tipSoundPlayer;

    //其他private 变量
    private EV_Page curPage;
    private List<EV_ContextQuestion> listContextQuestion;
    private int curContextQuestion;

    private String[] mQuestionAudioList;
    private String[] mAnswerAudioList;
    private int mCurrentQuestionAudioIndex;
    private int mCurrentAnswerAudioIndex;
    float mCurPlayerSpeed;



    private Boolean mStarAwardGuideNeeded = false;
    private Boolean mIsSupportSliding = true;
    private boolean isShowingStarAwardGuide;

    private AsrDict mAsrDict = null;

    private ImageView mGetStarGif;
    private GifImageView tvPeepAnswerPlay;
    private RelativeLayout mRLFrameStarAward;

    private TimerTask commonTimerTask = null;
    private TimerTask tipTimerTask = null;

    //判断ASR结果是否发送至sub handler
    private boolean mAsrToSubHandler = false;
    private boolean isCNTextNotNull(String[] queList){
        boolean isNotNull = false;
        for (int i = 0; i<queList.length;i++){
            if (queList[i] != null && !"".equals(queList[i])){
                isNotNull = true;
            }
        }
        return isNotNull;
    }
    private void showIntoAskAnswerTip(){
        GifImageView tvIntoAskAnswer = findViewById(R.id.into_ask_tip_gif);
        tvIntoAskAnswer.setVisibility(View.VISIBLE);
        try {
            GifDrawable gifFromResource = new GifDrawable( getResources(), R.drawable.gif_to_ask_tip);
            tvIntoAskAnswer.setImageDrawable(gifFromResource);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void hideIntoAskAnswerTip(){
        GifImageView tvIntoAskAnswer = findViewById(R.id.into_ask_tip_gif);
        tvIntoAskAnswer.setVisibility(View.INVISIBLE);
    }

    //在dialogue的mainListView显示一句机器人说 TEXT，USER 的head有传入head参数
    private void RobotSay(List<ElecPageDialogue> mList, ElecPageDialogueAdapter mAdapter,
                          RecyclerView mainListView, String mRobotSaying, int userHeadId){
        int userHead = userHeadId;
        if (userHead <= 0){
            userHead = R.drawable.elec_head_robot;
        }
        mList.add(new ElecPageDialogue(mRobotSaying, userHead,null, true));
        mAdapter.notifyDataSetChanged();
        mainListView.scrollToPosition(mAdapter.getItemCount() - 1);
    }
    //如果userHead 不传入即使用默认 R.drawable.elec_head_user
    private int UserSayWithOutHead(List<ElecPageDialogue> mList, ElecPageDialogueAdapter mAdapter,
                                   RecyclerView mainListView, String mUserSaying, int userHeadId){
        int userHead = userHeadId;
        if (userHead <= 0){
            userHead = R.drawable.elec_head_user;
        }
        mList.add(new ElecPageDialogue(mUserSaying, userHead,null, false,false));
        mAdapter.notifyDataSetChanged();
        mainListView.scrollToPosition(mAdapter.getItemCount() - 1);
        return mList.size()-1;
    }
    //返回值是当前一句话的Index
    private int UserSay(List<ElecPageDialogue> mList, ElecPageDialogueAdapter mAdapter,
                        RecyclerView mainListView, String mUserSaying, int userHeadId){
        int userHead = userHeadId;
        if (userHead <= 0){
            userHead = R.drawable.elec_head_user;
        }
        mList.add(new ElecPageDialogue(mUserSaying, userHead, null,false));
        mAdapter.notifyDataSetChanged();
        mainListView.scrollToPosition(mAdapter.getItemCount() - 1);
        return mList.size()-1;
    }
    //设定被指定的User的头像
    private void setUserHead(List<ElecPageDialogue> mList, ElecPageDialogueAdapter mAdapter,
                             int specificUserId, int userImgID){
        if (specificUserId >= mList.size() ) return;
        mList.get(specificUserId).setImgID(userImgID);
        mAdapter.notifyDataSetChanged();
    }

    private void setUserSpeaking(List<ElecPageDialogue> mList, ElecPageDialogueAdapter mAdapter,
                                 int specificUserId, String sayContent){
        if (specificUserId >= mList.size() ) return;
        mList.get(specificUserId).setdialogContent(sayContent);
        mAdapter.notifyDataSetChanged();
    }
    //指定删除对应的User
    private void delUser(List<ElecPageDialogue> mList,int specificUserId){
        if (specificUserId >= mList.size() ) return;
        mList.remove(specificUserId);
    }
    //重置录音按钮的ONCLICKLISTENER
    private void resetRecordStartBtn(){
        enableRecordBtn();
        mAsrToSubHandler = false;
        btnStartRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tipTimerTask != null){
                    tipTimerTask.cancel();
                    tipTimerTask = null;
                }
                stopSoundPlayer();
                tvPeepAnswerPlay.setImageResource(R.drawable.answer_play);
                recognizeController.stopRecognize();

                mAsrToSubHandler = true;
                recognizeController.startRecognize();

                try{
                    btnStartRecord.setEnabled(true);
                    GifDrawable gifFromResource = new GifDrawable( getResources(), R.drawable.btn_mic_recording);
                    gifFromResource.setLoopCount(0);
                    btnStartRecord.setImageDrawable(gifFromResource);
                    btnStartRecord.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            btnStartRecord.setEnabled(false);
                            recognizeController.stopASR();
                            stopRecordWave();
                        }
                    });
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        });
    }

    private void hideRecordBtn(){
        btnStartRecord.setVisibility(View.INVISIBLE);
        btnStartRecord.setClickable(false);
        btnStartRecord.setImageResource(R.drawable.btn_mic_normal);
    }
    private void enableRecordBtn(){
        btnStartRecord.setVisibility(View.VISIBLE);
        btnStartRecord.setEnabled(true);
        btnStartRecord.setImageResource(R.drawable.btn_mic_normal);
    }
    private void disableRecordBtn(){
        btnStartRecord.setVisibility(View.VISIBLE);
        btnStartRecord.setEnabled(false);
        btnStartRecord.setImageResource(R.drawable.btn_mic_normal);
    }


    //上传用户的回答 HTTP UPLOAD BEGIN------
    private void nlpUploadAnswer(String answer, Handler callBackHandler,int what,int http_key){
        JSONObject jsonObject = new JSONObject();
        int curQuestion = 0;
        if (curContextQuestion < listContextQuestion.size()){
            curQuestion = curContextQuestion;
        }else {
            curQuestion = listContextQuestion.size()-1;
        }
        try {
            String user_id = mApp.getCurUserId();    ;
            //书id
            String book_id = mApp.curElecBook.getBook_id();
            String serial_no = "123";
            String token = mApp.getCurUserToken();
            String question_id = listContextQuestion.get(curQuestion).getCtxQuestionId();
            String question = listContextQuestion.get(curQuestion).getCtxQuestionString();
            String returnKeyword = listContextQuestion.get(curQuestion).getCtxQuestionKeyword();

            String keyword = "" ;
            if (Util.stringIsEmpty(returnKeyword)){
            }else {
                keyword = returnKeyword;
            }
            int relation = listContextQuestion.get(curQuestion).getCtxQuestionRelation();
            String pageContext = ((EV_PageContext) ((EV_Page) mApp.curElecBook.getPageList().get(curPageNum))
                    .getListPageContexts().get(0)).getContextString();

            jsonObject.put("user_id", user_id);
            jsonObject.put("book_id", ""+book_id);
            jsonObject.put("seq_no", serial_no);
            jsonObject.put("question_id", ""+question_id);
            jsonObject.put("question",question.trim());
            jsonObject.put("token", token);
            jsonObject.put("keyword",keyword);
            jsonObject.put("relation",relation);
            jsonObject.put("context",pageContext.trim());
            jsonObject.put("answer",answer.trim());
            jsonObject.put("deviceIdentify",mApp.getUserUUID());
            jsonObject.put("app_ver", Util.getLocalVersion(this));
            Log.e("ElecInnerPageActivity", "ANSWER- JSON:"+jsonObject.toString());
            new HttpPostTask2(callBackHandler,what,http_key,mCtx,20000, 20000)
                    .execute(new String[]{"http://ebook1.reader.example:5000/api/ebook/uploadanswer", jsonObject.toString()});
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    //上传用户根据页面主题提出的问题 HTTP UPLOAD BEGIN------
    private void nlpUploadQuestion(String question, Handler callBackHandler,int what,int http_key){
        JSONObject jsonObject = new JSONObject();
        try {
            String user_id = mApp.getCurUserId();    ;
            //书id
            String book_id = mApp.curElecBook.getBook_id();
            String serial_no = "123";

            jsonObject.put("user_id", user_id);
            jsonObject.put("book_id", ""+book_id);
            jsonObject.put("seq_no", serial_no);
            jsonObject.put("question",question.trim());
            jsonObject.put("page",curPageNum);
            jsonObject.put("grid","");
            jsonObject.put("deviceIdentify",mApp.getUserUUID());
            jsonObject.put("app_ver", Util.getLocalVersion(this));
            String pageContext = ((EV_PageContext) ((EV_Page) mApp.curElecBook.getPageList().get(curPageNum))
                    .getListPageContexts().get(0)).getContextString();
            jsonObject.put("context",pageContext.trim());
            new HttpPostTask2(callBackHandler,what,http_key,mCtx,20000, 20000)
                    .execute(new String[]{"http://ebook1.reader.example:5000/api/ebook/uploadquestion", jsonObject.toString()});
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private String asrResultCorrect(String rawAsrResult){
        if (Util.stringIsEmpty(rawAsrResult)){
            return rawAsrResult; //为空，直接返回
        }
        if (mAsrDict == null){
            return rawAsrResult; //无asr　dictionary 直接返回
        }
        String afterAsrResult = null;
        for (int i = 0; i < mAsrDict.getWordList().size(); i++) {
            AsrDict.Item word = (AsrDict.Item) mAsrDict.getWordList().get(i);
            if (rawAsrResult.equalsIgnoreCase(word.getSource())){ //词典命中
                afterAsrResult = word.getTarget();
                break;
            }
        }
        if (afterAsrResult != null){
            return afterAsrResult;
        }else {
            return rawAsrResult;
        }
    }

    private void exitToBookChoicePage(){
        stopCurSubHandler(); //先停
        if (commonTimerTask != null) {
            commonTimerTask.cancel();
            commonTimerTask = null;
        }
        Intent intent = new Intent();
        BookDetailInfo elec_bookdetial = new BookDetailInfo();
        elec_bookdetial.setBook_id(Integer.parseInt(mApp.getCurElecBook().getBook_id()));
        elec_bookdetial.setBookSeries(mApp.getCurElecBook().getBook_series());
        elec_bookdetial.setCover_thumbnail1(OssUtil.getOssUrl(mApp.getCurElecBook().getCover_small(),mApp));  //拼接用来查询的图片链接
        elec_bookdetial.setCover_thumbnail2(OssUtil.getOssUrl(mApp.getCurElecBook().getCover_small2(),mApp));  //拼接备用的图片链接
        elec_bookdetial.setBook_age_level(mApp.getCurElecBook().getAge_level());
        elec_bookdetial.setBook_summary_text(mApp.getCurElecBook().getBook_summary_text());
        elec_bookdetial.setVipType(mApp.getCurElecBook().getIs_vip());
        intent.putExtra("bookdetail",elec_bookdetial);
        intent.setClass(this, ElecOpenBookActivity.class);
        mActivity.finish();
        this.startActivity(intent);
        erasureLastReadStatus(); //退回书本主页面要清空阅读状态
    }

    private SpannableStringBuilder getFOLLOWReadResult(TalsatecEngine engineDets,int grade){
        int tmpSingleWordScore = 0;
        int tmpStartIdx = 0;
        SpannableStringBuilder resultFinal = new SpannableStringBuilder();
        List<Word> wordListTmp = engineDets.wordBeanList;
        if (wordListTmp != null && wordListTmp.size() > 0){
            for (int i = 0; i < wordListTmp.size();i++){
                String tmpWord = wordListTmp.get(i).getName();
                tmpSingleWordScore = (int)(Float.parseFloat(wordListTmp.get(i).getScore()));
                resultFinal.append(tmpWord);
                Log.e("ElecInnerPageActivity"," FOLLOW READ: word:" + tmpWord +
                        " Score:" + wordListTmp.get(i).getScore() +" score:"+tmpSingleWordScore );
                if (tmpSingleWordScore >= 3){
                    resultFinal.setSpan(new ForegroundColorSpan(0xFF00FF00), tmpStartIdx, tmpStartIdx + tmpWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    resultFinal.setSpan(new UnderlineSpan(), tmpStartIdx,tmpStartIdx + tmpWord.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }else {
                    resultFinal.setSpan(new ForegroundColorSpan(0xFFEE5D40), tmpStartIdx, tmpStartIdx + tmpWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    resultFinal.setSpan(new UnderlineSpan(), tmpStartIdx,tmpStartIdx + tmpWord.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                }
                resultFinal.append(" ");
                tmpStartIdx = tmpStartIdx + tmpWord.length() + 1;
            }
            return resultFinal;

        }else {
            return null;
        }
    }
    private void playQuestionText(){
        if (curPage == null) return;
        if (curPage.getListPageContexts() == null ) return;
        if (curPage.getListPageContexts().size() == 0) return;
        if (curPage.getListPageContexts().get(0) == null ) return;
        mQuestionAudioList = ((EV_PageContext) curPage.getListPageContexts().get(0)).getContextAudioUrl();
        mCurrentQuestionAudioIndex = 0;
        if (mQuestionAudioList == null || mQuestionAudioList.length == 0){
            return;
        }else {
            startSoundPlayer(mQuestionAudioList[mCurrentQuestionAudioIndex],
                    mCurPlayerSpeed , innerSubChatWithRobotHandler, 60009);
            try{
                GifDrawable gifFromResource = new GifDrawable( getResources(), R.drawable.answer_gif);
                gifFromResource.setLoopCount(0);
                tvPeepAnswerPlay.setImageDrawable(gifFromResource);
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }
    private void playAnswerText(){
        if (listContextQuestion == null ) return;
        if (listContextQuestion.size() == 0) return;
        if (curContextQuestion >= listContextQuestion.size()) return;
        if (listContextQuestion.get(curContextQuestion) == null ) return;
        mAnswerAudioList = listContextQuestion.get(curContextQuestion).getCtxQuestionAudioAnswerList();
        mCurrentAnswerAudioIndex = 0;
        if (mAnswerAudioList == null || mAnswerAudioList.length == 0){
            return;
        }else {
            startSoundPlayer(mAnswerAudioList[mCurrentAnswerAudioIndex],
                    mCurPlayerSpeed , innerSubCtxAskAnswerHandler, 40044);
            try{
                GifDrawable gifFromResource = new GifDrawable( getResources(), R.drawable.answer_gif);
                gifFromResource.setLoopCount(0);
                tvPeepAnswerPlay.setImageDrawable(gifFromResource);
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    private void showMarkDialog(int mType){
        MarkDialog dialog = new MarkDialog(this, R.style.ExitConfirmDialog,mType);
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        VoiceAndString voiceAndString;
        if (mType == 3){
            voiceAndString = ResGetter.getVoiceAndString(131);
        } else if (mType == 2){
            voiceAndString = ResGetter.getVoiceAndString(101);
        }else {
            voiceAndString = ResGetter.getVoiceAndString(130);
        }
        int mPlayRes = voiceAndString.getVoice_id();
        dialog.updateGifUI(mType,voiceAndString.getString_id());
        tipSoundPlayer.play(mPlayRes);
    }
    public void playGetStarGif(int mStartNumber){
        mGetStarGif.setBackgroundResource(0);
        tipSoundPlayer.playLoop(R.raw.star_pickup,mStartNumber-1);
        GlideBox.getInstance().loadGifImage(mGetStarGif,R.drawable.get_star, mStartNumber);
    }
    public void reset(){
        innerSubChatWithRobotHandler.sendEmptyMessage(60002);
    }
    public void playScoreAudio(int score){
        switch (score){
            case 0:
                tipSoundPlayer.play(R.raw.score_error);
                break;
            case 1:
                tipSoundPlayer.play(R.raw.score_1);
                break;
            case 2:
                tipSoundPlayer.play(R.raw.score_2);
                break;
            case 3:
                tipSoundPlayer.play(R.raw.score_3);
                break;
            default:
                break;
        }
    }
    private void showStarAward(int star, int score){
        mRLFrameStarAward.setVisibility(View.VISIBLE);
        SimpleDraweeView mAwardGif = findViewById(R.id.staraward);
        mAwardGif.setVisibility(View.VISIBLE);
        String awardTag;
        if (star == 3){
            awardTag = "elec_award_star3";
        }else if (star == 2){
            awardTag = "elec_award_star2";
        }else {
            awardTag = "elec_award_star1";
        }

        ImageRequest imageRequest=ImageRequestBuilder.newBuilderWithSource(Uri.parse("res://"+this.getPackageName()+"/"+getResources().getIdentifier(awardTag,"drawable",getPackageName()))).build();
        mAwardGif.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setAutoPlayAnimations(true)
                .build());
        VoiceAndString voiceAndString;
        if (star == 3){
            if (score == 3){
                voiceAndString = ResGetter.getVoiceAndString(131);
            }else {
                voiceAndString = ResGetter.getVoiceAndString(102);
            }
        }else if (star == 2){
            voiceAndString = ResGetter.getVoiceAndString(101);
        }else {
          if (score == 1){
              voiceAndString = ResGetter.getVoiceAndString(120);
          }else {
              if (score == 3){
                  voiceAndString = ResGetter.getVoiceAndString(130);
              }else {
                  voiceAndString = ResGetter.getVoiceAndString(100);
              }
          }
        }

        int mAudioIndex = voiceAndString.getVoice_id();
        int mStringIndex = voiceAndString.getString_id();
        tipSoundPlayer.play(mAudioIndex);
        TextView tvAwardTip = findViewById(R.id.staraward_tip);
        tvAwardTip.setVisibility(View.VISIBLE);
        tvAwardTip.setText(mStringIndex);
        mIsSupportSliding = false;
        if (mStarAwardGuideNeeded) {
            isShowingStarAwardGuide = true;
            showStarAwardGuide();
            mStarAwardGuideNeeded = false;
        }
    }
    private void stopStarAward(){

        findViewById(R.id.staraward).setVisibility(View.INVISIBLE);
        findViewById(R.id.staraward_tip).setVisibility(View.INVISIBLE);
        mRLFrameStarAward.setVisibility(View.INVISIBLE);
        mIsSupportSliding = true;
        if (isShowingStarAwardGuide) {
            hideStarAwardGuide();
        }
    }

    private void showStarAwardGuide(){
        findViewById(R.id.frame_user_guide).setVisibility(View.VISIBLE);
        findViewById(R.id.guide_star_pickup_text).setVisibility(View.VISIBLE);
        GifImageView mStarPickupGuide = findViewById(R.id.guide_star_pickup);
        mStarPickupGuide.setVisibility(View.VISIBLE);
        try {
            GifDrawable gifDrawable = new GifDrawable( getResources(), R.drawable.gif_star_pickup_guide);
            gifDrawable.setLoopCount(0);
            mStarPickupGuide.setImageDrawable(gifDrawable);
        }catch (IOException e){
            e.printStackTrace();
        }
    }
}
