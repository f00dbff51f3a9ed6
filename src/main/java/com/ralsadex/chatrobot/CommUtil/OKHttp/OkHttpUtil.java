/*
 * Sends requests through one shared OkHttpClient and queues them, so results arrive on the given
 * Callback. Plain posts go straight to the shared client. downloadFile derives a client for that
 * call with two interceptors. The first turns non-2xx responses into an IOException so they reach
 * onFailure. The second wraps the body so a ProgressListener sees bytes as the caller reads them
 * in onResponse. Oss keys are turned into signed URLs through OssUtil before the request is built.
 */
package com.ralsadex.chatrobot.CommUtil.OKHttp;

import android.util.Log;

import com.ralsadex.chatrobot.CommUtil.Constant;
import com.ralsadex.chatrobot.CommUtil.OssUtil;
import com.ralsadex.chatrobot.MainApp;

import java.io.File;
import java.io.IOException;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * OkHttp 异步请求工具，回调在 OkHttp 的线程上执行
 */
public class OkHttpUtil {
    private static final String TAG = "OkHttpUtil";
    private static final MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain; charset=utf-8");
    private static final MediaType MEDIA_TYPE_STREAM = MediaType.parse("application/octet-stream");
    private static final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
    /**
     * One client is shared by all calls so connections and threads are pooled; newBuilder in
     * downloadFile reuses the same pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static void doPostJsonAsync(String url, String json, Callback callback) {
        // The string is sent as a UTF-8 text/plain body, not as form fields.
        Request request = new Request.Builder().url(url).post(RequestBody.create(MEDIA_TYPE_TEXT, json)).build();
        client.newCall(request).enqueue(callback);
    }

    public static void doPostFileAsync(String url, File file, Callback callback) {
        // Multipart form with a single part named file, carrying the file's own name and its raw
        // bytes as octet-stream.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MEDIA_TYPE_STREAM, file))
                .build();
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(callback);
    }

    public static void doPostIconFileAsync(String url, String userId, String token, String deviceIdentify,
                                           File file, Callback callback) {
        // The text fields user_id, token and deviceIdentify come first, then the image as the file
        // part with JPEG type.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("user_id", userId)
                .addFormDataPart("token", token)
                .addFormDataPart("deviceIdentify", deviceIdentify)
                .addFormDataPart("file", file.getName(), RequestBody.create(MEDIA_TYPE_JPEG, file))
                .build();
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(callback);
    }

    /**
     * 异步下载，成功的响应交给 callback.onResponse 读取；读取过程中回调 listener（可为 null）
     * Oss 类型的 url 为对象 key，先签名（已是完整 http 地址的除外）
     */
    public static void downloadFile(String url, final ProgressListener listener, Callback callback,
                                    Constant.DownloadType type) {
        // The prefix check also lets https addresses through untouched.
        if (type == Constant.DownloadType.Oss && !url.startsWith("http")) {
            url = OssUtil.getOssUrl(url, MainApp.getInstance());
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            Log.e(TAG, "downloadFile: bad url " + url);
            // This path calls onFailure directly on the caller's thread and passes a null Call, so
            // callbacks must not rely on either the thread or the Call.
            callback.onFailure(null, new IOException("bad url: " + url));
            return;
        }
        // Application interceptor: it runs once per call and sees the final response after
        // redirects.
        OkHttpClient downloadClient = client.newBuilder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                if (!response.isSuccessful()) {
                    // 下载失败（如 404）交给 onFailure，不把错误页当作文件内容
                    response.close();
                    throw new IOException("download failed: HTTP " + response.code());
                }
                return response;
            }
        }).addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Network interceptor: wrapping the body here puts the counting body underneath
                // the response that the application interceptor and the callback receive.
                Response response = chain.proceed(chain.request());
                return response.newBuilder().body(new ProgressResponseBody(response.body(), listener)).build();
            }
        }).build();
        downloadClient.newCall(new Request.Builder().url(httpUrl).build()).enqueue(callback);
    }

    /**
     * Pass-through body that counts bytes as they are read and reports them to listener; the
     * content type and length come from the wrapped body.
     */
    private static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody responseBody;
        private final ProgressListener listener;
        /**
         * Created once in source() and reused, so every read of this body goes through the same
         * byte counter.
         */
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody responseBody, ProgressListener listener) {
            this.responseBody = responseBody;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(new ForwardingSource(responseBody.source()) {
                    long totalBytesRead = 0L;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        // Worked case with contentLength 1000 read as 512 then 488: the first read
                        // reports (512, 1000, false), and the second reaches 1000 and reports
                        // nothing. The end-of-stream read then reports (1000, 1000, true). With an
                        // unknown length of -1, every chunk is reported.
                        long bytesRead = super.read(sink, byteCount);
                        if (listener != null) {
                            if (bytesRead == -1) {
                                // 读到结尾才报告完成
                                listener.onProgress(totalBytesRead, contentLength(), true);
                            } else {
                                totalBytesRead += bytesRead;
                                // 最后一块数据仍未写入调用方文件，此时不报告 current == contentLength
                                if (totalBytesRead != contentLength()) {
                                    listener.onProgress(totalBytesRead, contentLength(), false);
                                }
                            }
                        }
                        return bytesRead;
                    }
                });
            }
            return bufferedSource;
        }
    }
}
