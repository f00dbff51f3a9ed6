/*
 * Shows the detail screen for one e-book handed over in the intent, then lets the user read it,
 * listen to it, favorite it, like it, share the screen or buy VIP. Every server call posts a JSON
 * body built from MainApp's user id, token and device id, and names a success and a failure
 * message code. OpenBookMainHandler receives each reply under those codes and updates the views
 * and the lists cached in MainApp. Start and quick-listen run a chain of handler messages: fetch
 * the book detail, decide whether the cached resource package is current, download and untar it if
 * not, then open the reader or listen screen. The handler must exist before any request, because
 * every request passes it in, so onCreate creates it first. mCurBookDetail is the book every step
 * works on, and a tap on a related book swaps it.
 */
package com.ralsadex.chatrobot;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralsadex.chatrobot.CommUtil.Constant;
import com.ralsadex.chatrobot.CommUtil.HttpPostTask2;
import com.ralsadex.chatrobot.CommUtil.LocalResSoundPlayer;
import com.ralsadex.chatrobot.CommUtil.OKHttp.OkHttpUtil;
import com.ralsadex.chatrobot.CommUtil.OKHttp.ProgressListener;
import com.ralsadex.chatrobot.CommUtil.OssUtil;
import com.ralsadex.chatrobot.CommUtil.ResGetter;
import com.ralsadex.chatrobot.CommUtil.TarUtils;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.CommUtil.VoiceAndString;
import com.ralsadex.chatrobot.EV_Book.BookBriefInfo;
import com.ralsadex.chatrobot.EV_Book.BookCategary;
import com.ralsadex.chatrobot.EV_Book.BookDetailInfo;
import com.ralsadex.chatrobot.EV_Book.EV_Book;
import com.ralsadex.chatrobot.EV_Book.EV_BookTools;
import com.ralsadex.chatrobot.View.AdapterItemOpenBook;
import com.ralsadex.chatrobot.View.FragmentOpenBookRelatedList;
import com.ralsadex.chatrobot.View.MomLikeDialog;
import com.ralsadex.chatrobot.View.NoticeLoginDialog;
import com.ralsadex.chatrobot.View.SelectWxShareDialog;
import com.ralsadex.chatrobot.WXOperation.WXPayActivity;
import com.ralsadex.chatrobot.ui.login.LoginActivity;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the click listener for every button, so all taps arrive in onClick, which switches
 * on the view id.
 */
