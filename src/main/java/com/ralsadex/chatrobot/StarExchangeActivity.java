/*
 * Shows a screen where the user trades collected stars for a week or month card, and opens a
 * payment screen for the year card. onCreate takes the current user from the application object,
 * and initView wires the views before getStarCards posts the user id, device id and token. Its
 * callback hands the body to parseGetStarCards, which fills the week and month fields and then, on
 * the UI thread, shows star counts and card images and enables the buttons that qualify. A click
 * on an enabled button sets isExchangeWeekCard and calls postCardExchange. The result parser then
 * updates the star total and uses that flag to choose the dialog text and recheck that one button.
 */
package com.ralsadex.chatrobot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ralsadex.chatrobot.CommUtil.OKHttp.OkHttpUtil;
import com.ralsadex.chatrobot.CommUtil.OssUtil;
import com.ralsadex.chatrobot.User.UserInfo;
import com.ralsadex.chatrobot.View.ExchangeConfirmDialog;
import com.ralsadex.chatrobot.WXOperation.WXPayActivity;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All clicks on the screen go through the single onClick below, which initView registers on six
 * views.
 */
public class StarExchangeActivity extends BaseActivity implements View.OnClickListener  {

    private static final String TAG = "StarExchangeActivity";
    private MainApp mainApp;

    /**
     * User object taken from MainApp; its star total is shown in tvStarsNum and is overwritten by
     * every successful server response on this screen.
     */
    private UserInfo mUserInfo;

    /**
     * Set true once a card of that category appears in the cards response and never reset; each
     * flag gates the UI refresh for its card.
     */
    private boolean hasWeekCard = false;
    private boolean hasMonthCard = false;

    private TextView tvDescription;
    private ImageView btnExit;
    private ImageView btnWeekCard;
    private ImageView btnMonthCard;
    private ImageView btnYearCard;
    private ImageView ivWeekCard;
    private ImageView ivMonthCard;
    private ImageView ivWeekHighLight;
    private ImageView ivMonthHighLight;
    private TextView tvWeekCardStars;
    private TextView tvMonthCardStars;
    private TextView tvStarsNum;

    //周卡相关属性
    private int     weekCardId;
    private String  weekCardName;
    private String  weekCardPicUrl;
    /**
     * Star price of the week card, compared with the user's total to decide whether btnWeekCard is
     * enabled.
     */
    private int     weekCardNeedStars;
    /**
     * Starts false and becomes true only when canExchangeWeek is 1; the button needs both this
     * flag and enough stars.
     */
    private boolean weekCardRights;
    private String  weekCardDescription;

    //月卡相关属性
    private int     monthCardId;
    private String  monthCardName;
    private String  monthCardPicUrl;
    private int     monthCardNeedStars;
    /**
     * Follows the same rule as weekCardRights, driven by canExchangeMonth.
     */
    private boolean monthCardRights;
    private String  monthCardDescription;

    //兑换月卡或者周卡成功弹窗
    private ExchangeConfirmDialog exchangeConfirmDialog;

