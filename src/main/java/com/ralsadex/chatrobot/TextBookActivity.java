/*
 * Shows a picture-book shelf: it fetches categories, a recommendation list and the shelf's book
 * list over HTTP, groups the books by series, and hands a flat list to a fragment grid with age
 * and series drop-downs. The three requests run as a chain through one Handler: each success
 * message starts the next request, and the last one posts the message that builds the view. The
 * handler, the drop-down callbacks and the grid's scroll and click listeners all share
 * mBookShelfDatas and mListSeries, so positions and indexes from one are read against the others.
 * A connectivity receiver restarts loading when the network comes back, and the user's star total
 * is re-requested each time the window gains focus.
 */
package com.ralsadex.chatrobot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.chatrobot.Book.BookShelfItem;
import com.ralsadex.chatrobot.Book.BookSubClass;
import com.ralsadex.chatrobot.CommUtil.HttpPostTask2;
import com.ralsadex.chatrobot.CommUtil.LocalResSoundPlayer;
import com.ralsadex.chatrobot.CommUtil.OssUtil;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.EV_Book.AgeLevel;
import com.ralsadex.chatrobot.EV_Book.BookBriefInfo;
import com.ralsadex.chatrobot.EV_Book.BookCategary;
import com.ralsadex.chatrobot.EV_Book.BookDetailInfo;
import com.ralsadex.chatrobot.EV_Book.EV_BookTools;
import com.ralsadex.chatrobot.EV_Book.SerialClass;
import com.ralsadex.chatrobot.View.AdapterItemTextBook;
import com.ralsadex.chatrobot.View.FragmentTextBookList;
import com.ralsadex.chatrobot.View.XCDropDownListView;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the book shelf; also its own click listener for the back button.
 */
