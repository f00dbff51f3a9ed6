// Stand-in for iFlytek MSC's com.iflytek.cloud.SpeechRecognizer (speech recognition: a device plus a cloud service;
// no registry serves the SDK). Written from the app's calls (ASRXFYunEnginer, RecognizeController). The words heard
// come from the run's input: each listening session reads and clears the system property "stubs.speech.input" about
// 300 ms after it begins (or at once on stopListening); empty or absent means nothing was said, and the listener gets
// the SDK's no-speech error 10118. Callbacks run on the main thread.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeechRecognizer {
    private static final String INPUT_PROPERTY = "stubs.speech.input";
    private static final int HEAR_DELAY_MS = 300;
    // a word (letters, digits, apostrophes, hyphens) or a single punctuation mark, with the blanks before it
    private static final Pattern WORD = Pattern.compile("\\s*([\\p{L}\\p{N}'-]+|\\S)");

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> mParams = new HashMap<String, String>();
    private RecognizerListener mListener; // the session listening now, main thread only

    private final Runnable mHear = new Runnable() {
        @Override
        public void run() {
            hear();
        }
    };

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        if (SpeechUtility.sUtility == null) {
            return null;
        }
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            recognizer.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(0);
                }
            });
        }
        return recognizer;
    }

    public synchronized void setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && value == null) {
            mParams.clear();
        } else if (value == null) {
            mParams.remove(key);
        } else {
            mParams.put(key, value);
        }
    }

    public int startListening(final RecognizerListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mHandler.removeCallbacks(mHear);
                mListener = listener;
                listener.onBeginOfSpeech();
                mHandler.postDelayed(mHear, HEAR_DELAY_MS);
            }
        });
        return 0;
    }

    public void stopListening() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mHandler.removeCallbacks(mHear);
                    hear();
                }
            }
        });
    }

    public void cancel() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mHandler.removeCallbacks(mHear);
                mListener = null;
            }
        });
    }

    public void destroy() {
        cancel();
    }

    private void hear() {
        RecognizerListener listener = mListener;
        mListener = null;
        String words = System.getProperty(INPUT_PROPERTY, "").trim();
        System.clearProperty(INPUT_PROPERTY);
        if (words.isEmpty()) {
            listener.onError(new SpeechError(10118, "您好像没有说话哦"));
            return;
        }
        listener.onVolumeChanged(Math.min(30, words.length()), new byte[0]);
        listener.onEndOfSpeech();
        listener.onResult(new RecognizerResult(result(words)), true);
    }

    // result_type "json": the dictation JSON, one ws entry per word or punctuation mark, each word carrying the blank
    // before it, so joining the "w" values gives the text back; otherwise the plain text
    private synchronized String result(String words) {
        if (!"json".equals(mParams.get(SpeechConstant.RESULT_TYPE))) {
            return words;
        }
        StringBuilder ws = new StringBuilder();
        Matcher m = WORD.matcher(words);
        while (m.find()) {
            String w = m.start(1) > m.start() && ws.length() > 0 ? " " + m.group(1) : m.group(1);
            ws.append(ws.length() > 0 ? "," : "")
                    .append("{\"bg\":0,\"cw\":[{\"sc\":0,\"w\":").append(JSONObject.quote(w)).append("}]}");
        }
        return "{\"sn\":1,\"ls\":true,\"bg\":0,\"ed\":0,\"ws\":[" + ws + "]}";
    }
}
