/*
 * Application subclass that holds the process-wide state shared by every screen: login data, book
 * lists, VIP card values and flags, reached through the static getInstance(). onCreate sets up
 * crash reporting, WeChat registration, the image loaders, cache folders and a daemon Timer that
 * posts MSG_APP_GET_USER_TOKEN to MainAppHandler every six hours. The handler posts a token
 * request through HttpPostTask2; a good reply is saved by GetUserTokenResponse, which then calls
 * InitUserInfo, and that reply is parsed into mCurUserInfo and announced by a local broadcast. The
 * user id, token, UUID, location, phone and password live in the "data_save" SharedPreferences
 * file, and their getters read the file again on each call. An activity start/stop counter starts
 * NetDetectService when the app comes to the foreground and stops it when the last visible
 * activity stops.
 */
package com.ralsadex.chatrobot;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.alibaba.sdk.android.oss.OSS;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.ralsadex.chatrobot.CommUtil.CrashHandler;
import com.ralsadex.chatrobot.CommUtil.HttpPostTask2;
import com.ralsadex.chatrobot.EV_Book.BookBriefInfo;
import com.ralsadex.chatrobot.EV_Book.BookCategary;
import com.ralsadex.chatrobot.EV_Book.EV_Book;
import com.ralsadex.chatrobot.Service.NetDetectService;
import com.ralsadex.chatrobot.User.UserInfo;
import com.ralsadex.chatrobot.User.UserTools;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.shiro.crypto.hash.Md5Hash;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its public fields and the getters and setters below are shared state for all activities, reached
 * through getInstance() rather than passed around.
 */
public class MainApp extends Application {
	public Context mCtx;
	public String userId;
	public String headPic;
	public String nikeNake;
	public String phone;
	public String user_password;
	public int vipDays;
	public double vip_price;
	public int vip_card_id;
	public String orderId;
	private String card_bg_url;
	private OSS mOss;

	private String ossBucketName;

	public String getOssBucketName() {
		return ossBucketName;
	}

	public void setOssBucketName(String ossBucketName) {
		this.ossBucketName = ossBucketName;
	}

	/**
	 * Stays null until onCreate runs, so getInstance() returns null before the application object
	 * is created.
	 */
	private static MainApp singleton = null;

	/**
	 * Created in onCreate on the main thread, so its no-argument Handler binds to the main looper,
	 * and both HTTP replies and timer messages are handled there.
	 */
	MainAppHandler mainAppHandler;
	public final static int MSG_APP_GET_TOKEN 				= 110;
	public final static int MSG_APP_GET_TOKEN_SUCC 			= 111;
	public final static int MSG_APP_GET_TOKEN_FAILED 		= 112;
	/**
	 * These info codes and the private token codes below are passed to HttpPostTask2 as the
	 * success and failure message codes that it sends back to the handler.
	 */
	public final static int MSG_APP_GET_USER_INFO 			= 120;
	public final static int MSG_APP_GET_USER_INFO_SUCC 		= 121;
	public final static int MSG_APP_GET_USER_INFO_FAILED 	= 122;

	private final static int MSG_APP_GET_USER_TOKEN_SUCC 	= 1002;
	private final static int MSG_APP_GET_USER_TOKEN_FAILED 	= 1003;
	public  final static int MSG_APP_GET_USER_TOKEN = 1001;

	private BaseActivity baseActivity;

	private List<BookBriefInfo> mListEBookBrief = null;
	private BookCategary mBookCategory = null;

	private List<BookBriefInfo> mListHistoryBooks = null;
	private List<BookBriefInfo> mListFavoriteBooks = null;
	private List<BookBriefInfo> mListNextBooks=null;

	private List<BookBriefInfo> mBookShelfList = null;
	private List<BookBriefInfo> mBookRecommendList =null;

	/**
	 * Stored by setDuration and read back unchanged by getOssDuration; nothing in this class
	 * interprets it.
	 */
	private long mDuration;

