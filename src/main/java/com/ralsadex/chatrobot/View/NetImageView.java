/*
 * Shows an image fetched by path, either as this text view's background or as a 150 by 150
 * drawable on its right side over a fixed frame background. setImageURL first looks for a file
 * named after the path's last segment in the current book resource directory and decodes it
 * directly; otherwise a worker thread downloads the image over HTTP GET from the address OssUtil
 * builds, while setImageURLAsSrc always downloads the path exactly as given. Either way the bitmap
 * or an error code travels as a Message to the handler field, which applies it on the view's
 * thread and, on success, can notify a caller-supplied handler.
 */
package com.ralsadex.chatrobot.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;

import com.ralsadex.chatrobot.CommUtil.OssUtil;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.MainApp;
import com.ralsadex.chatrobot.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 可以通过URL 来加载图片，并可以作为背景
 *
 */

public class NetImageView extends AppCompatTextView {

    public Context mCtx;
    /**
     * Message codes sent from the loaders to handler; the what value selects how handleMessage
     * applies the result.
     */
    public final int GET_DATA_SUCCESS = 1;
    public final int NETWORK_ERROR = 2;
    public final int SERVER_ERROR = 3;
    public final int GET_DATA_SUCCESS_AS_SRC = 4;
    public final int GET_LOCAL_DATA_SUCCESS = 5;
    public final String TAG = "NetImageView";
    /**
     * Looked up once, when the class is initialized, and passed to OssUtil to build download
     * addresses.
     */
    public static MainApp mainApp = MainApp.getInstance();

    public NetImageView(Context context) {
        super(context);
        this.mCtx = context;
    }

