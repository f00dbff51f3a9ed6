/*
 * Runs one English dictation session on an iFlytek cloud SpeechRecognizer and reports the result
 * to a caller-supplied Android Handler. startRecognizer clears earlier partial results, reapplies
 * every engine parameter through setParam and starts listening with mRecognizerListener. The
 * listener stores each partial text in mIatResults under its "sn" value. On the last result it
 * sends msgASRFinished with the joined text and stops the session. An engine error sends
 * msgASRFailed as an empty message, so the Handler must tell the two codes apart.
 */
package com.ralsadex.chatrobot.CommUtil;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ASRXFYunEnginer {
    private static String TAG = "ASRXFYunEnginer";
    /**
     * Sent as ENGINE_TYPE on every setParam call.
     */
    private String mEngineType = SpeechConstant.TYPE_CLOUD;
    private String mAudioSource;
    /**
     * onResult reads "sn" by parsing the raw result as JSON, so this must stay "json" or every sn
     * lookup fails.
     */
    private String resultType = "json";
    /**
     * Set true by startRecognizer and false by stopRecognizer, including the automatic stop after
     * the last result; onError leaves it unchanged.
     */
    public Boolean isStarted = false;
    /**
     * Message.what codes chosen by the caller; only these two codes ever go to handler.
     */
    private int msgASRFinished;
    private int msgASRFailed;
    private Handler handler;
    // 用HashMap存储听写结果
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();

    private SpeechRecognizer mIat;
    private String mEnType;

    public ASRXFYunEnginer(SpeechRecognizer mIat, Handler handler,int msgASRFinished, int msgASRFailed,
                           String type) {
        this.mIat = mIat;
        this.handler = handler;
        this.msgASRFinished = msgASRFinished;
        this.msgASRFailed = msgASRFailed;
        this.mEnType = type;
        mAudioSource = "-1";
    }

    public void setAudioSource(String audioSource) {
        this.mAudioSource = audioSource;
    }

    public void startRecognizer() {
        Log.e(TAG, "startRecognizer recognizer...");
        // Clearing first keeps a previous session's fragments out of this session's joined text.
        mIatResults.clear();
        // Parameters are applied before startListening so the session starts with them.
        setParam();
        mIat.startListening(mRecognizerListener);
        isStarted = true;
    }

    public void stopRecognizer() {
        // 停止录音
        mIat.stopListening();
        isStarted = false;
    }


    /**
     * Resetting PARAMS first drops anything set earlier on the shared recognizer, and then the
     * full set is rebuilt.
     */
    public void setParam() {
        // 清空参数
        mIat.setParameter(SpeechConstant.PARAMS, null);
        // 设置识别引擎
        mIat.setParameter(SpeechConstant.ENGINE_TYPE, mEngineType);
        // 设置返回结果格式
        mIat.setParameter(SpeechConstant.RESULT_TYPE, resultType);

        //国家代码
        mIat.setParameter(SpeechConstant.LANGUAGE, "en_us");

        mIat.setParameter(SpeechConstant.ACCENT, null);
        // With VAD on, the engine ends the session by itself. For example, 2000 ms of silence
        // after speech (VAD_EOS below) stops recording without a stopRecognizer call.
        mIat.setParameter(SpeechConstant.VAD_ENABLE, "true");

        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        // 取值范围{1000～10000}
        mIat.setParameter(SpeechConstant.VAD_BOS, "2000");
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        // 取值范围{1000～10000}
        mIat.setParameter(SpeechConstant.VAD_EOS, "2000");

        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter(SpeechConstant.ASR_PTT, "0");

        mIat.setParameter(SpeechConstant.AUDIO_SOURCE, "1");
    }

    //识别监听器。
    public RecognizerListener mRecognizerListener = new RecognizerListener() {
        @Override
        public void onBeginOfSpeech() {
            Log.e(TAG, "onBeginOfSpeech-----开始说话");
        }

        @Override
        public void onError(SpeechError error) {
            Log.e(TAG, "onError send msg...................");
            // Only the code is sent: the SpeechError itself is neither logged nor forwarded.
            handler.sendEmptyMessage(msgASRFailed);

        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            Log.e(TAG, "onResult getresult：" + results.getResultString());

            String text = JsonParser.parseIatResult(results.getResultString());

            String sn = null;
            // 读取json结果中的sn字段
            try {
                // If parsing throws, sn stays null and the text is stored under the null key,
                // which LinkedHashMap accepts, replacing any earlier null-key entry.
                JSONObject resultJson = new JSONObject(results.getResultString());
                sn = resultJson.optString("sn");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // LinkedHashMap keeps insertion order. Fragments stored under sn "1" → "hello" and
            // then sn "2" → " world" join to "hello world", and a repeated sn replaces its earlier
            // text.
            mIatResults.put(sn, text);

            StringBuffer resultBuffer = new StringBuffer();
            for (String key : mIatResults.keySet()) {
                resultBuffer.append(mIatResults.get(key));
            }

            // The joined text is built on every callback but sent only once, on the final result,
            // trimmed and under the key "asrResult".
            if (isLast) {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("asrResult", resultBuffer.toString().trim());
                message.setData(bundle);
                message.what = msgASRFinished;
                handler.sendMessage(message);
                stopRecognizer();

            }
        }
        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            Log.d(TAG, "返回音频数据："+data.length);
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }
    };

}
