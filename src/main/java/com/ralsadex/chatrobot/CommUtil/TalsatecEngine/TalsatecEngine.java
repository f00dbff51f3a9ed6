/*
 * Runs one read-aloud evaluation at a time with TalsaTecSdk. recordStart arms the result target
 * and starts recording, and either the SDK listener or recordStop ends the round. reportResult
 * parses the evaluation JSON, stores the per-word scores in wordBeanList and sends one message to
 * the stored Handler. initTalsatecEngine must run before recordStart or recordStop, because both
 * use mTalsaTecSdk. The flags mWaitingResult and mEvaluating are shared between the SDK callbacks
 * and the public methods to decide which path reports.
 */
package com.ralsadex.chatrobot.CommUtil.TalsatecEngine;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralsadex.chatrobot.CommUtil.TalsatecEngine.JsonBeanPackage.Word;
import com.ralsadex.chatrobot.MainApp;
import com.talsatec.library.HandleFileWhenRecord;
import com.talsatec.library.OnVoiceEvaluateListener;
import com.talsatec.library.TalsaTecSdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 跟读评测引擎：封装 TalsaTecSdk 的录音、评测和回放
 * 每次 recordStart 都会向 handler 上报一次结果（what，arg1 = 总分 0-100，失败为 0）
 */
public class TalsatecEngine {
    private static final String TAG = "TalsatecEngine";

    /**
     * Replaced rather than cleared on each report, so a caller holding the old list keeps the
     * previous words; it is empty after a failed evaluation.
     */
    public List<Word> wordBeanList = new ArrayList<Word>();

    private Context mContext;
    private TalsaTecSdk mTalsaTecSdk;
    private Handler mResultHandler;
    private int mResultWhat;
    private String mVoicePath;
    // 本次录音的结果还未上报
    private boolean mWaitingResult = false;
    // 已开始上传评测，等待评测结果
    private boolean mEvaluating = false;

    public TalsatecEngine(Context context) {
        mContext = context;
    }

    public void initTalsatecEngine() {
        MainApp app = MainApp.getInstance();
        mTalsaTecSdk = new TalsaTecSdk(mContext);
        mTalsaTecSdk.setCallbackListener(mEvaluateListener);
        // The user id and token are handed to the SDK once, here.
        mTalsaTecSdk.setUserId(app.getCurUserId());
        mTalsaTecSdk.setToken(app.getCurUserToken());
    }

    public void recordStart(String text, Handler handler, int what) {
        mResultHandler = handler;
        mResultWhat = what;
        // Re-arms reporting, so one message follows each recordStart whichever path ends the
        // round.
        mWaitingResult = true;
        mEvaluating = false;
        mVoicePath = HandleFileWhenRecord.generate_sDkFileName(mContext);
        mTalsaTecSdk.setVoicePath(mVoicePath);
        mTalsaTecSdk.setText(text).beginRecord();
    }

    /**
     * 手动停止录音并评测（SDK 的 stopRecord 本身不评测）
     */
    public void recordStop() {
        // While recording, the evaluation callback reports later; otherwise this method reports
        // zero itself unless an evaluation is already in flight.
        if (mTalsaTecSdk.isRecording()) {
            mTalsaTecSdk.stopRecord();
            mTalsaTecSdk.doEvaluating();
        } else if (!mEvaluating) {
            // 录音没有开始，或已停止且不会评测
            reportResult(null);
        }
    }

    /**
     * 播放最近一次录音，播放结束（或无法播放）时发送 what
     */
    public void playBackTotal(final Handler handler, final int what) {
        // A new player is made per call and released either on completion or in the catch, and
        // both paths then send what.
        final MediaPlayer player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                handler.sendEmptyMessage(what);
            }
        });
        try {
            player.setDataSource(mVoicePath);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.e(TAG, "playBackTotal failed: " + e);
            player.release();
            handler.sendEmptyMessage(what);
        }
    }

    private OnVoiceEvaluateListener mEvaluateListener = new OnVoiceEvaluateListener() {
        @Override
        public void onEvaluateCallback(String json) {
            Log.e(TAG, "evaluate result: " + json);
            mEvaluating = false;
            reportResult(json);
        }

        @Override
        public void onEvaluating() {
            mEvaluating = true;
        }

        @Override
        public void onBeginRecord() {
        }

        @Override
        public void onStopRecord() {
            // 开头静音超时时 SDK 停止录音但不评测；停止后紧接着开始的评测会先置 mEvaluating
            mResultHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This runs from mResultHandler's queue, which recordStart must already have
                    // set, after a following onEvaluating has had the chance to set the flag.
                    if (!mEvaluating) {
                        reportResult(null);
                    }
                }
            });
        }
    };

    /**
     * 解析评测结果并上报；json 为 null、解析失败或 err_code 不为 0 时上报 0 分
     */
    private void reportResult(String json) {
        // mWaitingResult limits reporting to once per round: whichever of recordStop, onStopRecord
        // or onEvaluateCallback arrives first reports, and the rest return here.
        if (!mWaitingResult) {
            return;
        }
        mWaitingResult = false;
        int score = 0;
        List<Word> words = new ArrayList<Word>();
        if (json != null) {
            try {
                JSONObject result = new JSONObject(json);
                // A missing err_code reads as -1 and counts as a failure.
                if (result.optInt("err_code", -1) == 0) {
                    JSONArray jsonWords = result.getJSONArray("words");
                    for (int i = 0; i < jsonWords.length(); i++) {
                        JSONObject jsonWord = jsonWords.getJSONObject(i);
                        Word word = new Word();
                        word.setName(jsonWord.getString("name"));
                        word.setScore(jsonWord.getString("score"));
                        words.add(word);
                    }
                    // The float score is truncated, not rounded, so "87.9" becomes 87.
                    score = (int) Float.parseFloat(result.getString("score"));
                } else {
                    Log.e(TAG, "evaluate error: " + result.optString("err_info"));
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                // Partial words are dropped, so a failed parse reports 0 with an empty list even
                // when some words were read.
                score = 0;
                words.clear();
            }
        }
        wordBeanList = words;
        Message msg = mResultHandler.obtainMessage(mResultWhat);
        msg.arg1 = score;
        mResultHandler.sendMessage(msg);
    }
}
