package com.ralsadex.chatrobot;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.iflytek.cloud.SpeechUtility;
import com.ralsadex.chatrobot.CommUtil.LocalResSoundPlayer;
import com.ralsadex.chatrobot.CommUtil.OKHttp.OkHttpUtil;
import com.ralsadex.chatrobot.CommUtil.RecognizeController;
import com.ralsadex.chatrobot.CommUtil.SoundPlayer;
import com.ralsadex.chatrobot.CommUtil.TalsatecEngine.TalsatecEngine;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.EV_Book.EV_Page;
import com.ralsadex.chatrobot.User.UserInfo;
import com.ralsadex.chatrobot.View.CurlView.CurlView;
import com.ralsadex.chatrobot.View.InnerRankingsDialog;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import org.json.JSONException;
import org.json.JSONObject;
import pl.droidsonroids.gif.GifImageView;

public class ElecInnerPageActivity extends BaseActivity implements View.OnClickListener {
    //全局黑体字体
    public Typeface FONT_NotoSansTC_Bold;

    private ImageButton btnBack,btnChat;
    private ImageButton btnRead, btnFollowRead;
    //阅读语音气泡相关
    private GifImageView btnStartRecord;

    private RelativeLayout mRelativeLayoutFrameChatBox;
    private RelativeLayout mRelativeLayoutFrameChatTipInfo;

    private TextView mTVChatTipInfoContent;
    private TextView mTVChatTipInfoQuestion;

    private TextView tvTotalAward;

    private GifImageView mGifIVDialogHead;

    private CircleImageView mIVUserHead;

    private ImageView mIVLogoTotalChat;

    private RelativeLayout mRLFrameStarAward;

    private TextView mTVCurPage;   //添加 分子
    private TextView mTVPage;      //添加 分母
    private LinearLayout mPageLayout;

    private GifImageView  tvPeepAnswerPlay;
    private ImageView tvPeepAnswerTitle;
    private TextView tvPeepAnswerText;
    private RelativeLayout tvPeepAnswer;

    private GifImageView  mGlobalAnswerPlay;
    private ImageView mAskMark;

    private RelativeLayout mFrameContentRead; //阅读页面所有的控件集
    private RelativeLayout mFramePagePicture; //承载Pager容器;
    private RelativeLayout mFrameFollowRead;
    private RelativeLayout mFrameDialog;

    private GifImageView   mGifIVHeadRead;
    private GifImageView   mGifIVHeadFollowRead;

    private ImageView      mIVHeadRead;
    private ImageView      mIVHeadFollowRead;

    private TextView       mTVFollowReadOrgContent;
    private TextView       mTVFollowReadUserContent;

    private TextView       mTVContextString;
    private RecyclerView   mListDialog;
    private LinearLayout   mTVContextLayout;

    //设计用户引导布局
    private RelativeLayout mRLUserGuideFrame;
    private ImageView      mIVUserGuideCircleMark;
    private TextView       mTVUserGuideTipInfo;
    private ImageView      mIVUserGuideFingureMark;
    private TextView       mTVUserGuideFingureTipInfo;
    private Button         mBtnUserGuideIgnore;

    private MainApp        mApp;

    private ImageView      mTranslationCN;   //中文翻译

    private ImageView      mIVDialogHead;

    private ImageView      mGetStarGif;

    private CurlView       mPagePicture;

    private Context        mCtx;
    public  Activity       mActivity;

    private UserInfo       mUserInfo;

    //语音识别
    public TalsatecEngine mTalsatecEngine;
    private RecognizeController     recognizeController;
    public LocalResSoundPlayer tipSoundPlayer;
    public LocalTipPlayer tipLongSoundPlayer;

    private String         mLangEnType;

    private TimerTask commonTimerTask = null;
    private TimerTask recordTimerTask = null;

    //服务管理
    private boolean isRcWorking = false;
    private boolean isActivityPause = false;
    private boolean firstStartFlag = true;
    private boolean isSubHandleWork = false; //当自动进入阅读界面时，为此值为true， 反之false

    //当前播放页码
    private int curPageNum = 0;
    private int curBookPageTotal = 0;
    private int[] arrayFinishedPages;

