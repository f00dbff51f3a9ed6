/*
 * Runs speech recognition on its own HandlerThread and turns results into either a voice command
 * or a message to the caller's Handler. prepare must be called first: it starts the thread and
 * builds mLocalHandler, which the lazily created recognizer engine reports to with
 * RC_MSG_ASR_FINISHED or RC_MSG_ASR_FAILED. isWorking, guarded by lock, marks an active session;
 * startRecognize sets it and stopRecognize clears it, and results that arrive while it is clear
 * are dropped. Commands registered with setCmd run on the UI thread only when their mask overlaps
 * the mask from setCmdRunMask.
 */
package com.ralsadex.chatrobot.CommUtil;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechRecognizer;

import java.util.HashMap;
import java.util.Map;

public class RecognizeController {

    private String TAG = "RecognizeController";

    private static final int RC_MSG_VOICE_COME_IN = 1;
    private static final int RC_MSG_ASR_FINISHED = 2;
    private static final int RC_MSG_ASR_FAILED = 3;
    private static final int RC_MSG_START_RC = 4;

    private SpeechRecognizer mIat;
    private HandlerThread mThread;
    private Handler mLocalHandler;

    private Activity mActivity;
    private Handler mHandler;
    private int mFinishedMsg = 0;
    private int mFailedMsg = 0;
    private String mEnType;
    /**
     * Read and written only inside synchronized(lock), so the check-and-set in startRecognize and
     * stopRecognize is atomic.
     */
    private boolean isWorking;
    private final Object lock = new Object();
    private int cmdRunMask;
    /**
     * Keys are stored as given but looked up with the lowercased result, so only lowercase keys
     * can ever match.
     */
    private Map<String,CmdRunnable> cmdMap;
    private ASRXFYunEnginer asrxfYunEnginer;

    private long startTime;

    public class CmdRunnable {
        Runnable mRunnable;
        int mRunnableMask;
        public CmdRunnable(int runnableMask, Runnable runnable) {
            mRunnable = runnable;
            mRunnableMask = runnableMask;
        }
    }

    /**
     * A non-zero init code is only logged; nothing else here reacts to it.
     */
    private InitListener mInitListener = new InitListener() {

        @Override
        public void onInit(int code) {
            if (code != 0) {
                Log.e(TAG, "mInitListener 初始化识别，错误码：" + code);
            }
        }
    };

    public RecognizeController(Activity activity, Handler handler, int mFinishedMsg, int mFailedMsg) {
        this.cmdMap = new HashMap<>();
        this.mThread = new HandlerThread("RecognizeController");
        this.mActivity = activity;
        this.mHandler = handler;
        this.mFinishedMsg = mFinishedMsg;
        this.mFailedMsg = mFailedMsg;
    }

    public void setAsrEnType(String mEnType) {
        this.mEnType = mEnType;
    }

    public void prepare() {
        mThread.start();
        mLocalHandler = new Handler(mThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                // Starts the engine directly without checking or setting isWorking.
                case RC_MSG_VOICE_COME_IN:
                    startASR(mLocalHandler);
                    break;

                case RC_MSG_ASR_FINISHED:
                    // A result that arrives after stopRecognize finds isWorking false and is
                    // dropped.
                    synchronized (lock) {
                        if (!isWorking) {
                            return;
                        }
                    }
                    stopRecognize();
                    Bundle bundle = msg.getData();
                    // The engine's bundle is forwarded unchanged, so the caller reads the text
                    // under the key "asrResult".
                    Message httpMsg = mHandler.obtainMessage();
                    httpMsg.setData(bundle);
                    String asrResult_text = bundle.getString("asrResult");
                    if (Util.stringIsEmpty(asrResult_text)) {
                        httpMsg.what = mFailedMsg;
                        mHandler.sendMessage(httpMsg);
                        return;
                    }
                    CmdRunnable cmdRunnable = cmdMap.get(asrResult_text.toLowerCase());
                    // For example, setCmd("next", 0x2, r) with setCmdRunMask(0x3) gives 0x3 & 0x2
                    // = 2, so r runs on the UI thread and no finished message is sent; with mask
                    // 0x1 the result is 0 and "next" goes to the caller as text.
                    if (cmdRunnable != null &&
                        (cmdRunMask & cmdRunnable.mRunnableMask) != 0) {
                        Log.d(TAG, "voice command detected!");
                        mActivity.runOnUiThread(cmdRunnable.mRunnable);
                    } else {
                        Log.e(TAG, "RC ASR  asrResult：" + asrResult_text.toLowerCase());
                        httpMsg.what = mFinishedMsg;
                        mHandler.sendMessage(httpMsg);
                    }
                    break;

                case RC_MSG_ASR_FAILED:
                    synchronized (lock) {
                        if (!isWorking) {
                            return;
                        }
                    }
                    stopRecognize();
                    Message httpMsg1 = mHandler.obtainMessage();
                    httpMsg1.what = mFailedMsg;
                    mHandler.sendMessage(httpMsg1);
                    break;

                case RC_MSG_START_RC:
                    startRecognize();
                    break;

                default:
                    break;
                }
            }
        };
    }

    public void startRecognize() {
        Log.e(TAG, "startRecognize");
        synchronized (lock) {
            if (!isWorking) {
                isWorking = true;
                // mLocalHandler must already exist, so prepare has to run before this; the engine
                // keeps the handler it was first built with.
                startTime = SystemClock.uptimeMillis();
                startASR(mLocalHandler);
            }
        }
    }

    public void startRecognizeDelay(int delay) {
        Log.d(TAG, "startRecognize Delay ms: " + delay);
        // The start runs later on the worker thread via RC_MSG_START_RC, and the delay is in
        // milliseconds.
        mLocalHandler.sendEmptyMessageDelayed(RC_MSG_START_RC, delay);
    }

    public void stopRecognize() {
        Log.d(TAG, "stopRecognize");
        synchronized (lock) {
            if (isWorking) {
                isWorking = false;
                stopASR();
            }
        }
    }

    public void exit() {
        // mIat exists only after a first startASR, so an idle controller skips this; once the
        // looper quits below, delayed starts are no longer delivered.
        if (mIat != null) {
            mIat.cancel();
            mIat.destroy();
        }
        stopRecognize();
        mThread.quit();
    }

    public boolean isRecognizing() {
        synchronized (lock) {
            return isWorking;
        }
    }

    /**
     * 开始ASR识别
     */
    private void startASR(Handler handler) {
        // The engine is built once, so a later setAsrEnType does not reach it.
        if (asrxfYunEnginer == null) {
            mIat = SpeechRecognizer.createRecognizer(mActivity, mInitListener);
            asrxfYunEnginer = new ASRXFYunEnginer(mIat, handler, RC_MSG_ASR_FINISHED, RC_MSG_ASR_FAILED, mEnType);
        }
        asrxfYunEnginer.startRecognizer();
    }

    public void stopASR() {
        if (asrxfYunEnginer != null &&
                asrxfYunEnginer.isStarted) {
            Log.e(TAG,"EEEEEEEEEEEEEEEEEEEEE");
            asrxfYunEnginer.stopRecognizer();
        }
    }

    public void setCmd(String cmd, int maskIndex, Runnable runnable) {
        CmdRunnable cmdRunnable = new CmdRunnable(maskIndex, runnable);
        cmdMap.put(cmd, cmdRunnable);
    }

    public void setCmdRunMask(int runMask) {
        cmdRunMask = runMask;
    }
}
