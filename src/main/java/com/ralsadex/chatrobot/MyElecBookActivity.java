/*
 * Builds the "my e-books" home screen: the user's star total, the read-history, favorite and
 * next-to-read shelves, and the message inbox with its unread dot. Every server call is an
 * HttpPostTask2 that reports back through MyBookMainHandler with a success or failure code, and
 * the handler reads the body under the key "HttpResponse". onResume first makes sure the app holds
 * an OSS client, bucket name and duration, fetching them if needed, because loadData and the cover
 * links depend on them. Parsed shelves are stored on MainApp and then drawn by separate SHOW_*
 * messages, so the app object is the shared state between fetch and display. Two broadcast
 * receivers refresh the user header and retry loading or an interrupted APK download when the
 * network comes back.
 */
package com.ralsadex.chatrobot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.ralsadex.chatrobot.CommUtil.GlideBox;
import com.ralsadex.chatrobot.CommUtil.HttpPostTask2;
import com.ralsadex.chatrobot.CommUtil.OssUtil;
import com.ralsadex.chatrobot.CommUtil.UpgradeManager;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.EV_Book.BookBriefInfo;
import com.ralsadex.chatrobot.EV_Book.BookDetailInfo;
import com.ralsadex.chatrobot.EV_Book.EV_BookTools;
import com.ralsadex.chatrobot.User.UserInfo;
import com.ralsadex.chatrobot.View.AdapterItemMyBook;
import com.ralsadex.chatrobot.View.DownloadDialog;
import com.ralsadex.chatrobot.View.FragmentMyBookList;
import com.ralsadex.chatrobot.View.MessageDialog;
import com.ralsadex.chatrobot.View.NoticeLoginDialog;
import com.ralsadex.chatrobot.View.UpdateDialog;
import com.ralsadex.chatrobot.WXOperation.WXPayActivity;
import com.ralsadex.chatrobot.data.ApkInfo;
import com.ralsadex.chatrobot.data.UserMessage;
import com.ralsadex.chatrobot.ui.login.LoginActivity;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;
import com.tencent.bugly.crashreport.CrashReport;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the head image, VIP logo, bookshelf, textbook and message buttons that
 * onCreate wires to this listener.
 */
