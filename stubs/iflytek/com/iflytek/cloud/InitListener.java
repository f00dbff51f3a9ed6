// Stand-in for iFlytek MSC's com.iflytek.cloud.InitListener (no registry serves the SDK): the recognizer's start-up
// report, 0 = success.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
