package com.ralsadex.chatrobot;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ralsadex.chatrobot.CommUtil.LocalResSoundPlayer;
import com.ralsadex.chatrobot.CommUtil.RecognizeController;
import com.ralsadex.chatrobot.CommUtil.SoundPlayer;
import com.ralsadex.chatrobot.CommUtil.TalsatecEngine.TalsatecEngine;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.EV_Book.AsrDict;
import com.ralsadex.chatrobot.EV_Book.EV_ContextQuestion;
import com.ralsadex.chatrobot.EV_Book.EV_Page;
import com.ralsadex.chatrobot.User.UserInfo;
import com.ralsadex.chatrobot.View.CurlView.CurlView;
import com.ralsadex.chatrobot.View.ExitConfirmDialog;
import com.ralsadex.chatrobot.View.InnerRankingsDialog;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;

import de.hdodenhof.circleimageview.CircleImageView;
import java.io.IOException;
import java.util.List;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;
import pl.droidsonroids.gif.GifImageView;

/**
 * Electronic-book inner page screen. Work is routed through one main handler and four sub handlers
 * (chat, context answer, context read, follow read), so every message code below must stay unique
 * across all of them.
 */
public class ElecInnerPageActivity extends BaseActivity
        implements View.OnClickListener {
    /**
     * Recognition results come in pairs: x001 for finished and x002 for failed. The convert step
     * uses the same pattern shifted by ten.
     */
    public static final int MSG_ELEC_INNER_RC_FINISHED = 5001;
    public static final int MSG_ELEC_INNER_RC_FAILED = 5002;
    public static final int MSG_ELEC_INNER_CONVERT_RC_FINISHED = 5011;
    public static final int MSG_ELEC_INNER_CONVERT_RC_FAILED = 5012;

    /**
     * Page-flow codes sit in the 20000 block. 20017 and 20050 are out of sequence but still do not
     * clash with 20000–20014.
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
     * Each phase keeps a start code at x000 and a finished code at x900, leaving x001–x899 free
     * for that phase's sub messages.
     */
    public static final int MSG_ELEC_INNER_PAGE_CTX_READ_START = 30000;
    public static final int MSG_ELEC_INNER_PAGE_CTX_READ_FINISHED = 30900;

    public static final int MSG_ELEC_INNER_PAGE_FOLLOW_READ_START = 31000;
    public static final int MSG_ELEC_INNER_PAGE_FOLLOW_READ_FINISHED = 31900;

    /**
     * The sub answer codes 40001–40045 fall between this start code and 40900/40901, so they never
     * collide with these three.
     */
    public static final int MSG_ELEC_INNER_PAGE_CTX_ANSWER_START = 40000;
    public static final int MSG_ELEC_INNER_PAGE_CTX_ANSWER_FINISHED = 40900;
    public static final int MSG_ELEC_INNER_PAGE_CTX_ANSWER_NO_QUESTION = 40901;

    public static final int MSG_ELEC_GOTO_BOOK_DETAIL = 20017;

    public static final int MSG_PAGE_PICTURE_CURL = 62051;

    public static final int MSG_INNER_PAGE_CHAT_START = 60000;
    public static final int MSG_GLOBAL_CHAT_START = 60001;
    public static final int MSG_PAGE_CHAT_PROCESS = 60901;
    /**
     * These chat sub codes share the 609xx block with MSG_PAGE_CHAT_PROCESS and
     * MSG_TOTAL_CHAT_PROCESS. New values must skip 60901 and 60904.
     */
    public static final int SUB_MSG_PAGE_CHAT_GUIDE_START = 60902;
    public static final int SUB_MSG_PAGE_CHAT_GUIDE_NEXT = 60903;
    public static final int MSG_TOTAL_CHAT_PROCESS = 60904;
    public static final int SUB_MSG_TOTAL_CHAT_GUIDE_START = 60905;
    public static final int SUB_MSG_TOTAL_CHAT_GUIDE_NEXT = 60906;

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
    /**
     * The jump from 40017 to 40044 still stays below 40900, so the ranges remain disjoint.
     */
    public final int SUB_MSG_CTX_ANSWER_PEEP_PLAY = 40044;
    public final int SUB_MSG_ANSWER_GIF_HEAD_HIDE = 40045;

    private int curContextQuestion = 0;
    private boolean nlpGetStandAnswer = false;

    /**
     * scoreType holds one of these three values. Its initial 0 means SCORE_TYPE_ANSWER.
     */
    final int SCORE_TYPE_ANSWER = 0;
    final int SCORE_TYPE_ASK = 1;
    final int SCORE_TYPE_FOLLOW = 2;
    int scoreType = 0;

    private boolean isShowingStarAwardGuide = false;
    boolean isSSound_Playing = false;

    /**
     * Playback speed bounds. mCurPlayerSpeed starts at the upper bound of 1.0, which is normal
     * speed.
     */
    float MIN_SPEED = 0.75F;
    float MAX_SPEED = 1.0F;
    float mCurPlayerSpeed = 1.0F;

    /**
     * Values for curIPSStatus. They run from 10 to 17, and 13 is not assigned.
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
    private List<EV_ContextQuestion> listContextQuestion;
    private String[] mAnswerAudioList;
    private String[] mQuestionAudioList;
    private int mCurrentAnswerAudioIndex;
    private int mCurrentQuestionAudioIndex;
    private RelativeLayout mFrameContentRead, mFrameDialog, mFrameFollowRead;
    private ImageView mIVDialogHead, mIVHeadRead, mIVHeadFollowRead, mIVUserGuideCircleMark, mIVUserGuideFingureMark;
    private GifImageView mGifIVDialogHead, mGifIVHeadRead, mGifIVHeadFollowRead, mGlobalAnswerPlay;
    private GifImageView btnStartRecord;
    private LinearLayout mPageLayout;
    private int curIPSStatus;
    private TextView mTVPage, mTVChatTipInfoContent, mTVChatTipInfoQuestion;
    public LocalResSoundPlayer tipSoundPlayer;
    public LocalTipPlayer tipLongSoundPlayer;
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

    public ElecInnerPageMainHandler elecInnerPageMainHandler;
    private InnerPageSubChatWithRobot innerSubChatWithRobotHandler;
    private InnerPageSubContextAnswerHandler innerSubCtxAskAnswerHandler;
    private InnerPageSubContextReadHandler innerSubCtxReadHandler;
    private InnerPageSubFollowReadHandler innerSubFollowReadHandler;

    private TimerTask commonTimerTask = null;
    private TimerTask recordTimerTask = null;
    private TimerTask tipTimerTask = null;

    private int[] arrayFinishedPages;

    private boolean isRcWorking = false;

    private boolean isActivityPause = false;

    private boolean mAsrToSubHandler= false;

    private boolean firstStartFlag = true;
    private boolean isSubHandleWork = false;

    private RecognizeController recognizeController;

    private int curPageNum = 0;
    private int curBookPageTotal = 0;
    private int totalAward = 0;
    private boolean isCurrentPageFinish = false;
    private boolean mIsAskMode = true;
    private boolean mIsInnerChatMode = false;
    private Boolean mIsTotalBookFinished = false;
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

    private Boolean mStarAwardGuideNeeded = false;
    private Boolean mIsSupportSliding = true;

    private AsrDict mAsrDict = null;

    /**
     * Retry counters start at 0 for each new activity instance.
     */
    private int mGetStarTotalRetry = 0;
    private int mGetAsrDictRetry = 0;
    /**
     * Server results are success/fail pairs in the 62000 block. 62050 and 62051 are for UI events
     * in the same block.
     */
    public static final int MSG_ELCE_UPLOAD_STAR_SUCCESS = 62000;
    public static final int MSG_ELCE_UPLOAD_STAR_FAIL  = 62001;
    public static final int MSG_GET_USER_STAR_TOTAL_SUCCESS = 62002;
    public static final int MSG_GET_USER_STAR_TOTAL_FAIL = 62003;
    public static final int MSG_GET_ASR_DICT_SUCCESS = 62004;
    public static final int MSG_GET_ASR_DICT_FAILED = 62005;

    public static final int MSG_BTN_REREAD_PRESSED = 62050;

    public boolean isTotalChatting = false;

    /**
     * Each mask is a distinct bit, so masks can be OR-combined. For example, mCmdMaskGlobal |
     * mCmdMaskChat = 1 | 4 = 5, and a single bit is tested with &.
     */
    public static final int mCmdMaskGlobal = 1;
    public static final int mCmdMaskQAndA = 1 << 1;
    public static final int mCmdMaskChat = 1 << 2;

    /**
     * Created together with the activity. It only logs network valid/invalid broadcasts and
     * ignores any other action.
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

    private InnerRankingsDialog rankingsDialog;
    /**
     * Leaving from the rankings dialog goes straight to the book choice page.
     */
    private InnerRankingsDialog.OnClickListener rankOnclickListener = new InnerRankingsDialog.OnClickListener(){
        @Override
        public void exitOnClick() {
            exitToBookChoicePage();
        }
    };

    public Typeface FONT_NotoSansTC_Bold;

    private Context mCtx;

    /**
     * OkHttp runs these callbacks on its worker thread, not the UI thread. Code here must not
     * touch views directly.
     */
    private okhttp3.Callback getUploadReadCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, "getUploadReadCallback http connect error!!!");
        }
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String ret;
            // The body is read once, before the status check, so the same text can be logged in
            // either branch. An OkHttp body cannot be read a second time.
            ret = response.body().string();
            if (response.code() == 200) {
                // The local flag is written only on HTTP 200. Any other code, or a connection
                // failure, leaves the stored value unchanged.
                Util.saveValueToLocal(mCtx, "is_refresh_my_elec_book", true);
                Log.e(TAG, "get uploadRead:" + ret);
            } else {
                Log.e(TAG, "uploadRead http response error code:" +
                        response.code());
            }

        }
    };

    static {
        // Runs once, when the class is first loaded and before any instance exists. If the library
        // cannot be found, the class fails to load with UnsatisfiedLinkError.
        System.loadLibrary("native-lib-vad");
    }

    private boolean isShowingExitConfirm = false;
    public ExitConfirmDialog exitConfirmDialog;
}
