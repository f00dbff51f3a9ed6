/*
 * Shows the signed-in user's reading ranking in a full-screen dialog, with a week tab and a total
 * tab, each giving stars, books read, percent of opponents beaten, rank rise and a title based on
 * that percent. On creation it builds the views, draws the week tab from the cached UserInfo and
 * sends three async POSTs: a reading upload that returns puzzle-piece rewards, the week rank and
 * the total rank. The rank parsers write into the shared UserInfo and redraw only the tab that is
 * currently shown. The reward result either opens a puzzle panel with a sound or clears
 * needToShowPuzzle, and the rank-rise tip sound can play only once that flag is false. A share
 * button captures the dialog to a bitmap file and opens a share chooser, and shareSuccessful posts
 * a fixed star reward for a share.
 */
package com.ralsadex.chatrobot.View;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsadex.chatrobot.CommUtil.Constant;
import com.ralsadex.chatrobot.CommUtil.GlideBox;
import com.ralsadex.chatrobot.CommUtil.LocalResSoundPlayer;
import com.ralsadex.chatrobot.CommUtil.OKHttp.OkHttpUtil;
import com.ralsadex.chatrobot.CommUtil.OssUtil;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.MainApp;
import com.ralsadex.chatrobot.R;
import com.ralsadex.chatrobot.User.UserInfo;
import com.ralsadex.chatrobot.UserAddressInfoActivity;
import com.ralsadex.chatrobot.data.PuzzleData;
import com.ralsadex.chatrobot.ui.login.base.BaseDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on its own buttons; the host only learns that the user wants to leave, through
 * the OnClickListener set with setOnClickListener.
 */
public class InnerRankingsDialog extends BaseDialog implements View.OnClickListener{
    private static final String TAG = "InnerRankingsDialog";

    private TextView tvName;
    private CircleImageView civIcon;

    private TextView tvStars;
    private TextView tvUp;
    private ImageView ivUpArrow;
    private TextView tvWin;
    private TextView tvBooks;
    private TextView tvUserLevel;
    private ImageView ivPodium;
    private ImageView ivRect;
    private ImageButton mBtnRankExit;
    private ImageButton mBtnRankShare;
    private ImageView mBtnMailToMe;
    private ImageButton mBtnShowTotalRank;
    private ImageButton mBtnShowWeekRank;
    private TextView tvTitleStar;
    private RelativeLayout mFramePuzzle;
    private RelativeLayout puzzleLayout;

    private OnClickListener onClickListener;

    /**
     * Holds BANK_STATUS_WEEK or BANK_STATUS_TOTAL once initView has run; the rank parsers compare
     * against it so a late response redraws only the tab it belongs to.
     */
    private int mBookBankShowStatus;

    private UserInfo mUserInfo;

    private final int BANK_STATUS_WEEK = 1;
    private final int BANK_STATUS_TOTAL = 2;
    /**
     * Stars earned by one share: sent as "numbers" in postSaveUserStars, added to both the week
     * and total counts after a successful save, and used in the toast text.
     */
    private final int sharedGotStars = 3;

    private PuzzleData puzzleData;

    private Activity activity;
    private ImageView ivCartoonColors, ivCartoonLight;
    /**
     * Sent to the reward upload as readState, 1 when true and 0 when false.
     */
    private boolean isReadFinished;
    /**
     * Filled from the reward response; any value above zero opens the puzzle panel, otherwise the
     * rank tip path runs.
     */
    private int isPushMessage;

    /**
     * Captures the dialog window through the decor view's drawing cache and writes it to share.bmp
     * in the app files directory; the share click calls it just before opening the chooser, so the
     * capture shows the ranking and not the chooser.
     */
    void takeScreenShot() {
        // 获取屏幕
        View dView = getWindow().getDecorView();
        // The cache must be enabled and built before getDrawingCache returns a bitmap of the
        // current content.
        dView.setDrawingCacheEnabled(true);
        dView.buildDrawingCache();
        Bitmap bmp = dView.getDrawingCache();
        Util.saveBitmapFile(bmp, 20, MainApp.getInstance().getFilesDir().getAbsolutePath() + "/share.bmp");
    }

