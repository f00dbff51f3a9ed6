/*
 * Plays audio through one shared MediaPlayer. It first maps a URL to a file in the current book
 * resource directory and downloads the file there if it is absent. cacheAndPlay leads to play,
 * which stops playback, records the newest requested path and, when the player is idle, passes it
 * to prepareOnNewThread; the prepared listener then starts playback. The lock-guarded isIdle flag,
 * together with recentUrl and playingUrl, lets a request made while the player is busy be picked
 * up when the prepare or error callback sees that the requested path differs from the one being
 * prepared. Outcomes reach the caller's Handler as messages whose what is the message type and
 * whose arg1 is a completion or error code.
 */
package com.ralsadex.chatrobot.CommUtil;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.ralsadex.chatrobot.CommUtil.OKHttp.OkHttpUtil;
import com.ralsadex.chatrobot.MainApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * 播放音频封装类
 */
public class SoundPlayer {
    MediaPlayer mediaPlayer;
    String TAG = "SoundPlayer";
    public Handler handler;
    MainApp mainApp;
    Context ctx;

    private Boolean isPlaying = false;
    /**
     * True when the player can accept a new data source; play and the preparing thread read and
     * write it under lock so only one of them claims the player.
     */
    private Boolean isIdle = false;
    /**
     * When set, the next error that would be reported clears this flag and sends no error message.
     */
    private boolean isLastFinishedMsgCancel = false;
    private String playingUrl; // 当前播放的音频路径
    /**
     * Updated by every play call, even while the player is busy; the callbacks compare it with
     * playingUrl to detect a newer request.
     */
    private String recentUrl; // 最近设置准备播放的音频路径
    private final Object lock = new Object(); // 用于加锁同步
    // 消息类型
    private int msgType;

    // 总时长
    private int mDuration;

    // 播放循环次数
    private int loop = 0;

    // 播放速度，范围(0,1]
    float mPlaySpeed = 1f;

