/*
 * Runs the app's splash screen: it loops a start video on a SurfaceView with a looping voice
 * prompt, asks for permissions, then logs in with the stored phone and password after a 3 second
 * delay. A successful login is followed by a chain of requests, each answered through
 * WelcomeHandler messages on the main thread: OSS credentials, then the last-read book's category,
 * then its detail JSON, and then a download and tar extraction of the book's resource pack if the
 * local copy is missing or older. That chain ends in the reader activity. A failure at any step
 * leads to the login screen (login failures) or to the bookshelf (MyElecBookActivity). Steps share
 * state through mApp (user id, token, OSS client, current book) and through the lastOpenBook and
 * bookDirStr fields.
 */
package com.ralsadex.chatrobot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.ralsadex.chatrobot.CommUtil.Constant;
import com.ralsadex.chatrobot.CommUtil.HttpPostTask2;
import com.ralsadex.chatrobot.CommUtil.OKHttp.OkHttpUtil;
import com.ralsadex.chatrobot.CommUtil.OKHttp.ProgressListener;
import com.ralsadex.chatrobot.CommUtil.TarUtils;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.EV_Book.BookCategary;
import com.ralsadex.chatrobot.EV_Book.EV_Book;
import com.ralsadex.chatrobot.EV_Book.EV_BookTools;
import com.ralsadex.chatrobot.ui.login.LocationUtils;
import com.ralsadex.chatrobot.ui.login.LoginActivity;
import com.ralsadex.chatrobot.ui.login.LoginUtils;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

import org.apache.shiro.crypto.hash.Hash;
import org.apache.shiro.crypto.hash.Md5Hash;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SurfaceHolder.Callback so the start video gets its display only once the
 * SurfaceView's surface exists.
 */
public class WelcomeActivity extends BaseActivity implements SurfaceHolder.Callback{
	private static final String TAG = "WelcomeActivity";
	private Context mContext;
	
	/**
	 * Message codes for WelcomeHandler; the HTTP tasks are given a success and a failure code, and
	 * each success handler reads the reply body from the "HttpResponse" string in the message
	 * data.
	 */
	private static final int MSG_WELCOME_USER_LOGIN_SUCCESS = 1001;
	private static final int MSG_WELCOME_USER_LOGIN_FAILED = 1002;
	private static final int WELCOME_LOAD_BOOK_JSON_SUCCESS = 1003;
	private static final int WELCOME_LOAD_BOOK_JSON_FAILED = 1004;
	//图书资源下载与解压
	private static final int WELCOME_BOOK_RESOURCE_LOADING = 1005; 
	private static final int WELCOME_BOOK_RESOURCE_LOAD_DONE = 1006;
	private static final int WELCOME_BOOK_RESOURCE_LOAD_FAILED = 1007;
	private static final int WELCOME_START_READ = 1008;
	private static final int WELCOME_START_DEFAULT_MAIN = 1009;
	/**
	 * Posted right after the book detail request is sent, only to show the loading tip while it
	 * runs.
	 */
	private static final int WELCOME_START_GET_JSON = 1010;
	
	private static final int ELEC_BOOKSHELF_MSG_GET_BOOKCATEGORY_SUCCESS = 1011;
	private static final int ELEC_BOOKSHELF_MSG_GET_BOOKCATEGORY_FAILED = 1012;
	private static final int MSG_APP_OSSINFO_SUCCESS = 1013;
	private static final int MSG_APP_GET_OSSINFO_FAIL = 1014;


	/**
	 * Matched in onRequestPermissionsResult to recognise the reply to initNavi's request.
	 */
	private static final int authBaseRequestCode = 1;
	/**
	 * Order matters: hasBasePhoneAuth and onRequestPermissionsResult check only the first three
	 * entries, so the two location permissions placed last may be refused.
	 */
	private static final String[] authBaseArr = {
			android.Manifest.permission.RECORD_AUDIO,
			android.Manifest.permission.CAMERA,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION
	};

	
	/**
	 * Set to the resource dir plus "/" plus lastOpenBook when the book JSON arrives; the download
	 * callbacks and the tar extraction reuse it later, so it must not change mid-download.
	 */
	String bookDirStr;
	/**
	 * Read from the local "lastread_bookid" value once OSS info arrives; it names both the book
	 * requested and its local folder.
	 */
	int lastOpenBook;

	private WelcomeHandler welcomeHandler;

	private MainApp mApp;

	private Activity mActivity;

	private LocalTipPlayer tipSoundPlayer;  //语音播放器 
	
	private TextView tvStatusTip;  
	private SurfaceHolder holder;
	private SurfaceView svStart;
	private MediaPlayer player;
	/**
	 * Set true only when the login reply carries both a token and a userId.
	 */
	private boolean login_flag;