    private void showPopSelectWindow() {
        SelectWxShareDialog selectWxShareDialog = new SelectWxShareDialog(activity, R.style.ExitConfirmDialog);
        selectWxShareDialog.show();
        // The size is set after show(), once the dialog window exists, to stretch the chooser over
        // the whole screen.
        selectWxShareDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }
    /**
     * The activity is kept for resources, runOnUiThread, starting UserAddressInfoActivity and
     * creating sound players; isReadFinished is only used later by the reward upload.
     */
    public InnerRankingsDialog(@NonNull Activity activity, @StyleRes int themeResId, boolean isReadFinished) {
        super(activity, themeResId);
        this.activity = activity;
        this.isReadFinished = isReadFinished;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, so the window flags are set
        // before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//屏幕常亮
        setContentView(R.layout.inner_rankings_dialog);

        // mainApp and mUserInfo must be set before initView, which reads the user's picture and
        // name and draws the week counts from mUserInfo.
        mainApp = MainApp.getInstance();
        mUserInfo = mainApp.getmCurUserInfo();
        tipPlayer = new LocalResSoundPlayer(activity);

        initView();
        dialogRankingsCartoonInit();
    }

    /**
     * Finds and wires the views, fills in avatar and name, then starts the requests and draws the
     * week tab right away from cached values; the async responses redraw it later.
     */
    private void initView() {
        tvTitleStar = (TextView) findViewById(R.id.title_this_get_star);
        tvName = (TextView) findViewById(R.id.user_name);
        civIcon = (CircleImageView) findViewById(R.id.user_head);
        ivUpArrow = (ImageView) findViewById(R.id.iv_up_arrow);
        tvStars = (TextView) findViewById(R.id.this_get_star);
        tvWin = (TextView) findViewById(R.id.this_win);
        tvUp = (TextView) findViewById(R.id.this_up);
        tvBooks = (TextView) findViewById(R.id.this_total_books);
        tvUserLevel = (TextView) findViewById(R.id.user_level);

        ivPodium = (ImageView) findViewById(R.id.iv_podium);
        ivRect = (ImageView) findViewById(R.id.iv_rect);
        mFramePuzzle = (RelativeLayout) findViewById(R.id.frame_puzzle);
        mFramePuzzle.setOnClickListener(this);
        puzzleLayout = (RelativeLayout) findViewById(R.id.rl_puzzle);
        puzzleLayout.setOnClickListener(this);

        mBtnRankExit = (ImageButton) findViewById(R.id.btn_rank_exit);
        mBtnRankExit.setOnClickListener(this);

        mBtnMailToMe = (ImageView) findViewById(R.id.btn_mail_to_me);
        mBtnMailToMe.setOnClickListener(this);

        mBtnShowWeekRank = (ImageButton) findViewById(R.id.btn_show_week_bank);
        mBtnShowWeekRank.setOnClickListener(this);

        mBtnShowTotalRank = (ImageButton) findViewById(R.id.btn_show_total_bank);
        mBtnShowTotalRank.setOnClickListener(this);

        mBtnRankShare = (ImageButton) findViewById(R.id.btn_rank_share);
        mBtnRankShare.setOnClickListener(this);

        // A guest login gets the default head image without loading a picture from OSS.
        if (!mainApp.getPhoneNum().equals("guest")) {
            GlideBox.getInstance().loadHeadImage(OssUtil.getOssUrl(mUserInfo.getPicture(), mainApp), civIcon, R.drawable.uc_head_dft);
        } else {
            civIcon.setImageResource(R.drawable.uc_head_dft);
        }

        tvName.setText(mUserInfo.getNikeName());

        // Set back to true so the rank tip stays silent until the reward reply says there is no
        // puzzle or the shown puzzle is closed.
        needToShowPuzzle = true;
        getPeriodicRewards();
        getUserWeekRank();
        getUserTotalRank();
        // Marks the week tab as current, so the week rank response will refresh it while the total
        // response only updates UserInfo.
        showWeekRank();
    }

