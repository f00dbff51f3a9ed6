// Stand-in for iFlytek MSC's com.iflytek.cloud.RecognizerListener (no registry serves the SDK): the callbacks of one
// listening session, as ASRXFYunEnginer implements them. The stand-in calls them on the main thread.
package com.iflytek.cloud;

import android.os.Bundle;

public interface RecognizerListener {
    void onVolumeChanged(int volume, byte[] data);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onResult(RecognizerResult results, boolean isLast);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
