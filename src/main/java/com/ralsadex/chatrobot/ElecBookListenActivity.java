/*
 * Plays an electronic book aloud one audio clip at a time, showing each page's text and a progress
 * bar that spans the whole book. initData takes the book from MainApp, sums every clip's duration
 * up front and starts the first clip. Each clip's end is reported to SubReadHandler, which waits
 * 100 ms and calls showTextContentAndPlay again, so playback is a message chain on the main thread
 * that wraps back to the first page after the last. A Timer thread posts the elapsed book time
 * every 100 ms to the same handler, and play/pause, audio-focus changes and the speed picker all
 * act on the shared SoundPlayer and the mIsPlay flag.
 */
package com.ralsadex.chatrobot;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralsadex.chatrobot.CommUtil.SoundPlayer;
import com.ralsadex.chatrobot.EV_Book.EV_Book;
import com.ralsadex.chatrobot.EV_Book.EV_Page;
import com.ralsadex.chatrobot.View.NetImageView;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 听读电子书的Activity
 */
public class ElecBookListenActivity extends BaseActivity implements
        View.OnClickListener {

    private static final String TAG = ElecBookListenActivity.class
            .getSimpleName();
    /**
     * Page whose next clip will be played; showTextContentAndPlay moves it on right after starting
     * a page's last clip, so it can be one ahead of the page whose text is on screen.
     */
    private int mCurPageNum = 0; // 当前操作的电子书的页码
    private int mCurBookPageTotal = 0; // 当前操作的电子书的总页数
    /**
     * Read only when a clip is started in showTextContentAndPlay, so a newly picked speed takes
     * effect from the next clip.
     */
    private float mCurPlayerSpeed = 1; // 默认的播放速度
    /**
     * Index within the current page of the next clip to start, not of the one playing; it goes
     * back to 0 whenever the page advances.
     */
    private int mCurReadingIndex = 0; // 当前第几页第几个token
    private ImageView mBack, mSpeedSetting,mPlayPause;
    private TextView mSpeed1, mSpeed2, mSpeed3, mSpeed4,mCurrentDuration,mTotalDuration;
    private TextView mTitle, mContent;
    private LinearLayout mSpeedLayout;
    private NetImageView mBookBg;
    private EV_Book mCurElecBook;
    private EV_Page mCurPage;
    private MainApp mApp;
    private SubReadHandler mHandler;
    private SoundPlayer mSoundPlayer;
    private SeekBar mSeekBar;
    private AudioManager audioManager;
    private MediaPlayer mMediaPlayer;
    /**
     * Sum of all clip durations, used as the seek bar maximum and for the total-time label.
     */
    private int mTotalPlayTime;
    private boolean mIsPlay = false;
    /**
     * Durations of every clip in page order, then clip order, which is the same flat order that
     * initCurIndex counts in.
     */
    private List<Integer> mClipDurations = new ArrayList<Integer>();
    private Timer mTimer;
    private TimerTask mTimerTask;
    private boolean isSpeedLayoutShow = false;
    /**
     * Summed duration of all clips before the one now playing; the timer adds the player position
     * to it to get the time into the whole book.
     */
    private int curTotalTime;

    private static final int MSG_SUB_PAGE_READ_START = 1001;
    private static final int MSG_SUB_PAGE_READ_FINISHED = 1002;
    private static final int MSG_UPDATE_CURRENT_TIME = 1003;
    //原生权限申请， requestCode
    private static final int authBaseRequestCode = 1;

    private static final String[] authBaseArr = { //原生权限：麦克风，摄像头，文件存储
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initNavi only asks for missing permissions; onCreate carries on whether or not they are
        // granted.
        initNavi();
        setFullScreen();
        setContentView(R.layout.elec_book_listen_activity);
        mApp = (MainApp) getApplication();
        mHandler = new SubReadHandler();
        // Order matters: the focus listener set up in initPlayer touches mPlayPause from initView,
        // and initData needs mSoundPlayer from initPlayer to measure clips.
        initView();
        initPlayer();
        initData();
    }

    private void initView() {
        mBookBg = (NetImageView) findViewById(R.id.elec_book_bg);
        mBack = (ImageView) findViewById(R.id.btn_exit);
        mBack.setOnClickListener(this);
        mSpeedSetting = (ImageView) findViewById(R.id.speed_setting);
        mSpeedSetting.setOnClickListener(this);
        mSpeedLayout = (LinearLayout) findViewById(R.id.speed_layout);
        mSpeed1 = (TextView) findViewById(R.id.speed_1);
        mSpeed1.setOnClickListener(this);
        mSpeed2 = (TextView) findViewById(R.id.speed_2);
        mSpeed2.setOnClickListener(this);
        mSpeed3 = (TextView) findViewById(R.id.speed_3);
        mSpeed3.setOnClickListener(this);
        mSpeed4 = (TextView) findViewById(R.id.speed_4);
        mSpeed4.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.title);
        mContent = (TextView) findViewById(R.id.content);
        mSeekBar = (SeekBar) findViewById(R.id.musicSeekBar);
        mCurrentDuration = (TextView) findViewById(R.id.current_position);
        mTotalDuration = (TextView) findViewById(R.id.total_duration);
        mPlayPause = (ImageView) findViewById(R.id.play_pause);
        mPlayPause.setOnClickListener(this);
        mSeekBar.setClickable(false);
        mSeekBar.setEnabled(false);
    }

    private void initPlayer() {
        mMediaPlayer = new MediaPlayer();
        mSoundPlayer = new SoundPlayer(mMediaPlayer, ElecBookListenActivity.this, mApp);
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested only here; later changes arrive through audioFocusChangeListener.
        audioManager.requestAudioFocus(audioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only full gain and full loss change playback; transient losses, including those that
            // allow ducking, leave it as it is.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Resume playback
                    if(mSoundPlayer != null){
                        mIsPlay = true;
                        mPlayPause.setImageResource(R.drawable.listen_pause);
                        mSoundPlayer.resume();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // After a permanent loss, focus is given up and this activity does not request
                    // it again.
                    audioManager.abandonAudioFocus(audioFocusChangeListener);
                    // Pause playback
                    if(mSoundPlayer != null){
                        mIsPlay = false;
                        mPlayPause.setImageResource(R.drawable.listen_play);
                        mSoundPlayer.pause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
                default:
                    break;
            }
        }
    };

    private void initData() {
        this.mCurElecBook = mApp.getCurElecBook();
        // Without a book nothing plays and the timer is never created.
        if (mCurElecBook == null) {
            return;
        }
        mCurBookPageTotal = mCurElecBook.getPage_count();
        initMediaDuration();
        showTextContentAndPlay();
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
              // Ticks are skipped while paused and while play/pause is disabled. SubReadHandler
              // disables it in the 100 ms between a clip's end and the next start, when
              // curTotalTime still belongs to the finished clip.
              if(mSoundPlayer.isPlay() && mPlayPause.isClickable() && mIsPlay){
                  Message msg = new Message();
                  msg.what = MSG_UPDATE_CURRENT_TIME;
                  // Runs on the timer thread; the handler, created on the main thread in onCreate,
                  // carries the value there so the views are updated on the UI thread.
                  msg.arg1 = curTotalTime + mSoundPlayer.getCurrentPosition();
                  mHandler.sendMessage(msg);
              }
            }
        };
        mTimer.schedule(mTimerTask, 0, 100);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCurElecBook != null) {
            mTitle.setText(mCurElecBook.getBook_name());
            // The background always shows the first page's picture; this class sets it only here,
            // not as pages advance.
            mBookBg.setImageURL(mCurElecBook.getPageList().get(0).getPagePic());
        }
    }

    /**
     * 初始化所有mp3的总播放时长
     */
    private void initMediaDuration() {
        // Walks every page and clip once at start, so the seek bar can span the whole book before
        // anything plays.
        for (int l = 0; l < mCurBookPageTotal; l++) {
            String[] mAudioPaths = mCurElecBook.getPageList().get(l).getPageTextAudioArray();
            for (int i = 0; i < mAudioPaths.length; i++) {
                mTotalPlayTime += mSoundPlayer.getDuration(mAudioPaths[i]);
                mClipDurations.add(mSoundPlayer.getDuration(mAudioPaths[i]));
            }
        }
        // The seek bar was disabled in initView, so it only displays progress and cannot be
        // dragged.
        mSeekBar.setMax(mTotalPlayTime);
    }

    /**
     * Turns the page number and the clip index within the page into one flat index into
     * mClipDurations. With pages of 3 and 2 clips, page 1 and clip 1 give 3 + 1 = 4.
     */
    private int initCurIndex() {
        int curIndex = 0;
        for (int l = 0; l < mCurPageNum; l++) {
            String[] mAudioPaths = this.mCurElecBook.getPageList().get(l).getPageTextAudioArray();
            curIndex += mAudioPaths.length;
        }
        curIndex += mCurReadingIndex;
        return curIndex;
    }

    private void showTextContentAndPlay() {
        if(this.mCurElecBook == null){
            return;
        }
        if (mCurPageNum <= mCurBookPageTotal) {
            // SubReadHandler wraps mCurPageNum back to 0 before calling here once it reaches the
            // page count.
            mCurPage = this.mCurElecBook.getPageList().get(mCurPageNum);
            // A page missing its text or audio starts no clip and asks for no finish message, so
            // the playback chain stops here.
            if (mCurPage.getPageTextArray() == null
                    || mCurPage.getPageTextAudioArray() == null) {
                return;
            }
            String[] mAudioPathList = mCurPage.getPageTextAudioArray();
            // Text is redrawn only when a page's first clip starts.
            if (mCurReadingIndex == 0) {
                showContent();
            }
            if (mCurReadingIndex < mAudioPathList.length) {
                // The handler and message code go to SoundPlayer, which uses them to report this
                // clip's end and so trigger the next call.
                mSoundPlayer.cacheAndPlay(mAudioPathList[mCurReadingIndex],
                        mCurPlayerSpeed, mHandler,
                        MSG_SUB_PAGE_READ_FINISHED);
                curTotalTime= 0;
                // Durations [4000, 5000, 3000, 6000, 2000] over pages of 3 and 2 clips, at page 1
                // clip 0: the index is 3, so curTotalTime = 4000 + 5000 + 3000 = 12000.
                int index = initCurIndex();
                for(int i=0; i<index; i++){
                    curTotalTime += mClipDurations.get(i);
                }
                mTotalDuration.setText(changeTime(mTotalPlayTime));
                mPlayPause.setImageResource(R.drawable.listen_pause);
                mIsPlay = true;
                // Advanced right after starting, so it already names the next clip.
                mCurReadingIndex++;
            }
            // On a page of 2 clips, starting clip 1 raises the index to 2, which equals the
            // length, so the page moves on and the next call starts the new page at clip 0 and
            // shows its text.
            if (mCurReadingIndex == mAudioPathList.length) {
                mCurReadingIndex = 0;
                mCurPageNum++;
            }
        }
    }

    private String changeTime(long time) {
        // Treats the value as milliseconds: 125000 gives 2 minutes and 125 % 60 = 5 seconds, shown
        // as "02:05". Minutes are not capped at 59.
        return String.format("%02d:%02d", time / 60000, time / 1000 % 60);
    }

    /**
     * 显示内容
     */
    private void showContent() {
        String[] content = mCurPage.getPageTextArray();
        String str = "";
        // Each text entry goes on its own line, and the last one also gets a newline.
        for (int i = 0; i < content.length; i++) {
            str += content[i];
            str += "\n";
        }
        mContent.setText(str);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Focus and the player are released and the timer is stopped, so no more ticks are posted
        // to the handler.
        audioManager.abandonAudioFocus(audioFocusChangeListener);
        if(mSoundPlayer != null){
            mSoundPlayer.release();
        }
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
        if(mTimerTask != null){
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_exit:
                finish();
                break;
            case R.id.speed_setting:
                startRotate();
                if (isSpeedLayoutShow) {  //如果布局已经显示，则消失
                    hideSpeedLayout();
                } else {
                    isSpeedLayoutShow = true;
                    mSpeedLayout.setVisibility(View.VISIBLE);
                    startScaleIn();
                    // Exact float comparison works because mCurPlayerSpeed is only ever set to
                    // these literal values, starting from 1.
                    if (mCurPlayerSpeed == 0.8f) {
                        mSpeed1.setTextColor(Color.BLUE);
                        mSpeed2.setTextColor(Color.WHITE);
                        mSpeed3.setTextColor(Color.WHITE);
                        mSpeed4.setTextColor(Color.WHITE);
                    } else if (mCurPlayerSpeed == 1.0f) {
                        mSpeed1.setTextColor(Color.WHITE);
                        mSpeed2.setTextColor(Color.BLUE);
                        mSpeed3.setTextColor(Color.WHITE);
                        mSpeed4.setTextColor(Color.WHITE);
                    } else if (mCurPlayerSpeed == 1.25f) {
                        mSpeed1.setTextColor(Color.WHITE);
                        mSpeed2.setTextColor(Color.WHITE);
                        mSpeed3.setTextColor(Color.BLUE);
                        mSpeed4.setTextColor(Color.WHITE);
                    } else if (mCurPlayerSpeed == 1.5f) {
                        mSpeed1.setTextColor(Color.WHITE);
                        mSpeed2.setTextColor(Color.WHITE);
                        mSpeed3.setTextColor(Color.WHITE);
                        mSpeed4.setTextColor(Color.BLUE);
                    }
                }
                break;
            case R.id.speed_1:
                mCurPlayerSpeed = 0.8f;
                hideSpeedLayout();
                break;
            case R.id.speed_2:
                mCurPlayerSpeed = 1;
                hideSpeedLayout();
                break;
            case R.id.speed_3:
                mCurPlayerSpeed = 1.25f;
                hideSpeedLayout();
                break;
            case R.id.speed_4:
                mCurPlayerSpeed = 1.5f;
                hideSpeedLayout();
                break;
            case R.id.play_pause:
                // Pauses or resumes the same clip; curTotalTime is unchanged, so the book position
                // carries on from where it stopped.
                if(mIsPlay){
                    mIsPlay = false;
                    mPlayPause.setImageResource(R.drawable.listen_play);
                    mSoundPlayer.pause();
                }else{
                    mIsPlay = true;
                    mSoundPlayer.resume();
                    mPlayPause.setImageResource(R.drawable.listen_pause);
                }
                break;
        }
    }

    private void hideSpeedLayout(){
        isSpeedLayoutShow = false;
        startScaleOut();
        mSpeedLayout.setVisibility(View.GONE);
    }

    private void startRotate() {
        // Swings the icon to 60 degrees and back over 500 ms on every press, whether the layout is
        // opening or closing.
        ObjectAnimator rotation = ObjectAnimator.ofFloat(mSpeedSetting, "rotation", 0f,60f,0f);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setDuration(500);
        rotation.start();
    }

    private void startScaleIn(){
        Animation animation= AnimationUtils.loadAnimation(ElecBookListenActivity.this,R.anim.speed_layout_scale);
        mSpeedLayout.startAnimation(animation);
    }

    private void startScaleOut(){
        Animation animation= AnimationUtils.loadAnimation(ElecBookListenActivity.this,R.anim.speed_layout_scale_out);
        mSpeedLayout.startAnimation(animation);
    }

    private final class SubReadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The next clip starts here, and the button is enabled again. Resetting the page
                // to 0 after the last page makes the book loop.
                case MSG_SUB_PAGE_READ_START:
                    mPlayPause.setClickable(true);
                    if(mCurPageNum == mCurBookPageTotal){
                        mCurPageNum = 0;
                    }
                    showTextContentAndPlay();
                    break;
                case MSG_SUB_PAGE_READ_FINISHED:
                    // The button stays disabled for the 100 ms gap, which also stops the timer
                    // from posting ticks until the next clip starts.
                    mPlayPause.setClickable(false);
                    sendEmptyMessageDelayed(MSG_SUB_PAGE_READ_START, 100);
                    break;
                case MSG_UPDATE_CURRENT_TIME:
                    int currentTime = msg.arg1;
                    mCurrentDuration.setText(changeTime(currentTime));
                    // The progress is in the same units as the setMax value from
                    // initMediaDuration.
                    mSeekBar.setProgress(currentTime);
                    break;
                default:
                    break;
            }
        }
    }

    private void initNavi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!hasBasePhoneAuth()){
                // The request does not wait for an answer; the return only ends this method.
                this.requestPermissions(authBaseArr,authBaseRequestCode);
                return;
            }
        }
    }
    private boolean hasBasePhoneAuth() {
        PackageManager pm = this.getPackageManager();
        for (String auth : authBaseArr) {
            // Any single permission that is not granted makes the whole check false.
            if (pm.checkPermission(auth, this.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