	/**
	 * Static and null until initImageLoader runs in onCreate; callers pass it to UIL display
	 * calls.
	 */
	public static DisplayImageOptions mOptions;
	private String TAG = "MainApp";

	public EV_Book curElecBook = null;


	/**
	 * Returns the same folder as getResourceDir, which initCacheDir creates at startup.
	 */
	public String getFeatureDir()
	{
		return (getCacheDir().getAbsolutePath() + "/ebook");
	}

	public String getResourceDir()
	{
		return (getCacheDir().getAbsolutePath() + "/ebook");
	}

	/**
	 * Needs setCurElecBook to have been called first, or getCurElecBook() is null and this throws;
	 * for a book id of 42 it yields <cache>/ebook/42/resource, a folder that initCacheDir does not
	 * create.
	 */
	public  String getCurBookResourceDir() { return (getCacheDir().getAbsolutePath() + "/ebook/" + getCurElecBook().getBook_id() + "/resource");}

	public List<BookBriefInfo> getmBookShelfList() {
		return mBookShelfList;
	}

	public void setmBookShelfList(List<BookBriefInfo> mBookShelfList) {
		this.mBookShelfList = mBookShelfList;
	}

	public List<BookBriefInfo> getmBookRecommendList() {
		return mBookRecommendList;
	}

	public void setmBookRecommendList(List<BookBriefInfo> mBookRecommendList) {
		this.mBookRecommendList = mBookRecommendList;
	}

	public List<BookBriefInfo> getmListNextBooks() {
		return mListNextBooks;
	}

	public void setmListNextBooks(List<BookBriefInfo> mListNextBooks) {
		this.mListNextBooks = mListNextBooks;
	}

	public List<BookBriefInfo> getmListHistoryBooks() { return mListHistoryBooks;}

	public void setmListHistoryBooks(List<BookBriefInfo> mListHistoryBooks) {
		this.mListHistoryBooks = mListHistoryBooks;
	}

	public List<BookBriefInfo> getmListFavoriteBooks() {
		return mListFavoriteBooks;
	}

	public void setmListFavoriteBooks(List<BookBriefInfo> mListFavoriteBooks) {
		this.mListFavoriteBooks = mListFavoriteBooks;
	}




	public List<BookBriefInfo> getListEBookBrief() {
		return mListEBookBrief;
	}

	public void setListEBookBrief(List<BookBriefInfo> mListEBookBrief) {
		this.mListEBookBrief = mListEBookBrief;
	}

	public	BookCategary getBookCategory() {
		return mBookCategory;
	}

	public void setBookCategory(BookCategary mBookCategory) {
		this.mBookCategory = mBookCategory;
	}

	public void setDuration(long duration)
	{
		mDuration =duration;

	}

	public long getOssDuration()
	{
		return mDuration;
	}


	public static MainApp getInstance() {
		return singleton;
	}


	@Override
	public final void onCreate() {
		super.onCreate();
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
		Log.e(TAG, "---------------------------------------MainApp onCreate");
		singleton = this;
		baseActivity = new BaseActivity();

		IWXAPI  wxApi =WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID",false);
		wxApi.registerApp("YOUR_WECHAT_APP_ID");


		// Must exist before the timer task first runs, because run() calls
		// mainAppHandler.sendMessage directly.
		mainAppHandler = new MainAppHandler();

		//创建一个任务定时器
		timer = new Timer(true);

		// Delay and period are both 6*3600*1000 = 21,600,000 ms, so the first token refresh
		// happens six hours after launch rather than at startup; Timer(true) runs on a daemon
		// thread.
		timer.schedule(timerTask, 6*3600*1000, 6*3600*1000);

		//创建系统目录缓存
		initCacheDir();

		//图片异步加载的工具类 UIL的初始化
		initImageLoader(this);

		//Fresco（SimpleDraweeView）的初始化，图片内存块放在 Java 堆上
		Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
				.setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());

		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(this);

