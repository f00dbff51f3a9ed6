/*
 * Declares a single callback method that receives one untyped Object argument.
 */
package com.ralsadex.chatrobot.View;

public interface LoadFinishCallBack {
    void loadFinish(Object json);
}
