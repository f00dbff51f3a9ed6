/*
 * Shows the current user's weekly and all-time reading rankings: books read, stars earned,
 * percentage of opponents defeated and a title tier. On creation it fills the views from the
 * UserInfo held by MainApp, then sends two asynchronous POSTs whose callbacks parse the JSON
 * reply, write the new figures into that same UserInfo and refresh the views through
 * runOnUiThread. The share button saves a screenshot and opens a share dialog. When the activity
 * resumes with MainApp's share flag set, it clears the flag and posts a star award, adding the
 * stars to both the week and total counts once the server accepts it.
 */
package com.ralsadex.chatrobot;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.chatrobot.CommUtil.GlideBox;
import com.ralsadex.chatrobot.CommUtil.LocalResSoundPlayer;
import com.ralsadex.chatrobot.CommUtil.OKHttp.OkHttpUtil;
import com.ralsadex.chatrobot.CommUtil.OssUtil;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.User.UserInfo;
import com.ralsadex.chatrobot.View.SelectWxShareDialog;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingsActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "RankingsActivity";

    /**
     * Stars awarded for a share; sent to the server as "numbers" and added locally to both the
     * week and total star counts when the save succeeds.
     */
    private final int sharedGotStars = 3;

    private MainApp mainApp;
    private LocalResSoundPlayer tipPlayer;

    private ImageView btnExit;
    private ImageView btnShare;
    private CircleImageView civIcon;
    private TextView tvName;
    private TextView tvWeekRankTitle;
    private TextView tvWeekRedBooks;
    private TextView tvWeekGotStars;
    private TextView tvWeekDefeat;
    private TextView tvTotalRankTitle;
    private TextView tvTotalRedBooks;
    private TextView tvTotalGotStars;
    private TextView tvTotalDefeat;
    private TextView tvWeekTips;
    private TextView tvTotalTips;

    private ImageView ivCartoonColors;
    private ImageView ivCartoonLight;

    /**
     * User record taken from MainApp in onCreate; the parse methods write server figures into it
     * and the UI runnables read them back from it.
     */
    private UserInfo mUserInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFullScreen();
        setContentView(R.layout.activity_rankings);
        mainApp = (MainApp) getApplication();
        mUserInfo = mainApp.getmCurUserInfo();
        // Created before initView because parseUserRank plays a tip through it when a ranking
        // reply arrives.
        tipPlayer = new LocalResSoundPlayer(this);
        // Must come after setContentView, since every view lookup in initView depends on the
        // inflated layout.
        initView();
    }

    private void initView(){
        btnExit = findViewById(R.id.btn_exit);
        btnShare = findViewById(R.id.btn_share);
        civIcon = findViewById(R.id.iv_head_icon);
        tvName = findViewById(R.id.tv_name);
        tvWeekRankTitle = findViewById(R.id.tv_read_title);
        tvWeekRedBooks = findViewById(R.id.tv_week_read_num);
        tvWeekGotStars = findViewById(R.id.tv_week_star_num);
        tvWeekDefeat = findViewById(R.id.tv_week_defeat_percent);
        tvTotalRankTitle = findViewById(R.id.tv_star_title);
        tvTotalRedBooks = findViewById(R.id.tv_total_read_num);
        tvTotalGotStars = findViewById(R.id.tv_total_star_num);
        tvTotalDefeat = findViewById(R.id.tv_total_defeat_percent);
        tvWeekTips = findViewById(R.id.rl_week_tips);
        tvTotalTips = findViewById(R.id.rl_all_tips);

        btnExit.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        // equals is called on the returned phone number, so getPhoneNum must not return null here;
        // guests get the default head image, while other users load their picture from the OSS URL
        // with the same image as a placeholder.
        if (!mainApp.getPhoneNum().equals("guest")) {
            GlideBox.getInstance().loadHeadImage(OssUtil.getOssUrl(mUserInfo.getPicture(), mainApp), civIcon, R.drawable.uc_head_dft);
        } else {
            civIcon.setImageResource(R.drawable.uc_head_dft);
        }
        tvName.setText(mUserInfo.getNikeName());
        tvWeekRedBooks.setText(Integer.toString(mUserInfo.getWeekRedBooks()));
        tvWeekGotStars.setText(Integer.toString(mUserInfo.getWeekGotStars()));
        // Defeat percentages start at "0.0%" until the server replies, but the titles are computed
        // from the cached values already in UserInfo.
        tvWeekDefeat.setText("0.0%");
        setTitleText(tvWeekRankTitle, mUserInfo.getWeekDefeatOpponent());
        tvTotalRedBooks.setText(Integer.toString(mUserInfo.getTotalRedBooks()));
        tvTotalGotStars.setText(Integer.toString(mUserInfo.getTotalGotStars()));
        tvTotalDefeat.setText("0.0%");
        setTitleText(tvTotalRankTitle, mUserInfo.getTotalDefeatOpponent());

        // Both requests run at the same time; the week parser touches only week fields and the
        // rank parser only total fields, so the order of the replies does not matter.
        getUserWeekRank();
        getUserRank();
        rankingsCartoonInit();
    }

    private void rankingsCartoonInit(){
        ivCartoonColors = findViewById(R.id.rankings_colors_cartoon);
        ivCartoonLight = findViewById(R.id.rankings_light_cartoon);
        GlideBox.getInstance().loadNetWorkGifImage(ivCartoonColors, R.drawable.cartoon_rankings, 1, R.mipmap.ic_loading_large);

        // Rotates the light image from 0 to 160 degrees around its own centre (pivots at half its
        // width and height), once, over 3000 ms at constant speed; without setFillAfter it returns
        // to its unrotated pose when the animation ends.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 160, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);
        rotateAnimation.setRepeatCount(0);
        rotateAnimation.setDuration(3000);
        ivCartoonLight.startAnimation(rotateAnimation);
    }

    private void getUserRank(){
        JSONObject jo = new JSONObject();
        try {
            // With no token no request is sent, and the views keep the cached values set in
            // initView.
            if (mainApp.getCurUserToken() == null) {
                Log.e(TAG, "user token null!");
                return;
            }
            jo.put("user_id", mainApp.getCurUserId());
            jo.put("deviceIdentify", mainApp.getUserUUID());
            jo.put("token", mainApp.getCurUserToken());
            OkHttpUtil.doPostJsonAsync("http://app-server.example:5001/ebook-api/user/getUserRank", jo.toString(), getUserRankCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the body before checking the status, so the body is consumed once whatever the code;
     * only HTTP 200 replies are parsed, and network failures are just logged.
     */
    private Callback getUserRankCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, "getUserRankCallback http connect error!!!");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            final String responseStr = response.body().string();
            if (response.code() == 200) {
                Log.d(TAG, "get rank:" + responseStr);
                parseUserRank(responseStr);
            } else {
                Log.e(TAG, "getUserRank http response error code:" + response.code());
            }
        }
    };

    /**
     * Expects returnCode, starNumbers, bookNumbers and starDefeatOpponent, with "up" optional;
     * keys are read in that order, so a reply missing a later key leaves the earlier setters
     * applied and skips the view refresh.
     */
    private void parseUserRank(String body){
        if (body == null || body.isEmpty() || body == "") {
            Log.e(TAG, "parseUserRank json body null!");
            return;
        }
        try {
            JSONObject root = new JSONObject(body);
            int returnCode = root.getInt("returnCode");
            if (returnCode == 0){
                mUserInfo.setTotalGotStars(root.getInt("starNumbers"));
                mUserInfo.setTotalRedBooks(root.getInt("bookNumbers"));
                mUserInfo.setTotalDefeatOpponent(root.getDouble("starDefeatOpponent"));
                if (root.has("up")) {
                    mUserInfo.setTotalRankRise(root.getInt("up"));
                }
                // Plays the tip sound from the callback thread, before the views are refreshed,
                // once the total defeat percentage reaches 50.
                if (mUserInfo.getTotalDefeatOpponent() >= 50) {
                    tipPlayer.play(R.raw.tip_27_bank);
                }

                // View updates are posted to the UI thread because this method runs from the HTTP
                // callback rather than from the activity's own code.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvTotalRedBooks.setText(Integer.toString(mUserInfo.getTotalRedBooks()));
                        tvTotalGotStars.setText(Integer.toString(mUserInfo.getTotalGotStars()));
                        setTitleText(tvTotalRankTitle, mUserInfo.getTotalDefeatOpponent());
                        // Below 20 the percentage is hidden behind rank_none and the tip is shown;
                        // for example 19.5 gives rank_none with the tip, while 20.0 shows "20.0%"
                        // yet gets title_newer, because setTitleText uses strict comparisons.
                        if (mUserInfo.getTotalDefeatOpponent() >= 20) {
                            tvTotalDefeat.setText(mUserInfo.getTotalDefeatOpponent() + "%");
                        } else {
                            tvTotalDefeat.setText(R.string.rank_none);
                            tvTotalTips.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else {
                Log.e(TAG, "parseUserRank returnCode error! code:" + root.getInt("returnCode"));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request shape as getUserRank, sent to the weekly endpoint; its reply fills only the
     * week fields.
     */
    private void getUserWeekRank(){
        JSONObject jo = new JSONObject();
        try {
            if (mainApp.getCurUserToken() == null) {
                Log.e(TAG, "user token null!");
                return;
            }
            jo.put("user_id", mainApp.getCurUserId());
            jo.put("deviceIdentify", mainApp.getUserUUID());
            jo.put("token", mainApp.getCurUserToken());
            OkHttpUtil.doPostJsonAsync("http://app-server.example:5001/ebook-api/user/getUserWeekRank", jo.toString(), getUserWeekRankCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Callback getUserWeekRankCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, "getUserWeekRankCallback http connect error!!!");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            final String responseStr = response.body().string();
            if (response.code() == 200) {
                Log.d(TAG, "get rank:" + responseStr);
                parseUserWeekRank(responseStr);
            } else {
                Log.e(TAG, "getUserWeekRankCallback http response error code:" + response.code());
            }
        }
    };

    /**
     * Mirrors parseUserRank for the week fields, but plays no tip sound.
     */
    private void parseUserWeekRank(String body){
        if (body == null || body.isEmpty() || body == "") {
            Log.e(TAG, "parseUserWeekRank json body null!");
            return;
        }
        try {
            JSONObject root = new JSONObject(body);
            int returnCode = root.getInt("returnCode");
            if (returnCode == 0){
                mUserInfo.setWeekGotStars(root.getInt("starNumbers"));
                mUserInfo.setWeekRedBooks(root.getInt("bookNumbers"));
                mUserInfo.setWeekDefeatOpponent(root.getDouble("starDefeatOpponent"));
                if (root.has("up")) {
                    mUserInfo.setWeekRankRise(root.getInt("up"));
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvWeekRedBooks.setText(Integer.toString(mUserInfo.getWeekRedBooks()));
                        tvWeekGotStars.setText(Integer.toString(mUserInfo.getWeekGotStars()));
                        setTitleText(tvWeekRankTitle, mUserInfo.getWeekDefeatOpponent());
                        // Same 20% threshold as the total panel: 35.5 shows "35.5%", while 12.0
                        // shows rank_none and makes the week tip visible.
                        if (mUserInfo.getWeekDefeatOpponent() >= 20) {
                            tvWeekDefeat.setText(mUserInfo.getWeekDefeatOpponent() + "%");
                        } else {
                            tvWeekDefeat.setText(R.string.rank_none);
                            tvWeekTips.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else {
                Log.e(TAG, "parseUserWeekRank returnCode error! code:" + root.getInt("returnCode"));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a body such as {"user_id":…, "bookId":"", "deviceIdentify":…, "token":…,
     * "bookStars":[{"type":5,"numbers":3}]}, with a single star entry.
     */
    private void postSaveUserStars() {
        JSONObject jo = new JSONObject();
        try {
            if (mainApp.getCurUserToken() == null) {
                Log.e(TAG, "user token null!");
                return;
            }
            jo.put("user_id", mainApp.getCurUserId());
            jo.put("bookId", "");
            jo.put("deviceIdentify", mainApp.getUserUUID());
            jo.put("token", mainApp.getCurUserToken());
            JSONArray jsonArray =new JSONArray();
            JSONObject bookStar = new JSONObject();
            bookStar.put("type", 5);
            bookStar.put("numbers", sharedGotStars);
            jsonArray.put(0, bookStar);
            jo.put("bookStars", jsonArray);
            Log.e(TAG, "bookStars:" + jsonArray.toString());
            OkHttpUtil.doPostJsonAsync("http://app-server.example:5001/ebook-api/user/saveUserStar", jo.toString(), postSaveUserStarsCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Callback postSaveUserStarsCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, "postSaveUserStarsCallback http connect error!!!");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            final String responseStr = response.body().string();
            if (response.code() == 200) {
                Log.e(TAG, "save star response:" + responseStr);
                parseSaveUserStars(responseStr);
            } else {
                Log.e(TAG, "postSaveUserStarsCallback http response error code:" + response.code());
            }
        }
    };

    private void parseSaveUserStars(String body){
        if (body == null || body.isEmpty() || body == "") {
            Log.e(TAG, "parseSaveUserStars json body null!");
            return;
        }
        try {
            JSONObject root = new JSONObject(body);
            int returnCode = root.getInt("returnCode");
            if (returnCode == 0){
                // Stars are added locally instead of being fetched again; for example a total of
                // 40 and a week of 7 become 43 and 10. Only the total defeat percentage comes from
                // the reply, so the week percentage is left as it was.
                mUserInfo.setTotalGotStars(mUserInfo.getTotalGotStars() + sharedGotStars);
                mUserInfo.setWeekGotStars(mUserInfo.getWeekGotStars() + sharedGotStars);
                mUserInfo.setTotalDefeatOpponent(root.getDouble("totalDefeatOpponent"));
                if (root.has("totalRankRise")) {
                    mUserInfo.setTotalRankRise(root.getInt("totalRankRise"));
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvTotalGotStars.setText(Integer.toString(mUserInfo.getTotalGotStars()));
                        tvWeekGotStars.setText(Integer.toString(mUserInfo.getWeekGotStars()));
                        // Unlike the ranking parsers there is no 20% threshold here, so the
                        // percentage is always shown as a number.
                        tvTotalDefeat.setText(mUserInfo.getTotalDefeatOpponent()+ "%");
                        setTitleText(tvTotalRankTitle, mUserInfo.getTotalDefeatOpponent());
                        // Skips the toast when the activity is already closing, for example after
                        // the user pressed exit before the reply came back.
                        if (!isFinishing()) {
                            Util.showNoticeToast(RankingsActivity.this, getResources().getString(R.string.get_star, sharedGotStars));
                        }
                    }
                });
            } else {
                Log.e(TAG, "parseSaveUserStars returnCode error! code:" + root.getInt("returnCode"));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a defeat percentage to a title using strict greater-than checks from the top tier down;
     * for example 90.1 gives title_king, exactly 90 gives title_elite, and 20 or any lower or
     * negative value gives title_newer.
     */
    private void setTitleText(TextView tvTitle, double defeatOpponent) {
        if (defeatOpponent > 90 ) {
            tvTitle.setText(R.string.title_king);
        } else if (defeatOpponent > 80 ) {
            tvTitle.setText(R.string.title_elite);
        } else if (defeatOpponent > 70 ) {
            tvTitle.setText(R.string.title_challenger);
        } else if (defeatOpponent > 60 ) {
            tvTitle.setText(R.string.title_expert);
        } else if (defeatOpponent > 50 ) {
            tvTitle.setText(R.string.title_master);
        } else if (defeatOpponent > 40 ) {
            tvTitle.setText(R.string.title_wide);
        } else if (defeatOpponent > 30 ) {
            tvTitle.setText(R.string.title_soldier);
        } else if (defeatOpponent > 20 ) {
            tvTitle.setText(R.string.title_newbie);
        } else {
            tvTitle.setText(R.string.title_newer);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");

        // The flag is cleared before posting, so a later resume does not award the same share a
        // second time.
        if (mainApp.getShareFlag() == true) {
            mainApp.setShareFlag(false);
            postSaveUserStars();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Returns by starting UserCenterActivity explicitly and finishing this one, rather
            // than relying on the back stack.
            case R.id.btn_exit:
                Intent intent_return = new Intent();
                intent_return.setClass(this, UserCenterActivity.class);
                startActivity(intent_return);
                finish();
                break;
            case R.id.btn_share:
                // The screenshot is taken before the dialog opens, so the saved image shows the
                // rankings screen without the dialog over it.
                takeScreenShot();
                showPopSelectWindow();
                break;
            default:
                break;
        }
    }

    // 获取当前Activity的截屏，保存到文件
    void takeScreenShot() {
        //View是你需要截图的View
        View view = getWindow().getDecorView();
        // The drawing cache must be enabled and built before getDrawingCache returns a bitmap of
        // the whole decor view, status area included.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();

        // Writes the capture to share.bmp in the app's internal files directory, a fixed path that
        // the share flow can find.
        Util.saveBitmapFile(view.getDrawingCache(),
                20,
                MainApp.getInstance().getFilesDir().getAbsolutePath() + "/share.bmp"
        );
    }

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

    private void showPopSelectWindow() {
        SelectWxShareDialog selectWxShareDialog = new SelectWxShareDialog(RankingsActivity.this, R.style.ExitConfirmDialog);
        selectWxShareDialog.show();
        // Sizes the dialog's window to fill the screen in both directions; this is done after
        // show(), once the dialog's window is on screen.
        selectWxShareDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

}
