/*
 * Download progress sink; contentLength is -1 when the server gives no length.
 */
package com.ralsadex.chatrobot.CommUtil.OKHttp;

/**
 * 下载进度回调：在调用方读取响应体时调用，currentBytes == contentLength 仅在响应体读完时出现
 */
public interface ProgressListener {
    void onProgress(long currentBytes, long contentLength, boolean done);
}
