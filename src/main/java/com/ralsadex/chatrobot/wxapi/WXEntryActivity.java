/*
 * Handles results that the WeChat SDK delivers to this activity, both for login authorization and
 * for message sharing. onCreate and onNewIntent pass the incoming intent to the IWXAPI, which
 * calls back onResp. A successful auth code is posted to the backend for validation. The reply
 * decides what comes next: log in with the returned phone and password, go to phone binding with
 * the openId, or return to LoginActivity. Both network calls run through HttpPostTask2, which
 * reports back to WXLoginHandler with the message codes declared here. Share results only set the
 * app's share flag and close the activity.
 */
package com.ralsadex.chatrobot.wxapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.chatrobot.CommUtil.HttpPostTask2;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.MainApp;
import com.ralsadex.chatrobot.MyElecBookActivity;
import com.ralsadex.chatrobot.R;
import com.ralsadex.chatrobot.ui.login.LoginActivity;
import com.ralsadex.chatrobot.ui.login.LoginUtils;
import com.ralsadex.chatrobot.ui.login.PhoneBindActivity;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
	private IWXAPI wxapi;
	private Context mContext;
	private MainApp mApp;
	private ProgressBar loadingProgressBar;
	private TextView loading_text;
	/**
	 * Receives the outcome messages of both HTTP requests. It must exist before any request
	 * starts, because HttpPostTask2 is given this reference.
	 */
	private WXLoginHandler mHandler;
	/**
	 * phoneStr and passwordStr are set by wxLoginProcess and written to MainApp again by
	 * WXLoginResponse once the login reply carries a userId.
	 */
	private String phoneStr;
	private String passwordStr;
	private String openId;
	private String validateState;
	
	/**
	 * These are the what-values handed to HttpPostTask2 as success and failure codes.
	 * WXLoginHandler switches on them, so they must stay distinct within this activity.
	 */
	private static final int WX_LOGIN_SUCCESS = 1;
	private static final int WX_LOGIN_FAILED = 2;
	private static final int WX_CONFIRM_SUCESS = 3;
	private static final int WX_CONFIRM_FAILED= 4;
	
	private final static String TAG = "WXEntryActivity";
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.e(TAG, "onNewIntent-----------");
		setIntent(intent);
		wxapi.handleIntent(intent, this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		 super.onCreate(savedInstanceState);
		 Log.e(TAG, "onCreate-----------");
		 setFullScreen();
		 setContentView(R.layout.activity_wxentry);
		 mContext = this;
		 mApp = MainApp.getInstance();
		 // The handler is built before handleIntent at the end of onCreate, because onResp may
		 // start a request that posts to it.
		 mHandler = new WXLoginHandler();
		 Log.e(TAG, "---mHandler =" + mHandler);
		 // WXConfirmProcess shows these views. WXLoginHandler hides them only on login success or
		 // on a failure.
		 loadingProgressBar = (ProgressBar)findViewById(R.id.wx_process_loading);
		 loading_text=(TextView) findViewById(R.id.wx_process_text);
		 //通过WXAPIFactory工厂，获取IWXAPI的实例
		 wxapi = WXAPIFactory.createWXAPI(this,"YOUR_WX_APP_ID",false);
		 /**
	      * 如果没回调onResp，八成是这句没有写
	     */
	     wxapi.handleIntent(getIntent(), this);
	}
	
	//callback method
	@Override
	public void onReq(BaseReq req) {
	     Log.e(TAG, "onNewIntent-----------");
	}

	//callback method
	@Override
	public void onResp(BaseResp resp) {
		Log.e(TAG, "-----errCode = "+resp.errCode);
		
		Log.e(TAG, "-1--mHandler =" + mHandler);
	    // The outer switch picks by result code and the inner ones by request type.
	    // COMMAND_SENDAUTH comes from a login authorization and COMMAND_SENDMESSAGE_TO_WX from
	    // sharing. Any other type matches no inner case, so the activity is not finished.
	    switch (resp.errCode) {
	       case BaseResp.ErrCode.ERR_AUTH_DENIED:
	       /*****************************************
	        * 表示第三方向微信请求的登录授权（获取Access_Token或者以code换取AccessToken）被用户拒绝
	        * 第三方收到后自己处理 
	       ****************************************/
	    	   Log.e(TAG, "Type = "+resp.getType());
	    	   switch(resp.getType()){
	    	   case ConstantsAPI.COMMAND_SENDAUTH:
	    		   Log.e(TAG, "用户拒绝了登录授权");
		           Intent intent = new Intent();
	               intent.setClass(WXEntryActivity.this, LoginActivity.class);
	               startActivity(intent);
	               finish();
	               break;
	    	   case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
	    		   // A denied share records false in the app's share flag before closing.
	    		   mApp.setShareFlag(false);
	    		   finish();
	    		   break;
	    	   }
	    	   break;
	       case BaseResp.ErrCode.ERR_OK:
	    	    Log.e(TAG, "Type = "+resp.getType());
	    	    switch(resp.getType()){
	    	    case ConstantsAPI.COMMAND_SENDAUTH:
				    // The cast is valid only because the type is COMMAND_SENDAUTH, whose responses
				    // are SendAuth.Resp. The one-time code is handed to the backend rather than
				    // used locally.
				    String code = ((SendAuth.Resp) resp).code;
				    Log.e(TAG, "Wx return code ="+code);
				//授权成功，将微信授权的CODE发送到自己后台验证
				    WXConfirmProcess(code);
				// The activity stays open, showing progress, until WXLoginHandler receives the
				// confirm result.
				break;
	    	    case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
	    	    	mApp.setShareFlag(true);
	    	    	finish();
	    	    	break;
	    	    }
	            break;
	    	
	       case BaseResp.ErrCode.ERR_USER_CANCEL:
	    	   Log.e(TAG, "Type = "+resp.getType());
	    	   switch(resp.getType()){
	    	   case ConstantsAPI.COMMAND_SENDAUTH:
	    	/*****************************************
	         * 表示用户放弃登录授权
	         * 第三方收到后自己处理 
	        ****************************************/
		       Log.e(TAG, "用户取消了登录授权" );
	    
		       Intent intent = new Intent();
	           intent.setClass(WXEntryActivity.this, LoginActivity.class);
	           startActivity(intent);
	           finish();
	               break;
	    	  case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
	    		  mApp.setShareFlag(false);
	    		  finish();
	    		  break;
	    	   }
	           break;
	       // For any other error code, only share results close the activity. An auth result with
	       // such a code leaves it on screen.
	       default:
	    	   if(resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX){
	    		   Log.e(TAG, ">>>errCode = "+resp.errCode);
	    		   finish();
	    	   }
	           break;
	         }	 
	}
	
	/*微信授权成功获取CODE,将CODE、用户ID、设备唯一识别码和TOKEN发送到自己后台验证
	 * 返回的信息包括OPENID
	 */
	private void WXConfirmProcess(String code)
	{
		// Progress shown here stays visible through the follow-up login request, since the
		// confirm-success path does not hide it.
		loadingProgressBar.setVisibility(View.VISIBLE);
		loading_text.setVisibility(View.VISIBLE);
		Log.e(TAG, "CODE ="+code);
		JSONObject jsonbody = new JSONObject();
		try{
			    // The body pairs the code with the current user id, device UUID and token as
			    // MainApp holds them at this moment.
			    jsonbody.put("user_id",mApp.getCurUserId());
	    	    jsonbody.put("deviceIdentify", mApp.getUserUUID());
	    	    jsonbody.put("token",mApp.getCurUserToken());
	    	    jsonbody.put("code",code);
	    	    
              // Success posts WX_CONFIRM_SUCESS, which is routed to WXConfirmResponse. Failure
              // posts WX_CONFIRM_FAILED, which goes through the shared failure path.
              new HttpPostTask2(mHandler, WX_CONFIRM_SUCESS,WX_CONFIRM_FAILED,mContext,16000,16000).
		     execute(new String[]{"http://api.example:5001/ebook-api/wechatlogin/wechatvalidate",jsonbody.toString()});    
		}catch(JSONException ex){
			ex.printStackTrace();
			// A JSON build error goes through the same failure message, so the user still ends up
			// on LoginActivity.
			mHandler.sendEmptyMessage(WX_CONFIRM_FAILED);
		}
		
	}
	/*
	 * login return information ,check retuenCode and also cache login info as ana input account
	 */
	private void WXLoginResponse(String httpresponse) {
		try {
			// Login completes only on returnCode "0" with both token and userId present. If either
			// is missing, a toast shows and LoginActivity opens after 3000 ms. Codes 203, 204, 215
			// and -1 show a toast and return at once. Any other code matches no branch and does
			// nothing.
			JSONObject jsonobj = new JSONObject(httpresponse);
			String returnCode= jsonobj.getString("returnCode");
			
			if(returnCode.equals("0"))
			{
				if(jsonobj.has("token"))
				{
					String mToken=jsonobj.getString("token");
					Log.e(TAG, "token received");
					// The token is stored before userId is checked, so a reply with a token but no
					// userId still replaces the stored token.
					mApp.setCurUserToken(mToken);
				}
				else
				{
					Toast.makeText(this, "后台返回参数异常,绑定失败", Toast.LENGTH_LONG).show();
					// The delay lets the long toast be read before switching screens. The return
					// below skips the remaining steps.
					new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent();
		 	     		intent.setClass(WXEntryActivity.this, LoginActivity.class);
		 	     		startActivity(intent);
		 	     	   finish();
					}
					}, 3000);
					return;
				}
				
				if(jsonobj.has("userId"))
				{
					String mUserId=jsonobj.getString("userId");
					mApp.setCurUserId(mUserId);
					// The credentials recorded by wxLoginProcess are stored again, next to the new
					// user id.
					mApp.setPhoneNum(phoneStr); //save login info 
					mApp.setPassword(passwordStr);
					Log.e(TAG, "login info saved");
				}
				else
				{
					Toast.makeText(this, "后台返回参数异常,绑定失败", Toast.LENGTH_LONG).show();
					new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent();
		 	     		intent.setClass(WXEntryActivity.this, LoginActivity.class);
		 	     		startActivity(intent);
		 	     	   finish();
					}
					}, 3000);
					return;
				}
				// Runs only after both the token and the user id have been stored.
				mApp.InitUserInfo();
				
				Intent intent = new Intent();
     	     	intent.setClass(WXEntryActivity.this, MyElecBookActivity.class);
     	     	startActivity(intent);
     	     	finish();	

			}
			else if(returnCode.equals("203"))
			{
				Toast.makeText(this, "用户不存在", Toast.LENGTH_LONG).show();
 	     		Intent intent = new Intent();
 	     		intent.setClass(WXEntryActivity.this, LoginActivity.class);
 	     		startActivity(intent);
 	     	   finish();
			}
			else if(returnCode.equals("204"))
			{
				Toast.makeText(this, "用户密码错误", Toast.LENGTH_LONG).show();
 	     		Intent intent = new Intent();
 	     		intent.setClass(WXEntryActivity.this, LoginActivity.class);
 	     		startActivity(intent);
 	 			finish();
			}
			else if(returnCode.equals("215"))
			{
				Toast.makeText(this, "用户登录数超限制", Toast.LENGTH_LONG).show();
 	     		Intent intent = new Intent();
 	     		intent.setClass(WXEntryActivity.this, LoginActivity.class);
 	     		startActivity(intent);
 	     	   finish();	
			}
			else if(returnCode.equals("-1"))
			{
				Toast.makeText(this, "接口响应系统错误", Toast.LENGTH_LONG).show();
 	     		Intent intent = new Intent();
 	     		intent.setClass(WXEntryActivity.this, LoginActivity.class);
 	     		startActivity(intent);
 	     		finish();
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
			Toast.makeText(this, "微信绑定失败", Toast.LENGTH_LONG).show();
 		    Intent intent = new Intent();
         	intent.setClass(WXEntryActivity.this, LoginActivity.class);
         	startActivity(intent);
         	finish();	
		}
		
	}
	
	/**
	 * Logs in with the phone and password returned by validation. The request is tagged with
	 * channel "1" and the openId as channelId. The values are kept on the activity and stored in
	 * MainApp before the request is sent.
	 */
	private void wxLoginProcess(String phoneNum,String password,String openId)
	{
          this.phoneStr=phoneNum;
          this.passwordStr=password;
          this.openId =openId;
          mApp.setPhoneNum(phoneStr);
          mApp.setPassword(passwordStr);
          String uuid = mApp.getUserUUID();
          String mLocation=mApp.getUserLocation();
          Log.e(TAG, "=====================openid=" + openId);
          Log.e(TAG, "=====================macAddr=" + uuid);
          Log.e(TAG, "--phone=" + phoneStr);
          Log.e(TAG, "=====================location=" + mLocation);
          JSONObject jsonbody = new JSONObject();
		  try{
        	    jsonbody.put("phone", phoneStr);
        	    jsonbody.put("password", passwordStr);
        	    jsonbody.put("location",mLocation);
        	    jsonbody.put("deviceIdentify", uuid);
        	    jsonbody.put("osType",LoginUtils.OSTYPE);
        	    jsonbody.put("channel", "1");
        	    jsonbody.put("channelId",openId);
        	    jsonbody.put("app_ver", Util.getLocalVersion(WXEntryActivity.this));
        	    
          // The reply arrives either as WX_LOGIN_SUCCESS, handled by WXLoginResponse, or as
          // WX_LOGIN_FAILED.
          new HttpPostTask2(mHandler,WX_LOGIN_SUCCESS,WX_LOGIN_FAILED,mContext,16000,16000).
		  execute(new String[]{"http://api.example:5001/ebook-api/auth/login",jsonbody.toString()});
		  }catch(JSONException ex)
		  {
			  ex.printStackTrace();
			  mHandler.sendEmptyMessage(WX_LOGIN_FAILED);
		  }
		  
	}
	/**
	 * When returnCode is "0", validateState chooses the next step. "1" means credentials are
	 * already bound and login proceeds. "0" means this device is binding for the first time, and
	 * PhoneBindActivity receives the openId. Any other value counts as a failure. A missing key
	 * makes getString throw JSONException, which also ends on LoginActivity.
	 */
	private void WXConfirmResponse(String response) {
		
		try {
			JSONObject jsonobj = new JSONObject(response);
			String returnCode= jsonobj.getString("returnCode");
			
			if(returnCode.equals("0"))
			{
				validateState=jsonobj.getString("validateState");
				if(validateState.equals("1")) //授权成功
				{
					//这里需要将微信用户的ID、密码写入独有的设备,实现微信登录
					String phoneNum=jsonobj.getString("phone");
					String password=jsonobj.getString("password");
					String openId=jsonobj.getString("openId");
					wxLoginProcess(phoneNum,password,openId);
				}
				else if(validateState.equals("0")) //第一次本设备绑定微信
				{
					String openId=jsonobj.getString("openId");
					Log.e(TAG, "openId ="+openId);		
					Intent intent = new Intent();
					// The extra key is lowercase "openid", unlike the JSON field "openId".
					intent.putExtra("openid", openId);
 	     			intent.setClass(WXEntryActivity.this, PhoneBindActivity.class);
 	     			startActivity(intent);
 	     			finish();
				}
				else //授权失败
				{
					Toast.makeText(this, "微信授权失败", Toast.LENGTH_LONG).show();
 				    Intent intent = new Intent();
 	     			intent.setClass(WXEntryActivity.this, LoginActivity.class);
 	     		    startActivity(intent);
 	 			    finish();
				}
				

			}
			else
			{
				Toast.makeText(this, "微信授权失败", Toast.LENGTH_LONG).show();
 				Intent intent = new Intent();
 	     		intent.setClass(WXEntryActivity.this, LoginActivity.class);
 	     		startActivity(intent);
 	 			finish();
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
			Toast.makeText(this, "微信授权失败", Toast.LENGTH_LONG).show();
			 Intent intent = new Intent();
 	     	  intent.setClass(WXEntryActivity.this, LoginActivity.class);
 	     	  startActivity(intent);
 	     	  finish();
		}
		
	}
	
	/**
	 * The handler is created in onCreate on the main thread, so handleMessage runs there and may
	 * touch views. The response body is read from the "HttpResponse" key of the message data.
	 */
	public class WXLoginHandler extends Handler{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
				// Only login success hides progress. Confirm success leaves it visible, because a
				// login request may follow.
				case WX_LOGIN_SUCCESS:
				{
					loadingProgressBar.setVisibility(View.GONE);//隐藏登录加载提示
					loading_text.setVisibility(View.GONE);
					String response=msg.getData().getString("HttpResponse");
					Log.e(TAG, "httpResponse received");
					WXLoginResponse(response);
					break;
				}
				case WX_CONFIRM_SUCESS:
				{
					Log.e(TAG, "WX_CONFIRM_SUCESS");
					String response=msg.getData().getString("HttpResponse");
					Log.e(TAG, "httpResponse received");
					WXConfirmResponse(response);
					break;
				}
				// Both failures share one path: a toast, hidden progress, and a return to
				// LoginActivity. For messages sent with sendEmptyMessage, getData is empty, so the
				// logged response is null.
				case WX_LOGIN_FAILED:
				case WX_CONFIRM_FAILED:
				{
					String response=msg.getData().getString("HttpResponse");
					Log.e(TAG, "error httpResponse: "+response);
					Toast.makeText(WXEntryActivity.this, "绑定失败", Toast.LENGTH_SHORT).show();
					loadingProgressBar.setVisibility(View.GONE);//隐藏登陆加载提示
					loading_text.setVisibility(View.GONE);
					Intent intent = new Intent();
     	     	    intent.setClass(WXEntryActivity.this, LoginActivity.class);
     	     	    startActivity(intent);
     	     	    finish();
					break;
				}
		   }
		}
	}
}
