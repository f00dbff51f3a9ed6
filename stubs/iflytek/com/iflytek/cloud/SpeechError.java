// Stand-in for iFlytek MSC's com.iflytek.cloud.SpeechError (no registry serves the SDK): an error code with its
// description, e.g. 10118 when nothing was said.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int mErrorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorDescription() {
        return getMessage();
    }
}
