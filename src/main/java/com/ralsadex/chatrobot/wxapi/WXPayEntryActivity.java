/*
 * Receives WeChat Pay results from the SDK and, on success, asks the backend for the order's state
 * before showing PayResultActivity. onCreate and onNewIntent hand the intent to IWXAPI, which
 * calls onResp. Only an ERR_OK of type 5 starts QueryPayResult, and any other error code shows a
 * toast and closes. The query reply returns through PayQueryHandler to OrderResponse, which stores
 * vipDays in MainApp and reinitializes user info.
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
import com.ralsadex.chatrobot.MainApp;
import com.ralsadex.chatrobot.R;
import com.ralsadex.chatrobot.WXOperation.PayResultActivity;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {
	private Context mContext;
	private IWXAPI api;
	private int vipDays;
	private String tradeState;
	private String timeEnd;
	private String totalFee;
	private String cashFee;
	private String tradeStateDesc;
	/**
	 * Set to true when a query is sent and never reset in this class, so each activity instance
	 * sends at most one query.
	 */
	private boolean singTask=false;
	private MainApp mApp; 
	private ProgressBar loadingProgressBar;
	private TextView loading_text;
	private PayQueryHandler mHandler;
	
	private static final int WX_PAY_QUERY_SUCESS = 1;
	private static final int WX_PAY_QUERY_FAILED = 2;
	private final static String TAG = "WXPayEntryActivity";
	
	/**
	 * returnCode "0" counts as success even when tradeState or vipDays is absent. vipDays reaches
	 * MainApp only when present, then user info is reinitialized and the result screen opens.
	 * Other codes and parse errors show a toast and close.
	 */
	private void OrderResponse(String response) {
		try {
				JSONObject jsonobj = new JSONObject(response);
			    String returnCode= jsonobj.getString("returnCode");
			  
			    if(returnCode.equals("0"))
			    {
			    	if(jsonobj.has("tradeState"))
			    	{
			    		tradeState = jsonobj.getString("tradeState");
			    	    Log.e(TAG, "tradeState = " + tradeState);
			    	}
			    	if(jsonobj.has("vipDays"))
			    	{
			    		vipDays = jsonobj.getInt("vipDays");
			    	    Log.e(TAG, "vipDays = " + vipDays);
			    	    mApp.setVipDays(vipDays);
			    	}
			        mApp.InitUserInfo();
			    	Intent intent = new Intent();
					intent.setClass(WXPayEntryActivity.this, PayResultActivity.class);
					WXPayEntryActivity.this.startActivity(intent);
					finish();
			    }
			    else
			    {
			    	Toast.makeText(this, "查询支付结果失败,", Toast.LENGTH_LONG).show();
			    	finish();
			    }
				
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, "查询支付结果失败",Toast.LENGTH_LONG).show();
				finish();
			}
		}
	
	private void QueryPayResult() {
		// Returning here keeps a second ERR_OK on the same instance from sending another query.
		if(singTask)
			return;
		loadingProgressBar.setVisibility(View.VISIBLE);
		loading_text.setVisibility(View.VISIBLE);
		singTask=true;
		String mUserid = mApp.getCurUserId();
		String mToken = mApp.getCurUserToken(); 
		// The order id comes from MainApp, so it must be stored there before payment starts for
		// the query to name the right order.
		String mOrderId=mApp.getOrderId();
		Log.e(TAG, "mUserid="+mUserid);
		Log.e(TAG, "mOrderId="+mOrderId);
		JSONObject jsonbody = new JSONObject();
	    try{	    
	    	jsonbody.put("deviceIdentify", mApp.getUserUUID());
	    	jsonbody.put("user_id", mUserid);
	    	jsonbody.put("token",mToken);
	    	jsonbody.put("orderId", mOrderId);
	    	
	    	// The reply is posted to mHandler as WX_PAY_QUERY_SUCESS or WX_PAY_QUERY_FAILED.
	    	new HttpPostTask2(mHandler,WX_PAY_QUERY_SUCESS,WX_PAY_QUERY_FAILED,mContext,16000,16000).
			execute(new String[]{"http://api.example:5001/ebook-api/order/wechatorderquery",jsonbody.toString()});  
	    }catch(JSONException ex)
	    {
	    	ex.printStackTrace();
	    	// A JSON build error follows the same failure path as a failed request: a toast, then
	    	// the activity closes.
	    	mHandler.sendEmptyMessage(WX_PAY_QUERY_FAILED);
	    }
	}
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
    	setContentView(R.layout.pay_result);
    	mContext=this; 
    	mHandler=new PayQueryHandler();
    	mApp = MainApp.getInstance();
    	Log.e(TAG,"onCreate=========== ");
        loadingProgressBar = (ProgressBar)findViewById(R.id.wx_pay_result_loading);
		loading_text=(TextView) findViewById(R.id.wx_pay_result_process_text);
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
    	api.handleIntent(getIntent(), this);
	}
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);
        api.handleIntent(intent, this);
    }

	@Override
	public void onReq(BaseReq req) {
		//微信发送请求到应用，请求内容存放在req参数中
	}

	@Override
	public void onResp(BaseResp resp) {
		//微信返回响应到应用，响应内容存放在resp中
		  Log.e(TAG, "onPayFinish, errCode = " + resp.errCode);
		  if(resp.errCode==BaseResp.ErrCode.ERR_OK)
		  {
		      // Only type 5 starts a query. An ERR_OK of any other type leaves the activity open.
		      if(resp.getType()==5){ //微信支付
			  	 QueryPayResult();
		  }
		 }
		 else
		 {
			 Toast.makeText(this, "未完成微信支付订单", Toast.LENGTH_LONG).show();
			 finish();
		 }
		
	}
	
	/**
	 * The handler is created on the main thread in onCreate, so view updates here are allowed.
	 * Both cases hide the loading views before acting on the result.
	 */
	private class PayQueryHandler extends Handler{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
				case WX_PAY_QUERY_SUCESS:
				{
				    loadingProgressBar.setVisibility(View.GONE);//隐藏查询加载提示
					loading_text.setVisibility(View.GONE);
					String response=msg.getData().getString("HttpResponse");
					Log.e(TAG, "httpResponse: "+response);
					OrderResponse(response);
					break;
				}
				case WX_PAY_QUERY_FAILED:
				{
				    loadingProgressBar.setVisibility(View.GONE);//隐藏查询加载提示
					loading_text.setVisibility(View.GONE);
					Toast.makeText(WXPayEntryActivity.this, "查询支付订单失败", Toast.LENGTH_LONG).show();
					// A failed query closes the activity without opening PayResultActivity.
					finish();  //退出查询支付
					break;
				}
				
			}
		}
	}
}
