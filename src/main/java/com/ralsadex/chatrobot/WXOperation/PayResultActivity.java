/*
 * Shows the confirmation screen after a VIP card purchase. It reads the card category and
 * background URL that PayConfirmActivity stored in MainApp. It fills the headings, added-day count
 * and tips text for that category and loads the background through GlideBox. The back button only
 * closes the screen.
 */
package com.ralsadex.chatrobot.WXOperation;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.chatrobot.CommUtil.GlideBox;
import com.ralsadex.chatrobot.CommUtil.OssUtil;
import com.ralsadex.chatrobot.MainApp;
import com.ralsadex.chatrobot.R;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;

public class PayResultActivity extends BaseActivity {
    private static final String TAG = "PayConfirmActivity";
    private MainApp mApp;
    private int mVipCardId;
    private ImageView pay_ok_back_btn, pay_ok_bg_img;
    private TextView explain_txt, time_remain_txt, card_explain_txt, card_tips;
    private String card_bg_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.activity_pay_result);

        mApp = MainApp.getInstance();
        pay_ok_back_btn = findViewById(R.id.pay_ok_back_img);
        explain_txt = findViewById(R.id.pay_ok_card_explain);
        time_remain_txt = findViewById(R.id.card_remain_text);
        pay_ok_bg_img = findViewById(R.id.pay_ok_card_bg);
        card_explain_txt = findViewById(R.id.pay_ok_explain);
        card_tips = findViewById(R.id.pay_ok_explain_text1);
        initData();

        pay_ok_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayResultActivity.this.finish();
            }
        });
    }

    /**
     * Categories 1 and 4 show 7 days, 2 shows 30 and 3 shows 365; any other value leaves the
     * layout's own texts and image. The URL is resolved with OssUtil, and each category passes its
     * own drawable to GlideBox along with it.
     */
    private void initData(){
        // Despite the field name, this holds the card category from MainApp, the same value
        // PayConfirmActivity switches on.
        mVipCardId = mApp.getVipcardCategory();
        card_bg_url = mApp.getCardBgUrl();
        String oss_url = OssUtil.getOssUrl(card_bg_url, mApp);
        Log.e(TAG, "oss_url="+oss_url);
        switch(mVipCardId){
            case 1:
                card_explain_txt.setText("周卡权益说明:");
                explain_txt.setText("周卡增加VIP天数:");
                time_remain_txt.setText("7天");
                card_tips.setText(R.string.week_explain_text);
                GlideBox.getInstance().loadNetWorkGifImage(pay_ok_bg_img,
                       oss_url, 1, R.drawable.week_card);
                break;

            case 2:
                card_explain_txt.setText("月卡权益说明:");
                explain_txt.setText("月卡增加VIP天数:");
                time_remain_txt.setText("30天");
                card_tips.setText(R.string.month_explain_text);
                GlideBox.getInstance().loadNetWorkGifImage(pay_ok_bg_img,
                     oss_url, 1, R.drawable.month_card_bg);
                break;

            case 3:
                card_explain_txt.setText("年卡权益说明:");
                time_remain_txt.setText("365天");
                explain_txt.setText("年卡增加VIP天数:");
                card_tips.setText(R.string.year_explain_text);
                GlideBox.getInstance().loadNetWorkGifImage(pay_ok_bg_img,
                        oss_url, 1, R.drawable.year_card);
                break;


            case 4:
                card_explain_txt.setText("体验卡权益说明:");
                explain_txt.setText("体验卡剩余天数:");
                time_remain_txt.setText("7天");
                card_tips.setText(R.string.week_explain_text);
                GlideBox.getInstance().loadNetWorkGifImage(pay_ok_bg_img,
                     oss_url, 1, R.drawable.experience_card);
                break;

            default:
                break;
        }

    }

}