	/**
	 * Holds the pending delayed-login timer; onPause cancels and nulls it so MainLogin does not
	 * fire while this screen is hidden.
	 */
	private Timer mTimer = null;	
	private LocationUtils locationUtils;
	private String mLocation = "广东省深圳市";
	/**
	 * Filled in initStartMain before the delayed login sends it as deviceIdentify.
	 */
	private String deviceId = "";

	/**
	 * Returns false at the first of the three required permissions that is not granted.
	 */
	private boolean hasBasePhoneAuth() {
		PackageManager pm = this.getPackageManager();

		for (String auth : java.util.Arrays.copyOf(authBaseArr, 3)) {  //定位权限可拒绝
			if (pm.checkPermission(auth, this.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * On API 23+ with a required permission missing, it requests all five and returns; startup
	 * then continues from a later onResume, which calls this again. Older APIs grant at install,
	 * so they go straight on.
	 */
	private void initNavi() {
		if (Build.VERSION.SDK_INT >= 23) {
			if (!hasBasePhoneAuth()) {
				this.requestPermissions(authBaseArr, authBaseRequestCode);
				return;
			}
		}
		initStartMain();
	}

		/**
		 * Stores the device id in the app, starts a location lookup and schedules MainLogin 3000
		 * ms later.
		 */
		private void initStartMain() {
			deviceId = LoginUtils.getDeviceId();
			mApp.setUserUUID(deviceId);
			Log.e(TAG, "========get uuid ="+deviceId);
			getLocationProcess();
			startMainActivityDelayed(3000);   //延迟3秒后登录
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
			// An empty or short result array, or any of the first three denied, finishes the
			// screen; location denials are ignored.
			switch (requestCode) {
				case authBaseRequestCode:
					if(grantResults.length >= 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED){
						//授权完成，随后的 onResume 里 initNavi() 继续启动
					}else{
						Log.e("Welcome --", "onRequestPermissionsResult failed!");
						Util.showCustomToast(mActivity,mContext,"用户授权失败，应用无法正常运行，请重新启动应用，完成授权！");
						finish();
					}
					break;
			}
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// An "exit" intent finishes before any view or player is built; finish() from onCreate
			// skips onStart and onResume, so onDestroy's null check on player covers this path.
			boolean isExit = getIntent().getBooleanExtra("exit", false);
			if(isExit){
				finish();
				return;
			}
			// requestWindowFeature has to run before setContentView or Android throws.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
			setContentView(R.layout.welcome_activity);
			mApp = (MainApp)getApplication();
			mContext = this;
			mActivity = this;
			// A no-argument Handler binds to the current thread's Looper, here the main thread, so
			// messages posted from timer, HTTP or download threads are handled on the UI thread.
			welcomeHandler = new WelcomeHandler();
			tvStatusTip = (TextView)findViewById(R.id.tv_status_tip);
			tipSoundPlayer = new LocalTipPlayer();
			svStart = (SurfaceView)findViewById(R.id.welcome_video);
			Log.e(TAG, "------onCreate------");
			uploadCrashLog();
		}

		/**
		 * Uploads the file named by "crash_filename" while the local "is_upload" flag is false;
		 * the flag is set only on an HTTP 200 reply, so failures or other codes leave it false and
		 * the upload is tried again on the next launch.
		 */
		private void uploadCrashLog() {
			boolean is_upload = Util.getBoolValueFromLocal(this,"is_upload");
			if(!is_upload) {
				String filename = Util.getStringValueFromLocal(this, "crash_filename");
				File file = new File(filename);
				if(file.exists()) {
					Log.d(TAG, "postUploadCrashLog start ...");
					OkHttpUtil.doPostFileAsync("http://203.0.113.10:8099/loggger/create", file, new okhttp3.Callback() {
						@Override
						public void onFailure(Call call, IOException e) {
							Log.e(TAG, "postUploadCrashLog failed!");
						}

						@Override
						public void onResponse(Call call, Response response) throws IOException {
							if (response.code() == 200) {
								Log.d(TAG, "postUploadCrashLog success!");
								Util.saveValueToLocal(WelcomeActivity.this, "is_upload", true);
							}
						}
					});
				}else{
					Log.e(TAG, "postUploadCrashLog: file not exist!");
				}
			}
		}

		@Override
		protected void onStart() {
			super.onStart();
		}

		@Override
		protected void onResume() {
			// Order here: permission check or login scheduling first, then the voice prompt, then
			// the video. initMediaPlay returns early once the player exists, so a resume after
			// onStop continues the paused video.
			Log.e(TAG, "------onResume------");
			super.onResume();
			initNavi();
			tipSoundPlayer.playVoice(this, R.raw.welcome_start);  //播放欢迎提示语音
			
			initMediaPlay();

			// prepare() in initMediaPlay is synchronous, so the player can be started here
			// directly unless it is already playing.
			if (!player.isPlaying()) {
				Log.i(TAG, "onStart : play()");
				player.start();
			}
		}
		
		@Override
		public void onPause() {
			tipSoundPlayer.stopVoice();
			super.onPause();
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			if (localReceiver != null) {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
				localReceiver = null;
			}
		}
		
		@Override
		public void onStop() {
			// The video player is only paused, not released, so onResume can continue it; release
			// happens in onDestroy.
			tipSoundPlayer.stopVoice();
			player.pause();
			super.onStop();
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();

			// player is null when onCreate finished early on an "exit" intent.
			if (player == null) {
				return;
			}
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();

		}
		
		@Override
		protected void onNewIntent(Intent intent){
			super.onNewIntent(intent);
			setIntent(intent);
			dealIntent(intent);
		}

		private void dealIntent(Intent intent) {
			if(intent !=null){
				boolean isExit = intent.getBooleanExtra("exit", false);
				Log.e("dealIntent", "isExit = "+isExit);
				if(isExit){
					finish();
				}
			}
		}
		
		//启动主界面	
		private void startMainActivity() {
			// Both this and startLoginActivity stop the voice prompt and finish this screen so
			// Back does not return to the splash.
			tipSoundPlayer.stopVoice();  //关闭语音提示
			Intent mainIntent = new Intent();
			mainIntent.setClass(WelcomeActivity.this, MyElecBookActivity.class);
			startActivity(mainIntent);	
			finish();
		}
		
		//启动登录界面
		private void startLoginActivity() {
			Log.e(TAG, "---------startLoginActivity------");
			tipSoundPlayer.stopVoice();  //关闭语音提示
			Intent mainIntent = new Intent();
			mainIntent.setClass(WelcomeActivity.this, LoginActivity.class);
			startActivity(mainIntent);	
			finish();
		}
		/**
		 * Requests the category list for the current user with an empty token; the reply reaches
		 * mHandler as success_msg or fail_msg.
		 */
		private void getBookCategory(Handler mHandler, int success_msg, int fail_msg) {
			JSONObject param = new JSONObject();
			try {
				param.put("user_id", mApp.getCurUserId());
				param.put("token", "");
				HttpPostTask2 Task = new HttpPostTask2(mHandler, success_msg, fail_msg,this,10000,15000);
				Task.execute("http://ebook1.example:5000/api/ebook/getageseries" , param.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		/**
		 * Runs MainLogin, not an activity start, on the Timer's background thread after delay ms.
		 * A cancelled Timer cannot schedule again, which is why onPause nulls it and a new one is
		 * created here.
		 */
		private void startMainActivityDelayed(int delay) {
			if (mTimer == null) {
				mTimer = new Timer();
			}
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					MainLogin();
					mTimer = null;
				}
				
		    }, delay);
		}
		//启动电子书界面
		private void startElecInnerPageActivity() {
			
			// Builds the book detail request for lastOpenBook (sent as a string) with a fixed
			// seq_no and the current token; the reply comes back as WELCOME_LOAD_BOOK_JSON_SUCCESS
			// or _FAILED.
			JSONObject jsonObj = new JSONObject();
			try {
				Log.e(TAG, "----^^^^^^^^^^^^^^^^^^^^^^^^^^^^^----");
				jsonObj.put("user_id", mApp.getCurUserId());	
				jsonObj.put("book_id", "" + lastOpenBook);         //得到最后阅读的书目id
				jsonObj.put("seq_no", "123");
				jsonObj.put("deviceIdentify", mApp.getUserUUID());
				jsonObj.put("app_ver", Util.getLocalVersion(this));				
				jsonObj.put("token", mApp.getCurUserToken());
				HttpPostTask2 bookDetailTask = new HttpPostTask2(welcomeHandler, WELCOME_LOAD_BOOK_JSON_SUCCESS, 
						WELCOME_LOAD_BOOK_JSON_FAILED,  this, 20000, 15000);//20秒连接超时，15秒踢除已连接节点
                bookDetailTask.execute("http://ebook1.example:5000/api/ebook/getbookdetail" , jsonObj.toString());
                // Shows the loading tip while the detail request runs; a JSON error instead posts
                // the failed code, which opens the bookshelf.
                welcomeHandler.sendEmptyMessage(WELCOME_START_GET_JSON);
			
			}catch (JSONException e1) {
				e1.printStackTrace();
				welcomeHandler.sendEmptyMessage(WELCOME_LOAD_BOOK_JSON_FAILED);
			} 
		}
		/**
		 * Parses the login reply. Only returnCode "0" with both "token" and "userId" counts as
		 * success: the app stores them, initialises user info and requests OSS info. Any other
		 * path, including a parse error, posts MSG_WELCOME_USER_LOGIN_FAILED, which opens the
		 * login screen.
		 */
		private void GetResponse(String jsonResult) {
			try {
				JSONObject obj = new JSONObject(jsonResult);
				String returnCode = obj.getString("returnCode");//处理成功与否
				if (returnCode.equals("0")) {//成功
					// A missing token returns early; a missing userId does not, so by then the
					// token is already stored in mApp.
					if(!obj.has("token")){
						login_flag = false;
						welcomeHandler.sendEmptyMessage(MSG_WELCOME_USER_LOGIN_FAILED);
						return;
					}else{
						String token = obj.getString("token");
						Log.e(TAG, "token received");
						mApp.setCurUserToken(token);
					}
					if(!obj.has("userId")){
						login_flag = false;
						welcomeHandler.sendEmptyMessage(MSG_WELCOME_USER_LOGIN_FAILED);
					}else{
						String userId = obj.getString("userId");
						Log.e(TAG, "userId: " + userId);
						mApp.setCurUserId(userId);		
						
						mApp.InitUserInfo();
						getOSSInfo(mApp.getCurUserId(), mApp.getCurUserToken(),mApp.getUserUUID(), 0, welcomeHandler, MSG_APP_OSSINFO_SUCCESS, MSG_APP_GET_OSSINFO_FAIL);
						login_flag = true;
					}
				} else {
					// Codes 203, 204, 215, -1 and any other code all lead to the same login
					// failure.
					if(returnCode.equals("203")){
						login_flag = false;
						welcomeHandler.sendEmptyMessage(MSG_WELCOME_USER_LOGIN_FAILED);
					}else if(returnCode.equals("204")){
						login_flag = false;
						welcomeHandler.sendEmptyMessage(MSG_WELCOME_USER_LOGIN_FAILED);
					}else if(returnCode.equals("215")){	
						login_flag = false;
						welcomeHandler.sendEmptyMessage(MSG_WELCOME_USER_LOGIN_FAILED);
					}else if(returnCode.equals("-1")){
						login_flag = false;	
						welcomeHandler.sendEmptyMessage(MSG_WELCOME_USER_LOGIN_FAILED);
					}else{
						login_flag = false;
						welcomeHandler.sendEmptyMessage(MSG_WELCOME_USER_LOGIN_FAILED);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				welcomeHandler.sendEmptyMessage(MSG_WELCOME_USER_LOGIN_FAILED);
			}
		}
		
		/**
		 * Runs on the Timer thread or from the location receiver. A missing phone or password, or
		 * the "guest" phone, goes to the login screen with no request.
		 */
		private void MainLogin() {
			String phone_tmp = mApp.getPhoneNum();
			String password_tmp = mApp.getPassword();			
			String location_tmp = mApp.getUserLocation();
			Log.e(TAG, "====phone_tmp="+phone_tmp);
			if(password_tmp!=null&&phone_tmp!=null&&!phone_tmp.equals("guest")){
				Hash md5 = null;
				Log.e(TAG, "phone_tmp="+phone_tmp);
				Log.e(TAG, "=====================location="+location_tmp);
				// Passwords of 20 chars or fewer are taken as plain text and hashed as MD5 salted
				// with the phone, in hex. A 32-char hex digest is longer than 20, so an already
				// hashed stored password is sent unchanged. For example, an 8-char password is
				// hashed, while a 32-char stored digest is not.
				if(password_tmp.length() <= 20){
					md5 = new Md5Hash(password_tmp, phone_tmp);
					password_tmp = md5.toHex();
				}
				JSONObject jsonObj = new JSONObject();
				try {
					jsonObj.put("phone", phone_tmp);
					jsonObj.put("password", password_tmp);
					jsonObj.put("location", location_tmp);


					jsonObj.put("deviceIdentify",deviceId);
					jsonObj.put("osType", LoginUtils.OSTYPE);
					jsonObj.put("channel", "0");
					jsonObj.put("channelId", "");
					jsonObj.put("app_ver", Util.getLocalVersion(this));
					
					HttpPostTask2 LoginTask = new HttpPostTask2(welcomeHandler, MSG_WELCOME_USER_LOGIN_SUCCESS, 
							MSG_WELCOME_USER_LOGIN_FAILED,  this , 10000, 10000);//10秒连接超时，10秒踢除已连接节点
	                // A reply arrives as MSG_WELCOME_USER_LOGIN_SUCCESS and is parsed by
	                // GetResponse.
	                LoginTask.execute("http://ebook2.example:5001/ebook-api/auth/login" , jsonObj.toString());
					
	            } catch (JSONException e1) {
					e1.printStackTrace();
					welcomeHandler.sendEmptyMessage(MSG_WELCOME_USER_LOGIN_FAILED);
				}
			}else{
				startLoginActivity();
			}
		}
		
		/**
		 * 获取阿里OSS连接信息
		 * @param user_id
		 * @param token
		 * @param handler
		 * @param successMSG
		 * @param failMSG
		 */
		private void getOSSInfo(String user_id,String token,String deviceIdentity,int osType,Handler handler,int successMSG,int failMSG){
			// The reply reaches handler as successMSG, and MSG_APP_OSSINFO_SUCCESS reads the
			// endpoint, key pair, bucket and duration from it.
			JSONObject param = new JSONObject();
			try {
				param.put("user_id", user_id);
				param.put("token", token);
				param.put("deviceIdentify", deviceIdentity);
				param.put("osType", osType);
				param.put("app_ver", Util.getLocalVersion(this));
				HttpPostTask2 Task = new HttpPostTask2(handler,successMSG,failMSG,this,10000,10000);
				Task.execute("http://ebook1.example:5000/api/ebook/getossurl" , param.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		/**
		 * Builds an OSS client from the plain access key pair returned by the server and stores it
		 * in mApp for later use.
		 */
		private void initOss(String ossEndPont,String ak,String sk) {
			OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(ak,sk);
			ClientConfiguration conf = new ClientConfiguration();
			// 15 * 1 * 1000 = 15000 ms for both the connection and the socket timeout.
			conf.setConnectionTimeout(15 * 1 * 1000); // 连接超时，默认15秒
			conf.setSocketTimeout(15 * 1 * 1000); // socket超时，默认15秒
			conf.setMaxConcurrentRequest(5); // 最大并发请求书，默认5个
			conf.setMaxErrorRetry(2); // 失败后最大重试次数，默认2次
			OSSClient client = new OSSClient(this, ossEndPont, credentialProvider, conf);
			mApp.setOss(client);
		}

		private void getLocationProcess() {
			// LocationUtils is used as a singleton tied to this context; its result is not read
			// here.
			locationUtils = LocationUtils.getInstance(this);
			locationUtils.getUserLocation();		
		}
		
		private welcomeLoctionReceiver localReceiver = null;
		/**
		 * Calls MainLogin when it receives the "getLocationOk" action; onPause unregisters it
		 * whenever localReceiver is set.
		 */
		private class welcomeLoctionReceiver extends BroadcastReceiver {

			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("com.ralsadex.chatrobot.getLocationOk")){
					Log.e(TAG, "---------onReceive");
					MainLogin();
				}

			}
			
		}
		/**
		 * Timer that hides the status tip after a fixed time; it is replaced on every timed
		 * showTipInfo call.
		 */
		private Timer timer4StautsTip = null;
        class HideTipTask extends TimerTask
        {
                public void run() 
                {  
                	tvStatusTip.setVisibility(View.INVISIBLE);
                }
                
        }
		/**
		 * Cancels any pending hide, shows the text and hides it after duration ms; for example,
		 * 2000 hides it two seconds later.
		 */
		private void showTipInfo(String text, int duration) {
			if (timer4StautsTip != null) {
				timer4StautsTip.cancel();
			}
			tvStatusTip.setVisibility(View.VISIBLE);
			tvStatusTip.setText(text);
			timer4StautsTip = new Timer();
			timer4StautsTip.schedule(new HideTipTask(), duration);
		}
		/**
		 * Cancels any pending hide, so this text stays until hideTipInfo or another showTipInfo
		 * call.
		 */
		private void showTipInfo(String text) {
			if (timer4StautsTip != null) {
				timer4StautsTip.cancel();
			}
			tvStatusTip.setVisibility(View.VISIBLE);
			tvStatusTip.setText(text);
		}
		private void hideTipInfo() {
			if (timer4StautsTip != null) {
				timer4StautsTip.cancel();
				timer4StautsTip = null;
			}
			tvStatusTip.setVisibility(View.INVISIBLE);
		}
		
		/**
		 * Creates the looping start-video player once. The display is attached later in
		 * surfaceCreated, because a SurfaceView's surface may not exist yet.
		 */
		private void initMediaPlay() {
			if (player != null) {
				return;  //已创建：onResume 里继续播放 onStop 暂停的视频
			}
			holder = svStart.getHolder();
			holder.addCallback(this);
	        holder.setKeepScreenOn(true);
	        player = new MediaPlayer();
	        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        player.setOnPreparedListener(new OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					
					if (!player.isPlaying()) {
						player.start();
					}
				}
			});
	        player.setOnInfoListener(new OnInfoListener() {

				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
                   // Hides the cover view once the first video frame renders, so the start of
                   // playback shows no blank surface.
                   if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                	   findViewById(R.id.welcome_video_cover).setVisibility(View.INVISIBLE);
                   }
				   return false;
				}
	        	
			});
	        try {
	        	// A raw resource lives inside the APK, so the descriptor's start offset and length
	        	// are needed to read only that file.
	        	AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.video_start);
				player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());	
				player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);  
				player.setLooping(true); 
	            player.prepare();			
			}catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
			
		}