    //播放线程播放语音
    public MediaPlayer mediaPlayer;
    public SoundPlayer soundPlayer;
    //排行榜界面
    private InnerRankingsDialog rankingsDialog;
    //用户引导相关
    private Boolean isUserReadGuideDone  = false;
    private Boolean isUserReadGuideFirst = false;

    private Boolean isUserAnswerGuideDone  = false;
    private Boolean isUserAnswerGuideFirst = false;

    private Boolean isUserFollowGuideDone  = false;
    private Boolean isUserFollowGuideFirst = false;

    private Boolean isUserPageAskGuideDone  = false;    //单页提问引导
    private Boolean isUserPageAskGuideFirst = false;

    private Boolean isUserTotalAskGuideDone  = false;   //全书提问引导
    private Boolean isUserTotalAskGuideFirst = false;

    private Boolean isUserStarAwardGuideFirst = false;
    private Boolean isUserStarAwardGuideDone = false;
    private Boolean mStarAwardGuideNeeded = false;

    //网络状态广播接收
    NetDetectReceiver mNetDetectReceiver = new NetDetectReceiver();
    private boolean isShowingExitConfirm = false;
    //当前播放速度
    float mCurPlayerSpeed;

    public ElecInnerPageMainHandler elecInnerPageMainHandler;
    private InnerPageSubContextReadHandler    innerSubCtxReadHandler;
    private InnerPageSubFollowReadHandler     innerSubFollowReadHandler;
    private InnerPageSubContextAnswerHandler  innerSubCtxAskAnswerHandler;
    private InnerPageSubChatWithRobot         innerSubChatWithRobotHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("ElecInnerPageActivity", "onCreate ----->");
        setFullScreen();
        Fresco.initialize(this);
        setContentView(R.layout.activity_elec_inner_page);
        mApp = (MainApp) getApplication();
        mCtx = this;
        mActivity = this;
        mUserInfo = mApp.getmCurUserInfo();

        //消息队列API
        elecInnerPageMainHandler    = new ElecInnerPageMainHandler();
        innerSubCtxReadHandler      = new InnerPageSubContextReadHandler();
        innerSubFollowReadHandler   = new InnerPageSubFollowReadHandler();
        innerSubCtxAskAnswerHandler = new InnerPageSubContextAnswerHandler();
        innerSubChatWithRobotHandler = new InnerPageSubChatWithRobot();
        //初始化精确识别识别资源
        recognizeController = new RecognizeController(this, elecInnerPageMainHandler,
                5001, 5002);
        recognizeController.setCmdRunMask(1);
        recognizeController.prepare();
        //tip声音播放
        tipSoundPlayer = new LocalResSoundPlayer(this);

        tipLongSoundPlayer = new LocalTipPlayer();

        mediaPlayer = new MediaPlayer();
        soundPlayer = new SoundPlayer(mediaPlayer,this,mApp);
        SpeechUtility.createUtility(this, "appid=YOUR_APP_ID");

        btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        //按住录音 图片
        btnStartRecord = (GifImageView) findViewById(R.id.dialog_start_record);

        btnRead = (ImageButton) findViewById(R.id.elec_inner_read);
        btnRead.setOnClickListener(this);

        btnFollowRead = (ImageButton) findViewById(R.id.elec_inner_followread);
        btnFollowRead.setOnClickListener(this);

        btnChat = (ImageButton) findViewById(R.id.btn_chat);
        if (mApp.getCurElecBook() != null && mApp.getCurElecBook().getPage_quiz() == 1){
            btnChat.setOnClickListener(this);
        } else {
            btnChat.setVisibility(View.INVISIBLE);
        }

        mTVPage    = (TextView) findViewById(R.id.page);
        mTVCurPage = (TextView) findViewById(R.id.page_current);
        mPageLayout = (LinearLayout) findViewById(R.id.page_layout);

        mTalsatecEngine = new TalsatecEngine(this);
        mTalsatecEngine.initTalsatecEngine();

        tvTotalAward = (TextView) findViewById(R.id.tv_total_award);
        //初始化时显示记录星星的布局
        mRLFrameStarAward = (RelativeLayout) findViewById(R.id.frame_start_award);

        //背景图
        mActivity.getWindow().getDecorView().setBackgroundResource(R.drawable.elec_activity_read_bg_inner);

