/*
 * Shows a VIP card purchase screen, fills it from two server responses, and hands the chosen card
 * and its price to PayConfirmActivity. Each onResume posts two JSON requests through
 * HttpPostTask2, one for the card list and one for coupon data, and their results come back as
 * messages to GetVipInformHandler on the UI thread. The card list fills the week, month, year and
 * experience card views and stores their ids, prices and image paths in fields. The coupon
 * response then sets the year card's displayed price, and a click reads these fields into the
 * purchase intent. A loading bar stays visible until both requests succeed, and buy clicks are
 * ignored while it shows.
 */
package com.ralsadex.chatrobot.WXOperation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WXPayActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "WXPayActivity";


    private MainApp mApp;
    private GetVipInformHandler mHandler;
    private Context mContext;
    /**
     * Message codes passed to HttpPostTask2 and switched on in GetVipInformHandler, one success
     * and one failure code per request.
     */
    private static final int GET_INVITE_CODE_SUCESS = 1;
    private static final int GET_INVITE_CODE_FAILED = 2;
    private static final int GET_VIP_CARD_INFO_SUCESS = 3;
    private static final int GET_VIP_CARD_INFO_FAILED = 4;

    private ImageView back_btn;
    private ImageView month_card_bg;
    private ImageView year_card_bg;
    private ImageView week_card_bg;
    private ImageView week_card_light;

    private ImageView invite_discount_btn;
    private Button year_card_buy_btn;
    private Button month_card_buy_btn;
    private Button week_card_buy_btn;
    private TextView year_card_description;
    private TextView month_card_description;
    private TextView week_card_description;
    private TextView old_price_txt;
    private TextView discount_times_tips;
    private LinearLayout week_card_layout;
    private ProgressBar loadingProgressBar;

    /**
     * Ids and image paths of the current cards, taken from the card list and forwarded as intent
     * extras when a card is bought.
     */
    private String year_card_id;
    private String month_card_id;
    private String week_card_id;
    private String year_card_bg_url;
    private String month_card_bg_url;
    private String week_card_bg_url;

    /**
     * Present prices per card kind, read from the card list; year_card_price is also the base for
     * the coupon discount in orderCalc.
     */
    private double year_card_price;
    private double month_card_price;
    private double week_card_price;
    private double new_card_price;
    private double mPrice;

    /**
     * experince_flag is set once a category 4 card has been handled, so later category 1 entries
     * in the same list are ignored; new_card_buy chooses which of those two prices and categories
     * the shared week slot sells.
     */
    private boolean experince_flag = false;
    /**
     * Set when the coupon response carries a non-zero code other than the ones that call
     * orderCalc, so the discount tips are hidden and the undiscounted year price is used; cleared
     * again on each onResume.
     */
    private boolean invite_tips_clear = false;
    private int vipCardNum =0;
    private boolean new_card_buy = false;

    /**
     * Coupon data from the coupon response: invite_tips is shown as the discount's end text,
     * ccOperate and ccValue drive orderCalc, and ccCode is sent only with a year card purchase.
     */
    private String invite_tips = "";
    private String ccCode = "";
    private String ccOperate = "";
    private double ccValue = 0;
    private double orderDiscountAmount;
    /**
     * Year card price after any coupon, shown on the year buy button and used as the price when
     * the year card is bought.
     */
    private double orderPayAmount;
    private List<VipCardsInfo> mVipcardInfo = null;
    /**
     * Each flag is set by the success message of its own request; the loading bar is hidden only
     * when both are true.
     */
    private boolean getInviteInfoOk = false;
    private boolean getVipCardInfoOk = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_wxpay);
        mApp = MainApp.getInstance();
        // Starts with the invite flag cleared so the year card view does not reflect a flag left
        // over from an earlier screen until the coupon response sets it again.
        mApp.setInviteFlag(false);
        mContext = this;
        // Created on the UI thread, so HttpPostTask2 results are handled there and may touch views
        // directly.
        mHandler = new GetVipInformHandler();
        mVipcardInfo = new ArrayList<VipCardsInfo>();

        back_btn = (ImageView)findViewById(R.id.wx_pay_back_img);
        invite_discount_btn = (ImageView)findViewById(R.id.invite_discount_img);

        year_card_buy_btn = (Button)findViewById(R.id.btn_buy_year_card);
        month_card_buy_btn = (Button)findViewById(R.id.btn_buy_month_card);
        week_card_buy_btn = (Button)findViewById(R.id.btn_buy_experience_card);

        old_price_txt = (TextView)findViewById(R.id.old_price_tips);
        discount_times_tips = (TextView) findViewById(R.id.discount_times_txt);

        year_card_description = (TextView)findViewById(R.id.year_discount_explain_text1);
        month_card_description = (TextView)findViewById(R.id.month_discount_explain_text1);
        week_card_description = (TextView)findViewById(R.id.week_discount_explain_text1);

        week_card_light = (ImageView)findViewById(R.id.new_card_light_img);
        week_card_bg = (ImageView)findViewById(R.id.week_card_bg);
        month_card_bg = (ImageView)findViewById(R.id.month_card_bg_img);
        year_card_bg = (ImageView)findViewById(R.id.year_card_bg);
        week_card_layout =(LinearLayout)findViewById(R.id.week_card_layout);

        loadingProgressBar = (ProgressBar)findViewById(R.id.vip_card_loading);

        back_btn.setOnClickListener(this);
        invite_discount_btn.setOnClickListener(this);

        year_card_buy_btn.setOnClickListener(this);
        month_card_buy_btn.setOnClickListener(this);
        week_card_buy_btn.setOnClickListener(this);

         // The card images act as buy buttons too, and onClick treats each one like the matching
         // buy button.
         week_card_bg.setOnClickListener(this);
         month_card_bg.setOnClickListener(this);
         year_card_bg.setOnClickListener(this);
    }

    private void initCardInfoView()
    {
        int i;
        // Reset before each pass, so only an experience card in the current list can block the
        // week card.
        experince_flag = false;
        vipCardNum = mVipcardInfo.size();
        Log.e(TAG,"-----card list size = "+ mVipcardInfo.size());
        // With fewer than three cards the week/experience slot is hidden; with three or more it is
        // shown even if no category 1 or 4 card is present.
        if(mVipcardInfo.size()<3)
        {
             week_card_layout.setVisibility(View.GONE);
             week_card_light.setVisibility(View.GONE);
        }
        else
        {
            week_card_layout.setVisibility(View.VISIBLE);
            week_card_light.setVisibility(View.VISIBLE);

        }

        for (i=0; i<mVipcardInfo.size();i++)
        {
            VipCardsInfo vipCardsInfo = mVipcardInfo.get(i);

            // Category numbers pick the slot: 1 and 4 share the week slot, 2 is month, 3 is year.
            // If a category 1 card comes before a category 4 card, the category 4 card overwrites
            // the slot. If it comes after, the category 1 card is skipped because experince_flag
            // is set.
            switch (vipCardsInfo.getVip_category())
            {
                case 1: //week card
                    if(experince_flag)
                    {

                    }
                    else {
                        Log.e(TAG,"week card");
                        new_card_buy = true;
                        week_card_price = vipCardsInfo.getVip_presentPrice();
                        // The price is cast to int for display, so a price of 9.9 shows as 9 on
                        // the button.
                        week_card_buy_btn.setText((int) week_card_price + "\u5143/\u5468");
                        week_card_description.setText(vipCardsInfo.getVip_description());
                        week_card_id = vipCardsInfo.getVipCardId();
                        // OssUtil turns the stored picture path into a loadable URL, while the raw
                        // path is kept in the bg_url field for the next screen.
                        String urlPic = OssUtil.getOssUrl(vipCardsInfo.getVip_picUrl(),mApp);
                        week_card_bg_url = vipCardsInfo.getVip_picUrl();
                        GlideBox.getInstance().loadNetWorkGifImage(week_card_bg, urlPic, 1, R.drawable.week_card);

                    }
                    break;

                case 2: //month card
                    Log.e(TAG,"month card");
                    month_card_price = vipCardsInfo.getVip_presentPrice();
                    month_card_buy_btn.setText((int) month_card_price + "\u5143/\u6708");
                    month_card_description.setText(vipCardsInfo.getVip_description());
                    month_card_id = vipCardsInfo.getVipCardId();
                    String urlPic_month = OssUtil.getOssUrl(vipCardsInfo.getVip_picUrl(),mApp);
                    month_card_bg_url = vipCardsInfo.getVip_picUrl();
                    GlideBox.getInstance().loadNetWorkGifImage(month_card_bg, urlPic_month, 1, R.drawable.month_card_bg);

                    break;

                case 3: //year card
                    Log.e(TAG,"year card");
                    year_card_price = vipCardsInfo.getVip_presentPrice();
                    // The year price is also stored in MainApp, and inviteInfoInitView shows it
                    // when no discount applies.
                    mApp.setVipPrice(year_card_price);
                    // old_price_txt shows the undiscounted year price; inviteInfoInitView strikes
                    // it through when a discount is shown.
                    old_price_txt.setText((int) year_card_price + "\u5143/\u5e74");
                    year_card_buy_btn.setText((int) year_card_price + "\u5143/\u5e74");
                    year_card_description.setText(vipCardsInfo.getVip_description());
                    year_card_id = vipCardsInfo.getVipCardId();
                    String urlPic_year = OssUtil.getOssUrl(vipCardsInfo.getVip_picUrl(),mApp);
                    year_card_bg_url = vipCardsInfo.getVip_picUrl();
                    GlideBox.getInstance().loadNetWorkGifImage(year_card_bg, urlPic_year, 1, R.drawable.year_card);

                    break;
                case 4:  //experience card
                    Log.e(TAG,"new card");
                    new_card_buy = false;
                    experince_flag = true;
                    new_card_price = vipCardsInfo.getVip_presentPrice();
                    week_card_buy_btn.setText((int)new_card_price + "\u5143/\u5468");
                    week_card_description.setText(vipCardsInfo.getVip_description());
                    week_card_id = vipCardsInfo.getVipCardId();
                    String urlPic_Newcard = OssUtil.getOssUrl(vipCardsInfo.getVip_picUrl(),mApp);
                    week_card_bg_url = vipCardsInfo.getVip_picUrl();
                    GlideBox.getInstance().loadNetWorkGifImage(week_card_bg, urlPic_Newcard, 1, R.drawable.experience_card);

                    break;
                default:
                    break;
            }
        }
    }

    // "-" subtracts ccValue from the year card price, "%" scales it by ccValue percent
    private void orderCalc()
    {
           // With "-" and ccValue 30 on a 198 year price, the pay amount is 168. With "%" and
           // ccValue 80, it is 158.4 and the button shows 158. Any other operator leaves
           // orderPayAmount at its earlier value, which is 0 before the first calculation.
           if(ccOperate.equals("-"))
           {
               orderDiscountAmount = ccValue;
               orderPayAmount = year_card_price - orderDiscountAmount;
           }
           else if(ccOperate.equals("%"))
           {
               // This branch sets only the pay amount; orderDiscountAmount keeps whatever value it
               // had before.
               orderPayAmount = year_card_price * ccValue /100;
           }
        Log.e(TAG,"orderDiscountAmount =" + orderDiscountAmount +" orderPayAmount="+orderPayAmount);
    }

    /**
     * Updates the year card's price display from the coupon state. Its price values come from the
     * card list response, so the result depends on that response having been parsed first.
     */
    private void inviteInfoInitView()
    {
        // A false invite flag means a discount period applies: either the discounted price with
        // its end date, or, after a cleared tip, the plain stored price with the tips hidden. In
        // both cases the invite button is hidden.
        if(mApp.getInviteFlag() == false)
        {
            if (invite_tips_clear) {
                discount_times_tips.setVisibility(View.GONE);
                old_price_txt.setVisibility(View.GONE);
                orderPayAmount = mApp.getVipPrice();
            } else {
                discount_times_tips.setVisibility(View.VISIBLE);
                old_price_txt.setVisibility(View.VISIBLE);
                    orderCalc();
            }
            year_card_buy_btn.setText((int) orderPayAmount + "\u5143/\u5e74");
            discount_times_tips.setText("\u4f18\u60e0\u7ed3\u675f\u65e5\u671f:"+invite_tips);
            invite_discount_btn.setVisibility(View.GONE);
            // Sets the strike-through flag on the old-price text, so it reads as the price before
            // the discount.
            old_price_txt.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else
        {
            // When the invite flag is true there is no discount to show, so the year button shows
            // the stored year price and the invite button is offered instead.
            orderPayAmount = mApp.getVipPrice();
            year_card_buy_btn.setText((int) orderPayAmount + "\u5143/\u5e74");
            discount_times_tips.setVisibility(View.GONE);
            old_price_txt.setVisibility(View.GONE);
            invite_discount_btn.setVisibility(View.VISIBLE);
        }
    }

    private void getInviteCodeResponse(String httpResponse)
    {
        try {
            JSONObject jsonObject = new JSONObject(httpResponse);
            String returnCode = jsonObject.getString("returnCode");
            // For code "0", a ccEndDate field means a discount is active and its date becomes the
            // tip text; without it the screen offers the invite button. The cc fields are read
            // only when present, so missing ones keep their earlier values.
            if (returnCode.equals("0")) {
                    if(jsonObject.has("ccEndDate")) {
                        invite_tips = jsonObject.getString("ccEndDate");
                        mApp.setInviteFlag(false);
                    }
                    else
                    {
                        mApp.setInviteFlag(true);
                    }
                    if(jsonObject.has("ccCode"))
                    {
                        ccCode = jsonObject.getString("ccCode");
                    }
                    if(jsonObject.has("ccOperate"))
                    {
                        ccOperate = jsonObject.getString("ccOperate");
                    }
                    if(jsonObject.has("ccValue"))
                    {
                        Log.e(TAG,"ccValue"+ ccValue);
                        ccValue = jsonObject.getDouble("ccValue");
                    }

                    inviteInfoInitView();

            }
            else
                if(returnCode.equals("209"))
                {
                    invite_tips_clear = true;
                    mApp.setInviteFlag(false);
                    inviteInfoInitView();
                }
                else
                    if(returnCode.equals("210"))
                    {
                        invite_tips_clear = true;
                        mApp.setInviteFlag(true);
                        inviteInfoInitView();
                    }
                    else
                        if(returnCode.equals("303"))
                       {
                            invite_tips_clear = true;
                            mApp.setInviteFlag(true);
                            inviteInfoInitView();
                        }
                        else
                            if(returnCode.equals("304"))
                            {
                                invite_tips_clear = true;
                                mApp.setInviteFlag(true);
                                inviteInfoInitView();
                            }
                        else
                            if(returnCode.equals("305"))
                            {
                                invite_tips_clear = true;
                                mApp.setInviteFlag(true);
                                inviteInfoInitView();
                             }

            } catch (JSONException e) {
            e.printStackTrace();
            // A reply that is not valid JSON, or one with no returnCode, shows a toast and leaves
            // the screen open.
            Toast.makeText(this, "--\u7f51\u7edc\u9519\u8bef", Toast.LENGTH_LONG).show();
        }
    }
    private void getVipCardResponse(String httpResponse)
    {
        try {
            JSONObject jsonObject = new JSONObject(httpResponse);
            String returnCode = jsonObject.getString("returnCode");
            // On code "0", the card list is rebuilt from the "cards" array and then drawn.
            // Clearing the list first keeps repeated onResume calls from piling up duplicate
            // cards.
            if (returnCode.equals("0")) {

                JSONArray vipcards = jsonObject.getJSONArray("cards");
                mVipcardInfo.clear();
                for (int i = 0; i < vipcards.length(); i++) {
                    VipCardsInfo vipCardsInfo = new VipCardsInfo();
                    JSONObject vipCards_list = vipcards.getJSONObject(i);

                    vipCardsInfo.setVipCardId(vipCards_list.getString("vipCardId"));
                    vipCardsInfo.setVip_name(vipCards_list.getString("name"));
                    // Category and prices come as JSON strings and are parsed here. originalPrice
                    // and vipDays are optional and stay unset on the card when absent.
                    vipCardsInfo.setVip_category(Integer.parseInt(vipCards_list.getString("category")));

                    vipCardsInfo.setVip_picUrl(vipCards_list.getString("picUrl"));
                    vipCardsInfo.setVip_description(vipCards_list.getString("description"));
                    vipCardsInfo.setVip_presentPrice(Double.parseDouble(vipCards_list.getString("presentPrice")));
                    if (vipCards_list.has("originalPrice"))
                        vipCardsInfo.setVip_originalPrice(Double.parseDouble(vipCards_list.getString("originalPrice")));

                    if (vipCards_list.has("vipDays"))
                        vipCardsInfo.setVip_days(Integer.parseInt(vipCards_list.getString("vipDays")));

                    mVipcardInfo.add(vipCardsInfo);
                }

                initCardInfoView();

            }
            else if(returnCode.equals("501"))
            {
                    Toast.makeText(this,"\u672a\u627e\u5230\u7b26\u5408\u6761\u4ef6\u7684vip\u5361",Toast.LENGTH_LONG).show();
                    finish();
            }
            else
            {
                Toast.makeText(this,"\u83b7\u53d6\u6700\u65b0\u6570\u636e\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",Toast.LENGTH_LONG).show();
                finish();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same request body, device id, user id and token, to the given URL. The success and
     * failure codes come back as handler messages.
     */
    private void getVipInfo(String http_url,final int sucess_key,final  int failed_key)
    {
        String user_id = mApp.getCurUserId();
        String token   = mApp.getCurUserToken();
        Log.e(TAG,"user_id =" + user_id);
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("deviceIdentify", mApp.getUserUUID());
            jsonRequest.put("user_id", user_id);
            jsonRequest.put("token", token);
            HttpPostTask2 httpPostTask2 = new HttpPostTask2(mHandler, sucess_key, failed_key, mContext, 16000, 16000);
            // HttpPostTask2 takes the URL and the JSON body as its two arguments and reports back
            // through mHandler with the given codes.
            httpPostTask2.execute(http_url, jsonRequest.toString());
        }catch (JSONException e)
        {
            e.printStackTrace();
            // If the body cannot be built, the failure code goes to the handler directly, so this
            // case follows the same close-screen path as a failed request.
            mHandler.sendEmptyMessage(failed_key);
        }
    }
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // Both requests are sent on every resume, including a return from PayConfirmActivity or
        // InviteCodeActivity, so prices and coupon state are refreshed after those screens.
        Log.e(TAG,"-----onResume-----");
        // Resets the tip flag and the two completion flags before the new requests, so the loading
        // bar stays up until both fresh responses arrive.
        invite_tips_clear = false;
        getInviteInfoOk = false;
        getVipCardInfoOk = false;

        loadingProgressBar.setVisibility(View.VISIBLE);

        getVipInfo("http://ebook.host.example:5001/ebook-api/order/getvipcards",GET_VIP_CARD_INFO_SUCESS,GET_VIP_CARD_INFO_FAILED);

        getVipInfo("http://ebook.host.example:5001/ebook-api/user/getCouponcode",GET_INVITE_CODE_SUCESS,GET_INVITE_CODE_FAILED);
        super.onResume();
    }

    /**
     * Copies the chosen card's data into the intent. ccValue and ccOperate are always added, and
     * ccCode is whatever the caller passes, which is the coupon code only for the year card.
     */
    private void sendOrderValue(Intent intent,String explain_text,String bg_url,String vip_carId,String ccCode)
    {

        intent.putExtra("vipCardId",vip_carId);
        intent.putExtra("ccCode",ccCode);
        Log.e(TAG,"ccValue==" +ccValue);
        intent.putExtra("ccValue",ccValue);
        intent.putExtra("ccOperate",ccOperate);
        intent.putExtra("explain_text",explain_text);
        intent.putExtra("bg_url",bg_url);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.wx_pay_back_img:
                finish();
                break;

            case R.id.btn_buy_year_card:
            case R.id.year_card_bg:
                 // A visible loading bar means at least one request is still pending, so the click
                 // is ignored rather than buying with prices not yet loaded.
                 if( loadingProgressBar.getVisibility() == View.VISIBLE ) return;
                 // The year card is bought at orderPayAmount, the discounted amount when a coupon
                 // applies, and that amount replaces the stored VIP price in MainApp.
                 mApp.setVipcardCategory(3);
                Log.e(TAG,"年卡 orderPayAmount=" + orderPayAmount);
                mPrice   = orderPayAmount;

                mApp.setVipPrice(mPrice);
                intent.setClass(this,PayConfirmActivity.class);
                sendOrderValue(intent,year_card_description.getText().toString(),year_card_bg_url,year_card_id,ccCode);
                startActivity(intent);
                break;

            case R.id.btn_buy_month_card:
            case R.id.month_card_bg_img:
                if( loadingProgressBar.getVisibility() == View.VISIBLE ) return;
                mApp.setVipcardCategory(2);
                mPrice   = month_card_price;
                mApp.setVipPrice(mPrice);
                intent.setClass(this,PayConfirmActivity.class);
                sendOrderValue(intent,month_card_description.getText().toString(),month_card_bg_url,month_card_id,"");
                startActivity(intent);
                break;

            case R.id.btn_buy_experience_card:
            case R.id.week_card_bg:
                if( loadingProgressBar.getVisibility() == View.VISIBLE ) return;
                // The shared week slot sells the category 1 card at week_card_price when
                // new_card_buy is set, and otherwise the category 4 card at new_card_price.
                if(new_card_buy)
                {
                    mApp.setVipcardCategory(1);
                    mPrice   = week_card_price;
                }
                else
                {
                    mApp.setVipcardCategory(4);
                    mPrice   = new_card_price;
                }

                mApp.setVipPrice(mPrice);
                intent.setClass(this,PayConfirmActivity.class);
                sendOrderValue(intent,week_card_description.getText().toString(),week_card_bg_url,week_card_id,"");
                startActivity(intent);
                break;

            case R.id.invite_discount_img:
                intent.setClass(this,InviteCodeActivity.class);
                // Tells InviteCodeActivity it was opened from this payment screen.
                intent.putExtra("input_type",LoginUtils.INVITE_INPUT_TYPE_WXPAY);
                intent.setClass(this, InviteCodeActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }




    /**
     * 处理网络请求结果：使用Handler来实现更新界面等操作
     */
    private class GetVipInformHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each success code marks its request done and hides the loading bar once both have
            // succeeded, then parses the response body read from the "HttpResponse" bundle key.
            // Each failure code shows a toast and closes the screen 3000 ms later.
            switch (msg.what) {
                case GET_INVITE_CODE_SUCESS:
                    getInviteInfoOk = true;
                    if(getInviteInfoOk && getVipCardInfoOk)
                    {
                        loadingProgressBar.setVisibility(View.GONE);
                    }
                    // The loading bar may already be hidden before this body is parsed, so a parse
                    // that closes the screen or changes prices happens after buy clicks were
                    // unblocked.
                    String httpResponse = msg.getData().getString("HttpResponse");
                    Log.e(TAG, "httpResponse: " + httpResponse);
                    getInviteCodeResponse(httpResponse);
                    break;
                case GET_INVITE_CODE_FAILED:
                    Toast.makeText(WXPayActivity.this,"\u7f51\u7edc\u8fde\u63a5\u9519\u8bef! \u8bf7\u68c0\u67e5\u7f51\u7edc\u662f\u5426\u8fde\u901a",Toast.LENGTH_SHORT).show();
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                        finish();
                        }
                    };
                    // The delay lets the toast be seen before finish() closes the screen.
                    handler.postDelayed(runnable,3000);
                    break;
                case GET_VIP_CARD_INFO_SUCESS:
                    getVipCardInfoOk = true;
                    if(getInviteInfoOk && getVipCardInfoOk)
                    {
                        loadingProgressBar.setVisibility(View.GONE);
                    }
                    String httpResponseVipCard = msg.getData().getString("HttpResponse");
                    Log.e(TAG, "vip httpResponse: " + httpResponseVipCard);
                    getVipCardResponse(httpResponseVipCard);
                    break;
                case GET_VIP_CARD_INFO_FAILED:
                    Toast.makeText(WXPayActivity.this,"\u7f51\u7edc\u8fde\u63a5\u9519\u8bef!\u8bf7\u68c0\u67e5\u7f51\u7edc\u662f\u5426\u8fde\u901a",Toast.LENGTH_SHORT).show();
                    Handler handler2 = new Handler();
                    Runnable runnable2 = new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    };
                    handler2.postDelayed(runnable2,3000);
                    break;
                default:
                    break;
            }
        }
    }

}
