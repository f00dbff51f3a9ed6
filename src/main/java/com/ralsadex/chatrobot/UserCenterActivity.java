/*
 * Shows the signed-in or guest user's profile, reading report, VIP status and app-upgrade state,
 * and routes taps on its controls to other screens or actions. onCreate fills the views from the
 * UserInfo held by MainApp, starts a version check through the UpgradeManager singleton, and
 * registers a network receiver and an app-local picture receiver. Each onResume posts two async
 * HTTP requests; their OkHttp callbacks parse the JSON into that same UserInfo object and post
 * view updates back to the UI thread. Upgrade state is shared by umListener, onClick and
 * NetDetectReceiver through isClickUpgrade, mIsForceUpdate and mDownloadDialog. onDestroy detaches
 * the listener and unregisters both receivers.
 */
package com.ralsadex.chatrobot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.chatrobot.CommUtil.GlideBox;
import com.ralsadex.chatrobot.CommUtil.OKHttp.OkHttpUtil;
import com.ralsadex.chatrobot.CommUtil.OssUtil;
import com.ralsadex.chatrobot.CommUtil.UpgradeManager;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.User.UserInfo;
import com.ralsadex.chatrobot.View.DownloadDialog;
import com.ralsadex.chatrobot.View.NoticeLoginDialog;
import com.ralsadex.chatrobot.View.UpdateDialog;
import com.ralsadex.chatrobot.WXOperation.WXPayActivity;
import com.ralsadex.chatrobot.data.ApkInfo;
import com.ralsadex.chatrobot.ui.login.LoginActivity;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for every tappable view, so one onClick switch on the
 * view id handles all taps.
 */