        tvPeepAnswer = (RelativeLayout) findViewById(R.id.peep_answer);

        tvPeepAnswerText = (TextView) findViewById(R.id.peep_answer_text);
        tvPeepAnswerText.setMovementMethod(ScrollingMovementMethod.getInstance());

        tvPeepAnswerPlay = (GifImageView) findViewById(R.id.answer_play);
        tvPeepAnswerPlay.setOnClickListener(this);

        tvPeepAnswerTitle = (ImageView) findViewById(R.id.answer_text);

        mIVDialogHead = (ImageView) findViewById(R.id.dialog_character_head);
        mGifIVDialogHead = (GifImageView) findViewById(R.id.head_dialog_gif);

        mTVChatTipInfoContent = (TextView) findViewById(R.id.chat_tip_info_content);
        mTVChatTipInfoContent.setMovementMethod(ScrollingMovementMethod.getInstance());

        mTVChatTipInfoQuestion = (TextView)findViewById(R.id.chat_tip_info_question);
        mTVChatTipInfoQuestion.setMovementMethod(ScrollingMovementMethod.getInstance());

        mRelativeLayoutFrameChatTipInfo = (RelativeLayout) findViewById(R.id.frame_chat_tip_info);
        mRelativeLayoutFrameChatBox     = (RelativeLayout) findViewById(R.id.frame_chat_tip_box);

        mGlobalAnswerPlay = (GifImageView)findViewById(R.id.global_answer_play);
        mGlobalAnswerPlay.setOnClickListener(this);
        //承载翻页动画的容器
        mFramePagePicture = (RelativeLayout) findViewById(R.id.frame_page_picture);

        mAskMark = (ImageView)findViewById(R.id.ask_mark);
        mAskMark.setOnClickListener(this);

        mFrameContentRead = (RelativeLayout) findViewById(R.id.frame_content_read); //阅读/跟读界面
        mIVHeadRead = (ImageView)findViewById(R.id.head_read);
        mGifIVHeadRead = (GifImageView) findViewById(R.id.head_read_gif);

        mIVHeadFollowRead = (ImageView)findViewById(R.id.head_follow_read);
        mGifIVHeadFollowRead = (GifImageView) findViewById(R.id.head_follow_read_gif);

        mFrameFollowRead = (RelativeLayout) findViewById(R.id.frame_follow_read);

        mTVFollowReadOrgContent = (TextView) findViewById(R.id.follow_read_org_content);
        mTVFollowReadOrgContent.setMovementMethod(ScrollingMovementMethod.getInstance());

        mTVFollowReadUserContent = (TextView) findViewById(R.id.follow_read_user_content);
        mTVFollowReadUserContent.setMovementMethod(ScrollingMovementMethod.getInstance());

        mTVContextLayout = (LinearLayout) findViewById(R.id.context_read_layout);

        //中文翻译
        mTranslationCN = (ImageView) findViewById(R.id.text_translation);

        mTVContextString = (TextView) findViewById(R.id.context_read_text_show);
        mTVContextString.setMovementMethod(ScrollingMovementMethod.getInstance());

        //用户获取星级
        mGetStarGif = (ImageView) findViewById(R.id.get_star_gif);
        mGetStarGif.setBackground(getResources().getDrawable(R.drawable.elec_inner_score_bg));

        //对话框部分
        mFrameDialog = (RelativeLayout) findViewById(R.id.frame_dialog);
        mListDialog = (RecyclerView) findViewById(R.id.context_chat_dialog);

        //用户引导布局
        mRLUserGuideFrame           = (RelativeLayout) findViewById(R.id.frame_user_guide);
        mIVUserGuideCircleMark      = (ImageView) findViewById(R.id.circle_mark);
        mTVUserGuideTipInfo         = (TextView)  findViewById(R.id.guide_info);
        mIVUserGuideFingureMark     = (ImageView) findViewById(R.id.fingure_slide_mark);
        mTVUserGuideFingureTipInfo  = (TextView)  findViewById(R.id.guide_info_fingure_slide);
        mBtnUserGuideIgnore         = (Button)    findViewById(R.id.user_guide_ignore);
        mBtnUserGuideIgnore.setOnClickListener(this);

