/*
 * Checks a server for a newer app version, downloads the APK and launches its installer.
 * checkUpgrade posts the user id, token, device id and current version name as JSON, and the
 * response callback fills the shared apkInfo, compares versions and posts CHECK_DONE to a
 * main-looper handler that calls the listener. downloadApk needs a URL from an earlier check, and
 * before Android N it also needs setContext; it starts DownloadTask, which resumes from any bytes
 * on disk using a Range header and reports percent progress. When the task ends it posts
 * DOWNLOAD_DONE, and the handler clears the downloading flag, notifies the listener and, on
 * success, calls installApk. installApk opens the installer only if the file's signatures match
 * the installed app's.
 */
package com.ralsadex.chatrobot.CommUtil;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.ralsadex.chatrobot.CommUtil.OKHttp.OkHttpUtil;
import com.ralsadex.chatrobot.MainApp;
import com.ralsadex.chatrobot.MyElecBookActivity;
import com.ralsadex.chatrobot.data.ApkInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeManager {

    /**
     * onCheckResult and onDownloadDone are called from MyHandler on the main looper, and
     * onProcessUpdate is called from DownloadTask.onProgressUpdate and from the handler's
     * PROCESS_UPDATE case.
     */
    public interface UpgradeManagerListener{
        void onCheckResult(ApkInfo apkInfo);
        void onDownloadDone(boolean isDownloadSuccess);
        void onProcessUpdate(int downPercent);
    }

    private static final String TAG = "UpgradeManager";

    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static UpgradeManager instance = null;
    private MainApp mainApp;
    /**
     * Version name of the running app, read once in the constructor and used as the local side of
     * hasHigherVersion.
     */
    private String currentVersion;
    /**
     * Filled in place by parseUpgradeInfo, so each check overwrites the same object that
     * getApkInfo and onCheckResult hand out.
     */
    private ApkInfo apkInfo;
    /**
     * Supplies the external cache directory before Android N, and is finished after the installer
     * starts if it is a MyElecBookActivity.
     */
    private Context mContext;
    /**
     * Set by downloadApk and read by installApk, so installApk relies on a download having been
     * started first.
     */
    private String filePathName;
    /**
     * Holds one listener at a time: setListener replaces it and clearListener makes every later
     * callback a no-op.
     */
    private UpgradeManagerListener mListener;

    /**
     * True from the start of downloadApk until the handler processes DOWNLOAD_DONE.
     */
    private boolean mIsDownloading;
    private int mDownloadPercent = 0;
    private MyHandler myHandler;
    /**
     * Message codes for MyHandler, with arg1 carrying the success flag for DOWNLOAD_DONE.
     */
    private static final int CHECK_DONE = 1;
    private static final int PROCESS_UPDATE = 2;
    private static final int DOWNLOAD_DONE = 3;

    /**
     * Binding the handler to the main looper here means every result reaches the listener on the
     * main thread.
     */
    private UpgradeManager() {
        mainApp = MainApp.getInstance();
        currentVersion = getVersionName(mainApp);
        apkInfo = new ApkInfo();
        myHandler = new MyHandler();
    }

    public static UpgradeManager getInstance() {
        if (instance == null) {
            instance = new UpgradeManager();
        }
        return instance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Returns an empty string if the lookup throws, and hasHigherVersion then treats the local
     * version as 0.0.0.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

    public boolean isDownloading() {
        return mIsDownloading;
    }

    public int getmDownloadPocess() { return mDownloadPercent; }
    public ApkInfo getApkInfo() {
        return apkInfo;
    }
    public String getFilePathName(){   return filePathName;  }

    public void setListener(UpgradeManagerListener listener){
        mListener = listener;
    }

    public void clearListener(){
        mListener = null;
    }

    /**
     * Only sends the request; the outcome arrives later through onCheckResult.
     */
    public void checkUpgrade() {
        postGetUpgradeInfo();
    }


    private void postGetUpgradeInfo() {
        JSONObject jsonParam = new JSONObject();
        try {
            // Without a token no request is sent and the listener never receives onCheckResult.
            if(mainApp.getCurUserToken() == null){
                Log.e(TAG,"user token null!");
                return;
            }
            jsonParam.put("user_id", mainApp.getCurUserId());
            jsonParam.put("version", currentVersion);
            jsonParam.put("token",mainApp.getCurUserToken());
            jsonParam.put("deviceIdentify",mainApp.getUserUUID());
            OkHttpUtil.doPostJsonAsync("http://ebook1.reader-service.example:5000/api/ebook/apkupdate_ebook",
                    jsonParam.toString(), getUpgradeInfoCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private okhttp3.Callback getUpgradeInfoCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // The failure is only logged, and the listener is not told.
            Log.e(TAG, "logOutCallback connect error!!!");
        }

        @Override
        public void onResponse(Call call, final Response response) throws IOException {
            // The body is read before the status is checked, so it is consumed on both branches.
            String ret = response.body().string();
            if (response.code() == 200) {
                Log.e(TAG,"upgrade info:" + ret);
                parseUpgradeInfo(ret);
            }else{
                Log.e(TAG,"getUpgradeInfo http response error code:" + response.code());
            }
        }
    };

    /**
     * Expects {"error_code":0,"data":{...}}, and any missing field throws JSONException so no
     * CHECK_DONE is sent; error_code 1003 is reported as no new version, and other codes are only
     * logged.
     */
    private void parseUpgradeInfo(String text){
        if(text == null || text.isEmpty() || text == ""){
            Log.e(TAG,"parseUpgradeInfo json body null!");
            return;
        }
        try {
            JSONObject jb = new JSONObject(text);
            int returnCode = jb.getInt("error_code");
            if(returnCode == 0){
                JSONObject jo = jb.getJSONObject("data");
                apkInfo.mVersion = jo.getString("version");
                apkInfo.mApkUrl = jo.getString("apk_url");
                apkInfo.mApkMd5 = jo.getString("apk_md5");
                apkInfo.mPkgName = jo.getString("packagename");
                apkInfo.mIsForce = jo.getInt("is_force");
                apkInfo.mDesc = jo.getString("desc");

                // For example, a current "1.2.3" against a server "1.3.0" gives true.
                apkInfo.hasNewVersion = hasHigherVersion(apkInfo.mVersion);
                myHandler.sendEmptyMessage(CHECK_DONE);
            }else{
                Log.e(TAG, "returnCode error! error_code:" + jb.getInt("error_code"));
                if(jb.getInt("error_code") == 1003){
                    //版本获取不成功，版本没更新
                    apkInfo.hasNewVersion = false;
                    myHandler.sendEmptyMessage(CHECK_DONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    //version1代表当前版本，version2代表最新版本
    private boolean hasHigherVersion(String version2) {
        // Compares three numeric parts from left to right and returns true only when the server
        // version is strictly higher; a NumberFormatException leaves the result false.
        boolean isUpdate = false;
        String version1 = currentVersion;
        int[] ver1 = new int[3];
        int[] ver2 = new int[3];
        int[] tmp = new int[3];//暂存.的位置
        int count = 0;
        try {
            // Records the positions of the dots in the local version, so "1.10.2" gives tmp {1,4}
            // and ver1 {1,10,2}.
            if (!version1.isEmpty()) {
                for (int i = 0; i < version1.length(); i++) {
                    if (version1.charAt(i) == '.') {
                        tmp[count] = i;
                        count++;
                    }
                }
                ver1[0] = Integer.parseInt(version1.substring(0, tmp[0]));
                ver1[1] = Integer.parseInt(version1.substring(tmp[0] + 1, tmp[1]));
                ver1[2] = Integer.parseInt(version1.substring(tmp[1] + 1, version1.length()));
            }
            if (!version2.isEmpty()) {
                // Splits the server version at its first and last dot, so "2.0.15" gives n=1, m=3
                // and ver2 {2,0,15}.
                int n = version2.indexOf(".");
                int m = version2.lastIndexOf(".");
                ver2[0] = Integer.parseInt(version2.substring(0, n));
                ver2[1] = Integer.parseInt(version2.substring(n + 1, m));
                ver2[2] = Integer.parseInt(version2.substring(m + 1,version2.length()));
            }
            // Parts compare as integers, so "1.10.0" counts as higher than "1.9.9", which a plain
            // string comparison would reverse.
            if (ver1[0] < ver2[0]) {
                isUpdate = true;
            } else if (ver1[0] == ver2[0]) {
                if (ver1[1] < ver2[1]) {
                    isUpdate = true;
                } else if (ver1[1] == ver2[1]) {
                    if( ver1[2] < ver2[2]) {
                        isUpdate = true;
                    }
                }
            }
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
        return isUpdate;

    }

    /**
     * Uses the apk_url from the last successful check; a value that does not start with "http" is
     * first turned into a full URL by OssUtil.getOssUrl.
     */
    public void downloadApk(){
        String apkUrl = apkInfo.mApkUrl;
        //如果已经是完整的URL则直接使用，否则需要去构造
        if(!apkUrl.startsWith("http")){
            apkUrl = OssUtil.getOssUrl(apkUrl, mainApp);
        }
        String path = "";
        // From Android N on, the app's resource directory is used; before that, mContext's
        // external cache directory, which requires setContext to have been called.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            path = mainApp.getResourceDir();
        }
        else{
            path = mContext.getExternalCacheDir().toString();
        }
        if(  apkUrl != null && !apkUrl.isEmpty()) {
            filePathName =path+"/xiaoxiaobandulang.apk";;
            Log.e(TAG,"download file path:" + filePathName);
            File file = new File(filePathName);
            // Deleting any earlier file makes DownloadTask start from byte 0 instead of resuming
            // onto a stale copy.
            if (file.exists()) {
                file.delete();
            }
            // Set before the task runs and cleared only in the handler's DOWNLOAD_DONE case.
            mIsDownloading = true;

            DownloadTask downloadTask = new DownloadTask(path, "xiaoxiaobandulang.apk");
            downloadTask.execute(apkUrl);
        }
    }


    /**
     * Called by the handler right after a successful download, and returns without action if the
     * file is missing or its signatures differ.
     */
    public void installApk(){
        File apkFile = new File(filePathName);
        if (!apkFile.exists()) {      //判断安装包是否存在
            return;
        }
        if (!hasMatchingSignature(apkFile)) {
            Log.e(TAG, "apk signature does not match installed package");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//如果SDK版本>=24，即：Build.VERSION.SDK_INT >= 24
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String authority = "com.ralsadex.chatrobot";
            //通过FileProvider创建一个content类型的Uri
            Uri contentUri = FileProvider.getUriForFile(MainApp.getInstance(), authority, apkFile);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        MainApp.getInstance().startActivity(intent);

        // Finishes that activity once the installer has been launched.
        if(mContext instanceof MyElecBookActivity) {
            MyElecBookActivity myElecBookActivity = (MyElecBookActivity) mContext;
            myElecBookActivity.finish();
        }
    }

    /**
     * Compares the archive's and the installed app's signatures as sets, so order does not matter;
     * an empty result from either side or any exception gives false.
     */
    private boolean hasMatchingSignature(File apkFile) {
        try {
            PackageManager pm = mainApp.getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installedInfo = pm.getPackageInfo(mainApp.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || installedInfo == null || installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Makes a separate GET just to learn the total length and closes the body unread; it returns 0
     * for a non-success response or an IOException.
     */
    private long getContentLength(String downloadUrl) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(downloadUrl)
                .build();
        try {
            Response response = client.newCall(request).execute();
            if (response != null && response.isSuccessful()) {
                long contentLength = response.body().contentLength();
                response.body().close();
                return contentLength;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Takes the URL as its only parameter, publishes percent progress and returns TYPE_SUCCESS or
     * TYPE_FAILED.
     */
    class DownloadTask extends AsyncTask<String, Integer, Integer> {

        public static final int TYPE_SUCCESS = 0;
        public static final int TYPE_FAILED = 1;
        private String apkDir;
        private String fileName;

        public DownloadTask(String downloadDir, String name) {
            apkDir = downloadDir;
            fileName = name;
        }

        @Override
        protected Integer doInBackground(String... params) {
            InputStream is = null;
            RandomAccessFile saveFile = null;
            File file = null;
            OkHttpClient client = null;
            Request request = null;
            Response response = null;
            try {
                long downloadedLength = 0;                      //记录已下载的文件长度
                String downloadUrl = params[0];
                file = new File(apkDir, fileName);
                if (file.exists()) {
                    // Bytes already on disk become the resume offset.
                    downloadedLength = file.length();
                }
                long contentLength = getContentLength(downloadUrl);     //获取待下载文件总长度
                // A length of 0 from getContentLength is treated as failure, and a file already at
                // full length counts as done without a second request.
                if (contentLength == 0) {
                    return TYPE_FAILED;
                } else if (contentLength == downloadedLength) {
                    //已下载字节和文件总字节相等，说明已经下载完成了
                    return TYPE_SUCCESS;
                }
                //初始化请求对象，OkHttp
                client = new OkHttpClient.Builder()
                        .connectTimeout(300, TimeUnit.SECONDS)
                        .readTimeout(300, TimeUnit.SECONDS)
                        .writeTimeout(300, TimeUnit.SECONDS)
                        .build();
                // The Range header asks for the remaining bytes; with 4000 of 10000 bytes on disk
                // it sends "bytes=4000-" and writing resumes at offset 4000.
                request = new Request.Builder()
                        .addHeader("RANGE", "bytes=" + downloadedLength + "-")
                        .addHeader("Connection", "keep-alive")
                        .url(downloadUrl)
                        .build();
                response = client.newCall(request).execute();
                if (response != null && response.isSuccessful()) {
                    is = response.body().byteStream();
                    saveFile = new RandomAccessFile(file, "rw");
                    saveFile.seek(downloadedLength);//跳过已下载的字节
                    byte[] b = new byte[1024];
                    int totalReadByte = 0;
                    int readByte = 0;
                    while ((readByte = is.read(b)) != -1) {
                        totalReadByte += readByte;
                        saveFile.write(b, 0, readByte);
                        // Percent counts bytes already on disk plus bytes read in this run, so
                        // 4000 + 3000 of 10000 gives 70; progress is published after every chunk
                        // of up to 1024 bytes.
                        publishProgress((int) ((totalReadByte + downloadedLength) * 100 / contentLength));//指示下载进度
                    }
                    // 返回下载结果
                    response.body().close();
                    return TYPE_SUCCESS;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream and the file are closed on success, on failure and on exception
                // alike.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (saveFile != null) {
                        saveFile.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached on an unsuccessful response or after an IOException.
            return TYPE_FAILED;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // AsyncTask runs this on the main thread, so the listener gets progress directly
            // without going through the handler.
            if(mListener != null){
                mListener.onProcessUpdate(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // 下载结束（成功或失败）都通知，进度未必正好到100
            Message msg = new Message();
            msg.what = DOWNLOAD_DONE;
            // arg1 is 1 for success and 0 otherwise, and the handler decodes it.
            msg.arg1 = result == TYPE_SUCCESS ? 1 : 0;
            myHandler.sendMessage(msg);
        }
    }

    /**
     * Because it is tied to the main looper, messages from the network callback or from the task
     * are all handled on the main thread.
     */
    class MyHandler extends Handler {

         public MyHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case CHECK_DONE:
                    if (mListener != null) {
                        mListener.onCheckResult(apkInfo);
                    }
                    break;
                case DOWNLOAD_DONE:
                    // Cleared before the listener is called, so isDownloading already reads false
                    // inside onDownloadDone.
                    mIsDownloading = false;
                    boolean isDownloadSuccess = msg.arg1 == 1;
                    if(mListener != null){
                        mListener.onDownloadDone(isDownloadSuccess);
                    }
                    // Installation starts right after the listener has been told the download
                    // succeeded.
                    if(isDownloadSuccess){
                        installApk();
                    }

                    break;
                case  PROCESS_UPDATE:
                    if(mListener != null){
                        mListener.onProcessUpdate(mDownloadPercent);
                    }
                    break;
            }

        }
    }
}
