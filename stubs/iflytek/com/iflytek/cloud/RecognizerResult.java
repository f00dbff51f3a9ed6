// Stand-in for iFlytek MSC's com.iflytek.cloud.RecognizerResult (no registry serves the SDK): one dictation result,
// the JSON (result_type json) or plain text the recognizer produced.
package com.iflytek.cloud;

public class RecognizerResult {
    private final String mResult;

    public RecognizerResult(String result) {
        mResult = result;
    }

    public String getResultString() {
        return mResult;
    }
}