        isUserReadGuideDone  = Util.getBoolValueFromLocal(mCtx,"is_user_read_guide_done");
        isUserReadGuideFirst = Util.getBoolValueFromLocal(mCtx,"is_user_read_guide_first_done");

        isUserAnswerGuideDone  = Util.getBoolValueFromLocal(mCtx,"is_user_answer_guide_done");
        isUserAnswerGuideFirst = Util.getBoolValueFromLocal(mCtx,"is_user_answer_guide_first_done");

        isUserFollowGuideDone  = Util.getBoolValueFromLocal(mCtx,"is_user_follow_guide_done");
        isUserFollowGuideFirst = Util.getBoolValueFromLocal(mCtx,"is_user_follow_guide_first_done");

        isUserPageAskGuideDone  = Util.getBoolValueFromLocal(mCtx,"is_user_page_ask_guide_done");
        isUserPageAskGuideFirst = Util.getBoolValueFromLocal(mCtx,"is_user_page_ask_guide_first_done");

        isUserTotalAskGuideDone  = Util.getBoolValueFromLocal(mCtx,"is_user_total_ask_guide_done");
        isUserTotalAskGuideFirst = Util.getBoolValueFromLocal(mCtx,"is_user_total_ask_guide_first_done");

        isUserStarAwardGuideDone  = Util.getBoolValueFromLocal(mCtx,"is_user_star_award_guide_done");
        isUserStarAwardGuideFirst = Util.getBoolValueFromLocal(mCtx,"is_user_star_award_guide_first_done");

        if (!isUserStarAwardGuideDone || !isUserStarAwardGuideFirst){
            mStarAwardGuideNeeded = true;
        }

        mIVUserHead = (CircleImageView)findViewById(R.id.user_head);

        //显示全部对话的文字内容LOGO
        mIVLogoTotalChat = (ImageView) findViewById(R.id.logo_totol_chat);

        //全局黑体字体
        FONT_NotoSansTC_Bold = Typeface.createFromAsset(getAssets(), "font/NotoSansTC-Bold.ttf");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralsadex.chatrobot.ndserver.network.valid");
        intentFilter.addAction("com.ralsadex.chatrobot.ndserver.network.invalid");
        registerReceiver(mNetDetectReceiver,intentFilter);

