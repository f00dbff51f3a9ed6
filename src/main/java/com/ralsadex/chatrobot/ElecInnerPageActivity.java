/*
 * Runs an interactive picture-book reading screen. A page-curl view shows the page images, and for
 * each page the screen reads the text aloud, lets the child repeat sentences and have them scored,
 * asks spoken questions about the page, and offers a chat in which the child asks the robot
 * questions. Four inner Handler classes each run one of these modes as a chain of delayed
 * messages, and ElecInnerPageMainHandler switches between them, turns pages, and routes
 * speech-recognition results and server replies. The field curIPSStatus names the active mode, and
 * every sub-handler drops messages while it names another mode or while isSubHandleWork is false,
 * so stopping a mode discards its in-flight steps. A page normally goes from context reading to
 * question and answer and then curls to the next page; past the last page there can be a
 * whole-book chat.
 */
package com.ralsadex.chatrobot;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.iflytek.cloud.SpeechUtility;
import com.ralsadex.chatrobot.Book.AskAnswerResponse;
import com.ralsadex.chatrobot.CommUtil.AnimationUtil;
import com.ralsadex.chatrobot.CommUtil.GlideBox;
import com.ralsadex.chatrobot.CommUtil.HttpPostTask2;
import com.ralsadex.chatrobot.CommUtil.LocalResSoundPlayer;
import com.ralsadex.chatrobot.CommUtil.OKHttp.OkHttpUtil;
import com.ralsadex.chatrobot.CommUtil.OssUtil;
import com.ralsadex.chatrobot.CommUtil.RecognizeController;
import com.ralsadex.chatrobot.CommUtil.ResGetter;
import com.ralsadex.chatrobot.CommUtil.SoundPlayer;
import com.ralsadex.chatrobot.CommUtil.TalsatecEngine.JsonBeanPackage.Word;
import com.ralsadex.chatrobot.CommUtil.TalsatecEngine.TalsatecEngine;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.CommUtil.VoiceAndString;
import com.ralsadex.chatrobot.EV_Book.AsrDict;
import com.ralsadex.chatrobot.EV_Book.BookDetailInfo;
import com.ralsadex.chatrobot.EV_Book.EV_BookTools;
import com.ralsadex.chatrobot.EV_Book.EV_ChatNLPResponse;
import com.ralsadex.chatrobot.EV_Book.EV_ContextQuestion;
import com.ralsadex.chatrobot.EV_Book.EV_Page;
import com.ralsadex.chatrobot.User.UserInfo;
import com.ralsadex.chatrobot.View.CurlView.CurlPage;
import com.ralsadex.chatrobot.View.CurlView.CurlView;
import com.ralsadex.chatrobot.View.ElecPageDialogue;
import com.ralsadex.chatrobot.View.ElecPageDialogueAdapter;
import com.ralsadex.chatrobot.View.ExitConfirmDialog;
import com.ralsadex.chatrobot.View.InnerRankingsDialog;
import com.ralsadex.chatrobot.View.MarkDialog;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ElecInnerPageActivity extends BaseActivity
        implements View.OnClickListener {
    /**
     * Result codes given to RecognizeController in onCreate for finished and failed recognition;
     * the main handler either restarts recognition or forwards them to the active sub-handler. The
     * chat handler's own MSG_LISTEN_START and MSG_LISTEN_FAILED have the same values, 5001 and
     * 5002, so a forwarded result arrives there under those names.
     */
    public static final int MSG_ELEC_INNER_RC_FINISHED = 5001;
    public static final int MSG_ELEC_INNER_RC_FAILED = 5002;
    /**
     * The answer handler re-posts a recognition result to itself under
     * MSG_ELEC_INNER_CONVERT_RC_FINISHED when its isConvert flag is set, instead of scoring it.
     */
    public static final int MSG_ELEC_INNER_CONVERT_RC_FINISHED = 5011;
    public static final int MSG_ELEC_INNER_CONVERT_RC_FAILED = 5012;

    /**
     * Main-handler codes for page flow and mode switches. Some values reappear inside sub-handlers
     * with other names: 20011 is also the chat handler's ASR_TASK_STATUS_PICKING_UP and 20012 its
     * ASR_TASK_STATUS_PICKED_UP, so CONTINUE and SHOW_USER_SPEAKING routed to the chat mode land
     * in those cases.
     */
    public static final int MSG_ELEC_INNER_START_NEWPAGE = 20000;
    public static final int MSG_ELEC_INNER_PAGE_FINISHED_ONE_PAGE = 20001;
    public static final int MSG_ELEC_INNER_PAGE_READ = 20002;
    public static final int MSG_ELEC_INNER_PAGE_SWITCH_CONTEXT_ASK = 20003;
    public static final int MSG_ELEC_INNER_PAGE_SWITCH_POINT_ASK = 20004;
    public static final int MSG_ELEC_INNER_PAGE_SWITCH_CHAT = 20005;
    public static final int MSG_ELEC_INNER_STOP_SUB_HANDLER = 20006;
    public static final int MSG_ELEC_INNER_PAGE_FINISHED_THIS_BOOK = 20007;
    public static final int MSG_ELEC_INNER_PAGE_EXIT = 20008;
    public static final int MSG_ELEC_VOICE_COMMAND_GLOBAL = 20009;
    public static final int MSG_ELEC_INNER_PAGE_CONTINUE = 20011;
    public static final int MSG_ELEC_INNER_PAGE_SHOW_USER_SPEAKING = 20012;
    public static final int MSG_ELEC_INNER_PAGE_BTN_ENABLE = 20013;
    public static final int MSG_ELEC_INNER_PAGE_FOLLOW_READ = 20014;
    public static final int MSG_ELEC_INNER_PAGE_SWITCH_CHAT_GLOBAL = 20050;

    /**
     * Codes that bracket the reading and answering modes: the read and answer sub-handlers begin
     * on CTX_READ_START and CTX_ANSWER_START, and the main handler reacts to the FINISHED and
     * NO_QUESTION codes by moving to the next step of the page.
     */
    public static final int MSG_ELEC_INNER_PAGE_CTX_READ_START = 30000;
    public static final int MSG_ELEC_INNER_PAGE_CTX_READ_FINISHED = 30900;

    public static final int MSG_ELEC_INNER_PAGE_FOLLOW_READ_START = 31000;
    public static final int MSG_ELEC_INNER_PAGE_FOLLOW_READ_FINISHED = 31900;

    public static final int MSG_ELEC_INNER_PAGE_CTX_ANSWER_START = 40000;
    public static final int MSG_ELEC_INNER_PAGE_CTX_ANSWER_FINISHED = 40900;
    public static final int MSG_ELEC_INNER_PAGE_CTX_ANSWER_NO_QUESTION = 40901;

    public static final int MSG_ELEC_GOTO_BOOK_DETAIL = 20017;

    /**
     * Code under which the curl view reports gestures to the main handler; arg1 selects forward
     * (0), backward (1), already-last (2) or already-first (3), and arg2 carries the new page
     * index.
     */
    public static final int MSG_PAGE_PICTURE_CURL = 62051;

    /**
     * These values equal private constants of InnerPageSubChatWithRobot (60000, 60001 and 60901 to
     * 60906), where the chat start messages and the chat guide steps actually use them.
     */
    public static final int MSG_INNER_PAGE_CHAT_START = 60000;
    public static final int MSG_GLOBAL_CHAT_START = 60001;
    public static final int MSG_PAGE_CHAT_PROCESS = 60901;
    public static final int SUB_MSG_PAGE_CHAT_GUIDE_START = 60902;
    public static final int SUB_MSG_PAGE_CHAT_GUIDE_NEXT = 60903;
    public static final int MSG_TOTAL_CHAT_PROCESS = 60904;
    public static final int SUB_MSG_TOTAL_CHAT_GUIDE_START = 60905;
    public static final int SUB_MSG_TOTAL_CHAT_GUIDE_NEXT = 60906;

    /**
     * Sent to the active sub-handler when the skip-guide button is tapped; it has the same value
     * as the chat handler's MSG_SKIP_ASK_GUIDE, 61001.
     */
    public static final int MSG_ELEC_INNER_USER_GUIDE_FINISHED = 61001;

    //SUB_MSG should not overlap any of the other handler msg
    public final int SUB_MSG_CTX_ANSWER = 40001;
    public final int SUB_MSG_CTX_ANSWER_PLAY_QUESTION = 40002;
    public final int SUB_MSG_CTX_ANSWER_PLAY_QUESTION_FINISHED = 40003;
    public final int SUB_MSG_CTX_ANSWER_NLP_REQUEST = 40004;
    public final int SUB_MSG_CTX_ANSWER_NLP_RESPONSE = 40005;
    public final int SUB_MSG_CTX_ANSWER_NLP_REQUEST_FAILED = 40006;
    public final int SUB_MSG_CTX_ANSWER_EVALUATE= 40007;
    public final int SUB_MSG_CTX_ASK_START_STAR_AWARD= 40008;
    public final int SUB_MSG_CTX_ASK_STOP_STAR_AWARD= 40009;
    public final int SUB_MSG_CTX_ASK_PLAY_STAND_ANSWER= 40010;
    public final int SUB_MSG_CTX_ASK_FINISH_ONE_ANSWER= 40011;
    public final int SUB_MSG_CTX_ASK_PEEP_ENABLE= 40012;
    public final int SUB_MSG_CTX_ANSWER_START_ASR = 40013;
    public final int SUB_MSG_CTX_ANSWER_GUIDE_START = 40014;
    public final int SUB_MSG_CTX_ANSWER_GUIDE_NEXT = 40015;
    public final int SUB_MSG_CTX_ANSWER_STAR_PICKUP_SHOW = 40016;
    public final int SUB_MSG_CTX_ANSWER_STAR_PICKUP_HIDE = 40017;
    public final int SUB_MSG_CTX_ANSWER_PEEP_PLAY = 40044;
    public final int SUB_MSG_ANSWER_GIF_HEAD_HIDE = 40045;

    /**
     * Index into listContextQuestion of the question being asked. The answer handler advances it
     * after a two- or three-star answer, after a failed NLP request and after the reference answer
     * has been played, and resets it to 0 for each new context.
     */
    private int curContextQuestion = 0;
    /**
     * When true, the next NLP reply is played as the reference answer instead of being scored;
     * every question start clears it.
     */
    private boolean nlpGetStandAnswer = false;

    final int SCORE_TYPE_ANSWER = 0;
    final int SCORE_TYPE_ASK = 1;
    final int SCORE_TYPE_FOLLOW = 2;
    int scoreType = 0;

    private boolean isShowingStarAwardGuide = false;
    boolean isSSound_Playing = false;

    float MIN_SPEED = 0.75F;
    float MAX_SPEED = 1.0F;
    /**
     * Playback rate passed with every page, question and answer clip; onWindowFocusChanged sets it
     * from the book's age level through getSpeedByAgeId.
     */
    float mCurPlayerSpeed = 1.0F;

    /**
     * Values of curIPSStatus, one per mode. STARTING means no sub-handler owns the screen:
     * postMsgToSubHandler then refuses messages and stopCurSubHandler does nothing.
     * CHAT_WITH_ROBOT is 15, the value the chat handler tests through its own
     * INNER_PAGE_STATUS_PAGE_CHAT_DEMO_TIPS1.
     */
    public static final int ELEC_IPS_STATUS_STARTING = 10;
    public static final int ELEC_IPS_STATUS_CONTEXT_READING = 11;
    public static final int ELEC_IPS_STATUS_CONTEXT_ANSWER = 12;
    public static final int ELEC_IPS_STATUS_POINT_READING = 14;
    public static final int ELEC_IPS_STATUS_CHAT_WITH_ROBOT = 15;
    public static final int ELEC_IPS_STATUS_FOLLOW_READING = 16;
    public static final int ELEC_IPS_STATUS_USER_GUIDE = 17;

    private static final String TAG = "ElecInnerPageActivity";
    public Activity mActivity;
    private MainApp mApp;
    private UserInfo mUserInfo;
    private String mLangEnType;
    private ImageButton btnBack, btnRead, btnFollowRead, btnChat;
    private LinearLayout mTVContextLayout;
    private TextView mTVContextString, mTVFollowReadOrgContent, mTVUserGuideFingureTipInfo;
    private TextView mTVFollowReadUserContent, mTVUserGuideTipInfo, mTVCurPage;
    private RecyclerView mListDialog;
    /**
     * Questions of the current page context, shuffled by the answer handler; playAnswerText and
     * nlpUploadAnswer read the entry at curContextQuestion.
     */
    private List<EV_ContextQuestion> listContextQuestion;
    /**
     * Clip lists for the peep-panel playback: the answers of the current question, or the audio of
     * the page's first context. They are walked one clip at a time by mCurrentAnswerAudioIndex and
     * mCurrentQuestionAudioIndex as each clip ends.
     */
    private String[] mAnswerAudioList;
    private String[] mQuestionAudioList;
    private int mCurrentAnswerAudioIndex;
    private int mCurrentQuestionAudioIndex;
    private RelativeLayout mFrameContentRead, mFrameDialog, mFrameFollowRead;
    private ImageView mIVDialogHead, mIVHeadRead, mIVHeadFollowRead, mIVUserGuideCircleMark, mIVUserGuideFingureMark;
    private GifImageView mGifIVDialogHead, mGifIVHeadRead, mGifIVHeadFollowRead, mGlobalAnswerPlay;
    private GifImageView btnStartRecord;
    private LinearLayout mPageLayout;
    /**
     * Active mode, one of the ELEC_IPS_STATUS values. It decides which sub-handler
     * postMsgToSubHandler and stopCurSubHandler address, and each sub-handler ignores messages
     * while it holds another value.
     */
    private int curIPSStatus;
    private TextView mTVPage, mTVChatTipInfoContent, mTVChatTipInfoQuestion;
    /**
     * tipSoundPlayer plays short bundled effects and is stopped before any page audio starts;
     * tipLongSoundPlayer plays the longer guide and exit voices and is stopped separately.
     */
    public LocalResSoundPlayer tipSoundPlayer;
    public LocalTipPlayer tipLongSoundPlayer;
    /**
     * Backs soundPlayer, which plays the book's page, question and answer audio. The exit path
     * releases soundPlayer and sets this field to null, so onDestroy skips its own release.
     */
    public MediaPlayer mediaPlayer;
    private RelativeLayout mFramePagePicture;
    private CurlView mPagePicture;
    private RelativeLayout mRelativeLayoutFrameChatBox;
    private RelativeLayout mRelativeLayoutFrameChatTipInfo;

    private Button mBtnUserGuideIgnore;
    private ImageView mAskMark;
    private RelativeLayout mRLUserGuideFrame;
    private CircleImageView mIVUserHead;
    private TextView tvTotalAward;
    private RelativeLayout mRLFrameStarAward;
    private ImageView mGetStarGif;
    private ImageView mIVLogoTotalChat;
    private ImageView mTranslationCN;

    private RelativeLayout tvPeepAnswer;
    private GifImageView tvPeepAnswerPlay;
    private TextView tvPeepAnswerText;
    private ImageView tvPeepAnswerTitle;

    public TalsatecEngine mTalsatecEngine;
    private EV_Page curPage;
    public SoundPlayer soundPlayer;

    /**
     * One main handler and four mode handlers, all built with the no-argument Handler constructor
     * on the UI thread in onCreate, so their messages run one at a time on the main looper and
     * never overlap with UI code.
     */
    public ElecInnerPageMainHandler elecInnerPageMainHandler;
    private InnerPageSubChatWithRobot innerSubChatWithRobotHandler;
    private InnerPageSubContextAnswerHandler innerSubCtxAskAnswerHandler;
    private InnerPageSubContextReadHandler innerSubCtxReadHandler;
    private InnerPageSubFollowReadHandler innerSubFollowReadHandler;

    /**
     * Timer tasks cancelled on pause and stop and, for tipTimerTask, when the mic is tapped or the
     * chat handler stops; each is set to null after cancel so a later check finds nothing to
     * cancel.
     */
    private TimerTask commonTimerTask = null;
    private TimerTask recordTimerTask = null;
    private TimerTask tipTimerTask = null;

    /**
     * One slot per page; the main handler sets a page's slot to 1 when its context reading
     * finishes. It is allocated on first focus, and only when the book has pages.
     */
    private int[] arrayFinishedPages;

    /**
     * Whether recognition was running when the activity paused, so onResume can restart it.
     */
    private boolean isRcWorking = false;

    /**
     * While true the main handler drops every message; dropped messages are not replayed, and
     * onResume restarts the current step instead.
     */
    private boolean isActivityPause = false;

    /**
     * True only between a mic tap in resetRecordStartBtn and the next recognition result. While it
     * is true the main handler forwards results to the active sub-handler instead of simply
     * restarting recognition.
     */
    private boolean mAsrToSubHandler= false;

    /**
     * firstStartFlag limits the setup in onWindowFocusChanged to the first focus gain.
     * isSubHandleWork gates every sub-handler: when false they return at once, so pending messages
     * are lost rather than delayed.
     */
    private boolean firstStartFlag = true;
    private boolean isSubHandleWork = false;

    private RecognizeController recognizeController;

    /**
     * 0-based index of the page on screen. It is restored from the intent, clamped to the page
     * list by several handlers before use, and shown 1-based by setCurPageShow.
     */
    private int curPageNum = 0;
    private int curBookPageTotal = 0;
    /**
     * Star count shown in tvTotalAward: loaded from the server on first focus, then raised locally
     * by uploadStar without waiting for the server.
     */
    private int totalAward = 0;
    private boolean isCurrentPageFinish = false;
    /**
     * mIsAskMode decides, in the chat handler, whether a robot answer ends in a mark dialog (true)
     * or a star award (false); the ask-mark button toggles it. mIsInnerChatMode selects the peep
     * content: question tips when true, answers when false.
     */
    private boolean mIsAskMode = true;
    private boolean mIsInnerChatMode = false;
    /**
     * Set once the last page is reached or curled past; it picks the goodbye voice in the exit
     * dialog and is passed to the rankings dialog.
     */
    private Boolean mIsTotalBookFinished = false;
    /**
     * Guide flags loaded from local storage in onCreate. Only the Done flags decide whether a
     * guide shows. The userXGuideFinished methods store the first_done key on the first completion
     * and the done key on a later one, so a guide is stored as done after being finished twice, or
     * at once by the skip button.
     */
    private Boolean isUserReadGuideDone = false;
    private Boolean isUserReadGuideFirst = false;

    private Boolean isUserAnswerGuideDone = false;
    private Boolean isUserAnswerGuideFirst = false;

    private Boolean isUserFollowGuideDone = false;
    private Boolean isUserFollowGuideFirst= false;

    private Boolean isUserPageAskGuideDone = false;
    private Boolean isUserPageAskGuideFirst = false;

    private Boolean isUserTotalAskGuideDone = false;
    private Boolean isUserTotalAskGuideFirst = false;

    private Boolean isUserStarAwardGuideFirst = false;
    private Boolean isUserStarAwardGuideDone = false;

    /**
     * mStarAwardGuideNeeded is true unless both star-award keys were already stored; showStarAward
     * shows that guide once and clears the flag. mIsSupportSliding is cleared while a star award,
     * star pickup or follow-read playback panel is up, and set again when they close.
     */
    private Boolean mStarAwardGuideNeeded = false;
    private Boolean mIsSupportSliding = true;

    /**
     * Server word map that asrResultCorrect uses to rewrite recognised answers; it stays null
     * until the dictionary request succeeds.
     */
    private AsrDict mAsrDict = null;

    /**
     * Request counters for the two first-focus requests. Each call raises its counter and the
     * failure case retries while the counter is at most 3, so a failing request is sent at most
     * four times: calls raise it to 1, 2, 3 and 4, and the fourth failure finds 4, which is above
     * 3.
     */
    private int mGetStarTotalRetry = 0;
    private int mGetAsrDictRetry = 0;
    public static final int MSG_ELCE_UPLOAD_STAR_SUCCESS = 62000;
    public static final int MSG_ELCE_UPLOAD_STAR_FAIL  = 62001;
    public static final int MSG_GET_USER_STAR_TOTAL_SUCCESS = 62002;
    public static final int MSG_GET_USER_STAR_TOTAL_FAIL = 62003;
    public static final int MSG_GET_ASR_DICT_SUCCESS = 62004;
    public static final int MSG_GET_ASR_DICT_FAILED = 62005;

    public static final int MSG_BTN_REREAD_PRESSED = 62050;

    /**
     * Set while the whole-book chat runs past the last page, so a backward curl returns to the
     * last real page instead of using the curl index.
     */
    public boolean isTotalChatting = false;

    /**
     * Bits for recognizeController.setCmdRunMask: 1 global, 2 question and answer, 4 chat. The
     * answer handler passes 3 (1 or 2), the chat handler 5 (1 or 4), and every stopHandler sets it
     * back to 1.
     */
    public static final int mCmdMaskGlobal = 1;
    public static final int mCmdMaskQAndA = 1 << 1;
    public static final int mCmdMaskChat = 1 << 2;

    /**
     * Receives the two network-state broadcasts registered in onCreate and only logs them; it is
     * unregistered in onDestroy.
     */
    NetDetectReceiver mNetDetectReceiver = new NetDetectReceiver();

    class NetDetectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.ralsadex.chatrobot.ndserver.network.valid")) {
                Log.e("ServiceTest", "---ElecInnerPageActivity recv NET_VALID MSG");
            } else if(intent.getAction().equals("com.ralsadex.chatrobot.ndserver.network.invalid")) {
                Log.e("ServiceTest", "---ElecInnerPageActivity recv NET_INVALID MSG");
            }
        }
    }

    /**
     * Created when the user confirms exit, unless the user is a guest. Its exit button and a later
     * back press both lead to exitToBookChoicePage.
     */
    private InnerRankingsDialog rankingsDialog;
    private InnerRankingsDialog.OnClickListener rankOnclickListener = new InnerRankingsDialog.OnClickListener(){
        @Override
        public void exitOnClick() {
            exitToBookChoicePage();
        }
    };

    public Typeface FONT_NotoSansTC_Bold;

    private Context mCtx;

    /**
     * Callback for uploadRead. On HTTP 200 it stores is_refresh_my_elec_book = true locally; other
     * status codes and connection errors are only logged. The body is read before the status
     * check, so it is consumed in both cases.
     */
    private okhttp3.Callback getUploadReadCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, "getUploadReadCallback http connect error!!!");
        }
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String ret;
            ret = response.body().string();
            if (response.code() == 200) {
                Util.saveValueToLocal(mCtx, "is_refresh_my_elec_book", true);
                Log.e(TAG, "get uploadRead:" + ret);
            } else {
                Log.e(TAG, "uploadRead http response error code:" +
                        response.code());
            }

        }
    };

    static {
        // Runs when the class is initialised, before any instance exists; if the library cannot be
        // found, the class fails to load.
        System.loadLibrary("native-lib-vad");
    }

    /**
     * Blocks a second exit dialog and stops onResume from sending CONTINUE to the current mode
     * while the dialog is up.
     */
    private boolean isShowingExitConfirm = false;
    public ExitConfirmDialog exitConfirmDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("ElecInnerPageActivity", "onCreate ----->");
        setFullScreen();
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
                MSG_ELEC_INNER_RC_FINISHED, MSG_ELEC_INNER_RC_FAILED);
        // Only the global command bit is enabled until a mode widens the mask.
        recognizeController.setCmdRunMask(mCmdMaskGlobal);
        recognizeController.prepare();
        //tip声音播放
        tipSoundPlayer = new LocalResSoundPlayer(this);

        tipLongSoundPlayer = new LocalTipPlayer();

        mediaPlayer = new MediaPlayer();
        // soundPlayer wraps the MediaPlayer created just above; both must exist before any mode
        // plays page audio.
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
        // The chat button only gets a listener when the book has per-page questions (page_quiz 1);
        // otherwise it is hidden, and startContextRead keeps it hidden on every page.
        if (mApp.getCurElecBook() != null && mApp.getCurElecBook().getPage_quiz() == 1){
            btnChat.setOnClickListener(this);
        } else {
            btnChat.setVisibility(View.INVISIBLE);
        }

        mTVPage    = (TextView) findViewById(R.id.page);
        mTVCurPage = (TextView) findViewById(R.id.page_current);
        mPageLayout = (LinearLayout) findViewById(R.id.page_layout);

        // Engine that follow reading uses to record the child reading a sentence, score it word by
        // word and play the recording back.
        mTalsatecEngine = new TalsatecEngine(this);
        mTalsatecEngine.initTalsatecEngine();

        tvTotalAward = (TextView) findViewById(R.id.tv_total_award);
        //初始化时显示记录星星的布局
        mRLFrameStarAward = (RelativeLayout) findViewById(R.id.frame_start_award);

        //背景图
        mActivity.getWindow().getDecorView().setBackgroundResource(R.drawable.elec_activity_read_bg_inner);

        tvPeepAnswer = (RelativeLayout) findViewById(R.id.peep_answer);

        tvPeepAnswerText = (TextView) findViewById(R.id.peep_answer_text);
        // Scrolling movement lets the long text boxes below be scrolled by touch; the reading
        // handler also scrolls mTVContextString in code.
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

        // Guide flags are read once here; later writes to storage reach these fields only through
        // the skip button.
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

        // The two network actions must match the strings tested in NetDetectReceiver.onReceive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralsadex.chatrobot.ndserver.network.valid");
        intentFilter.addAction("com.ralsadex.chatrobot.ndserver.network.invalid");
        registerReceiver(mNetDetectReceiver,intentFilter);

        //获取上次的 位置
        curPageNum = getIntent().getIntExtra("lastread_bookpage",0);
        // 页码越界时从第一页开始
        if (curPageNum < 0 || curPageNum > mApp.getCurElecBook().getPage_count()-1){
            // Out-of-range saved indexes fall back to the first page: with 10 pages, 10 or -1
            // becomes 0, while 0 to 9 are kept.
            curPageNum = 0;
        }
        // initPagePicture needs the final curPageNum, because it opens the curl view at that
        // index; uploadRead then reports the book as being read.
        initPagePicture();
        uploadRead();
    }

    //获取本地地址
    private String getLocalPathByUrl(String urlPath){
        // Keeps only the last path segment of the URL and looks for that file name in the current
        // book's resource folder, so ".../pics/p3.jpg" maps to "<book dir>/p3.jpg". Returns null
        // when the file is missing, which later makes PageProvider draw a plain white page.
        String[] picNameArr = urlPath.split("/");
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
        // Builds one local image path per page, in page order. When the book has a whole-book quiz
        // (all_quiz 1) the first page's image is appended once more, so the curl view has
        // page_count + 1 pages; curling past the last real page then reports index page_count,
        // which the main handler turns into the whole-book chat.
        mPagePicture = (CurlView) findViewById(R.id.page_picture_show);
        PageProvider pageProvider = new PageProvider();
        //先实例化对象
        List<String> pages = new ArrayList<>();

        int pageTotal = mApp.curElecBook.getPage_count();
        for (int i=0; i<pageTotal; i++){
            pages.add(getLocalPathByUrl(mApp.curElecBook.getPageList().get(i).getPagePic()));
        }
        if (mApp.getCurElecBook().getAll_quiz() == 1){
            //加上第一页
            pages.add(getLocalPathByUrl(mApp.curElecBook.getPageList().get(0).getPagePic()));

        }
        pageProvider.setPagePics(pages);
        mPagePicture.setPageProvider(pageProvider);
        mPagePicture.setSizeChangedObserver(new SizeChangedObserver());
        mPagePicture.setCurrentIndex(curPageNum);
        //翻页消息交给主Handler处理
        mPagePicture.setUserCurlMsgHanler(elecInnerPageMainHandler,MSG_PAGE_PICTURE_CURL);
    }

    //更新阅读进度消息
    private void uploadRead(){
        // Posts the book as being read (readState 0) with the user id, device id and token;
        // without a token it only logs. The reply is handled by getUploadReadCallback.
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
        // Re-opens the sub-handler gate and restarts recognition if onPause found it running.
        // CONTINUE then restarts the current step, because messages that arrived while paused were
        // dropped: reading restarts the page text, answering replays the question, follow reading
        // restarts the sentence list, and in chat the value equals ASR_TASK_STATUS_PICKING_UP,
        // which shows the robot tip again.
        isActivityPause = false;
        isSubHandleWork = true;

        if (isRcWorking){
            recognizeController.startRecognize();
        }

        if (!isShowingExitConfirm){
            Message subMsg = new Message();
            subMsg.what = MSG_ELEC_INNER_PAGE_CONTINUE;
            postMsgToSubHandler(subMsg,0);
        }
        setButtonEnable(true);

        super.onResume();

        // The app's share flag is consumed here, once, and reported to an open rankings dialog.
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
        // Closes both gates and cancels any pending timer tasks; the fields are set to null so
        // onPause or a later stop finds nothing to cancel.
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
        // The gates are closed first, so any audio-end or timer message that arrives after this
        // point is dropped by the handlers.
        isActivityPause = true;
        //处于暂停状态isSubHandleWork置为false
        isSubHandleWork = false;

        tvPeepAnswerPlay.setImageResource(R.drawable.answer_play);
        stopSoundPlayer();
        stopStarAward();
        hideFollowVoice();

        // Read before stopping, so onResume knows whether to restart recognition.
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
        // The rankings dialog is dismissed first so its window does not outlive the activity.
        // mediaPlayer is already null if the exit path released the player.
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
        // Runs on the first focus gain only. It sizes arrayFinishedPages, starts the star-total
        // and ASR-dictionary requests, fixes recognition to US English, shows the page number,
        // picks the audio speed and starts the first page. Later focus changes do nothing here.
        if (firstStartFlag){
            firstStartFlag = false;
            if (mApp.getCurElecBook().getPage_count() > 0){
                curBookPageTotal = mApp.getCurElecBook().getPage_count();
                arrayFinishedPages = new int[curBookPageTotal];
            } else{
                // With no pages only a toast is shown, and arrayFinishedPages stays null.
                Util.showCustomToast(mActivity,mCtx,getString(R.string.elec_matter_error_page_error_tip));
            }

            //获取儿童阅读用户星级
            getUserStarTotal(elecInnerPageMainHandler, MSG_GET_USER_STAR_TOTAL_SUCCESS, MSG_GET_USER_STAR_TOTAL_FAIL);

            //获取儿童阅读字典识别
            getAsrDict(elecInnerPageMainHandler, MSG_GET_ASR_DICT_SUCCESS, MSG_GET_ASR_DICT_FAILED);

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
        // The three mode buttons are enabled or disabled together. Click handlers disable them and
        // rely on a delayed MSG_ELEC_INNER_PAGE_BTN_ENABLE to turn them back on.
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
        // The page number is shown 1-based: curPageNum 0 in a 12-page book shows "1" and "12".
        mTVCurPage.setText(""+(curPageNum+1));
        mTVPage.setText(""+curBookPageTotal);
    }

    /**
     * Runs on every size change of the curl view, so the single-page mode is applied again after
     * each layout.
     */
    private class SizeChangedObserver implements CurlView.SizeChangedObserver {

        @Override
        public void onSizeChanged(int w, int h) {
            //单页显示模式
            mPagePicture.setViewMode(1);
        }
    }



    /*******************************************************************************************/


    /**************************** Button onClick Method Define ********************************************/

    private void setBtnReadPressed(boolean isPressed){
        // The pressed look is the highlighted icon, a background and 1.2x scale; released restores
        // the plain icon, a transparent background and 1x scale. The follow and chat variants
        // below do the same for their buttons.
        if(isPressed){
            btnRead.setImageResource(R.drawable.btn_re_read_pressed);
            btnRead.setBackgroundResource(R.drawable.btn_read_bg);
            btnRead.setScaleX(1.2f);
            btnRead.setScaleY(1.2f);
        }else{
            btnRead.setImageResource(R.drawable.btn_re_read);
            btnRead.setBackgroundColor(Color.TRANSPARENT);
            btnRead.setScaleX(1f);
            btnRead.setScaleY(1f);
        }
    }

    private void setBtnFollowPressed(boolean isPressed){
        if(isPressed){
            btnFollowRead.setImageResource(R.drawable.btn_follow_read_pressed);
            btnFollowRead.setBackgroundResource(R.drawable.btn_follow_and_chat_bg);
            btnFollowRead.setScaleX(1.2f);
            btnFollowRead.setScaleY(1.2f);
        }else{
            btnFollowRead.setImageResource(R.drawable.btn_follow_read);
            btnFollowRead.setBackgroundColor(Color.TRANSPARENT);
            btnFollowRead.setScaleX(1f);
            btnFollowRead.setScaleY(1f);
        }
    }

    private void setBtnChatPressed(boolean isPressed){
        if(isPressed){
            btnChat.setImageResource(R.drawable.btn_to_chat_pressed);
            btnChat.setBackgroundResource(R.drawable.btn_follow_and_chat_bg);
            btnChat.setScaleX(1.2f);
            btnChat.setScaleY(1.2f);
        }else{
            btnChat.setImageResource(R.drawable.btn_to_chat);
            btnChat.setBackgroundColor(Color.TRANSPARENT);
            btnChat.setScaleX(1f);
            btnChat.setScaleY(1f);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.user_guide_ignore:                                                    //用户跳过引导

                // Stores both keys of every guide so none show again, and sets the in-memory Done
                // flags of the five guides that test them. The sub-handler of the current mode is
                // then told to drop its guide and continue.
                View user_guide_ignore = findViewById(R.id.user_guide_ignore);
                user_guide_ignore.setVisibility(View.INVISIBLE);

                Util.saveValueToLocal(mCtx, "is_user_read_guide_done", true);
                Util.saveValueToLocal(mCtx, "is_user_read_guide_first_done", true);

                Util.saveValueToLocal(mCtx, "is_user_answer_guide_done", true);
                Util.saveValueToLocal(mCtx, "is_user_answer_guide_first_done", true);

                Util.saveValueToLocal(mCtx, "is_user_follow_guide_done", true);
                Util.saveValueToLocal(mCtx, "is_user_follow_guide_first_done", true);

                Util.saveValueToLocal(mCtx, "is_user_page_ask_guide_done", true);
                Util.saveValueToLocal(mCtx, "is_user_page_ask_guide_first_done", true);

                Util.saveValueToLocal(mCtx, "is_user_total_ask_guide_done", true);
                Util.saveValueToLocal(mCtx, "is_user_total_ask_guide_first_done", true);
                
                Util.saveValueToLocal(mCtx, "is_user_star_award_guide_done", true);
                Util.saveValueToLocal(mCtx, "is_user_star_award_guide_first_done", true);

                isUserReadGuideDone = true;
                isUserAnswerGuideDone = true;
                isUserFollowGuideDone = true;
                isUserPageAskGuideDone = true;
                isUserTotalAskGuideDone = true;

                // The chat handler is reached with its own MSG_SKIP_ASK_GUIDE, which has the same
                // value as the code sent to the other three handlers.
                switch(curIPSStatus) {     //通知当前工作的子Handler用户已跳过引导
                    case ELEC_IPS_STATUS_CONTEXT_READING: {
                        innerSubCtxReadHandler.sendEmptyMessage(MSG_ELEC_INNER_USER_GUIDE_FINISHED);
                        break;
                    }

                    case ELEC_IPS_STATUS_CONTEXT_ANSWER: {
                        innerSubCtxAskAnswerHandler.sendEmptyMessage(MSG_ELEC_INNER_USER_GUIDE_FINISHED);
                        break;
                    }

                    case ELEC_IPS_STATUS_FOLLOW_READING: {
                        innerSubFollowReadHandler.sendEmptyMessage(MSG_ELEC_INNER_USER_GUIDE_FINISHED);
                        break;
                    }

                    case ELEC_IPS_STATUS_CHAT_WITH_ROBOT: {
                        innerSubChatWithRobotHandler.sendEmptyMessage(InnerPageSubChatWithRobot.MSG_SKIP_ASK_GUIDE);
                        break;
                    }

                }

                Log.e("ElecInnerPageActivity", " ------------USER IGNORE GUIDE--------");

                break;

            case R.id.btn_back: {                                                            //返回按键

                processUserBackEvent();

                break;
            }

            case R.id.ask_mark: {
                // Toggles mIsAskMode and its icon: the pressed icon means ask mode, where a chat
                // answer ends in a mark dialog rather than a star award.
                if (mIsAskMode) {
                    mIsAskMode = false;
                    mAskMark.setBackground(getResources().getDrawable(R.drawable.mark_ask_normal));
                } else {
                    mIsAskMode = true;
                    mAskMark.setBackground(getResources().getDrawable(R.drawable.mark_ask_pressed));
                }

                break;
            }

            case R.id.global_answer_play:{

                // Only swaps in the looping animation; no audio is started here.
                try {

                    // 播放再来一遍的gif图片

                    GifDrawable gifDrawable = new GifDrawable(getResources(), R.drawable.answer_gif);

                    gifDrawable.setLoopCount(0); //循环播放原始帧

                    mGlobalAnswerPlay.setImageDrawable(gifDrawable);

                } catch (IOException e) {

                    e.printStackTrace();

                }

                break;

            }

            case R.id.answer_play:{

                // The peep panel's play button plays the page's question audio in chat mode and
                // the current question's answers otherwise.
                if (mIsInnerChatMode) {
                    playQuestionText();
                } else {
                    playAnswerText();
                }

                break;

            }

            case R.id.btn_chat: {
                // Enters chat mode and gives the peep panel its shorter question size, 1086 x 484,
                // placed 800 px past the left edge; the slide-in animation later moves it 740 px
                // to the right.
                mIsInnerChatMode = true;

                RelativeLayout.LayoutParams tvAnswerLayoutParams = new RelativeLayout.LayoutParams(1086,484);

                tvAnswerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                tvAnswerLayoutParams.setMargins(-800,0,0, Util.dp2px(mCtx,15));

                tvPeepAnswer.setLayoutParams(tvAnswerLayoutParams);

                tvPeepAnswer.setBackground(getResources().getDrawable(R.drawable.elec_peep_question));

                if (curIPSStatus != ELEC_IPS_STATUS_CHAT_WITH_ROBOT) {      //已处于与机器人聊天状态时不重新进入
                    elecInnerPageMainHandler.sendEmptyMessage(MSG_ELEC_INNER_PAGE_SWITCH_CHAT);

                    // The main handler's SWITCH_CHAT case clears its queue, including the 1000 ms
                    // BTN_ENABLE posted just below, so startChat's own 400 ms BTN_ENABLE is the
                    // one that turns the buttons back on.
                    setButtonEnable(false);

                   setBtnReadPressed(false);
                   setBtnFollowPressed(false);
                   setBtnChatPressed(true);

                    //延时后再次打开按钮
                    elecInnerPageMainHandler.sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_BTN_ENABLE,1000);

                }

                // 停止播放跟我读的声音
                hideFollowVoice();

                break;

            }

            case R.id.elec_inner_read: {                        //再来一遍的点击函数

                // Leaves chat mode and gives the peep panel its taller answer size, then restarts
                // this page's reading through MSG_BTN_REREAD_PRESSED. That case clears the main
                // queue, including the 1000 ms BTN_ENABLE, and startContextRead posts its own 1500
                // ms one.
                mIsInnerChatMode = false;

                RelativeLayout.LayoutParams tvAnswerLayoutParams = new RelativeLayout.LayoutParams(1086,808);

                tvAnswerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                tvAnswerLayoutParams.setMargins(-800,0,0, Util.dp2px(mCtx,10));

                tvPeepAnswer.setLayoutParams(tvAnswerLayoutParams);

                tvPeepAnswer.setBackground(getResources().getDrawable(R.drawable.elec_peep_answer));

                setButtonEnable(false);

               setBtnReadPressed(true);
               setBtnFollowPressed(false);
               setBtnChatPressed(false);

                //延时后再次打开按钮
                elecInnerPageMainHandler.sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_BTN_ENABLE,1000);

                // 直接播放本页再来一遍
                elecInnerPageMainHandler.sendEmptyMessage(MSG_BTN_REREAD_PRESSED);

                // 停止播放跟我读的声音
                hideFollowVoice();
                
                break;

            }

            case R.id.elec_inner_followread: {

                // The main handler's FOLLOW_READ case clears its queue, so the 1000 ms BTN_ENABLE
                // from startFollowRead replaces the one posted here.
                setButtonEnable(false);

                setBtnReadPressed(false);
                setBtnFollowPressed(true);
                setBtnChatPressed(false);

                //延时后再次打开按钮
                elecInnerPageMainHandler.sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_BTN_ENABLE,1000);

                // 直接开启跟我读模式
                elecInnerPageMainHandler.sendEmptyMessage(MSG_ELEC_INNER_PAGE_FOLLOW_READ);

                // 停止播放跟我读的声音
                hideFollowVoice();
                
                break;

            }


        }
    }


    @Override
    public void onBackPressed() {
        // The system back key and the on-screen back button take the same path.
        processUserBackEvent();
    }

    private void processUserBackEvent() {

        if (rankingsDialog != null) {           //有可能正在查看Rankings
            exitToBookChoicePage();
        }

        // Only one confirm dialog at a time; either dialog button clears the flag.
        if (isShowingExitConfirm) {
            return;
        }

        // "Yes" posts MSG_ELEC_INNER_PAGE_EXIT after 500 ms and "No" only closes the dialog; both
        // stop the prompt voice. The dialog's key listener swallows the back key, so only its
        // buttons close it.
        exitConfirmDialog = new ExitConfirmDialog(this, R.style.ExitConfirmDialog);
        exitConfirmDialog.setMessage(getString(R.string.elec_inner_exit_dialog_tip));
        exitConfirmDialog.setYesOnclickListener(getString(R.string.elec_inner_exit_dialog_ok), new ExitConfirmDialog.onYesOnclickListener() {
            @Override
            public void onYesOnclick() {
                elecInnerPageMainHandler.sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_EXIT,500);
                exitConfirmDialog.dismiss();
                tipLongSoundPlayer.stopVoice();
                isShowingExitConfirm = false;
            }
        });

        exitConfirmDialog.setNoOnclickListener(getString(R.string.elec_inner_exit_dialog_cancel), new ExitConfirmDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                exitConfirmDialog.dismiss();
                tipLongSoundPlayer.stopVoice();
                isShowingExitConfirm = false;
            }
        });

        exitConfirmDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {     //设置exitConfirmDialog的监听器
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    //返回true表示屏蔽系统back按键逻辑
                    return true;
                }

                return false;
            }
        });
        // Any custom toast is hidden first so it does not sit over the full-screen dialog.
        Util.hideCustomToast(ElecInnerPageActivity.this);
        exitConfirmDialog.show();
        isShowingExitConfirm = true;

        if(!mIsTotalBookFinished ) {
            tipLongSoundPlayer.playVoice(this, R.raw.tip_02_exit_confirm);
        }else{
            tipLongSoundPlayer.playVoice(this, R.raw.tip_32_bye);
        }


        // 对话框铺满整个窗口
        exitConfirmDialog.getWindow().setLayout(-1,-1);

    }

    /***********************  Page Transition Method Define ******************************/

    private void startNewPage(int delayTime) {
        // Page starts always go through the main handler, so they run after the current message
        // and can clear its queue.
        elecInnerPageMainHandler.sendEmptyMessageDelayed(MSG_ELEC_INNER_START_NEWPAGE, delayTime);

    }

    /**
     * Shows the reading layout: page image, text box, and the read and follow buttons, with the
     * chat button only when page_quiz is 1. It hides the star, dialog and chat panels and hands
     * control to the read handler after delayTime ms. curIPSStatus is set after the post, which
     * works because the message cannot run before this method returns on the UI thread.
     */
    private void startContextRead(int delayTime) {

        mActivity.getWindow().getDecorView().setBackgroundResource(R.drawable.elec_activity_read_bg_inner);

        mFramePagePicture.setVisibility(View.VISIBLE);
        mPagePicture.setVisibility(View.VISIBLE);
       
        mTVChatTipInfoQuestion.setText("");

        mTVChatTipInfoContent.setText("");

        mRelativeLayoutFrameChatTipInfo.setVisibility(View.INVISIBLE);

        mIVLogoTotalChat.setVisibility(View.INVISIBLE);


        mAskMark.setVisibility(View.GONE);
        hideRecordBtn();

        // 关闭所有动画
        stopStarAward();
        stopStarPickup();
        mRLFrameStarAward.setVisibility(View.INVISIBLE);

        //显示该部分
        mFrameContentRead.setVisibility(View.VISIBLE);
        mIVHeadRead.setVisibility(View.VISIBLE);
        mIVHeadFollowRead.setVisibility(View.INVISIBLE);
        mFrameFollowRead.setVisibility(View.INVISIBLE);
        mTVContextString.setText("");
        mTVContextLayout.setVisibility(View.VISIBLE);
        mPageLayout.setVisibility(View.VISIBLE);
        // Buttons are enabled now and again by the 1500 ms BTN_ENABLE, because a caller that
        // clears the main queue also removes earlier BTN_ENABLE messages.
        setButtonEnable(true);
        btnRead.setVisibility(View.VISIBLE);
        btnRead.setImageResource(R.drawable.btn_re_read_pressed);
        btnFollowRead.setVisibility(View.VISIBLE);
        btnFollowRead.setImageResource(R.drawable.btn_follow_read);
        if (mApp.getCurElecBook().getPage_quiz() == 1) {
            btnChat.setVisibility(View.VISIBLE);
            btnChat.setImageResource(R.drawable.btn_to_chat);
        } else {
            btnChat.setVisibility(View.INVISIBLE);
        }

        mListDialog.setVisibility(View.INVISIBLE);
        mFrameDialog.setVisibility(View.INVISIBLE);
        hideIntoAskAnswerTip();
        
        isSubHandleWork = true;
        innerSubCtxReadHandler.sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_CTX_READ_START, delayTime);
        curIPSStatus = ELEC_IPS_STATUS_CONTEXT_READING;
        

        //延时后再次打开按钮
        elecInnerPageMainHandler.sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_BTN_ENABLE,1500);

        hideAllHeadGif();

    }

    /**
     * Switches to the follow-reading layout: page image, model-text and user-text boxes and a
     * visible but disabled mic, with the reading text box and dialog hidden. The follow handler
     * starts on MSG_ELEC_INNER_PAGE_FOLLOW_READ after delayTime ms.
     */
    private void startFollowRead(int delayTime) {

        mActivity.getWindow().getDecorView().setBackgroundResource(R.drawable.elec_activity_follow_read_bg_inner);

        mFramePagePicture.setVisibility(View.VISIBLE);
        mPagePicture.setVisibility(View.VISIBLE);

        mAskMark.setVisibility(View.GONE);

        mTVChatTipInfoQuestion.setText("");

        mTVChatTipInfoContent.setText("");

        mRelativeLayoutFrameChatTipInfo.setVisibility(View.INVISIBLE);

        disableRecordBtn();
        //关闭所有动画
        stopStarAward();
        stopStarPickup();
        mRLFrameStarAward.setVisibility(View.INVISIBLE);

        mFrameContentRead.setVisibility(View.VISIBLE);

        mIVHeadRead.setVisibility(View.INVISIBLE);

        mIVHeadFollowRead.setVisibility(View.VISIBLE);

        mFrameFollowRead.setVisibility(View.VISIBLE);

        mTVFollowReadUserContent.setText("");

        mTVFollowReadOrgContent.setText("");

        SimpleDraweeView followReadLogo = (SimpleDraweeView) findViewById(R.id.staraward);
        followReadLogo.setVisibility(View.INVISIBLE);

        mTVContextLayout.setVisibility(View.INVISIBLE);

        mIVDialogHead.setVisibility(View.INVISIBLE);

        mListDialog.setVisibility(View.INVISIBLE);

        hideIntoAskAnswerTip();

        isSubHandleWork = true;

        innerSubFollowReadHandler.sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_FOLLOW_READ, delayTime);

        //当前处于跟我读状态
        curIPSStatus = ELEC_IPS_STATUS_FOLLOW_READING;

        //延时后再次打开按钮
        elecInnerPageMainHandler.sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_BTN_ENABLE,1000);

        hideAllHeadGif();

    }

    /**
     * Switches to the question-and-answer layout: dialog list and robot head shown, reading and
     * follow panels hidden, and the peep panel hidden until the first question's audio ends. The
     * answer handler takes the page from curPageNum.
     */
    private void startContextAskAnswer(int oldPageIndex, int delayTime) {

        mActivity.getWindow().getDecorView().setBackgroundResource(R.drawable.elec_activity_ask_answer_bg_inner);

        mFramePagePicture.setVisibility(View.VISIBLE);
        mPagePicture.setVisibility(View.VISIBLE);

        btnRead.setImageResource(R.drawable.btn_re_read);
        btnFollowRead.setImageResource(R.drawable.btn_follow_read);

        disableRecordBtn();
        //关闭所有动画
        stopStarAward();
        stopStarPickup();
        mRLFrameStarAward.setVisibility(View.INVISIBLE);

        mFrameContentRead.setVisibility(View.VISIBLE);


        mIVHeadRead.setVisibility(View.INVISIBLE);

        mIVHeadFollowRead.setVisibility(View.INVISIBLE);
        mFrameFollowRead.setVisibility(View.INVISIBLE);
        mTVContextString.setText("");
        mTVContextLayout.setVisibility(View.INVISIBLE);


        mTVChatTipInfoQuestion.setText("");

        mTVChatTipInfoContent.setText("");

        mRelativeLayoutFrameChatTipInfo.setVisibility(View.INVISIBLE);

        tvPeepAnswer.setVisibility(View.INVISIBLE);

        mFrameDialog.setVisibility(View.VISIBLE);

        mIVDialogHead.setBackgroundResource(R.drawable.head_ask_answer);

        mIVDialogHead.setVisibility(View.VISIBLE);

        mListDialog.setVisibility(View.VISIBLE);


        isSubHandleWork = true;

        // The scene sound starts now, while the first question arrives after delayTime ms.
        tipSoundPlayer.play(R.raw.start_new_scene);

        //当前状态为Context Ask And Answer
        curIPSStatus = ELEC_IPS_STATUS_CONTEXT_ANSWER;

        innerSubCtxAskAnswerHandler.sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_CTX_ANSWER_START, delayTime);

        //延时后再次打开按钮
        elecInnerPageMainHandler.sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_BTN_ENABLE,1000);

        hideAllHeadGif();

    }

    /**
     * Shows the robot chat layout. Type 2 is the whole-book chat: the page buttons and page number
     * are hidden and the ask mark sits lower (top margin 230 px instead of 140). The chat handler
     * then gets the whole-book or per-page step-1 message, which chooses between the guide and the
     * chat itself.
     */
    private void startChat(int oldPageIndex, int delayTime, int type) {

        mFramePagePicture.setVisibility(View.VISIBLE);
        mAskMark.setVisibility(View.VISIBLE);
        
        //设置sign点的位置
        RelativeLayout.LayoutParams signLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //跟随整本书学习
        if(type == 2) {
            mActivity.getWindow().getDecorView().setBackgroundResource(R.drawable.elec_activity_chat_bg_total);
            btnRead.setVisibility(View.INVISIBLE);
            btnFollowRead.setVisibility(View.INVISIBLE);
            btnChat.setVisibility(View.INVISIBLE);
            mPageLayout.setVisibility(View.INVISIBLE);
            //---------------------------------------------
            //设置signLayout的位置
            signLayout.setMargins(100, 230, 0, 0);//绘本页面，按钮位置不一样，需要改变布局参数
            mAskMark.setLayoutParams(signLayout);
            //----------------------------------------------
        }else {
            mActivity.getWindow().getDecorView().setBackgroundResource(R.drawable.elec_activity_chat_bg_inner);
            btnRead.setVisibility(View.VISIBLE);
            btnFollowRead.setVisibility(View.VISIBLE);
            btnChat.setVisibility(View.VISIBLE);
            mPageLayout.setVisibility(View.VISIBLE);
            //---------------------------------------------
            //设置signLayout的位置
            signLayout.setMargins(100,140,0,0);//绘本页面，按钮位置不一样，需要改变布局参数
            mAskMark.setLayoutParams(signLayout);
            //----------------------------------------------
        }

        mFrameContentRead.setVisibility(View.VISIBLE);

        mIVHeadRead.setVisibility(View.INVISIBLE);

        mIVHeadFollowRead.setVisibility(View.INVISIBLE);

        mFrameFollowRead.setVisibility(View.INVISIBLE);

        mTVContextString.setText("");
        mTVContextLayout.setVisibility(View.INVISIBLE);
        isSubHandleWork = true;

       
        mFrameDialog.setVisibility(View.VISIBLE);
        mListDialog.setVisibility(View.VISIBLE);
        mIVDialogHead.setVisibility(View.VISIBLE);
        mIVDialogHead.setBackgroundResource(R.drawable.head_ask_answer);

        // 关闭所有动画
        stopStarAward();
        stopStarPickup();
        mRLFrameStarAward.setVisibility(View.INVISIBLE);

        hideIntoAskAnswerTip();

        tipSoundPlayer.play(R.raw.start_new_scene);

        curIPSStatus = ELEC_IPS_STATUS_CHAT_WITH_ROBOT;

        if (type == 2) {
            innerSubChatWithRobotHandler.sendEmptyMessageDelayed(InnerPageSubChatWithRobot.INNER_PAGE_CHAT_DEMO_ASK_WHOLE_STEP1, delayTime);
        } else {
            innerSubChatWithRobotHandler.sendEmptyMessageDelayed(InnerPageSubChatWithRobot.INNER_PAGE_CHAT_DEMO_ASK_PAGE_STEP1, delayTime);
        }

        //延时后再次打开按钮
        elecInnerPageMainHandler.sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_BTN_ENABLE,400);

        hideAllHeadGif();
    }

    // 本函数原子化地停止所有的界面，销毁SubHandler的所有消息，
    // 执行需谨慎，需要确保用户强制停止（点击退出按钮）后，再进行调用
    private void stopSubHandlerForce() {
        // Unlike stopCurSubHandler, this stops all four handlers whatever the current mode, and
        // each of their stopHandler methods clears that handler's queue.
        isSubHandleWork = false;

        recognizeController.stopRecognize();                 //stop the recognize engine

        stopSoundPlayer();                          //all player should be stopped

        innerSubCtxReadHandler.stopHandler();               //stop it
        innerSubCtxAskAnswerHandler.stopHandler();          //stop it
        innerSubChatWithRobotHandler.stopHandler();         //stop it
        innerSubFollowReadHandler.stopHandler();            //stop it

        curIPSStatus = ELEC_IPS_STATUS_STARTING;
    }

    // 本函数停止当前正在执行的Sub Handler的操作，不应该销毁其中的消息
    // 执行此函数前，应该关闭所有的UI权限
    private void stopCurSubHandler() {
        // Only the handler of the current mode is stopped, and its stopHandler also clears its
        // queue. With STARTING or any other status the method returns early and leaves the status
        // as it is; otherwise it ends in STARTING, so late messages of the stopped mode are
        // ignored.
        isSubHandleWork = false;

        recognizeController.stopRecognize();                 //stop the recognize engine

        stopSoundPlayer();                          //all player should be stopped

        switch (curIPSStatus) {

            case ELEC_IPS_STATUS_CONTEXT_READING: {

                innerSubCtxReadHandler.stopHandler();               //stop it
                break;

            }

            case ELEC_IPS_STATUS_CONTEXT_ANSWER: {

                innerSubCtxAskAnswerHandler.stopHandler();          //stop it
                break;

            }

            case ELEC_IPS_STATUS_FOLLOW_READING: {

                innerSubFollowReadHandler.stopHandler();            //stop it
                break;

            }

            case ELEC_IPS_STATUS_CHAT_WITH_ROBOT: {

                innerSubChatWithRobotHandler.stopHandler();            //stop it
                break;

            }


            default:

                return;

        }

        curIPSStatus = ELEC_IPS_STATUS_STARTING;

    }

    //根据当前InnerPageSubHandle工作状态动态更新Msg的Target，避免后台更新Handler的情况下相应出错
    private boolean postMsgToSubHandler(Message msg, long delayMillis) {
        // Returns false and sends nothing when no mode is active. A message without a target is
        // new and is sent as it is. One with a target is being dispatched by the main handler and
        // cannot be queued again while in use, so what, arg1, arg2 and the data bundle are copied
        // into a fresh message of the target handler; obj is not copied.
        Handler targetHandler = null;

        switch (curIPSStatus) {

            case ELEC_IPS_STATUS_CONTEXT_READING: {

                targetHandler = innerSubCtxReadHandler;
                break;

            }

            case ELEC_IPS_STATUS_CONTEXT_ANSWER: {

                targetHandler = innerSubCtxAskAnswerHandler;
                break;

            }

            case ELEC_IPS_STATUS_FOLLOW_READING: {

                targetHandler = innerSubFollowReadHandler;
                break;

            }

            case ELEC_IPS_STATUS_CHAT_WITH_ROBOT: {

                targetHandler = innerSubChatWithRobotHandler;
                break;

            }

            default:

                return false;

        }

        if (msg.getTarget() == null) {

            targetHandler.sendMessageDelayed(msg, delayMillis);

        } else {
            Message msgs = targetHandler.obtainMessage(msg.what, msg.arg1, msg.arg2);
            msgs.setData(msg.getData());
            targetHandler.sendMessageDelayed(msgs, delayMillis);
        }

        return true;

    }
    /**
     * True when at least one entry is neither null nor empty: {null, "", "x"} gives true, and an
     * empty array gives false.
     */
    private boolean isCNTextNotNull(String[] queList){
        boolean isNotNull = false;
        for (int i = 0; i<queList.length;i++){
            if (queList[i] != null && !"".equals(queList[i])){
                isNotNull = true;
            }
        }
        return isNotNull;
    }
    /**
     * Shown when a page's reading ends, as the cue that questions follow; the main handler hides
     * it when reading finishes, and mode starts hide it too.
     */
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
        // Appends a robot line and scrolls to it. A head id of 0 or less picks the default robot
        // head. mList must be the list the adapter was built on, since only the adapter is
        // notified.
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
        // Adds a user row, usually with empty text, that setUserSpeaking fills later; returns its
        // index. The extra false passed to ElecPageDialogue is what sets it apart from UserSay.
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
        // Same as UserSayWithOutHead but with the four-argument row constructor; returns the new
        // row's index.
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
        // Indexes at or past the end are ignored; negative ones are not checked.
        if (specificUserId >= mList.size() ) return;
        mList.get(specificUserId).setImgID(userImgID);
        mAdapter.notifyDataSetChanged();
    }

    private void setUserSpeaking(List<ElecPageDialogue> mList, ElecPageDialogueAdapter mAdapter,
                                 int specificUserId, String sayContent){
        // Replaces the text of a row added earlier by UserSay or UserSayWithOutHead; this is how
        // recognised speech appears in the blank user row. Indexes at or past the end are ignored.
        if (specificUserId >= mList.size() ) return;
        mList.get(specificUserId).setdialogContent(sayContent);
        mAdapter.notifyDataSetChanged();
    }
    //指定删除对应的User
    private void delUser(List<ElecPageDialogue> mList,int specificUserId){
        // Removes the row without notifying the adapter, so the caller must refresh it.
        if (specificUserId >= mList.size() ) return;
        mList.remove(specificUserId);
    }
    //重置录音按钮的ONCLICKLISTENER
    private void resetRecordStartBtn(){
        // Turns the mic into a two-tap control by swapping listeners. The first tap cancels the
        // tip timer, stops playback, restarts recognition with results routed to the mode, and
        // shows the recording animation. The second tap stops recognition, resets the icon and
        // disables the button until the next enableRecordBtn or call of this method.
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

                // Set before recognition starts, so the result reaches the mode's handler rather
                // than just restarting recognition.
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

    /**
     * Three mic states: hidden and not clickable, shown and enabled, and shown but disabled; each
     * one resets the icon to the idle image.
     */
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
        // Posts the child's answer for scoring. The question index is clamped to the last
        // question: with 4 questions and curContextQuestion 4 it sends question 3. The context
        // text sent is always that of the page's first context. The answer handler passes
        // NLP_RESPONSE as what and its request-failed code as http_key.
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
            // A missing keyword is sent as an empty string.
            if (Util.stringIsEmpty(returnKeyword)){
            }else {
                keyword = returnKeyword;
            }
            int relation = listContextQuestion.get(curQuestion).getCtxQuestionRelation();
            String pageContext = mApp.curElecBook.getPageList().get(curPageNum)
                    .getListPageContexts().get(0).getContextString();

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
        // Posts a question the child asked in chat, with the page index and the text of the page's
        // first context. The chat handler passes MSG_PLAY_RIGHT_WRONG_ANSWER for the reply and
        // MSG_REUPLOAD_ANSWER as the other code, which it treats as a retry.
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
            String pageContext = mApp.curElecBook.getPageList().get(curPageNum)
                    .getListPageContexts().get(0).getContextString();
            jsonObject.put("context",pageContext.trim());
            new HttpPostTask2(callBackHandler,what,http_key,mCtx,20000, 20000)
                    .execute(new String[]{"http://ebook1.reader.example:5000/api/ebook/uploadquestion", jsonObject.toString()});
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Swaps a recognised answer for a dictionary target when the whole string matches an entry's
     * source, ignoring case; the first match wins. If an entry maps "for" to "four", then "FOR"
     * becomes "four" while "for you" is left as it is. Empty input, or no dictionary yet, returns
     * the input unchanged.
     */
    private String asrResultCorrect(String rawAsrResult){
        if (Util.stringIsEmpty(rawAsrResult)){
            return rawAsrResult; //为空，直接返回
        }
        if (mAsrDict == null){
            return rawAsrResult; //无asr　dictionary 直接返回
        }
        String afterAsrResult = null;
        for (int i = 0; i < mAsrDict.getWordList().size(); i++) {
            AsrDict.Item word = mAsrDict.getWordList().get(i);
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

    /**
     * Stops the current mode, builds the detail object for the book-opening screen from the
     * current book, finishes this activity and opens that screen, then stores -1 and 0 as the
     * last-read book and page. The book id must be numeric, because Integer.parseInt throws
     * otherwise.
     */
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
    /**
     * Starts the peep panel's question audio from clip 0 of the page's first context. Each clip's
     * end posts MSG_PLAY_NEXT_QESTION to the chat handler, which plays the next clip. Nothing
     * happens when the page, its contexts or the clip list are missing or empty.
     */
    private void playQuestionText(){
        if (curPage == null) return;
        if (curPage.getListPageContexts() == null ) return;
        if (curPage.getListPageContexts().size() == 0) return;
        if (curPage.getListPageContexts().get(0) == null ) return;
        mQuestionAudioList = curPage.getListPageContexts().get(0).getContextAudioUrl();
        mCurrentQuestionAudioIndex = 0;
        if (mQuestionAudioList == null || mQuestionAudioList.length == 0){
            return;
        }else {
            startSoundPlayer(mQuestionAudioList[mCurrentQuestionAudioIndex],
                    mCurPlayerSpeed , innerSubChatWithRobotHandler, InnerPageSubChatWithRobot.MSG_PLAY_NEXT_QESTION);
            try{
                GifDrawable gifFromResource = new GifDrawable( getResources(), R.drawable.answer_gif);
                gifFromResource.setLoopCount(0);
                tvPeepAnswerPlay.setImageDrawable(gifFromResource);
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Same chain for the current question's answer clips, driven by SUB_MSG_CTX_ANSWER_PEEP_PLAY
     * in the answer handler; returns quietly when the list or the index is out of range.
     */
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
                    mCurPlayerSpeed , innerSubCtxAskAnswerHandler, SUB_MSG_CTX_ANSWER_PEEP_PLAY);
            try{
                GifDrawable gifFromResource = new GifDrawable( getResources(), R.drawable.answer_gif);
                gifFromResource.setLoopCount(0);
                tvPeepAnswerPlay.setImageDrawable(gifFromResource);
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Full-screen mark dialog whose voice and text are chosen by type: 3 and 2 have their own
     * resources, and any other value uses the level-1 set.
     */
    private void showMarkDialog(int mType){
        MarkDialog dialog = new MarkDialog(this, R.style.ExitConfirmDialog,mType);
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        VoiceAndString voiceAndString;
        if (mType == 3){
            voiceAndString = ResGetter.getVoiceAndString(ResGetter.RES_GETTER_ASK_STAR_LEVEL3);
        } else if (mType == 2){
            voiceAndString = ResGetter.getVoiceAndString(ResGetter.RES_GETTER_STAR_LEVEL2);
        }else {
            voiceAndString = ResGetter.getVoiceAndString(ResGetter.RES_GETTER_ASK_STAR_LEVEL1);
        }
        int mPlayRes = voiceAndString.getVoice_id();
        dialog.updateGifUI(mType,voiceAndString.getString_id());
        tipSoundPlayer.play(mPlayRes);
    }
    /**
     * Clears the frame background, plays the pickup sound with mStartNumber - 1 as its loop
     * argument and loads the star animation through GlideBox with the same count.
     */
    public void playGetStarGif(int mStartNumber){
        mGetStarGif.setBackgroundResource(0);
        tipSoundPlayer.playLoop(R.raw.star_pickup,mStartNumber-1);
        GlideBox.getInstance().loadGifImage(mGetStarGif,R.drawable.get_star, mStartNumber);
    }
    /**
     * Public entry that asks the chat handler to show the robot tip again and re-arm the mic.
     */
    public void reset(){
        innerSubChatWithRobotHandler.sendEmptyMessage(InnerPageSubChatWithRobot.MSG_PLAY_ROBOT_TIPS);
    }
    /**
     * Scores 0 to 3 each have their own clip; other values play nothing.
     */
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
    /**
     * Shows the animated 1-, 2- or 3-star award (any value other than 2 or 3 is shown as one star)
     * and plays a voice line. score only picks the voice set: follow reading passes 1, answers 2
     * and chat 3. Star 3 with score 3 uses the ask level-3 voice, and star 3 with score 2 the
     * plain level-3 one. The first award can also bring up the star-pickup guide.
     */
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
                voiceAndString = ResGetter.getVoiceAndString(ResGetter.RES_GETTER_ASK_STAR_LEVEL3);
            }else {
                voiceAndString = ResGetter.getVoiceAndString(ResGetter.RES_GETTER_STAR_LEVEL3);
            }
        }else if (star == 2){
            voiceAndString = ResGetter.getVoiceAndString(ResGetter.RES_GETTER_STAR_LEVEL2);
        }else {
          if (score == 1){
              voiceAndString = ResGetter.getVoiceAndString(ResGetter.RES_GETTER_FOLLOW_READ_STAR_LEVEL1);
          }else {
              if (score == 3){
                  voiceAndString = ResGetter.getVoiceAndString(ResGetter.RES_GETTER_ASK_STAR_LEVEL1);
              }else {
                  voiceAndString = ResGetter.getVoiceAndString(ResGetter.RES_GETTER_STAR_LEVEL1);
              }
          }
        }

        int mAudioIndex = voiceAndString.getVoice_id();
        int mStringIndex = voiceAndString.getString_id();
        tipSoundPlayer.play(mAudioIndex);
        TextView tvAwardTip = findViewById(R.id.staraward_tip);
        tvAwardTip.setVisibility(View.VISIBLE);
        tvAwardTip.setText(mStringIndex);
        // Sliding stays blocked until stopStarAward runs.
        mIsSupportSliding = false;
        if (mStarAwardGuideNeeded) {
            isShowingStarAwardGuide = true;
            showStarAwardGuide();
            mStarAwardGuideNeeded = false;
        }
    }
    /**
     * Hides the award and allows sliding again. If the pickup guide is showing it is hidden too,
     * which also stores that guide's progress.
     */
    private void stopStarAward(){

        findViewById(R.id.staraward).setVisibility(View.INVISIBLE);
        findViewById(R.id.staraward_tip).setVisibility(View.INVISIBLE);
        mRLFrameStarAward.setVisibility(View.INVISIBLE);
        mIsSupportSliding = true;
        if (isShowingStarAwardGuide) {
            hideStarAwardGuide();
        }
    }

    /**
     * Shows the looping hint that points the child at the stars to collect.
     */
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

    /**
     * Runs the robot chat for one page (typeOfChat 1) or for the whole book (typeOfChat 2). It can
     * first walk a two-screen guide, then shows the robot's prompt and a blank user row and waits
     * for the mic. The recognised text arrives as MSG_LISTEN_START, the forwarded 5001; it is
     * written into that row and posted to the server, and the reply's audio and text play before a
     * mark dialog or star award ends the round. handleMessage only acts while curIPSStatus is 15.
     */
    private class InnerPageSubChatWithRobot extends Handler {
        private static final int SUB_MSG_CHAT = 60001;
        private static final int SUB_MSG_CHAT_WAIT_USER_ASK = 60002;
        private static final int SUB_MSG_CHAT_NLP_RESPONSE = 60003;
        private static final int SUB_MSG_CHAT_NLP_REQUEST_FAILED = 60004;
        private static final int SUB_MSG_CHAT_GLOBAL_SHOW_TIP = 60005;
        private static final int SUB_MSG_CHAT_SHOW_INNER_PAGE_TIP = 60006;
        private static final int SUB_MSG_CHAT_SHOW_STAR_AWARD = 60007;
        private static final int SUB_MSG_CHAT_HIDE_STAR_AWARD = 60008;
        private static final int SUB_MSG_CTX_QUESTION_PEEP_PLAY = 60009;
        private static final int SUB_MSG_DIALOG_GIF_HEAD_HIDE = 60010;
        private static final int SUB_MSG_PICKUP_STAR_HIDE = 60011;
        private static final int TYPE_OF_CHAT_GLOBAL = 2;

        private final static int TYPE_OF_CHAT_INNER_PAGE = 1;

        private EV_ChatNLPResponse chatNlpRes;
        private List<ElecPageDialogue>  chatDialogueList = new ArrayList<>();
        private List<EV_ContextQuestion> tipQuestionList;
        private ElecPageDialogueAdapter chatDialogAdapter = new ElecPageDialogueAdapter(chatDialogueList, mCtx);
        /**
         * lastUserItem is the index of the blank user row waiting for recognised text.
         * isPageChatPeeping and isBookChatPeeping record whether each tip panel is slid open, so
         * each animation only runs from the matching state.
         */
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
         * -1 until a step-1 message sets 1 or 2; MSG_PLAY_ROBOT_TIPS, MSG_LISTEN_START and
         * MSG_SKIP_ASK_GUIDE branch on it.
         */
        public int typeOfChat = -1;


        /**
         * Empties the dialogue and drops every pending message of this handler.
         */
        public void clearData() {
            chatDialogueList.clear();
            if (chatDialogAdapter != null)
                chatDialogAdapter.notifyDataSetChanged();
            removeCallbacksAndMessages(null);
        }


        /**
         * Slides the whole-book tip box up over 2 s by the tip panel's height less 55 dp. For a
         * 600 px panel at density 2 that is 600 - 110 = 490 px. The last two keyframes are equal,
         * so the box moves during the first second and then holds.
         */
        private void popupAskBookPeepAnimation() {
            if (isBookChatPeeping == false) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(mRelativeLayoutFrameChatBox, "translationY", new float[]{mRelativeLayoutFrameChatTipInfo.getTranslationY(),
                        mRelativeLayoutFrameChatTipInfo.getTranslationY() - mRelativeLayoutFrameChatTipInfo.getHeight() + Util.dp2px(mCtx, 55), mRelativeLayoutFrameChatTipInfo.getTranslationY() - mRelativeLayoutFrameChatTipInfo.getHeight() + Util.dp2px(mCtx, 55)});
                animator.setDuration(2000);
                animator.setRepeatCount(0);
                animator.start();
                isBookChatPeeping = true;
            }
        }
        /**
         * Returns the box to translation 0 over 2 s, again moving in the first half and holding.
         */
        private void withdrawAskBookPeepAnimation() {
            if (isBookChatPeeping == true) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(mRelativeLayoutFrameChatBox, "translationY", new float[]{mRelativeLayoutFrameChatBox.getTranslationY(),
                        0, 0});
                animator.setDuration(2000);
                animator.setRepeatCount(0);
                animator.start();
                isBookChatPeeping = false;
            }
        }
        private void hideBookPeepInfo() {
            mRelativeLayoutFrameChatTipInfo.setVisibility(View.INVISIBLE);
        }

        /**
         * Slides the peep panel 740 px to the right over 1.5 s, moving for the first half and then
         * holding. At the start it puts in the question or answer title, following
         * mIsInnerChatMode, and runs the title's entrance animation.
         */
        private void popupAskPagePeepAnimation() {
            if (isPageChatPeeping == false) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(tvPeepAnswer, "translationX", new float[]{tvPeepAnswer.getTranslationX(), 740, 740});
                animator.setDuration(1500);
                animator.setRepeatCount(0);
                animator.addListener(new Animator.AnimatorListener() {

                    public void onAnimationCancel(Animator arg0) {
                    }

                    public void onAnimationEnd(Animator arg0) {
                    }

                    public void onAnimationRepeat(Animator arg0) {
                    }

                    public void onAnimationStart(Animator arg0) {
                        if (mIsInnerChatMode == true) {
                            tvPeepAnswerTitle.setBackground(getResources().getDrawable(R.drawable.question_text));
                        } else {
                            tvPeepAnswerTitle.setBackground(getResources().getDrawable(R.drawable.answer_text));
                        }
                        AnimationUtil.showAnswerQuestionAnim(ElecInnerPageActivity.this, tvPeepAnswerTitle);
                    }
                });
                animator.start();
                isPageChatPeeping = true;

            }
        }
        /**
         * Pulls the panel back to translation 0 and clears the title so it does not show while
         * closed.
         */
        private void withdrawAskPagePeepAnimation() {
            if (isPageChatPeeping == true) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(tvPeepAnswer, "translationX", new float[]{tvPeepAnswer.getTranslationX(), 0, 0});
                animator.setDuration(1500);
                animator.setRepeatCount(0);
                animator.start();
                tvPeepAnswerTitle.setBackgroundResource(0);
                isPageChatPeeping = false;
            }
        }
        private void hidePagePeepInfo(){
            tvPeepAnswer.setVisibility(View.INVISIBLE);
        }

        /**
         * Stops audio and recognition, restores the global command mask, pulls both tip panels
         * back and hides them, clears the dialogue and queue, cancels the tip timer and leaves the
         * mic shown but disabled.
         */
        public void stopHandler() {
            stopSoundPlayer();
            recognizeController.stopRecognize();
            recognizeController.setCmdRunMask(mCmdMaskGlobal);
            withdrawAskBookPeepAnimation();
            withdrawAskPagePeepAnimation();
            hideBookPeepInfo();
            hidePagePeepInfo();
            clearData();
            if (tipTimerTask != null) {
                tipTimerTask.cancel();
                tipTimerTask = null;
            }
            disableRecordBtn();
        }

        /**
         * Guide step counters for the page and whole-book guides. They are -1 until first used and
         * are not reset afterwards, so a guide that starts again in the same activity goes
         * straight to its finishing branch.
         */
        int curPageChatGuideStep = -1;
        int curTotalChatGuideStep = -1;

        /**
         * Step 0 circles the mic with a hint and voice; any other step shows the peep hint. In
         * both cases a tap on the guide frame posts STEP3, which advances the step counter.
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
                // The circle is centred on the mic using its window position plus half its size: a
                // 120 x 120 mic at (900, 600) gives (960, 660).
                int[] dialog_start_record_pos = new int[2];
                GifImageView dialog_start_record = (GifImageView) findViewById(R.id.dialog_start_record);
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
                    sendEmptyMessage(INNER_PAGE_CHAT_DEMO_ASK_PAGE_STEP3);
                }
            });
        }
        /**
         * Hides every view either guide step may have shown, including the peep panel and the mic.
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
         * Same two steps for the whole-book chat, using the tip panel and its circle instead of
         * the page peep panel; taps post WHOLE_STEP3.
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
                    sendEmptyMessage(INNER_PAGE_CHAT_DEMO_ASK_WHOLE_STEP3);
                }
            });
        }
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

        private static final String TAG = "ElecInnerPageActivity";

        /**
         * MSG_LISTEN_START and MSG_LISTEN_FAILED equal MSG_ELEC_INNER_RC_FINISHED and RC_FAILED,
         * the ASR_TASK codes equal CONTINUE (20011) and SHOW_USER_SPEAKING (20012), and
         * MSG_SKIP_ASK_GUIDE equals MSG_ELEC_INNER_USER_GUIDE_FINISHED, so messages routed by the
         * activity arrive under these names.
         */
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

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages are dropped while sub-handlers are stopped, or when the status is anything
            // but 15, the CHAT_WITH_ROBOT value.
            if(!isSubHandleWork) {
                return;
            }
            if(curIPSStatus!=INNER_PAGE_STATUS_PAGE_CHAT_DEMO_TIPS1)
            {
                return;
            }
            switch (msg.what){
                // Starts a per-page round: clamps the page index, builds a fresh adapter on the
                // cleared list, greets, widens the recognition mask to 5 (global plus chat) and
                // shows the first tip. Tapping the robot head plays its animation for 2 s.
                case MSG_INNER_PAGE_CHAT_START:
                    disableRecordBtn();
                    stopStarAward();
                    if(curPageNum >= mApp.curElecBook.getPageList().size()){
                        curPageNum = mApp.curElecBook.getPageList().size()-1;
                    }
                    curPage = mApp.curElecBook.getPageList().get(curPageNum);
                    mFrameDialog.setVisibility(View.VISIBLE);
                    LinearLayoutManager layoutManger = new LinearLayoutManager(ElecInnerPageActivity.this);
                    mListDialog.setLayoutManager(layoutManger);
                    chatDialogueList.clear();
                    chatDialogAdapter = new ElecPageDialogueAdapter(chatDialogueList, mCtx);
                    mListDialog.setAdapter(chatDialogAdapter);
                    RobotSay(chatDialogueList, chatDialogAdapter, mListDialog,"来吧，问问题考考我吧~~", 0);
                    recognizeController.setCmdRunMask(5);
                    sendEmptyMessage(MSG_PLAY_ROBOT_TIPS);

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

                // Same set-up for the whole-book chat, with the chat button pressed, the tip panel
                // visible and the first tip 100 ms later.
                case MSG_BOOK_CHAT_START: {
                    disableRecordBtn();
                    setBtnReadPressed(false);
                    setBtnChatPressed(true);
                    setBtnFollowPressed(false);
                    mRelativeLayoutFrameChatTipInfo.setVisibility(View.VISIBLE);
                    stopStarAward();
                    // typeOfChat 2 marks the whole-book chat. MSG_PLAY_ROBOT_TIPS and
                    // MSG_LISTEN_START branch on it, and the page guide step sets 1.
                    typeOfChat = TYPE_OF_CHAT_GLOBAL;
                    curPage = mApp.curElecBook.getPageList().get(curPageNum);
                    if(mApp.curElecBook.getPageList()!=null && mApp.curElecBook.getPageList().get(0)!=null)
                    {
                        String bookPic = mApp.curElecBook.getPageList().get(0).getPagePic();
                    }
                    mFrameDialog.setVisibility(View.VISIBLE);
                    layoutManger = new LinearLayoutManager(ElecInnerPageActivity.this);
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

                // Arms the peep panel. A touch while it is closed enlarges it to 1086 x 808 and
                // slides it open, playing audio only for books of the first age level. A touch
                // while it is open, in its right third, closes it, restores the small size and
                // stops audio; for the 1086 px panel that third starts at x = 724.
                case MSG_FLIP_PEEP_QES:
                    tvPeepAnswer.setClickable(true);
                    tvPeepAnswer.setVisibility(View.VISIBLE);
                    tvPeepAnswer.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(event.getAction() == MotionEvent.ACTION_DOWN){
                                if(!isPageChatPeeping){
                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1086,808);
                                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    params.setMargins(-1*800, 0, 0, Util.dp2px(mCtx, 10));  //修改左边
                                    tvPeepAnswer.setLayoutParams(params);
                                    tvPeepAnswer.setBackground(getResources().getDrawable(R.drawable.elec_peep_question_big));
                                    popupAskPagePeepAnimation();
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
                                        stopSoundPlayer();
                                    }
                                }
                            }
                            return true;
                        }
                    });
                    break;

                // Adds a blank user row only when the list is empty or its last row has text, so
                // repeated tips reuse the row still waiting. Per-page chat lists up to two
                // '#'-separated tips ("a#b#c" gives "1. a" and "2. b") and arms the peep panel
                // after 2 s; whole-book chat goes to MSG_CHAT_END for its tip box. The mic is
                // re-armed in both cases.
                case MSG_PLAY_ROBOT_TIPS:
                    stopStarAward();
                    if(chatDialogueList.isEmpty() ||
                            !(chatDialogueList.get(chatDialogueList.size()-1).getdialogContent().isEmpty())) {
                        lastUserItem = UserSayWithOutHead(chatDialogueList, chatDialogAdapter, mListDialog, "", 0);
                    }
                    if(typeOfChat==TYPE_OF_CHAT_GLOBAL) {
                        tvPeepAnswer.setVisibility(View.INVISIBLE);
                        sendEmptyMessage(MSG_CHAT_END);
                        tipTimerTask = null;
                    }
                    else {
                        tvPeepAnswer.setVisibility(View.VISIBLE);
                        String ansTxt = "";
                        String[] itemTipList = curPage.getListPageContexts().get(0).getCtxContextQuestionTips().split("#");
                        if(itemTipList!=null && itemTipList.length>0){
                            for (int i = 0;i< itemTipList.length && i<2;i++){
                                ansTxt = ansTxt + (i+1) +". "+ itemTipList[i] + "\n";
                            }
                        }else {
                            ansTxt = "";
                        }
                        tvPeepAnswerText.setText(ansTxt);
                        sendEmptyMessageDelayed(MSG_FLIP_PEEP_QES, 2000);
                    }
                    resetRecordStartBtn();
                    break;
                // Arrives as the forwarded recognition result (value 5001). Closes the tip panel,
                // writes the text under asrResult into the waiting row, disables the mic and
                // uploads the question. Unlike answers, the text is not passed through
                // asrResultCorrect.
                case MSG_LISTEN_START:
                    recognizeController.stopRecognize();

                    if(typeOfChat==TYPE_OF_CHAT_GLOBAL)
                        withdrawAskBookPeepAnimation();
                    else {
                        withdrawAskPagePeepAnimation();
                    }
                    tvPeepAnswer.setClickable(false);
                    tvPeepAnswer.setVisibility(View.INVISIBLE);
                    String chatText = msg.getData().getString("asrResult");
                    disableRecordBtn();

                    setUserSpeaking(chatDialogueList, chatDialogAdapter, lastUserItem, chatText);

                    nlpUploadQuestion(chatText, this, MSG_PLAY_RIGHT_WRONG_ANSWER, MSG_REUPLOAD_ANSWER);

                    break;

                // Recognition failure (value 5002): recognition restarts, the robot asks the child
                // to speak again, and the tip returns after 3.5 s.
                case MSG_LISTEN_FAILED:
                    recognizeController.startRecognize();
                    RobotSay(chatDialogueList, chatDialogAdapter, mListDialog,"I didn't hear you clearly，try again！", 0);
                    tipSoundPlayer.play(R.raw.didnot_hear_you_clearly_try_again);
                    sendEmptyMessageDelayed(MSG_PLAY_ROBOT_TIPS, 3500);
                    break;

                // Reached when the upload fails or the reply cannot be parsed; the round starts
                // again after 3.5 s.
                case MSG_REUPLOAD_ANSWER:
                    RobotSay(chatDialogueList, chatDialogAdapter, mListDialog,"Oh, please try again!", 0);
                    tipSoundPlayer.play(R.raw.tip_90_oh_please_try_again);
                    sendEmptyMessageDelayed(MSG_PLAY_ROBOT_TIPS, 3500);
                    break;

                // Fills the whole-book tip box with up to six '#'-separated questions, each
                // labelled with its number, and with the book text under a heading. A touch opens
                // the box; when it is open, only a touch in the top-right area (right third, top
                // fifth) closes it.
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
                    // The span covers the 5 characters of the four-character heading plus its
                    // newline, so only the heading is set to 18 dp.
                    ssb.setSpan(new AbsoluteSizeSpan(Util.dp2px(mCtx, 18), false), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//标题的前5个字符设置字体大小
                    mTVChatTipInfoContent.setText(ssb);

                    mRelativeLayoutFrameChatBox.setClickable(true);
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

                // Parses the server reply; one that cannot be parsed goes to the retry path.
                // Otherwise the answer audio is played through startRawPlay, whose end posts
                // MSG_SHOW_ANSWER_RESULT, and the answer text is shown at once.
                case MSG_PLAY_RIGHT_WRONG_ANSWER:
                    chatNlpRes = EV_BookTools.extractEV_ChatNLPResponse(msg.getData().getString("HttpResponse"));
                    if(chatNlpRes==null){
                       sendEmptyMessageDelayed(MSG_REUPLOAD_ANSWER,0);
                       break;
                    }
                    startRawPlay(chatNlpRes.getAnswer_audio(), mCurPlayerSpeed, this, MSG_SHOW_ANSWER_RESULT);
                    RobotSay(chatDialogueList, chatDialogAdapter, mListDialog,chatNlpRes.getAnswer(), 0);

                    break;

                // In ask mode a mark dialog shows level 3 for a correct answer (correct == 1) and
                // level 1 otherwise, and this branch posts no follow-up message. Otherwise a 3- or
                // 1-star award is shown; tapping it shows the pickup, uploads the stars with type
                // 3 and, 500 ms later, MSG_DISMISS_STAR_AWARD starts the next round.
                case MSG_SHOW_ANSWER_RESULT:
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

                                sendEmptyMessageDelayed(MSG_DISMISS_STAR_AWARD, 500);
                            }
                        });
                    }

                    break;

                // Clears the pickup and re-arms the tip and mic for the next question.
                case MSG_DISMISS_STAR_AWARD:
                    stopStarPickup();
                    mRLFrameStarAward.setVisibility(View.INVISIBLE);
                    sendEmptyMessage(MSG_PLAY_ROBOT_TIPS);
                    break;

                case MSG_HEAD_STOP_ANIMATION:
                    mIVDialogHead.setVisibility(View.VISIBLE);
                    mGifIVDialogHead.setVisibility(View.INVISIBLE);
                    break;

                // Also reached by CONTINUE from onResume, which has the same value 20011; the tip
                // and mic are re-armed 500 ms later.
                case ASR_TASK_STATUS_PICKING_UP:
                    sendEmptyMessageDelayed(MSG_PLAY_ROBOT_TIPS, 500);
                    break;

                // Same value as SHOW_USER_SPEAKING; writes the interim text under the key "result"
                // into the waiting row.
                case ASR_TASK_STATUS_PICKED_UP:
                    withdrawAskBookPeepAnimation();
                    String asrText = msg.getData().getString("result");
                    setUserSpeaking(chatDialogueList, chatDialogAdapter, lastUserItem, asrText);
                    break;

                // Marks the per-page chat, then either starts it after 500 ms or begins the guide.
                case INNER_PAGE_CHAT_DEMO_ASK_PAGE_STEP1:
                    typeOfChat = TYPE_OF_CHAT_INNER_PAGE;
                    if(isUserPageAskGuideDone) {
                        sendEmptyMessageDelayed(MSG_INNER_PAGE_CHAT_START, 500);
                    }
                    else {
                        sendEmptyMessageDelayed(INNER_PAGE_CHAT_DEMO_ASK_PAGE_STEP2, 500);
                    }
                    break;

                // One counter drives both codes: steps 0 and 1 show the two guide screens, and the
                // tap after the second finishes the guide, stores its progress and starts the chat
                // 2 s later.
                case INNER_PAGE_CHAT_DEMO_ASK_PAGE_STEP2:
                case INNER_PAGE_CHAT_DEMO_ASK_PAGE_STEP3:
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

                // Whole-book counterpart of the per-page step 1, with a 200 ms delay.
                case INNER_PAGE_CHAT_DEMO_ASK_WHOLE_STEP1:
                    typeOfChat = TYPE_OF_CHAT_GLOBAL;
                    if(isUserTotalAskGuideDone) {
                        sendEmptyMessageDelayed(MSG_BOOK_CHAT_START, 200);
                    }
                    else {
                        sendEmptyMessageDelayed(INNER_PAGE_CHAT_DEMO_ASK_WHOLE_STEP2, 200);
                    }
                    break;

                // Same two-screen counter for the whole-book guide; the chat starts 1 s after the
                // guide finishes.
                case INNER_PAGE_CHAT_DEMO_ASK_WHOLE_STEP2:
                case INNER_PAGE_CHAT_DEMO_ASK_WHOLE_STEP3:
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

                // Finishes whichever guide matches typeOfChat and starts that chat after 1 s.
                case MSG_SKIP_ASK_GUIDE:    //跳过引导，直接进入问答
                    if(typeOfChat==TYPE_OF_CHAT_INNER_PAGE) {
                        userPageAskGuideFinished();
                        tipLongSoundPlayer.stopVoice();
                        hidePageAskGuide();
                        sendEmptyMessageDelayed(MSG_INNER_PAGE_CHAT_START, 1000);
                    }
                    else {
                        userTotalAskGuideFinished();
                        tipLongSoundPlayer.stopVoice();
                        hideTotalAskGuide();
                        sendEmptyMessageDelayed(MSG_BOOK_CHAT_START, 1000);
                    }
                    break;

                // Advances the question clip chain: with 3 clips, the ends of clips 0 and 1 start
                // clips 1 and 2, and the end of clip 2 finds index 3 equal to the length and
                // resets the play icon.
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
    }

    /**
     * Hides the pickup guide and stores its progress with the same two-stage scheme as the other
     * guides.
     */
    private void hideStarAwardGuide(){
        findViewById(R.id.guide_star_pickup).setVisibility(View.INVISIBLE);
        findViewById(R.id.guide_star_pickup_text).setVisibility(View.INVISIBLE);
        findViewById(R.id.frame_user_guide).setVisibility(View.INVISIBLE);
        if( Util.getBoolValueFromLocal(mCtx, "is_user_star_award_guide_first_done")) {
            Util.saveValueToLocal(mCtx, "is_user_star_award_guide_done", true);
        }else
            Util.saveValueToLocal(mCtx, "is_user_star_award_guide_first_done", true);
        isShowingStarAwardGuide = false;
    }
    /**
     * Shows the one-shot pickup animation for 1, 2 or 3 stars (other values use the one-star
     * animation) and plays the pickup sound with starNum - 1 as its loop argument. It also blocks
     * sliding and uploads the stars, sending nlpLevel as the star type. The frame is made
     * unclickable so one award cannot be collected twice.
     */
    private void showStarPickup(int pickupStarNum, int nlpLevel){
        mRLFrameStarAward.setVisibility(View.VISIBLE);
        mRLFrameStarAward.setClickable(false);
        int pickupGifId = R.drawable.gif_star1_pickup;
        if( pickupStarNum == 3) {
            pickupGifId = R.drawable.gif_star3_pickup;
        } else if( pickupStarNum == 2){
            pickupGifId = R.drawable.gif_star2_pickup;
        }

        GifImageView star_pickup_gif = findViewById(R.id.star_pickup_gif);
        star_pickup_gif.setVisibility(View.VISIBLE);
        GifDrawable gd = null;
        try {
            gd = new GifDrawable(getResources(), pickupGifId);
            gd.setLoopCount(1);
            star_pickup_gif.setImageDrawable(gd);
        } catch (IOException e) {
            e.printStackTrace();
        }

        tipSoundPlayer.playLoop(R.raw.star_pickup, pickupStarNum-1);

        mIsSupportSliding = false;
        uploadStar(pickupStarNum, nlpLevel);

    }

    private void stopStarPickup(){
        GifImageView star_pickup_gif = findViewById(R.id.star_pickup_gif);
        star_pickup_gif.setVisibility(View.INVISIBLE);
        mRLFrameStarAward.setVisibility(View.INVISIBLE);
        mIsSupportSliding = true;
    }

    /**
     * Opens the panel shown after a follow-read score, with three actions. The child can play back
     * the recording, which disables re-recording until SUB_MSG_FOLLOW_READ_PLAYBACK_FINISHED;
     * record the same sentence again; or move to the next sentence by touching the panel or its
     * exit button. While playback runs, isSSound_Playing blocks the other actions.
     */
    private void showFollowVoice() {
        final RelativeLayout mRLFollowVoice = (RelativeLayout) findViewById(R.id.frame_follow_read_play_voice);
        mRLFollowVoice.setVisibility(View.VISIBLE);
        isSSound_Playing = false;
        final GifImageView btnPlay = (GifImageView) findViewById(R.id.btn_re_follow_playback);
        btnPlay.setImageResource(R.drawable.btn_follow_playback);
        mIsSupportSliding = false;
        btnPlay.setEnabled(true);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSSound_Playing) {
                    isSSound_Playing = true;
                    final Button btnReFollowRead = (Button) findViewById(R.id.btn_re_follow_read);
                    btnReFollowRead.setEnabled(false);
                    btnReFollowRead.setBackgroundResource(R.drawable.btn_mic_disable);

                    mTalsatecEngine.playBackTotal(innerSubFollowReadHandler, InnerPageSubFollowReadHandler.SUB_MSG_FOLLOW_READ_PLAYBACK_FINISHED);
                    try {
                        GifDrawable gd = new GifDrawable(getResources(), R.drawable.btn_follow_read_playing);
                        gd.setLoopCount(0); //循环播放
                        btnPlay.setImageDrawable(gd);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        Button btnReFollowRead = (Button) findViewById(R.id.btn_re_follow_read);
        btnReFollowRead.setEnabled(true);
        btnReFollowRead.setBackgroundResource(R.drawable.btn_mic_normal);
        btnReFollowRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSSound_Playing) {
                    hideFollowVoice();
                    innerSubFollowReadHandler.sendEmptyMessage(InnerPageSubFollowReadHandler.SUB_MSG_FOLLOW_READ_DOING);
                }
            }
        });
        mRLFollowVoice.setEnabled(true);
        // Returning false leaves the touch unconsumed after moving on; during playback the touch
        // is consumed and nothing happens.
        mRLFollowVoice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isSSound_Playing) {
                    hideFollowVoice();
                    innerSubFollowReadHandler.sendEmptyMessage(InnerPageSubFollowReadHandler.SUB_MSG_FOLLOW_READ_NEXT);
                    return false;
                } else {
                    Log.e("ElecInnerPageActivity", "----------------!!!!!!!!!!!!!!!!!!");
                    return true;
                }
            }
        });

        findViewById(R.id.playback_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSSound_Playing) {
                    hideFollowVoice();
                    innerSubFollowReadHandler.sendEmptyMessage(InnerPageSubFollowReadHandler.SUB_MSG_FOLLOW_READ_NEXT);
                }
            }
        });
    }

    /**
     * Also called by the mode buttons, so it often runs with no panel open; it then only allows
     * sliding again.
     */
    private void hideFollowVoice() {
        mIsSupportSliding = true;
        RelativeLayout mRLFollowVoice = (RelativeLayout) findViewById(R.id.frame_follow_read_play_voice);
        mRLFollowVoice.setEnabled(false);
        mRLFollowVoice.setVisibility(View.INVISIBLE);
    }

    /**
     * The local total goes up at once, before the server replies; the result comes back to the
     * main handler as MSG_ELCE_UPLOAD_STAR_SUCCESS or _FAIL.
     */
    public void uploadStar(int starNum, int NlpLevel) {
        totalAward += starNum;
        tvTotalAward.setText("" + totalAward);
        uploadStore(NlpLevel, mApp.getCurUserId(), mApp.getCurUserToken(), mApp.getCurElecBook().getBook_id(), mApp.getUserUUID(), starNum, elecInnerPageMainHandler, MSG_ELCE_UPLOAD_STAR_SUCCESS, MSG_ELCE_UPLOAD_STAR_FAIL);
    }

    /**
     * The body carries a one-item bookStars array, for example type 2 with numbers 3 for a
     * three-star answer.
     */
    private void uploadStore(int NlpLevel, String userId, String devToken, String bookId, String deviceIdentify, int numbers, Handler handler, int success, int failed ) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userId);
            json.put("bookId", bookId);
            json.put("token", devToken);
            json.put("deviceIdentify", deviceIdentify);
            json.put("app_ver", Util.getLocalVersion(this));
            JSONArray readStatus = new JSONArray();
            JSONObject item1 = new JSONObject();
            item1.put("type", NlpLevel);
            item1.put("numbers", numbers);
            readStatus.put(0, item1);
            json.put("bookStars", readStatus);
            HttpPostTask2 myStorageTask = new HttpPostTask2(handler, success, failed, mCtx);
            myStorageTask.execute("http://ebook2.readerhub.example:5001/ebook-api/user/saveUserStar", json.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The counter is raised after sending, even when the JSON could not be built;
     * mGetStarTotalRetry limits the retries.
     */
    private void getUserStarTotal(Handler handler, int success, int failed) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", "" + mApp.getCurUserId());
            json.put("token", mApp.getCurUserToken());
            json.put("deviceIdentify", mApp.getUserUUID());
            json.put("app_ver", Util.getLocalVersion(this));
            HttpPostTask2 httpPostTask = new HttpPostTask2(handler, success, failed, mCtx);
            httpPostTask.execute("http://ebook2.readerhub.example:5001/ebook-api/user/getUserStarTotal", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mGetStarTotalRetry++;
    }

    /**
     * Same pattern as getUserStarTotal, for the ASR word map; mGetAsrDictRetry limits the retries.
     */
    private void getAsrDict(Handler handler, int success, int failed) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", "" + mApp.getCurUserId());
            json.put("token", mApp.getCurUserToken());
            json.put("deviceIdentify", mApp.getUserUUID());
            json.put("seq_no", "123");
            HttpPostTask2 myStorageTask = new HttpPostTask2(handler, success, failed, mCtx);
            myStorageTask.execute("http://ebook1.readerhub.example:5000/api/ebook/getconvertdict", json.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        mGetAsrDictRetry++;
    }

/**
 * Stops page audio only; the tip players are stopped separately.
 */
private void stopSoundPlayer(){
    if(soundPlayer!=null)
        soundPlayer.stop();
}

/**
 * Stops the tip effect, then plays url through the player's cache at the given speed. The flows
 * here rely on callbackCode arriving at handler when the clip ends in order to take their next
 * step.
 */
private void startSoundPlayer(String url, float speed, Handler handler,int callbackCode){
    tipSoundPlayer.stop();

    if(soundPlayer!=null) {
        soundPlayer.cacheAndPlay(url, speed, handler, callbackCode);
    }
}

    /**
     * Like startSoundPlayer but calls soundPlayer.play instead of cacheAndPlay; the chat answer
     * audio goes through here.
     */
    private void startRawPlay(String url, float speed, Handler handler,int callbackCode) {
        tipSoundPlayer.stop();

        if(soundPlayer!=null) {
            soundPlayer.play(url, speed, handler, callbackCode);
        }
    }

    /**
     * The ask, answer, follow and plain variants all show the same looping recording animation on
     * the mic; stopRecordWave restores the idle icon.
     */
    private void showAskRecordWave(){
        try {
            GifDrawable gd = new GifDrawable(getResources(), R.drawable.btn_mic_recording);
            gd.setLoopCount(0);
            btnStartRecord.setImageDrawable(gd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private void showAnswerRecordWave(){
        showAskRecordWave();
    }
    private void showFollowReadRecordWave(){
        try {
            GifDrawable gd = new GifDrawable(getResources(), R.drawable.btn_mic_recording);
            gd.setLoopCount(0);
            btnStartRecord.setImageDrawable(gd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private void showRecordWave(){
        try {
            GifDrawable gd = new GifDrawable(getResources(), R.drawable.btn_mic_recording);
            gd.setLoopCount(0);
            btnStartRecord.setImageDrawable(gd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private void hideRecordWave(){
    }
    private void stopRecordWave(){
        btnStartRecord.setImageResource(R.drawable.btn_mic_normal);
    }

    /**
     * Any dialog id gets a plain empty Dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return new Dialog(this);

    }
    /**
     * Saves the window's drawing cache as share.bmp in the app's files folder through
     * Util.saveBitmapFile, passing 20 as its second argument.
     */
    void takeScreenShot() {
        View view = this.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        Util.saveBitmapFile(bitmap, 20,
                MainApp.getInstance().getFilesDir().getAbsolutePath() + "/share.bmp");
        return;
    }

    /**
     * user read speed is related to page age level
     */
    private float getSpeedByAgeId(int age){
        // The first age level plays at 0.8, the second at 0.9 and any other at 1.0, and the speed
        // is 1 when the category list is missing. With level ids [3, 5, 7], age 5 gives 0.9.
        if(mApp.getBookCategory() != null && mApp.getBookCategory().getListAgeLevel() != null
                && mApp.getBookCategory().getListAgeLevel().size() > 0){
            if(age == mApp.getBookCategory().getListAgeLevel().get(0).getAgeId())
                return 0.8f;
            else if(mApp.getBookCategory().getListAgeLevel().size() > 1
                    && age == mApp.getBookCategory().getListAgeLevel().get(1).getAgeId())
                return 0.9f;
            else
                return 1.0f;
        }
        return 1;
    }

    /**
     * The first completion stores first_done; a later completion, once first_done is stored,
     * stores done. The four methods below use the same scheme for their guides.
     */
    private void userReadGuideFinished(){
        if( Util.getBoolValueFromLocal(mCtx, "is_user_read_guide_first_done")) {
            Util.saveValueToLocal(mCtx, "is_user_read_guide_done", true);
        }else
            Util.saveValueToLocal(mCtx, "is_user_read_guide_first_done", true);
    }

    private void userFollowGuideFinished(){
        if( Util.getBoolValueFromLocal(mCtx, "is_user_follow_guide_first_done")) {
            Util.saveValueToLocal(mCtx, "is_user_follow_guide_done", true);
        }else
            Util.saveValueToLocal(mCtx, "is_user_follow_guide_first_done", true);
    }

    private void userAnswerGuideFinished(){
        if( Util.getBoolValueFromLocal(mCtx, "is_user_answer_guide_first_done")) {
            Util.saveValueToLocal(mCtx, "is_user_answer_guide_done", true);
        }else
            Util.saveValueToLocal(mCtx, "is_user_answer_guide_first_done", true);
    }

    private void userPageAskGuideFinished(){
        if( Util.getBoolValueFromLocal(mCtx, "is_user_page_ask_guide_first_done")) {
            Util.saveValueToLocal(mCtx, "is_user_page_ask_guide_done", true);
        }else
            Util.saveValueToLocal(mCtx, "is_user_page_ask_guide_first_done", true);
    }

    private void userTotalAskGuideFinished(){
        if( Util.getBoolValueFromLocal(mCtx, "is_user_total_ask_guide_first_done")) {
            Util.saveValueToLocal(mCtx, "is_user_total_ask_guide_done", true);
        }else
            Util.saveValueToLocal(mCtx, "is_user_total_ask_guide_first_done", true);
    }

    /**
     * Stores the book id as an int and the page index; called each time a page's reading begins.
     * Integer.parseInt needs a numeric id.
     */
    private void saveLastReadStatus(){
        Log.e("ElecInnerPageActivity", "save lastread_bookid:" + mApp.curElecBook.getBook_id() );
        Util.saveValueToLocal(this, "lastread_bookid", Integer.parseInt(mApp.curElecBook.getBook_id()));
        Util.saveValueToLocal(this, "lastread_bookpage", curPageNum);
    }

    /**
     * Stores -1 as the book and 0 as the page.
     */
    private void erasureLastReadStatus(){
        Log.e("ElecInnerPageActivity", "save lastread_bookid:" + mApp.curElecBook.getBook_id() );
        Util.saveValueToLocal(this, "lastread_bookid", -1);
        Util.saveValueToLocal(this, "lastread_bookpage", 0);
    }

    /**
     * A loopCount of 0 makes GifDrawable loop forever; load errors are only printed.
     */
    private void showGif(GifImageView gifImageView, int id, int loopCount){
        try {
            GifDrawable gifDrawable = new GifDrawable(getResources(), id);
            gifDrawable.setLoopCount(loopCount);
            gifImageView.setImageDrawable(gifDrawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every mode start hides the three head animations; each mode shows its own still head image.
     */
    private void hideAllHeadGif(){
        mGifIVHeadRead.setVisibility(View.INVISIBLE);
        mGifIVHeadFollowRead.setVisibility(View.INVISIBLE);
        mGifIVDialogHead.setVisibility(View.INVISIBLE);
    }

    /**
     * Feeds the curl view page bitmaps from local image paths. The page count is the list size,
     * which includes the extra whole-book page when one was appended.
     */
    private class PageProvider implements CurlView.PageProvider {
        private List<String> pagePics;
        public int pageCount = 0;

        public void setPagePics(List<String> pagePics) {
            this.pagePics = pagePics;
            setPageCount(pagePics.size());
        }

        public void setPageCount(int pageCount) {
            this.pageCount = pageCount;
        }

        @Override
        public int getPageCount() {
            return pageCount;
        }

        /**
         * Draws the page image onto a white width x height bitmap, fitted and centred over a grey
         * rectangle of the same size. Width is fitted first, then height if the image is too tall:
         * a 1000 x 800 page with a 2000 x 1000 image gives 1000 x 500 at top 150, and a 1000 x
         * 2000 image gives 400 x 800 at left 300. A null path throws inside the try and leaves the
         * page plain white.
         */
        private Bitmap loadBitmap(int width, int height, int index) {
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            b.eraseColor(android.graphics.Color.WHITE);
            Canvas canvas = new Canvas(b);

            FileInputStream fStream;
            try {
                fStream = new FileInputStream(pagePics.get(index));
                Bitmap bmp = BitmapFactory.decodeStream(fStream);
                fStream.close();

                Drawable myImage = new BitmapDrawable(getResources() ,bmp);

                int margin = 0;
                int pageWidth = width - margin;
                int pageHeight = height - margin;

                // image rect
                Rect r = new Rect(0, 0, pageWidth, pageHeight);

                // fit the image into the page, keeping its aspect ratio
                int imageWidth = r.width() - (margin + 0);
                int imageHeight = imageWidth * myImage.getIntrinsicHeight()
                        / myImage.getIntrinsicWidth();
                if (imageHeight > r.height() - (margin + 0)) {
                    imageHeight = r.height() + (margin + 0);
                    imageWidth = imageHeight * myImage.getIntrinsicWidth()
                            / myImage.getIntrinsicHeight();
                }

                r.left += (r.width() - imageWidth) / 2 - margin;
                r.right = r.left + imageWidth + 0;
                r.top += (r.height() - imageHeight) / 2 - margin;
                r.bottom = r.top + imageHeight + 0;

                Paint p = new Paint();
                p.setColor(0xFFC0C0C0);
                canvas.drawRect(r, p);

                r.left += 0;
                r.right -= 0;
                r.top += 0;
                r.bottom -= 0;

                myImage.setBounds(r);
                myImage.draw(canvas);

            }catch (Exception e){
                e.printStackTrace();
            }

            return b;
        }

        /**
         * Ignores indexes past the page count and a null page. Both texture slots get the same
         * bitmap, and slot 2 also gets a white colour at alpha 100 of 255.
         */
        @Override
        public void updatePage(CurlPage page, int width, int height, int index) {

            if (index >= getPageCount() || page == null) {
                return;
            }
            Bitmap front = loadBitmap(width, height, index);
            page.setTexture(front, 1);
            page.setTexture(front, 2);
            page.setColor(Color.argb(100,255,255,255), 2);

        }
    }

    // maps a score to 1-3 stars; thresholds depend on nlpLevel
    private int scoreToStar( int score, int nlpLevel )
    {
        // Level 0 (spoken answers): 85 to 100 gives three stars and 60 to 84 two. Level 2 (follow
        // reading): 60 to 100 gives three and 30 to 59 two. Anything else, including scores above
        // 100, negative scores or another level, gives one star. A score of 72 gives 2 at level 0
        // and 3 at level 2.
        switch ( nlpLevel )
        {
            case 0:
                if ( score <= 100 && score >= 85 )
                    return 3;
                else if ( score < 85 && score >= 60 )
                    return 2;
                else
                    return 1;
            case 2:
                if ( score <= 100 && score >= 60 )
                    return 3;
                else if ( score < 60 && score >= 30 )
                    return 2;
                else
                    return 1;
            default:
                return 1;
        }
    }

    /**
     * Plays bundled voice clips for guides and the exit dialog. Each call creates a new
     * MediaPlayer and keeps only the latest, so stopVoice stops that one. A failed create returns
     * null, which the broad catch handles.
     */
    public class LocalTipPlayer
    {
        private MediaPlayer mediaPlayer;

        public void playVoice(Context mContext, int resId){
            try {

                mediaPlayer = MediaPlayer.create(mContext, resId);
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Restarts the clip on every completion, so it repeats until stopVoice is called.
         */
        public void playVoiceLoop(Context mContext, int resId, int num){
            try {

                mediaPlayer = MediaPlayer.create(mContext, resId);
                mediaPlayer.start();
                //循环播放
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mediaPlayer.start();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void stopVoice(){
            if(mediaPlayer!=null){
                mediaPlayer.stop();
            }
        }
    }

    /**
     * Counts consecutive one-star answers to the current question; the answer handler plays the
     * reference answer after the second one. contentNum and questionNum record which context and
     * question the count applies to.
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


        public void resetCount()
        {
            setErrCount(0);;
        }
    }

    /**
     * Runs spoken question and answer for the current page. The questions of each page context are
     * shuffled and asked in turn, the child's recognised answer is sent for scoring, and the score
     * becomes a star award the child taps to collect. Two or three stars move on, while a second
     * one-star answer plays the reference answer first. When the last context runs out it reports
     * MSG_ELEC_INNER_PAGE_CTX_ANSWER_FINISHED to the main handler.
     */
    private class InnerPageSubContextAnswerHandler extends Handler {
        private EV_ChatNLPResponse convertResponse;
        private AskAnswerResponse nlpAnswer;

        private List<ElecPageDialogue> caaDialogueList = new ArrayList<>();
        private ElecPageDialogueAdapter caaDialogAdapter = null;
        private int starLevel = 0;
        /**
         * starLevel holds the last answer's stars between the award and pickup messages;
         * curContextNum is the page context whose questions are asked; isPeeping tracks whether
         * the peep panel is slid open; isConvert sends a recognition result to
         * MSG_ELEC_INNER_CONVERT_RC_FINISHED instead of scoring it.
         */
        private ContinueAnswerErrorMark errorMark = new ContinueAnswerErrorMark();
        private int lastUserItem = 0;
        private boolean isConvert = false;
        private boolean isPeeping = false;
        private int curContextNum = 0;

        /**
         * Slides the peep panel from the view's translation to 740 px, moving in the first half of
         * 1.5 s, and sets the title and its animation as the chat handler does.
         */
        private void showContextAnswerPeepAnimation(View view){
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

        /**
         * Returns the panel to translation 0 over 1.5 s and clears the title at once.
         */
        private void hideContextAnswerPeepAnimation(View view){
            ObjectAnimator moveOut = ObjectAnimator.ofFloat(view, "translationX", view.getTranslationX(), 0, 0);
            moveOut.setDuration(1500);
            moveOut.setRepeatCount(0);
            tvPeepAnswerTitle.setBackgroundResource(0);
            moveOut.start();
        }

        /**
         * Same return, in 100 ms, for closing the panel immediately.
         */
        private void hideContextAnswerPeepAnimationAtOnce(View view){
            ObjectAnimator moveOut = ObjectAnimator.ofFloat(view, "translationX", view.getTranslationX(), 0, 0);
            moveOut.setDuration(100);
            moveOut.setRepeatCount(0);
            moveOut.start();
        }

        public void hidePeepAnswer(){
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

            removeCallbacksAndMessages(null);
        }

        /**
         * Stops audio and recognition, restores the global mask, hides the award and the peep
         * panel, clears the dialogue and queue, and leaves the mic disabled.
         */
        public void stopHandler(){
            stopSoundPlayer();
            recognizeController.stopRecognize();
            recognizeController.setCmdRunMask(mCmdMaskGlobal);
            stopStarAward();
            clearData();
            hidePeepAnswer();
            disableRecordBtn();
        }

        /**
         * Prepares the page's first context: sets mask 3 (global plus question and answer),
         * shuffles its questions, resets the question index and error count, and builds a fresh
         * dialogue adapter. If any link in the chain is null it only shows an error toast, and
         * listContextQuestion keeps its earlier value.
         */
        private void startAskAnswer(){
            nlpAnswer = null;
            curContextNum = 0;
            recognizeController.setCmdRunMask(3);
            curPage = mApp.curElecBook.getPageList().get(curPageNum);

            if(mApp.curElecBook.getPageList() != null
                    && mApp.curElecBook.getPageList().get(curPageNum) != null
                    && mApp.curElecBook.getPageList().get(curPageNum).getListPageContexts() != null
                    && mApp.curElecBook.getPageList().get(curPageNum).getListPageContexts().get(curContextNum) != null
                    && mApp.curElecBook.getPageList().get(curPageNum).getListPageContexts().get(curContextNum).getListContextQuestion() != null){
                listContextQuestion = mApp.curElecBook.getPageList().get(curPageNum)
                        .getListPageContexts().get(curContextNum).getListContextQuestion();
                // Collections.shuffle reorders the list object the page returned, and that order
                // holds for the rest of the round.
                Collections.shuffle(listContextQuestion);
                curContextQuestion = 0;
                errorMark.setContentNum(0);
                errorMark.setErrCount(0);

                LinearLayoutManager layoutManager = new LinearLayoutManager(ElecInnerPageActivity.this);
                mListDialog.setLayoutManager(layoutManager);
                caaDialogueList.clear();
                caaDialogAdapter = new ElecPageDialogueAdapter(caaDialogueList, mCtx);
                mListDialog.setAdapter(caaDialogAdapter);
                return;
            }

            Util.showCustomToast(mActivity, mCtx, getString(R.string.elec_matter_error_tip));
        }

        /**
         * Asks the next question. Past the end of the list it either reports the page done (last
         * context) or moves to the next context and shuffles it: with 2 contexts, finishing
         * context 0 moves to 1, and finishing 1 sends CTX_ANSWER_FINISHED. The question goes into
         * the dialogue, the peep text lists up to three answers, and the end of its audio posts
         * PLAY_QUESTION_FINISHED, which arms the mic. A question without audio posts nothing.
         */
        private void startPlayQuestion(){
            recognizeController.stopRecognize();
            nlpGetStandAnswer = false;
            starLevel = 0;

            // all questions of the current context are done: finish or move on
            if(listContextQuestion == null || curContextQuestion >= listContextQuestion.size()){
                if(mApp.curElecBook.getPageList().get(curPageNum).getListPageContexts().size() - 1 == curContextNum){
                    elecInnerPageMainHandler.sendEmptyMessage(MSG_ELEC_INNER_PAGE_CTX_ANSWER_FINISHED);
                    return;
                }
                curContextNum++;
                curContextQuestion = 0;
                listContextQuestion = mApp.curElecBook.getPageList().get(curPageNum)
                        .getListPageContexts().get(curContextNum).getListContextQuestion();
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
                if(audioUrl != null && !audioUrl.isEmpty()){
                    startSoundPlayer(audioUrl, mCurPlayerSpeed, this, SUB_MSG_CTX_ANSWER_PLAY_QUESTION_FINISHED);
                }
                return;
            }

            elecInnerPageMainHandler.sendEmptyMessage(MSG_ELEC_INNER_PAGE_CTX_ANSWER_NO_QUESTION);
        }

        /**
         * Step 0 circles the mic with a hint and voice; other steps show the peep hint. Taps on
         * the guide frame post SUB_MSG_CTX_ANSWER_GUIDE_NEXT.
         */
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
                tipLongSoundPlayer.stopVoice();
                tipLongSoundPlayer.playVoice(ElecInnerPageActivity.this, R.raw.tip_39_guide_answer_mic_use);
                findViewById(R.id.peep_answer).setVisibility(View.VISIBLE);
                findViewById(R.id.dialog_start_record).setVisibility(View.VISIBLE);
                findViewById(R.id.circle_mark).setVisibility(View.VISIBLE);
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

            frameGuide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendEmptyMessage(SUB_MSG_CTX_ANSWER_GUIDE_NEXT);
                }
            });
        }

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
         * -1 until the guide starts, then 0, 1 and 2; it is never reset, so a later page in the
         * same activity goes straight to the finishing branch.
         */
        int curUserGuideStep = -1;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages are ignored while stopped or when another mode is active.
            if (!isSubHandleWork)
                return;

            //只在内部点读聊天状态(12)下处理
            if (curIPSStatus != ELEC_IPS_STATUS_CONTEXT_ANSWER)
                return;

            switch (msg.what) {
                // After a resume the current question is asked again from the start.
                case MSG_ELEC_INNER_PAGE_CONTINUE:
                    this.sendEmptyMessageDelayed(SUB_MSG_CTX_ANSWER_PLAY_QUESTION, 500);
                    break;

                //聊天子消息开始
                case MSG_ELEC_INNER_PAGE_CTX_ANSWER_START:
                    // Starts at once when the guide is done, otherwise shows the guide first; the
                    // guide's last step calls startAskAnswer itself.
                    if (isUserAnswerGuideDone) {
                        startAskAnswer();
                        this.sendEmptyMessageDelayed(SUB_MSG_CTX_ANSWER_PLAY_QUESTION, 500);
                        break;
                    }
                    this.sendEmptyMessageDelayed(SUB_MSG_CTX_ANSWER_GUIDE_START, 500);
                    break;

                //获取下一个问题
                case SUB_MSG_CTX_ANSWER_PLAY_QUESTION:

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

                    // Returning false leaves the touch unconsumed; the head animates for 2 s and
                    // SUB_MSG_ANSWER_GIF_HEAD_HIDE brings back the still image.
                    mIVDialogHead.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            mIVDialogHead.setVisibility(View.INVISIBLE);
                            mGifIVDialogHead.setVisibility(View.VISIBLE);
                            showGif(mGifIVDialogHead, R.drawable.gif_head_chat, 0);

                            InnerPageSubContextAnswerHandler.this.sendEmptyMessageDelayed(SUB_MSG_ANSWER_GIF_HEAD_HIDE, 2000);
                            return false;
                        }
                    });

                    break;

                case SUB_MSG_CTX_ANSWER_PLAY_QUESTION_FINISHED:
                    // The question audio has ended. This arms the mic and the peep panel (same
                    // open and close rules as in chat, with audio played only for books of the
                    // first age level) and adds the blank user row that the recognised answer will
                    // fill.
                    isConvert = false;
                    resetRecordStartBtn();
                    tvPeepAnswer.setClickable(true);
                    tvPeepAnswer.setVisibility(View.VISIBLE);
                    tvPeepAnswer.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(final View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                if (!isPeeping) {
                                    isPeeping = true;
                                    showContextAnswerPeepAnimation(v);

                                    if (mIsInnerChatMode) {
                                        if (mApp.getBookCategory() != null && mApp.getBookCategory().getListAgeLevel() != null
                                                && mApp.getBookCategory().getListAgeLevel().size() > 0
                                                && mApp.curElecBook.getAge_level() == mApp.getBookCategory().getListAgeLevel().get(0).getAgeId()) {
                                            playQuestionText();
                                        }
                                    } else {
                                        if (mApp.getBookCategory() != null && mApp.getBookCategory().getListAgeLevel() != null
                                                && mApp.getBookCategory().getListAgeLevel().size() > 0
                                                && mApp.curElecBook.getAge_level() == mApp.getBookCategory().getListAgeLevel().get(0).getAgeId()) {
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
                    lastUserItem = UserSayWithOutHead(caaDialogueList, caaDialogAdapter, mListDialog, "", R.drawable.elec_head_user);

                    break;

                //ASR语音识别服务网络无法连接
                case MSG_ELEC_INNER_RC_FAILED:
                    // Recognition failed: the robot asks again and the same question repeats after
                    // 5 s; curContextQuestion is unchanged.
                    RobotSay(caaDialogueList, caaDialogAdapter, mListDialog, "I didn't hear you clearly，try again！", 0);
                    //不响应用户响应
                    disableRecordBtn();
                    tipSoundPlayer.play(R.raw.didnot_hear_you_clearly_try_again);
                    this.sendEmptyMessageDelayed(SUB_MSG_CTX_ANSWER_PLAY_QUESTION, 5000);
                    break;

                //获取语音识别结果
                case MSG_ELEC_INNER_RC_FINISHED: {
                    // A recognition result: routing is switched off so the next result restarts
                    // recognition, and the peep panel is closed. The text under asrResult is
                    // corrected through the ASR dictionary, shown in the waiting row and sent for
                    // scoring.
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
                    if (isConvert) {
                        Message message = this.obtainMessage(MSG_ELEC_INNER_CONVERT_RC_FINISHED);
                        message.setData(msg.getData());
                        this.sendMessage(message);

                        break;
                    }

                    String voiceResult;
                    voiceResult = msg.getData().getString("asrResult");
                    voiceResult = asrResultCorrect(voiceResult);
                    setUserSpeaking(caaDialogueList, caaDialogAdapter, lastUserItem, voiceResult);


                    //上传回答给NLP评判
                    nlpUploadAnswer(voiceResult, this, SUB_MSG_CTX_ANSWER_NLP_RESPONSE, SUB_MSG_CTX_ANSWER_NLP_REQUEST_FAILED);
                    break;
                }

                case MSG_ELEC_INNER_PAGE_SHOW_USER_SPEAKING:
                    String userChat = msg.getData().getString("result");
                    setUserSpeaking(caaDialogueList, caaDialogAdapter, lastUserItem, userChat);
                    break;

                //NLP回答结果
                case SUB_MSG_CTX_ANSWER_NLP_RESPONSE: {
                    // A reply that cannot be parsed counts as a failed request, which skips to the
                    // next question. Otherwise the score becomes stars at level 0 and the award
                    // appears after 1 s: 90 gives 3 stars, 70 gives 2 and 40 gives 1.
                    String nlpResponse;

                    nlpResponse = msg.getData().getString("HttpResponse");
                    Log.e("ElecInnerPageActivity", "NLP_RESPONSE:" + nlpResponse);

                    nlpAnswer = EV_BookTools.extractAskAnswerResponse(nlpResponse);

                    //当分辨不清是否回答正确时
                    if (nlpAnswer == null) {
                        nlpGetStandAnswer = false;
                        this.sendEmptyMessage(SUB_MSG_CTX_ANSWER_NLP_REQUEST_FAILED);
                        break;
                    }

                    //得到正确答案时
                    if (nlpGetStandAnswer) {
                        // With the flag set, the reply is played as the reference answer instead
                        // of being scored.
                        nlpGetStandAnswer = false;
                        tipSoundPlayer.play(R.raw.the_right_answer_is);
                        this.sendEmptyMessageDelayed(SUB_MSG_CTX_ASK_PLAY_STAND_ANSWER, 2000);
                        break;
                    }

                    starLevel = scoreToStar(nlpAnswer.score, 0);

                    tipSoundPlayer.play(R.raw.inner_show_award_star);

                    this.sendEmptyMessageDelayed(SUB_MSG_CTX_ASK_START_STAR_AWARD, 1000);

                    break;
                }

                //未找到正确答案
                case SUB_MSG_CTX_ANSWER_NLP_REQUEST_FAILED: {
                    // Gives up on this question: the error count is cleared and the next question
                    // is asked.
                    errorMark.resetCount();
                    curContextQuestion++;
                    nlpGetStandAnswer = false;
                    this.sendEmptyMessage(SUB_MSG_CTX_ANSWER_PLAY_QUESTION);
                    break;
                }

                //显示星星奖励
                case SUB_MSG_CTX_ASK_START_STAR_AWARD:

                    // Shows the award with voice set 2. A tap on the stars, or on the pickup guide
                    // when it is showing, posts the pickup; each listener first makes its view
                    // unclickable so the award is collected once.
                    mRLFrameStarAward.setClickable(true);
                    mRLFrameStarAward.setVisibility(View.VISIBLE);
                    showStarAward(starLevel, 2);

                    if (isShowingStarAwardGuide) {
                        mRLUserGuideFrame.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mRLUserGuideFrame.setClickable(false);
                                InnerPageSubContextAnswerHandler.this.sendEmptyMessage(SUB_MSG_CTX_ANSWER_STAR_PICKUP_SHOW);
                            }
                        });
                    }



                    mRLFrameStarAward.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mRLFrameStarAward.setClickable(false);
                            InnerPageSubContextAnswerHandler.this.sendEmptyMessage(SUB_MSG_CTX_ANSWER_STAR_PICKUP_SHOW);
                        }
                    });


                    break;

                //显示答案文字
                case SUB_MSG_CTX_ASK_PLAY_STAND_ANSWER:
                    // Plays and shows the reference answer from the last reply; the end of its
                    // audio moves to the next question.
                    startSoundPlayer(nlpAnswer.getAnswer_audio(),
                            mCurPlayerSpeed, this, SUB_MSG_CTX_ASK_FINISH_ONE_ANSWER);

                    RobotSay(caaDialogueList, caaDialogAdapter, mListDialog, nlpAnswer.getAnswer(), 0);
                    break;

                //读完文字后的等待进入下个问题
                case SUB_MSG_CTX_ASK_FINISH_ONE_ANSWER:
                    // The reference answer is done, so the question counts as finished.
                    curContextQuestion++;
                    this.sendEmptyMessage(SUB_MSG_CTX_ANSWER_PLAY_QUESTION);
                    break;

                //用户输入引导
                case SUB_MSG_CTX_ANSWER_GUIDE_START:
                case SUB_MSG_CTX_ANSWER_GUIDE_NEXT:
                    // Steps 0 and 1 show the two guide screens; the third message finishes the
                    // guide, stores it, and starts asking after 2 s.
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
                        this.sendEmptyMessageDelayed(SUB_MSG_CTX_ANSWER_PLAY_QUESTION, 2000);
                    }

                    break;

                //退出用户指导
                case MSG_ELEC_INNER_USER_GUIDE_FINISHED:
                    // Skip button: the guide is dropped and asking starts after 2 s.
                    tipLongSoundPlayer.stopVoice();
                    hideAnswerGuide();
                    startAskAnswer();
                    this.sendEmptyMessageDelayed(SUB_MSG_CTX_ANSWER_PLAY_QUESTION, 2000);
                    break;

                // Collects the stars, uploaded as type 2, and decides what follows. Two or three
                // stars clear the error count and advance. One star raises the count, and from the
                // second one-star answer the cue before the correct answer plays. First one-star:
                // errCount goes from 0 to 1 and the question repeats; second: 1 to 2, and the
                // reference answer comes next.
                case SUB_MSG_CTX_ANSWER_STAR_PICKUP_SHOW:
                    //停止星星奖励动画
                    stopStarAward();
                    showStarPickup(starLevel, 2);
                    if (starLevel == 3) {
                        errorMark.resetCount();
                        curContextQuestion++;
                    } else if (starLevel == 2) {
                        errorMark.resetCount();
                        curContextQuestion++;
                    } else {
                        errorMark.errCount++;
                        if (errorMark.errCount > 1) {
                            tipSoundPlayer.play(R.raw.the_right_answer_is);
                        }
                    }

                    this.sendEmptyMessageDelayed(SUB_MSG_CTX_ANSWER_STAR_PICKUP_HIDE, 1500);
                    break;

                // After 1.5 s: the next question for 2 or 3 stars (the index has already moved),
                // the reference answer when errCount is above 1 (the count is reset first), and
                // otherwise the same question again.
                case SUB_MSG_CTX_ANSWER_STAR_PICKUP_HIDE:
                    stopStarPickup();
                    mRLFrameStarAward.setVisibility(View.INVISIBLE);
                    if (starLevel == 3) {
                        this.sendEmptyMessageDelayed(SUB_MSG_CTX_ANSWER_PLAY_QUESTION, 500);
                    } else if (starLevel == 2) {
                        this.sendEmptyMessageDelayed(SUB_MSG_CTX_ANSWER_PLAY_QUESTION, 500);
                    } else {
                        if (errorMark.errCount > 1) {
                            errorMark.resetCount();
                            this.sendEmptyMessageDelayed(SUB_MSG_CTX_ASK_PLAY_STAND_ANSWER, 500);
                        } else {
                            this.sendEmptyMessageDelayed(SUB_MSG_CTX_ANSWER_PLAY_QUESTION, 500);
                        }
                    }
                    break;

                //继续播放下一段答案音频
                case SUB_MSG_CTX_ANSWER_PEEP_PLAY:
                    // Answer clip chain, stepped the same way as MSG_PLAY_NEXT_QESTION in the chat
                    // handler.
                    if (mAnswerAudioList == null)
                        break;

                    int playCnt = mAnswerAudioList.length;
                    mCurrentAnswerAudioIndex++;
                    stopSoundPlayer();

                    if (playCnt > mCurrentAnswerAudioIndex) {
                        startSoundPlayer(mAnswerAudioList[mCurrentAnswerAudioIndex],
                                mCurPlayerSpeed, innerSubCtxAskAnswerHandler, SUB_MSG_CTX_ANSWER_PEEP_PLAY);
                    } else {
                        tvPeepAnswerPlay.setImageResource(R.drawable.answer_play);
                    }
                    break;

                //头像Gif更改结束,变为图片
                case SUB_MSG_ANSWER_GIF_HEAD_HIDE:
                    mIVDialogHead.setVisibility(View.VISIBLE);
                    mGifIVDialogHead.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    /**
     * Reads the page aloud. Each sentence of the page's text and audio arrays is added to the text
     * box and played, the next starts 1 s after the previous ends, and the whole page is read
     * twice before the main handler is told reading is done. While a sentence plays, the
     * translation button plays that sentence from the CN arrays and pauses the main chain until it
     * ends. Pages without arrays fall back to one text and one audio.
     */
    private final class InnerPageSubContextReadHandler extends Handler {
        private final static int SUB_MSG_CTX_READ = 30001;
        private final static int SUB_MSB_CTX_PLAY_FINISHED = 30002;
        private final static int SUB_MSG_CTX_READING = 30003;
        private static final int SUB_MSG_CTX_PLAY_NEXT_TEXT = 30004;
        private static final int SUB_MSG_CTX_USER_GUIDE_START = 30010;
        private static final int SUB_MSG_CTX_USER_GUIDE_NEXT = 30011;
        private static final int SUB_MSG_CTX_GIF_HEAD_HIDE = 30012;
        private static final int SUB_MSG_CTX_CN_AUDIO_FINISHED = 30013;

        /**
         * curReadingIndex is the next sentence to play, and curCNReadingIndex the sentence a
         * translation tap plays. readTimes counts passes over the page (0 for the first, 1 for the
         * second) and is not reset at page start. isCNAudioReading pauses the main chain while a
         * translation plays.
         */
        boolean isKeyWordShowing = false;
        boolean isCNAudioReading = false;
        private String curReadingString;
        private String curCnReadingString;
        private int curReadGuideStep = -1;
        private int curReadingIndex = 0;
        private int curCNReadingIndex = 0;
        private int curLine = 0;
        private int readTimes = 0;

        InnerPageSubContextReadHandler() {
        }

        /**
         * Stops audio and recognition, restores the global mask and drops all queued reading
         * steps.
         */
        public void stopHandler() {
            Log.d("ElecInnerPageActivity", "InnerPageSubContextReadHandler --stopHandler");
            stopSoundPlayer();
            recognizeController.stopRecognize();
            recognizeController.setCmdRunMask(mCmdMaskGlobal);
            removeCallbacksAndMessages(null);
        }


        /**
         * Steps 0, 1 and 2 circle the re-read, follow-read and chat buttons with a hint and voice;
         * step 3 shows the swipe hint. The hint's right edge sits 30 dp right of the button
         * centre: x = centre - hint width + 30 dp. A tap on the guide frame posts the next step.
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
                    InnerPageSubContextReadHandler.this.sendEmptyMessage(SUB_MSG_CTX_USER_GUIDE_NEXT);
                }
            });
        }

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
            // Messages are ignored while stopped or outside reading mode.
            if (!isSubHandleWork) return;
            if (curIPSStatus != ELEC_IPS_STATUS_CONTEXT_READING) return;

            switch (msg.what) {
                // After a resume the page is read again from its first sentence.
                case MSG_ELEC_INNER_PAGE_CONTINUE:
                    sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_CTX_READ_START, 500L);
                    break;

                // Skip button: the guide is hidden and reading starts 500 ms later.
                case MSG_ELEC_INNER_USER_GUIDE_FINISHED:
                    tipLongSoundPlayer.stopVoice();
                    hideCtxReadUserGuide();
                    sendEmptyMessageDelayed(SUB_MSG_CTX_READ, 500L);
                    break;

                // Clears the text box and the per-page reading state, then reads at once or shows
                // the guide first.
                case MSG_ELEC_INNER_PAGE_CTX_READ_START: {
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

                    if (isUserReadGuideDone) {
                        sendEmptyMessageDelayed(SUB_MSG_CTX_READ, 0L);
                    }
                    else {
                        sendEmptyMessageDelayed(SUB_MSG_CTX_USER_GUIDE_START, 400L);
                    }
                    break;
                }

                case SUB_MSG_CTX_READ: {
                    // Loads the current page, resets the peep panel to answer size when the page
                    // has an image, starts the first sentence, saves the last-read position and
                    // arms the robot head's 2 s animation.
                    setBtnReadPressed(true);
                    setBtnChatPressed(false);
                    setBtnFollowPressed(false);

                    if (curPageNum >= mApp.curElecBook.getPageList().size()) {
                        curPageNum = mApp.curElecBook.getPageList().size() - 1;
                    }
                    curPage = mApp.curElecBook.getPageList().get(curPageNum);

                    if (mApp.curElecBook.getPageList() != null) {
                        if (mApp.curElecBook.getPageList().get(curPageNum) != null) {
                            if (mApp.curElecBook.getPageList().get(curPageNum).getPagePic() != null) {
                                mIsInnerChatMode = false;
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(1086, 808);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                layoutParams.setMargins(-800, 0, 0, Util.dp2px(ElecInnerPageActivity.this.mCtx, 10));
                                tvPeepAnswer.setLayoutParams(layoutParams);
                                tvPeepAnswer.setBackground(getResources().getDrawable(R.drawable.elec_peep_answer));
                            }
                        }
                    }

                    // 首次加载 ，读主文本
                    sendEmptyMessage(SUB_MSG_CTX_PLAY_NEXT_TEXT);

                    // 保存字段
                    saveLastReadStatus();

                    mIVHeadRead.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            mIVHeadRead.setVisibility(View.INVISIBLE);
                            mGifIVHeadRead.setVisibility(View.VISIBLE);
                            showGif(mGifIVHeadRead, R.drawable.gif_head_read, 0);

                            InnerPageSubContextReadHandler.this.sendEmptyMessageDelayed(SUB_MSG_CTX_GIF_HEAD_HIDE, 2000L);// 让GIF播放两秒种
                            return false;
                        }
                    });

                    break;
                }

                //阅读完毕
                case SUB_MSB_CTX_PLAY_FINISHED: {
                    // Reading is done: the text is hidden, the question cue is shown, and after 2
                    // s the main handler switches to answering.
                    mIVHeadRead.setVisibility(View.INVISIBLE);

                    mTVContextLayout.setVisibility(View.INVISIBLE);
                    showIntoAskAnswerTip();

                    curReadingIndex = 0;
                    curCNReadingIndex = 0;
                    soundPlayer.stop();
                    elecInnerPageMainHandler.sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_CTX_READ_FINISHED, 2000L);
                    break;
                }

                // End of a sentence: the next one follows after 1 s unless a translation is
                // playing, in which case SUB_MSG_CTX_CN_AUDIO_FINISHED schedules it.
                case SUB_MSG_CTX_READING: {
                    soundPlayer.stop();
                    if (!isCNAudioReading){
                        sendEmptyMessageDelayed(SUB_MSG_CTX_PLAY_NEXT_TEXT, 1000L);
                    }
                    break;
                }

                // sub 更新字幕 logic
                case SUB_MSG_CTX_PLAY_NEXT_TEXT: {
                    // Appends the next sentence, plays it and re-arms the translation button. Past
                    // the end it starts the second pass after 200 ms, or after the second pass
                    // reports the page finished. With two sentences: 0, 1, end (readTimes 0 to 1),
                    // 0, 1, end (readTimes back to 0), finished.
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

                            // The translation button will play the sentence that is about to
                            // start.
                            curCNReadingIndex = curReadingIndex;
                            curReadingString = curReadingString + textArray[curReadingIndex];
                            mTVContextString.setText(curReadingString);

                            int offY = mTVContextString.getLineHeight();
                            mTVContextString.scrollTo(0, (curLine * offY));

                            // The translation button shows only if at least one translation entry
                            // has text.
                            if (curPage.getPageTextArrayCN() != null
                                    && curPage.getPageTextAudioArrayCN() != null
                                    && isCNTextNotNull(curPage.getPageTextArrayCN())) {
                                mTranslationCN.setVisibility(View.VISIBLE);
                                mTranslationCN.setBackgroundResource(R.drawable.translation_normal);
                            } else {
                                mTranslationCN.setVisibility(View.INVISIBLE);
                            }

                            soundPlayer.cacheAndPlay(
                                    audioNameArray[curReadingIndex],
                                    mCurPlayerSpeed,
                                    InnerPageSubContextReadHandler.this,
                                    SUB_MSG_CTX_READING);
                            curReadingIndex++;


                            mTranslationCN.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A second tap ends the translation state and moves on to the
                                    // next sentence at once. A first tap replaces the box with the
                                    // translated sentence, cancels the queued next sentence and
                                    // plays the translation, whose end posts
                                    // SUB_MSG_CTX_CN_AUDIO_FINISHED.
                                    if (isCNAudioReading) {
                                        isCNAudioReading = false;
                                        mTranslationCN.setBackgroundResource(R.drawable.translation_normal);
                                        sendEmptyMessage(SUB_MSG_CTX_PLAY_NEXT_TEXT);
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
                                                // A next sentence already queued by 30003 waits for 30013.
                                                removeMessages(SUB_MSG_CTX_PLAY_NEXT_TEXT);
                                                soundPlayer.cacheAndPlay(audioNameArrayCN[curCNReadingIndex],
                                                        mCurPlayerSpeed,
                                                        innerSubCtxReadHandler,
                                                        SUB_MSG_CTX_CN_AUDIO_FINISHED);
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
                            // All sentences of this pass are played; text and index are reset for
                            // the next pass.
                            curReadingIndex = 0;
                            curReadingString = "";
                            if (readTimes == 0) {
                                readTimes = 1;
                                if (!isCNAudioReading) {
                                    sendEmptyMessageDelayed(SUB_MSG_CTX_PLAY_NEXT_TEXT, 200);
                                }
                            }
                            else {
                                readTimes = 0;
                                if (!isCNAudioReading) {
                                    sendEmptyMessage(SUB_MSB_CTX_PLAY_FINISHED);
                                }
                            }
                        }
                    }
                    else {  // 若Text为null，则播放Audio模式
                        // Single text and audio: 1 is passed to cacheAndPlayLoop, whose end posts
                        // PLAY_FINISHED; with neither, there is nothing to read.
                        if (curPage.getPageTextAudio() != null && curPage.getPageText() != null) {
                            String audioName = curPage.getPageTextAudio();
                            soundPlayer.cacheAndPlayLoop(audioName, mCurPlayerSpeed, this, SUB_MSB_CTX_PLAY_FINISHED, 1);
                            mTVContextString.setText(curPage.getPageText());
                        } else {
                            if (!isCNAudioReading) {
                                sendEmptyMessage(SUB_MSB_CTX_PLAY_FINISHED);
                            }
                        }
                    }

                    break;
                }

                // Shows steps 0 to 3. Step 2 is skipped for books without page questions
                // (page_quiz 0), where the chat button it points to is hidden. After step 3, or at
                // once when the guide is done, reading starts 1 s later.
                case SUB_MSG_CTX_USER_GUIDE_START:
                case SUB_MSG_CTX_USER_GUIDE_NEXT: {
                    if (isUserReadGuideDone) {
                        tipLongSoundPlayer.stopVoice();
                        hideCtxReadUserGuide();
                        sendEmptyMessageDelayed(SUB_MSG_CTX_READ, 1000L);
                    } else {
                        if (curReadGuideStep < 0) curReadGuideStep = 0;

                        if (curReadGuideStep < 4) {
                            if (curReadGuideStep == 2) {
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
                            sendEmptyMessageDelayed(SUB_MSG_CTX_READ, 1000L);
                        }
                    }
                    break;
                }

                case SUB_MSG_CTX_GIF_HEAD_HIDE:
                    mIVHeadRead.setVisibility(View.VISIBLE);
                    mGifIVHeadRead.setVisibility(View.INVISIBLE);
                    break;

                // The translation ended: the flag is cleared, the button reset, and the main chain
                // resumes 1 s later.
                case SUB_MSG_CTX_CN_AUDIO_FINISHED: {
                    isCNAudioReading = false;
                    soundPlayer.stop();
                    mTranslationCN.setBackgroundResource(R.drawable.translation_normal);
                    sendEmptyMessageDelayed(SUB_MSG_CTX_PLAY_NEXT_TEXT, 1000L);
                    break;
                }

            }
        }
    }

    /**
     * Runs follow reading. For each sentence it plays the model audio, waits for the child to
     * record with TalsatecEngine, colours the words by score, and shows a star award and then a
     * playback panel from which the child records again or moves on. After the last sentence it
     * asks the main handler to switch to question and answer.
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
        /**
         * curReadingIndex is the sentence being practised and curFollowText its cleaned text,
         * which the engine scores against. starLevel carries the stars from result to pickup;
         * curFollowGuideStep is -1 until the guide starts.
         */
        boolean isKeyWordShowing = false;
        private Handler handlerInstant = this;
        private String curFollowText;
        private int starLevel = 0;
        private int curFollowGuideStep = -1;
        private int curReadingIndex = 0;


        InnerPageSubFollowReadHandler() {
        }

        public void clearData() {
            removeCallbacksAndMessages(null);
        }

        /**
         * Stops audio and recognition, restores the global mask and drops all queued follow steps.
         */
        public void stopHandler() {
            stopSoundPlayer();
            recognizeController.stopRecognize();
            recognizeController.setCmdRunMask(mCmdMaskGlobal);
            removeCallbacksAndMessages(null);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isSubHandleWork)
                return;
            if(curIPSStatus != ELEC_IPS_STATUS_FOLLOW_READING)
                return;
            switch (msg.what) {
                // After a resume follow reading restarts from the first sentence, passing through
                // the guide check.
                case MSG_ELEC_INNER_PAGE_CONTINUE:
                    sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_FOLLOW_READ, 500);
                    break;
                // Starts at sentence 0 of the current page after 400 ms and arms the head
                // animation.
                case SUB_MSG_FOLLOW_READ:
                    // 重设/同步页面跟读进度数据

                    curPage = mApp.curElecBook.getPageList().get(curPageNum);
                    mTVFollowReadUserContent.setText("");

                    soundPlayer.stop();
                    curReadingIndex = 0;
                    sendEmptyMessageDelayed(SUB_MSG_FOLLOW_READ_DOING, 400);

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
                // Plays sentence curReadingIndex and shows its cleaned text; the end of the audio
                // arms the mic. Past the last sentence the main handler gets FOLLOW_READ_FINISHED
                // after 1 s.
                case SUB_MSG_FOLLOW_READ_DOING: {
                    // play the current sentence, then wait for the user to record
                    if(curPage.getPageTextArray() != null &&
                            curPage.getPageTextAudioArray() != null){
                        String [] arrTextAudio = curPage.getPageTextAudioArray();
                        String [] arrText = curPage.getPageTextArray();
                        if(arrTextAudio.length > curReadingIndex && arrText.length > curReadingIndex){
                            soundPlayer.cacheAndPlay(arrTextAudio[curReadingIndex], mCurPlayerSpeed, this, SUB_MSG_FOLLOW_READ_WAIT_USER);
                            curFollowText = Util.englistClean(arrText[curReadingIndex]);
                            mTVFollowReadOrgContent.setText(curFollowText);
                            mTVFollowReadUserContent.setText("");
                        } else {
                            elecInnerPageMainHandler.sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_FOLLOW_READ_FINISHED, 1000);
                        }
                        break;
                    }
                    // Fallback for pages with one text and one audio.
                    if(curPage.getPageTextAudio() != null &&
                            curPage.getPageText() != null){
                        // The single-text branch does not use curReadingIndex.
                        String textAudio = curPage.getPageTextAudio();
                        soundPlayer.cacheAndPlay(textAudio, mCurPlayerSpeed, this, SUB_MSG_FOLLOW_READ_WAIT_USER);
                        curFollowText = Util.englistClean(curPage.getPageText());
                        mTVFollowReadOrgContent.setText(curFollowText);
                        mTVFollowReadUserContent.setText("");
                        break;
                    }
                    elecInnerPageMainHandler.sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_FOLLOW_READ_FINISHED, 1000);
                    break;
                }
                // Moves to the next sentence; reached from the playback panel.
                case SUB_MSG_FOLLOW_READ_NEXT:
                    curReadingIndex++;
                    sendEmptyMessage(SUB_MSG_FOLLOW_READ_DOING);
                    break;
                // Skip button: the guide is hidden and follow reading starts at once.
                case MSG_ELEC_INNER_USER_GUIDE_FINISHED:
                    tipLongSoundPlayer.stopVoice();
                    hideFollowGuide ();
                    sendEmptyMessage(SUB_MSG_FOLLOW_READ);
                    break;
                // Arms the mic as a two-tap control. The first tap stops the model audio and
                // starts recording against curFollowText, with the score to arrive as
                // SUB_MSG_FOLLOW_READ_TEST_RESULT; the second tap stops recording.
                case SUB_MSG_FOLLOW_READ_WAIT_USER:
                    enableRecordBtn();
                    btnStartRecord.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showFollowReadRecordWave();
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
                // arg1 is the sentence score, converted at level 2: 45 gives 2 stars and 65 gives
                // 3.
                case SUB_MSG_FOLLOW_READ_TEST_RESULT:
                    int score = msg.arg1;
                    disableRecordBtn();

                    mTVFollowReadUserContent.setText(getFOLLOWReadResult(mTalsatecEngine, score));

                    starLevel = scoreToStar(score, 2);
                    sendEmptyMessageDelayed(SUB_MSG_FOLLOW_READ_STAR_AWARD_SHOW, 500);
                    break;
                // Award with voice set 1; tapping the stars, or the pickup guide when it is
                // showing, collects them.
                case SUB_MSG_FOLLOW_READ_STAR_AWARD_SHOW:
                    mRLFrameStarAward.setClickable(true);
                    mRLFrameStarAward.setVisibility(View.VISIBLE);
                    showStarAward(starLevel, 1);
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
                // Entry point posted by startFollowRead and CONTINUE: starts after 500 ms, through
                // the guide if it is not done.
                case MSG_ELEC_INNER_PAGE_FOLLOW_READ:
                    mRLFrameStarAward.setVisibility(View.INVISIBLE);

                    isKeyWordShowing = false;
                    if(isUserFollowGuideDone)
                        sendEmptyMessageDelayed(SUB_MSG_FOLLOW_READ, 500);
                    else
                        sendEmptyMessageDelayed(SUB_MSG_USER_FOLLOW_GUIDE_START, 500);

                    break;
                // Collects the stars (type 1), then opens the playback panel after 500 ms.
                case SUB_MSG_FOLLOW_READ_STAR_PICKUP_SHOW:
                    stopStarAward();
                    showStarPickup(starLevel, 1);

                    sendEmptyMessageDelayed(SUB_MSG_SHOW_FOLLOW_READ_PLAYBACK, 500);
                    break;
                case SUB_MSG_SHOW_FOLLOW_READ_PLAYBACK:
                    stopStarPickup();
                    mRLFrameStarAward.setVisibility(View.INVISIBLE);

                    showFollowVoice();
                    break;
                // Playback of the child's recording ended: re-recording is enabled again and the
                // panel unblocked.
                case SUB_MSG_FOLLOW_READ_PLAYBACK_FINISHED:
                    Button btnReFollowRead = (Button)findViewById(R.id.btn_re_follow_read);
                    btnReFollowRead.setEnabled(true);
                    btnReFollowRead.setBackgroundResource(R.drawable.btn_mic_normal);
                    isSSound_Playing = false;
                    GifImageView btnPlay = (GifImageView)findViewById(R.id.btn_re_follow_playback);
                    btnPlay.setImageResource(R.drawable.btn_follow_playback);
                    break;
                case SUB_MSG_FOLLOW_READ_GIF_HEAD_HIDE:
                    mIVHeadFollowRead.setVisibility(View.VISIBLE);
                    mGifIVHeadFollowRead.setVisibility(View.INVISIBLE);
                    break;
                // One guide screen: the first message shows it, the next finishes and stores it,
                // and follow reading starts after 2 s.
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
         * Only step 0 has a screen: the mic circled with a hint and voice; taps on the frame post
         * SUB_MSG_USER_FOLLOW_GUIDE_NEXT.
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

                int [] loc = new int [2];
                GifImageView dialogStartRecord = (GifImageView) findViewById(R.id. dialog_start_record);
                btnStartRecord.getLocationInWindow(loc);
                int viewWidth = dialogStartRecord.getWidth();
                int viewHeight = dialogStartRecord.getHeight();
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

	/**
	 * Owns page flow and mode switches. Every message is dropped while the activity is paused, and
	 * curPageNum is clamped to the last page before any case runs. Mode switches clear this
	 * handler's queue, stop the current sub-handler and call one of the start methods; end-of-mode
	 * messages chain reading into questions and questions into the next page curl.
	 */
	public final class ElecInnerPageMainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(isActivityPause){//页面不在前台时不主动进行操作
				Log.e("ElecInnerPageActivity", "Activity is onPause, handle nothing msg!");
				return;
			}
			if(curPageNum >= mApp.getCurElecBook().getPageList().size()){
				curPageNum = mApp.getCurElecBook().getPageList().size()-1;
			}

			switch (msg.what) {
			case MSG_ELEC_INNER_RC_FINISHED:
			case MSG_ELEC_INNER_RC_FAILED:
				// Results go to the active mode only after a mic tap (mAsrToSubHandler) and while
				// modes are running. Otherwise, or when no mode accepts the message, recognition
				// simply restarts.
				if(!mAsrToSubHandler || !isSubHandleWork){// 识别结果不交给子处理器时直接重新开始识别
					recognizeController.startRecognize();
				} else { // 交给子处理器处理，投递失败则重新开始识别
					if (!postMsgToSubHandler(msg, 0)) {
						recognizeController.startRecognize();
					}
				}
				break;
				
			case MSG_PAGE_PICTURE_CURL:
                // arg1 0 is a forward curl to page arg2. An index at or past the page count is the
                // extra whole-book page, which starts the chat when the quiz is enabled; a real
                // page becomes current and starts, and reaching the last one marks the book
                // finished. With 10 pages, arg2 9 starts page 9 and sets the flag, and arg2 10
                // starts the whole-book chat.
                if(msg.arg1 == 0){ // 当前翻到下一页
                    Log.e("ElecInnerPageActivity", "------------\u7ffb\u5230\u4e0b\u4e00\u9875");
                    int pageNum = msg.arg2;
                    if(pageNum >= curBookPageTotal){ // 课文最后一页
                    	mIsTotalBookFinished = true;
                    	if(mApp.getCurElecBook().getAll_quiz() == 1){
    						    		isTotalChatting = true;
    						    		// The status is set to STARTING first, so
    						    		// SWITCH_CHAT_GLOBAL does not skip itself as "already
    						    		// chatting" when this comes from the per-page chat.
    						    		curIPSStatus = ELEC_IPS_STATUS_STARTING;
    	        				        elecInnerPageMainHandler.sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_SWITCH_CHAT_GLOBAL, 0);
    	        				        setButtonEnable(false);
                                    elecInnerPageMainHandler.sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_BTN_ENABLE, 200);
                    	}
    				}else{ // 还不是最后一页
    					curPageNum = pageNum;
    					startNewPage(0);
    					setButtonEnable(false);
                        elecInnerPageMainHandler.sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_BTN_ENABLE, 200);
    					
    					if(curPageNum >= curBookPageTotal - 1){
    						mIsTotalBookFinished = true;
    					}
    				}
                } else if(msg.arg1 == 1) {// 当前翻到前一页
                    // Backward curl: from the whole-book chat it returns to the last real page;
                    // otherwise page arg2 starts when it is not negative.
                    Log.e("ElecInnerPageActivity", "------------\u7ffb\u5230\u524d\u4e00\u9875");
					if(isTotalChatting){//最后一页语音答题
						isTotalChatting = false;
						curPageNum = curBookPageTotal - 1;
    					startNewPage(0);
    					setButtonEnable(false);
                        elecInnerPageMainHandler.sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_BTN_ENABLE, 200);
						return;
					}
                    int pageNum = msg.arg2;
                    if(pageNum>=0 ){  
                        curPageNum = pageNum;  
                        startNewPage(0);  
                        setButtonEnable(false);  
                        elecInnerPageMainHandler.sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_BTN_ENABLE, 200);
                    }
                } else if(msg.arg1 == 3) {//已经翻到第一页了
                	// arg1 3 and 2 mean there is no page before or after; only a toast is shown.
                	Log.e("ElecInnerPageActivity", "------------\u5411\u524d\u7ffb\u9875\uff0c\u5f53\u524d\u5df2\u7ecf\u662f\u7b2c\u4e00\u9875");
                	Util.showCustomToast(mActivity, mCtx, getString(R.string.elec_inner_first_page_tip));
                } else if(msg.arg1 == 2) {//已经翻到最后一页了
                	Log.e("ElecInnerPageActivity", "------------\u5411\u540e\u7ffb\u9875\uff0c\u5f53\u524d\u5df2\u7ecf\u662f\u6700\u540e\u9875");
                	Util.showCustomToast(mActivity, mCtx, getString(R.string.elec_inner_last_page_tip));
                }
                break;
			// Starts the current page: updates the page number, clears this queue, stops the
			// current mode and its audio, and begins reading 500 ms later.
			case MSG_ELEC_INNER_START_NEWPAGE:

				setCurPageShow();
				tipSoundPlayer.play(R.raw.inner_start_new_page);
				
				removeCallbacksAndMessages(null);
				
				disableRecordBtn();
				
				stopCurSubHandler();

				stopSoundPlayer();

				startContextRead(500);
				break;
			// Moves the curl view to the next page and reuses the forward-curl case by posting a
			// MSG_PAGE_PICTURE_CURL with arg1 0 and arg2 set to the next index.
			case MSG_ELEC_INNER_PAGE_FINISHED_ONE_PAGE:
				mPagePicture.setCurrentIndex(curPageNum + 1);
				sendMessage(obtainMessage(MSG_PAGE_PICTURE_CURL, 0, curPageNum + 1));
				break;
			case MSG_ELEC_INNER_PAGE_BTN_ENABLE:
				setButtonEnable(true);
				break;
			// Follow-read button: clear, stop the current mode, and start follow reading 400 ms
			// later.
			case MSG_ELEC_INNER_PAGE_FOLLOW_READ:
				removeCallbacksAndMessages(null);
				
				disableRecordBtn();

				stopCurSubHandler();
				
				startFollowRead(400);
				tipSoundPlayer.play(R.raw.start_new_scene);
				break;
			// Re-read button: same as a page start but without the page-number update, and reading
			// begins after 300 ms.
			case MSG_BTN_REREAD_PRESSED:
				removeCallbacksAndMessages(null);
				
				disableRecordBtn();

				stopCurSubHandler();

				stopSoundPlayer();
				
				startContextRead(300);
				tipSoundPlayer.play(R.raw.start_new_scene);
				break;
			// Skipped when already answering; otherwise the current mode stops and questions start
			// 100 ms later.
			case MSG_ELEC_INNER_PAGE_SWITCH_CONTEXT_ASK:
				
				if ( ELEC_IPS_STATUS_CONTEXT_ANSWER == curIPSStatus) {
					break;
				}
					
				stopCurSubHandler();
				
				removeCallbacksAndMessages(null);
				
				startContextAskAnswer(curPageNum, 100);
				break;
			// Marks the page as read in arrayFinishedPages and switches to questions.
			case MSG_ELEC_INNER_PAGE_CTX_READ_FINISHED:
				//开始语音问答

				removeCallbacksAndMessages(null);
				
				hideIntoAskAnswerTip();

				arrayFinishedPages[curPageNum] = 1 ;
				
				sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_SWITCH_CONTEXT_ASK, 0);
				break;
			// Follow reading also leads into questions once its sentences are done.
			case MSG_ELEC_INNER_PAGE_FOLLOW_READ_FINISHED:
				
				removeCallbacksAndMessages(null);
				
				stopCurSubHandler();
				
				sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_SWITCH_CONTEXT_ASK, 0);
				break;
			// Starts questions at once, with no delay.
			case MSG_ELEC_INNER_PAGE_CTX_ANSWER_START:
				stopCurSubHandler();
				startContextAskAnswer(curPageNum, 0);
				break;
			// Per-page chat after 1 s, unless a chat is already running.
			case MSG_ELEC_INNER_PAGE_SWITCH_CHAT:
				removeCallbacksAndMessages(null);
				disableRecordBtn();

				if ( ELEC_IPS_STATUS_CHAT_WITH_ROBOT == curIPSStatus) {
					break;
				}
				stopSoundPlayer();

				stopCurSubHandler();
				
				tipSoundPlayer.play(R.raw.interval);
				
				startChat(curPageNum, 1000, 1);
				
				break;
			// Whole-book chat after 200 ms, unless a chat is already running.
			case MSG_ELEC_INNER_PAGE_SWITCH_CHAT_GLOBAL:
				removeCallbacksAndMessages(null);
				disableRecordBtn();

				if ( ELEC_IPS_STATUS_CHAT_WITH_ROBOT == curIPSStatus) {
					break;
				}
				stopCurSubHandler();

				stopSoundPlayer();
				
				tipSoundPlayer.play(R.raw.interval);
				
				startChat(curPageNum, 200, 2);
				
				break;
			// The last page is answered: only the current mode stops, and the book stays on
			// screen.
			case MSG_ELEC_INNER_PAGE_FINISHED_THIS_BOOK:

				Log.e("ElecInnerPageActivity", "MSG_ELEC_INNER_PAGE_FINISHED_THIS_BOOK----");
				
				stopCurSubHandler();
				break;
			// Confirmed exit: everything stops, the page player is released and mediaPlayer is set
			// to null so onDestroy does not release it again. Guests (phone "guest") leave
			// directly; others see the rankings dialog, whose exit button leaves.
			case MSG_ELEC_INNER_PAGE_EXIT:
                removeCallbacksAndMessages(null);

                stopSubHandlerForce();
                soundPlayer.release();
                mediaPlayer = null;
				if (mApp.getPhoneNum().equals("guest")) {
					exitToBookChoicePage();
                    return;
				}
				rankingsDialog = new InnerRankingsDialog(ElecInnerPageActivity.this,
						R.style.ExitConfirmDialog, mIsTotalBookFinished);
				rankingsDialog.setOnClickListener(rankOnclickListener);
				rankingsDialog.show();
				rankingsDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

				break;
			case MSG_ELEC_GOTO_BOOK_DETAIL:
				exitToBookChoicePage();
				break;
			// The page's questions are done: on the last page the book is finished, and any other
			// page curls to the next.
			case MSG_ELEC_INNER_PAGE_CTX_ANSWER_FINISHED:

				isCurrentPageFinish = true;
				Util.showCustomToast(mActivity, mCtx, getString(R.string.elec_inner_context_ask_finished_tip));
				if(curPageNum == curBookPageTotal - 1){
					sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_FINISHED_THIS_BOOK, 0);
				}else{
					elecInnerPageMainHandler.sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_FINISHED_ONE_PAGE, 0);
				}				
				break;
			// Same outcome when the page has no usable question, with a different toast.
			case MSG_ELEC_INNER_PAGE_CTX_ANSWER_NO_QUESTION:

				isCurrentPageFinish = true;
				Util.showCustomToast(mActivity, mCtx, getString(R.string.elec_inner_context_ask_no_question_tip));
				if(curPageNum == curBookPageTotal - 1){
					sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_FINISHED_THIS_BOOK, 0);
				}else{
					elecInnerPageMainHandler.sendEmptyMessageDelayed(MSG_ELEC_INNER_PAGE_FINISHED_ONE_PAGE, 0);
				}				
				
				break;
			// getInt and getDouble throw when a key is missing, so the limit toast for codes 211
			// and 212 appears only when every field read here is present.
			case MSG_ELCE_UPLOAD_STAR_SUCCESS:			// 课文时添加星星成功		
				String response = msg.getData().getString("HttpResponse");
				Log.e("ElecInnerPageActivity","----MAIN MSG: MSG_ELCE_UPLOAD_STAR_SUCCESS:" + response);
				JSONObject object;
				int returnCode;
				try {
					object = new JSONObject(response);
					returnCode = object.getInt("returnCode");
					object.getInt("bookNumbers");
					object.getInt("totalNumbers");
					object.getDouble("totalDefeatOpponent");
					object.getInt("bookNumbers");
					if (returnCode == 211 || returnCode == 212) { // 星星已达上限提示
						Util.showCustomToast(mActivity, mCtx, getResources().getString(R.string.elec_book_star_top));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Replaces the displayed total with the server value under "numbers".
			case MSG_GET_USER_STAR_TOTAL_SUCCESS:
				String totalResponse = msg.getData().getString("HttpResponse");
				Log.e("ElecInnerPageActivity","----MAIN MSG: MSG_GET_USER_STAR_TOTAL_SUCCESS:" + totalResponse);
				try {
					JSONObject totalJson = new JSONObject(totalResponse);
					totalJson.getInt("returnCode");
					totalAward = totalJson.getInt("numbers");
					tvTotalAward.setText(totalAward+"");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// Retries while the counter is at most 3.
			case MSG_GET_USER_STAR_TOTAL_FAIL:
				if (mGetStarTotalRetry <= 3) {
					getUserStarTotal(this, MSG_GET_USER_STAR_TOTAL_SUCCESS, MSG_GET_USER_STAR_TOTAL_FAIL);
				}
				break;
			// The reply is checked as JSON, then parsed into mAsrDict, which asrResultCorrect uses
			// from then on.
			case MSG_GET_ASR_DICT_SUCCESS: {
				String dictResponse = msg.getData().getString("HttpResponse");
				try {
					JSONObject obj = new JSONObject(dictResponse);

					mAsrDict = EV_BookTools.extractAsrDict(obj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			// Retries while the counter is at most 3, always reporting back to the main handler.
			case MSG_GET_ASR_DICT_FAILED:
				if (mGetAsrDictRetry <= 3) {
					getAsrDict(elecInnerPageMainHandler, MSG_GET_ASR_DICT_SUCCESS, MSG_GET_ASR_DICT_FAILED);
				}
				break;
			default:
				break;
			}
		}
	}
}