public class UserCenterActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "UserCenterActivity";
    private ImageView btnExit;
    private ImageView btnLogin;
    private ImageView btnLogout;
    private ImageView btnEdit;
    private ImageView btnRankings;
    private ImageView btnStarExchange;
    private ImageView btnUpgrade;
    private ImageView btnAbout;
    private TextView txtEyeCare;
    private ImageView btnEyeCare;
    private ImageView btnUserAddr;
    private RelativeLayout infoLayout;
    private CircleImageView civHeadIcon;
    private TextView tvNikeName;
    private TextView tvVipDays;
    private TextView tvReadBooks;
    private TextView tvGotStars;
    private TextView tvNewVersion;
    private ImageView ivRedPoint;

    private Context mCtx;
    public static int BACK_CODE = 1234;
    private LocalReceiver localReceiver;

    private MainApp mainApp;
    private String eyeCareType;

    /**
     * UserInfo returned by MainApp; the parse methods write server fields into it on the OkHttp
     * thread, and UI runnables read them back.
     */
    private UserInfo mUserInfo;
    /**
     * Set in initView from whether the phone number is the literal "guest"; ranking and star
     * exchange check it before opening.
     */
    private boolean isLogin;

    /**
     * True only between a tap on the upgrade button and the next onCheckResult, so the automatic
     * check from onCreate just marks the red point, while a tapped check also opens the dialog or
     * the up-to-date toast.
     */
    private boolean isClickUpgrade = false;
    /**
     * Set by showUpdateDialog from ApkInfo.mIsForce; showDownloadDialog reads it for cancelability
     * and onDownloadDone reads it to suppress the failure toast.
     */
    private boolean mIsForceUpdate = false;
    private UpdateDialog mUpdateDialog;
    /**
     * Non-null while a download started from this screen has not yet succeeded; NetDetectReceiver
     * treats a non-null dialog with no running download as one to restart.
     */
    private DownloadDialog mDownloadDialog;
    /**
     * Holds the last notice toast so the next click can cancel it before handling the tap.
     */
    private Toast mToast;

    private NoticeLoginDialog noticeLoginDialog;

    /**
     * Built at field init so the same instance is passed to registerReceiver in onCreate and
     * unregisterReceiver in onDestroy.
     */
    private NetDetectReceiver mNetDetectReceiver = new NetDetectReceiver();
    private UpgradeManager upgradeManager;
    /**
     * Callbacks from UpgradeManager; they touch dialogs and views of this activity, which is why
     * onDestroy clears the listener.
     */
    private UpgradeManager.UpgradeManagerListener umListener = new UpgradeManager.UpgradeManagerListener() {
        @Override
        public void onProcessUpdate(int downPercent) {
            // With downPercent 42 the text is download_text formatted with 42, then "%" appended;
            // nothing happens if no dialog is held, for example when the download was started by
            // an earlier instance.
            if (mDownloadDialog != null) {
                String processText = getString(R.string.download_text, downPercent);
                processText += "%";
                mDownloadDialog.setShowText(processText);
            }
        }

        @Override
        public void onDownloadDone(boolean isSuccess) {
            if (mDownloadDialog != null) {
                mDownloadDialog.dismiss();
            }
            // The reference is dropped only on success; after a failure the dialog stays held so
            // NetDetectReceiver can show it again and restart the download once the network
            // returns.
            if (isSuccess) mDownloadDialog = null;

            // A forced update shows no failure toast; an optional one shows it and stores it in
            // mToast so the next tap cancels it.
            if (!isSuccess && !mIsForceUpdate) {
                mToast = Util.showNoticeToast(UserCenterActivity.this, getString(R.string.apk_download_failed));
            }
        }

        @Override
        public void onCheckResult(ApkInfo info) {
            // A newer version always gets the red point and version text; the update dialog opens
            // only if this check came from a tap, and the flag is reset so later automatic results
            // stay silent.
            if (info.hasNewVersion) {
                showNewVersion(info);
                if (isClickUpgrade) {
                    isClickUpgrade = false;
                    showUpdateDialog(info);
                }
            } else {
                // No newer version: only a tapped check gets a toast, and the flag is reset the
                // same way.
                if (isClickUpgrade) {
                    isClickUpgrade = false;
                    Util.showNoticeToast(UserCenterActivity.this, "您已是最新版本！");
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full screen is set before setContentView so the layout is inflated into the full-screen
        // window.
        setFullScreen();
        setContentView(R.layout.activity_user_center);
        mCtx = this;
        mainApp = (MainApp) getApplication();
        mUserInfo = mainApp.getmCurUserInfo();

        // The listener is set before checkUpgrade so the result of this check reaches umListener;
        // setListener replaces any listener set by another screen on the singleton.
        upgradeManager = UpgradeManager.getInstance();
        upgradeManager.setContext(this);
        upgradeManager.setListener(umListener);
        upgradeManager.checkUpgrade();

        // registerBroadcast and initView run after mainApp and mUserInfo are assigned, since
        // initView reads both.
        registerBroadcast();
        initView();

        // The picture broadcast goes through LocalBroadcastManager, so only senders inside this
        // app reach LocalReceiver.
        IntentFilter getPicIntentFilter = new IntentFilter();
        getPicIntentFilter.addAction("com.ralsadex.chatrobot.MainAppGotPicture");
        localReceiver = new LocalReceiver();
        LocalBroadcastManager.getInstance(UserCenterActivity.this).registerReceiver(localReceiver, getPicIntentFilter);
    }

    /**
     * Listens for system connectivity changes plus two app actions; NetDetectReceiver acts on the
     * connectivity action and the valid action and ignores the invalid one.
     */
    public void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.ralsadex.chatrobot.ndserver.network.valid");
        filter.addAction("com.ralsadex.chatrobot.ndserver.network.invalid");
        registerReceiver(mNetDetectReceiver, filter);
    }

    /**
     * Binds every view, hooks clicks, then chooses the logged-in or guest layout; getPhoneNum must
     * not return null or the equals call throws.
     */
    private void initView() {
        btnExit = (ImageView) findViewById(R.id.btn_exit);
        btnLogin = (ImageView) findViewById(R.id.btn_login);
        infoLayout = (RelativeLayout) findViewById(R.id.info_layout);
        btnLogout = (ImageView) findViewById(R.id.btn_logout);
        btnEdit = (ImageView) findViewById(R.id.btn_edit);
        btnRankings = (ImageView) findViewById(R.id.btn_ranking);
        btnStarExchange = (ImageView) findViewById(R.id.btn_star_exchange);
        btnUpgrade = (ImageView) findViewById(R.id.btn_upgrade);
        btnAbout = (ImageView) findViewById(R.id.btn_about);

        civHeadIcon = (CircleImageView) findViewById(R.id.iv_head_icon);
        tvNikeName = (TextView) findViewById(R.id.tv_nike_name);
        tvVipDays = (TextView) findViewById(R.id.tv_vip_info);
        tvReadBooks = (TextView) findViewById(R.id.tv_read_book);
        tvGotStars = (TextView) findViewById(R.id.tv_got_star);

        btnUserAddr = (ImageView)findViewById(R.id.btn_user_addr);
        ivRedPoint = (ImageView)findViewById(R.id.iv_red_point);
        tvNewVersion = (TextView)findViewById(R.id.tv_new_version_name);

        btnEyeCare = (ImageView)findViewById(R.id.btn_eye_care_choice);
        txtEyeCare = (TextView)findViewById(R.id.eye_care_txt);

        btnExit.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        btnLogout.setOnClickListener(this);
        btnEdit.setOnClickListener(this);
        btnRankings.setOnClickListener(this);
        btnStarExchange.setOnClickListener(this);
        btnUpgrade.setOnClickListener(this);
        btnAbout.setOnClickListener(this);
        tvVipDays.setOnClickListener(this);
        btnUserAddr.setOnClickListener(this);
        btnEyeCare.setOnClickListener(this);

        // Logged-in: a VIP flag of 0 shows the become_vip prompt, any other value shows the end
        // date with a suffix; the read-books text starts from the weekly count in the cached
        // UserInfo until parseUserReport replaces it with the total count.
        if (!mainApp.getPhoneNum().equals("guest")) {
            isLogin = true;
            btnLogin.setVisibility(View.GONE);
            infoLayout.setVisibility(View.VISIBLE);
            btnLogout.setVisibility(View.VISIBLE);
            tvNikeName.setText(mUserInfo.getNikeName());
            if (0 == mUserInfo.getIsVip()) {
                tvVipDays.setText(getString(R.string.become_vip));
            } else {
                tvVipDays.setText(mUserInfo.getVipEndDate() + "到期");
            }
            tvReadBooks.setText("已读绘本:"+mUserInfo.getWeekRedBooks());
            tvGotStars.setText("星星:"+mUserInfo.getTotalGotStars());
        }
        else {
            // Guest: profile block, logout and address buttons are hidden and both counters read
            // zero, since no report request will be sent without a token.
            isLogin = false;
            infoLayout.setVisibility(View.GONE);
            btnLogout.setVisibility(View.GONE);
            btnUserAddr.setVisibility(View.GONE);
            btnLogin.setVisibility(View.VISIBLE);
            tvReadBooks.setText("已读绘本:0");
            tvGotStars.setText("星星:0");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Both requests are sent on every resume, so coming back from the edit, payment or address
        // screens refreshes the nickname, VIP text and counters.
        super.onResume();

        //get report info
        getUserReport();

        //get user info
        getUserInfo();

        //get eye care status
        eyeCareType = mainApp.getEyeCareType();
        // Only the exact value "open" shows the on state; "close" or any other value shows off.
        // getEyeCareType must not return null.
        if (eyeCareType.equals("open")) {
            btnEyeCare.setBackground(getDrawable(R.drawable.uc_eye_care_on));
            txtEyeCare.setText(getString(R.string.eye_care_open));
        } else {
            btnEyeCare.setBackground(getDrawable(R.drawable.uc_eye_care_off));
            txtEyeCare.setText(getString(R.string.eye_care_close));
        }
    }

    /**
     * Reveals the red point and the version label with the version string from ApkInfo; nothing
     * here hides them again.
     */
    private void showNewVersion(ApkInfo info) {
        ivRedPoint.setVisibility(View.VISIBLE);
        tvNewVersion.setVisibility(View.VISIBLE);
        tvNewVersion.setText(info.mVersion);
    }

    /**
     * Skips the request when no token is held, which covers the guest and logged-out cases; the
     * body is user_id, deviceIdentify and token, and the result arrives in getUserInfoCallback on
     * an OkHttp thread.
     */
    private void getUserInfo() {
        JSONObject json = new JSONObject();

        try {
            if (null == mainApp.getCurUserToken()) {
                Log.e(TAG, "user token null!");
                return;
            }
            json.put("user_id", mainApp.getCurUserId());
            json.put("deviceIdentify", mainApp.getUserUUID());
            json.put("token", mainApp.getCurUserToken());
            OkHttpUtil.doPostJsonAsync("http://ebook.example:5001/ebook-api/user/get", json.toString(), getUserInfoCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the OkHttp callback thread; it updates mUserInfo there and posts only the view
     * changes to the UI thread. Each profile key is optional, so a key missing from the reply
     * keeps the previous value; a missing returnCode throws JSONException, which is caught and
     * logged.
     */
    private void parseUserInfo(String json) {
        // A null or empty body returns before JSONObject would throw on it.
        if (null == json || json.isEmpty() || (json == "")) {
            Log.e(TAG, "parseUserInfo json body null!");
            return;
        }
        try {
            JSONObject jObject = new JSONObject(json);
            int returnCode = jObject.getInt("returnCode");
            if (returnCode == 0) {
                if (jObject.has("nikeName")) {
                    mUserInfo.setNikeName(jObject.getString("nikeName"));
                }

                if (jObject.has("sex")) {
                    mUserInfo.setSex(jObject.getInt("sex"));
                }

                if (jObject.has("birthday")) {
                    mUserInfo.setBirthday(jObject.getString("birthday"));
                }

                if (jObject.has("picture")) {
                    mUserInfo.setPicture(jObject.getString("picture"));
                }

                if (jObject.has("vip")) {
                    mUserInfo.setIsVip(jObject.getInt("vip"));
                }

                if (jObject.has("vipDays")) {
                    mUserInfo.setVipDays(jObject.getInt("vipDays"));
                }

                if (jObject.has("vipEndDate")) {
                    mUserInfo.setVipEndDate(jObject.getString("vipEndDate"));
                }

                // Views may only be changed on the UI thread, so the text updates are posted
                // rather than set from the network thread.
                UserCenterActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        tvNikeName.setText(mUserInfo.getNikeName());
                        if (0 == mUserInfo.getIsVip()) {
                            tvVipDays.setText(getString(R.string.become_vip));
                        } else {
                            tvVipDays.setText(mUserInfo.getVipEndDate() + "到期");
                        }
                    }
                });

            } else {
                Log.e(TAG, "returnCode error! code:" + returnCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "json get error!");
        }
    }

    /**
     * Same token guard and request body as getUserInfo, sent to the report endpoint; the reply is
     * handled by getUserReportCallback.
     */
    private void getUserReport() {
        JSONObject json = new JSONObject();

        try {
            if (null == mainApp.getCurUserToken()) {
                Log.e(TAG, "user token null!");
                return;
            }
            json.put("user_id", mainApp.getCurUserId());
            json.put("deviceIdentify", mainApp.getUserUUID());
            json.put("token", mainApp.getCurUserToken());
            OkHttpUtil.doPostJsonAsync("http://ebook.example:5001/ebook-api/user/getUserReport", json.toString(), getUserReportCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads bookNumbers and starNumbers with getInt, so a reply lacking either throws
     * JSONException and the UI refresh below does not run; the VIP keys are optional and keep old
     * values when absent.
     */
    private void parseUserReport(String json) {
        if (null == json || json.isEmpty() || (json == "")) {
            Log.e(TAG, "parseUserReport json body null!");
            return;
        }

        try {
            JSONObject jObject = new JSONObject(json);
            int returnCode = jObject.getInt("returnCode");
            if (returnCode == 0) {
                mUserInfo.setTotalRedBooks(jObject.getInt("bookNumbers"));
                mUserInfo.setTotalGotStars(jObject.getInt("starNumbers"));

                if (jObject.has("vip")) {
                    mUserInfo.setIsVip(jObject.getInt("vip"));
                }

                if (jObject.has("vipDays")) {
                    mUserInfo.setVipDays(jObject.getInt("vipDays"));
                }

                if (jObject.has("vipEndDate")) {
                    mUserInfo.setVipEndDate(jObject.getString("vipEndDate"));
                }

                // Posts the counter and VIP text updates to the UI thread, overwriting the weekly
                // count initView showed with the total read count.
                UserCenterActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        tvReadBooks.setText("已读绘本:"+Integer.toString(mUserInfo.getTotalRedBooks()));
                        tvGotStars.setText("星星:"+Integer.toString(mUserInfo.getTotalGotStars()));

                        if (0 == mUserInfo.getIsVip()) {
                            tvVipDays.setText(getString(R.string.become_vip));
                        } else {
                            tvVipDays.setText(mUserInfo.getVipEndDate() + "到期");
                        }
                    }
                });

            } else {
                Log.e(TAG, "returnCode error! code:" + returnCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the server about the logout; it reads the token from mainApp, so it must run before
     * onClick clears that token, or the guard would return without sending.
     */
    private void setLogOut() {
        JSONObject json = new JSONObject();

        try {
            if (null == mainApp.getCurUserToken()) {
                Log.e(TAG, "user token null!");
                return;
            }
            json.put("user_id", mainApp.getCurUserId());
            json.put("deviceIdentify", mainApp.getUserUUID());
            json.put("token", mainApp.getCurUserToken());
            json.put("deviceIdentify", mainApp.getUserUUID());
            OkHttpUtil.doPostJsonAsync("http://ebook.example:5001/ebook-api/auth/logout", json.toString(), logOutCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs the outcome; the local logout in onClick does not wait for or depend on it.
     */
    private void parseUserLogout(String json) {
        if (null == json || json.isEmpty() || (json == "")) {
            Log.e(TAG, "parseUserLogout json body null!");
            return;
        }

        try {
            JSONObject jObject = new JSONObject(json);
            int returnCode = jObject.getInt("returnCode");
            if (returnCode == 0) {
                Log.d(TAG, "logout success!");
            } else {
                Log.e(TAG, "returnCode error! code:" + returnCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //button event
    @Override
    public void onClick(View v) {
        // A still-showing notice toast is cancelled on every tap so it does not linger over the
        // next screen.
        Intent intent;
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }

        switch (v.getId()) {
            // Opens MyElecBookActivity and finishes this screen so it is not left on the back
            // stack.
            case R.id.btn_exit://退出
                intent = new Intent();
                intent.setClass(this, MyElecBookActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_login:// go to login page
                intent = new Intent();
                // NEW_TASK with CLEAR_TASK makes the login screen the only activity in a fresh
                // task, so Back cannot return here.
                intent.setClass(this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
            // The server call goes first because it needs the token; then the id, token and
            // password are cleared and the UserInfo reset, so later token guards skip network
            // requests.
            case R.id.btn_logout:
                //send info to server, then set logout
                setLogOut();

                //logout to clear the mainapp and userinfo
                // id, token
                mainApp.setCurUserId(null);
                mainApp.setCurUserToken(null);
                mainApp.setPassword(null);

                // user info
                mUserInfo.logoutResetDefault();

                //logout to login interface
                intent = new Intent();
                // Clearing the task also removes this activity, which is why there is no finish
                // call in this branch.
                intent.setClass(this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                break;
            case R.id.btn_edit:
                intent = new Intent();
                intent.setClass(this, UserEditActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_upgrade:
                // While a download runs, the tap re-shows the held dialog, or builds a fresh one
                // if none is held (for example one started by an earlier instance), and skips a
                // new version check.
                if (upgradeManager.isDownloading()) {
                    if (mDownloadDialog != null) {
                        mDownloadDialog.show();
                    } else {
                        showDownloadDialog();
                    }
                    break;
                }

                // click the upgrade
                isClickUpgrade = true;
                upgradeManager.checkUpgrade();
                break;
            case R.id.btn_ranking:
                // Guests get the login prompt instead of the ranking screen; star exchange below
                // follows the same rule.
                if (isLogin) {
                    intent = new Intent();
                    intent.setClass(this, RankingsActivity.class);
                    startActivity(intent);
                } else {
                    popNoticeLogin();
                }

                break;
            case R.id.btn_star_exchange:
                if (isLogin) {
                    intent = new Intent();
                    intent.setClass(this, StarExchangeActivity.class);
                    startActivity(intent);
                } else {
                    popNoticeLogin();
                }

                break;
            case R.id.btn_about:
                intent = new Intent();
                intent.setClass(this, AboutUsActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_vip_info:
                intent = new Intent();
                intent.setClass(this, WXPayActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_user_addr:
                intent = new Intent();
                intent.setClass(this, UserAddressInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_eye_care_choice:
                // set eye_care_type
                eyeCareType = mainApp.getEyeCareType();
                if (eyeCareType.equals("open")) {
                    mainApp.setEyeCareType("close");
                    Log.e(TAG, "--------------close eye care-----");
                    btnEyeCare.setBackground(getDrawable(R.drawable.uc_eye_care_off));
                    txtEyeCare.setText(getString(R.string.eye_care_close));
                    closeEye();
                } else {
                    mainApp.setEyeCareType("open");
                    btnEyeCare.setBackground(getDrawable(R.drawable.uc_eye_care_on));
                    txtEyeCare.setText(getString(R.string.eye_care_open));
                    openEye();
                }

                break;
            default:
        }
    }

    /**
     * Builds a new login prompt each time; Yes opens the login screen in a cleared task and
     * finishes this one, No only dismisses.
     */
    private void popNoticeLogin() {
        noticeLoginDialog = new NoticeLoginDialog(this, R.style.ExitConfirmDialog);
        noticeLoginDialog.setYesOnClickListener(null, new NoticeLoginDialog.YesOnClickListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent();
                intent.setClass(UserCenterActivity.this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                noticeLoginDialog.dismiss();
            }
        });
        noticeLoginDialog.setNoOnClickListener(null, new NoticeLoginDialog.NoOnClickListener() {
            @Override
            public void onClick() {
                noticeLoginDialog.dismiss();
            }
        });
        noticeLoginDialog.show();
        // The window size is set after show so it applies to the window the dialog is actually
        // shown in, stretching it to full screen.
        noticeLoginDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Shows the dialog before filling version and description; mIsForce equal to 1 means forced,
     * any other value optional. mIsForceUpdate is set here because showDownloadDialog and
     * onDownloadDone read it later.
     */
    private void showUpdateDialog(ApkInfo info) {
        mUpdateDialog = new UpdateDialog(this, R.style.ExitConfirmDialog);
        mUpdateDialog.show();
        mUpdateDialog.setmVersion(info.mVersion);
        mUpdateDialog.setmDesc(info.mDesc);
        if (info.mIsForce == 1) {
            // force upgrade
            mUpdateDialog.setmCancelVisible(false);
            // Forced: no cancel button, a changed confirm background and no Back cancel, so the
            // only way out is to start the download.
            mUpdateDialog.setmConfirmBg();
            mUpdateDialog.setCancelable(false);
            mIsForceUpdate = true;
        } else {
            // optional upgrade
            mUpdateDialog.setmCancelVisible(true);
            mIsForceUpdate = false;
            mUpdateDialog.setmCancelVisible(true);
        }
        mUpdateDialog.setmCancelOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUpdateDialog.dismiss();
            }
        });

        // Confirm starts the download in UpgradeManager, closes this dialog and opens the progress
        // dialog, which umListener then updates.
        mUpdateDialog.setmConfirmOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeManager.downloadApk();
                mUpdateDialog.dismiss();
                showDownloadDialog();
            }
        });
    }

    /**
     * Builds a new dialog and replaces mDownloadDialog; a forced update cannot be dismissed by
     * Back or an outside touch, an optional one can. The text starts at download_text formatted
     * with 0 plus "%", until onProcessUpdate reports progress.
     */
    private void showDownloadDialog() {
        mDownloadDialog = new DownloadDialog(this, R.style.ExitConfirmDialog);
        if (mIsForceUpdate) {
            mDownloadDialog.setCancelable(false);
            mDownloadDialog.setCanceledOnTouchOutside(false);
        } else {
            mDownloadDialog.setCancelable(true);
            mDownloadDialog.setCanceledOnTouchOutside(true);
        }
        mDownloadDialog.show();
        String processText = getResources().getString(R.string.download_text, 0);
        processText += "%";
        mDownloadDialog.setShowText(processText);
    }

    //http callback get user information
    private okhttp3.Callback getUserInfoCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, "getUserInfo http connect error!!!");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body is read before the status check, so it is consumed for every response;
            // string() can be called only once per body.
            String json = response.body().string();
            if (response.code() == 200) {
                Log.d(TAG, "getUserInfo json:" + json);
                // parseUserInfo has already stored the picture before this runnable is posted, so
                // the image load sees the new value. A logged-in user's picture goes through
                // OssUtil.getOssUrl and GlideBox with the default head as placeholder; a guest
                // gets the default head.
                parseUserInfo(json);
                UserCenterActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        //judge and load icon from http
                        if (!mainApp.getPhoneNum().equals("guest")) {
                            GlideBox.getInstance().loadHeadImage(OssUtil.getOssUrl(mUserInfo.getPicture(), mainApp),
                                    civHeadIcon, R.drawable.uc_head_dft);
                        } else {
                            civHeadIcon.setImageResource(R.drawable.uc_head_dft);
                        }
                    }
                });
            } else {
                Log.e(TAG, "getUserInfo http response error code:" + response.code());
            }
        }
    };

    //http callback get user report
    private okhttp3.Callback getUserReportCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, "getUserReport http connect error!!!");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String json = response.body().string();
            if (response.code() == 200) {
                Log.d(TAG, "getUserReport json:" + json);
                parseUserReport(json);
            } else {
                Log.e(TAG, "getUserReport http response error code:" + response.code());
            }
        }
    };

    //http callback logout report
    private okhttp3.Callback logOutCallback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, "logOutCallback connect error!!!");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String json = response.body().string();
            if (response.code() == 200) {
                Log.d(TAG, "user logout:" + json);
                parseUserLogout(json);
            } else {
                Log.e(TAG, "logOut http response error code:" + response.code());
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The listener is cleared so the UpgradeManager singleton no longer calls into this
        // destroyed activity; both receivers registered in onCreate are unregistered here to
        // match.
        upgradeManager.clearListener();
        unregisterReceiver(mNetDetectReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Runs on the main thread when MainApp reports a picture; getIconBitmap returning null leaves
     * the current head image in place.
     */
    private class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.ralsadex.chatrobot.MainAppGotPicture")) {
                Bitmap uimg = mUserInfo.getIconBitmap(getResources());
                if (uimg != null) {
                    civHeadIcon.setImageBitmap(uimg);
                }
            }
        }
    }

    /**
     * Registered with registerReceiver, so onReceive runs on the main thread and may touch the
     * dialog directly.
     */
    class NetDetectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When connectivity changes or the valid action arrives and the active network is
            // available and connected, a held dialog with no running download means an earlier
            // attempt failed; the dialog is shown again and the download restarted.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) || "com.ralsadex.chatrobot.ndserver.network.valid".equals(intent.getAction())) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                    if (mDownloadDialog != null && !upgradeManager.isDownloading()) {
                        if (!mDownloadDialog.isShowing()) {
                            mDownloadDialog.show();
                        }
                        upgradeManager.downloadApk();
                    }
                }
            }
        }
    }

}