public class MyElecBookActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "MyElecBookActivity";

    private TextView mUserName;
    private TextView mUserScore;
    private ImageView mVipImage;
    private ImageView mBtnBookShelf;
    private CircleImageView mIvUserHead;

    private MainApp mApp;

    private List<BookBriefInfo> mListEBookBrief=null;

    /**
     * When true, onResume returns at once, so data is neither reloaded nor re-requested. The
     * public setter sets it from outside, and every navigation click in this class sets it back to
     * false before leaving the screen.
     */
    private boolean mIsBackFromMessageDialog = false;

    /**
     * The three shelf lists are filled from server responses and then replaced by the copies held
     * on MainApp when the SHOW_* cases run, so the app object's lists are the ones that count.
     */
    private List<BookBriefInfo> mFavoriteDatas;
    private List<BookBriefInfo> mHistoryDatas = null;
    private List<BookBriefInfo> mNextDatas;

    /**
     * The single handler that receives every request result and every internal SHOW_* message.
     * Because it is created in onCreate, its callbacks run on the main thread and may touch views
     * directly.
     */
    private MyBookMainHandler mBookMainHandler;

    /**
     * Request result codes come in success/failure pairs, one pair per request. The
     * SHOW_BOOK_SHELF_* codes are internal and are only sent by the handler to itself once a list
     * has been stored on MainApp.
     */
    private static final int GET_USER_HISTORY_BOOK_SUCCESS = 102;
    private static final int GET_USER_HISTORY_BOOK_FAILED = 103;
    private static final int GET_USER_FAVORITE_BOOK_SUCCESS = 104;
    private static final int GET_USER_FAVORITE_BOOK_FAILED = 105;
    private static final int GET_USER_NEXT_BOOK_SUCCESS = 106;
    private static final int GET_USER_NEXT_BOOK_FAILED = 107;
    private static final int GET_USER_TOTAL_STAR_SUCCESS = 108;
    private static final int GET_USER_TOTAL_STAR_FAILED = 109;
    private static final int SHOW_BOOK_SHELF_HISTORY = 110;
    private static final int SHOW_BOOK_SHELF_FAVORITE = 111;
    private static final int SHOW_BOOK_SHELF_NEXT = 112;
    private static final int GET_USER_MESSAGE_SUCCESS = 113;
    private static final int GET_USER_MESSAGE_FAILED= 114;

    /**
     * Result codes for the OSS info request sent from onResume. Success sets up the OSS client and
     * then starts loadData.
     */
    private static final int MSG_APP_OSSINFO_SUCCESS = 115;
    private static final int MSG_APP_GET_OSSINFO_FAIL = 116;

    /**
     * Stays non-null after a failed download, so NetDetectReceiver can show it again and restart
     * the download when the network returns. It is cleared only after a successful download.
     */
    public DownloadDialog mDownloadDialog;

    private TextView mFarivorateBookSizeText;
    private TextView mHistoryBookSizeText;

    private NoticeLoginDialog mNoticeLoginDialog;

    /**
     * Set by showUpdateDialog from the check result. showDownloadDialog reads it to decide whether
     * the progress dialog can be cancelled.
     */
    private boolean mIsForceUpdate = false;

    private UpdateDialog mUpdateDialog;

    /**
     * Created with the activity. registerBroadcast registers it and onDestroy unregisters it, so
     * the two calls must stay paired.
     */
    private NetDetectReceiver mNetDetectReceiver = new NetDetectReceiver();

    private UpgradeManager upgradeManager;

    private LocalReceiver localReceiver;

    private ImageView mMessageImage;

    private ImageView mDotImage;

    /**
     * Replaced wholesale by each successful message fetch. A MessageDialog receives whatever list
     * is held at the moment the message icon is tapped.
     */
    private List<UserMessage> mMsgList = new ArrayList<>();

    private Context mCtx;

    /**
     * Captured once in onCreate from MainApp. The header, star count and head image all read and
     * write this object.
     */
    private UserInfo mUserInfo;

    /**
     * True until the first loadData call, which fetches all three shelves. Later calls fetch them
     * again only when the local refresh flag is set.
     */
    private boolean mIsFirst = true;

    private TextView mNextDataTips;

    /**
     * Swaps the fragment in the given container. commitAllowingStateLoss is used because handler
     * results can arrive after the activity has saved its state, where a plain commit throws
     * IllegalStateException.
     */
    public void replaceFragment(int resId, Fragment fragment){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(resId, fragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Listens on LocalBroadcastManager for the two MainApp actions registered in onCreate. Both a
     * new user info and a new picture redraw the name and head image.
     */
    private class LocalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.ralsadex.chatrobot.MainAppGotUserInfo")) {
                Log.e(TAG, "receive MainAppGotUserInfo");
                updateUserUiInfo();
            }
            else if (intent.getAction().equals("com.ralsadex.chatrobot.MainAppGotPicture")) {
                updateUserUiInfo();
                Log.e(TAG, "receive MainAppGotPicture");
            }
        }
    }

    /**
     * Binds the views, takes the current user from MainApp, registers both receivers and starts
     * the upgrade check. Loading the data is left to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_my_book);

        mUserName = (TextView)findViewById(R.id.tv_user_name);
        mMessageImage = (ImageView) findViewById(R.id.message);
        mMessageImage.setOnClickListener(this);
        mDotImage = (ImageView) findViewById(R.id.red_dot);
        mUserScore = (TextView)findViewById(R.id.tv_user_score);
        mVipImage = (ImageView)findViewById(R.id.iv_vip_logo);
        mVipImage.setOnClickListener(this);
        mBtnBookShelf = (ImageView)findViewById(R.id.btn_to_bookshelf);
        mBtnBookShelf.setOnClickListener(this);
        findViewById(R.id.btn_to_textbook).setOnClickListener(this);
        mIvUserHead = (CircleImageView)findViewById(R.id.iv_user_head);
        mIvUserHead.setOnClickListener(this);
        mHistoryBookSizeText = (TextView)findViewById(R.id.history_book_size);
        mFarivorateBookSizeText = (TextView)findViewById(R.id.favorite_book_size);
        mNextDataTips = (TextView) findViewById(R.id.book_next_empty_hit);
        mCtx = this;
        mApp =(MainApp)getApplication();
        // The handler must exist before any request starts, because the upgrade check and onResume
        // both lead to requests that post to it.
        mBookMainHandler = new MyBookMainHandler();

        mUserInfo = mApp.getmCurUserInfo();

        // Only the two MainApp actions pass this filter. Any other local broadcast never reaches
        // LocalReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralsadex.chatrobot.MainAppGotUserInfo");
        intentFilter.addAction("com.ralsadex.chatrobot.MainAppGotPicture");
        localReceiver = new LocalReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, intentFilter);

        // UpgradeManager is a shared instance that outlives this activity, so the context and
        // listener are set before checkUpgrade. That way the result reaches umListener, and
        // onDestroy clears the listener again.
        upgradeManager = UpgradeManager.getInstance();
        upgradeManager.setContext(this);
        upgradeManager.setListener(umListener);
        upgradeManager.checkUpgrade();

        registerBroadcast();

        // Clears the refresh flag because the first loadData call fetches every shelf anyway. Only
        // a later setter of the flag makes subsequent resumes refetch.
        Util.saveValueToLocal(mCtx, "is_refresh_my_elec_book", false);

        // Tags crash reports in the Bugly library with the current phone number.
        CrashReport.setUserId(mApp.getPhoneNum());
    }

    /**
     * Registers NetDetectReceiver as a normal, not local, receiver for system connectivity changes
     * and two custom network actions. The "invalid" action is accepted by the filter, but the
     * receiver acts only on the other two.
     */
    public void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.ralsadex.chatrobot.ndserver.network.valid");
        filter.addAction("com.ralsadex.chatrobot.ndserver.network.invalid");
        registerReceiver(mNetDetectReceiver, filter);
    }

    /**
     * Called on every return to the screen. Unless the message-dialog flag is set, it either loads
     * data directly or first fetches OSS settings and loads once they arrive.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mIsBackFromMessageDialog)
            return;

        // OSS counts as not ready when there is no client, the duration is 0, or the bucket name
        // is empty. Any one of these triggers a fresh getOSSInfo request with osType 0.
        if (mApp.getOss() == null || mApp.getOssDuration() == 0
                || mApp.getOssBucketName().equals("")) {
            getOSSInfo(mApp.getCurUserId(), mApp.getCurUserToken(), mApp.getUserUUID(),
                    0, mBookMainHandler, MSG_APP_OSSINFO_SUCCESS, MSG_APP_GET_OSSINFO_FAIL);
        }
        else{
            loadData();
        }
    }

    /**
     * Undoes the registrations made in onCreate. If either receiver were not registered,
     * unregisterReceiver would throw IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        upgradeManager.clearListener();
        unregisterReceiver(mNetDetectReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
    }

    /**
     * Redraws the header. A guest account shows the literal name "guest" and the default head
     * image, while any other account shows its nickname and loads its picture through an OSS URL
     * built by OssUtil.
     */
    private void updateUserUiInfo() {
        if (!mApp.getPhoneNum().equals("guest")) {
            mUserName.setText(mUserInfo.getNikeName());
            GlideBox.getInstance().loadHeadImage(OssUtil.getOssUrl(mUserInfo.getPicture(), mApp), mIvUserHead, R.drawable.uc_head_dft);
        }
        else{
            mUserName.setText("guest");
            mIvUserHead.setImageResource(R.drawable.uc_head_dft);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Posts the user id, token, device identifier, OS type and app version to the OSS-info
     * endpoint. The response comes back on the given handler under the given success or failure
     * code, which here are MSG_APP_OSSINFO_SUCCESS and MSG_APP_GET_OSSINFO_FAIL.
     */
    private void getOSSInfo(String user_id, String token, String identify, int osType,
                             Handler handler, int whatSuccess, int whatFailed) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", user_id);
            jsonObject.put("token", token);
            jsonObject.put("deviceIdentify", identify);
            jsonObject.put("osType", osType);
            jsonObject.put("app_ver",Util.getLocalVersion(this));
            HttpPostTask2 task = new HttpPostTask2(handler, whatSuccess, whatFailed, this);
            // A JSONException can only come from put. In that case the request is never sent and
            // no handler message follows, so the screen stays unloaded.
            task.execute("http://ebook1.bookapp.example:5000/api/ebook/getossurl", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an OSS client from plain-text access keys. It uses 15-second connection and socket
     * timeouts, at most 5 concurrent requests and 2 retries, and stores the client on MainApp,
     * where onResume and OssUtil find it.
     */
    private void initOss(String endpoint, String accessKeyId, String secretKeyId) {
        OSSPlainTextAKSKCredentialProvider authCredentialProvider = new OSSPlainTextAKSKCredentialProvider(accessKeyId, secretKeyId);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15000);
        conf.setSocketTimeout(15000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);
        OSSClient oss = new OSSClient(this, endpoint, authCredentialProvider, conf);
        mApp.setOss(oss);
    }

    @Override
    public void onClick(View v){
        // Each branch that leaves the screen resets mIsBackFromMessageDialog so that the next
        // onResume reloads. The message branch only opens a dialog and leaves the flag unchanged.
        switch (v.getId()){
            case R.id.btn_to_bookshelf:
                mIsBackFromMessageDialog = false;
                Intent intent_book = new Intent();
                intent_book.setClass(this,BookShelfActivity.class);
                startActivity(intent_book);
                break;
            case R.id.iv_user_head:
                mIsBackFromMessageDialog = false;
                Intent intent_uc = new Intent();
                intent_uc.setClass(this, UserCenterActivity.class);
                startActivity(intent_uc);
                break;
            case R.id.iv_vip_logo:
                mIsBackFromMessageDialog = false;
                // Guests cannot open the payment screen. They get the login prompt instead.
                if (!mApp.getPhoneNum().equals("guest")) {
                    Intent intent_vip_logo = new Intent();
                    intent_vip_logo.setClass(this, WXPayActivity.class);
                    startActivity(intent_vip_logo);
                }
                else {
                    showLoginDialog();
                }
                break;
            case R.id.btn_to_textbook:
                mIsBackFromMessageDialog = false;
                Intent intent_text = new Intent();
                intent_text.setClass(this, TextBookActivity.class);
                startActivity(intent_text);
                break;
            case R.id.message:
                MessageDialog messageDialog = new MessageDialog(this, R.style.ExitConfirmDialog, mMsgList);
                messageDialog.show();
                // A value of -1 is MATCH_PARENT, so the dialog window fills the screen in both
                // directions.
                messageDialog.getWindow().setLayout(-1, -1);
                break;
        }
    }

    /**
     * Lets other code mark that control is returning from the message dialog, which makes the next
     * onResume skip reloading.
     */
    public void setmIsBackFromMessageDialog(boolean flag) {
        mIsBackFromMessageDialog = flag;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Requests the user's total star count. The handler shows the count only when returnCode is 0.
     */
    private void getUserTotalStar(Handler handler, int what_success, int what_failed){
        JSONObject jsonObject = new JSONObject();
        try {
            Log.e(TAG, "----------->>..getUserTotalStar:user:" + mApp.getCurUserId());
            jsonObject.put("user_id", mApp.getCurUserId());
            jsonObject.put("deviceIdentify", mApp.getUserUUID());
            jsonObject.put("app_ver", Util.getLocalVersion(mCtx));
            jsonObject.put("token", mApp.getCurUserToken());
            HttpPostTask2 task = new HttpPostTask2(handler, what_success, what_failed, mCtx);
            Log.e(TAG, "----------->>..getUserTotalStar");
            task.execute("http://ebook2.bookapp.example:5001/ebook-api/user/getUserStarTotal", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the first page (page_no 0) of the reading history. Only this page is ever fetched
     * here, and the parsed list is handled in GET_USER_HISTORY_BOOK_SUCCESS.
     */
    private void getUserHistoryBook(Handler handler, int what_success, int what_failed){
        JSONObject jsonObject = new JSONObject();
        try {
            Log.e(TAG, "----------->>..getUserHistoryBook:user:" + mApp.getCurUserId());
            jsonObject.put("user_id", mApp.getCurUserId());
            jsonObject.put("token", mApp.getCurUserToken());
            jsonObject.put("app_ver", Util.getLocalVersion(mCtx));
            jsonObject.put("deviceIdentify", mApp.getUserUUID());
            jsonObject.put("page_no", 0);
            HttpPostTask2 task = new HttpPostTask2(handler, what_success, what_failed, mCtx);
            Log.e(TAG, "----------->>..getUserHistoryBook");
            task.execute("http://ebook1.bookapp.example:5000/api/ebook/gethomepage/read", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Same request shape as the history call, but for the favorites page 0, and the result goes to
     * GET_USER_FAVORITE_BOOK_SUCCESS.
     */
    private void getUserFavoriteBook(Handler handler, int what_success, int what_failed){
        JSONObject jsonObject = new JSONObject();
        Log.e(TAG, "-----------getUserFavoriteBook---------");
        try {
            jsonObject.put("user_id", mApp.getCurUserId());
            jsonObject.put("token", mApp.getCurUserToken());
            jsonObject.put("app_ver", Util.getLocalVersion(mCtx));
            jsonObject.put("deviceIdentify", mApp.getUserUUID());
            jsonObject.put("page_no", 0);
            HttpPostTask2 task = new HttpPostTask2(handler, what_success, what_failed, mCtx);
            Log.e(TAG, "----------->>..getUserFavoriteBook:user:" + mApp.getCurUserId());
            task.execute("http://ebook1.bookapp.example:5000/api/ebook/gethomepage/collect", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request shape again, for the next-to-read list. The handler also reads an is_whole
     * field from this response to choose the empty-state tip.
     */
    private void getUserNextBook(Handler handler, int what_success, int what_failed){
        JSONObject jsonObject = new JSONObject();
        Log.e(TAG, "-----------getUserNextBook---------");
        try {
            jsonObject.put("user_id", mApp.getCurUserId());
            jsonObject.put("token", mApp.getCurUserToken());
            jsonObject.put("app_ver", Util.getLocalVersion(mCtx));
            jsonObject.put("deviceIdentify", mApp.getUserUUID());
            jsonObject.put("page_no", 0);
            HttpPostTask2 task = new HttpPostTask2(handler, what_success, what_failed, mCtx);
            Log.e(TAG, "----------->>..getUserNextBook:user:" + mApp.getCurUserId());
            task.execute("http://ebook1.bookapp.example:5000/api/ebook/gethomepage/next", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the inbox. The handler reads returnCode, isAllRead and the messages array from the
     * response.
     */
    private void getUserMessage(Handler handler, int what_success, int what_failed){
        JSONObject jsonObject = new JSONObject();
        Log.e(TAG, "-----------getUserMessage---------");
        try {
            jsonObject.put("user_id", mApp.getCurUserId());
            jsonObject.put("token", mApp.getCurUserToken());
            jsonObject.put("app_ver", Util.getLocalVersion(mCtx));
            jsonObject.put("deviceIdentify", mApp.getUserUUID());
            HttpPostTask2 task = new HttpPostTask2(handler, what_success, what_failed, mCtx);
            Log.e(TAG, "----------->>..getUserMessage:user:" + mApp.getCurUserId());
            task.execute("http://ebook2.bookapp.example:5001/ebook-api/messagestation/getmessage", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports which messages have been read. The map is wrapped as a JSON object under
     * readMessageIds, so a map {"7": 1} is sent as "readMessageIds":{"7":1}. The caller chooses
     * the handler and result codes.
     */
    public void reportRead(Map<String, Integer> messageIds, Handler handler, int what_success, int what_failed) {
        JSONObject jsonObject = new JSONObject();
        Log.e(TAG, "-----------reportRead---------");
        try {
            jsonObject.put("user_id", mApp.getCurUserId());
            jsonObject.put("token", mApp.getCurUserToken());
            jsonObject.put("app_ver", Util.getLocalVersion(mCtx));
            jsonObject.put("deviceIdentify", mApp.getUserUUID());
            jsonObject.put("readMessageIds", new JSONObject(messageIds));
            HttpPostTask2 task = new HttpPostTask2(handler, what_success, what_failed, mCtx);
            Log.e(TAG, "----------->>..reportRead:user:" + mApp.getCurUserId());
            task.execute("http://ebook2.bookapp.example:5001/ebook-api/messagestation/markreadmessage", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites both cover thumbnail fields of every entry in place with the URL OssUtil builds
     * from the stored value. The same objects are later stored on MainApp, so they keep the
     * rewritten URLs. A null list is ignored.
     */
    private void signatureUrl(List<BookBriefInfo> list) {
        if (list == null)
            return;

        for (int i = 0; i < list.size(); i++) {
            list.get(i).setCover_thumbnail1(OssUtil.getOssUrl(list.get(i).getCover_thumbnail1(), mApp));
            list.get(i).setCover_thumbnail2(OssUtil.getOssUrl(list.get(i).getCover_thumbnail2(), mApp));
        }
    }

    /**
     * Dispatches on msg.what. Fetch cases parse the body and store results on MainApp, and SHOW_*
     * cases draw from MainApp. The early return statements in some cases only end this one
     * message.
     */
    public final class MyBookMainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response ;
            int error_code;

            switch (msg.what) {
                case GET_USER_TOTAL_STAR_SUCCESS:
                    response = msg.getData().getString("HttpResponse");
                    int nums = 0;
                    try {
                        // "numbers" is read before "returnCode", so a body missing either key
                        // falls into the catch and the score stays unchanged.
                        JSONObject jsonObject = new JSONObject(response);
                        nums = jsonObject.getInt("numbers");
                        int returnCode = jsonObject.getInt("returnCode");

                        Log.d(TAG, "returnCode = " + returnCode);
                        // Only a returnCode of 0 updates both the visible score and the cached
                        // UserInfo total.
                        if(returnCode == 0){
                            mUserScore.setText(nums+"");
                            mUserInfo.setTotalGotStars(nums);
                        }else{
                            Log.d(TAG, "get user total star failed!");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case GET_USER_TOTAL_STAR_FAILED:
                    break;
                // History result: the list is extracted and its covers are rewritten, then it is
                // stored on MainApp and drawn through SHOW_BOOK_SHELF_HISTORY.
                case GET_USER_HISTORY_BOOK_SUCCESS:
                    response = msg.getData().getString("HttpResponse");
                    try {
                        //对jsonobject解析得到一些参数
                        JSONObject object = new JSONObject(response);
                        // These reads have no use except that each throws when its key is missing.
                        // A body without any of them skips extraction and leaves mHistoryDatas as
                        // it was.
                        object.getInt("pageno");
                        object.getInt("pagecount");
                        object.getInt("pagesize");
                        object.getInt("error_code");
                        mHistoryDatas = EV_BookTools.extractBookBriefList(response);
                        signatureUrl(mHistoryDatas);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // This runs even after a JSON error, so the list held before, possibly null,
                    // is what gets stored and drawn.
                    mApp.setmListHistoryBooks(mHistoryDatas);
                    mBookMainHandler.sendEmptyMessage(SHOW_BOOK_SHELF_HISTORY);
                    break;
                case GET_USER_HISTORY_BOOK_FAILED:
                    break;
                case GET_USER_FAVORITE_BOOK_FAILED:
                    break;
                // Mirrors the history case: the required keys are checked by getInt, the list is
                // extracted and rewritten, then stored on MainApp and drawn through
                // SHOW_BOOK_SHELF_FAVORITE even if parsing failed.
                case GET_USER_FAVORITE_BOOK_SUCCESS:
                    response = msg.getData().getString("HttpResponse");
                    Log.e(TAG, "response:" + response);
                    try {
                        //对jsonobject解析得到一些参数
                        JSONObject object = new JSONObject(response);
                        object.getInt("pageno");
                        object.getInt("pagecount");
                        object.getInt("pagesize");
                        object.getInt("error_code");

                        mFavoriteDatas = EV_BookTools.extractBookBriefList(response);
                        signatureUrl(mFavoriteDatas);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mApp.setmListFavoriteBooks(mFavoriteDatas);
                    mBookMainHandler.sendEmptyMessage(SHOW_BOOK_SHELF_FAVORITE);
                    break;

                case GET_USER_NEXT_BOOK_SUCCESS:
                    response = msg.getData().getString("HttpResponse");
                    Log.e(TAG, "response:" + response);
                    try {
                        //对jsonobject解析得到一些参数
                        JSONObject object = new JSONObject(response);

                        int is_whole;
                        // is_whole is read before error_code, so a response without it ends in the
                        // catch with nothing stored or shown.
                        is_whole  = object.getInt("is_whole");

                        error_code = object.getInt("error_code");

                        if (error_code == 0) {
                            mNextDatas = EV_BookTools.extractBookBriefList(response);
                            signatureUrl(mNextDatas);
                            // An empty result with is_whole 1 shows the second tip and leaves the
                            // app's list untouched. With any other is_whole value, the empty list
                            // is stored and SHOW_BOOK_SHELF_NEXT shows the first tip instead.
                            if (mNextDatas == null || mNextDatas.size() == 0) {
                                if (is_whole == 1) {
                                    mNextDataTips.setVisibility(View.VISIBLE);
                                    mNextDataTips.setText(R.string.no_next_data_tips_2);
                                }
                                else {
                                    mApp.setmListNextBooks(mNextDatas);
                                    mBookMainHandler.sendEmptyMessage(SHOW_BOOK_SHELF_NEXT);
                                }
                                return;
                            }
                            // A non-empty list is stored on MainApp before the draw message,
                            // because SHOW_BOOK_SHELF_NEXT reads from MainApp and not from the
                            // response.
                            mApp.setmListNextBooks(mNextDatas);

                            mBookMainHandler.sendEmptyMessage(SHOW_BOOK_SHELF_NEXT);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case GET_USER_NEXT_BOOK_FAILED:
                    break;
                // Reads the history from MainApp, so anything that stored a list there can trigger
                // a redraw.
                case SHOW_BOOK_SHELF_HISTORY:
                    mHistoryDatas = mApp.getmListHistoryBooks();
                    // Guests are treated as having no history even when a list is present. The
                    // empty hint is shown, the count is hidden and the app's history is cleared.
                    if(mHistoryDatas==null || mHistoryDatas.size()==0 || mApp.getPhoneNum().equals("guest")) {
                        findViewById(R.id.book_history_empty_hit).setVisibility(View.VISIBLE);
                        mApp.setmListHistoryBooks(null);
                        mHistoryBookSizeText.setVisibility(View.GONE);
                        return;
                    }

                    findViewById(R.id.book_history_empty_hit).setVisibility(View.INVISIBLE);
                    // Builds a reversed copy for display. A stored [A, B, C] is shown as C, B, A,
                    // and click positions index into this copy and not into mHistoryDatas.
                    final List<BookBriefInfo> historyDatas = new ArrayList<>();
                    mHistoryBookSizeText.setVisibility(View.VISIBLE);

                    FragmentMyBookList fragmentMyBookList = new FragmentMyBookList();
                    for(int i = mHistoryDatas.size()-1; i >= 0; i--) {
                        historyDatas.add(mHistoryDatas.get(i));
                    }
                    fragmentMyBookList.setBookShellData(historyDatas);
                    // The count label uses the copy's size. For three books it reads "共3本".
                    mHistoryBookSizeText.setText("共" + historyDatas.size() + "本");
                    fragmentMyBookList.setmOnItemClickListener(new AdapterItemMyBook.OnItemClickListener() {
                        @Override
                        public void onLongClick(int position) {

                        }

                        @Override
                        public void onClick(final int position) {
                            // Ignores positions beyond the copy, such as a click arriving after
                            // the list was replaced.
                            if (position >= historyDatas.size())
                                return;
                            //书籍未就绪，仅提示
                            if (historyDatas.get(position).getReady_flag() == 0) {
                                // A book whose ready flag is 0 only shows the notice and does not
                                // open.
                                Util.showNoticeToast(MyElecBookActivity.this, getResources().getString(R.string.book_over));
                            } else {
                                // The reader screen receives a BookDetailInfo built from the brief
                                // entry's id, series, covers, age level, summary, name and VIP
                                // type under the extra "bookdetail".
                                Intent intent = new Intent();
                                intent.setClass(MyElecBookActivity.this, ElecOpenBookActivity.class);
                                BookDetailInfo bookDetailInfo = new BookDetailInfo();
                                bookDetailInfo.setBook_id(historyDatas.get(position).getBook_id());
                                bookDetailInfo.setBookSeries(historyDatas.get(position).getBookSeries());
                                bookDetailInfo.setCover_thumbnail1(historyDatas.get(position).getCover_thumbnail1());
                                bookDetailInfo.setCover_thumbnail2(historyDatas.get(position).getCover_thumbnail2());
                                bookDetailInfo.setBook_age_level(historyDatas.get(position).getBook_age_level());
                                bookDetailInfo.setBook_summary_text(historyDatas.get(position).getBook_summary_text());
                                bookDetailInfo.setBook_name(historyDatas.get(position).getBook_name());
                                bookDetailInfo.setVipType(historyDatas.get(position).getVipType());
                                intent.putExtra("bookdetail", bookDetailInfo);
                                mIsBackFromMessageDialog = false;
                                startActivity(intent);
                            }
                        }
                    });
                    replaceFragment(R.id.history_book_container,fragmentMyBookList);
                    break;

                // Favorites follow the history rules: guests or an empty list show the hint, and
                // otherwise a reversed copy is drawn.
                case SHOW_BOOK_SHELF_FAVORITE:
                    mFavoriteDatas = mApp.getmListFavoriteBooks();
                    if(mFavoriteDatas==null || mFavoriteDatas.size()==0 || mApp.getPhoneNum().equals("guest")) {
                        findViewById(R.id.book_favovite_empty_hit).setVisibility(View.VISIBLE);
                        // The favorite container is hidden here and made visible again below, so
                        // an old fragment does not stay on screen behind the empty hint.
                        findViewById(R.id.book_favorite_container).setVisibility(View.INVISIBLE);
                        mFarivorateBookSizeText.setVisibility(View.GONE);
                        return;
                    }

                    findViewById(R.id.book_favorite_container).setVisibility(View.VISIBLE);
                    findViewById(R.id.book_favovite_empty_hit).setVisibility(View.INVISIBLE);
                    FragmentMyBookList fragmentMyBookList1 = new FragmentMyBookList();
                    final List<BookBriefInfo> favoriteDatas = new ArrayList<>();

                    // Same reversal as the history shelf, so positions refer to favoriteDatas in
                    // reverse order of the stored list.
                    for(int i = mFavoriteDatas.size()-1; i >= 0; i--) {
                        favoriteDatas.add(mFavoriteDatas.get(i));
                    }
                    fragmentMyBookList1.setBookShellData(favoriteDatas);
                    fragmentMyBookList1.setmOnItemClickListener(new AdapterItemMyBook.OnItemClickListener() {
                        @Override
                        public void onLongClick(int position) {

                        }

                        @Override
                        public void onClick(int position) {
                            if (position >= favoriteDatas.size())
                                return;
                            //书籍未就绪，仅提示
                            if (favoriteDatas.get(position).getReady_flag() == 0) {
                                Util.showNoticeToast(MyElecBookActivity.this, getResources().getString(R.string.book_over));
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(MyElecBookActivity.this, ElecOpenBookActivity.class);

                                BookDetailInfo bookDetailInfo = new BookDetailInfo();
                                bookDetailInfo.setBook_id(favoriteDatas.get(position).getBook_id());
                                bookDetailInfo.setBookSeries(favoriteDatas.get(position).getBookSeries());
                                bookDetailInfo.setCover_thumbnail1(favoriteDatas.get(position).getCover_thumbnail1());
                                bookDetailInfo.setCover_thumbnail2(favoriteDatas.get(position).getCover_thumbnail2());
                                bookDetailInfo.setBook_age_level(favoriteDatas.get(position).getBook_age_level());
                                bookDetailInfo.setBook_summary_text(favoriteDatas.get(position).getBook_summary_text());
                                bookDetailInfo.setBook_name(favoriteDatas.get(position).getBook_name());
                                bookDetailInfo.setVipType(favoriteDatas.get(position).getVipType());
                                intent.putExtra("bookdetail", bookDetailInfo);
                                mIsBackFromMessageDialog = false;
                                // Opened with startActivityForResult and request code 0, unlike
                                // the history shelf, which uses startActivity.
                                startActivityForResult(intent,0);
                            }
                        }
                    });
                    replaceFragment(R.id.book_favorite_container,fragmentMyBookList1);
                    break;
                // The next-to-read shelf keeps the order of the stored list and has no count
                // label.
                case SHOW_BOOK_SHELF_NEXT:
                    mNextDatas = mApp.getmListNextBooks();

                    // An empty list or a guest account shows the first empty tip. This is also the
                    // path taken when an empty list arrived with is_whole other than 1.
                    if(mNextDatas==null || mNextDatas.size()==0 || mApp.getPhoneNum().equals("guest")) {
                        mNextDataTips.setVisibility(View.VISIBLE);
                        mNextDataTips.setText(R.string.no_next_data_tips_1);
                        return;
                    }

                    mNextDataTips.setVisibility(View.INVISIBLE);

                    FragmentMyBookList fragmentMyBookList2 = new FragmentMyBookList();
                    // The fragment is handed the list object held on MainApp itself, not a copy.
                    fragmentMyBookList2.setBookShellData(mNextDatas);
                    fragmentMyBookList2.setmOnItemClickListener(new AdapterItemMyBook.OnItemClickListener() {
                        @Override
                        public void onLongClick(int position) {

                        }

                        @Override
                        public void onClick(int position) {
                            // This listener reads mNextDatas at click time, so if a later
                            // SHOW_BOOK_SHELF_NEXT replaces the field, positions refer to the
                            // newer list. Entries here open without a ready-flag check.
                            if (position >= mNextDatas.size())
                                return;
                            Intent intent = new Intent();
                            intent.setClass(MyElecBookActivity.this, ElecOpenBookActivity.class);

                            BookDetailInfo bookDetailInfo = new BookDetailInfo();
                            bookDetailInfo.setBook_id(mNextDatas.get(position).getBook_id());
                            bookDetailInfo.setBookSeries(mNextDatas.get(position).getBookSeries());
                            bookDetailInfo.setCover_thumbnail1(mNextDatas.get(position).getCover_thumbnail1());
                            bookDetailInfo.setCover_thumbnail2(mNextDatas.get(position).getCover_thumbnail2());
                            bookDetailInfo.setBook_age_level(mNextDatas.get(position).getBook_age_level());
                            bookDetailInfo.setBook_summary_text(mNextDatas.get(position).getBook_summary_text());
                            bookDetailInfo.setBook_name(mNextDatas.get(position).getBook_name());
                            bookDetailInfo.setVipType(mNextDatas.get(position).getVipType());
                            intent.putExtra("bookdetail", bookDetailInfo);
                            mIsBackFromMessageDialog = false;
                            startActivityForResult(intent,0);
                        }
                    });
                    replaceFragment(R.id.book_next_container,fragmentMyBookList2);
                    break;

                // Messages: returnCode 0 sets the red dot from isAllRead and replaces mMsgList.
                // Any other code leaves both unchanged.
                case GET_USER_MESSAGE_SUCCESS:
                    response = msg.getData().getString("HttpResponse");
                    Log.d(TAG, "response = " + response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        error_code = jsonObject.getInt("returnCode");
                        if (error_code == 0) {
                            // An isAllRead of 0 means some message is unread, so the dot is shown.
                            // Any other value hides it.
                            int flag = jsonObject.getInt("isAllRead");

                            if (flag == 0)
                                mDotImage.setVisibility(View.VISIBLE);
                            else
                                mDotImage.setVisibility(View.GONE);

                            // getJSONArray throws when "messages" is missing, so in that case the
                            // catch runs and the dot state already set is kept.
                            JSONArray jsonArrayMsg = jsonObject.getJSONArray("messages");

                            if (jsonArrayMsg != null) {
                                mMsgList = EV_BookTools.extractMessages(jsonArrayMsg);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case GET_USER_MESSAGE_FAILED:
                    break;

                // OSS info: every field is read before error_code is checked, so a missing key
                // sends the failure message even when error_code is 0.
                case MSG_APP_OSSINFO_SUCCESS:
                    response = msg.getData().getString("HttpResponse");
                    Log.e(TAG, "----MAIN MSG: WELCOME_GET_OSSINFO_SUCCESS");
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        error_code = jsonObject.getInt("error_code");
                        String endPoint = jsonObject.getString("url");
                        String accessKeyId = jsonObject.getString("accessKeyId");
                        String accessKeySecret = jsonObject.getString("accessKeySecret");
                        String bucketName = jsonObject.getString("bucketName");
                        int duration = jsonObject.getInt("duration");
                        // Duration and bucket name are stored before the client is built. onResume
                        // checks all three on the next visit, and loadData runs only after initOss
                        // has set the client.
                        if (error_code == 0) {
                            mApp.setDuration(duration);
                            mApp.setOssBucketName(bucketName);
                            initOss(endPoint, accessKeyId, accessKeySecret);
                            loadData();
                        } else {
                            // A non-zero error_code is routed to the same failure case that shows
                            // the toast.
                            this.sendEmptyMessage(MSG_APP_GET_OSSINFO_FAIL);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        this.sendEmptyMessage(MSG_APP_GET_OSSINFO_FAIL);
                    }
                    break;
                // Shows the OSS failure toast. Nothing is retried here; a later onResume tries
                // again, because the OSS settings are still missing.
                case MSG_APP_GET_OSSINFO_FAIL:
                    Util.showNoticeToast(MyElecBookActivity.this, getResources().getString(R.string.get_oss_info_failed));
                    break;
            }
        }
    }

    /**
     * Always refreshes the star total, the messages and the header. The three shelves are fetched
     * on the first call, and after that only when the local flag "is_refresh_my_elec_book" is
     * true, after which the flag is cleared so the refetch happens once per setting.
     */
    private void loadData() {
        getUserTotalStar(mBookMainHandler, GET_USER_TOTAL_STAR_SUCCESS, GET_USER_TOTAL_STAR_FAILED);
        if (mIsFirst) {
            getUserHistoryBook(mBookMainHandler, GET_USER_HISTORY_BOOK_SUCCESS, GET_USER_HISTORY_BOOK_FAILED);
            getUserFavoriteBook(mBookMainHandler, GET_USER_FAVORITE_BOOK_SUCCESS, GET_USER_FAVORITE_BOOK_FAILED);
            getUserNextBook(mBookMainHandler, GET_USER_NEXT_BOOK_SUCCESS, GET_USER_NEXT_BOOK_FAILED);
            mIsFirst = false;
        }
        else if (Util.getBoolValueFromLocal(mCtx, "is_refresh_my_elec_book")) {
            getUserHistoryBook(mBookMainHandler, GET_USER_HISTORY_BOOK_SUCCESS, GET_USER_HISTORY_BOOK_FAILED);
            getUserFavoriteBook(mBookMainHandler, GET_USER_FAVORITE_BOOK_SUCCESS, GET_USER_FAVORITE_BOOK_FAILED);
            getUserNextBook(mBookMainHandler, GET_USER_NEXT_BOOK_SUCCESS, GET_USER_NEXT_BOOK_FAILED);
            Util.saveValueToLocal(mCtx, "is_refresh_my_elec_book", false);
        }

        loadUserMessage();
        updateUserUiInfo();
    }

    /**
     * Public so that other code, such as the message dialog, can ask for the inbox and unread dot
     * to be fetched again.
     */
    public void loadUserMessage() {
        getUserMessage(mBookMainHandler, GET_USER_MESSAGE_SUCCESS, GET_USER_MESSAGE_FAILED);
    }

    /**
     * Receives UpgradeManager progress, completion and check results, and drives the update and
     * download dialogs.
     */
    private UpgradeManager.UpgradeManagerListener umListener = new UpgradeManager.UpgradeManagerListener(){

        // The percent value fills the download_text string and a "%" is appended, so 40 becomes
        // that text followed by "40%".
        @Override
        public void onProcessUpdate(int procent) {
            if (mDownloadDialog != null) {
                mDownloadDialog.setShowText(getString(R.string.download_text, procent) + "%");
            }
        }

        // The dialog is dismissed either way, but it is forgotten only on success. After a failure
        // it stays referenced, so NetDetectReceiver can show it again and resume when connectivity
        // returns.
        @Override
        public void onDownloadDone(boolean succeed) {
            if (mDownloadDialog != null) {
                mDownloadDialog.dismiss();
            }
            if (succeed) mDownloadDialog = null;
        }

        @Override
        public void onCheckResult(ApkInfo apkInfo) {
            // An mIsForce value of 2 suppresses the dialog even when a new version exists.
            if (apkInfo.hasNewVersion && apkInfo.mIsForce!= 2) {
                showUpdateDialog(apkInfo);
            }
        }
    };

    /**
     * Builds the update prompt. mIsForce 0 makes it optional, while any other value shown here
     * hides cancel, changes the confirm background and blocks dismissal.
     */
    private void showUpdateDialog(final ApkInfo apkInfo) {
        mUpdateDialog = new UpdateDialog(this, R.style.ExitConfirmDialog);
        mUpdateDialog.show();
        mUpdateDialog.setmVersion(apkInfo.mVersion);
        mUpdateDialog.setmDesc(apkInfo.mDesc);
        if (apkInfo.mIsForce == 0) {
            mUpdateDialog.setCancelable(true);
            mIsForceUpdate = false;
            mUpdateDialog.setmCancelVisible(true);
        } else {
            mUpdateDialog.setmCancelVisible(false);
            mUpdateDialog.setmConfirmBg();
            mUpdateDialog.setCancelable(false);
            mIsForceUpdate = true;
        }

        // Cancel only closes the prompt, and no download starts.
        mUpdateDialog.setmCancelOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUpdateDialog.dismiss();
            }
        });

        mUpdateDialog.setmConfirmOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download starts before the prompt closes, and the progress dialog is created
                // afterwards, so early progress callbacks may find mDownloadDialog still null and
                // be skipped.
                upgradeManager.downloadApk();
                mUpdateDialog.dismiss();
                showDownloadDialog();
            }
        });
    }

    /**
     * Creates the progress dialog. A forced update makes it impossible to dismiss by back or
     * outside touch, and it starts at 0%.
     */
    private void showDownloadDialog() {
        mDownloadDialog = new DownloadDialog(mCtx, R.style.ExitConfirmDialog);
        if (mIsForceUpdate) {
            mDownloadDialog.setCancelable(false);
            mDownloadDialog.setCanceledOnTouchOutside(false);
        } else {
            mDownloadDialog.setCancelable(true);
            mDownloadDialog.setCanceledOnTouchOutside(true);
        }

        mDownloadDialog.show();
        mDownloadDialog.setShowText(getResources().getString(R.string.download_text, 0) + "%");

    }

    /**
     * Login prompt for guests. Yes clears the whole task and starts LoginActivity, and No just
     * closes the prompt.
     */
    private void showLoginDialog() {
        mNoticeLoginDialog = new NoticeLoginDialog(this, R.style.ExitConfirmDialog);
        mNoticeLoginDialog.setYesOnClickListener(null, new NoticeLoginDialog.YesOnClickListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent();
                // NEW_TASK together with CLEAR_TASK removes every activity in the task, so the
                // back button cannot return to this screen after login is chosen.
                intent.setClass(MyElecBookActivity.this, LoginActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                mNoticeLoginDialog.dismiss();
            }
        });
        mNoticeLoginDialog.setNoOnClickListener(null, new NoticeLoginDialog.NoOnClickListener() {
            @Override
            public void onClick() {
                mNoticeLoginDialog.dismiss();
            }
        });
        mNoticeLoginDialog.show();
        mNoticeLoginDialog.getWindow().setLayout(-1, -1);
    }

    /**
     * Acts on system connectivity changes and the custom "valid" action. It resumes a pending APK
     * download and refetches all data when the next-to-read list is still empty.
     */
    class NetDetectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)
                    || "com.ralsadex.chatrobot.ndserver.network.valid".equals(intent.getAction())) {
                ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                // A download is resumed only when a dialog remains from a failed attempt and
                // UpgradeManager reports that it is not downloading, so an active download is not
                // started twice.
                if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                    if (mDownloadDialog != null && !upgradeManager.isDownloading()) {
                        if (!mDownloadDialog.isShowing() ) {
                            mDownloadDialog.show();
                        }
                        upgradeManager.downloadApk();
                    }
                }
                // This check sits outside the connectivity test, so any matching broadcast
                // refetches the shelves, star total and messages while the app's next-to-read list
                // is null or empty.
                if (mApp.getmListNextBooks() == null || mApp.getmListNextBooks().size() == 0) {
                    getUserHistoryBook(mBookMainHandler, GET_USER_HISTORY_BOOK_SUCCESS, GET_USER_HISTORY_BOOK_FAILED);
                    getUserFavoriteBook(mBookMainHandler, GET_USER_FAVORITE_BOOK_SUCCESS, GET_USER_FAVORITE_BOOK_FAILED);
                    getUserNextBook(mBookMainHandler, GET_USER_NEXT_BOOK_SUCCESS, GET_USER_NEXT_BOOK_FAILED);
                    getUserTotalStar(mBookMainHandler, GET_USER_TOTAL_STAR_SUCCESS, GET_USER_TOTAL_STAR_FAILED);
                    loadUserMessage();
                }
            }
        }
    }

}
