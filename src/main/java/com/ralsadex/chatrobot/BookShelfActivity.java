/*
 * Shows a bookshelf screen. On start it fetches age levels and series, then recommended books,
 * then the user's shelf books, and keeps the categories and shelf list on the MainApp instance.
 * Every request posts its result as a message to one Handler, ElecSurfaceHandler. That handler
 * chains the next request and retries failures that carry no error code up to three times through
 * a shared counter. It then builds the grid: a flat list grouped by series, with a recommendation
 * group first and padding items that keep each group even, filtered by the saved age choice. Two
 * drop-downs, for age and for series, send their picks to the same handler to refilter or scroll,
 * and a connectivity receiver restarts loading when the network returns.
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
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.chatrobot.Book.BookShelfItem;
import com.ralsadex.chatrobot.Book.BookSubClass;
import com.ralsadex.chatrobot.CommUtil.HttpPostTask2;
import com.ralsadex.chatrobot.CommUtil.LocalResSoundPlayer;
import com.ralsadex.chatrobot.CommUtil.OKHttp.OkHttpUtil;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.EV_Book.AgeLevel;
import com.ralsadex.chatrobot.EV_Book.BookBriefInfo;
import com.ralsadex.chatrobot.EV_Book.BookCategary;
import com.ralsadex.chatrobot.EV_Book.BookDetailInfo;
import com.ralsadex.chatrobot.EV_Book.EV_BookTools;
import com.ralsadex.chatrobot.EV_Book.SerialClass;
import com.ralsadex.chatrobot.View.AdapterItemBookShelf;
import com.ralsadex.chatrobot.View.FragmentBookShelfList;
import com.ralsadex.chatrobot.View.XCDropDownListView;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the click listener for the back and search views. Screen state is changed
 * from ElecSurfaceHandler, which is created in onCreate and so runs on the main thread.
 */