public class TextBookActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = TextBookActivity.class.getSimpleName();
    // 用户最后一次选择
    private static final String USER_AGE_SELECT_LOCAL_ID = "user_age_select_id";
    /**
     * Preference key for the age drop-down's position, stored next to the age id so the title can
     * be restored without mapping the id back to a name.
     */
    private static final String USER_AGE_SELECT_LOCAL_INDEX = "user_age_select_index";
    private Context mCtx;
    private Activity mActivity;
    private MainApp mApp;
    // 页面控件
    private ImageView mBtnBack;
    /**
     * Both drop-downs report a user's pick by sending a message to elecSurfaceHandler, with the
     * picked position in arg1.
     */
    private XCDropDownListView mDropSelectAge;
    private XCDropDownListView mDropSelectClass;
    private TextView mUserScore;
    //定义项目数据
    private TextView tvStatusTip; //文字提示
    private LocalResSoundPlayer tipSoundPlayer; //多媒体提示
    private ImageView IVBookType;

    // 加载前期数据
    private BookCategary mBookCategory = null;
    /**
     * Rebuilt by setBookClass with the age levels, then given its series list in initDropSelect,
     * so it is only complete after both have run in that order.
     */
    private BookCategary mRealBookCategory = null;
    private List<BookBriefInfo> mBookShelfList=null; // 获取的书籍列表
    private List<BookBriefInfo> mBookRecommendList=null;  // 获取人气推荐书籍
    /**
     * Flat list shown by the fragment, one entry per book, with the first book of each series
     * flagged as a class start; grid positions from the scroll and click listeners index directly
     * into it.
     */
    public List<BookShelfItem> mBookShelfDatas;
    /**
     * Series groups from shelfBookListRefined: group 0 holds the recommendations and each later
     * group holds one series' books, before any age filtering.
     */
    private List<BookSubClass> mShelfBookListRefined;
    /**
     * Age drop-down labels: entry 0 is the all-ages label and entry i is the (i-1)th age level's
     * name.
     */
    private ArrayList<String> mListAge;
    /**
     * Names of the series that still have books after the current age filter, in display order;
     * USER_SELECT_CLASS positions index into it.
     */
    private ArrayList<String> mListSeries;
    /**
     * Series last picked from the class drop-down; empty until a pick matches, and used to keep
     * the scroll position when the age filter changes.
     */
    private String mSelectSeriesName="";
    // 是否正在后台加载前期数据
    private boolean mIsLoadData=false;
    // 网络广播
    private NetDetectReceiver mNetDetectReceiver=new NetDetectReceiver();
    // 后台消息处理
    private ElecSurfaceHandler elecSurfaceHandler;
    // 定义handler消息值
    // 后台相关
    private   final int ELEC_BOOKSHELF_MSG_GET_BOOKCATEGORY_SUCCESS=100;
    /**
     * Message codes for the loading chain; all codes share one switch in ElecSurfaceHandler, so
     * each value must stay distinct.
     */
    private   final int ELEC_BOOKSHELF_MSG_GET_BOOKCATEGORY_FAILED=101;
    private   final int ELEC_BOOKSHELF_MSG_GET_BOOKLIST_SUCCESS=110;
    private   final int ELEC_BOOKSHELF_MSG_GET_BOOKLIST_FAILED=111;
    private final int ELSC_BOOKSHELF_GET_RECOMMOND_LIST_SUCCESS=112;
    private final int ELSC_BOOKSHELF_GET_RECOMMOND_LIST_FAIL=113;

    /**
     * Posted once all three lists are ready, either from the app-level cache or at the end of the
     * request chain.
     */
    private final int BOOK_SHELF_MSG_SHOW_BOOK_LIST=30;
    // 绘本列表控件操作
    private  final int  USER_SELECT_CLASS=114;
    private final int USER_SELECT_AGE=115;

    /**
     * Codes for the star-total request, which runs on its own and is not part of the loading
     * chain.
     */
    private static final int GET_USER_TOTAL_STAR_SUCCESS = 116;
    private static final int GET_USER_TOTAL_STAR_FAILED = 117;

    /**
     * Binds views, sets up both drop-downs to report to the handler, registers the network
     * receiver and starts loading; the handler must exist before setHandler and loadData use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_textbook);

        mApp =(MainApp) this.getApplication();
        mCtx=this;
        mActivity=this;
        IVBookType = findViewById(R.id.book_type);
        // 控件相关
        mUserScore=findViewById(R.id.tv_user_score);
        tipSoundPlayer = new LocalResSoundPlayer(this);
        tvStatusTip=(TextView)findViewById(R.id.tv_status_tip);
        // Created on the main thread, so its messages run on the UI thread and may touch views
        // directly.
        elecSurfaceHandler=new ElecSurfaceHandler();

        mDropSelectAge=(XCDropDownListView)findViewById(R.id.select_age_level);
        mDropSelectAge.setPopupWindowWidth(getResources().getDimensionPixelSize(R.dimen.dp_110));
        mDropSelectAge.setPopupWindowHeight(0);
        mDropSelectAge.setResourceTitleBGID(R.drawable.bookshelf_btn_age_bg_selector);
        mDropSelectAge.setListBGDrawable(getResources().getDrawable(R.drawable.bookshelf_age_list_bg));
        mDropSelectAge.setItemBGID(R.drawable.bookshelf_age_item_selector_bg);
        mDropSelectAge.setHandler(elecSurfaceHandler,USER_SELECT_AGE);
        mDropSelectAge.setTitle("年龄段");

        mDropSelectClass=(XCDropDownListView)findViewById(R.id.select_class);
        mDropSelectClass.setPopupWindowWidth(getResources().getDimensionPixelSize(R.dimen.dp_110));
        mDropSelectClass.setPopupWindowHeight(0);
        mDropSelectClass.setResourceTitleBGID(R.drawable.bookshelf_btn_class_bg_selector);
        mDropSelectClass.setListBGDrawable(getResources().getDrawable(R.drawable.bookshelf_class_list_bg));
        mDropSelectClass.setItemBGID(R.drawable.bookshelf_class_item_selector_bg);
        mDropSelectClass.setHandler(elecSurfaceHandler,USER_SELECT_CLASS);
        mDropSelectClass.setTitle("绘本分类");

        mBtnBack=(ImageView)findViewById(R.id.btn_back_mybook);
        mBtnBack.setClickable(true);
        mBtnBack.setOnClickListener(this);
        // 设置状态显示为空
        tvStatusTip.setText(null);
        // The tip stays hidden until loadData starts a network fetch.
        tvStatusTip.setVisibility(View.INVISIBLE);
        //注册网络广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Unregistered in onDestroy; every available-network broadcast until then may call
        // loadData again.
        registerReceiver(mNetDetectReceiver, filter);
        // 加载前期数据
        loadData();

    }
    /**
     * Runs on every focus gain, for example when coming back from the book reader, so the star
     * total shown is refreshed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Losing focus needs no refresh.
        if (!hasFocus) {
            return;
        }
        getUserTotalStar(elecSurfaceHandler, GET_USER_TOTAL_STAR_SUCCESS, GET_USER_TOTAL_STAR_FAILED);
    }
    // (1) 加载数据
    private void loadData()
    {
        // Uses the app-level cache only when both the category and the recommendation list are
        // held there; otherwise it restarts the whole request chain from the category request.
        if (mApp.getBookCategory()!=null&&mApp.getmBookRecommendList()!=null)
        {
            // 已经加载过了
            mBookCategory=mApp.getBookCategory();
            mBookRecommendList=mApp.getmBookRecommendList();
            mBookShelfList=mApp.getmBookShelfList();
            // Goes through the handler so the view is built on the same path as after a network
            // load.
            elecSurfaceHandler.sendEmptyMessage(BOOK_SHELF_MSG_SHOW_BOOK_LIST);
        }else
        {
            // 后台获取书籍种类 -->获取书籍列表...-->设置view
            mIsLoadData=true;
            // mIsLoadData keeps the network receiver from starting a second chain while this
            // request is in flight; it is cleared when the category response arrives.
            getBookCategory(elecSurfaceHandler,ELEC_BOOKSHELF_MSG_GET_BOOKCATEGORY_SUCCESS,ELEC_BOOKSHELF_MSG_GET_BOOKCATEGORY_FAILED);
            tvStatusTip.setVisibility(View.VISIBLE);
            tvStatusTip.setText(R.string.elec_inner_download_resource);
        }
    }

    // (2.1) 获取分类
    private void getBookCategory(Handler eleHandler,int code_succ,int code_failed)
    {
        // First request of the chain; the response comes back as the success or failure code
        // passed in.
        JSONObject json=new JSONObject();
        try {
            json.put("user_id",mApp.getCurUserId());
            // Sent as an empty string here, unlike the other requests, which send the current user
            // token.
            json.put("token","");
            HttpPostTask2 task = new HttpPostTask2(eleHandler,code_succ,code_failed, mCtx);
            String url = "http://ebook1.storybooks.example:5000/api/ebook/getageseries";
            task.execute(new String[]{url, json.toString()});
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Requests the user's star total; the reply is read in the GET_USER_TOTAL_STAR_SUCCESS case.
     */
    private void getUserTotalStar(Handler eleHandler, int code_succ, int code_failed){
        JSONObject json = new JSONObject();
        try {
            Log.e(TAG, "----------->>..getUserTotalStar:user:" + mApp.getCurUserId());
            json.put("user_id",mApp.getCurUserId());
            json.put("deviceIdentify",mApp.getUserUUID());
            json.put("app_ver", Util.getLocalVersion(mCtx));
            json.put("token", mApp.getCurUserToken());

            HttpPostTask2 task = new HttpPostTask2(eleHandler,code_succ,code_failed, mCtx);
            Log.e(TAG, "----------->>..getUserTotalStar:user:" + mApp.getCurUserId());
            String url = "http://ebook2.storybooks.example:5001/ebook-api/user/getUserStarTotal";
            task.execute(new String[]{url, json.toString()});
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Rewrites both cover thumbnail URLs of each book in place through OssUtil.getOssUrl; a null
     * list is left alone, so callers may call it before their own null check.
     */
    private void signatureUrl(List<BookBriefInfo> b){
        if (b == null){
            return;
        }
        for (int i=0;i<b.size();i++){
            b.get(i).setCover_thumbnail1(OssUtil.getOssUrl(b.get(i).getCover_thumbnail1(), mApp));
            b.get(i).setCover_thumbnail2(OssUtil.getOssUrl(b.get(i).getCover_thumbnail2(), mApp));
        }
    }

    // 判断已选分类是否仍在当前分类列表中
    private boolean isContainsSeries(){
        // Returns false when no series was picked yet or the series list is unset, and true only
        // when the picked name is still in the current, age-filtered list.
        boolean istrue=false;
        if (mSelectSeriesName.equals("")||mListSeries == null)
        {
            return  false;
        }
        for (int i = 0;i<mListSeries.size();i++){
            if (mSelectSeriesName.equals(mListSeries.get(i))){
                istrue = true;
            }
        }
        return istrue;
    }
    /**
     * Must run after setBookClass, which creates mRealBookCategory and fills
     * mShelfBookListRefined's filtered view; it fills the age drop-down and restores its title.
     */
    private void initDropSelect(){
        mListAge=new ArrayList<>();
        mListAge.add("全年龄段");
        // Age names are appended after the all-ages label, so a drop-down position is one more
        // than the age level's list index.
        for (int i=0;i<mApp.getBookCategory().getListAgeLevel().size();i++){
            mListAge.add(mApp.getBookCategory().getListAgeLevel().get(i).getAgeName());
        }
        mDropSelectAge.setItemsData(mListAge);
        int index_select=Util.getIntValueFromLocal(mCtx,USER_AGE_SELECT_LOCAL_INDEX);
        // The code treats -1 as no saved choice and falls back to the all-ages entry.
        if (index_select == -1){
            index_select=0;
        }
        mDropSelectAge.setTitle(mListAge.get(index_select));
        List<SerialClass> serialClasses=new ArrayList<>();
        // Takes every group that has at least one book, including the recommendation group,
        // without applying the age filter.
        for (int i=0;i<mShelfBookListRefined.size();i++){
            if (mShelfBookListRefined.get(i).subClass.size()>=1){
                SerialClass ser=new SerialClass();
                ser.setSeriesId(mShelfBookListRefined.get(i).seriesId);
                ser.setSeriesName(mShelfBookListRefined.get(i).seriesName);
                serialClasses.add(ser);
            }
        }
        mRealBookCategory.setListSeriesClass(serialClasses);
    }
    /**
     * Flattens the series groups into mBookShelfDatas, keeping only books whose age level equals
     * age_level_id, or all books when it is 0, and rebuilds mListSeries to match.
     */
    private void setBookClass(int age_level_id){
        mBookShelfDatas = new ArrayList<>();
        mRealBookCategory=new BookCategary();
        mRealBookCategory.setListAgeLevel(mBookCategory.getListAgeLevel());
        mListSeries=new ArrayList<>();
        List<BookShelfItem> books;
        List<BookBriefInfo> subClass;
        // Example: groups recommend [A age 2, B age 3] and X [C age 2] with age_level_id 2 give [A
        // start, C start] and series [recommend, X].
        for (int i=0;i<mShelfBookListRefined.size();i++){
            books=new ArrayList<>();
            subClass=mShelfBookListRefined.get(i).subClass;
            // Empty groups add no rows and no series name.
            if (subClass.size()<1){
                continue;
            }
            BookShelfItem item=new BookShelfItem();
            for (int j=0;j<subClass.size();j++){
                item=new BookShelfItem();
                item.setBook_id(subClass.get(j).getBook_id());
                item.setCover_thumbnail1(subClass.get(j).getCover_thumbnail1());
                item.setBookSeries(subClass.get(j).getBookSeries());
                // The group's name is used, so recommended books carry the recommendation label
                // rather than their own series name.
                item.setSeriesName(mShelfBookListRefined.get(i).seriesName);
                item.setBook_age_level(subClass.get(j).getBook_age_level());
                item.setBook_summary_text(subClass.get(j).getBook_summary_text());
                item.setCover_thumbnail2(subClass.get(j).getCover_thumbnail2());
                item.setBook_name(subClass.get(j).getBook_name());
                item.setVipType(subClass.get(j).getVipType());
                // Only the check decides membership; each book still gets a fresh item either way.
                if (age_level_id==subClass.get(j).getBook_age_level()||age_level_id == 0){
                    books.add(item);
                }
            }
            // A series with no book at this age is dropped from both the grid and the class
            // drop-down.
            if (books.size() == 0){
                continue;
            }
            // mListSeries and the class-start flags are added together, so each name has exactly
            // one start row to scroll to.
            mListSeries.add(books.get(0).getSeriesName());
            for (int j=0;j<books.size();j++){
                if (j==0){
                    books.get(j).setClassStart(true);
                }
                mBookShelfDatas.add(books.get(j));
            }
        }
        mDropSelectClass.setItemsData(mListSeries);
        // With no series left the title is set to an empty string.
        if (mListSeries.size()!=0){
            mDropSelectClass.setTitle(mListSeries.get(0));
        }else {
            mDropSelectClass.setTitle("");
        }
    }
    /**
     * Last request of the chain; the handler always calls it with series 0, age 0 and page 1.
     */
    private void getBookShelfList(Handler eleHandler,int series,int age_id,int page_no,String user_id,String token,int msg_succ,int msg_fail){
        JSONObject json=new JSONObject();
        try{
            // String concatenation turns a null id or token into the text "null".
            json.put("user_id",""+user_id);
            json.put("token",""+token);
            json.put("app_ver", Util.getLocalVersion(mCtx));
            json.put("deviceIdentify",mApp.getUserUUID());
            json.put("age_level",age_id);
            json.put("series",series);
            json.put("page_no",page_no);
            HttpPostTask2 task=new HttpPostTask2(eleHandler,msg_succ,msg_fail, mCtx);
            String url = "http://ebook1.storybooks.example:5000/api/ebook/getebookcase";
            task.execute(new String[]{url,json.toString()});
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    /**
     * Second request of the chain, sent once the category has parsed.
     */
    private void getBookRecommendList(Handler eleHandler,String user_id,String token,int msg_succ,int msg_fail){
        JSONObject json=new JSONObject();
        try{
            json.put("user_id",user_id);
            json.put("token",token);
            json.put("app_ver", Util.getLocalVersion(mCtx));
            json.put("deviceIdentify",mApp.getUserUUID());
            HttpPostTask2 task=new HttpPostTask2(eleHandler,msg_succ,msg_fail, mCtx);
            String url = "http://ebook1.storybooks.example:5000/api/ebook/getrecommendbooks";
            task.execute(new String[]{url,json.toString()});
        }catch (JSONException e){
            e.printStackTrace();
        }

    }
    // 处理后台消息
    public final class ElecSurfaceHandler extends Handler
    {
        /**
         * The fragment built in BOOK_SHELF_MSG_SHOW_BOOK_LIST; the drop-down cases call it
         * directly.
         */
        FragmentTextBookList fbl;
        /**
         * Each HTTP reply arrives with its body under the "HttpResponse" key of the message data.
         */
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case  ELEC_BOOKSHELF_MSG_GET_BOOKCATEGORY_SUCCESS:
                    // Clearing the flag here lets the network receiver start a new load while the
                    // later requests are still pending.
                    mIsLoadData=false;
                    String result=msg.getData().getString("HttpResponse");
                    // A null result ends the chain through the recommendation-failure case, which
                    // shows the failure tip.
                    mBookCategory=EV_BookTools.extractBookCategary(result);
                    if (mBookCategory!=null)
                    {
                        mApp.setBookCategory(mBookCategory);
                        getBookRecommendList(elecSurfaceHandler,mApp.getCurUserId(),mApp.getCurUserToken(),ELSC_BOOKSHELF_GET_RECOMMOND_LIST_SUCCESS,ELSC_BOOKSHELF_GET_RECOMMOND_LIST_FAIL);
                    }else
                    {
                        this.sendEmptyMessage(ELSC_BOOKSHELF_GET_RECOMMOND_LIST_FAIL);
                    }

                    break;
                // Leaves the tip visible with the failure text; the next available-network
                // broadcast can retry.
                case ELEC_BOOKSHELF_MSG_GET_BOOKCATEGORY_FAILED:
                    mIsLoadData=false;
                    tvStatusTip.setText(R.string.elec_inner_download_failed);
                    break;
                case  ELEC_BOOKSHELF_MSG_GET_BOOKLIST_SUCCESS:
                    String bookListResult=msg.getData().getString("HttpResponse");
                    try {
                        JSONObject json = new JSONObject(bookListResult);
                        // The body must contain error_code; a missing key or non-JSON body throws
                        // and leaves the tip as it was.
                        int errorcode = json.getInt("error_code");
                        if (errorcode==0)
                        {
                            tvStatusTip.setText(null);
                            tvStatusTip.setVisibility(View.INVISIBLE);
                            mBookShelfList=EV_BookTools.extractBookBriefList(bookListResult);
                            // The URLs are rewritten before the null check, which is fine because
                            // signatureUrl ignores null.
                            signatureUrl(mBookShelfList);
                            if (mBookShelfList!=null)
                            {
                                this.sendEmptyMessage(BOOK_SHELF_MSG_SHOW_BOOK_LIST);
                            }else
                            {
                                this.sendEmptyMessage(ELEC_BOOKSHELF_MSG_GET_BOOKLIST_FAILED);
                            }
                        }else
                        {
                            tvStatusTip.setText(R.string.elec_inner_download_failed);
                        }
                    }catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    break;
                case  ELEC_BOOKSHELF_MSG_GET_BOOKLIST_FAILED:
                    tvStatusTip.setText(R.string.elec_inner_download_failed);
                    break;
                case BOOK_SHELF_MSG_SHOW_BOOK_LIST:
                    // Uses the category held by the app, which was set in the category-success
                    // case or before the cached path was taken.
                    mShelfBookListRefined=shelfBookListRefined(mApp.getBookCategory(),mBookRecommendList,mBookShelfList);

                    // The saved age id of -1 (nothing saved) becomes 0, which setBookClass reads
                    // as all ages.
                    int age_select=Util.getIntValueFromLocal(mCtx,USER_AGE_SELECT_LOCAL_ID);
                    if (age_select == -1){
                        age_select=0;
                    }
                    // setBookClass must come before initDropSelect, which writes into the
                    // mRealBookCategory that setBookClass creates.
                    setBookClass(age_select);
                    initDropSelect();
                    fbl=new FragmentTextBookList();
                    fbl.setBookShellData(mBookShelfDatas);
                    // A new fragment is built on each show, so both listeners are re-attached to
                    // it here.
                    fbl.setOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            // Finishes a scroll the fragment could only partly perform: once the
                            // first move stops, it moves again to the saved target.
                            if (fbl.mShouldScroll && newState == RecyclerView.SCROLL_STATE_IDLE)
                            {
                                fbl.mShouldScroll = false;
                                fbl.smoothMoveToPosition(fbl.mToPosition);
                            }
                            // The layout manager is cast to GridLayoutManager, so the fragment's
                            // list must use one.
                            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                            int firstItem = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
                            // findFirstCompletelyVisibleItemPosition gives -1 when no item is
                            // fully visible, and then the title is kept.
                            if (firstItem >= 0)
                            {
                                mDropSelectClass.setTitle(mBookShelfDatas.get(firstItem).getSeriesName());
                            }
                        }

                    });
                    fbl.setmOnItemClickListener(new AdapterItemTextBook.OnItemClickListener() {
                        @Override
                        public void onClick(int i) {

                                Intent intent=new Intent();
                                intent.setClass(TextBookActivity.this, ElecOpenBookActivity.class);
                                BookDetailInfo bookDetailInfo=new BookDetailInfo();
                                // The tapped position indexes mBookShelfDatas, which must be the
                                // same list the fragment shows.
                                bookDetailInfo.setBook_id(mBookShelfDatas.get(i).getBook_id());
                                bookDetailInfo.setBookSeries(mBookShelfDatas.get(i).getBookSeries());
                                bookDetailInfo.setCover_thumbnail1(mBookShelfDatas.get(i).getCover_thumbnail1());
                                bookDetailInfo.setCover_thumbnail2(mBookShelfDatas.get(i).getCover_thumbnail2());
                                bookDetailInfo.setBook_age_level(mBookShelfDatas.get(i).getBook_age_level());
                                bookDetailInfo.setBook_summary_text(mBookShelfDatas.get(i).getBook_summary_text());
                                bookDetailInfo.setVipType(mBookShelfDatas.get(i).getVipType());
                                bookDetailInfo.setBook_name(mBookShelfDatas.get(i).getBook_name());
                                // Related books are the full unfiltered shelf list, not just the
                                // tapped book's series.
                                bookDetailInfo.setListRelatedBooks(mBookShelfList);
                                intent.putExtra("bookdetail",bookDetailInfo);
                                startActivity(intent);

                        }

                        @Override
                        public void onLongClick(int i) {
                        }
                    });
                    // Allows the swap even after the state is saved, since replies can arrive
                    // while the activity is in the background.
                    replaceFragment(R.id.frame_container,fbl);
                    break;
                // Also reached when the category fails to parse, so both cases show the same
                // failure tip.
                case ELSC_BOOKSHELF_GET_RECOMMOND_LIST_FAIL:
                    tvStatusTip.setText(R.string.elec_inner_download_failed);
                    break;
                case ELSC_BOOKSHELF_GET_RECOMMOND_LIST_SUCCESS:
                    String recommendResult=msg.getData().getString("HttpResponse");
                    mBookRecommendList=EV_BookTools.extractBookBriefList(recommendResult);
                    // The URLs are rewritten before the null check; signatureUrl leaves a null
                    // list alone.
                    signatureUrl(mBookRecommendList);
                    if (mBookRecommendList!=null)
                    {
                        // Series 0 and age 0 request the whole shelf; its reply is handled in the
                        // book-list success case.
                        getBookShelfList(elecSurfaceHandler, 0, 0, 1, mApp.getCurUserId(), mApp.getCurUserToken(), ELEC_BOOKSHELF_MSG_GET_BOOKLIST_SUCCESS, ELEC_BOOKSHELF_MSG_GET_BOOKLIST_FAILED);
                    }else
                    {
                        this.sendEmptyMessage(ELEC_BOOKSHELF_MSG_GET_BOOKLIST_FAILED);
                    }
                    break;
                // arg1 is a position in mListAge; it is mapped to an age id by matching names, and
                // 0 (all ages) is kept when no name matches, as for the all-ages entry.
                case USER_SELECT_AGE:
                    int index=msg.arg1;
                    int age_level_id;
                    List<AgeLevel> ages=mApp.getBookCategory().getListAgeLevel();
                    // Without the age list or labels, the filter falls back to all ages.
                    if (ages==null||mListAge==null){
                        age_level_id=0;
                    }else {
                        age_level_id=0;
                        for (int i=0;i<ages.size();i++){
                            // If two age levels share a name, the last one's id is used.
                            if (mListAge.get(index).equals(ages.get(i).getAgeName())){
                                age_level_id = ages.get(i).getAgeId();
                            }
                        }
                    }
                    // Both the id and the position are saved: the id for the filter on the next
                    // show, the position for the drop-down title.
                    Util.saveValueToLocal(mCtx,USER_AGE_SELECT_LOCAL_ID,age_level_id);
                    Util.saveValueToLocal(mCtx,USER_AGE_SELECT_LOCAL_INDEX, index);
                    // Rebuilds mListSeries first, so isContainsSeries below checks against the
                    // newly filtered series.
                    setBookClass(age_level_id);
                    fbl.setBookShellData(mBookShelfDatas);
                    if (mBookShelfDatas.size()==0){
                        fbl.setNoDataTextVisible(View.VISIBLE);
                    }else {
                        fbl.setNoDataTextVisible(View.GONE);
                    }
                    // Keeps the view on the previously picked series when that series still has
                    // books at the new age; otherwise it goes back to the top.
                    if (isContainsSeries()) {
                        index=0;
                        for (int i=0;i<mBookShelfDatas.size();i++){
                            // Only the class-start row of the series matches, so the scroll lands
                            // on the series' first book.
                            if (mSelectSeriesName.equals(mBookShelfDatas.get(i).getSeriesName())&&mBookShelfDatas.get(i).getClassStart()){
                                index=i;
                            }
                        }
                        fbl.smoothMoveToPosition(index);
                    }else {
                        fbl.smoothMoveToPosition(0);
                    }
                    break;
                // arg1 is a position in mListSeries; the grid scrolls to that series' start row
                // and the name is remembered for later age changes.
                case USER_SELECT_CLASS:
                    int index_class=msg.arg1;
                    int class_move_index=0;
                    for (int i=0;i<mBookShelfDatas.size();i++){
                        // When no start row matches, the position stays 0 and mSelectSeriesName is
                        // left unchanged.
                        if (mBookShelfDatas.get(i).getClassStart()&&mBookShelfDatas.get(i).getSeriesName().equals(mListSeries.get(index_class))){
                            class_move_index=i;
                            mSelectSeriesName=mListSeries.get(index_class);
                        }
                    }
                    fbl.smoothMoveToPosition(class_move_index);
                    break;

                // Reads "numbers" before "returnCode", so both keys must exist; otherwise the
                // JSONException is caught and the score keeps its old text.
                case GET_USER_TOTAL_STAR_SUCCESS:
                    String starResult = msg.getData().getString("HttpResponse");
                    try {
                        JSONObject json = new JSONObject(starResult);
                        int user_star = json.getInt("numbers");
                        int error_code = json.getInt("returnCode");
                        if(error_code==0){
                            mUserScore.setText(user_star+"");
                        }else {
                            Log.d(TAG, "get user total star failed!");
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }

    }

    //  2 获取按钮点击事件
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btn_back_mybook:
                // Disabled first so a second tap before the activity closes does nothing.
                mBtnBack.setEnabled(false);
                finish();
                break;
            default:
                break;
        }
    }

    // 工具方法
    // 1 根据情况加载fragment
    public void replaceFragment(int id, Fragment fragment)
    {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(id, fragment);
        // commitAllowingStateLoss does not throw after onSaveInstanceState, as commit would, but
        // the change may be lost if the state is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }
    // 2 整理书籍分类，推荐

    private  List<BookSubClass> shelfBookListRefined(BookCategary category,List<BookBriefInfo> recommends,List<BookBriefInfo> bookShelfLists){
        // Builds the series groups: index 0 is the recommendation group with seriesId 0, followed
        // by one empty group per category series in category order.
        List<BookSubClass> bookShelfListRefined=new ArrayList<>();
        BookSubClass item=new BookSubClass();
        item.seriesName="人气推荐";
        item.seriesId=0;
        item.subClass=new ArrayList<>();
        bookShelfListRefined.add(item);

        for (int i=0;i<category.getListSeriesClass().size();i++){
            BookSubClass itemb=new BookSubClass();
            itemb.seriesName=category.getListSeriesClass().get(i).getSeriesName();
            itemb.seriesId = category.getListSeriesClass().get(i).getSeriesId();
            itemb.subClass=new ArrayList<>();
            bookShelfListRefined.add(itemb);
        }
        List<BookBriefInfo> refineRecommends=new ArrayList<>();
        // Only the first six recommendations are kept; setSubClass is repeated each pass with the
        // same growing list, so an empty list leaves group 0 with its empty list.
        for (int i=0;i<recommends.size()&&i<6;i++){
            refineRecommends.add(recommends.get(i));
            bookShelfListRefined.get(0).setSubClass(refineRecommends);
        }
        for (int j=0;j<bookShelfLists.size();j++){
            // Starts at 1, so shelf books never enter the recommendation group even when their
            // series is 0.
            for (int i=1;i<bookShelfListRefined.size();i++){
                // A book goes into every group whose seriesId equals its series, and a book with
                // no matching series is dropped.
                if (bookShelfLists.get(j).getBookSeries()==bookShelfListRefined.get(i).seriesId){
                    bookShelfListRefined.get(i).subClass.add(bookShelfLists.get(j));
                }
            }
        }
        return bookShelfListRefined;
    }
    /**
     * Reloads data when a connectivity change reports an available network.
     */
    class  NetDetectReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                //获取联网状态的NetworkInfo对象
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetInfo != null) {
                    //如果当前的网络连接成功并且网络连接可用
                    if (activeNetInfo.isAvailable()) {
                        // Skips the reload while the category request is in flight; once
                        // mIsLoadData is cleared, loadData either reuses the cache or restarts the
                        // chain.
                        if (!mIsLoadData)
                        {
                            loadData();
                        }
                    }
                }
            }
        }
    }
    /**
     * Releases the receiver registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mNetDetectReceiver);
    }
}