    /**
     * Loads the animated colors image with a loading placeholder, and turns the light image once
     * from 0 to 160 degrees around its own center over three seconds at constant speed.
     */
    private void dialogRankingsCartoonInit(){
        ivCartoonColors =(ImageView) findViewById(R.id.dialog_rankings_colors_cartoon);
        ivCartoonLight =(ImageView) findViewById(R.id.dialog_rankings_light_cartoon);
        GlideBox.getInstance().loadNetWorkGifImage(ivCartoonColors,R.drawable.cartoon_rankings,1, R.mipmap.ic_loading_large);
        RotateAnimation rAnimation = new RotateAnimation(0, 160, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rAnimation.setInterpolator(new LinearInterpolator());
        // A repeat count of 0 plays the turn a single time.
        rAnimation.setRepeatCount(0); //设置循环次数
        rAnimation.setDuration(3000); //设置旋转的时间
        ivCartoonLight.startAnimation(rAnimation);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_rank_exit:
                if (onClickListener != null) {
                    onClickListener.exitOnClick();
                }
                break;
            // The puzzle frame closes on tap only while the mail button is invisible; showPuzzle
            // shows that button only at six pieces, so a full puzzle is closed through the mail
            // button instead.
            case R.id.frame_puzzle:
                ImageView btnMailToMe = (ImageView) (findViewById(R.id.btn_mail_to_me));
                if (btnMailToMe.getVisibility() == View.INVISIBLE) {
                    hidePuzzle();
                    // hidePuzzle has just cleared needToShowPuzzle, so the rank-rise tip is
                    // allowed to sound now.
                    playRankRiseTip();
                }
                break;
            case R.id.btn_rank_share:
                // The capture is taken before the chooser opens so the chooser is not in the
                // picture.
                takeScreenShot();
                showPopSelectWindow();
                break;
            // Opens the address form and closes the puzzle; unlike a frame tap this path does not
            // play the rank-rise tip.
            case R.id.btn_mail_to_me:
                Intent intent = new Intent();
                intent.setClass(activity, UserAddressInfoActivity.class);
                activity.startActivity(intent);
                hidePuzzle();
                break;
            case R.id.btn_show_week_bank:
                // Tapping the tab already shown does nothing, which avoids a needless redraw.
                if (mBookBankShowStatus == BANK_STATUS_WEEK)
                    return;
                showWeekRank();
                break;
            case R.id.btn_show_total_bank:
                if (mBookBankShowStatus == BANK_STATUS_TOTAL)
                    return;
                showTotalRank();
                break;
            default:
                break;
        }
    }