		//APP 后台转前台状态检测
		initBackgroundCallBack();
		// The lifecycle callbacks use mCtx to build the service intent; they only fire once
		// activities start, which is after onCreate returns.
		mCtx = this;
	}

	public EV_Book getCurElecBook() {
		return curElecBook;
	}


	public void setCurElecBook(EV_Book curElecBook) {
		this.curElecBook = curElecBook;
	}

	/**
	 * Sends user_id, deviceIdentify and token as JSON to the user endpoint; HttpPostTask2 reports
	 * back with usucc or ufailed on the given handler. userID+"" turns a null id into the text
	 * "null". On JSONException only the stack trace is printed and the handler gets no message.
	 */
	private void getCurUserInfo(final Handler handler, String userID, String token,   int usucc, int ufailed) {
		// 接口目标
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("user_id", userID+"");
			jsonObject.put("deviceIdentify", getUserUUID());
			jsonObject.put("token", token);

			HttpPostTask2 http_task =  new HttpPostTask2(handler, usucc,ufailed, this);
			String val = jsonObject.toString();
			Log.e(TAG, "----getCurUserInfo:" +userID);
			http_task.execute("http://ebook.example:5001/ebook-api/user/get",  val);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Starts as an empty UserInfo that the INFO_SUCC branch fills in place, so any caller holding
	 * this reference sees the update.
	 */
	private UserInfo mCurUserInfo = new UserInfo();
	public UserInfo getmCurUserInfo() {
		return mCurUserInfo;
	}

	public void setmCurUserInfo(UserInfo mCurUserInfo) {
		this.mCurUserInfo = mCurUserInfo;
	}


	public void setOss(OSS oss) {
		mOss = oss;
	}

	public OSS getOss() {
		return mOss;
	}



	/**
	 * Uses mkdir, not mkdirs, so order matters: the cache folder must exist before <cache>/ebook.
	 * Because getFeatureDir and getResourceDir return the same path, the second check finds that
	 * folder already there.
	 */
	private void initCacheDir()
	{
		File dir = getFilesDir();
		if(!dir.exists())
			dir.mkdir();

		File cacheDir = getCacheDir();
		if(!cacheDir.exists())
			cacheDir.mkdir();

		File cacheFDir=new File( getFeatureDir());
		if(!cacheFDir.exists()) cacheFDir.mkdir();

		File cacheRDir=new File( getResourceDir());
		if(!cacheRDir.exists()) cacheRDir.mkdir();

	}

	/**
	 *  UIL的初始化
	 */
	private void initImageLoader(Context context)
	{
		// Thread priority is 5 - 2 = 3; the disk cache is 200 * 1024 * 1024 = 209,715,200 bytes
		// with MD5-named files; LIFO serves the newest request first, which suits scrolling lists.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(200 * 1024 * 1024) // 200 MiB
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);

		// One placeholder covers loading, empty URI and failure; RGB_565 uses 2 bytes per pixel
		// instead of 4 and drops alpha.
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.ic_loading_large)
				.showImageForEmptyUri(R.mipmap.ic_loading_large)
				.showImageOnFail(R.mipmap.ic_loading_large)
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	@Override
	public final void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public final void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}
	private Timer timer;

	/**
	 * Runs on the Timer thread; it only posts a message, so the network call and its reply are
	 * handled on the handler's main thread.
	 */
	private TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			task_cont ++;

			Log.e(TAG,  "----执行了"+task_cont+"次time task");
			//发消息 定时刷新用户token
			Message msg = new Message();
			msg.what =MSG_APP_GET_USER_TOKEN;
			mainAppHandler.sendMessage(msg);
		}
	};

	/**
	 * Counts timer runs for the log line only; it is changed only on the Timer thread.
	 */
	private int task_cont = 0;


	public final class MainAppHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// Reads user id and UUID from preferences; with Android's JSONObject, putting a
				// null value removes the key, so with no saved id the request goes out without
				// user_id.
				case MSG_APP_GET_USER_TOKEN:
					Log.e(TAG,"MainAppHandler MSG_APP_GET_USER_TOKEN");
					String userID = getCurUserId();
					String uuid = getUserUUID();
					Log.e(TAG,"userid="+userID+"UUID ="+uuid);
					JSONObject jsonObject_GetToken = new JSONObject();
					try {
						jsonObject_GetToken.put("user_id", userID);
						jsonObject_GetToken.put("deviceIdentify", uuid);

						HttpPostTask2 http_task_token =  new HttpPostTask2(mainAppHandler, MSG_APP_GET_USER_TOKEN_SUCC,MSG_APP_GET_USER_TOKEN_FAILED, singleton);
						http_task_token.execute("http://ebook.example:5001/ebook-api/auth/token", jsonObject_GetToken.toString());
					} catch (JSONException e) {
						e.printStackTrace();
						// Sends the failure code itself, so this case ends the same way as a
						// failed request, which is only logged.
						mainAppHandler.sendEmptyMessage(MSG_APP_GET_USER_TOKEN_FAILED);
					}

					break;
				case MSG_APP_GET_USER_TOKEN_SUCC:
					Log.e(TAG,"MainAppHandler MSG_APP_GET_USER_TOKEN_SUCC");
					// HttpPostTask2 stores the response body under the "HttpResponse" key of the
					// message data.
					Bundle bundle = msg.getData();
					String response = bundle.getString("HttpResponse");
					GetUserTokenResponse(response);
					break;
				case MSG_APP_GET_USER_TOKEN_FAILED:
					Log.e(TAG,"MainAppHandler MSG_APP_GET_USER_TOKEN_FAILED");

					break;
				case MSG_APP_GET_USER_INFO:
					Log.e(TAG,"MainAppHandler MSG_APP_GET_USER_INFO");
					UserInfo userInfo = new UserInfo();
					userInfo.setIsVip(0);
					break;
				case MSG_APP_GET_USER_INFO_SUCC:
					Log.e(TAG,"MainAppHandler MSG_APP_GET_USER_INFO_SUCC");
					Bundle userinfo_bundle = msg.getData();
					String user_info_response =userinfo_bundle.getString("HttpResponse");
					// Parses the reply into the existing mCurUserInfo object, so the
					// setmCurUserInfo call that follows assigns the same reference.
					UserTools.extractUserInfo(mCurUserInfo ,user_info_response);
					setmCurUserInfo(mCurUserInfo);
					Log.e(TAG, "-----------"+getmCurUserInfo().getPhone());


					//广播用户信息变化
					final Intent intent = new Intent("com.ralsadex.chatrobot.MainAppGotUserInfo");
					// Sent through LocalBroadcastManager, so only receivers registered there for
					// this action string receive it.
					LocalBroadcastManager.getInstance(MainApp.this).sendBroadcast(intent);

					break;
				case MSG_APP_GET_USER_INFO_FAILED:

					Log.e(TAG,"MainAppHandler MSG_APP_GET_USER_INFO_FAILED");
					Bundle bundle_failed = msg.getData();
					break;
				default:
					break;
			}
		}
	}


	/**
	 * Only returnCode "0" with a "token" key stores the token and goes on to fetch user info;
	 * codes 203, 204 and any other value do nothing. A reply with no returnCode throws
	 * JSONException, which is caught and printed.
	 */
	private void GetUserTokenResponse( String json_data )
	{
		JSONObject jsonObject;
		try{
			jsonObject = new JSONObject(json_data);


			String ret = jsonObject.getString("returnCode");
			if( ret.equals("0") )
			{
				if( jsonObject.has("token"))
				{
					String token = jsonObject.getString( "token" );
					Log.e(TAG,"token received");
					// Must come before InitUserInfo, which reads the token back from preferences
					// through getCurUserToken; commit is synchronous, so the new value is already
					// there.
					setCurUserToken(token);
					InitUserInfo();

				}
			}
			else if( ret.equals("203") )
			{
			}
			else if( ret.equals("204") )
			{
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	//------------------------OSS vip会员卡获取标志------------------------
	private boolean ossVipCardGetFlag = false;
	public boolean getOssVipCardFlag()
	{
		return ossVipCardGetFlag;
	}
	public void setOssVipCardFlag( boolean bool)
	{
		ossVipCardGetFlag = bool;
	}
	//------------------------是否开启护眼模式------------------------
	private String eyeCareStr = "close";
	public void setEyeCareType( String str) { eyeCareStr = str; }
	public String getEyeCareType(){ return eyeCareStr; }

	//------------------------vip会员卡背景图片地址------------------------
	public void setCardBgUrl( String url ) { card_bg_url = url;}
	public String getCardBgUrl(){ return card_bg_url; }

	//------------------------设置分享制度------------------------
	private boolean share_sucess = false;
	public void setShareFlag( boolean flag ) { share_sucess = flag;}
	public boolean getShareFlag(){return share_sucess; }

	//------------------------设置邀请好友标志------------------------
	private boolean invite_flag = true;
	public void setInviteFlag( boolean flag ) { invite_flag = flag;}
	public boolean getInviteFlag(){return invite_flag; }


	//------------------------vip会员卡会员时效------------------------
	public void setVipDays( int Days) {vipDays = Days;}
	public int getVipDays() { return vipDays; }
	//------------------------vip会员卡订单编号------------------------
	public void setOrderId( String orderID ) {orderId = orderID;}
	public String getOrderId() { return orderId; }
	//------------------------vip会员卡分类编号------------------------
	public void setVipcardCategory( int cardID ) {vip_card_id = cardID;}
	public int getVipcardCategory() { return vip_card_id; }
	//------------------------vip会员卡售价------------------------
	public void setVipPrice( double price ) {vip_price = price;}
	public double getVipPrice() { return vip_price; }

	//------------------------保存程序的用户token------------------------
	private  String curUserToken;
	/**
	 * Reads preferences on every call and overwrites the field, returning "" if no token was ever
	 * saved.
	 */
	public String getCurUserToken() {
		SharedPreferences read = getSharedPreferences("data_save",MODE_PRIVATE);
		// 读取数据
		curUserToken = read.getString("utoken", "");
		return curUserToken;
	}
	public void setCurUserToken(String curUserToken ) {
		this.curUserToken = curUserToken;
		SharedPreferences.Editor edit = getSharedPreferences("data_save",MODE_PRIVATE).edit();
		// 保存数据
		edit.putString("utoken", this.curUserToken);
		edit.commit();
	}

	//------------------------保存程序的用户user_location------------------------
	private static String user_location = "未知";
	public  void setUserLocation(String location) {
		user_location = location;
		SharedPreferences.Editor edit = getSharedPreferences("data_save",MODE_PRIVATE).edit();
		// 保存数据
		edit.putString("ulocation", user_location);
		edit.commit();
	}
	public String getUserLocation() {
		SharedPreferences read = getSharedPreferences("data_save",MODE_PRIVATE);
		// 读取数据
		user_location = read.getString("ulocation", "未知");
		return user_location;
	}


	//------------------------记录UUID------------------------
	private static String mUuid = "";
	public void setUserUUID(String uuid) {
		mUuid = uuid;
		SharedPreferences.Editor edit = getSharedPreferences("data_save",MODE_PRIVATE).edit();
		// 保存数据
		edit.putString("uuid", mUuid);
		edit.commit();
	}

	public String getUserUUID() {
		SharedPreferences read = getSharedPreferences("data_save",MODE_PRIVATE);
		// 读取数据
		mUuid = read.getString("uuid", "");
		return mUuid;
	}

	//------------------------用户手机信息------------------------
	public  void setPhoneNum( String phoneNnm) {
		phone = phoneNnm;
		SharedPreferences.Editor edit = getSharedPreferences("data_save",MODE_PRIVATE).edit();
		// 保存数据
		edit.putString("phoneNum", phone);
		edit.commit();
	}
	/**
	 * Returns null when no number is saved; setPassword uses this value as its salt.
	 */
	public String getPhoneNum() {
		SharedPreferences read = getSharedPreferences("data_save",MODE_PRIVATE);
		// 读取数据
		phone = read.getString("phoneNum", null);
		return phone;
	}

	//------------------------记录用户密码（只保存登录发送的散列值）------------------------
	public  void setPassword( String password) {
		user_password = password;
		if(password != null && password.length() <= 20){
			user_password = new Md5Hash(password, getPhoneNum()).toHex();  //与 WelcomeActivity 自动登录所发的散列相同
		}
		SharedPreferences.Editor edit = getSharedPreferences("data_save",MODE_PRIVATE).edit();
		// 保存数据
		edit.putString("userpassword", user_password);
		edit.commit();
	}
	public String getPassword() {
		SharedPreferences read = getSharedPreferences("data_save",MODE_PRIVATE);
		// 读取数据
		user_password = read.getString("userpassword", null);
		return user_password;
	}


	//------------------------本地保存用户信息------------------------
	public  void setCurUserId( String user_id) {
		userId = user_id;
		Log.e(TAG, "-------------------------------------set user id ="+userId);
		SharedPreferences.Editor edit = getSharedPreferences("data_save",MODE_PRIVATE).edit();
		// 保存数据
		edit.putString("userId", user_id);
		edit.commit();
	}

	/**
	 * Returns null when no id is saved, in which case the token request leaves out user_id.
	 */
	public String getCurUserId() {
		SharedPreferences read = getSharedPreferences("data_save",MODE_PRIVATE);
		// 读取数据
		userId = read.getString("userId", null);
		return userId;
	}

	public void setNikeName( String nikeName) {
		nikeNake = nikeName;
	}

	public String getNikeNake() {
		return nikeNake;
	}

	public void setHeadPicture( String picture) {
		headPic = picture;
	}

	public String getHeadPic() {
		return headPic;
	}

	/**
	 * Takes the id and token from preferences; the reply comes back to mainAppHandler as
	 * MSG_APP_GET_USER_INFO_SUCC or _FAILED.
	 */
	public void InitUserInfo() { getCurUserInfo( mainAppHandler, getCurUserId(),getCurUserToken(),MSG_APP_GET_USER_INFO_SUCC,MSG_APP_GET_USER_INFO_FAILED ); }


	/**
	 * appCount counts started but not yet stopped activities; isRunInBackground starts true, so
	 * the first activity start counts as coming to the foreground.
	 */
	int appCount  = 0;
	Boolean isRunInBackground = true;
	private  void initBackgroundCallBack()
	{
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

			}

			@Override
			public void onActivityStarted(Activity activity) {
				// When moving from A to B, B starts (count 2) before A stops (count 1), so the
				// count never reaches zero and the service keeps running; pressing Home takes it
				// to 0.
				appCount++;
				// back2App clears the flag, so later starts while already in the foreground don't
				// start the service again.
				if(isRunInBackground){
					//应用从后台回到前台 需要做的操作

					Log.e("ServiceTest","---后台进入前台--------");
					back2App(activity);
					final Intent intent = new Intent(mCtx,NetDetectService.class);
					startService(intent);

				}
			}

			@Override
			public void onActivityResumed(Activity activity) {

			}

			@Override
			public void onActivityPaused(Activity activity) {

			}

			@Override
			public void onActivityStopped(Activity activity) {
				appCount--;
				// Only the last visible activity stopping takes the count to zero; leaveApp then
				// sets the flag so the next start restarts NetDetectService.
				if(appCount==0){
					Log.e("ServiceTest","---前台进入后台--------");
					leaveApp(activity);
					final Intent intent = new Intent(mCtx,NetDetectService.class);
					stopService(intent);
				}
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

			}

			@Override
			public void onActivityDestroyed(Activity activity) {

			}
		});
	}

	/**
	 * back2App and leaveApp are the only writers of isRunInBackground, and both are called only
	 * from the lifecycle callbacks.
	 */
	private void back2App(Activity activity) {
		isRunInBackground = false;
	}


	private void leaveApp(Activity activity){
		isRunInBackground = true;
	}

}