    //标识兑换周卡还是月卡 true 周卡 false 月卡
    private boolean isExchangeWeekCard = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_star_exchange);

        // The cast requires the running application object to be a MainApp, otherwise it throws
        // ClassCastException; initView reads the user info fetched here right away.
        mainApp = (MainApp)this.getApplication();
        mUserInfo = mainApp.getmCurUserInfo();

        initView();

    }

    private void initView(){

        // Shows the locally known total first; parseGetStarCards replaces it with the server's
        // userStarNumbers once the cards load.
        int userStars = mUserInfo.getTotalGotStars();

        btnExit = (ImageView)findViewById(R.id.btn_exit);
        btnWeekCard = (ImageView)findViewById(R.id.btn_week_card);
        btnMonthCard = (ImageView)findViewById(R.id.btn_month_card);
        btnYearCard = (ImageView)findViewById(R.id.btn_year_card);
        ivWeekCard = (ImageView) findViewById(R.id.iv_week_card);
        ivMonthCard = (ImageView)findViewById(R.id.iv_month_card);
        tvWeekCardStars = (TextView)findViewById(R.id.tv_week_card_stars);
        tvMonthCardStars = (TextView)findViewById(R.id.tv_month_card_stars);
        tvDescription = (TextView)findViewById(R.id.tv_exchange_content);
        ivWeekHighLight = (ImageView)findViewById(R.id.iv_week_high_light);
        ivMonthHighLight = (ImageView)findViewById(R.id.iv_month_high_light);
        tvStarsNum = (TextView)findViewById(R.id.tv_stars_num);
        tvStarsNum.setText(Integer.toString(userStars));

        // Both exchange buttons stay disabled until the card response confirms enough stars and
        // exchange rights, so no exchange can be posted before a card id has been read.
        btnMonthCard.setEnabled(false);
        btnWeekCard.setEnabled(false);


        btnExit.setOnClickListener(this);
        btnYearCard.setOnClickListener(this);
        ivWeekCard.setOnClickListener(this);
        ivMonthCard.setOnClickListener(this);
        btnWeekCard.setOnClickListener(this);
        btnMonthCard.setOnClickListener(this);

        //设置滚动条
        tvDescription.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Starts the asynchronous card request last, because the response handler writes into the
        // view references assigned above.
        getStarCards();


    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void getStarCards(){

        JSONObject httpBodyJobj = new JSONObject();
        try {
            String userToken = mainApp.getCurUserToken();
            // Without a token no request is sent, which leaves the initial star count on screen
            // and both buttons disabled.
            if(userToken == null){
                Log.e(TAG, "user token null!");
                return;
            }

            httpBodyJobj.put("user_id", mainApp.getCurUserId());
            httpBodyJobj.put("deviceIdentify", mainApp.getUserUUID());
            httpBodyJobj.put("token", userToken);

            // The body carries user_id, deviceIdentify and token, and the reply is delivered to
            // getStarCardsCallback.
            OkHttpUtil.doPostJsonAsync("http://server.example:5001/ebook-api/user/getstarcards", httpBodyJobj.toString(), getStarCardsCallback);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Network failures and non-200 statuses are only logged, so the screen keeps its initial
     * state.
     */
    private Callback getStarCardsCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, "getStarCards http connect error!!!");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body is read before the status check because an OkHttp response body can be
            // consumed only once; it is parsed only when the status is 200.
            String json = response.body().string();
            if(response.code() == 200){
                Log.e(TAG, "getStarCards success!");
                Log.e(TAG, "get cards:" + json);
                parseGetStarCards(json);
            }else{
                Log.e(TAG, "getStarCards http response error code:" + response.code());
            }
        }
    };

    private void parseGetStarCards(String json){
        // An empty body is only logged and nothing on screen changes.
        if(json == null || json.isEmpty() || json == ""){
            Log.e(TAG, "parseStarCards json body null!");
        }
        else{
            try {
                JSONObject httpResponseJobj = new JSONObject(json);
                int returnCode = httpResponseJobj.getInt("returnCode");
                // Any returnCode other than 0 is logged in the else branch and skips every field
                // and UI update.
                if(returnCode == 0){
                    // Each rights flag changes only when its key is present: 1 grants, any other
                    // value revokes, and a missing key keeps the previous value, which is false at
                    // start.
                    if(httpResponseJobj.has("canExchangeMonth")){
                        int canExchangeMonth = httpResponseJobj.getInt("canExchangeMonth");
                        if(canExchangeMonth == 1){
                            monthCardRights = true;
                        }else{
                            monthCardRights = false;
                        }
                    }

                    if(httpResponseJobj.has("canExchangeWeek")){
                        int canExchangeWeek = httpResponseJobj.getInt("canExchangeWeek");
                        if(canExchangeWeek == 1){
                            weekCardRights = true;
                        }else{
                            weekCardRights = false;
                        }
                    }

                    // get throws JSONException when the cards key is missing; the catch below logs
                    // it, and no UI refresh runs.
                    JSONArray cardsJArray = (JSONArray)httpResponseJobj.get("cards");
                    // Only the first two array entries are read, and each is sorted by its
                    // category, 1 for week and 2 for month, with any other category ignored. If
                    // both entries share a category, the second overwrites the first, and the
                    // userStarNumbers of the last matching entry becomes the user's total.
                    if(cardsJArray != null){
                        //保存所有星卡的信息
                        JSONObject cardItem = cardsJArray.optJSONObject(0);
                        if(cardItem != null){
                            //如果是周卡
                            if (cardItem.getInt("category") == 1) {
                                hasWeekCard = true;
                                weekCardId = cardItem.getInt("starCardId");
                                weekCardName = cardItem.getString("name");
                                weekCardPicUrl = cardItem.getString("picUrl");
                                weekCardNeedStars = cardItem.getInt("needStarNumbers");
                                weekCardDescription = cardItem.getString("description");
                                // Each card entry also carries the user's current stars; storing
                                // them here means the UI refresh below shows the server's count.
                                mUserInfo.setTotalGotStars(cardItem.getInt("userStarNumbers"));
                            }
                            //月卡
                            else if (cardItem.getInt("category") == 2) {
                                hasMonthCard = true;
                                monthCardId = cardItem.getInt("starCardId");
                                monthCardName = cardItem.getString("name");
                                monthCardPicUrl = cardItem.getString("picUrl");
                                monthCardNeedStars = cardItem.getInt("needStarNumbers");
                                monthCardDescription = cardItem.getString("description");
                                mUserInfo.setTotalGotStars(cardItem.getInt("userStarNumbers"));
                            }
                        }
                        // optJSONObject yields null past the end of the array, so a reply with
                        // only one card skips this block.
                        cardItem = cardsJArray.optJSONObject(1);
                        if(cardItem != null){
                            //如果是周卡
                            if (cardItem.getInt("category") == 1) {
                                hasWeekCard = true;
                                weekCardId = cardItem.getInt("starCardId");
                                weekCardName = cardItem.getString("name");
                                weekCardPicUrl = cardItem.getString("picUrl");
                                weekCardNeedStars = cardItem.getInt("needStarNumbers");
                                weekCardDescription = cardItem.getString("description");
                                mUserInfo.setTotalGotStars(cardItem.getInt("userStarNumbers"));
                            }
                            //月卡
                            else if (cardItem.getInt("category") == 2) {
                                hasMonthCard = true;

                                monthCardId = cardItem.getInt("starCardId");
                                monthCardName = cardItem.getString("name");
                                monthCardPicUrl = cardItem.getString("picUrl");
                                monthCardNeedStars = cardItem.getInt("needStarNumbers");
                                monthCardDescription = cardItem.getString("description");
                                mUserInfo.setTotalGotStars(cardItem.getInt("userStarNumbers"));
                            }
                        }

                    }

                    //获取到卡片信息以后刷新UI
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This runnable runs on the UI thread because parseGetStarCards is
                            // called from the HTTP callback; it reads the fields the parser has
                            // just set.
                            tvStarsNum.setText(Integer.toString(mUserInfo.getTotalGotStars()));

                            // When a week card exists it is highlighted by default and the month
                            // highlight is cleared.
                            if(hasWeekCard){
                                tvWeekCardStars.setText(Integer.toString(weekCardNeedStars));
                                //周卡默认选中
                                ivWeekHighLight.setVisibility(View.VISIBLE);
                                ivMonthHighLight.setVisibility(View.INVISIBLE);
                                //如果星星数超过要求的星星数并且有兑换权限，就可以点击兑换
                                if((mUserInfo.getTotalGotStars() >= weekCardNeedStars) && weekCardRights == true){
                                    btnWeekCard.setEnabled(true);
                                }


                                //Activity正在结束时不加载图片，否则会出错
                                Context context = ivWeekCard.getContext();
                                // Both card blocks share this run method, so returning here while
                                // the activity finishes also skips the month-card block below.
                                if (context instanceof Activity && ((Activity)context).isFinishing()) {
                                    return;
                                }

                                //设图片加载预先设置的错误、加载中图片
                                RequestOptions options = new RequestOptions()
                                        .placeholder(R.drawable.se_week_card) // 占位符
                                        .error(R.drawable.se_week_card)// 加载错误之后的错误图,只能是资源
                                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)//适用于加载很多大图又想要提高加载速度的时候是一个很好的解决方案
                                        .centerCrop()
                                        ;

                                // OssUtil turns the stored picUrl into the address Glide loads;
                                // the local week card drawable is shown while loading and on
                                // failure.
                                String weekCardOssUrl = OssUtil.getOssUrl(weekCardPicUrl, mainApp);

                                // Glide is bound to this activity, so the load follows the
                                // activity's lifecycle.
                                Glide.with(StarExchangeActivity.this)
                                        .load(weekCardOssUrl)
                                        .apply(options)
                                        .into(ivWeekCard);



                            }

                            // Unlike the week block, the month block leaves the highlight views
                            // untouched.
                            if(hasMonthCard){
                                tvMonthCardStars.setText(Integer.toString(monthCardNeedStars));
                                //如果星星数超过要求的星星数并且有兑换权限，就可以点击兑换
                                if((mUserInfo.getTotalGotStars() >= monthCardNeedStars) && monthCardRights == true){
                                    btnMonthCard.setEnabled(true);
                                }


                                //Activity正在结束时不加载图片，否则会出错
                                Context context = ivMonthCard.getContext();
                                if (context instanceof Activity && ((Activity)context).isFinishing()) {
                                    return;
                                }

                                //设图片加载预先设置的错误、加载中图片
                                RequestOptions options = new RequestOptions()
                                        .placeholder(R.drawable.se_month_card) // 占位符
                                        .error(R.drawable.se_month_card)// 加载错误之后的错误图,只能是资源
                                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)//适用于加载很多大图又想要提高加载速度的时候是一个很好的解决方案
                                        .centerCrop()
                                        ;

                                String monthCardOssUrl = OssUtil.getOssUrl(monthCardPicUrl, mainApp);

                                Log.e(TAG, "monthCardPicUrl=" + monthCardOssUrl);

                                Glide.with(StarExchangeActivity.this)
                                        .load(monthCardOssUrl)
                                        .apply(options)
                                        .into(ivMonthCard);
                            }
                        }
                    });
                }else{
                    Log.e(TAG, "returnCode error! code:" + httpResponseJobj.getInt("returnCode"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //兑换星卡
    private void postCardExchange(int starCardId){
        // Sends the chosen card id with the same identity fields as getStarCards; the caller must
        // set isExchangeWeekCard first so the result handler knows which card was exchanged.
        JSONObject httpBodyJobj = new JSONObject();
        try {
            String userToken = mainApp.getCurUserToken();
            if(userToken == null){
                Log.e(TAG, "user token null!");
                return;
            }

            httpBodyJobj.put("user_id", mainApp.getCurUserId());
            httpBodyJobj.put("deviceIdentify", mainApp.getUserUUID());
            httpBodyJobj.put("token", userToken);
            // The id is still its default 0 if the card data never arrived, but the buttons that
            // call this method are enabled only after it has.
            httpBodyJobj.put("starCardId", starCardId);

            OkHttpUtil.doPostJsonAsync("http://server.example:5001/ebook-api/user/starexchange", httpBodyJobj.toString(), postCardExchangeCallback);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * As with the card request, failures and non-200 replies are only logged, so no dialog appears
     * and the buttons keep their state.
     */
    private Callback postCardExchangeCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, "postCardExchangeCallback connect error!!!");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String json = response.body().string();
            if(response.code() == 200){
                Log.d(TAG, "postCardExchangeCallback connect success!" + " json:" + json);
                parseCardExchangeResult(json);
            }else{
                Log.e(TAG, "postCardExchange http response error code:" + response.code());
            }
        }
    };

    private void parseCardExchangeResult(String json){
        if(json == null || json.isEmpty() || json == ""){
            Log.e(TAG, "CardExchangeResult json body null!");
        }
        else{
            try {
                JSONObject httpResponseJobj = new JSONObject(json);
                int returnCode = httpResponseJobj.getInt("returnCode");

                if(returnCode == 0){
                    // The server's remaining star count replaces the local total before the UI
                    // update reads it.
                    mUserInfo.setTotalGotStars(httpResponseJobj.getInt("userStarNumbers"));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            tvStarsNum.setText(Integer.toString(mUserInfo.getTotalGotStars()));

                            // isExchangeWeekCard holds the most recently clicked exchange button
                            // and is not read from this response; it decides both the dialog text
                            // and which button is rechecked.
                            if(isExchangeWeekCard){
                                exchangeConfirmDialog = new ExchangeConfirmDialog(StarExchangeActivity.this,
                                        R.style.ExitConfirmDialog, getString(R.string.get_week_card));

                                //如果星星数超过要求的星星数并且有兑换权限，就可以点击兑换
                                if(mUserInfo.getTotalGotStars() >= weekCardNeedStars && weekCardRights == true){
                                    btnWeekCard.setEnabled(true);
                                }
                                else{
                                    btnWeekCard.setEnabled(false);
                                }
                            }
                            else{
                                exchangeConfirmDialog = new ExchangeConfirmDialog(StarExchangeActivity.this,
                                        R.style.ExitConfirmDialog, getString(R.string.get_month_card));

                                //如果星星数超过要求的星星数并且有兑换权限，就可以点击兑换
                                if(mUserInfo.getTotalGotStars() >= monthCardNeedStars && monthCardRights == true){
                                    btnMonthCard.setEnabled(true);
                                }
                                else{
                                    btnMonthCard.setEnabled(false);
                                }
                            }
                            // The yes button only closes the dialog, and the screen stays open.
                            exchangeConfirmDialog.setYesOnClickListener(new ExchangeConfirmDialog.YesOnClickListener() {
                                @Override
                                public void onClick() {
                                    exchangeConfirmDialog.dismiss();
                                }
                            });

                            exchangeConfirmDialog.show();
                            // Stretches the dialog window to match the parent in both width and
                            // height.
                            exchangeConfirmDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                        }
                    });
                }
                else{
                    // A nonzero returnCode is only logged, so the user sees no dialog and the star
                    // count does not change.
                    Log.e(TAG, "returnCode error! code:" + httpResponseJobj.getInt("returnCode"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "CardExchange json error");
            }
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_exit:
            {
                // Exit opens UserCenterActivity and finishes this screen, so Back does not return
                // to it.
                Intent intent = new Intent();
                intent.setClass(StarExchangeActivity.this, UserCenterActivity.class);
                startActivity(intent);
                finish();
            }
            break;
            case R.id.btn_year_card:
            {
                //跳转到支付界面
                Intent intent = new Intent();
                // The year card has no star fields on this screen; the click goes to
                // WXPayActivity, and this activity stays open underneath.
                intent.setClass(StarExchangeActivity.this, WXPayActivity.class);
                startActivity(intent);
            }
            break;

            case R.id.btn_week_card:
            {
                // The flag is set before posting so that parseCardExchangeResult picks the week
                // dialog and rechecks btnWeekCard.
                isExchangeWeekCard = true;
                postCardExchange(weekCardId);
            }
            break;

            case R.id.btn_month_card:
            {
                isExchangeWeekCard = false;
                postCardExchange(monthCardId);
            }
            break;

            case R.id.iv_week_card:
            {
                // Tapping a card image only moves the highlight; it does not change which card id
                // an exchange button sends.
                ivWeekHighLight.setVisibility(View.VISIBLE);
                ivMonthHighLight.setVisibility(View.INVISIBLE);
            }
            break;

            case R.id.iv_month_card:
            {
                ivWeekHighLight.setVisibility(View.INVISIBLE);
                ivMonthHighLight.setVisibility(View.VISIBLE);
            }
            break;

        }
    }


    /**
     * The remaining lifecycle overrides do nothing beyond calling the superclass.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

}