		@Override
		public void surfaceCreated(SurfaceHolder surfaceHolder) {
			// Attaches the video to the surface; this also runs after the surface is recreated on
			// return to the screen.
			player.setDisplay(surfaceHolder); 
		}

		@Override
		public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width,
				int height) {
			
		}
		
		/*
		 * 本地提示语音播放器
		 */
		public class LocalTipPlayer{
			/**
			 * Holds the current prompt's player; it is released only when playVoice replaces it.
			 */
			private MediaPlayer mediaPlayer;
			//播放一段Raw目录下的语音
			public void playVoice(Context mContext,int resourceId){
				// Any exception, including a failed create, is caught and only logged, so a
				// missing prompt never stops startup.
				try {
					if (mediaPlayer != null) {
						mediaPlayer.release();  //释放上一段语音的播放器
					}
					mediaPlayer = MediaPlayer.create(mContext,resourceId);
					mediaPlayer.start();
					// Looping makes the prompt repeat until stopVoice is called.
					mediaPlayer.setLooping(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			//停止播放当前语音
			public void stopVoice(){
				Log.e(TAG, "stopVoice  ---0000");
				// stop() is only called while playing; the player stays allocated until the next
				// playVoice.
				if(mediaPlayer!=null&&mediaPlayer.isPlaying()){					
					Log.e(TAG, "stopVoice  ---1111");
					mediaPlayer.stop();
				}
			}	
		}
		
		/**
		 * 异步万能消息接收中心
		 */
		private class WelcomeHandler extends Handler{

	        /**
	         * The no-argument super() binds to the Looper of the thread that builds it, here the
	         * main thread in onCreate.
	         */
	        public WelcomeHandler() {
				super();
			}

			@Override
	        public void handleMessage(Message msg) {
	            super.handleMessage(msg);
	            switch (msg.what) {
	            
					case MSG_WELCOME_USER_LOGIN_FAILED: {
                        Log.e(TAG, "MainAppHandler MSG_WELCOME_USER_LOGIN_FAILED");
                        startLoginActivity();						
					}
	                break;
	                
	                case MSG_WELCOME_USER_LOGIN_SUCCESS: {
	                	Log.e(TAG, "------ MSG_WELCOME_USER_LOGIN_SUCCESS");
	        			String strResponse = msg.getData().getString("HttpResponse");
	        			GetResponse(strResponse);
					}
					break;
					case WELCOME_LOAD_BOOK_JSON_FAILED: {
						Log.e(TAG, " WELCOME_LOAD_BOOK_JSON_FAILED");
						startMainActivity();
					}
					break;
					case WELCOME_LOAD_BOOK_JSON_SUCCESS: 
					{
						//保存图书的JSON串到图书目录下
						bookDirStr = mApp.getResourceDir()+"/"+lastOpenBook;
						Log.e(TAG, "WELCOME_LOAD_BOOK_JSON_SUCCESS");					
						String detResult = msg.getData().getString("HttpResponse");
						// mkdir creates only the last folder, so the app's resource dir must
						// already exist.
						File bookDir = new File(bookDirStr);
				        if (!bookDir.exists()) {
				        	bookDir.mkdir();
				        }
				        // Saves the raw detail JSON as <id>.json inside the book folder.
				        Util.writeTxtToFile(detResult, bookDirStr, lastOpenBook+".json");
				        //开始加载资源包：
				        EV_Book book = EV_BookTools.extractBook(detResult);
				        if (book == null) {			        	
				        	this.sendEmptyMessage(WELCOME_BOOK_RESOURCE_LOAD_FAILED);
				        	return;
				        }
				        Log.e(TAG, "EV_BookTools.extractBook(detResult) = OK");
						mApp.setCurElecBook(book);
						final String resourceUrl = mApp.getCurElecBook().getResource();
						if(resourceUrl == null || resourceUrl.isEmpty()) {
							this.sendEmptyMessage(WELCOME_BOOK_RESOURCE_LOAD_FAILED);
							return;
						}
						// Takes the text after the last separator ('/' on Android), so
						// ".../packs/book.tar" gives "book.tar".
						final String fileName = resourceUrl.substring(resourceUrl.lastIndexOf(File.separatorChar)+1);
						
						// Download rules: no saved time means download; a saved time plus a newer
						// server time means download; an unparsable time means download; an empty
						// server time keeps the local copy.
						boolean need_reload = false;
						String dateFormatter = "yyyy-MM-dd HH:mm:ss";
						SimpleDateFormat sdf = new SimpleDateFormat(dateFormatter);
						
						String dateStrSaved = Util.readTxtFromFile(bookDirStr+"/resource_create_time");
						String dateStrLast = mApp.getCurElecBook().getResource_create_time();
						Log.e(TAG, "SaveTime:" + dateStrSaved);
						Log.e(TAG, "LastTime:" + dateStrLast);
						if(Util.stringIsEmpty(dateStrSaved)) {
							need_reload = true;
						} else {
							if(!Util.stringIsEmpty(dateStrLast)) {
								try {
									Date dateSaved = sdf.parse(dateStrSaved);
									Date dateLast = sdf.parse(dateStrLast);
									if(dateLast.getTime() > dateSaved.getTime()) {
										//已经且更新，需重新下载资源包	
										need_reload = true;
									}
								} catch (Exception e1) {
									need_reload = true;
								}
							}
						}
						File resourceDir = new File(bookDirStr+"/resource"); 
						// A missing, non-directory or empty resource folder also forces a
						// download; the isDirectory check runs first, so list() is called only on
						// a directory.
						if (!resourceDir.exists() || (!resourceDir.isDirectory()) || (!(resourceDir.list().length>0))) {
							need_reload = true;
						}
						
						if(!need_reload) {
							this.sendEmptyMessage(WELCOME_BOOK_RESOURCE_LOAD_DONE);
						} else {
							final String rDirStr = bookDirStr+"/resource";
							// The old resource folder is removed first, so the extracted pack
							// never mixes with stale files.
							if (new File(rDirStr).exists()) {
								Util.deleteDir(rDirStr);
							}
							
							OkHttpUtil.downloadFile(resourceUrl, new ProgressListener() {
								@Override
								public void onProgress(long progress, long total, boolean done){
									// Integer percent: 512 of 1024 bytes gives 50. Integer
									// division reaches 100 only when progress is at least total.
									final int totalProgress = (int)(progress*100/total);
									// Only the exact-completion message carries the file name and
									// arg1 100, which triggers extraction; an overshoot is
									// reported as 99.
									if((totalProgress==100) && (progress==total)) {
										Message msg = new Message();
										msg.what = WELCOME_BOOK_RESOURCE_LOADING;
										
										Bundle bundle =new Bundle();
										bundle.putString("filename", fileName);
						            	msg.arg1 = totalProgress;
						            	msg.setData(bundle);
						            	// sendMessage posts to this handler, so the progress tip
						            	// and extraction run on the main thread.
						            	sendMessage(msg);
										
									} else{
										Message msg = new Message();
					                    msg.what = WELCOME_BOOK_RESOURCE_LOADING;
					                    if(totalProgress==100) {
                                    		//未下载完成时不报100%
					                		msg.arg1 = 99;
					                	} else {
					                		msg.arg1 = totalProgress;
					                	}
					                    sendMessage(msg);
									}
								}
							}, new okhttp3.Callback() {		
								int totalByte = 0;
								@Override
								public void onResponse(Call call, Response response) {
									try {
										if( response!=null ) {
							            	// Streams the body in 2048-byte chunks to
							            	// bookDirStr/fileName, where the LOADING 100 case
							            	// expects the tar.
							            	InputStream is = response.body().byteStream();
							            	File file = new File(bookDirStr, fileName);
							            	FileOutputStream fos = new FileOutputStream(file);
							            	byte[] buf = new byte[2048];
							            	int len = 0;
							            	while ((len = is.read(buf)) != -1) {
							            		fos.write(buf, 0, len);
							            		totalByte += len;
							            	}
							            	fos.flush();
						            		fos.close();                            	                        	                     
						            		is.close();						            		
						            	} else {
						            		// A null response or any read or write error ends the
						            		// load as failed, which opens the bookshelf.
						            		sendEmptyMessage(WELCOME_BOOK_RESOURCE_LOAD_FAILED);
						            	}
									} catch (Exception e) {
										sendEmptyMessage(WELCOME_BOOK_RESOURCE_LOAD_FAILED);
									}
								}
								@Override
								public void onFailure(Call call, IOException e) {
									sendEmptyMessage(WELCOME_BOOK_RESOURCE_LOAD_FAILED);
								}
							}, Constant.DownloadType.Oss);	
						}						
					}
					break;
					case WELCOME_BOOK_RESOURCE_LOADING:
					{
						// A negative arg1 means failure, 100 means the download is complete and
						// extraction starts, and any other value only updates the percent tip.
						if(msg.arg1 < 0) {
							this.sendEmptyMessage(WELCOME_BOOK_RESOURCE_LOAD_FAILED);
						} else if (msg.arg1 == 100) {
							String fileName = msg.getData().getString("filename");
							File tarFile = new File(bookDirStr, fileName);
                            File resDir = new File(bookDirStr+"/resource");
            		        if (!resDir.exists()) {
            		        	resDir.mkdir();
            		        }
            		        try {
								TarUtils.decompressTar(tarFile, resDir.getAbsolutePath(), false);							
							} catch (Exception e) {
								sendEmptyMessage(WELCOME_BOOK_RESOURCE_LOAD_FAILED);
								e.printStackTrace();
								// Leaves the switch after posting the failure, so the tar is kept
								// and no timestamp marker is written.
								break;
							}
            		        // The timestamp marker is written only after a successful extraction,
            		        // so an interrupted load is downloaded again on the next launch.
            		        tarFile.delete();
            		        //加载完成：生成标志文件
            		        Util.writeTxtToFile(mApp.getCurElecBook().getResource_create_time(), bookDirStr,"resource_create_time"); 
            		        // Waits 500 ms before reporting the load done and starting the reader.
            		        sendEmptyMessageDelayed(WELCOME_BOOK_RESOURCE_LOAD_DONE, 500);  //延迟加载
						}else {
							Log.e(TAG, "Downloading last book resource:--------" + msg.arg1 + "%");
							showTipInfo("正在加载资源，已经完成："+msg.arg1+"%");
						}						
					}
					break;
					case WELCOME_BOOK_RESOURCE_LOAD_DONE:
					{
						//图书资源加载完成，进入图书阅读	
						hideTipInfo();						
						sendEmptyMessage(WELCOME_START_READ);
					}
					break;
					case WELCOME_BOOK_RESOURCE_LOAD_FAILED:
					{
						// Clearing the current book makes later code treat it as missing; the
						// screen then moves on to the bookshelf.
						mApp.setCurElecBook(null);
						showTipInfo("资源文件包下载失败-:(", 2000);
						startMainActivity();						
					}
					break;
					case WELCOME_START_READ:
					{
						hideTipInfo();
						tipSoundPlayer.stopVoice(); //关闭加载提示语音
						
						//开始阅读图书：
						Intent mainIntent = new Intent();
						// The reader opens with the saved "lastread_bookpage"; with no current
						// book the bookshelf opens instead.
						if(mApp.getCurElecBook() != null) {
							mainIntent.putExtra("lastread_bookpage", Util.getIntValueFromLocal(WelcomeActivity.this, "lastread_bookpage"));
							mainIntent.setClass(WelcomeActivity.this,ElecInnerPageActivity.class);
							startActivity(mainIntent);
							finish();
						} else {
							startMainActivity();
						}													
					}
					break;
					case WELCOME_START_DEFAULT_MAIN:
					{
						startMainActivity();
					}
					break;
					case WELCOME_START_GET_JSON:
					{
						showTipInfo("正在加载资源，请稍等~~");
					}
					break;
					case ELEC_BOOKSHELF_MSG_GET_BOOKCATEGORY_SUCCESS: {
						String strResponseBookCategAry = msg.getData().getString("HttpResponse");
						// A parsed category list is stored and followed by the detail request for
						// the last-read book; a parse result of null goes to the bookshelf.
						BookCategary bookCategos = EV_BookTools.extractBookCategary(strResponseBookCategAry);
						if(bookCategos!=null){
							mApp.setBookCategory(bookCategos);
							startElecInnerPageActivity();
						}else{
							startMainActivity();
						}
					}
					break;
					case ELEC_BOOKSHELF_MSG_GET_BOOKCATEGORY_FAILED: {
						startMainActivity();
					}
					break;
					case MSG_APP_OSSINFO_SUCCESS:
						String strResponse = msg.getData().getString("HttpResponse");
						Log.e(TAG, "----MAIN MSG: WELCOME_GET_OSSINFO_SUCCESS");
						try {
							JSONObject json = new JSONObject(strResponse);
							// All six fields are read before error_code is checked, so any missing
							// field throws and is handled as MSG_APP_GET_OSSINFO_FAIL.
							int error_code = json.getInt("error_code");
							String ossEndPoint = json.getString("url");
							String accessKeyId = json.getString("accessKeyId");
							String secretKey = json.getString("accessKeySecret");
							String bucketName = json.getString("bucketName");
							int duration = json.getInt("duration");
							if(error_code == 0){
								mApp.setDuration(duration);
								mApp.setOssBucketName(bucketName);
								initOss(ossEndPoint,accessKeyId,secretKey);
								lastOpenBook = Util.getIntValueFromLocal(WelcomeActivity.this, "lastread_bookid");
								Log.e(TAG,"get lastread_bookid:"+lastOpenBook);
								// A negative last-read id means there is no book to reopen, so the
								// bookshelf opens without further requests.
								if(lastOpenBook < 0){
									startMainActivity();
								}else{
									getBookCategory(welcomeHandler,ELEC_BOOKSHELF_MSG_GET_BOOKCATEGORY_SUCCESS,ELEC_BOOKSHELF_MSG_GET_BOOKCATEGORY_FAILED);
								}
							}else {
								sendEmptyMessage(MSG_APP_GET_OSSINFO_FAIL);
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							sendEmptyMessage(MSG_APP_GET_OSSINFO_FAIL);
						}
						break;
					case MSG_APP_GET_OSSINFO_FAIL:
						// Without OSS info no book is loaded; the bookshelf opens directly.
						startMainActivity();
						Log.d(TAG,"get oss info failed!");
						break;
	                default:
	                break;
	            }
	        }
		}	
}