    public NetImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mCtx = context;
    }

    public NetImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mCtx = context;
    }

    /**
     * Set by setImageURL(path, height, width) only after its load has started.
     */
    public int fixedHeight = 0;
    public int fixedWidth = 0;
    /**
     * Assigned by the download threads to the path being fetched and used in handler's log lines.
     */
    public String urlString;
    /**
     * Together with msgTypeAfterLoadFinish, names where an empty message is posted once an image
     * is applied; a type of 0 disables the notification, so callers need a non-zero type.
     */
    public Handler handlerAfterLoadFinish = null;
    public int msgTypeAfterLoadFinish = 0;

    public void setImageURL(final String path) {

        if (Util.stringIsEmpty(path)) {
            return;
        }
        // Only the last path segment names the cache file, e.g. "img/page/3.png" gives "3.png"
        // under the current book resource directory, so paths that differ only in their folders
        // map to the same local file.
        String[] s = path.split("/");
        String filename = s[s.length - 1];
        final String localFilePath = MainApp.getInstance().getCurBookResourceDir()+"/" + filename;
        Log.e(TAG,"getClosedPath LOCALPATH:"+localFilePath);

        // A callback from an earlier load must not fire for this one; the three-argument overload
        // sets it again after this method returns.
        handlerAfterLoadFinish = null;
        File file = new File(localFilePath);
        //判断文件是否存在
        if (file.exists()) {
            Log.i(TAG, "getClosedPath==" + localFilePath);
            // The local file is decoded on the calling thread, but the result still goes through
            // handler, so the view is updated by the same code as a download, after this method
            // returns.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bm = BitmapFactory.decodeFile(localFilePath, opts);
            Message msg = Message.obtain();
            msg.obj = bm; //把读取的图片赋值到msg
            msg.what = GET_DATA_SUCCESS;
            handler.sendMessage(msg);
        } else {
            // Not cached locally: the download runs on a new thread so the caller is not blocked
            // by the connection, and nothing here writes the result to the local file.
            new Thread() {
                public void run() {
                    try {
                        //1.把网络路径封装成url对象
                        URL url = new URL(OssUtil.getOssUrl(path,mainApp));
                        urlString = path;
                        //2.开启联网的功能
                        HttpURLConnection openConnection = (HttpURLConnection) url.openConnection();
                        //3.设置请求方法的方式为GET
                        openConnection.setRequestMethod("GET");
                        //4.设置联网超时
                        openConnection.setConnectTimeout(20000);
                        //5.获取响应码，判断是否请求成功了
                        if (openConnection.getResponseCode() == 200) {//联网成功
                            //6.直接读到服务的返回的流解析成位图bitmap
                            InputStream inputStream = openConnection.getInputStream();

                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inPreferredConfig = Bitmap.Config.RGB_565;
                            //7.封装到消息当中
                            Bitmap bm = BitmapFactory.decodeStream(inputStream);
                            Message msg = Message.obtain();
                            msg.obj = bm; //把读取的图片赋值到msg
                            msg.what = GET_DATA_SUCCESS;

                            //8.交给handler更新ui
                            handler.sendMessage(msg);

                            inputStream.close();
                        } else {
                            // Any status other than 200, redirects included, is reported as
                            // SERVER_ERROR and leaves the view unchanged.
                            handler.sendEmptyMessage(SERVER_ERROR);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        // MalformedURLException is an IOException, so a bad address from OssUtil
                        // also ends here as NETWORK_ERROR.
                        handler.sendEmptyMessage(NETWORK_ERROR);
                    }
                }

                ;
            }.start();
        }
    }

    /**
     * Same load as setImageURL(path), plus registering msgHandler to receive an empty message of
     * msgType once the bitmap is applied.
     */
    public void setImageURL(final String path, Handler msgHandler, int msgType) {
        if (Util.stringIsEmpty(path)) {
            return;
        }

        // Assign after this call, since it clears handlerAfterLoadFinish.
        setImageURL(path);
        this.handlerAfterLoadFinish = msgHandler;
        msgTypeAfterLoadFinish = msgType;
    }

    /**
     * Starts the load first and stores the size afterwards; an empty path returns before either
     * field changes.
     */
    public void setImageURL(final String path, int height, int width) {
        if (Util.stringIsEmpty(path)) {
            return;
        }

        setImageURL(path);
        this.fixedHeight = height;
        this.fixedWidth = width;
    }

    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that created the view; the download threads post here instead of touching the view
     * themselves.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_DATA_SUCCESS:
                    Log.e(TAG, "---->GET_DATA_SUCCESS:" + urlString);
                    //成功
                    Bitmap bitmap = (Bitmap) msg.obj;
                    Drawable drawable = new BitmapDrawable(bitmap);
                    setBackground(drawable);
                    // Notifies only when both a handler and a non-zero type are registered, and
                    // only after the background has been set.
                    if (handlerAfterLoadFinish != null && msgTypeAfterLoadFinish != 0) {
                        handlerAfterLoadFinish.sendEmptyMessage(msgTypeAfterLoadFinish);
                    }
                    break;
                case NETWORK_ERROR:
                    Log.e(TAG, "---->NetConnecting error:" + urlString);
                    break;
                case SERVER_ERROR:
                    Log.e(TAG, "---->Server error:" + urlString);
                    break;
                case GET_DATA_SUCCESS_AS_SRC:
                    Log.e(TAG, "---->GET_DATA_SUCCESS_AS_SRC:" + urlString);
                    Bitmap bitmap1 = (Bitmap) msg.obj;
                    Drawable drawable1 = new BitmapDrawable(bitmap1);
                    // Compound drawables are drawn only with bounds already set; here 150 by 150
                    // pixels, placed to the right of the text.
                    drawable1.setBounds(0,0,150,150);//左、上、右、下边界
                    setCompoundDrawables(null,null,drawable1,null);
                    // The frame resource replaces the background, so an image set earlier as
                    // background does not remain.
                    setBackgroundResource(R.drawable.elec_dialog_tip_fram_bg);
                    if (handlerAfterLoadFinish != null && msgTypeAfterLoadFinish != 0) {
                        handlerAfterLoadFinish.sendEmptyMessage(msgTypeAfterLoadFinish);
                    }
                    break;
            }
            ;
        }

    };

    /**
     * Fetches path as a complete URL, with no local lookup and no OssUtil, and shows the result
     * through GET_DATA_SUCCESS_AS_SRC; it clears any registered callback, and no overload here
     * registers a new one for this method.
     */
    public void setImageURLAsSrc(final String path) {

        if (Util.stringIsEmpty(path)) {
            return;
        }

        handlerAfterLoadFinish = null;
        new Thread() {
            public void run() {
                try {
                    //1.把网络路径封装成url对象
                    URL url = new URL(path);
                    urlString = path;
                    //2.开启联网的功能
                    HttpURLConnection openConnection = (HttpURLConnection) url.openConnection();
                    //3.设置请求方法的方式为GET
                    openConnection.setRequestMethod("GET");
                    //4.设置联网超时
                    openConnection.setConnectTimeout(20000);
                    //5.获取响应码，判断是否请求成功了
                    if (openConnection.getResponseCode() == 200) {//联网成功
                        //6.直接读到服务的返回的流解析成位图bitmap
                        InputStream inputStream = openConnection.getInputStream();

                        //7.封装到消息当中
                        Bitmap bm = BitmapFactory.decodeStream(inputStream);
                        Message msg = Message.obtain();
                        msg.obj = bm; //把读取的图片赋值到msg
                        msg.what = GET_DATA_SUCCESS_AS_SRC;

                        //8.交给handler更新ui
                        handler.sendMessage(msg);

                        inputStream.close();
                    } else {
                        handler.sendEmptyMessage(SERVER_ERROR);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // Same error mapping as setImageURL: I/O failures become NETWORK_ERROR.
                    handler.sendEmptyMessage(NETWORK_ERROR);
                }
            }

            ;
        }.start();
    }
}