public class ElecOpenBookActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "OpenBookActivity";
    private Activity mActivity;
    private Context mCtx;
    private MainApp mApp;
    private ImageView mIVBookSurface;
    private TextView TVBookName;
    private TextView TVBookInfo;
    private ImageButton mBtnStartRead;
    private ImageView mBtnQuickListen;
    private ImageButton mBtnBack;
    private ImageView mBtnShare;
    private ImageButton mBtnTobeVIP;
    private BookDetailInfo mCurBookDetail;
    private RelativeLayout mRootView;
    private LocalResSoundPlayer tipSoundPlayer;
    private TextView tvStatusTip;
    /**
     * Message codes for OpenBookMainHandler's switch. Each request passes one success code and one
     * failure code, and the handler picks its case by msg.what, so all values used as msg.what
     * must stay distinct.
     */
    private final int ELEC_SURFACE_MSG_LOAD_DEF_ECEC_BOOK = 0;
    private final int ELEC_SURFACE_MSG_LOAD_DEF_ECEC_BOOK_SUCCESS = 10;
    private final int ELEC_SURFACE_MSG_LOAD_DEF_ECEC_BOOK_FAILED = 11;
    private final int ELEC_SURFACE_MSG_LOAD_DONE = 12;
    private final int ELEC_SURFACE_MSG_LOAD_FAILED = 13;
    private final int ELEC_SURFACE_MSG_START_READ = 14;
    private final int BOOK_DETAIL_DOWNLOAD_SUCCESS = 21;

    private final int ELEC_MSG_BOOK_FAVORITE_SUCCESS = 40;
    private final int ELEC_MSG_BOOK_FAVORITE_FAIL = 41;
    private final int ELEC_MSG_BOOK_CANCEL_FAVORITE_SUCCESS = 42;
    private final int ELEC_MSG_BOOK_CANCEL_FAVORITE_FAIL = 43;
    private final int ELEC_MSG_BOOK_CLICK_LIKE_SUCCESS = 44;
    private final int ELEC_MSG_BOOK_CLICK_LIKE_FAIL = 45;
    private final int ELEC_MSG_BOOK_GET_STAR_SCORE_SUCCESS = 46;
    private final int ELEC_MSG_BOOK_GET_STAR_SCORE_FAIL = 47;
    private final int ELEC_MSG_BOOK_GET_RELATION_SUCCESS = 48;
    private final int ELEC_MSG_BOOK_GET_RELATION_FAIL = 49;
    private final int ELEC_MSG_BOOK_IS_LIKED_GET_SUCCESS = 50;
    private final int ELEC_MSG_BOOK_IS_LIKED_GET_FAIL = 51;

    private final int GET_USER_HISTORY_BOOK_SUCCESS = 52;
    private final int GET_USER_HISTORY_BOOK_FAILED = 53;
    private final int GET_USER_FAVORITE_BOOK_SUCCESS = 54;
    private final int GET_USER_FAVORITE_BOOK_FAILED = 55;

    private final int ELEC_MSG_BOOK_GET_CATEGORY_SUCCESS = 56;
    private final int ELEC_MSG_BOOK_GET_CATEGORY_FAILED= 57;

    private final int ELEC_MSG_UPLOAD_STAR_SUCCESS = 58;
    private final int ELEC_MSG_UPLOAD_STAR_FAILED = 59;

    private final int GET_USER_TOTAL_STAR_SUCCESS = 60;
    private final int GET_USER_TOTAL_STAR_FAILED = 61;

    /**
     * Progress message of the resource download: arg1 holds the percent, and only the value 100
     * carries the package file name in its data bundle.
     */
    private final int ELEC_MSG_BOOK_RESOURCE_LOADING = 121;
    /**
     * Public codes; the load-failed case passes the success one to ResGetter.getVoiceAndString.
     */
    public final static int RES_TYPE_ELEC_SURFACE_LOAD_DEF_SUCCESS = 111;
    public final static int RES_TYPE_ELEC_SURFACE_LOAD_DEF_FAILED = 112;

    ImageButton mBtnFavorite,mBtnLike;
    ImageView mIVVipLogo,mIVFreeLogo;
    TextView mTVAgeLevel, mTVBookClass, mTVBookStarScore,mUserScore;

    /**
     * Decides whether a favorite tap collects or un-collects. updateCollectView only ever sets it
     * to true, so loadBookData clears it before a different book is shown.
     */
    boolean mIsBookCollected = false;
    /**
     * Read by the START_READ case to choose the reader or the listen screen; onClick sets it on
     * each start or listen tap.
     */
    private int mReadType = TYPE_NORMAL_READ;
    private final static int TYPE_QUICK_LISTEN = 1001;
    private final static int TYPE_NORMAL_READ  = 1002;
    /**
     * Request code and permission set used by hasBasePhoneAuth and initNavi.
     */
    private final static int authBaseRequestCode = 1;
    private final static String[] authBaseArr = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Retry counter for the total-star query. The success case resets it to 0, and the failed case
     * allows up to 3 retries.
     */
    private  int mRequsetCount = 0;
    /**
     * Related books shown in the fragment. The item click listener indexes into it by position, so
     * it must keep the same order as the adapter data.
     */
    private  List<BookBriefInfo> mBookRelationList = null;

    /**
     * Rewrites both thumbnail URLs of each item in place through OssUtil.getOssUrl with the app
     * object. A null list returns at once, so the callers can pass the extractor's result before
     * checking it.
     */
    private void signatureUrl(List<BookBriefInfo> listBriefInfo){
        if(listBriefInfo==null){
            return;
        }
        for(int i=0;i<listBriefInfo.size();i++){
            listBriefInfo.get(i).setCover_thumbnail1(OssUtil.getOssUrl(listBriefInfo.get(i).getCover_thumbnail1(),mApp));
            listBriefInfo.get(i).setCover_thumbnail2(OssUtil.getOssUrl(listBriefInfo.get(i).getCover_thumbnail2(),mApp));
        }
    }

    /**
     * Returns false at the first permission that is not granted. It returns true only when all
     * three in authBaseArr are granted.
     */
    private boolean hasBasePhoneAuth() {
        PackageManager pm = this.getPackageManager();
        for (String auth : authBaseArr) {
            if (pm.checkPermission(auth, this.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
    /**
     * On Android 6 and later, asks for any missing permissions. Earlier versions grant them at
     * install, so nothing is asked there. The request is not awaited, and onCreate goes on
     * building the screen.
     */
    private void initNavi() {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.M) {
            if (!hasBasePhoneAuth()) {
                this.requestPermissions(authBaseArr, authBaseRequestCode);
                return;
            }
        }
    }
    /**
     * Builds the views, reads the book from the intent, fills the screen and asks for related
     * books. The handler is created before initView and getBookRelationList, because both pass it
     * to their requests.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNavi();
        setFullScreen();
        setContentView(R.layout.elec_open_book_activity);

        mApp = (MainApp)getApplication();
        mCtx = this;
        mActivity = this;
        mIVBookSurface = (ImageView)findViewById(R.id.book_surface);
        mUserScore = (TextView)findViewById(R.id.tv_user_score);
        mBtnBack = (ImageButton)findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(this);
        mBtnShare = (ImageView)findViewById(R.id.share_btn);
        mBtnShare.setOnClickListener(this);
        mRootView = (RelativeLayout)findViewById(R.id.root_layout);
        mBtnStartRead = (ImageButton)findViewById(R.id.btn_start);
        // Disabled while the screen is built. onResume enables it again, along with quick-listen.
        mBtnStartRead.setEnabled(false);
        mBtnQuickListen = (ImageView)findViewById(R.id.listen);
        mBtnQuickListen.setOnClickListener(this);
        TVBookName = (TextView)findViewById(R.id.bookname);
        TVBookInfo = (TextView)findViewById(R.id.bookinfo);
        // Lets a long summary scroll inside its own TextView.
        TVBookInfo.setMovementMethod(ScrollingMovementMethod.getInstance());
        mBtnStartRead.setOnClickListener(this);
        TVBookName.setTextColor(Color.BLACK);
        TVBookInfo.setTextColor(Color.BLACK);
        tipSoundPlayer = new LocalResSoundPlayer(this);
        tvStatusTip = (TextView)findViewById(R.id.tv_status_tip);
        openBookMainHandler = new OpenBookMainHandler();
        mBtnTobeVIP = (ImageButton)findViewById(R.id.btn_to_be_vip);
        mBtnTobeVIP.setOnClickListener(this);

        mBtnFavorite = (ImageButton)findViewById(R.id.btn_favorite);
        mBtnFavorite.setOnClickListener(this);
        mBtnLike = (ImageButton)findViewById(R.id.btn_like);
        mBtnLike.setOnClickListener(this);
        mIVVipLogo = (ImageView) findViewById(R.id.book_vip_type);
        mIVFreeLogo = (ImageView) findViewById(R.id.book_free_type);
        mTVBookStarScore = (TextView)findViewById(R.id.this_book_get_stars);
        mTVAgeLevel = (TextView)findViewById(R.id.age_level);
        mTVBookClass = (TextView)findViewById(R.id.book_class);
        Intent intent = this.getIntent();
        if (intent == null)
            return;
        // The book arrives as a serialized BookDetailInfo under the key "bookdetail". Without it,
        // the activity shows a toast and closes before any request is sent.
        mCurBookDetail = (BookDetailInfo)intent.getSerializableExtra("bookdetail");
        if (mCurBookDetail == null) {
            Util.showCustomToast(mActivity, mCtx, "电子书数据加载错误-002");
            finish();
            return;
        }
        initView();
        // Related books are chosen by the current book's series and age level. The reply lands in
        // ELEC_MSG_BOOK_GET_RELATION_SUCCESS.
        getBookRelationList(openBookMainHandler, mApp.getCurUserId(), mApp.getCurUserToken(), mCurBookDetail.getBookSeries(), mCurBookDetail.getBook_age_level(), ELEC_MSG_BOOK_GET_RELATION_SUCCESS, ELEC_MSG_BOOK_GET_RELATION_FAIL);
    }

    /**
     * Fills the cover, the name and the summary, then the age and series labels, the free/VIP
     * layout and the favorite/like state. loadBookData calls it again when a related book replaces
     * mCurBookDetail.
     */
    private void initView(){
        if (mCurBookDetail == null)
            return;
        // FIT_XY stretches the cover to the view bounds, whatever the image's aspect ratio.
        mIVBookSurface.setScaleType(ImageView.ScaleType.FIT_XY);
        ImageLoader.getInstance().displayImage(mCurBookDetail.getCover_thumbnail1(), mIVBookSurface, MainApp.mOptions);
        TVBookName.setText(mCurBookDetail.getBook_name());
        TVBookInfo.setText(mCurBookDetail.getBook_summary_text());

        // The category table is cached in MainApp. Only when it is absent is it requested, and the
        // reply case stores it there, so later screens skip the request.
        BookCategary bookCategary = mApp.getBookCategory();
        if(bookCategary == null){
            //自己请求
            getBookCategory(openBookMainHandler, ELEC_MSG_BOOK_GET_CATEGORY_SUCCESS, ELEC_MSG_BOOK_GET_CATEGORY_FAILED);
        }else{
            updateAgeAndClassView(bookCategary);
        }

        initVipOrNormalView();
        initCollectAndLikeView();
    }

    /**
     * Picks one of three layouts. A free book (vipType 0) shows the free background with start and
     * listen. A VIP book for a user whose isVip is non-zero gets the same layout. A VIP book for a
     * non-VIP user shows the VIP background and only the become-VIP button. onResume calls it
     * again, so coming back from the payment screen refreshes the layout.
     */
    private void initVipOrNormalView() {
        if (mCurBookDetail == null)
            return;
        if (mCurBookDetail.getVipType() == 0) {//免费
            mRootView.setBackgroundResource(R.drawable.bg_open_book_free);
            mIVVipLogo.setVisibility(View.INVISIBLE);
            mIVFreeLogo.setVisibility(View.VISIBLE);
            mBtnTobeVIP.setVisibility(View.INVISIBLE);
            mBtnStartRead.setVisibility(View.VISIBLE);
            mBtnQuickListen.setVisibility(View.VISIBLE);
        } else {//VIP
            mIVVipLogo.setVisibility(View.VISIBLE);
            mIVFreeLogo.setVisibility(View.INVISIBLE);
            // Assumes MainApp already holds the current user info; any non-zero isVip counts as a
            // VIP user.
            if(mApp.getmCurUserInfo().getIsVip()!=0){
                mRootView.setBackgroundResource(R.drawable.bg_open_book_free);
                mBtnTobeVIP.setVisibility(View.INVISIBLE);
                mBtnStartRead.setVisibility(View.VISIBLE);
                mBtnQuickListen.setVisibility(View.VISIBLE);
            }else{
                mRootView.setBackgroundResource(R.drawable.bg_open_book_vip);
                mBtnTobeVIP.setVisibility(View.VISIBLE);
                mBtnStartRead.setVisibility(View.INVISIBLE);
                mBtnQuickListen.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Maps the book's numeric age level and series to display names by a linear scan of the cached
     * category lists. The loops do not break, so the last matching entry wins. When nothing
     * matches, the label shows a single space.
     */
    private void updateAgeAndClassView(BookCategary bookCategary){
        if(mCurBookDetail == null){
            return;
        }
        int age_level = mCurBookDetail.getBook_age_level();
        String ageLevel = " ";
        for(int i=0;i<bookCategary.getListAgeLevel().size();i++){
            if(age_level == bookCategary.getListAgeLevel().get(i).getAgeId()){
                ageLevel = bookCategary.getListAgeLevel().get(i).getAgeName();
            }
        }

        int serialLevel = mCurBookDetail.getBookSeries();
        String serialName = " ";
        for(int i=0;i<bookCategary.getListSeriesClass().size();i++){
            if(serialLevel == bookCategary.getListSeriesClass().get(i).getSeriesId()){
                serialName = bookCategary.getListSeriesClass().get(i).getSeriesName();
            }
        }
        mTVAgeLevel.setText(ageLevel);
        mTVBookClass.setText(serialName);
    }

    /**
     * Builds the query for books related to a series and age level and runs it through
     * HttpPostTask2. The handler's cases read the reply from the message data under
     * "HttpResponse". If building the JSON fails, the exception is only printed and no request is
     * sent.
     */
    private void getBookRelationList(Handler handler, String user,String token, int series, int ageLevel, int resultOkType, int resultFailType){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id",user);
            jsonObject.put("token",token);
            jsonObject.put("series",series);
            jsonObject.put("app_ver", Util.getLocalVersion(mCtx));
            jsonObject.put("deviceIdentify",mApp.getUserUUID());
            jsonObject.put("age_level",ageLevel);
            HttpPostTask2 httpPostTask2 = new HttpPostTask2(handler, resultOkType, resultFailType, mCtx);
            httpPostTask2.execute(new String[] {"http://ebook1.reader-api.example:5000/api/ebook/getdetailbelow",jsonObject.toString()});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Redraws the screen for a newly chosen related book. The collected flag is cleared before
     * initView, because updateCollectView can only raise it; a flag left true from the previous
     * book would show the wrong favorite state. The status tip is then cleared and reading is
     * enabled again.
     */
    private void loadBookData(){
        mIsBookCollected = false;
        initView();
        tvStatusTip.setText(null);
        tvStatusTip.setVisibility(View.INVISIBLE);
        mBtnStartRead.setEnabled(true);
    }

    /**
     * A user whose phone number is "guest" gets no favorite, like or score views, and no requests
     * are sent for them. The favorites come from the MainApp cache when present. History is
     * fetched only when the cache is empty; with a cached history, the like button is set later by
     * the like-state and history replies.
     */
    private void initCollectAndLikeView(){
        if(mApp.getPhoneNum().equals("guest")){
            //guest do not need to init.
            mBtnFavorite.setVisibility(View.INVISIBLE);
            mBtnLike.setVisibility(View.GONE);
            mUserScore.setVisibility(View.INVISIBLE);
            return;
        }
        if(mApp.getmListFavoriteBooks()==null){
            getUserFavoriteBook(openBookMainHandler, GET_USER_FAVORITE_BOOK_SUCCESS, GET_USER_FAVORITE_BOOK_FAILED);//获取收藏并根据收藏来设置收藏按钮。
        }else{
            updateCollectView(mApp.getmListFavoriteBooks());
        }
        if(mApp.getmListHistoryBooks()==null){
            getUserHistoryBook(openBookMainHandler, GET_USER_HISTORY_BOOK_SUCCESS, GET_USER_HISTORY_BOOK_FAILED);//用来判断is_like.
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }



    /**
     * Shows the like button only when the current book is in the user's read history and the user
     * may read it: the book is free, or the user's isVip is non-zero. Example: book 7 is in
     * history with vipType 1 and isVip 0, so the button is GONE. A null list leaves the button as
     * it is.
     */
    private void updateLikeView(List<BookBriefInfo> listHistoryBooks){
        if(listHistoryBooks==null){
            return;
        }
        boolean isHistoryBook = false;
        for(int i=0;i<listHistoryBooks.size();i++){
            if(mCurBookDetail.getBook_id() == listHistoryBooks.get(i).getBook_id()){
                isHistoryBook = true;
                break;
            }
        }
        if(isHistoryBook)    {//history需要用来判断点赞按钮是否显示。
            if(mCurBookDetail.getVipType() == 0){
                mBtnLike.setVisibility(View.VISIBLE);
            }else{
                if(mApp.getmCurUserInfo().getIsVip() !=0){
                    mBtnLike.setVisibility(View.VISIBLE);
                }else{
                    mBtnLike.setVisibility(View.GONE);
                }
            }
        }else{
            mBtnLike.setVisibility(View.GONE);//如果不在曾今读过的历史列表里面就不显示点赞按钮。
        }
    }

    /**
     * Sets the collected flag if the current book's id is in the list, then picks the favorite
     * button's art from the flag. Callers pass a non-null list, and they clear the flag first when
     * the book changes.
     */
    private void updateCollectView(List<BookBriefInfo> listFavoriteBooks){
        for(int i=0;i<listFavoriteBooks.size();i++){
            if(mCurBookDetail.getBook_id() == listFavoriteBooks.get(i).getBook_id()){
                mIsBookCollected = true;
                break;
            }
        }
        if(mIsBookCollected){
            mBtnFavorite.setBackgroundResource(R.drawable.btn_favorited_done);
        }else{
            mBtnFavorite.setBackgroundResource(R.drawable.btn_favorite);
        }
    }
    /**
     * Runs the four per-book queries again on every resume, because the user may have read or
     * starred the book in a screen opened from here. It also re-enables the buttons that a start
     * or listen tap disabled. The share flag is cleared before the star upload, so each share that
     * sets it is rewarded only once.
     */
    @Override
    protected void onResume() {
        super.onResume();

        loadData();

        mBtnBack.setEnabled(true);
        mBtnStartRead.setEnabled(true);
        mBtnQuickListen.setEnabled(true);

        /*判断VIP进行界面初始化*/
        initVipOrNormalView();
        if (mApp.getShareFlag()) {
            mApp.setShareFlag(false);
            postSaveUserStars();
        }
    }

    /**
     * Runs on the Timer's thread, so it hands the view change to the UI thread.
     */
    class HideTipTask extends java.util.TimerTask{
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvStatusTip.setVisibility(View.INVISIBLE);
                }
            });
        }
    }
    /**
     * The single pending hide timer. showErrorInfo cancels it before scheduling a new one, so only
     * the latest tip's delay applies. timerLenth is the delay in milliseconds, as Timer.schedule
     * expects.
     */
    Timer timer4StautsTip = null;
    private void showErrorInfo(String errStr, int timerLenth){
        if(timer4StautsTip != null){
            timer4StautsTip.cancel();
        }
        tvStatusTip.setText(errStr);
        timer4StautsTip = new Timer();
        timer4StautsTip.schedule(new HideTipTask(), timerLenth);
    }

    // Request body for logging, with the session token left out
    private static String logSafe(JSONObject jsonObject) {
        try {
            // Works on a copy parsed from the text, so the caller's object still carries the token
            // that is sent. A parse failure returns an empty string.
            JSONObject copy = new JSONObject(jsonObject.toString());
            copy.remove("token");
            return copy.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Sends the share reward: a bookStars array with one entry of type 5 and 3 stars, and an empty
     * bookId. It returns without sending anything when there is no token. It uses OkHttp's async
     * call rather than the handler, so the reply is processed in postSaveUserStarsCallback.
     */
    private void postSaveUserStars() {
        JSONObject jsonBody = new JSONObject();
        try {
            if (mApp.getCurUserToken() == null) {
                Log.e(TAG, "user token null!");
                return;
            }
            jsonBody.put("user_id", mApp.getCurUserId());
            jsonBody.put("bookId", "");
            jsonBody.put("deviceIdentify", mApp.getUserUUID());
            jsonBody.put("token", mApp.getCurUserToken());
            JSONArray jsonArray = new JSONArray();
            JSONObject indexOne = new JSONObject();
            indexOne.put("type", 5);
            indexOne.put("numbers", 3);
            jsonArray.put(0, indexOne);
            jsonBody.put("bookStars", jsonArray);
            Log.e(TAG, logSafe(jsonBody));
            OkHttpUtil.doPostJsonAsync("http://ebook2.reader-api.example:5001/ebook-api/user/saveUserStar", jsonBody.toString(), postSaveUserStarsCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * OkHttp invokes these methods off the main thread. The body is read once, before the status
     * check. Only a 200 reply is parsed; other codes and connection failures are only logged.
     */
    private okhttp3.Callback postSaveUserStarsCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, final IOException e) {
            Log.e(TAG, "postSaveUserStarsCallback http connect error!!!");
        }
        @Override
        public void onResponse(Call call, final Response response) throws IOException {
            String body = response.body().string();
            if (response.code() == 200) {
                Log.e(TAG, "save star response:" + body);
                parseSaveUserStars(body);
            } else {
                Log.e(TAG, "postSaveUserStarsCallback http response error code:" + response.code());
            }
        }
    };

    /**
     * A returnCode of 0 means the stars were saved. The toast shows 3, matching the count sent in
     * postSaveUserStars, and is posted to the UI thread because this runs on OkHttp's thread.
     * isFinishing stops it when the user has already left. A reply without returnCode throws and
     * is only printed.
     */
    private void parseSaveUserStars(String body) {
        if (body == null || body.isEmpty() || body == "") {
            Log.e(TAG, "parseSaveUserStars json body null!");
            return;
        }
        try {
            JSONObject jsonBody = new JSONObject(body);
            if (jsonBody.getInt("returnCode") == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            Util.showNoticeToast(ElecOpenBookActivity.this, getResources().getString(R.string.get_star, 3));
                        }
                    }
                });
            } else {
                Log.e(TAG, "parseSaveUserStars returnCode error! code:" + jsonBody.getInt("returnCode"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts four independent queries for the current book. Their replies can arrive in any order,
     * and each is handled in its own case. mCurBookDetail must be set before this runs.
     */
    private void loadData(){
        getUserHistoryBook(openBookMainHandler, GET_USER_HISTORY_BOOK_SUCCESS, GET_USER_HISTORY_BOOK_FAILED);
        getIsBookHasBeenLike(mCurBookDetail.getBook_id(), openBookMainHandler, ELEC_MSG_BOOK_IS_LIKED_GET_SUCCESS, ELEC_MSG_BOOK_IS_LIKED_GET_FAIL);
        getCurBookStarScore(mCurBookDetail.getBook_id(), openBookMainHandler, ELEC_MSG_BOOK_GET_STAR_SCORE_SUCCESS, ELEC_MSG_BOOK_GET_STAR_SCORE_FAIL);
        getUserTotalStar(openBookMainHandler, GET_USER_TOTAL_STAR_SUCCESS, GET_USER_TOTAL_STAR_FAILED);
    }
    /**
     * Captures the whole window, including the status views, from the decor view's drawing cache
     * into share.bmp in the app's files folder. It runs before the share dialog opens, so the
     * image does not contain the dialog.
     */
    void takeScreenShot() {
        View view = this.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        Util.saveBitmapFile(bitmap, 20, MainApp.getInstance().getFilesDir().getAbsolutePath() + "/share.bmp");
    }
    /**
     * The window size is set after show, so the dialog covers the whole screen.
     */
    private void showPopSelectWindow() {
        SelectWxShareDialog dialog = new SelectWxShareDialog(this, R.style.ExitConfirmDialog);
        dialog.show();
        Window window = dialog.getWindow();
        window.setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    }
    /**
     * Start and listen queue the first load message with no delay and disable both buttons, so a
     * second tap cannot start a second chain. mReadType is set after the message is queued, but
     * the handler runs later on this same thread, so the START_READ case still sees the new value.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.share_btn:
                takeScreenShot();
                showPopSelectWindow();
                break;
            case R.id.btn_start:
                openBookMainHandler.sendEmptyMessageDelayed(ELEC_SURFACE_MSG_LOAD_DEF_ECEC_BOOK,0);
                mBtnStartRead.setEnabled(false);
                mBtnQuickListen.setEnabled(false);
                mReadType = TYPE_NORMAL_READ;
                break;
            case R.id.listen:
                openBookMainHandler.sendEmptyMessageDelayed(ELEC_SURFACE_MSG_LOAD_DEF_ECEC_BOOK,0);
                mBtnQuickListen.setEnabled(false);
                mBtnStartRead.setEnabled(false);
                mReadType = TYPE_QUICK_LISTEN;
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_favorite:
                Log.e(TAG,"User favorite down");
                //收藏
                mBtnFavorite.setClickable(false);
                if(!mIsBookCollected) {
                    userUploadCollectBook(mCurBookDetail.getBook_id(), openBookMainHandler, ELEC_MSG_BOOK_FAVORITE_SUCCESS, ELEC_MSG_BOOK_FAVORITE_FAIL);
                }else{//取消收藏
                    userUploadUndoCollectBook(mCurBookDetail.getBook_id(), openBookMainHandler, ELEC_MSG_BOOK_CANCEL_FAVORITE_SUCCESS, ELEC_MSG_BOOK_CANCEL_FAVORITE_FAIL);
                }
                break;
            case R.id.btn_like:
                Log.e(TAG,"User click like down");
                //喜欢
                MomLikeDialog momLikeDialog = new MomLikeDialog(this, R.style.ExitConfirmDialog);
                momLikeDialog.show();
                Window window = momLikeDialog.getWindow();
                window.setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                break;
            case R.id.btn_to_be_vip:
                //购买VIP
                if (!mApp.getPhoneNum().equals("guest")) {
                    Intent startWXPay = new Intent();
                    startWXPay.setClass(this, WXPayActivity.class);
                    startActivity(startWXPay);
                } else {
                    showLoginDialog();
                }
                break;
        }
    }

    /**
     * Sends the like, and a star upload of type 4 with 5 stars for the current book. The star
     * reply case shows a toast with the same 5.
     */
    public void momLike() {
        userUploadClickLikeBook(mCurBookDetail.getBook_id(), openBookMainHandler, ELEC_MSG_BOOK_CLICK_LIKE_SUCCESS, ELEC_MSG_BOOK_CLICK_LIKE_FAIL);
        uploadStore(4, mApp.getCurUserId(), mApp.getCurUserToken(), mCurBookDetail.getBook_id(), 5, openBookMainHandler, ELEC_MSG_UPLOAD_STAR_SUCCESS, ELEC_MSG_UPLOAD_STAR_FAILED);
    }

    /**
     * commitAllowingStateLoss is used because the fragment is added from a network reply. Such a
     * reply can arrive after the activity saved its state, when a plain commit would throw.
     */
    public void replaceFragment(int containerViewId,Fragment fragment) {
        FragmentTransaction fragmentTransaction= getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(containerViewId, fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Posts one bookStars entry, {type, numbers}, for a book. The reply case reads bookNumbers and
     * returnCode to update the book's star label.
     */
    private void uploadStore(int type, String user_id,String token, int bookId, int num, Handler handler, int resultOkType, int resultFailType) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", user_id);
            jsonObject.put("bookId",bookId);
            jsonObject.put("deviceIdentify",mApp.getUserUUID());
            jsonObject.put("token",token);
            jsonObject.put("app_ver", Util.getLocalVersion(mCtx));
            JSONArray jsonArray = new JSONArray();
            JSONObject indexOne = new JSONObject();
            indexOne.put("type", type);
            indexOne.put("numbers", num);
            jsonArray.put(0, indexOne);
            jsonObject.put("bookStars", jsonArray);
            HttpPostTask2 httpPostTask2 = new HttpPostTask2(handler, resultOkType, resultFailType, mCtx);
            Log.e(TAG, "----uploadStore:" + logSafe(jsonObject));
            httpPostTask2.execute(new String[] {"http://ebook2.reader-api.example:5001/ebook-api/user/saveUserStar",jsonObject.toString()});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ids are sent as strings. The reply case expects book_id back as a string and parses it to an
     * int, to check the reply against the book now shown.
     */
    private void userUploadCollectBook(int bookId, Handler handler, int resultOkType, int resultFailType){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id",""+mApp.getCurUserId());
            jsonObject.put("book_id",""+bookId);
            jsonObject.put("app_ver", Util.getLocalVersion(mCtx));
            jsonObject.put("deviceIdentify",mApp.getUserUUID());
            jsonObject.put("token",mApp.getCurUserToken());
            HttpPostTask2 httpPostTask2 = new HttpPostTask2(handler, resultOkType, resultFailType, mCtx);
            Log.e(TAG, "----userUploadCollectBook:" + logSafe(jsonObject));//保存电子书收藏
            httpPostTask2.execute(new String[] {"http://ebook1.reader-api.example:5000/api/ebook/bookcollect", jsonObject.toString()});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same body as the collect request, sent to the cancel endpoint. Its reply goes to the
     * cancel-favorite cases.
     */
    private void userUploadUndoCollectBook(int bookId, Handler handler, int resultOkType, int resultFailType){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id",""+mApp.getCurUserId());
            jsonObject.put("book_id",""+bookId);
            jsonObject.put("app_ver", Util.getLocalVersion(mCtx));
            jsonObject.put("deviceIdentify",mApp.getUserUUID());
            jsonObject.put("token",mApp.getCurUserToken());
            HttpPostTask2 httpPostTask2 = new HttpPostTask2(handler, resultOkType, resultFailType, mCtx);
            Log.e(TAG, "----userUploadCollectBook:" + logSafe(jsonObject));
            httpPostTask2.execute(new String[] {"http://ebook1.reader-api.example:5000/api/ebook/bookcollectcancel",jsonObject.toString()});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the like. The reply case changes the button only if the returned book_id is still
     * the current book.
     */
    private void userUploadClickLikeBook(int bookId, Handler handler, int resultOkType, int resultFailType){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id",""+mApp.getCurUserId());
            jsonObject.put("book_id",""+bookId);
            jsonObject.put("app_ver", Util.getLocalVersion(mCtx));
            jsonObject.put("deviceIdentify",mApp.getUserUUID());
            jsonObject.put("token",mApp.getCurUserToken());
            HttpPostTask2 httpPostTask2 = new HttpPostTask2(handler, resultOkType, resultFailType, mCtx);
            Log.e(TAG, "----userUploadClickLikeBook:" + logSafe(jsonObject));
            httpPostTask2.execute(new String[] {"http://ebook1.reader-api.example:5000/api/ebook/clicklikes", jsonObject.toString()});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks whether this user has liked the book. The reply carries is_like as a string, and 1
     * means liked.
     */
    private void getIsBookHasBeenLike(int bookId, Handler handler, int resultOkType, int resultFailType){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id",""+mApp.getCurUserId());
            jsonObject.put("book_id",""+bookId);
            jsonObject.put("app_ver", Util.getLocalVersion(mCtx));
            jsonObject.put("deviceIdentify",mApp.getUserUUID());
            jsonObject.put("token",mApp.getCurUserToken());
            HttpPostTask2 httpPostTask2 = new HttpPostTask2(handler, resultOkType, resultFailType, mCtx);
            Log.e(TAG, "----getIsBookHasBeenLike:" + logSafe(jsonObject));
            httpPostTask2.execute(new String[] {"http://ebook1.reader-api.example:5000/api/ebook/getclicklikes", jsonObject.toString()});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the user's total star count, shown in mUserScore. Failures go through the retry
     * logic in GET_USER_TOTAL_STAR_FAILED.
     */
    private void getUserTotalStar(Handler handler, int resultOkType, int resultFailType){
        JSONObject jsonObject = new JSONObject();
        try {
            Log.e(TAG, "----------->>..getUserTotalStar:user:" + mApp.getCurUserId());
            jsonObject.put("user_id",mApp.getCurUserId());
            jsonObject.put("deviceIdentify",mApp.getUserUUID());
            jsonObject.put("app_ver", Util.getLocalVersion(mCtx));
            jsonObject.put("token",mApp.getCurUserToken());
            HttpPostTask2 httpPostTask2 = new HttpPostTask2(handler, resultOkType, resultFailType, mCtx);
            Log.e(TAG, "----------->>..getUserTotalStar:" + logSafe(jsonObject));
            httpPostTask2.execute(new String[] {"http://ebook2.reader-api.example:5001/ebook-api/user/getUserStarTotal", jsonObject.toString()});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Asks for the stars this user earned on one book. The reply's numbers field arrives as a
     * string.
     */
    private void getCurBookStarScore(int bookId, Handler handler, int resultOkType, int resultFailType){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id",""+mApp.getCurUserId());
            jsonObject.put("deviceIdentify",mApp.getUserUUID());
            jsonObject.put("app_ver", Util.getLocalVersion(mCtx));
            jsonObject.put("book_id",""+bookId);
            jsonObject.put("token",mApp.getCurUserToken());
            HttpPostTask2 httpPostTask2 = new HttpPostTask2(handler, resultOkType, resultFailType, mCtx);
            Log.e(TAG, "----getCurBookStarScore:" + logSafe(jsonObject));
            httpPostTask2.execute(new String[] {"http://ebook2.reader-api.example:5001/ebook-api/user/getUserBookStar", jsonObject.toString()});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the first page (page_no 0) of the user's read history. The reply is cached in
     * MainApp and drives the like button's visibility.
     */
    private void getUserHistoryBook(Handler handler, int resultOkType, int resultFailType) {
        JSONObject jsonObject = new JSONObject();
        try {
            Log.e(TAG, "----------->>..getUserHistoryBook:user:" + mApp.getCurUserId());
            jsonObject.put("user_id",mApp.getCurUserId());
            jsonObject.put("token",mApp.getCurUserToken());
            jsonObject.put("app_ver", Util.getLocalVersion(mCtx));
            jsonObject.put("deviceIdentify",mApp.getUserUUID());
            jsonObject.put("page_no",0);
            HttpPostTask2 httpPostTask2 = new HttpPostTask2(handler, resultOkType, resultFailType, mCtx);
            Log.e(TAG, "----------->>..getUserHistoryBook:" + logSafe(jsonObject));
            httpPostTask2.execute(new String[] {"http://ebook1.reader-api.example:5000/api/ebook/gethomepage/read",jsonObject.toString()});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the first page of favorites. It is also called after each collect or cancel, so the
     * cache in MainApp tracks the server.
     */
    private void getUserFavoriteBook(Handler handler, int resultOkType, int resultFailType) {
        JSONObject jsonObject = new JSONObject();
        Log.e(TAG, "-----------getUserFavoriteBook---------");
        try {
            jsonObject.put("user_id",mApp.getCurUserId());
            jsonObject.put("token",mApp.getCurUserToken());
            jsonObject.put("app_ver", Util.getLocalVersion(mCtx));
            jsonObject.put("deviceIdentify",mApp.getUserUUID());
            jsonObject.put("page_no",0);
            Log.e(TAG, "----------->>..getUserFavoriteBook:" + logSafe(jsonObject));
            HttpPostTask2 httpPostTask2 = new HttpPostTask2(handler, resultOkType, resultFailType, mCtx);
            httpPostTask2.execute(new String[] {"http://ebook1.reader-api.example:5000/api/ebook/gethomepage/collect",jsonObject.toString()});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The category request is sent with an empty token.
     */
    private void getBookCategory(Handler handler, int resultOkType, int resultFailType){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id",mApp.getCurUserId());
            jsonObject.put("deviceIdentify",mApp.getUserUUID());
            jsonObject.put("app_ver", Util.getLocalVersion(mCtx));
            jsonObject.put("token","");
            HttpPostTask2 httpPostTask2 = new HttpPostTask2(handler, resultOkType, resultFailType, mCtx);
            httpPostTask2.execute(new String[] {"http://ebook1.reader-api.example:5000/api/ebook/getageseries",jsonObject.toString()});
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Yes starts LoginActivity with NEW_TASK and CLEAR_TASK, which drops the current task's
     * activities, then finishes this one. No only closes the dialog.
     */
    private void showLoginDialog() {
        mNoticeLoginDialog = new NoticeLoginDialog(this, R.style.ExitConfirmDialog);
        mNoticeLoginDialog.setYesOnClickListener(null, new NoticeLoginDialog.YesOnClickListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent();
                intent.setClass(ElecOpenBookActivity.this, LoginActivity.class)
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
        Window window = mNoticeLoginDialog.getWindow();
        window.setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    }
    private NoticeLoginDialog mNoticeLoginDialog;

    private OpenBookMainHandler openBookMainHandler;
    /**
     * Created in onCreate on the main thread, so every reply and every step of the load chain runs
     * on the UI thread. bookRootDir is rebuilt for each message from mCurBookDetail, so after a
     * related book is chosen the paths follow the new book's id.
     */
    public final class OpenBookMainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            String bookRootDir = mApp.getResourceDir() + "/" + mCurBookDetail.getBook_id();
            String res_dir;
            super.handleMessage(msg);
            VoiceAndString voiceAndString;
            String httpResponse;

            JSONObject jsonObject;
            switch(msg.what){
                // First step of reading: show the loading tip and ask for the full book detail.
                // The reply returns to this handler under the LOAD_DEF success or failure code. A
                // JSON error sends the failure with arg1 0, which re-enables the buttons without a
                // toast.
                case ELEC_SURFACE_MSG_LOAD_DEF_ECEC_BOOK:
                    Log.e(TAG, "ELEC_SURFACE_MSG_LOAD_DEF_ECEC_BOOK");
                    ResGetter getter = new ResGetter();
                    voiceAndString = getter.getVoiceAndString(ResGetter.RES_GETTER_SURFACE_LOAD_DEF);
                    tvStatusTip.setText(voiceAndString.getString_id());
                    tvStatusTip.setVisibility(View.VISIBLE);
                    jsonObject = new JSONObject();
                    try {
                        jsonObject.put("user_id",mApp.getCurUserId());
                        jsonObject.put("book_id",""+mCurBookDetail.getBook_id());
                        jsonObject.put("seq_no","123");
                        jsonObject.put("deviceIdentify",mApp.getUserUUID());
                        jsonObject.put("app_ver", Util.getLocalVersion(mCtx));
                        jsonObject.put("token",mApp.getCurUserToken());
                        new HttpPostTask2(this, ELEC_SURFACE_MSG_LOAD_DEF_ECEC_BOOK_SUCCESS, ELEC_SURFACE_MSG_LOAD_DEF_ECEC_BOOK_FAILED, mCtx).execute(new String[] {"http://ebook1.reader-api.example:5000/api/ebook/getbookdetail",jsonObject.toString()});

                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendEmptyMessage(ELEC_SURFACE_MSG_LOAD_DEF_ECEC_BOOK_FAILED);
                        return;
                    }
                    break;
                // Keeps the raw detail JSON as <book id>.json in the book's folder. mkdir creates
                // only the last folder, so the resource folder from MainApp must already exist. If
                // the JSON cannot be turned into a book, the buttons are re-enabled and the chain
                // stops.
                case ELEC_SURFACE_MSG_LOAD_DEF_ECEC_BOOK_SUCCESS:
                    Log.e(TAG, "ELEC_SURFACE_MSG_LOAD_DEF_ECEC_BOOK_SUCCESS");
                    httpResponse = msg.getData().getString("HttpResponse");
                    res_dir = bookRootDir;
                    File f = new File(res_dir);
                    if (f.exists() == false) {
                        f.mkdir();
                    }
                    Util.writeTxtToFile(httpResponse, res_dir, mCurBookDetail.getBook_id()+".json");
                    EV_Book book = EV_BookTools.extractBook(httpResponse);
                    if(book == null){
                        Log.e(TAG, "EV_BookTools.extractBook(detResult) = NULL");
                        Util.showNoticeToast(mActivity, "糟糕，数据出错了！");
                        mBtnStartRead.setEnabled(true);
                        mBtnQuickListen.setEnabled(true);
                        return;
                    }
                    Log.e(TAG, "EV_BookTools.extractBook(detResult) = OK");
                    // The parsed book goes to MainApp rather than into an intent. The START_READ
                    // case launches the next screen without putting the book in its intent.
                    mApp.setCurElecBook(book);

                    String resUrl = mApp.getCurElecBook().getResource();
                    if (resUrl != null && !resUrl.isEmpty()) {
                        // The package file name is the text after the last separator. For example,
                        // a URL ending in /pkgs/book12.tar gives book12.tar, saved and later
                        // looked up in bookRootDir.
                        final String packageRes = resUrl.substring(resUrl.lastIndexOf(File.separatorChar) + 1);
                        String bookResDir = bookRootDir;
                        boolean downloadpkg = false;
                        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String fileCacheTime = Util.readTxtFromFile(bookResDir + "/resource_create_time");
                        String onlineCacheTime = mApp.getCurElecBook().getResource_create_time();
                        Log.e(TAG, "SaveTime:" + fileCacheTime);
                        Log.e(TAG, "LastTime:" + onlineCacheTime);
                        // A download is needed when there is no local time stamp, or when the
                        // online stamp is later than the saved one. For example, a saved stamp one
                        // hour older than the online one sets downloadpkg. If the online stamp is
                        // empty while a local one exists, the time check alone does not download.
                        if (Util.stringIsEmpty(fileCacheTime)) {
                            downloadpkg = true;
                        } else if (!Util.stringIsEmpty(onlineCacheTime)) {
                            try {
                                Date saveDate = sdf.parse(fileCacheTime);
                                Date lastDate = sdf.parse(onlineCacheTime);
                                if (lastDate.getTime() > saveDate.getTime()) {
                                    downloadpkg = true;
                                }
                            } catch (Exception e) {
                                // an unreadable time stamp forces a fresh download
                                downloadpkg = true;
                            }
                        }

                        //It is no need to judgement by time if resource data dir do not exists
                        File checkResourceExsistFlag = new File(bookResDir + "/resource");
                        // Whatever the time stamps say, a missing, non-folder or empty resource
                        // folder forces a download.
                        if (checkResourceExsistFlag.exists() && checkResourceExsistFlag.isDirectory() && checkResourceExsistFlag.list().length > 0) {
                            // nothing
                        } else {
                            downloadpkg = true;
                        }


                        // Up to date: go straight to LOAD_DONE. Otherwise the old resource folder
                        // is deleted first, so files from the previous package cannot mix with the
                        // new ones.
                        if (!downloadpkg) {
                            sendEmptyMessageDelayed(ELEC_SURFACE_MSG_LOAD_DONE, 0);
                            return;
                        }else{
                            String path =bookRootDir + "/resource";
                            File tar_path = new File(path);
                            if(tar_path.exists()){
                                Util.deleteDir(path);
                            }
                        }

                        tvStatusTip.setVisibility(View.VISIBLE);
                        tvStatusTip.setText("正在加载资源文件");
                        OkHttpUtil.downloadFile(resUrl, new ProgressListener() {
                            @Override
                            public void onProgress(long currentBytes, long contentLength, boolean done) {
                                // Integer percent: 1500 of 2000 bytes gives 75. The message with
                                // arg1 100 and the file name, which starts unpacking, is sent only
                                // when the byte counts match exactly. Any other reading of 100 is
                                // reported as 99.
                                int progress = (int) (currentBytes * 100 / contentLength);
                                if (progress == 100 && currentBytes == contentLength) {
                                    Message msg = new Message();
                                    msg.what = ELEC_MSG_BOOK_RESOURCE_LOADING;
                                    Bundle data = new Bundle();
                                    data.putString("filename", packageRes);
                                    msg.arg1 = progress;
                                    msg.setData(data);
                                    sendMessage(msg);
                                }else{
                                    Log.e(TAG, "progress--" + progress + "currentBytes--" + currentBytes + " contentLength" + contentLength + " done:" + done);
                                    Message msg = new Message();
                                    msg.what = ELEC_MSG_BOOK_RESOURCE_LOADING;
                                    if (progress == 100) {
                                        msg.arg1 = 99;
                                    } else {
                                        msg.arg1 = progress;
                                    }
                                    sendMessage(msg);
                                }
                            }
                        }, new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                sendEmptyMessageDelayed(ELEC_SURFACE_MSG_LOAD_FAILED, 1000);
                            }

                            @Override
                            public void onResponse(Call call, Response response) {
                                InputStream is = null;
                                byte[] buf = new byte[2048];
                                FileOutputStream fos = null;
                                int len = 0;
                                int totalByte = 0;
                                if (response != null) {
                                    try {
                                        is = response.body().byteStream();
                                        File fileData = new File(bookRootDir, packageRes);
                                        Log.e(TAG, ")))))))))))))))" + fileData.getAbsolutePath());
                                        fos = new FileOutputStream(fileData);
                                        while ((len = is.read(buf)) != -1) {
                                            fos.write(buf, 0, len);
                                            totalByte += len;
                                        }
                                        fos.flush();

                                        fos.close();
                                        is.close();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.e(TAG, "-------------onResponse exception------");
                                        sendEmptyMessageDelayed(ELEC_SURFACE_MSG_LOAD_FAILED, 1000);
                                    }
                                }
                            }
                        }, Constant.DownloadType.Oss);
                    } else {
                        // A book without a resource URL cannot be opened and goes straight to the
                        // failure cleanup.
                        sendEmptyMessageDelayed(ELEC_SURFACE_MSG_LOAD_FAILED, 1000);
                    }
                    break;
                // Re-enables start and listen after a failed detail request. The toast appears
                // only when arg1 is -1; messages sent with sendEmptyMessage carry 0.
                case ELEC_SURFACE_MSG_LOAD_DEF_ECEC_BOOK_FAILED:
                    Log.e(TAG, "CoverDetectHandler "+"MSG_LOAD_BOOK_SOURCE_FAILED");
                    getter = new ResGetter();
                    voiceAndString = getter.getVoiceAndString(RES_TYPE_ELEC_SURFACE_LOAD_DEF_SUCCESS);
                    tvStatusTip.setVisibility(View.INVISIBLE);
                    if(msg.arg1 == -1){
                        Util.showNoticeToast(mActivity, getResources().getString(R.string.get_ebook_failed));
                    }
                    mBtnStartRead.setEnabled(true);
                    mBtnQuickListen.setEnabled(true);
                    break;
                case ELEC_MSG_BOOK_RESOURCE_LOADING:
                    // A negative arg1 is treated as a failed download and routed to LOAD_FAILED.
                    if (msg.arg1 < 0) {
                        tvStatusTip.setVisibility(View.VISIBLE);
                        tvStatusTip.setText("下载资源文件失败");
                        sendEmptyMessageDelayed(ELEC_SURFACE_MSG_LOAD_FAILED, 1000);
                    } else if (msg.arg1 == 100) {
                        // At 100, the tar is unpacked into the resource folder, the package is
                        // deleted, and the online time stamp is written. The next open then skips
                        // the download unless the server's stamp becomes later. The stamp is
                        // written only after a successful unpack.
                        String filename = msg.getData().getString("filename");
                        File resource = new File(bookRootDir + "/" + filename);
                        File targetDir = new File(bookRootDir + "/" + "resource");
                        if (!targetDir.exists()) {
                            targetDir.mkdir();
                        }

                        try {
                            TarUtils.decompressTar(resource, targetDir.getAbsolutePath(), false);
                        } catch (Exception e) {
                            e.printStackTrace();
                            tvStatusTip.setText("资源文件解压失败！");
                            sendEmptyMessageDelayed(ELEC_SURFACE_MSG_LOAD_FAILED, 1000);
                            return;
                        }
                        resource.delete();
                        Util.writeTxtToFile(mApp.getCurElecBook().getResource_create_time(), bookRootDir, "resource_create_time");
                        sendEmptyMessageDelayed(ELEC_SURFACE_MSG_LOAD_DONE, 500);
                    } else {
                        tvStatusTip.setText("正在下载资源文件：[" + msg.arg1 + "%]");
                    }
                    break;
                // Hides the tip and opens the chosen screen one second later.
                case ELEC_SURFACE_MSG_LOAD_DONE:
                    tvStatusTip.setVisibility(View.INVISIBLE);
                    sendEmptyMessageDelayed(ELEC_SURFACE_MSG_START_READ, 1000);
                    break;
                // Clears the saved time stamp, which forces a fresh download on the next attempt.
                // It also deletes any partly written package and re-enables the buttons. When the
                // book has no resource URL, the package name is empty.
                case ELEC_SURFACE_MSG_LOAD_FAILED:
                    final String packageName = mApp.getCurElecBook().getResource();
                    final String packageRes = packageName == null ? "" : packageName.substring(packageName.lastIndexOf(File.separatorChar) + 1);
                    tvStatusTip.setVisibility(View.INVISIBLE);
                    Util.writeTxtToFile("", bookRootDir, "resource_create_time");
                    Util.showNoticeToast(mActivity, "资源文件包下载失败-:(");
                    mBtnStartRead.setEnabled(true);
                    mBtnQuickListen.setEnabled(true);
                    File dest = new File(bookRootDir + "/" + packageRes);
                    Log.e(TAG, "------------Download failed--------------" + dest.toString());
                    if (dest.exists()) {
                        dest.delete();
                    }
                    break;
                case ELEC_SURFACE_MSG_START_READ:

                    // Normal reading opens the page reader with the normal book type. Quick listen
                    // opens the listen screen.
                    if(mReadType == TYPE_NORMAL_READ) {
                        Intent startReadNew = new Intent();
                        startReadNew.setClass(ElecOpenBookActivity.this, ElecInnerPageActivity.class);
                        startReadNew.putExtra("booktype", Constant.ELEC_INNER_BOOK_TYPE_NORMAL);//普通
                        startActivity(startReadNew);
                    } else{
                        Intent startReadNew = new Intent();
                        startReadNew.setClass(ElecOpenBookActivity.this, ElecBookListenActivity.class);
                        startActivity(startReadNew);
                    }
                    Log.e(TAG, "--------------ELEC_SURFACE_MSG_START_READ------");
                    break;

                // returnCode 0 shows the book's new star count, refreshes the user's total and
                // toasts 5 stars. Code 211 only shows the limit toast; 212 also updates the count.
                // Other codes change nothing. bookNumbers is read before returnCode, so a reply
                // without it is dropped by the catch.
                case ELEC_MSG_UPLOAD_STAR_SUCCESS:
                    httpResponse = msg.getData().getString("HttpResponse");
                    try {
                        jsonObject = new JSONObject(httpResponse);
                        int numbers = jsonObject.getInt("bookNumbers");
                        int returnCode = jsonObject.getInt("returnCode");
                        Log.d(TAG, "returnCode = "+returnCode);
                        if (returnCode == 0) {
                            mTVBookStarScore.setText("当前得星数："+numbers);
                            getUserTotalStar(openBookMainHandler, GET_USER_TOTAL_STAR_SUCCESS, GET_USER_TOTAL_STAR_FAILED);
                            Util.showNoticeToast(mActivity, getResources().getString(R.string.get_star, 5));
                        } else if (returnCode == 211) {
                            Util.showNoticeToast(mActivity, getResources().getString(R.string.elec_book_star_top));
                        } else if (returnCode == 212) {
                            mTVBookStarScore.setText("当前得星数："+numbers);
                            Util.showNoticeToast(mActivity, getResources().getString(R.string.elec_book_star_top));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case ELEC_MSG_UPLOAD_STAR_FAILED:
                    break;
                case ELEC_MSG_BOOK_FAVORITE_SUCCESS:
                    httpResponse = msg.getData().getString("HttpResponse");
                    // Made clickable before parsing, so even an unreadable reply unlocks the
                    // button.
                    mBtnFavorite.setClickable(true);
                    try {
                        jsonObject = new JSONObject(httpResponse);
                        int error_code =jsonObject.getInt("error_code");
                        if(error_code== 0){
                            // A stored flag is set for the user's own book list, and the favorites
                            // are fetched again. The button changes only if the returned book_id
                            // is the book still shown, since a related-book tap may have switched
                            // it meanwhile. error_code 1011 shows the favorites-limit toast.
                            Util.saveValueToLocal(mCtx, "is_refresh_my_elec_book", true);
                            getUserFavoriteBook(openBookMainHandler, GET_USER_FAVORITE_BOOK_SUCCESS, GET_USER_FAVORITE_BOOK_FAILED);//刷新列表。
                            int book_id = Integer.parseInt(jsonObject.getString("book_id"));
                            Log.e(TAG, "book favorite successful:"+book_id);
                            if (mCurBookDetail.getBook_id() == book_id){
                                mBtnFavorite.setBackgroundResource(R.drawable.btn_favorited_done);
                                mIsBookCollected = true;
                            }
                        }else if (error_code==1011){
                            Util.showNoticeToast(ElecOpenBookActivity.this,getResources().getString(R.string.collect_upload_max));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case ELEC_MSG_BOOK_FAVORITE_FAIL:
                    Log.e(TAG, "----MAIN MSG: ELEC_MSG_BOOK_FAVORITE_FAIL"+msg.getData().getString("HttpResponse"));
                    mBtnFavorite.setClickable(true);
                    break;
                // Mirrors the collect reply, but book_id is parsed before error_code is checked,
                // so a reply without book_id ends in the catch with no change.
                case ELEC_MSG_BOOK_CANCEL_FAVORITE_SUCCESS://取消收藏
                    httpResponse = msg.getData().getString("HttpResponse");
                    mBtnFavorite.setClickable(true);
                    try {
                        jsonObject = new JSONObject(httpResponse);
                        int error_code =jsonObject.getInt("error_code");
                        int book_id = Integer.parseInt(jsonObject.getString("book_id"));
                        if(error_code== 0){
                            Util.saveValueToLocal(mCtx, "is_refresh_my_elec_book", true);
                            getUserFavoriteBook(openBookMainHandler, GET_USER_FAVORITE_BOOK_SUCCESS, GET_USER_FAVORITE_BOOK_FAILED);//刷新列表。
                            Log.e(TAG, "book favorite successful:"+book_id);
                            if (mCurBookDetail.getBook_id() == book_id){
                                mBtnFavorite.setBackgroundResource(R.drawable.btn_favorite);
                                mIsBookCollected = false;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case ELEC_MSG_BOOK_CANCEL_FAVORITE_FAIL://取消收藏
                    mBtnFavorite.setClickable(true);
                    break;
                // A like cannot be undone here: the button is made unclickable with the liked art.
                // updateLikeView then applies the history and VIP visibility rule.
                case ELEC_MSG_BOOK_CLICK_LIKE_SUCCESS:
                    httpResponse = msg.getData().getString("HttpResponse");
                    try {
                        jsonObject = new JSONObject(httpResponse);
                        int error_code =jsonObject.getInt("error_code");
                        int book_id = Integer.parseInt(jsonObject.getString("book_id"));
                        if(error_code== 0){
                            if (mCurBookDetail.getBook_id() == book_id){
                                mBtnLike.setClickable(false);
                                mBtnLike.setBackgroundResource(R.drawable.btn_have_a_like_done);
                                updateLikeView(mApp.getmListHistoryBooks());
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case ELEC_MSG_BOOK_CLICK_LIKE_FAIL:
                    Log.e(TAG, "----MAIN MSG: ELEC_MSG_BOOK_FAVORITE_FAIL"+msg.getData().getString("HttpResponse"));
                    break;
                case ELEC_MSG_BOOK_GET_STAR_SCORE_SUCCESS:
                    httpResponse = msg.getData().getString("HttpResponse");
                    try {
                        jsonObject = new JSONObject(httpResponse);
                        int returnCode = jsonObject.getInt("returnCode");
                        // numbers is parsed from a string whatever returnCode says; a non-numeric
                        // value would throw NumberFormatException, which this catch does not
                        // handle.
                        int numbers = Integer.parseInt(jsonObject.getString("numbers"));
                        mTVBookStarScore.setText("当前得星数："+numbers);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case ELEC_MSG_BOOK_GET_STAR_SCORE_FAIL:
                    Log.e(TAG, "----MAIN MSG: ELEC_MSG_BOOK_GET_STAR_SCORE_FAIL"+msg.getData().getString("HttpResponse"));
                    break;
                case ELEC_MSG_BOOK_GET_RELATION_SUCCESS:
                    httpResponse = msg.getData().getString("HttpResponse");
                    // An unreadable reply gives a null list and is routed to the relation failure
                    // case. A readable one replaces the fragment in book_related_container.
                    mBookRelationList = EV_BookTools.extractBookBriefList(httpResponse);
                    signatureUrl(mBookRelationList);

                    if(mBookRelationList == null){
                        sendEmptyMessage(ELEC_MSG_BOOK_GET_RELATION_FAIL);
                    }else{

                        FragmentOpenBookRelatedList fragment = new FragmentOpenBookRelatedList();
                        fragment.setBookShellData(mBookRelationList);
                        fragment.setmOnItemClickListener(new AdapterItemOpenBook.OnItemClickListener() {
                            @Override
                            public void onClick(int position) {

                                BookBriefInfo bookBriefInfo = new BookBriefInfo();
                                bookBriefInfo = mBookRelationList.get(position);

                                BookDetailInfo bookDetailInfo = new BookDetailInfo();
                                bookDetailInfo.setBook_id(bookBriefInfo.getBook_id());
                                bookDetailInfo.setBookSeries(bookBriefInfo.getBookSeries());
                                bookDetailInfo.setCover_thumbnail1(bookBriefInfo.getCover_thumbnail1());
                                bookDetailInfo.setCover_thumbnail2(bookBriefInfo.getCover_thumbnail2());
                                bookDetailInfo.setBook_age_level(bookBriefInfo.getBook_age_level());
                                bookDetailInfo.setBook_summary_text(bookBriefInfo.getBook_summary_text());
                                bookDetailInfo.setVipType(bookBriefInfo.getVipType());
                                bookDetailInfo.setBook_name(bookBriefInfo.getBook_name());
                                bookDetailInfo.setListRelatedBooks(mBookRelationList);
                                mCurBookDetail = bookDetailInfo;

                                getCurBookStarScore(mCurBookDetail.getBook_id(), openBookMainHandler, ELEC_MSG_BOOK_GET_STAR_SCORE_SUCCESS, ELEC_MSG_BOOK_GET_STAR_SCORE_FAIL);
                                getIsBookHasBeenLike(mCurBookDetail.getBook_id(), openBookMainHandler, ELEC_MSG_BOOK_IS_LIKED_GET_SUCCESS, ELEC_MSG_BOOK_IS_LIKED_GET_FAIL);

                                loadBookData();
                            }
                            @Override
                            public void onLongClick(int position) {
                            }
                        });
                        replaceFragment(R.id.book_related_container, fragment);
                    }

                    break;
                case ELEC_MSG_BOOK_GET_RELATION_FAIL:
                    break;
                case ELEC_MSG_BOOK_IS_LIKED_GET_SUCCESS:
                    httpResponse = msg.getData().getString("HttpResponse");
                    try {
                        jsonObject = new JSONObject(httpResponse);
                        int error_code =jsonObject.getInt("error_code");
                        int is_like = Integer.parseInt(jsonObject.getString("is_like"));
                        // The book counts as liked only when error_code is 0 and is_like is 1. Any
                        // other reply restores the clickable, not-liked button. Visibility is then
                        // set from the cached history.
                        if(error_code== 0 && is_like ==1){
                            mBtnLike.setClickable(false);
                            mBtnLike.setBackgroundResource(R.drawable.btn_have_a_like_done);
                        }else{
                            mBtnLike.setClickable(true);
                            mBtnLike.setBackgroundResource(R.drawable.btn_have_a_like);
                        }
                        updateLikeView(mApp.getmListHistoryBooks());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case ELEC_MSG_BOOK_IS_LIKED_GET_FAIL:
                    Log.e(TAG, "----MAIN MSG: ELEC_MSG_BOOK_IS_LIKED_GET_FAIL"+msg.getData().getString("HttpResponse"));
                    break;
                case GET_USER_HISTORY_BOOK_SUCCESS:
                    httpResponse = msg.getData().getString("HttpResponse");
                    try {
                        // Parsing here sends a malformed reply to the catch before the list is
                        // extracted. A good list replaces MainApp's history cache and updates the
                        // like button.
                        jsonObject = new JSONObject(httpResponse);
                        List<BookBriefInfo> list = null;
                        list = EV_BookTools.extractBookBriefList(httpResponse);
                        signatureUrl(list);
                        if(list != null){
                            //更新本地历史列表
                            mApp.setmListHistoryBooks(list);
                            updateLikeView(list);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case GET_USER_HISTORY_BOOK_FAILED:
                    break;
                case GET_USER_FAVORITE_BOOK_SUCCESS://根据收藏列表来判断收藏按钮是否被选中。
                    httpResponse = msg.getData().getString("HttpResponse");

                    try {
                        // A null list or a JSON error shows the data-error toast. Otherwise the
                        // list replaces MainApp's favorites cache and sets the favorite button.
                        jsonObject = new JSONObject(httpResponse);
                        List<BookBriefInfo> list = null;
                        list = EV_BookTools.extractBookBriefList(httpResponse);
                        signatureUrl(list);
                        if(list == null){
                            Util.showNoticeToast(mActivity, "数据出错了-:(");
                        }else{
                            mApp.setmListFavoriteBooks(list);
                            updateCollectView(list);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Util.showNoticeToast(mActivity, "数据出错了-:(");
                    }
                    break;
                case GET_USER_FAVORITE_BOOK_FAILED:
                    break;
                case BOOK_DETAIL_DOWNLOAD_SUCCESS:
                    Log.e(TAG, "BOOK_DETAIL_DOWNLOAD_SUCCESS");
                    break;
                case ELEC_MSG_BOOK_GET_CATEGORY_SUCCESS:
                    httpResponse = msg.getData().getString("HttpResponse");
                    BookCategary bookCategary;
                    bookCategary = EV_BookTools.extractBookCategary(httpResponse);
                    // A readable category table is cached in MainApp for other screens and used
                    // for the age and series labels.
                    if(bookCategary!=null){
                        mApp.setBookCategory(bookCategary);
                        updateAgeAndClassView(bookCategary);
                    }else{
                        sendEmptyMessage(GET_USER_FAVORITE_BOOK_FAILED);
                    }
                    break;
                case ELEC_MSG_BOOK_GET_CATEGORY_FAILED:
                    break;
                case GET_USER_TOTAL_STAR_SUCCESS:
                    httpResponse = msg.getData().getString("HttpResponse");
                    try {
                        jsonObject = new JSONObject(httpResponse);
                        int numbers = jsonObject.getInt("numbers");
                        int returnCode = jsonObject.getInt("returnCode");
                        Log.d(TAG, "returnCode = "+returnCode);
                        // Success resets the retry counter, so a later failure again gets its full
                        // three retries.
                        if (returnCode == 0) {
                            mRequsetCount = 0;
                            mUserScore.setText(numbers+"");
                        } else {
                            Log.d(TAG, "get user total star failed!");
                            sendEmptyMessage(GET_USER_TOTAL_STAR_FAILED);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        sendEmptyMessage(GET_USER_TOTAL_STAR_FAILED);
                    }
                    break;
                case GET_USER_TOTAL_STAR_FAILED:
                    // A non-zero arg1 shows the network error at once. With arg1 0, the query is
                    // retried while mRequsetCount is below 3: counts 0, 1 and 2 each send another
                    // request, which makes at most four requests. At 3 it stops and shows the
                    // failure toast.
                    if (msg.arg1 != 0) {
                        Util.showNoticeToast(mActivity, getResources().getString(R.string.elec_inner_network_error));
                    } else {
                        if (mRequsetCount < 3) {
                            mRequsetCount++;
                            getUserTotalStar(openBookMainHandler, GET_USER_TOTAL_STAR_SUCCESS, GET_USER_TOTAL_STAR_FAILED);
                        } else {
                            Util.showNoticeToast(mActivity, getResources().getString(R.string.get_total_star_failed));
                        }
                    }

                    break;

            }
        };
    }
}