public class BookShelfActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "BookShelfActivity";
	/**
	 * The saved age choice is stored twice. The age id goes under this key and is used to filter
	 * books; the drop-down position goes under the next key and is used to restore the title. Both
	 * are taken as unset when read back as -1, and then fall back to 0.
	 */
	private static final String USER_AGE_SELECT_LOCAL_ID = "user_age_select_id";
	private static final String USER_AGE_SELECT_LOCAL_INDEX = "user_age_select_index";

	/**
	 * Star-count result codes. Like the other message codes, they must differ from every other
	 * what value, because all replies share one handler.
	 */
	private static final int GET_USER_TOTAL_STAR_SUCCESS = 116;
	private static final int GET_USER_TOTAL_STAR_FAILED = 117;

	/**
	 * Age levels and series as returned by the server, also stored on MainApp.
	 */
	private BookCategary mBookCategory = null;// return by server, save to app instance
	/**
	 * Rebuilt in setBookClass with the server's age levels, then given in initDropSelect only the
	 * series that hold at least one book.
	 */
	private BookCategary mRealBookCategory = null;
	private List<BookBriefInfo> mBookShelfList = null;
	private List<BookBriefInfo> mBookRecommendList = null;
	
	/**
	 * mListAge has a leading all-ages entry at index 0, followed by the server's age names.
	 * mListSeries holds, in grid order, the names of series that have books passing the current
	 * age filter; its indexes are what "class_item" stores.
	 */
	private ArrayList<String> mListAge;
	private ArrayList<String> mListSeries;

	private ImageView mBtnBack;
	private ImageView IVBookType;
	private TextView mUserScore;
	private EditText mSearch;
	private TextView tvStatusTip;

	private XCDropDownListView mDropSelectAge;
	private XCDropDownListView mDropSelectClass;
	private String mSelectSeriesName = "";

	/**
	 * Request and UI message codes for ElecSurfaceHandler. Each failure code also serves as the
	 * retry trigger for its request.
	 */
	private final int ELEC_BOOKSHELF_MSG_GET_BOOKCATEGORY_SUCCESS = 100;
	private final int ELEC_BOOKSHELF_MSG_GET_BOOKCATEGORY_FAILED = 101;
	private final int ELEC_BOOKSHELF_MSG_GET_BOOKLIST_SUCCESS = 110;
	private final int ELEC_BOOKSHELF_MSG_GET_BOOKLIST_FAILED = 111;
	private final int ELSC_BOOKSHELF_GET_RECOMMOND_LIST_SUCCESS = 112;
	private final int ELSC_BOOKSHELF_GET_RECOMMOND_LIST_FAIL = 113;
	private final int USER_SELECT_CLASS = 114;
	private final int USER_SELECT_AGE = 115;
	private final int BOOK_SHELF_MSG_SHOW_BOOK_LIST = 30;

	/**
	 * Groups built by shelfBookListRefined: index 0 is the recommendation group, followed by one
	 * group per server series.
	 */
	private List<BookSubClass> mShelfBookListRefined;

	private ElecSurfaceHandler elecSurfaceHandler;
	/**
	 * Set only while a category request started by loadData is pending, so NetDetectReceiver does
	 * not start a second one.
	 */
	private boolean mIsLoadData = false;
	/**
	 * One retry counter shared by all four request kinds. Retries of different requests draw from
	 * the same count of three until some success resets it to 0.
	 */
	private int mRequsetCount = 0;
	/**
	 * Flat list given to the grid fragment. It holds each series' books in order, with the first
	 * two flagged as class start, plus one padding item when the count is odd. Positions here are
	 * the adapter positions used by clicks and scrolling.
	 */
	public List<BookShelfItem> mBookShelfDatas;

	private Context mCtx;
	private Activity mActivity;
	private LocalResSoundPlayer tipSoundPlayer;

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private NetDetectReceiver mNetDetectReceiver = new NetDetectReceiver();
	private MainApp mApp;

	/**
	 * Log-writing process started in onCreate and destroyed in onDestroy.
	 */
	private Process mProcess;

	/**
	 * commitAllowingStateLoss lets this run from a handler message that may arrive after the state
	 * has been saved, where a plain commit would throw. The replace is applied asynchronously, not
	 * before this returns.
	 */
	public void replaceFragment(int view, Fragment fragment) {
		FragmentTransaction ftrac = getSupportFragmentManager().beginTransaction();
		ftrac.replace(view, fragment);
		ftrac.commitAllowingStateLoss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullScreen();
		setContentView(R.layout.bookshelf_activity);
		// Starts writing the log to a file in external storage; uploadLog sends that same file
		// when the activity is destroyed.
		mProcess = Util.startWriteLog(Environment.getExternalStorageDirectory()+"/logcat.txt");
		mApp = (MainApp) getApplication();
		mCtx = this;
		mActivity = this;
		IVBookType = (ImageView)findViewById(R.id.book_type);
		mUserScore = (TextView) findViewById(R.id.tv_user_score);
		tipSoundPlayer = new LocalResSoundPlayer(this);
		tvStatusTip = (TextView) findViewById(R.id.tv_status_tip);

		mSearch = findViewById(R.id.btn_search);
		mSearch.setOnClickListener(this);

		// Must exist before the drop-downs get their setHandler calls and before loadData, since
		// every reply and selection is posted to it.
		elecSurfaceHandler = new ElecSurfaceHandler();

		mDropSelectAge = (XCDropDownListView) findViewById(R.id.select_age_level);
		mDropSelectAge.setPopupWindowWidth(getResources().getDimensionPixelSize(R.dimen.dp_110));
		mDropSelectAge.setPopupWindowHeight(0);
		mDropSelectAge.setResourceTitleBGID(R.drawable.bookshelf_btn_age_bg_selector);
		mDropSelectAge.setListBGDrawable(getResources().getDrawable(R.drawable.bookshelf_age_list_bg));
		mDropSelectAge.setItemBGID(R.drawable.bookshelf_age_item_selector_bg);
		// Age picks arrive as USER_SELECT_AGE messages with the chosen position in mListAge as
		// arg1.
		mDropSelectAge.setHandler(elecSurfaceHandler, USER_SELECT_AGE);
		mDropSelectAge.setTitle("年龄段");
		
		mDropSelectClass = (XCDropDownListView) findViewById(R.id.select_class);
		mDropSelectClass.setPopupWindowWidth(getResources().getDimensionPixelSize(R.dimen.dp_110));
		mDropSelectClass.setPopupWindowHeight(0);
		mDropSelectClass.setResourceTitleBGID(R.drawable.bookshelf_btn_class_bg_selector);
		mDropSelectClass.setListBGDrawable(getResources().getDrawable(R.drawable.bookshelf_class_list_bg));
		mDropSelectClass.setItemBGID(R.drawable.bookshelf_class_item_selector_bg);
		// Series picks arrive as USER_SELECT_CLASS messages with the chosen position in
		// mListSeries as arg1.
		mDropSelectClass.setHandler(elecSurfaceHandler, USER_SELECT_CLASS);
		mDropSelectClass.setTitle("绘本分类");

		mBtnBack = (ImageView) findViewById(R.id.btn_back_mybook);
		mBtnBack.setClickable(true);
		mBtnBack.setOnClickListener(this);

		tvStatusTip.setText(null);
		tvStatusTip.setVisibility(View.INVISIBLE);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// onReceive runs on the main thread after onCreate returns, so loadData below runs first.
		// When loadData starts a category request it sets mIsLoadData, which makes the receiver
		// skip a duplicate load.
		registerReceiver(mNetDetectReceiver, intentFilter);
		loadData();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The star count is refreshed each time the window regains focus, such as on return from a
		// book or the search screen, not only at start.
		if(!hasFocus) return;
		getUserTotalStar(elecSurfaceHandler,GET_USER_TOTAL_STAR_SUCCESS,GET_USER_TOTAL_STAR_FAILED);//询问server获取星球数量
	}


	/**
	 * Uses the data cached on MainApp only when both the categories and the recommendation list
	 * are there. Otherwise it starts the request chain with the category request and shows a
	 * status tip until the list is ready.
	 */
	private void loadData() {
		if (mApp.getBookCategory() == null || mApp.getmBookRecommendList() == null) {
			mIsLoadData = true;
			getBookCategory(elecSurfaceHandler, ELEC_BOOKSHELF_MSG_GET_BOOKCATEGORY_SUCCESS, ELEC_BOOKSHELF_MSG_GET_BOOKCATEGORY_FAILED);
			tvStatusTip.setVisibility(View.VISIBLE);
			tvStatusTip.setText(R.string.elec_inner_download_resource);
		} else {
			mBookCategory = mApp.getBookCategory();
			mBookRecommendList = mApp.getmBookRecommendList();
			mBookShelfList = mApp.getmBookShelfList();
			elecSurfaceHandler.sendEmptyMessage(BOOK_SHELF_MSG_SHOW_BOOK_LIST);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back_mybook:
				// Disabled so further taps do nothing while the activity finishes.
				mBtnBack.setEnabled(false);
				finish();
				break;

			case R.id.btn_search:
				Intent i = new Intent(BookShelfActivity.this, BookSearchActivity.class);
				startActivity(i);
				break;

			default:
				break;
		}
	}
	


	/**
	 * Sends user id, token and device id to the age and series endpoint. ElecSurfaceHandler reads
	 * the reply body from the "HttpResponse" bundle entry of msgSuccess. It treats a msgFail whose
	 * arg1 is non-zero as a network error shown to the user, and an arg1 of 0 as grounds for a
	 * retry.
	 */
	private void getBookCategory(Handler handler, int msgSuccess, int msgFail) {
		JSONObject json = new JSONObject();
		try {
			json.put("user_id", mApp.getCurUserId());
			json.put("token", mApp.getCurUserToken());
			json.put("deviceIdentify", mApp.getUserUUID());
			Log.d(TAG, "getBookCategory user_id = " + mApp.getCurUserId());
			HttpPostTask2 task = new HttpPostTask2(handler, msgSuccess, msgFail, mCtx);
			task.execute(new String[] {
					"http://ebook1.library.example:5000/api/ebook/getageseries",// post url
					 json.toString() });

		}
		catch( JSONException e ){
			e.printStackTrace();
		}
	}


	/**
	 * Star-count request. Its reply is read through "returnCode" and "numbers" rather than the
	 * "error_code" field the other replies use.
	 */
	private void getUserTotalStar(Handler handler, int msgSuccess, int msgFail) {
		JSONObject json = new JSONObject();
		try {
			Log.e(TAG, "----------->>..getUserTotalStar:user:"+mApp.getCurUserId());
			json.put("user_id", mApp.getCurUserId());
			json.put("deviceIdentify", mApp.getUserUUID());
			json.put("app_ver",Util.getLocalVersion(mCtx));
			json.put("token",mApp.getCurUserToken());
			HttpPostTask2 task = new HttpPostTask2(handler, msgSuccess, msgFail, mCtx);
			task.execute(new String[] {
					"http://ebook2.library.example:5001/ebook-api/user/getUserStarTotal",// post url
					json.toString() });

		}
		catch( JSONException e ){
			e.printStackTrace();
		}
	}

	/**
	 * Remembers which series is at the top of the grid by storing the position of s in mListSeries
	 * under "class_item". An empty name, a null list or a name not in the list saves nothing.
	 * Example: with list [A, B, C] and s = "B", 1 is saved.
	 */
	private void saveClassItem(String s){
		int index = 0;
		if("".equals(s) || mListSeries == null) {
			return ;
		}
		for(int i = 0;i < mListSeries.size();i ++) {
			if(s.equals(mListSeries.get(i))) {
				index = i;
				Util.saveValueToLocal(mCtx,"class_item",index);
			}
		}

	}

	/**
	 * Tells whether the series last picked in the series drop-down is still among those shown
	 * after refiltering. As a side effect it saves that series' new position. Example: "C" was
	 * picked from [A, B, C]; after an age change the list is [A, C], so 1 is saved and true
	 * returned.
	 */
	private boolean isContainsSeries() {
		boolean ret = false;
		int seriesIndex = 0;

		if("".equals(mSelectSeriesName) || mListSeries == null) {
			return false;
		}

		for(int i = 0;i < mListSeries.size();i ++) {
			if(mSelectSeriesName.equals(mListSeries.get(i))) {
				ret = true;
				seriesIndex = i;
				Util.saveValueToLocal(mCtx,"class_item",seriesIndex);
			}
		}

		return ret;
	}

	/**
	 * Needs setBookClass to have run first, because it writes into the mRealBookCategory that
	 * setBookClass creates.
	 */
	private void initDropSelect() {
		// init drop select defaut data from server
		mListAge = new ArrayList<String>();
		mListAge.add("全年龄段");
		for (int i = 0; i < mApp.getBookCategory().getListAgeLevel().size(); i++) {
			mListAge.add(mApp.getBookCategory().getListAgeLevel().get(i).getAgeName());
		}

		mDropSelectAge.setItemsData(mListAge);
		int selectAgeId = Util.getIntValueFromLocal(mCtx, USER_AGE_SELECT_LOCAL_INDEX);
		// A stored index of -1 is taken as no age ever picked, so the first entry is shown.
		selectAgeId = selectAgeId == -1 ? 0 : selectAgeId;
		mDropSelectAge.setTitle(mListAge.get(selectAgeId));
		
		List<SerialClass> mListSeriesClass = new ArrayList<>();
		// Unlike mListSeries, this keeps every group with at least one book regardless of the age
		// filter, including the recommendation group with id 0.
		for (int i = 0; i < mShelfBookListRefined.size(); i++) {
			if(mShelfBookListRefined.get(i).subClass.size() < 1) {
				continue;
			}
			SerialClass serialClass = new SerialClass();
			serialClass.setSeriesId(mShelfBookListRefined.get(i).seriesId);
			serialClass.setSeriesName(mShelfBookListRefined.get(i).seriesName);
			mListSeriesClass.add(serialClass);
		}

		mRealBookCategory.setListSeriesClass(mListSeriesClass);
	}

	/**
	 * Flattens mShelfBookListRefined into mBookShelfDatas for the grid. It keeps only books whose
	 * age level equals ageLevel, or all books when ageLevel is 0, and rebuilds mListSeries and the
	 * series drop-down to match.
	 */
	private void setBookClass(int ageLevel) {

		mBookShelfDatas = new ArrayList<BookShelfItem>();
		mRealBookCategory = new BookCategary();
		mRealBookCategory.setListAgeLevel(mBookCategory.getListAgeLevel());
		mListSeries = new ArrayList<>();

		for (int i = 0; i < mShelfBookListRefined.size(); i++) {
			List<BookShelfItem> subData = new ArrayList<>();
			List<BookBriefInfo> subClass = mShelfBookListRefined.get(i).subClass;

			if(subClass.size() < 1) {
				continue;
			}

			// Padding item for this group, added only if the group's count turns out odd.
			BookShelfItem data = new BookShelfItem();
			for (int j = 0; j < subClass.size(); j++) {
				BookShelfItem item = new BookShelfItem();
				item.setBook_id(subClass.get(j).getBook_id());
				item.setBookPadding(false);
				item.setCover_thumbnail1(subClass.get(j).getCover_thumbnail1());
				item.setBookSeries(subClass.get(j).getBookSeries());
				item.setSeriesName(mShelfBookListRefined.get(i).seriesName);
				item.setBook_age_level(subClass.get(j).getBook_age_level());
				item.setBook_summary_text(subClass.get(j).getBook_summary_text());
				item.setCover_thumbnail2(subClass.get(j).getCover_thumbnail2());
				item.setBook_name(subClass.get(j).getBook_name());
				item.setVipType(subClass.get(j).getVipType());
				// ageLevel here is an age id, not a drop-down position.
				if ((ageLevel == subClass.get(j).getBook_age_level()) || (ageLevel == 0)) {
					subData.add(item);
				}
			}
			if (subData.size() != 0) {
				mListSeries.add(subData.get(0).getSeriesName());
				for (int j = 0; j < subData.size(); j++) {
					// The first two items of each group are marked as its start. The scroll and
					// drop-down code look for this flag to find where a group begins.
					if(j == 0 || j == 1) {
						subData.get(j).setClassStart(true);
					}
					mBookShelfDatas.add(subData.get(j));
				}

				// Example: a group with 3 matching books adds those 3 entries, the first two
				// flagged, then the padding item, for 4 entries. A group with 2 books adds no
				// padding.
				if(subData.size() % 2 != 0) {
					data.setBookPadding(true);//添加一个数据用来判断是否偶数
					mBookShelfDatas.add(data);
				}
			}

		}
		// Position i in the series drop-down is mListSeries.get(i), which USER_SELECT_CLASS relies
		// on.
		mDropSelectClass.setItemsData(mListSeries);
		
		if (mListSeries.size() != 0) {
			mDropSelectClass.setTitle(mListSeries.get(0));
		}
		else {
			mDropSelectClass.setTitle("");
		}
	}

	/**
	 * post async task to get book show list. this method will create a new request .
	 * 
	 * @param {int} seriesId: the series filter sent to the server
	 * @param {int} ageLevel: the age level filter sent to the server
	 * @param {int} pageNo: the page number sent to the server
	 * @param {String} userId :app instance has that.
	 * @param {String} token :app instance has that.
	 * @param {int} msgSuccess :message to notify to post success
	 * @param {int} msgFail :message to notify to post failure
	 */
	private void getBookShelfList(Handler handler, int seriesId, int ageLevel, int pageNo, 
			String userId,String token,int msgSuccess, int msgFail ) {

		// Every call in this class passes series 0, age 0 and page 1.
		JSONObject json = new JSONObject();
		try {
			json.put("user_id", "" + userId);
			json.put("token", "" + token );
			json.put("app_ver",Util.getLocalVersion(mCtx));
			json.put("deviceIdentify",mApp.getUserUUID());
			json.put("age_level", ageLevel);// maybe 0
			json.put( "series", seriesId );// maybe 0
			json.put("page_no", pageNo);

			HttpPostTask2 task = new HttpPostTask2(handler, msgSuccess,msgFail, mCtx);
			task.execute(new String[] {
					"http://ebook1.library.example:5000/api/ebook/getebookcase",// post url
					 json.toString() });

		} catch ( JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recommendation request; shelfBookListRefined keeps only the first six returned books.
	 */
	private void getBookRecommendList(Handler handler, String user_id, String token,
			int msgSuccess, int msgFail ) {
		JSONObject json = null;

		json = new JSONObject();
		try {
			json.put( "user_id", user_id );
			json.put("token", token );
			json.put("app_ver",Util.getLocalVersion(mCtx));
			json.put("deviceIdentify",mApp.getUserUUID());
			HttpPostTask2 task = new HttpPostTask2(handler, msgSuccess,msgFail, mCtx);
			task.execute(new String[] {
					"http://ebook1.library.example:5000/api/ebook/getrecommendbooks",// post url
					json.toString() });
		} catch ( JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Message Handler to process Message get from other world. That make it changeable in Ui world.
	 */
	public final class ElecSurfaceHandler extends Handler {
		/**
		 * Grid fragment created in BOOK_SHELF_MSG_SHOW_BOOK_LIST. The age and series cases call
		 * it, so they expect that message to have been handled first.
		 */
		FragmentBookShelfList fbl;

		@Override
		public void handleMessage(Message msg) {
			String strResponse;
			super.handleMessage(msg);
			int selectClassIndex;
			List<BookBriefInfo> bookList;
			// Replies can arrive after the activity is gone; they are dropped so no view or
			// fragment is touched then.
			if (isDestroyed()) {
				return;
			}

			switch (msg.what) {

				// First step of the chain. A category parsed with error_code 0 is stored on
				// MainApp and leads to the recommendation request. A null parse is sent to the
				// failure case as a retry, and a non-zero code is only shown in the status tip.
				case ELEC_BOOKSHELF_MSG_GET_BOOKCATEGORY_SUCCESS:
					mIsLoadData = false;
					strResponse = msg.getData().getString( "HttpResponse" );
					Log.d(TAG,"response = " + strResponse);
					try {
						JSONObject jsonResult = new JSONObject( strResponse );
						int retCode = jsonResult.getInt("error_code");
						if( 0 == retCode ) {// 请求成功并得到正确的返回码
							mBookCategory = EV_BookTools.extractBookCategary( strResponse );
							if( mBookCategory != null ) {// 成功得到服务器配置数据
								mRequsetCount = 0;
								mApp.setBookCategory(mBookCategory);
								getBookRecommendList(elecSurfaceHandler, mApp.getCurUserId(),mApp.getCurUserToken(),
										ELSC_BOOKSHELF_GET_RECOMMOND_LIST_SUCCESS,
										ELSC_BOOKSHELF_GET_RECOMMOND_LIST_FAIL);
								break;
							}
							sendEmptyMessage( ELEC_BOOKSHELF_MSG_GET_BOOKCATEGORY_FAILED );
						} else {
							tvStatusTip.setText("请求年龄级别与绘本类别"+getResources().getString(R.string.elec_inner_server_error)+retCode);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A message from sendEmptyMessage has arg1 0, so parse errors count as
						// retryable failures, not network errors.
						sendEmptyMessage( ELEC_BOOKSHELF_MSG_GET_BOOKCATEGORY_FAILED );
					}
					break;

				// Network errors (non-zero arg1) are shown with their code and not retried;
				// otherwise up to three new requests are made before giving up. Clearing
				// mIsLoadData lets the connectivity receiver try again later.
				case ELEC_BOOKSHELF_MSG_GET_BOOKCATEGORY_FAILED:
					mIsLoadData = false;
					Log.d(TAG, " msg.arg1 = " + msg.arg1);
					if( msg.arg1 != 0 ) {// 网络请求失败
						tvStatusTip.setText("请求年龄级别与绘本类别"+getResources().getString(R.string.elec_inner_network_error)+msg.arg1);
					} else {
						if( mRequsetCount < 3 ) {
							++mRequsetCount;
							getBookCategory( elecSurfaceHandler,
									ELEC_BOOKSHELF_MSG_GET_BOOKCATEGORY_SUCCESS,
									ELEC_BOOKSHELF_MSG_GET_BOOKCATEGORY_FAILED );
							break;
						}
						tvStatusTip.setText(R.string.elec_inner_getageseries_failed);
					}
					break;

				// On error_code 0 the status tip is hidden, and the parsed list is stored on
				// MainApp and shown through BOOK_SHELF_MSG_SHOW_BOOK_LIST.
				case ELEC_BOOKSHELF_MSG_GET_BOOKLIST_SUCCESS:
					strResponse = msg.getData().getString( "HttpResponse" );
					Log.d(TAG, "response = " + strResponse);
					try {
						JSONObject jsonResult = new JSONObject( strResponse );
						int retCode = jsonResult.getInt("error_code");
						if( 0 == retCode ) {// 请求成功并得到正确的返回码
							tvStatusTip.setText(null);
							tvStatusTip.setVisibility( View.INVISIBLE );
							bookList = EV_BookTools.extractBookBriefList(strResponse);
							if( bookList != null ) {
								mRequsetCount = 0;
								mApp.setmBookShelfList(bookList);
								sendEmptyMessage(BOOK_SHELF_MSG_SHOW_BOOK_LIST);
								break;
							}
							sendEmptyMessage(ELEC_BOOKSHELF_MSG_GET_BOOKLIST_FAILED);
						} else {
							tvStatusTip.setText("请求绘本列表"+getResources().getString(R.string.elec_inner_server_error)+retCode);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						sendEmptyMessage( ELEC_BOOKSHELF_MSG_GET_BOOKLIST_FAILED );
					}
					break;

				// Same rule as the category failure case, re-requesting page 1 with no series or
				// age filter.
				case ELEC_BOOKSHELF_MSG_GET_BOOKLIST_FAILED:
					Log.d(TAG, " msg.arg1 = " + msg.arg1 );
					if( msg.arg1 != 0 ) {// 网络请求失败
						tvStatusTip.setText("请求绘本列表"+getResources().getString(R.string.elec_inner_network_error)+msg.arg1);
					} else {
						if( mRequsetCount < 3 ) {
							++mRequsetCount;
							getBookShelfList(elecSurfaceHandler,
									0, 0, 1,
									mApp.getCurUserId(),mApp.getCurUserToken(),
									ELEC_BOOKSHELF_MSG_GET_BOOKLIST_SUCCESS,ELEC_BOOKSHELF_MSG_GET_BOOKLIST_FAILED );
							break;
						}
						tvStatusTip.setText(R.string.elec_inner_download_failed);
					}
					break;

				// Builds the grid. It groups the shelf list under the categories, filters by the
				// stored age id, fills both drop-downs and attaches a new fragment. setBookClass
				// must run before initDropSelect.
				case BOOK_SHELF_MSG_SHOW_BOOK_LIST:
					bookList = mApp.getmBookShelfList();

					mShelfBookListRefined = shelfBookListRefined(mApp.getBookCategory(),mBookRecommendList, bookList);
					// This key holds the age id rather than a drop-down index, which is what
					// setBookClass expects; -1 becomes 0, meaning all ages.
					selectClassIndex = Util.getIntValueFromLocal(mCtx, USER_AGE_SELECT_LOCAL_ID);
					selectClassIndex = selectClassIndex == -1 ? 0 : selectClassIndex;
					setBookClass(selectClassIndex);
					initDropSelect();
					fbl = new FragmentBookShelfList();
					fbl.setBookShellData(mBookShelfDatas,mApp);
					fbl.setOnScrollListener(new RecyclerView.OnScrollListener() {
						@Override
						public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
							super.onScrollStateChanged(recyclerView, newState);
							// When scrolling changes state, the series of the first fully visible
							// item becomes the drop-down title and is saved, so the screen can
							// return to it later.
							int firstVisibleItem = ((GridLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
							if(mBookShelfDatas != null && mBookShelfDatas.size() > 0 && firstVisibleItem >= 0 && firstVisibleItem < mBookShelfDatas.size()-1) {
								mDropSelectClass.setTitle(mBookShelfDatas.get(firstVisibleItem).getSeriesName());
								saveClassItem(mBookShelfDatas.get(firstVisibleItem).getSeriesName());
							}
						}
					});

					fbl.setmOnItemClickListener(new AdapterItemBookShelf.OnItemClickListener() {
						@Override
						public void onClick(int pos) {
							Intent i = new Intent();
							i.setClass(BookShelfActivity.this, ElecOpenBookActivity.class);

							BookDetailInfo info = new BookDetailInfo();

							info.setBook_id(mBookShelfDatas.get(pos).getBook_id());
							info.setBookSeries(mBookShelfDatas.get(pos).getBookSeries());
							info.setCover_thumbnail1(mBookShelfDatas.get(pos).getCover_thumbnail1());
							info.setCover_thumbnail2(mBookShelfDatas.get(pos).getCover_thumbnail2());
							info.setBook_age_level(mBookShelfDatas.get(pos).getBook_age_level());
							info.setBook_summary_text(mBookShelfDatas.get(pos).getBook_summary_text());
							info.setVipType(mBookShelfDatas.get(pos).getVipType());
							info.setBook_name(mBookShelfDatas.get(pos).getBook_name());

							i.putExtra("bookdetail",info);
							startActivity(i);
						}

						@Override
						public void onLongClick(int pos) {
						}
					});

					replaceFragment(R.id.frame_container,fbl);
					// Restores the saved series position. It is posted with a delay rather than
					// handled at once, because the fragment replace above is committed
					// asynchronously and the fragment must be in place before it can scroll.
					if(Util.getIntValueFromLocal(mCtx,"class_item") != -1){
						Message message = new Message();
						message.what = USER_SELECT_CLASS;
						message.arg1 = Util.getIntValueFromLocal(mCtx,"class_item");
						sendMessageDelayed(message,500);
					}
					break;
					
				// update_time is read before the code is checked, so a reply without it goes to
				// the retry path. The shelf list is fetched again only when update_time is empty,
				// differs from the stored value, or no list is cached on MainApp. Otherwise the
				// cached list is shown straight away.
				case ELSC_BOOKSHELF_GET_RECOMMOND_LIST_SUCCESS:
					strResponse = msg.getData().getString( "HttpResponse" );
					Log.d(TAG, "response = " + strResponse);
					try {
						JSONObject jsonResult = new JSONObject( strResponse );
						int retCode = jsonResult.getInt("error_code");
						String update_time = jsonResult.getString("update_time");
						if( 0 == retCode ) {// 请求成功并得到正确的返回码
							mBookRecommendList = EV_BookTools.extractBookBriefList(strResponse);
							if( mBookRecommendList != null ) {// 成功得到服务器配置数据
								mRequsetCount = 0;

								if ("".equals(update_time) || (!update_time.equals(Util.getStringValueFromLocal(mCtx, "book_shelf_update_time")))
										|| (mApp.getmBookShelfList() == null)) {
									Util.saveValueToLocal(mCtx, "book_shelf_update_time", update_time);
									getBookShelfList(elecSurfaceHandler, 0, 0, 1,
											mApp.getCurUserId(), mApp.getCurUserToken(),
											ELEC_BOOKSHELF_MSG_GET_BOOKLIST_SUCCESS, ELEC_BOOKSHELF_MSG_GET_BOOKLIST_FAILED);
									break;
								}

								tvStatusTip.setText(null);
								tvStatusTip.setVisibility( View.INVISIBLE );
								sendEmptyMessage( BOOK_SHELF_MSG_SHOW_BOOK_LIST );// 展示绘本列表
								break;
							} else {
								sendEmptyMessage(ELSC_BOOKSHELF_GET_RECOMMOND_LIST_FAIL);
							}
						} else {
							tvStatusTip.setText("请求推荐书列表"+getResources().getString(R.string.elec_inner_server_error)+retCode);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						sendEmptyMessage( ELSC_BOOKSHELF_GET_RECOMMOND_LIST_FAIL );
					}
					break;

				// Non-zero arg1 is reported; 0 retries while the shared count is under 3.
				case ELSC_BOOKSHELF_GET_RECOMMOND_LIST_FAIL:
					Log.d(TAG, " msg.arg1 = " + msg.arg1);
					if( msg.arg1 != 0 ) {// 网络请求失败
						tvStatusTip.setText("请求推荐书列表"+getResources().getString(R.string.elec_inner_network_error)+msg.arg1);
					} else {
						if( mRequsetCount < 3 ) {
							++mRequsetCount;
							getBookRecommendList(elecSurfaceHandler,
									mApp.getCurUserId(), mApp.getCurUserToken(),
									ELSC_BOOKSHELF_GET_RECOMMOND_LIST_SUCCESS,ELSC_BOOKSHELF_GET_RECOMMOND_LIST_FAIL );
							break;
						}
						tvStatusTip.setText(R.string.elec_inner_getrecommendlist_failed);
					}
					break;
					
				// arg1 is a position in mListSeries. The loop finds the grid position of a
				// class-start item of that series, records its name as the current pick, saves the
				// position and scrolls there. If nothing matches, index stays 0 and the grid goes
				// to the top.
				case USER_SELECT_CLASS:
					selectClassIndex = msg.arg1;
					int index = 0;
					for(int i = 0;i < mBookShelfDatas.size();i ++) {
						if(mBookShelfDatas.get(i).getClassStart()) {
							if(mBookShelfDatas.get(i).getSeriesName().equals(mListSeries.get(selectClassIndex))) {
								mSelectSeriesName = mListSeries.get(selectClassIndex);
								index = i;
								continue;
							}
						}
					}
					mDropSelectClass.setTitle(mSelectSeriesName);
					Util.saveValueToLocal(mCtx, "class_item", selectClassIndex);

					fbl.scrollToPositionWithOffset(index);
					break;

				// arg1 is a position in mListAge, matched by name against the server's age levels
				// to get an id. Position 0, the all-ages entry, normally matches no server name,
				// so ageid stays 0 and setBookClass keeps every book.
				case USER_SELECT_AGE:
					selectClassIndex = msg.arg1;
					int ageid = 0;
					if(mApp.getBookCategory().getListAgeLevel() != null && mListAge != null) {
						List<AgeLevel> ageLevels = mApp.getBookCategory().getListAgeLevel();
						for (int i = 0; i < ageLevels.size(); i++) {
							if(mListAge.get(selectClassIndex).equals(ageLevels.get(i).getAgeName())) {
								ageid =  ageLevels.get(i).getAgeId();
							}
						}
					}
					
					// The id drives filtering on the next show, and the position restores the
					// drop-down title.
					Util.saveValueToLocal(mCtx, USER_AGE_SELECT_LOCAL_ID, ageid);
					Util.saveValueToLocal(mCtx, USER_AGE_SELECT_LOCAL_INDEX, selectClassIndex);
					setBookClass(ageid);
					fbl.setBookShellData(mBookShelfDatas,mApp);
					if(mBookShelfDatas.size() ==0){
						fbl.setNoDataTextVisible(View.VISIBLE);
					}else{
						fbl.setNoDataTextVisible(View.GONE);
					}

					// After refiltering, the grid returns to the previously picked series if it is
					// still present. Otherwise it goes to the top and the saved series is reset to
					// 0.
					if(isContainsSeries()) {
						int position = 0;
						for(int i = 0;i < mBookShelfDatas.size();i ++) {
							if(mSelectSeriesName.equals(mBookShelfDatas.get(i).getSeriesName())) {
								if(mBookShelfDatas.get(i).getClassStart()) {
									position = i;
								}
							}
						}

						fbl.scrollToPositionWithOffset(position);
						mDropSelectClass.setTitle(mSelectSeriesName);
					} else {
						Util.saveValueToLocal(mCtx, "class_item", 0);
						fbl.scrollToPositionWithOffset(0);
					}
					break;
					
				// A non-zero returnCode or a parse error goes to the failure case with arg1 0,
				// which retries.
				case GET_USER_TOTAL_STAR_SUCCESS:
					strResponse = msg.getData().getString("HttpResponse");
					try {
						JSONObject jsonResult = new JSONObject(strResponse);
						int totalStar  = jsonResult.getInt("numbers");
						int returnCode = jsonResult.getInt("returnCode");
						Log.d(TAG, "returnCode = " + returnCode);
						if (returnCode == 0) {
							mRequsetCount = 0;
							mUserScore.setText(totalStar+"");
						} else {
							Log.d(TAG, "get user total star failed!");
							sendEmptyMessage(GET_USER_TOTAL_STAR_FAILED);
						}							
					}catch (JSONException e) {
						e.printStackTrace();
						sendEmptyMessage(GET_USER_TOTAL_STAR_FAILED);
					}
					break;
					
				// While the status tip is visible, a load message is already on screen, so no
				// toast is added. Network errors toast at once; other failures toast only after
				// the retries are used up.
				case GET_USER_TOTAL_STAR_FAILED:

					if(msg.arg1 != 0){
						if(tvStatusTip.isShown()) {
							break;
						}
						Util.showNoticeToast(mActivity, getResources().getString(R.string.elec_inner_network_error));
						break;
					}else{
						if(mRequsetCount < 3){
							++mRequsetCount;
							getUserTotalStar(elecSurfaceHandler, 
									GET_USER_TOTAL_STAR_SUCCESS,
									GET_USER_TOTAL_STAR_FAILED );
							break;

						}else{
							if(tvStatusTip.isShown()) {
								break;
							}
							Util.showNoticeToast(mActivity, getResources().getString(R.string.get_total_star_failed));
							break;
						}
					}
					
				default:
					break;
			}
		}
	}

	/**
	 * Uploads the log file asynchronously with OkHttpUtil. Both callbacks only log the outcome,
	 * and a missing file is only logged.
	 */
	private void uploadLog(){
		File file = new File(Environment.getExternalStorageDirectory()+"/logcat.txt");
		if(file.exists()) {
			Log.d(TAG, "postUploadBookshelfLog start ...");
			OkHttpUtil.doPostFileAsync("http://203.0.113.10:8099/loggger/create", file, new okhttp3.Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					Log.e(TAG, "postUploadBookshelfLog failed!");
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if (response.code() == 200){
						Log.d(TAG,"postUploadBookshelfLog success!");
					}
				}
			});
		}else{
			Log.e(TAG,"postUploadBookshelfLog: file not exist!");
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver in onCreate; the log upload starts before the
		// log-writing process is destroyed.
		unregisterReceiver(mNetDetectReceiver);
		uploadLog();
		if(mProcess != null) {
			mProcess.destroy();
		}

	}

	/**
	 * beteen shelf book list and recommend,re-collect data into one list
	 * @param bookCategary 绘本类别信息
	 * @param mBookRecommendList 系统推荐绘本信息
	 * @param mBookShelfList  绘本列表信息
	 * @return mBookList
	 */
	private List<BookSubClass> shelfBookListRefined(BookCategary bookCategary,
													List<BookBriefInfo> mBookRecommendList,
													List<BookBriefInfo> mBookShelfList) {
		//book class datas, one class is one item into the list.
		List<BookSubClass> mBookList = new ArrayList<>();
		//book recommend class item
		BookSubClass recommendClass = new BookSubClass();
		// Group 0 is always the recommendation group with series id 0. The shelf loop below starts
		// at 1, so shelf books never land in it.
		recommendClass.seriesName = "人气推荐";
		recommendClass.seriesId = 0;
		recommendClass.subClass = new ArrayList<>();
		mBookList.add(recommendClass);


		// One empty group per server series, in server order.
		for (int i = 0; i < bookCategary.getListSeriesClass().size(); i++) {
			BookSubClass onebook = new BookSubClass();
			onebook.seriesName = bookCategary.getListSeriesClass().get(i).getSeriesName();
			onebook.seriesId = bookCategary.getListSeriesClass().get(i).getSeriesId();
			onebook.subClass = new ArrayList<BookBriefInfo>();
			mBookList.add(onebook);
		}

		//arrange system recommend data into recommend class
		List<BookBriefInfo> sub = new ArrayList<>();
		// At most six recommendations are kept. With an empty recommendation list, group 0 keeps
		// the empty list made above.
		for(int j = 0;j < mBookRecommendList.size() && j < 6;j ++) {
			sub.add(mBookRecommendList.get(j));
			mBookList.get(0).setSubClass(sub);
		}

		//arrange all user have shelf book data into their class
		for (int m = 0; m < mBookShelfList.size(); m++) {
			int seriesID = mBookShelfList.get(m).getBookSeries();
			for (int n = 1; n < mBookList.size(); n++) {
				if (mBookList.get(n).seriesId == seriesID) {
					mBookList.get(n).subClass.add(mBookShelfList.get(m));
				}
			}

		}

		return mBookList;
	}

	/**
	 * Reloads on a connectivity change when a network is available, unless a category request from
	 * loadData is pending. With cached data this re-runs the show step and attaches a fresh
	 * fragment.
	 */
	class NetDetectReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			if ( action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				NetworkInfo info = connMgr.getActiveNetworkInfo();
				if ((info != null) && info.isAvailable()) {
					if(mIsLoadData) {
						return;
					}
					loadData();
				}
			}
		}
		
	}
}
