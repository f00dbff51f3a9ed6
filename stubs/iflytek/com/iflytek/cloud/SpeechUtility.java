// Stand-in for iFlytek MSC's com.iflytek.cloud.SpeechUtility (speech recognition: a device plus a cloud service; no
// registry serves the SDK). Written from the app's calls. There is no cloud to sign in to ("appid=..."), but as with
// the SDK, SpeechRecognizer.createRecognizer gives null until createUtility has been called.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    static SpeechUtility sUtility;

    public static SpeechUtility createUtility(Context context, String params) {
        sUtility = new SpeechUtility();
        return sUtility;
    }
}
