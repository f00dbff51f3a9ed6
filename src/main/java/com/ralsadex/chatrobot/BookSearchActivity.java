/*
 * Searches books by keyword, typed or spoken, and shows the matches in a replaceable fragment.
 * Every text change posts a query through HttpPostTask2, which replies to SearchBookHandler. That
 * handler parses the list, signs the cover URLs, resolves age and series names from the app's
 * cached categories, and re-posts the items so a new FragmentSearchBookList replaces the old one.
 * The search button toggles speech recognition through RecognizeController, which reports to
 * RecordSearchHandler. Recognized text is written into the edit box, and its TextWatcher then
 * starts the search. mIsRecordClick is the shared flag that the toggle, the edit-box click and the
 * recognition handler all keep in step.
 */
package com.ralsadex.chatrobot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.iflytek.cloud.SpeechUtility;
import com.ralsadex.chatrobot.CommUtil.HttpPostTask2;
import com.ralsadex.chatrobot.CommUtil.OssUtil;
import com.ralsadex.chatrobot.CommUtil.RecognizeController;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.EV_Book.AgeLevel;
import com.ralsadex.chatrobot.EV_Book.BookBriefInfo;
import com.ralsadex.chatrobot.EV_Book.BookCategary;
import com.ralsadex.chatrobot.EV_Book.BookDetailInfo;
import com.ralsadex.chatrobot.EV_Book.EV_BookTools;
import com.ralsadex.chatrobot.EV_Book.SerialClass;
import com.ralsadex.chatrobot.View.AdapterItemSearchBook;
import com.ralsadex.chatrobot.View.ClearEditText;
import com.ralsadex.chatrobot.View.FragmentSearchBookList;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class BookSearchActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mBtnBack;
    private ImageView mBtnSearch;
    private GifImageView mShowGif;
    private ClearEditText mSearchEdit;
    private InputMethodManager mImm;
    private LinearLayout mNoDataLayout;
    private Context mCtx;
    private MainApp mApp;
    private final static String TAG = BookSearchActivity.class.getSimpleName();
    private RecognizeController recognizeController;

    /**
     * True while voice recognition runs. The search button flips it, and tapping the edit box or
     * any recognition outcome clears it.
     */
    private boolean mIsRecordClick = false;
    private FragmentSearchBookList fragment;

    /**
     * Both handlers are created on the main thread, so their messages run on the UI thread, where
     * touching views is allowed.
     */
    private SearchBookHandler mHandler;
    private RecordSearchHandler mRecordHandler = new RecordSearchHandler();
    private static final int MSG_GET_SEARCH_BOOK_DATA_SUCCESS = 0;
    private static final int MSG_GET_SEARCH_BOOK_DATA_FAILED = 1;
    private static final int MSG_SHOW_SEARCH_BOOK_DATA_SUCCESS = 2;
    /**
     * Passed to RecognizeController so it can tell success from failure when it posts to
     * mRecordHandler. Recognized text arrives under the "asrResult" key.
     */
    private static final int SUB_MSG_FOLLOW_RECORD_FINISHED = 1000;
    private static final int SUB_MSG_FOLLOW_RECORD_FAILED = 1001;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_search);
        mCtx = this;
        mApp = (MainApp) getApplication();
        mHandler = new SearchBookHandler();
        mBtnBack = (ImageView) findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(this);
        mShowGif = (GifImageView) findViewById(R.id.show_gif);
        mBtnSearch = (ImageView) findViewById(R.id.search_btn);
        mBtnSearch.setOnClickListener(this);
        mNoDataLayout = (LinearLayout) findViewById(R.id.no_data_layout);
        mSearchEdit = (ClearEditText) findViewById(R.id.search_edit);
        mImm = (InputMethodManager) getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);

        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires a network query on every change, one per keystroke. It also fires when
                // recognized speech is written in by setText.
                loadSearchBook(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mSearchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the edit box cancels any voice input in progress, so the user can type
                // instead.
                mIsRecordClick = false;
                mShowGif.setVisibility(View.INVISIBLE);
                recognizeController.stopRecognize();
            }
        });

        // The speech SDK has to be initialized before RecognizeController is built and prepared
        // below.
        SpeechUtility.createUtility(this, "appid=" + "YOUR_IFLYTEK_APP_ID");
        recognizeController = new RecognizeController(this, mRecordHandler, SUB_MSG_FOLLOW_RECORD_FINISHED, SUB_MSG_FOLLOW_RECORD_FAILED);
        recognizeController.prepare();
    }

    private void loadSearchBook(String content) {
        // Blank or whitespace-only text clears the display only once a result fragment exists.
        // Before the first results arrive, even blank text is sent as a query.
        if (content.trim().equals("") && fragment != null) {
            mNoDataLayout.setVisibility(View.VISIBLE);
            if (fragment != null) {
                fragment.setmNodataLayoutInvisible();
                fragment.setmRecyclerViewInvisible();
            }
        } else {
            getSearchBookData(mHandler, MSG_GET_SEARCH_BOOK_DATA_SUCCESS, MSG_GET_SEARCH_BOOK_DATA_FAILED, content);
        }
    }

    /**
     * Sends the current user id, token, app version, device identifier and keyword as a JSON POST
     * body. HttpPostTask2 answers on the given handler with whatSuccess or whatFailed. If building
     * the JSON throws, the error is only logged and no request is sent.
     */
    private void getSearchBookData(Handler handler, int whatSuccess, int whatFailed, String queryText) {
        JSONObject jsonBody = new JSONObject();
        Log.e(TAG , "-----------getSearchBookData---------");
        try {
            jsonBody.put("user_id", mApp.getCurUserId());
            jsonBody.put("token", mApp.getCurUserToken());
            jsonBody.put("app_ver", Util.getLocalVersion(mCtx));
            jsonBody.put("deviceIdentify", mApp.getUserUUID());
            jsonBody.put("keyword", queryText);
            Log.e(TAG, "----------->>..getSearchBookData:" + jsonBody.toString());
            final String url = "http://api.example:5000/api/ebook/bookquery";
            new HttpPostTask2(handler, whatSuccess, whatFailed, mCtx).execute(new String[]{url,
                    jsonBody.toString()});

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * commitAllowingStateLoss lets the replace go through even after the activity has saved its
     * state, for example when a response arrives in the background. The cost is that the change
     * may be lost on restore, rather than the commit throwing IllegalStateException.
     */
    public void replaceFragment(int framlayoutId, Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(framlayoutId, fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                this.finish();
                break;
            case R.id.search_btn:
                if (null != mImm) {
                    // Hides the soft keyboard before listening so it does not cover the animation.
                    mImm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
                }
                // While listening, shows the no-data layout and hides both of the fragment's
                // views, so stale results are not on screen.
                mNoDataLayout.setVisibility(View.VISIBLE);
                startSpeakerSearch();
                if (fragment != null) {
                    fragment.setmNodataLayoutInvisible();
                    fragment.setmRecyclerViewInvisible();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Acts as a toggle. The first press starts recognition with a looping GIF and the pressed
     * button image. The next press restores the button, hides the GIF and calls stopASR.
     */
    public void startSpeakerSearch() {
        if (!mIsRecordClick) {
            mIsRecordClick = true;
            mShowGif.setVisibility(View.VISIBLE);
            mBtnSearch.setBackgroundResource(R.drawable.search_btn_pressed);
            try {
                GifDrawable mGifDrawable = new GifDrawable(getResources(), R.drawable.speaker_search);
                // A loop count of 0 makes the GIF repeat until it is hidden.
                mGifDrawable.setLoopCount(0);
                mShowGif.setImageDrawable(mGifDrawable);
            } catch (Exception e) {
                e.printStackTrace();
            }
            recognizeController.startRecognize();
        } else {
            mBtnSearch.setBackgroundResource(R.drawable.search_btn_normal);
            mShowGif.setVisibility(View.INVISIBLE);
            recognizeController.stopASR();
            mIsRecordClick = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the recognizer when the activity is destroyed.
        recognizeController.exit();
    }

    private final class RecordSearchHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String result;
            switch (msg.what) {
                // On success it resets the voice state, stops the recognizer and writes the text
                // into the edit box, which triggers a search through the TextWatcher. The cursor
                // is then moved to the end so further typing appends.
                case SUB_MSG_FOLLOW_RECORD_FINISHED:
                    mIsRecordClick = false;
                    mShowGif.setVisibility(View.INVISIBLE);
                    recognizeController.stopRecognize();
                    result = msg.getData().getString("asrResult");
                    mSearchEdit.setText(result);
                    mSearchEdit.setSelection(mSearchEdit.getText().length());
                    mBtnSearch.setBackgroundResource(R.drawable.search_btn_normal);
                    break;
                // On failure only the UI is reset. The edit box is left unchanged, so no search is
                // triggered.
                case SUB_MSG_FOLLOW_RECORD_FAILED:
                    mIsRecordClick = false;
                    mShowGif.setVisibility(View.INVISIBLE);
                    mBtnSearch.setBackgroundResource(R.drawable.search_btn_normal);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds the display names for age level and series to a brief book record. It is an inner,
     * non-static class, so each instance keeps a reference to this activity.
     */
    public class BookSearchItem extends BookBriefInfo {
        public void setmAgeLevelName(String mAgeLevelName) {
            this.mAgeLevelName = mAgeLevelName;
        }

        public String getmAgeLevelName() {
            return mAgeLevelName;
        }

        public void setmSeriesName(String mSeriesName) {
            this.mSeriesName = mSeriesName;
        }

        public String getmSeriesName() {
            return mSeriesName;
        }

        public String mSeriesName;
        public String mAgeLevelName;
    }

    private final class SearchBookHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response;
            switch (msg.what) {
                case MSG_GET_SEARCH_BOOK_DATA_SUCCESS:
                    // The response body arrives under "HttpResponse". An error_code of 0 is
                    // success, and any other value is re-posted as a failure.
                    response = msg.getData().getString("HttpResponse");
                    Log.d(TAG, "response:" + response);
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("error_code") == 0) {
                            // The cover URLs are signed in place before the fields are copied, so
                            // the copies carry the signed URLs. signatureUrl returns at once on a
                            // null list.
                            List<BookBriefInfo> searchBooks = EV_BookTools.extractBookBriefList(response);
                            signatureUrl(searchBooks);
                            final List<BookSearchItem> searchItems = new ArrayList<>();
                            if (searchBooks == null) {
                                // A null list leads to a show message with no obj, so the fragment
                                // receives null data.
                                this.sendEmptyMessage(MSG_SHOW_SEARCH_BOOK_DATA_SUCCESS);
                                break;
                            }
                            // Copies each brief record into a BookSearchItem and resolves the
                            // numeric age level and series ids to names. For example, series id 3
                            // becomes the name of the category entry whose id is 3.
                            for (int i = 0; i < searchBooks.size(); i++) {
                                BookSearchItem b = new BookSearchItem();
                                b.setBook_id(searchBooks.get(i).getBook_id());
                                b.setCover_thumbnail1(searchBooks.get(i).getCover_thumbnail1());
                                b.setBookSeries(searchBooks.get(i).getBookSeries());
                                b.setBook_age_level(searchBooks.get(i).getBook_age_level());
                                b.setBook_summary_text(searchBooks.get(i).getBook_summary_text());
                                b.setCover_thumbnail2(searchBooks.get(i).getCover_thumbnail2());
                                b.setVipType(searchBooks.get(i).getVipType());
                                b.setmAgeLevelName(getAgeName(searchBooks.get(i).getBook_age_level()));
                                b.setmSeriesName(getSeriesName(searchBooks.get(i).getBookSeries()));
                                b.setBook_name(searchBooks.get(i).getBook_name());
                                searchItems.add(b);
                            }
                            // The items are posted rather than shown directly, so the display runs
                            // on a later pass of the message loop through the same handler.
                            Message message = new Message();
                            message.what = MSG_SHOW_SEARCH_BOOK_DATA_SUCCESS;
                            message.obj = searchItems;
                            this.sendMessage(message);
                        } else {
                            this.sendEmptyMessage(MSG_GET_SEARCH_BOOK_DATA_FAILED);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_GET_SEARCH_BOOK_DATA_FAILED:
                    // A failed query is shown through the same path as a result, with a null item
                    // list.
                    this.sendEmptyMessage(MSG_SHOW_SEARCH_BOOK_DATA_SUCCESS);
                    break;
                case MSG_SHOW_SEARCH_BOOK_DATA_SUCCESS:
                    mNoDataLayout.setVisibility(View.GONE);
                    final List<BookSearchItem> searchItems = (List<BookSearchItem>) msg.obj;
                    // Each result builds a fresh fragment that replaces the previous one. The
                    // click listener captures this result's list, so a position indexes into the
                    // list it was built with.
                    fragment = new FragmentSearchBookList();
                    fragment.setSearchBookData(searchItems);
                    fragment.setmOnItemClickListener(new AdapterItemSearchBook.OnItemClickListener() {
                        @Override
                        public void onClick(int position) {
                            Intent intent = new Intent();
                            intent.setClass(BookSearchActivity.this, ElecOpenBookActivity.class);
                            // Rebuilds a BookDetailInfo from the tapped item's fields and passes
                            // it to ElecOpenBookActivity as the "bookdetail" extra.
                            BookDetailInfo book = new BookDetailInfo();
                            book.setBook_id(searchItems.get(position).getBook_id());
                            book.setBookSeries(searchItems.get(position).getBookSeries());
                            book.setCover_thumbnail1(searchItems.get(position).getCover_thumbnail1());
                            book.setCover_thumbnail2(searchItems.get(position).getCover_thumbnail2());
                            book.setBook_age_level(searchItems.get(position).getBook_age_level());
                            book.setBook_summary_text(searchItems.get(position).getBook_summary_text());
                            book.setVipType(searchItems.get(position).getVipType());
                            book.setBook_name(searchItems.get(position).getBook_name());
                            intent.putExtra("bookdetail", book);
                            startActivity(intent);
                        }
                    });
                    replaceFragment(R.id.frame_container, fragment);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Overwrites both cover fields of each record in place with the URL that OssUtil.getOssUrl
     * returns.
     */
    private void signatureUrl(List<BookBriefInfo> bookBriefInfoList) {
        if (null == bookBriefInfoList) {
            return;
        }

        for (int i = 0; i < bookBriefInfoList.size(); i++) {
            bookBriefInfoList.get(i).setCover_thumbnail1(OssUtil.getOssUrl(bookBriefInfoList.get(i).getCover_thumbnail1(), mApp));
            bookBriefInfoList.get(i).setCover_thumbnail2(OssUtil.getOssUrl(bookBriefInfoList.get(i).getCover_thumbnail2(), mApp));
        }
    }

    /**
     * Scans every series entry and keeps the last match, so a duplicated id resolves to its later
     * entry. Returns "" when the categories are not loaded or no id matches.
     */
    private String getSeriesName(int series) {
        BookCategary b = mApp.getBookCategory();
        if (b == null) {
            return "";
        }
        List<SerialClass> serialClasses = b.getListSeriesClass();
        if (serialClasses == null) {
            return "";
        }
        String SerialName = "";
        for (int i = 0; i < serialClasses.size(); i++) {
            if (series == serialClasses.get(i).getSeriesId()) {
                SerialName = serialClasses.get(i).getSeriesName();
            }
        }
        return SerialName;
    }

    /**
     * Resolves an age id in the same way: a linear scan where the last match wins, with "" when
     * the categories are missing or no id matches.
     */
    private String getAgeName(int age) {
        BookCategary b = mApp.getBookCategory();
        if (b == null) {
            return "";
        }
        List<AgeLevel> ageLevel = b.getListAgeLevel();
        if (ageLevel == null) {
            return "";
        }
        String name = "";
        for (int i = 0; i < ageLevel.size(); i++) {
            if (age == ageLevel.get(i).getAgeId()) {
                name = ageLevel.get(i).getAgeName();
            }
        }
        return name;
    }
}
