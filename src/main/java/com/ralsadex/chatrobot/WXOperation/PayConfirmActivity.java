/*
 * Lets a user confirm a VIP card purchase and pay for it through the WeChat SDK. Card id, coupon
 * fields, explanation text and background URL arrive as intent extras. Price, card category and
 * invite eligibility are read from the shared MainApp instance. Pressing pay posts an order
 * request with HttpPostTask2, and the reply comes back through PayConfirmHandler, whose fields are
 * copied into a PayReq before the screen closes. The invite button opens InviteCodeActivity and
 * sets a flag, so the next onResume fetches the coupon, recomputes the price, writes it back into
 * MainApp and redraws the screen.
 */
package com.ralsadex.chatrobot.WXOperation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.chatrobot.CommUtil.GlideBox;
import com.ralsadex.chatrobot.CommUtil.HttpPostTask2;
import com.ralsadex.chatrobot.CommUtil.OssUtil;
import com.ralsadex.chatrobot.MainApp;
import com.ralsadex.chatrobot.R;
import com.ralsadex.chatrobot.ui.login.InviteCodeActivity;
import com.ralsadex.chatrobot.ui.login.LoginUtils;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class PayConfirmActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "PayConfirmActivity";
    /**
     * Message codes passed to HttpPostTask2 as its success and failure values. PayConfirmHandler
     * switches on them, so all four must stay distinct.
     */
    private static final int PAY_CONFIRM_SUCESS = 1;
    private static final int PAY_CONFIRM_FAILED = 2;
    private static final int GET_INVITE_CODE_SUCESS = 3;
    private static final int GET_INVITE_CODE_FAILED = 4;
    /**
     * Created in onCreate on the main thread, so the no-argument Handler binds to the UI looper
     * and handleMessage may touch views directly.
     */
    private PayConfirmHandler mHandler;
    private Context mContext;
    private MainApp mApp;
    private String mToken, mUserid;
    private ImageView confirm_back_btn, confirm_invite_discount_btn;
    private ImageButton wx_pay_btn;
    private TextView price_txt,  card_explain_txt, explain_text;
    private ImageView card_bg_img;
    private ProgressBar loadingProgressBar;
    private int cardCategory, returnCode;
    /**
     * ccCode starts as an empty string, but getOrderValue overwrites it with the intent extra,
     * which is null when that extra is absent.
     */
    private String mVipCardId, ccCode = "";
    private String mPrice;
    private String card_bg_url, explain_txt, pay_price;
    private double ccValue = 0.0;
    private String ccOperate = "";
    /**
     * orderCalc fills these from the coupon and OrderResponse fills them from the server reply.
     * orderDiscountAmount is also sent with the order request.
     */
    private double orderDiscountAmount, orderPayAmount;
    /**
     * Copy of MainApp's invite flag taken in initData; true allows the invite discount button for
     * year cards.
     */
    private boolean invite_btn_flag = true;
    /**
     * Set when the invite screen is opened, so the following onResume knows to fetch the coupon.
     * It is cleared there, so each visit to the invite screen leads to only one request.
     */
    private boolean invite_code_input = false;
    private ImageView light_cartoon;
    //微信支付参数
    private IWXAPI wxApi;
    /**
     * Payment fields are copied from the order reply into the PayReq, and they stay in these
     * fields after the request is sent.
     */
    private String noncestr, timestamp, prepayid, partnerid, orderId, packageSign, server_return_sign;

    private class PayConfirmHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // For the two success codes, the HTTP body is read from the message bundle under
            // "HttpResponse". The failure codes only show a toast and close the screen.
            switch (msg.what) {
                case PAY_CONFIRM_SUCESS: {
                    loadingProgressBar.setVisibility(View.GONE);
                    String httpResponse = msg.getData().getString("HttpResponse");
                    Log.e(TAG, "httpResponse: " + httpResponse);
                    OrderResponse(httpResponse);
                }
                break;

                case PAY_CONFIRM_FAILED: {
                    Toast.makeText(PayConfirmActivity.this, "获取订单失败", Toast.LENGTH_LONG).show();
                    PayConfirmActivity.this.finish();
                }
                break;

                case GET_INVITE_CODE_SUCESS: {
                    loadingProgressBar.setVisibility(View.GONE);
                    String httpResponse = msg.getData().getString("HttpResponse");
                    Log.e(TAG, "httpResponse: " + httpResponse);
                    getInviteCodeResponse(httpResponse);
                }
                break;

                case GET_INVITE_CODE_FAILED: {
                    Toast.makeText(PayConfirmActivity.this, "网络连接错误!", Toast.LENGTH_LONG).show();
                    PayConfirmActivity.this.finish();
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Parses the order reply and, when returnCode is "0", hands the server-signed payment
     * parameters to WeChat. Any missing key throws JSONException and leads to the same failure
     * toast as a non-zero code, and in both of those cases the screen stays open.
     */
    private void OrderResponse(String httpResponse) {
        try {
            JSONObject jsonObject = new JSONObject(httpResponse);
            String ret_code = jsonObject.getString("returnCode");

            if (ret_code.equals("0")) {
                partnerid = jsonObject.getString("partnerid");
                Log.e(TAG, "partnerid = " + partnerid);

                prepayid = jsonObject.getString("prepayid");
                Log.e(TAG, "prepayid = " + prepayid);

                noncestr = jsonObject.getString("noncestr");
                Log.e(TAG, "noncestr = " + noncestr);

                timestamp = jsonObject.getString("timestamp");
                Log.e(TAG, "timestamp = " + timestamp);

                orderId = jsonObject.getString("orderId");
                // The order id is kept in MainApp so it outlives this activity, which finishes
                // right after the payment request.
                mApp.setOrderId(orderId);
                Log.e(TAG, "orderId = " + orderId);

                orderDiscountAmount = jsonObject.getDouble("orderDiscountAmount");
                Log.e(TAG, "orderDiscountAmount = " + orderDiscountAmount);

                orderPayAmount = jsonObject.getDouble("orderPayAmount");
                Log.e(TAG, "orderPayAmount = " + orderPayAmount);

                packageSign = jsonObject.getString("packageSign");
                Log.e(TAG, "packageSign = " + packageSign);

                server_return_sign  = jsonObject.getString("sign");
                Log.e(TAG, "server_return_sign = " + server_return_sign);

                // Every PayReq field except appId and extData is taken as given from the reply,
                // including the server's signature; none is computed on the device.
                PayReq req = new PayReq();
                req.appId = "YOUR_WECHAT_APP_ID";
                req.partnerId = partnerid;
                req.prepayId = prepayid;
                req.packageValue = packageSign;
                req.nonceStr = noncestr;
                req.timeStamp = timestamp;
                req.sign = server_return_sign;
                req.extData = "app data";

                //调用微信 APP支付
                wxApi.sendReq(req);
                // Closing right after sendReq means the payment outcome is not handled here; the
                // screen does not wait for WeChat.
                finish();
            }else{
                Toast.makeText(PayConfirmActivity.this, "获取订单失败", Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(PayConfirmActivity.this, "获取订单失败", Toast.LENGTH_LONG).show();
        }
    }





    /**
     * Handles the coupon reply after a visit to the invite screen. Code "0" copies whichever of
     * the ccCode, ccOperate and ccValue keys are present. When ccEndDate is also present, the
     * invite button is hidden and MainApp's price is replaced by the discounted amount. Code "210"
     * keeps the button available and "209" hides it; both redraw without changing the price. Any
     * other code only shows a toast.
     */
    private void getInviteCodeResponse(String httpResponse) {
        try {
            JSONObject jsonObject = new JSONObject(httpResponse);
            String ret_code = jsonObject.getString("returnCode");
            if(ret_code.equals("0")){
                if(jsonObject.has("ccCode")){
                    ccCode = jsonObject.getString("ccCode");
                }
                if(jsonObject.has("ccOperate")){
                    ccOperate = jsonObject.getString("ccOperate");
                    Log.e(TAG, "ccOperate"+ccOperate);
                }
                if(jsonObject.has("ccValue")){
                    ccValue = jsonObject.getDouble("ccValue");
                }
                if(jsonObject.has("ccEndDate")){
                    // Only the presence of ccEndDate matters here; its value is read but not
                    // stored.
                    jsonObject.getString("ccEndDate");
                    mApp.setInviteFlag(false);
                    orderCalc();
                    // Example: a year card at 198 with ccOperate "-" and ccValue 20 leaves 178 in
                    // MainApp, which initData then shows as "178元/年".
                    mApp.setVipPrice(orderPayAmount);
                }else {
                    mApp.setInviteFlag(true);
                }
                initData();
            }else if(ret_code.equals("210")){
                mApp.setInviteFlag(true);
                initData();
            }else if(ret_code.equals("209")){
                mApp.setInviteFlag(false);
                initData();
            }else {
                Toast.makeText(PayConfirmActivity.this, "网络错误", Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(PayConfirmActivity.this, "--网络错误", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the purchase details passed by the launching screen. It must run before initData,
     * which uses card_bg_url and explain_txt. Missing string extras come back null, and ccValue
     * defaults to 0.
     */
    private void getOrderValue(){
        Intent intent = getIntent();
        mVipCardId = intent.getStringExtra("vipCardId");
        ccCode = intent.getStringExtra("ccCode");
        ccValue = intent.getDoubleExtra("ccValue", 0);
        ccOperate = intent.getStringExtra("ccOperate");
        explain_txt = intent.getStringExtra("explain_text");
        card_bg_url = intent.getStringExtra("bg_url");
        // Stored in MainApp so PayResultActivity can show the same background later.
        mApp.setCardBgUrl(card_bg_url);
        Log.e(TAG, "mVipCardId =" +mVipCardId +" ccCode="+ccCode+ " ccValue="+ccValue+" ccOperate="+ccOperate);
        Log.e(TAG, "explain_txt="+explain_txt);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_pay_confirm);

        mApp = MainApp.getInstance();
        mContext = this;
        mHandler = new PayConfirmHandler();
        mToken = mApp.getCurUserToken();
        mUserid = mApp.getCurUserId();
        getOrderValue();

        // Uses the same app id string as PayReq.appId; onClick and OrderResponse both go through
        // this instance.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        Log.e(TAG, "-------userId=" +mUserid);

        confirm_back_btn = findViewById(R.id.pay_confirm_back_img);
        confirm_invite_discount_btn = findViewById(R.id.pay_confirm_invite_discount_img);
        wx_pay_btn = findViewById(R.id.pay_confirm_btn);
        price_txt = findViewById(R.id.pay_confirm_price_txt);
        card_bg_img = findViewById(R.id.pay_confirm_card_bg);
        card_explain_txt = findViewById(R.id.pay_confirm_card_explain);
        explain_text = findViewById(R.id.pay_confirm_explain_text1);
        loadingProgressBar = findViewById(R.id.pay_confirm_loading);

        confirm_back_btn.setOnClickListener(this);
        confirm_invite_discount_btn.setOnClickListener(this);
        wx_pay_btn.setOnClickListener(this);
        // initData writes to the views bound above, so it has to run after the findViewById calls.
        initData();

        light_cartoon = findViewById(R.id.pay_confirm_light_cartton);
        Animation rotateAnimation = new RotateAnimation(0F, 10F,
                Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF,
                0.63F);
        // CycleInterpolator(1) maps progress t to sin(2πt), so over each 5-second cycle the angle
        // goes 0, +10, 0, −10 and back to 0 degrees, pivoting at half the width and 63% of the
        // height.
        rotateAnimation.setInterpolator(new CycleInterpolator(1.0F));
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(5000L);
        light_cartoon.startAnimation(rotateAnimation);
    }

    /**
     * Redraws from MainApp state: the invite flag and category decide the invite button, and the
     * category picks the heading, price suffix and drawable. It is called from onCreate and again
     * after each handled coupon reply, so it reflects any price written back there. An unknown
     * category leaves the card views unchanged, but the button visibility is still set.
     */
    private void initData(){
        invite_btn_flag = mApp.getInviteFlag();
        cardCategory = mApp.getVipcardCategory();
        // The button shows only when the flag is true and the category is 3; every other
        // combination hides it.
        if(invite_btn_flag == false){
            confirm_invite_discount_btn.setVisibility(View.GONE);//默认隐藏
        }
        else if(invite_btn_flag == true && cardCategory == 3){
            confirm_invite_discount_btn.setVisibility(View.VISIBLE);
        }
        else{
            confirm_invite_discount_btn.setVisibility(View.GONE);//默认隐藏
        }

        String price = String.valueOf(mApp.getVipPrice());
        String oss_url;
        oss_url = OssUtil.getOssUrl(card_bg_url, mApp);
        Log.e(TAG, "oss_url="+oss_url);
        switch(cardCategory){
            case 1: {
                card_explain_txt.setText("周卡权益说明:");
                explain_text.setText(explain_txt);

                // The (int) cast truncates, so a price of 158.4 is shown as "158元/周".
                pay_price = (int) mApp.getVipPrice() + "元/周";
                Log.e(TAG, "pay_price="+pay_price);
                price_txt.setText(pay_price); //显示卡类别和价格
                GlideBox.getInstance().loadNetWorkGifImage(card_bg_img,
                        oss_url, 1, R.drawable.week_card); //显示卡背景
            }
            break;

            case 2: {
                card_explain_txt.setText("月卡权益说明:");
                explain_text.setText(explain_txt);

                pay_price = (int) mApp.getVipPrice() + "元/月";
                Log.e(TAG, "pay_price="+pay_price);
                price_txt.setText(pay_price); //显示卡类别和价格
                GlideBox.getInstance().loadNetWorkGifImage(card_bg_img,
                        oss_url, 1, R.drawable.month_card_bg);
            }
            break;

            case 3: {
                card_explain_txt.setText("年卡权益说明:");
                explain_text.setText(explain_txt);

                pay_price = (int) mApp.getVipPrice() + "元/年";
                Log.e(TAG, "pay_price="+pay_price);
                price_txt.setText(pay_price); //显示卡类别和价格
                GlideBox.getInstance().loadNetWorkGifImage(card_bg_img,
                        oss_url, 1, R.drawable.year_card);
            }
            break;


            case 4: {
                card_explain_txt.setText("体验卡权益说明:");
                explain_text.setText(explain_txt);

                // Category 4 uses the same per-week suffix as category 1.
                pay_price = (int) mApp.getVipPrice() + "元/周";
                Log.e(TAG, "pay_price="+pay_price);
                price_txt.setText(pay_price); //显示卡类别和价格
                GlideBox.getInstance().loadNetWorkGifImage(card_bg_img,
                        oss_url, 1, R.drawable.experience_card);
            }
            break;

            default:
                break;
        }

    }


    @Override
    protected void onResume() {
        // onResume also runs on first launch, but the flag is false then, so the coupon request
        // only follows a visit to the invite screen.
        if(invite_code_input == true){
            invite_code_input = false;
            // While visible, the progress bar also blocks the pay button until the handler hides
            // it again.
            loadingProgressBar.setVisibility(View.VISIBLE);
            String user_id = mApp.getCurUserId();
            String token = mApp.getCurUserToken();
            Log.e(TAG, "user_id ="+user_id);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("deviceIdentify", mApp.getUserUUID());
                jsonObject.put("user_id", user_id);
                jsonObject.put("token", token);
                // The reply returns through mHandler as GET_INVITE_CODE_SUCESS or
                // GET_INVITE_CODE_FAILED. A JSON build error is routed to the same failure path
                // below.
                new HttpPostTask2(mHandler, GET_INVITE_CODE_SUCESS, GET_INVITE_CODE_FAILED, mContext,16000,16000)
                        .execute("http://api.example:5001/ebook-api/user/getCouponcode",
                                jsonObject.toString());

            } catch (JSONException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(GET_INVITE_CODE_FAILED);
            }

        }
        super.onResume();
    }

    /**
     * Applies the coupon to MainApp's current price. "-" subtracts ccValue as a flat amount and
     * records it in orderDiscountAmount. "%" keeps ccValue percent of the price and leaves
     * orderDiscountAmount as it was, so 198 with 80 gives 158.4. Any other operator changes
     * neither amount. ccOperate must be non-null here because equals is called on it.
     */
    private void orderCalc(){
        if(ccOperate.equals("-")){
            orderDiscountAmount = ccValue;
            orderPayAmount = mApp.getVipPrice()-orderDiscountAmount;
        }else if(ccOperate.equals("%")){
            orderPayAmount = mApp.getVipPrice()*ccValue/100.00;
        }

        Log.e(TAG, "orderDiscountAmount =" +orderDiscountAmount +" orderPayAmount="+orderPayAmount);
    }

    /**
     * Posts the order request, and the reply reaches OrderResponse through mHandler. The amounts
     * come from MainApp's price, which already includes any coupon applied by
     * getInviteCodeResponse.
     */
    private void wxchatOrder(){

        mPrice = String.valueOf(mApp.getVipPrice());
        Log.e(TAG, "mPrice="+mPrice +" --mVipCardId="+ mVipCardId);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("deviceIdentify", mApp.getUserUUID());
            jsonObject.put("user_id", mUserid);
            jsonObject.put("token", mToken);
            jsonObject.put("vipCardId", mVipCardId);
            jsonObject.put("orderAmount", mPrice);
            jsonObject.put("orderDiscountAmount", orderDiscountAmount);
            jsonObject.put("orderPayAmount", mPrice);
            jsonObject.put("ccCode", ccCode);

            new HttpPostTask2(mHandler, PAY_CONFIRM_SUCESS, PAY_CONFIRM_FAILED, mContext,16000,16000)
                    .execute("http://api.example:5001/ebook-api/order/getwechatorder",
                            jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(PAY_CONFIRM_FAILED);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();

        switch (v.getId()){
            case R.id.pay_confirm_back_img:
                PayConfirmActivity.this.finish();
                break;

            case R.id.pay_confirm_btn:
                // A visible progress bar means a request is in flight, so repeated taps post no
                // second order.
                if(loadingProgressBar.getVisibility() == View.VISIBLE)
                    return;
                // 启动微信支付功能
                if(wxApi.isWXAppInstalled() && Constants.wxAppInstalledCheck(PayConfirmActivity.this)) {
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    wxchatOrder();
                }else{
                    Toast.makeText(PayConfirmActivity.this, "您还没有安装微信", Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.pay_confirm_invite_discount_img:
                // Set before leaving, so that onResume on return issues the coupon request.
                invite_code_input = true;
                intent.setClass(PayConfirmActivity.this, InviteCodeActivity.class);
                intent.putExtra("input_type", LoginUtils.INVITE_INPUT_TYPE_WXPAY);
                intent.setClass(PayConfirmActivity.this, InviteCodeActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }
}
