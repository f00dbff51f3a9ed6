package com.ralsadex.chatrobot;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.ralsadex.chatrobot.CommUtil.HttpPostTask2;
import com.ralsadex.chatrobot.CommUtil.LocalResSoundPlayer;
import com.ralsadex.chatrobot.CommUtil.SoundPlayer;
import com.ralsadex.chatrobot.CommUtil.TalsatecEngine.TalsatecEngine;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.View.CurlView.CurlPage;
import com.ralsadex.chatrobot.View.CurlView.CurlView;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ElecInnerPageActivity extends BaseActivity implements View.OnClickListener {
    private Context mCtx;
    private GifImageView btnStartRecord;
    private MainApp mApp;
    private CurlView mPagePicture;
    private GifImageView mGifIVHeadRead;
    private GifImageView mGifIVHeadFollowRead;
    private GifImageView mGifIVDialogHead;
    private int curPageNum = 0;
    public ElecInnerPageMainHandler elecInnerPageMainHandler;
    private InnerPageSubFollowReadHandler innerSubFollowReadHandler;
    private RelativeLayout mRLFrameStarAward;
    public TalsatecEngine mTalsatecEngine;
    public MediaPlayer mediaPlayer;
    public SoundPlayer soundPlayer;
    public LocalResSoundPlayer tipSoundPlayer;
    private TextView tvTotalAward;
    private int totalAward = 0;
    private Boolean mIsSupportSliding = true;
    private int mGetStarTotalRetry = 0;
    private int mGetAsrDictRetry = 0;
    boolean isSSound_Playing;

    private class InnerPageSubChatWithRobot extends Handler {
        private static final int SUB_MSG_CHAT = 60001;
        private static final int SUB_MSG_CHAT_WAIT_USER_ASK = 60002;
        private static final int SUB_MSG_CHAT_NLP_RESPONSE = 60003;
        private static final int SUB_MSG_CHAT_NLP_REQUEST_FAILED = 60004;
        private static final int SUB_MSG_CHAT_GLOBAL_SHOW_TIP = 60005;
        private static final int SUB_MSG_CHAT_SHOW_INNER_PAGE_TIP = 60006;
        private static final int SUB_MSG_CHAT_SHOW_STAR_AWARD = 60007;
        private static final int SUB_MSG_CHAT_HIDE_STAR_AWARD = 60008;
        private static final int SUB_MSG_CTX_QUESTION_PEEP_PLAY = 60009;
        private static final int SUB_MSG_DIALOG_GIF_HEAD_HIDE = 60010;
        private static final int SUB_MSG_PICKUP_STAR_HIDE = 60011;
        private static final int TYPE_OF_CHAT_GLOBAL = 2;
    }

    private void hideStarAwardGuide(){
        findViewById(R.id.guide_star_pickup).setVisibility(View.INVISIBLE);
        findViewById(R.id.guide_star_pickup_text).setVisibility(View.INVISIBLE);
        findViewById(R.id.frame_user_guide).setVisibility(View.INVISIBLE);
        if( Util.getBoolValueFromLocal(mCtx, "is_user_star_award_guide_first_done")) {
            Util.saveValueToLocal(mCtx, "is_user_star_award_guide_done", true);
        }else
            Util.saveValueToLocal(mCtx, "is_user_star_award_guide_first_done", true);
        isShowingStarAwardGuide = false;
    }

    private boolean isShowingStarAwardGuide;
    private void showStarPickup(int pickupStarNum, int nlpLevel){
        mRLFrameStarAward.setVisibility(View.VISIBLE);
        mRLFrameStarAward.setClickable(false);
        int pickupGifId = R.drawable.gif_star1_pickup;
        if( pickupStarNum == 3) {
            pickupGifId = R.drawable.gif_star3_pickup;
        } else if( pickupStarNum == 2){
            pickupGifId = R.drawable.gif_star2_pickup;
        }

        GifImageView star_pickup_gif = findViewById(R.id.star_pickup_gif);
        star_pickup_gif.setVisibility(View.VISIBLE);
        GifDrawable gd = null;
        try {
            gd = new GifDrawable(getResources(), pickupGifId);
            gd.setLoopCount(1);
            star_pickup_gif.setImageDrawable(gd);
        } catch (IOException e) {
            e.printStackTrace();
        }

        tipSoundPlayer.playLoop(R.raw.star_pickup, pickupStarNum-1);

        mIsSupportSliding = false;
        uploadStar(pickupStarNum, nlpLevel);

    }

    private void stopStarPickup(){
        GifImageView star_pickup_gif = findViewById(R.id.star_pickup_gif);
        star_pickup_gif.setVisibility(View.INVISIBLE);
        mRLFrameStarAward.setVisibility(View.INVISIBLE);
        mIsSupportSliding = true;
    }

    private void showFollowVoice() {
        final RelativeLayout mRLFollowVoice = (RelativeLayout) findViewById(R.id.frame_follow_read_play_voice);
        mRLFollowVoice.setVisibility(View.VISIBLE);
        isSSound_Playing = false;
        final GifImageView btnPlay = (GifImageView) findViewById(R.id.btn_re_follow_playback);
        btnPlay.setImageResource(R.drawable.btn_follow_playback);
        mIsSupportSliding = false;
        btnPlay.setEnabled(true);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSSound_Playing) {
                    isSSound_Playing = true;
                    final Button btnReFollowRead = (Button) findViewById(R.id.btn_re_follow_read);
                    btnReFollowRead.setEnabled(false);
                    btnReFollowRead.setBackgroundResource(R.drawable.btn_mic_disable);

                    mTalsatecEngine.playBackTotal(innerSubFollowReadHandler, 20026);
                    try {
                        GifDrawable gd = new GifDrawable(getResources(), R.drawable.btn_follow_read_playing);
                        gd.setLoopCount(0); //循环播放
                        btnPlay.setImageDrawable(gd);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        Button btnReFollowRead = (Button) findViewById(R.id.btn_re_follow_read);
        btnReFollowRead.setEnabled(true);
        btnReFollowRead.setBackgroundResource(R.drawable.btn_mic_normal);
        btnReFollowRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSSound_Playing) {
                    hideFollowVoice();
                    innerSubFollowReadHandler.sendEmptyMessage(20021);
                }
            }
        });
        mRLFollowVoice.setEnabled(true);
        mRLFollowVoice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isSSound_Playing) {
                    hideFollowVoice();
                    innerSubFollowReadHandler.sendEmptyMessage(20022);
                    return false;
                } else {
                    Log.e("ElecInnerPageActivity", "----------------!!!!!!!!!!!!!!!!!!");
                    return true;
                }
            }
        });

        findViewById(R.id.playback_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSSound_Playing) {
                    hideFollowVoice();
                    innerSubFollowReadHandler.sendEmptyMessage(20022);
                }
            }
        });
    }

    private void hideFollowVoice() {
        mIsSupportSliding = true;
        RelativeLayout mRLFollowVoice = (RelativeLayout) findViewById(R.id.frame_follow_read_play_voice);
        mRLFollowVoice.setEnabled(false);
        mRLFollowVoice.setVisibility(View.INVISIBLE);
    }

    class NetDetectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.ralsadex.chatrobot.ndserver.network.valid")) {
                Log.e("ServiceTest", "---ElecInnerPageActivity recv NET_VALID MSG");

            } else if (intent.getAction().equals("com.ralsadex.chatrobot.ndserver.network.invalid")) {
                Log.e("ServiceTest", "---ElecInnerPageActivity recv NET_INVALID MSG");

            }
        }
    }

    public void uploadStar(int starNum, int NlpLevel) {
        totalAward += starNum;
        tvTotalAward.setText("" + totalAward);
        uploadStore(NlpLevel, mApp.getCurUserId(), mApp.getCurUserToken(), mApp.getCurElecBook().getBook_id(), mApp.getUserUUID(), starNum, elecInnerPageMainHandler, 62000, 62001);
    }

    private void uploadStore(int NlpLevel, String userId, String devToken, String bookId, String deviceIdentify, int numbers, Handler handler, int success, int failed ) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userId);
            json.put("bookId", bookId);
            json.put("token", devToken);
            json.put("deviceIdentify", deviceIdentify);
            json.put("app_ver", Util.getLocalVersion(this));
            JSONArray readStatus = new JSONArray();
            JSONObject item1 = new JSONObject();
            item1.put("type", NlpLevel);
            item1.put("numbers", numbers);
            readStatus.put(0, item1);
            json.put("bookStars", readStatus);
            HttpPostTask2 myStorageTask = new HttpPostTask2(handler, success, failed, mCtx);
            myStorageTask.execute("http://ebook2.readerhub.example:5001/ebook-api/user/saveUserStar", json.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    private void getUserStarTotal(Handler handler, int success, int failed) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", "" + mApp.getCurUserId());
            json.put("token", mApp.getCurUserToken());
            json.put("deviceIdentify", mApp.getUserUUID());
            json.put("app_ver", Util.getLocalVersion(this));
            HttpPostTask2 httpPostTask = new HttpPostTask2(handler, success, failed, mCtx);
            httpPostTask.execute("http://ebook2.readerhub.example:5001/ebook-api/user/getUserStarTotal", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mGetStarTotalRetry++;
    }

    private void getAsrDict(Handler handler, int success, int failed) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", "" + mApp.getCurUserId());
            json.put("token", mApp.getCurUserToken());
            json.put("deviceIdentify", mApp.getUserUUID());
            json.put("seq_no", "123");
            HttpPostTask2 myStorageTask = new HttpPostTask2(handler, success, failed, mCtx);
            myStorageTask.execute("http://ebook1.readerhub.example:5000/api/ebook/getconvertdict", json.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        mGetAsrDictRetry++;
    }

private void stopSoundPlayer(){
    if(soundPlayer!=null)
        soundPlayer.stop();
}

private void startSoundPlayer(String url, float speed, Handler handler,int callbackCode){
    tipSoundPlayer.stop();

    if(soundPlayer!=null) {
        soundPlayer.cacheAndPlay(url, speed, handler, callbackCode);
    }
}

    private void startRawPlay(String url, float speed, Handler handler,int callbackCode) {
        tipSoundPlayer.stop();

        if(soundPlayer!=null) {
            soundPlayer.play(url, speed, handler, callbackCode);
        }
    }

    private void showAskRecordWave(){
        try {
            GifDrawable gd = new GifDrawable(getResources(), R.drawable.btn_mic_recording);
            gd.setLoopCount(0);
            btnStartRecord.setImageDrawable(gd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private void showAnswerRecordWave(){
        showAskRecordWave();
    }
    private void showFollowReadRecordWave(){
        try {
            GifDrawable gd = new GifDrawable(getResources(), R.drawable.btn_mic_recording);
            gd.setLoopCount(0);
            btnStartRecord.setImageDrawable(gd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private void showRecordWave(){
        try {
            GifDrawable gd = new GifDrawable(getResources(), R.drawable.btn_mic_recording);
            gd.setLoopCount(0);
            btnStartRecord.setImageDrawable(gd);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private void hideRecordWave(){
    }
    private void stopRecordWave(){
        btnStartRecord.setImageResource(R.drawable.btn_mic_normal);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return new Dialog(this);

    }
    void takeScreenShot() {
        View view = this.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        Util.saveBitmapFile(bitmap, 20,
                MainApp.getInstance().getFilesDir().getAbsolutePath() + "/share.bmp");
        return;
    }

    /**
     * user read speed is related to page age level
     */
    private float getSpeedByAgeId(int age){
        if(mApp.getBookCategory() != null && mApp.getBookCategory().getListAgeLevel() != null
                && mApp.getBookCategory().getListAgeLevel().size() > 0){
            if(age == mApp.getBookCategory().getListAgeLevel().get(0).getAgeId())
                return 0.8f;
            else if(mApp.getBookCategory().getListAgeLevel().size() > 1
                    && age == mApp.getBookCategory().getListAgeLevel().get(1).getAgeId())
                return 0.9f;
            else
                return 1.0f;
        }
        return 1;
    }

    private void userReadGuideFinished(){
        if( Util.getBoolValueFromLocal(mCtx, "is_user_read_guide_first_done")) {
            Util.saveValueToLocal(mCtx, "is_user_read_guide_done", true);
        }else
            Util.saveValueToLocal(mCtx, "is_user_read_guide_first_done", true);
    }

    private void userFollowGuideFinished(){
        if( Util.getBoolValueFromLocal(mCtx, "is_user_follow_guide_first_done")) {
            Util.saveValueToLocal(mCtx, "is_user_follow_guide_done", true);
        }else
            Util.saveValueToLocal(mCtx, "is_user_follow_guide_first_done", true);
    }

    private void userAnswerGuideFinished(){
        if( Util.getBoolValueFromLocal(mCtx, "is_user_answer_guide_first_done")) {
            Util.saveValueToLocal(mCtx, "is_user_answer_guide_done", true);
        }else
            Util.saveValueToLocal(mCtx, "is_user_answer_guide_first_done", true);
    }

    private void userPageAskGuideFinished(){
        if( Util.getBoolValueFromLocal(mCtx, "is_user_page_ask_guide_first_done")) {
            Util.saveValueToLocal(mCtx, "is_user_page_ask_guide_done", true);
        }else
            Util.saveValueToLocal(mCtx, "is_user_page_ask_guide_first_done", true);
    }

    private void userTotalAskGuideFinished(){
        if( Util.getBoolValueFromLocal(mCtx, "is_user_total_ask_guide_first_done")) {
            Util.saveValueToLocal(mCtx, "is_user_total_ask_guide_done", true);
        }else
            Util.saveValueToLocal(mCtx, "is_user_total_ask_guide_first_done", true);
    }

    private void saveLastReadStatus(){
        Log.e("ElecInnerPageActivity", "save lastread_bookid:" + mApp.curElecBook.getBook_id() );
        Util.saveValueToLocal(this, "lastread_bookid", Integer.parseInt(mApp.curElecBook.getBook_id()));
        Util.saveValueToLocal(this, "lastread_bookpage", curPageNum);
    }

    private void erasureLastReadStatus(){
        Log.e("ElecInnerPageActivity", "save lastread_bookid:" + mApp.curElecBook.getBook_id() );
        Util.saveValueToLocal(this, "lastread_bookid", -1);
        Util.saveValueToLocal(this, "lastread_bookpage", 0);
    }

    private void showGif(GifImageView gifImageView, int id, int loopCount){
        try {
            GifDrawable gifDrawable = new GifDrawable(getResources(), id);
            gifDrawable.setLoopCount(loopCount);
            gifImageView.setImageDrawable(gifDrawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideAllHeadGif(){
        mGifIVHeadRead.setVisibility(View.INVISIBLE);
        mGifIVHeadFollowRead.setVisibility(View.INVISIBLE);
        mGifIVDialogHead.setVisibility(View.INVISIBLE);
    }

    private class PageProvider implements CurlView.PageProvider {
        private List<String> pagePics;
        public int pageCount = 0;

        public void setPagePics(List<String> pagePics) {
            this.pagePics = pagePics;
            setPageCount(pagePics.size());
        }

        public void setPageCount(int pageCount) {
            this.pageCount = pageCount;
        }

        @Override
        public int getPageCount() {
            return pageCount;
        }

        private Bitmap loadBitmap(int width, int height, int index) {
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            b.eraseColor(android.graphics.Color.WHITE);
            Canvas canvas = new Canvas(b);

            FileInputStream fStream;
            try {
                fStream = new FileInputStream(pagePics.get(index));
                Bitmap bmp = BitmapFactory.decodeStream(fStream);

                Drawable myImage = new BitmapDrawable(getResources() ,bmp);

                int margin = 0;
                int pageWidth = width - margin;
                int pageHeight = height - margin;

                // image rect
                Rect r = new Rect(0, 0, pageWidth, pageHeight);

                // fit the image into the page, keeping its aspect ratio
                int imageWidth = r.width() - (margin + 0);
                int imageHeight = imageWidth * myImage.getIntrinsicHeight()
                        / myImage.getIntrinsicWidth();
                if (imageHeight > r.height() - (margin + 0)) {
                    imageHeight = r.height() + (margin + 0);
                    imageWidth = imageHeight * myImage.getIntrinsicWidth()
                            / myImage.getIntrinsicHeight();
                }

                r.left += (r.width() - imageWidth) / 2 - margin;
                r.right = r.left + imageWidth + 0;
                r.top += (r.height() - imageHeight) / 2 - margin;
                r.bottom = r.top + imageHeight + 0;

                Paint p = new Paint();
                p.setColor(0xFFC0C0C0);
                canvas.drawRect(r, p);

                r.left += 0;
                r.right -= 0;
                r.top += 0;
                r.bottom -= 0;

                myImage.setBounds(r);
                myImage.draw(canvas);

            }catch (Exception e){
                e.printStackTrace();
            }

            return b;
        }

        @Override
        public void updatePage(CurlPage page, int width, int height, int index) {

            if (index >= getPageCount() || page == null) {
                return;
            }
            Bitmap front = loadBitmap(width, height, index);
            page.setTexture(front, 1);
            page.setTexture(front, 2);
            page.setColor(Color.argb(100,255,255,255), 2);

        }
    }
    private class SizeChangedObserver implements CurlView.SizeChangedObserver {
        @Override
        public void onSizeChanged(int w, int h) {
            mPagePicture.setViewMode(1);
        }

    }

    // maps a score to 1-3 stars; thresholds depend on nlpLevel
    private int scoreToStar( int score, int nlpLevel )
    {
        switch ( nlpLevel )
        {
            case 0:
                if ( score <= 100 && score >= 85 )
                    return 3;
                else if ( score < 85 && score >= 60 )
                    return 2;
                else
                    return 1;
            case 2:
                if ( score <= 100 && score >= 60 )
                    return 3;
                else if ( score < 60 && score >= 30 )
                    return 2;
                else
                    return 1;
            default:
                return 1;
        }
    }

    public class LocalTipPlayer
    {
        private MediaPlayer mediaPlayer;

        public void playVoice(Context mContext, int resId){
            try {

                mediaPlayer = MediaPlayer.create(mContext, resId);
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void playVoiceLoop(Context mContext, int resId, int num){
            try {

                mediaPlayer = MediaPlayer.create(mContext, resId);
                mediaPlayer.start();
                //循环播放
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mediaPlayer.start();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void stopVoice(){
            if(mediaPlayer!=null){
                mediaPlayer.stop();
            }
        }
    }

}