    /**
     * 设置handler，用于通知事件
     * @param handler
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setMsgType(int val) {
        msgType = val;
    }

    public void setLastFinishedMsgCancel(boolean isCancel) {
        this.isLastFinishedMsgCancel = isCancel;
    }

    /**
     * 构造方法
     * 设置播放完成，播放出错，准备完成的回调
     * @param mp
     */
    public SoundPlayer(MediaPlayer mp, Context context, MainApp app) {
        mediaPlayer = mp;
        ctx = context;
        mainApp = app;
        isIdle = true;
        loop = 0;
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Restarting without a reset keeps the prepared source, so a replay needs no new
                // prepare.
                if (loop > 0) {
                    // 需要循环播放
                    mp.start();
                    loop--;
                    isPlaying = true;
                    return;
                }

                // Resetting puts the player back in the idle state, so a later setDataSource is
                // accepted.
                mp.reset();
                synchronized (lock) {
                    isIdle = true;
                }
                isPlaying = false;
                Message msg = new Message();
                msg.what = msgType;
                msg.arg1 = Constant.SOUND_PLAY_CODE_COMPLETE;
                handler.sendMessage(msg);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.reset();
                isPlaying = false;
                synchronized (lock) {
                    isIdle = true;
                    // 与设置来源不同
                    if (!recentUrl.equals(playingUrl)) {
                        prepareOnNewThread(recentUrl);
                        return true;
                    }
                }
                if (isLastFinishedMsgCancel) {
                    isLastFinishedMsgCancel = false;
                    // Returning true keeps MediaPlayer from also calling the completion listener
                    // after this error.
                    return true;
                }
                Message msg = new Message();
                msg.what = msgType;
                msg.arg1 = Constant.SOUND_PLAY_CODE_ERROR;
                handler.sendMessage(msg);
                return true;
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                synchronized (lock) {
                    // 与设置来源不同
                    if (!recentUrl.equals(playingUrl)) {
                        mp.reset();
                        isIdle = true;
                        prepareOnNewThread(recentUrl);
                        return;
                    }
                    // isIdle is cleared under lock before starting, so a concurrent play call only
                    // records its path.
                    isIdle = false;
                }
                mp.start();
                isPlaying = true;
            }
        });
    }

    public void stop() {
        // Acts only while isPlaying; a source that is still preparing is not stopped here, which
        // is why play also checks isIdle.
        if(isPlaying) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            synchronized (lock) {
                isIdle = true;
            }
            isPlaying = false;
            // 提前停止的循环不再延续到下一段音频
            loop = 0;
        }
    }

    public void release() {
        // After release the MediaPlayer cannot be reused, so this instance cannot play again.
        stop();
        mediaPlayer.reset();
        mediaPlayer.release();
    }


    /**
     * 循环播放
     */
    public void cacheAndPlayLoop(final String url, final float speed, final Handler handler, final int msgType, int loopCount) {
        cacheAndPlay(url, speed, handler, msgType);
        // The count is set after cacheAndPlay, so the stop inside play, which zeroes loop, cannot
        // clear it.
        loop = loopCount;
    }

    public void cacheAndPlay(final String url, final float speed,final Handler handler,final int msgType) {
        setHandler(handler);
        setMsgType(msgType);
        // An empty URL is reported as an error at once when a handler is given.
        if(Util.stringIsEmpty(url) && handler != null) {
            // 参数为空，调用handler返回失败
            Message msg = new Message();
            msg.what = msgType;
            msg.arg1 = Constant.SOUND_PLAY_CODE_ERROR;
            handler.sendMessage(msg);
            return;
        }
        String fullPath = getLocalPath(url);
        // getLocalPath returns null when no file named after the URL's last path segment exists,
        // e.g. ".../audio/a1.mp3" is looked up as "<dir>/a1.mp3".
        if(fullPath == null) { // 文件不存在，从网络加载
            OkHttpUtil.downloadFile(url, null, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Message msg = new Message();
                    msg.what = msgType;
                    msg.arg1 = Constant.SOUND_PLAY_CODE_ERROR;
                    handler.sendMessage(msg);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response != null) {
                        // The file is saved under the same name that getLocalPath looks up, so a
                        // later request for this URL plays from disk.
                        String name = url.split("/")[url.split("/").length - 1];
                        String path = mainApp.getCurBookResourceDir() + "/" + name;
                        InputStream is = response.body().byteStream();
                        File file = new File(path);
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(file);
                            byte[] buf = new byte[2048];
                            int len = 0;
                            // Copies in 2048-byte chunks until read returns -1.
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                            }
                            fos.flush();
                        } catch (IOException e) {
                            // 下载中断，删除不完整的文件，返回失败
                            e.printStackTrace();
                            // Deleting the partial file keeps getLocalPath from later treating it
                            // as cached.
                            file.delete();
                            onFailure(call, e);
                            return;
                        } finally {
                            if (fos != null) {
                                fos.close();
                            }
                            is.close();
                        }
                        // Runs on the OkHttp callback thread; the preparation itself moves to
                        // another thread.
                        play(path,speed,handler,msgType);
                    }
                }
            }, Constant.DownloadType.Oss);
        } else {
            play(fullPath,speed,handler,msgType);
        }
    }




    /**
     * 准备异步播放
     * @param srcUrl
     */
    public void play(final String srcUrl, float speed, Handler handler ,int msgType) {
        setHandler(handler);
        setMsgType(msgType);

        // 检查入参速度是否合适
        if (speed <= 0 || speed > 1f) {
            mPlaySpeed = 1f;
        } else {
            mPlaySpeed = speed;
        }

        // Stops any current playback first, so that the isIdle check below sees the player free
        // unless a source is still preparing.
        stop();
        synchronized (lock) {
            // A source is still preparing, so only the path is recorded; onPrepared or onError
            // compares it with playingUrl and switches to it.
            if(!isIdle) { // 当前正在工作
                recentUrl = srcUrl;
                return;
            }
            // 设置最近要播放的音频url
            recentUrl = srcUrl;
        }
        if(Util.stringIsEmpty(srcUrl)) {
            // 参数为空，调用handler返回失败
            Message msg = new Message();
            msg.what = msgType;
            msg.arg1 = Constant.SOUND_PLAY_CODE_ERROR;
            handler.sendMessage(msg);
            return;
        }
        prepareOnNewThread(srcUrl);
    }

    /**
     * 新线程中准备一段音频
     * @param srcUrl
     */
    private void prepareOnNewThread(final String srcUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        // Another thread already claimed the player, so this one returns without
                        // touching the data source.
                        if(!isIdle) { // 当前正在工作
                            return;
                        }
                        // Records the source being prepared, so the callbacks can tell whether it
                        // is still the latest request.
                        playingUrl = srcUrl;
                        isIdle = false;
                    }
                    mediaPlayer.setDataSource(srcUrl);
                    // 高版本设置播放速度
                    if (Build.VERSION.SDK_INT>=23) {
                        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(mPlaySpeed));
                    }
                    mediaPlayer.prepareAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = msgType;
                    msg.arg1 = Constant.SOUND_PLAY_CODE_ERROR;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * 获取播放时长
     * @param url
     * @return
     */
    public int getDuration(String url){
        // A separate temporary player with a synchronous prepare leaves the shared player's state
        // untouched, but it blocks the caller; any failure, including a file that is not cached,
        // gives 0.
        MediaPlayer mp = new MediaPlayer();
        String fullPath = getLocalPath(url);
        try {
            mp.setDataSource(fullPath);
            mp.prepare();
            mDuration = mp.getDuration();
            return mDuration;
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        } finally {
            mp.release();
        }
    }

    /**
     * 暂停播放
     */
    public void pause() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 恢复播放
     */
    public void resume() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 获取当前播放位置
     * @return
     */
    public int getCurrentPosition(){
        try{
            // Returns 0 when paused as well as when stopped.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                return mediaPlayer.getCurrentPosition();
            } else {
                return 0;
            }
        }catch (Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 检查是否正在播放
     * @return
     */
    public boolean isPlay() {
        try{
            if(mediaPlayer!=null) {
                return mediaPlayer.isPlaying();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取文件地址
     * @param url
     * @return
     */
    public String getLocalPath(String url) {
        // The file name is the part of the URL after its last "/".
        String name = url.split("/")[url.split("/").length - 1];
        String path = mainApp.getCurBookResourceDir() + "/" + name;

        // 从文件目录里找该文件
        if (new File(path).exists()) {
            return path;
        }
        return null;
    }
}
