/*
 * Installs itself as the process-wide default handler for uncaught exceptions. It writes a crash
 * report to a file under the app's files directory and stores that file's path in local
 * preferences. It then passes the exception on to the handler that was installed before it. init
 * must run early with a Context, because uncaughtException uses mContext for the version, the
 * directory and the preferences.
 */
package com.ralsadex.chatrobot.CommUtil;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理：把崩溃信息写到日志文件，记下文件名，下次启动时由 WelcomeActivity 上传
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context;
        // Keeping the previous handler lets the platform still handle the crash after the report
        // has been saved.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The timestamp also names the file, so two crashes within the same second write to one
        // file and the second overwrites the first.
        String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(new Date());
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("time: " + time);
        pw.println("app_ver: " + Util.getLocalVersion(mContext));
        pw.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", sdk " + Build.VERSION.SDK_INT);
        pw.println("thread: " + thread.getName());
        ex.printStackTrace(pw);
        pw.flush();

        String dir = mContext.getFilesDir().getAbsolutePath() + "/crash";
        String fileName = "crash-" + time + ".log";
        Util.writeTxtToFile(sw.toString(), dir, fileName);
        // The file is written before its path is stored, and is_upload=false marks the report as
        // still waiting to be uploaded.
        Util.saveValueToLocal(mContext, "crash_filename", dir + "/" + fileName);
        Util.saveValueToLocal(mContext, "is_upload", false);
        Log.e(TAG, "crash saved to " + dir + "/" + fileName, ex);

        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