    /**
     * Switches the tab state and button, podium and frame images to the week set, then fills every
     * field from the week values in mUserInfo.
     */
    private void showWeekRank() {
        mBookBankShowStatus = BANK_STATUS_WEEK;
        mBtnShowWeekRank.setBackgroundResource(R.drawable.btn_week_rank_pressed);
        mBtnShowTotalRank.setBackgroundResource(R.drawable.btn_total_rank);
        ivPodium.setImageResource(R.drawable.bg_week_podium);
        ivRect.setImageResource(R.drawable.bg_week_rect);
        tvTitleStar.setText(R.string.this_time_stars);
        tvStars.setText("" + mUserInfo.getWeekGotStars());
        tvBooks.setText("" + mUserInfo.getWeekRedBooks());
        tvUserLevel.setText(getTitleByRank(mUserInfo.getWeekDefeatOpponent()));
        // Below 20 percent the "none" text is shown instead of a number, which matches
        // getTitleByRank giving the lowest title there; at 20 or more the value is shown with a
        // percent sign.
        if (mUserInfo.getWeekDefeatOpponent() >= 20) {
            tvWin.setText(mUserInfo.getWeekDefeatOpponent() + "%");
        } else {
            tvWin.setText(R.string.rank_none);
        }

        // A rise of zero or less shows "0" and hides the arrow, so a drop in rank is never shown
        // as a negative number.
        if (mUserInfo.getWeekRankRise() > 0) {
            tvUp.setText("" + mUserInfo.getWeekRankRise());
            ivUpArrow.setVisibility(View.VISIBLE);
        } else {
            tvUp.setText("0");
            ivUpArrow.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Mirror of showWeekRank using the total values, total images and the total star heading.
     */
    private void showTotalRank() {
        mBookBankShowStatus = BANK_STATUS_TOTAL;
        mBtnShowWeekRank.setBackgroundResource(R.drawable.btn_week_rank);
        mBtnShowTotalRank.setBackgroundResource(R.drawable.btn_total_rank_pressed);
        ivPodium.setImageResource(R.drawable.bg_total_podium);
        ivRect.setImageResource(R.drawable.bg_total_rect);
        tvTitleStar.setText(R.string.star_got);
        tvStars.setText("" + mUserInfo.getTotalGotStars());
        tvBooks.setText("" + mUserInfo.getTotalRedBooks());
        tvUserLevel.setText(getTitleByRank(mUserInfo.getTotalDefeatOpponent()));

        if (mUserInfo.getTotalDefeatOpponent() >= 20) {
            tvWin.setText(mUserInfo.getTotalDefeatOpponent() + "%");
        } else {
            tvWin.setText(R.string.rank_none);
        }
        if (mUserInfo.getTotalRankRise() > 0) {
            tvUp.setText("" + mUserInfo.getTotalRankRise());
            ivUpArrow.setVisibility(View.VISIBLE);
        } else {
            tvUp.setText("0");
            ivUpArrow.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Created in showPuzzle and stopped and released in hidePuzzle.
     */
    private MediaPlayer puzzleSoundPlayer;
    /**
     * True while the reward answer is pending or the puzzle is shown; playRankRiseTip stays silent
     * while it is true.
     */
    private boolean needToShowPuzzle = true;

    /**
     * Shows the puzzle panel for gotPieces pieces out of six, sets the message and plays the sound
     * chosen by PuzzleData.
     */
    private void showPuzzle(int goalState, int gotPieces, int needBookNum) {
        Log.e(TAG, "getNeedBookNum ="+needBookNum);
        Log.e(TAG, "goalState ="+goalState);
        Log.e(TAG, "gotPieces ="+gotPieces);
        // With goalState 2 or no pieces nothing is shown and needToShowPuzzle is left as it is.
        if (goalState == 2 || gotPieces == 0) {
            return;
        }

        // The local PuzzleData, built from the state and piece count, provides the message string
        // and sound resource ids.
        PuzzleData puzzleData = new PuzzleData(goalState, gotPieces);
        mFramePuzzle.setVisibility(View.VISIBLE);
        TextView tvPuzzleResult = (TextView) findViewById(R.id.tv_puzzle_result);
        ImageView ivPuzzlePiece1 = (ImageView) findViewById(R.id.puzzle_piece_1);
        ImageView ivPuzzlePiece2 = (ImageView) findViewById(R.id.puzzle_piece_2);
        ImageView ivPuzzlePiece3 = (ImageView) findViewById(R.id.puzzle_piece_3);
        ImageView ivPuzzlePiece4 = (ImageView) findViewById(R.id.puzzle_piece_4);
        ImageView ivPuzzlePiece5 = (ImageView) findViewById(R.id.puzzle_piece_5);
        ImageView ivPuzzlePiece6 = (ImageView) findViewById(R.id.puzzle_piece_6);
        ImageView ivPuzzle = (ImageView) findViewById(R.id.puzzle_pieces);
        String puzzleResultStr = "";
        ImageView btnMailToMe = (ImageView) (findViewById(R.id.btn_mail_to_me));
        // Hidden here and shown again only for six pieces; its visibility also decides whether a
        // tap on the frame closes the panel.
        btnMailToMe.setVisibility(View.INVISIBLE);

        // Falls through on purpose: each case hides its piece and every lower one, so 4 hides
        // pieces 4, 3, 2 and 1; six also sets the full picture as background.
        switch (gotPieces) {
            case 6:
                ivPuzzle.setBackground(activity.getDrawable(R.drawable.piece_all));
                ivPuzzlePiece6.setVisibility(View.INVISIBLE);
            case 5:
                ivPuzzlePiece5.setVisibility(View.INVISIBLE);
            case 4:
                ivPuzzlePiece4.setVisibility(View.INVISIBLE);
            case 3:
                ivPuzzlePiece3.setVisibility(View.INVISIBLE);
            case 2:
                ivPuzzlePiece2.setVisibility(View.INVISIBLE);
            case 1:
                ivPuzzlePiece1.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }

        // Shows pieces 1 to n for n below six and adds the count of books still needed; for
        // example 3 pieces and needBookNum 2 show pieces 1 to 3 and the message plus the text with
        // "{ 2 }". For six, the pieces stay hidden over the full picture and the mail button
        // appears.
        switch (gotPieces) {
            case 1:
                ivPuzzlePiece1.setVisibility(View.VISIBLE);
                puzzleResultStr = activity.getResources().getString(puzzleData.getStringResId())+",再读{ "+needBookNum+" }本即可获得下一碎片喽!";
                break;
            case 2:
                ivPuzzlePiece1.setVisibility(View.VISIBLE);
                ivPuzzlePiece2.setVisibility(View.VISIBLE);
                puzzleResultStr = activity.getResources().getString(puzzleData.getStringResId())+",再读{ "+needBookNum+" }本即可获得下一碎片喽!";
                break;
            case 3:
                ivPuzzlePiece1.setVisibility(View.VISIBLE);
                ivPuzzlePiece2.setVisibility(View.VISIBLE);
                ivPuzzlePiece3.setVisibility(View.VISIBLE);
                puzzleResultStr = activity.getResources().getString(puzzleData.getStringResId())+",再读{ "+needBookNum+" }本即可获得下一碎片喽!";
                break;
            case 4:
                ivPuzzlePiece1.setVisibility(View.VISIBLE);
                ivPuzzlePiece2.setVisibility(View.VISIBLE);
                ivPuzzlePiece3.setVisibility(View.VISIBLE);
                ivPuzzlePiece4.setVisibility(View.VISIBLE);
                puzzleResultStr = activity.getResources().getString(puzzleData.getStringResId())+",再读{ "+needBookNum+" }本即可获得下一碎片喽!";
                break;
            case 5:
                ivPuzzlePiece1.setVisibility(View.VISIBLE);
                ivPuzzlePiece2.setVisibility(View.VISIBLE);
                ivPuzzlePiece3.setVisibility(View.VISIBLE);
                ivPuzzlePiece4.setVisibility(View.VISIBLE);
                ivPuzzlePiece5.setVisibility(View.VISIBLE);
                puzzleResultStr = activity.getResources().getString(puzzleData.getStringResId())+",再读{ "+needBookNum+" }本即可获得下一碎片喽!";
                break;
            case 6:
                puzzleResultStr = activity.getResources().getString(puzzleData.getStringResId());
                //显示填写收件人信息按钮
                btnMailToMe.setVisibility(View.VISIBLE);
                btnMailToMe.setOnClickListener(this);
                break;
            // A count above six changes no piece and leaves the message empty, though the sound
            // below still plays.
            default:
                break;
        }

        tvPuzzleResult.setText(puzzleResultStr);
        // MediaPlayer.create returns an already prepared player, so start can follow directly; it
        // plays once.
        puzzleSoundPlayer = MediaPlayer.create(activity, puzzleData.getRawResId());
        puzzleSoundPlayer.setLooping(false);
        puzzleSoundPlayer.start();
    }

    /**
     * Expects puzzleSoundPlayer to have been created by showPuzzle; after release the player can't
     * be used again, and the cleared flag lets the rank tip play.
     */
    private void hidePuzzle() {
        mFramePuzzle.setVisibility(View.INVISIBLE);
        puzzleSoundPlayer.stop();
        puzzleSoundPlayer.reset();
        puzzleSoundPlayer.release();
        needToShowPuzzle = false;
    }

    private LocalResSoundPlayer tipPlayer;

    /**
     * Plays the rise tip only if the week rise in mUserInfo is positive at this moment, whichever
     * tab is shown, and no puzzle is pending or visible.
     */
    private void playRankRiseTip() {
        if (mUserInfo.getWeekRankRise() > 0 && !needToShowPuzzle) {
            tipPlayer.play(R.raw.tip_28_bank);
        }
    }

    private MainApp mainApp;
    /**
     * Public entry for a completed share; it only posts the share stars.
     */
    public void shareSuccessful(){
        postSaveUserStars();
    }

    /**
     * Implemented by the host to close the dialog, from the exit button or the back key.
     */
    public interface OnClickListener {
        void exitOnClick();
    }

    //--------------------------------------模块：获取总排名-开始---------------------------------------------------//
    private void getUserTotalRank() {
        // Skipped without a token; otherwise posts user id, device id and token to the total rank
        // endpoint.
        JSONObject jsonObject = new JSONObject();
        try {
            if(mainApp.getCurUserToken() == null) {
                Log.e(TAG, "user token null!");
                return;
            }
            jsonObject.put("user_id", mainApp.getCurUserId());
            jsonObject.put("deviceIdentify", mainApp.getUserUUID());
            jsonObject.put("token", mainApp.getCurUserToken());
            OkHttpUtil.doPostJsonAsync("http://api.example:5001/ebook-api/user/getUserRank", jsonObject.toString(), getUserTotalRankCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs connection errors only; a 200 reply goes to parseUserTotalRank, which uses
     * runOnUiThread before touching views.
     */
    private Callback getUserTotalRankCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, "getUserRankCallback http connect error!!!");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body is read before the status check and can be consumed only once, which is why
            // it goes into a local string.
            String jsonStr = response.body().string();
            if(response.code() == 200) {
                Log.e(TAG, "get total rank:" + jsonStr);
                parseUserTotalRank(jsonStr);
            }else {
                Log.e(TAG, "getUserRank http response error code:" + response.code());
            }
        }
    };

    /**
     * Does not call super, so the back key never dismisses the dialog by itself; with no listener
     * set it does nothing.
     */
    @Override
    public void onBackPressed() {
        if (onClickListener != null) {
            onClickListener.exitOnClick();
        }
    }

    /**
     * On returnCode 0 copies stars, books and defeat percent into the total fields of mUserInfo; a
     * missing required key throws JSONException, which is logged, and no redraw happens.
     */
    private void parseUserTotalRank(String body) {
        if(body == null || body.isEmpty() || body=="") {
            Log.e(TAG, "parseUserRank json body null!");
            return;
        }

        try{
            JSONObject jsonObject = new JSONObject(body);
            if(jsonObject.getInt("returnCode") == 0) {
                mUserInfo.setTotalGotStars(jsonObject.getInt("starNumbers"));
                mUserInfo.setTotalRedBooks(jsonObject.getInt("bookNumbers"));
                mUserInfo.setTotalDefeatOpponent(jsonObject.getDouble("starDefeatOpponent"));
                // "up" is optional; without it the previous total rise is kept.
                if(jsonObject.has("up")) {
                    mUserInfo.setTotalRankRise(jsonObject.getInt("up"));
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When the week tab is shown the new totals wait in mUserInfo until the
                        // user switches tabs.
                        if(mBookBankShowStatus == BANK_STATUS_TOTAL) {
                            showTotalRank();
                        }
                    }
                });
            }else {
                Log.e(TAG, "parseUserRank returnCode error! code:" + jsonObject.getInt("returnCode"));
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //--------------------------------------模块：获取总排名-结束---------------------------------------------------//

    //--------------------------------------模块：获取周排名-开始---------------------------------------------------//
    private void getUserWeekRank() {
        // Same request as the total rank, sent to the week rank endpoint.
        JSONObject jsonObject = new JSONObject();
        try {
            if(mainApp.getCurUserToken() == null) {
                Log.e(TAG, "user token null!");
                return;
            }
            jsonObject.put("user_id", mainApp.getCurUserId());
            jsonObject.put("deviceIdentify", mainApp.getUserUUID());
            jsonObject.put("token", mainApp.getCurUserToken());
            OkHttpUtil.doPostJsonAsync("http://api.example:5001/ebook-api/user/getUserWeekRank", jsonObject.toString(), getUserWeekRankCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same handling as the total rank callback, passing the body to parseUserWeekRank.
     */
    private Callback getUserWeekRankCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, "getUserWeekRankCallback http connect error!!!");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String jsonStr = response.body().string();
            if(response.code() == 200) {
                Log.e(TAG, "get week rank:" + jsonStr);
                parseUserWeekRank(jsonStr);
            }else {
                Log.e(TAG, "getUserWeekRankCallback http response error code:" + response.code());
            }
        }
    };

    /**
     * Same parsing as parseUserTotalRank, writing the week fields and redrawing only if the week
     * tab is current.
     */
    private void parseUserWeekRank(String body) {
        if(body == null || body.isEmpty() || body=="") {
            Log.e(TAG, "parseUserWeekRank json body null!");
            return;
        }

        try{
            JSONObject jsonObject = new JSONObject(body);
            if(jsonObject.getInt("returnCode") == 0) {
                mUserInfo.setWeekGotStars(jsonObject.getInt("starNumbers"));
                mUserInfo.setWeekRedBooks(jsonObject.getInt("bookNumbers"));
                mUserInfo.setWeekDefeatOpponent(jsonObject.getDouble("starDefeatOpponent"));
                if(jsonObject.has("up")) {
                    mUserInfo.setWeekRankRise(jsonObject.getInt("up"));
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mBookBankShowStatus == BANK_STATUS_WEEK) {
                            showWeekRank();
                        }
                    }
                });
            }else {
                Log.e(TAG, "parseUserWeekRank returnCode error! code:" + jsonObject.getInt("returnCode"));
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //--------------------------------------模块：获取周排名-结束---------------------------------------------------//

    //--------------------------------------模块：获取周期奖励接口-开始---------------------------------------------------//
    private void getPeriodicRewards() {
        // Reports the current book and its finished state; the reply decides the puzzle. Without a
        // token it returns before sending, so needToShowPuzzle stays true and the rank tip can
        // only play after some later hidePuzzle.
        JSONObject jsonObject = new JSONObject();
        try {
            if(mainApp.getCurUserToken() == null) {
                Log.e(TAG, "user token null!");
                return;
            }
            jsonObject.put("user_id", mainApp.getCurUserId());
            jsonObject.put("deviceIdentify", mainApp.getUserUUID());
            jsonObject.put("token", mainApp.getCurUserToken());
            // Reads the book id from mainApp.curElecBook, which has to be set when the dialog
            // opens.
            jsonObject.put("bookId", mainApp.curElecBook.getBook_id());
            jsonObject.put("readState", isReadFinished ? 1 : 0);
            OkHttpUtil.doPostJsonAsync("http://api.example:5001/ebook-api/ebook/uploaduserreadbook", jsonObject.toString(), getPeriodicRewardsCallback);
        } catch (JSONException e) {
            e.printStackTrace();
            // If the request body can't be built, no puzzle will come, so the rank tip gets its
            // turn right away.
            needToShowPuzzle = false;
            playRankRiseTip();
        }
    }

    /**
     * A connection failure only logs and leaves needToShowPuzzle true; a non-200 reply clears it
     * and tries the tip.
     */
    private Callback getPeriodicRewardsCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, "getUserRankCallback http connect error!!!");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String jsonStr = response.body().string();
            if(response.code() == 200) {
                Log.e(TAG, "get PeriodicRewards:" + jsonStr);
                parsePeriodicRewards(jsonStr);
            }else {
                Log.e(TAG, "getUserRank http response error code:" + response.code());
                needToShowPuzzle = false;
                playRankRiseTip();
            }
        }
    };

    /**
     * An empty body returns early and leaves needToShowPuzzle true; bad JSON, a missing
     * isPushMessage or a nonzero returnCode clear the flag and try the tip.
     */
    private void parsePeriodicRewards(String body) {
        if(body == null || body.isEmpty() || body=="") {
            Log.e(TAG, "parseUserRank json body null!");
            return;
        }

        try{
            JSONObject jsonObject = new JSONObject(body);
            if(jsonObject.getInt("returnCode") == 0) {
                isPushMessage = jsonObject.getInt("isPushMessage");
                // goalState, fragmentsNum and needBookNum default to 0 when absent; zero pieces
                // makes showPuzzle return at once. For example returnCode 0, isPushMessage 1,
                // goalState 1, fragmentsNum 3, needBookNum 2 shows three pieces and asks for two
                // more books.
                final int goalState = jsonObject.has("goalState")?jsonObject.getInt("goalState"):0;
                final int fragmentsNum = jsonObject.has("fragmentsNum")?jsonObject.getInt("fragmentsNum"):0;
                final int needBookNum ;
                if (jsonObject.has("needBookNum")){
                    needBookNum = jsonObject.getInt("needBookNum");
                    Log.e(TAG, "--1---needBookNum =" + needBookNum);

                }else {
                    needBookNum =0;
                    Log.e(TAG, "---2--needBookNum =" + needBookNum);
                }
                // The view work has to run on the UI thread; isPushMessage is read from the field
                // inside the Runnable.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isPushMessage > 0) {
                            showPuzzle(goalState, fragmentsNum, needBookNum);
                        } else {
                            needToShowPuzzle = false;
                            playRankRiseTip();
                        }
                    }
                });
            }else {
                Log.e(TAG, "parseUserRank returnCode error! code:" + jsonObject.getInt("returnCode"));
                needToShowPuzzle = false;
                playRankRiseTip();
            }
        }catch (JSONException e) {
            e.printStackTrace();
            needToShowPuzzle = false;
            playRankRiseTip();
        }
    }
    //--------------------------------------模块：获取周期奖励接口-结束---------------------------------------------------//


    //--------------------------------------模块：存储用户星星-开始---------------------------------------------------//
    private void postSaveUserStars() {
        // Posts one star record for a share with an empty bookId; the body carries a bookStars
        // array holding one entry with the share type and sharedGotStars.
        JSONObject jsonObject = new JSONObject();
        try {
            if(mainApp.getCurUserToken() == null) {
                Log.e(TAG, "user token null!");
                return;
            }

            jsonObject.put("user_id", mainApp.getCurUserId());
            jsonObject.put("bookId", "");
            jsonObject.put("deviceIdentify", mainApp.getUserUUID());
            jsonObject.put("token", mainApp.getCurUserToken());
            JSONArray jsonArray = new JSONArray();
            JSONObject obj = new JSONObject();
            obj.put("type", Constant.STAR_SOCRE_TYPE_WECHAT_SHARE);
            obj.put("numbers", sharedGotStars);
            // Index 0 of the new, empty array holds the only entry.
            jsonArray.put(0, obj);
            jsonObject.put("bookStars", jsonArray);

            Log.e(TAG, jsonArray.toString());

            OkHttpUtil.doPostJsonAsync("http://api.example:5001/ebook-api/user/saveUserStar", jsonObject.toString(), postSaveUserStarsCallback);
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
            String jsonStr = response.body().string();
            if(response.code() == 200) {
                Log.e(TAG, "save star response:" + jsonStr);
                parseSaveUserStars(jsonStr);
            }else {
                Log.e(TAG, "postSaveUserStarsCallback http response error code:" + response.code());
            }
        }
    };

    /**
     * On returnCode 0 adds sharedGotStars to both counts, so a total of 120 becomes 123, and takes
     * the new total defeat percent from the reply; the views are not redrawn here and show the new
     * values at the next tab draw.
     */
    private void parseSaveUserStars(String body) {
        if(body == null || body.isEmpty() || body=="") {
            Log.e(TAG, "parseSaveUserStars json body null!");
            return;
        }

        try{
            JSONObject jsonObject = new JSONObject(body);
            if(jsonObject.getInt("returnCode") == 0) {
                mUserInfo.setTotalGotStars(mUserInfo.getTotalGotStars() + sharedGotStars);
                mUserInfo.setWeekGotStars(mUserInfo.getWeekGotStars() + sharedGotStars);
                // If this key is missing, the catch is reached after both star counts were already
                // raised, and no toast is shown.
                mUserInfo.setTotalDefeatOpponent(jsonObject.getDouble("totalDefeatOpponent"));
                // totalRankRise is optional; without it the previous total rise is kept.
                if(jsonObject.has("totalRankRise")) {
                    mUserInfo.setTotalRankRise(jsonObject.getInt("totalRankRise"));
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The toast text is the get_star string formatted with sharedGotStars.
                        Util.showNoticeToast(activity, activity.getResources().getString(R.string.get_star, sharedGotStars));
                    }
                });
            }else {
                Log.e(TAG, "parseSaveUserStars returnCode error! code:" + jsonObject.getInt("returnCode"));
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //--------------------------------------模块：存储用户星星-结束---------------------------------------------------//

    private int getTitleByRank(double total) {
        // Maps a defeat percent to a title string id through strict greater-than bands of ten,
        // highest band first; 90.0 gives the elite title and 90.1 the king title, and anything at
        // or below 20, including negatives, keeps the default newer title.
        int ret = R.string.title_newer;
        if(total > 90.0) {
            ret = R.string.title_king;
        }else if(total > 80.0) {
            ret = R.string.title_elite;
        }else if(total > 70.0) {
            ret = R.string.title_challenger;
        }else if(total > 60.0) {
            ret = R.string.title_expert;
        }else if(total > 50.0) {
            ret = R.string.title_master;
        }else if(total > 40.0) {
            ret = R.string.title_wide;
        }else if(total > 30.0) {
            ret = R.string.title_soldier;
        }else if(total > 20.0) {
            ret = R.string.title_newbie;
        }

        return ret;
    }
}