        //获取上次的 位置
        curPageNum = getIntent().getIntExtra("lastread_bookpage",0);
        // 页码越界时从第一页开始
        if (curPageNum < 0 || curPageNum > mApp.getCurElecBook().getPage_count()-1){
            curPageNum = 0;
        }
        initPagePicture();
        uploadRead();
    }

    //获取本地地址
    private String getLocalPathByUrl(String urlPath){
        String urlStrPic = urlPath;
        String[] picNameArr = urlStrPic.split("/");
        String picName = picNameArr[picNameArr.length-1];
        String LOCALPATH = MainApp.getInstance().getCurBookResourceDir() + "/" + picName;
        Log.e("ElecInnerPageActivity","getClosedPath LOCALPATH:"+LOCALPATH);

        File localPic = new File(LOCALPATH);
        if (localPic.exists()){
            return LOCALPATH;
        }
        return null;
    }

    /*
     用本地资源获取对应的页面图片
    */
    private void initPagePicture(){
        mPagePicture = (CurlView) findViewById(R.id.page_picture_show);
        PageProvider pageProvider = new PageProvider();
        //先实例化对象
        List<String> pages = new ArrayList<>();

        int pageTotal = mApp.curElecBook.getPage_count();
        for (int i=0; i<pageTotal; i++){
            pages.add(getLocalPathByUrl(((EV_Page) mApp.curElecBook.getPageList().get(i)).getPagePic()));
        }
        if (mApp.getCurElecBook().getAll_quiz() == 1){
            //加上第一页
            pages.add(getLocalPathByUrl(((EV_Page) mApp.curElecBook.getPageList().get(0)).getPagePic()));

        }
        pageProvider.setPagePics(pages);
        mPagePicture.setPageProvider(pageProvider);
        mPagePicture.setSizeChangedObserver(new SizeChangedObserver());
        mPagePicture.setCurrentIndex(curPageNum);
        //翻页消息交给主Handler处理
        mPagePicture.setUserCurlMsgHanler(elecInnerPageMainHandler,62051);
    }

    //更新阅读进度消息
    private void uploadRead(){
        JSONObject postBodyJson = new JSONObject();
        try {
            if (mApp.getCurUserToken() != null){
                postBodyJson.put("user_id",mApp.getCurUserId());
                postBodyJson.put("deviceIdentify",mApp.getUserUUID());
                postBodyJson.put("token",mApp.getCurUserToken());
                postBodyJson.put("bookId",mApp.curElecBook.getBook_id());
                postBodyJson.put("readState",0);

                OkHttpUtil.doPostJsonAsync("http://ebook.example:5001/ebook-api/ebook/uploaduserreadbook",
                        postBodyJson.toString(), getUploadReadCallback);
            } else {
                Log.e("ElecInnerPageActivity","user token null!");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        isActivityPause = false;
        isSubHandleWork = true;

        if (isRcWorking){
            recognizeController.startRecognize();
        }

        if (!isShowingExitConfirm){
            Message subMsg = new Message();
            subMsg.what = 20011;
            postMsgToSubHandler(subMsg,0);
        }
        setButtonEnable(true);

        super.onResume();

        if (mApp.getShareFlag()){
            mApp.setShareFlag(false);
            if (null != rankingsDialog){
                rankingsDialog.shareSuccessful();
            }
        }
    }

    @Override
    protected void onStart() {
        isActivityPause = false;
        isSubHandleWork = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        isActivityPause = true;
        isSubHandleWork = false;

        if (commonTimerTask != null){
            commonTimerTask.cancel();
            commonTimerTask = null;
        }

        if (recordTimerTask != null){
            recordTimerTask.cancel();
            recordTimerTask = null;
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        isActivityPause = true;
        //处于暂停状态isSubHandleWork置为false
        isSubHandleWork = false;

        tvPeepAnswerPlay.setImageResource(R.drawable.answer_play);
        stopSoundPlayer();
        stopStarAward();
        hideFollowVoice();

        isRcWorking = recognizeController.isRecognizing();
        //停止播放语音
        tipSoundPlayer.stop();
        tipLongSoundPlayer.stopVoice();

        if (isRcWorking){
            recognizeController.stopRecognize();
        }

        if (commonTimerTask != null){
            commonTimerTask.cancel();
            commonTimerTask = null;
        }

        if (recordTimerTask != null){
            recordTimerTask.cancel();
            recordTimerTask = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (null != rankingsDialog)  rankingsDialog.dismiss();
        super.onDestroy();
        stopCurSubHandler();

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        recognizeController.exit();
        unregisterReceiver(mNetDetectReceiver);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (firstStartFlag){
            firstStartFlag = false;
            if (mApp.getCurElecBook().getPage_count() > 0){
                curBookPageTotal = mApp.getCurElecBook().getPage_count();
                arrayFinishedPages = new int[curBookPageTotal];
            } else{
                Util.showCustomToast(mActivity,mCtx,getString(R.string.elec_matter_error_page_error_tip));
            }

            //获取儿童阅读用户星级
            getUserStarTotal(elecInnerPageMainHandler, 62002, 62003);

            //获取儿童阅读字典识别
            getAsrDict(elecInnerPageMainHandler, 62004, 62005);

            mLangEnType = "en_us";
            recognizeController.setAsrEnType(mLangEnType);

            //设置当前 页码
            setCurPageShow();

            //播放速度获取
            mCurPlayerSpeed = getSpeedByAgeId(mApp.getCurElecBook().getAge_level());

            startNewPage(0);
        }
    }

    //设置按钮是否可用
    private void setButtonEnable(boolean flag){
        if(flag){
            btnRead.setEnabled(true);
            btnFollowRead.setEnabled(true);
            btnChat.setEnabled(true);
        } else{
            btnRead.setEnabled(false);
            btnFollowRead.setEnabled(false);
            btnChat.setEnabled(false);
        }
    }

    private void setCurPageShow() {
        mTVCurPage.setText(""+(curPageNum+1));
        mTVPage.setText(""+curBookPageTotal);
    }

    private class SizeChangedObserver implements CurlView.SizeChangedObserver {

        @Override
        public void onSizeChanged(int w, int h) {
            //单页显示模式
            mPagePicture.setViewMode(1);
        }
    }



}
