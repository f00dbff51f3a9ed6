/*
 * Drives the app's start and account screens under Robolectric in a 960x540 landscape
 * configuration, and each test begins from AppHost.prepare. A test launches a screen, fills fields
 * with type and presses buttons with click. It then lets the main looper and the app's threads run
 * through AppHost.runUntil until a toast, a text or a started activity appears. Started activities
 * queue on the application's shadow: next takes one off and checks its class, open also builds it,
 * and assertNoMoreScreens checks that the queue stays empty. SMS codes and uploaded log paths are
 * read from system properties that the server on port 5001 shares.
 */
package com.ralsadex.chatrobot;

import static com.ralsadex.chatrobot.AppHost.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.ralsadex.chatrobot.CommUtil.CrashHandler;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.Service.NetDetectService;
import com.ralsadex.chatrobot.ui.login.InviteCodeActivity;
import com.ralsadex.chatrobot.ui.login.LoginActivity;
import com.ralsadex.chatrobot.ui.login.PasswordBackActivity;
import com.ralsadex.chatrobot.ui.login.PhoneBindActivity;
import com.ralsadex.chatrobot.ui.login.RegisterActivity;
import com.ralsadex.chatrobot.ui.login.ResetPasswordActivity;
import com.ralsadex.chatrobot.ui.login.UserAgreementActivity;
import com.ralsadex.chatrobot.ui.login.VerifyInputActivity;
import com.ralsadex.chatrobot.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.apache.shiro.crypto.hash.Md5Hash;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/** Issue 8: the start and account jobs (splash, log in, visitor, register, recovery, WeChat, invite, terms, token, crash log, network). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class AccountJobsTest {
    /**
     * The six-character password passes the app's length check, whereas "12345" fails with
     * invalid_password.
     */
    private static final String PASSWORD = "abc123";
    /**
     * The order matters: one test compares the whole requested array and grants the first three
     * entries by index.
     */
    private static final String[] SPLASH_PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Replaced before every test; stored login, token and started-activity checks all go through
     * it.
     */
    private MainApp app;

    @Before
    public void setUp() {
        // Must run before any launch, because it resets shared state and starts the server the app
        // talks to.
        app = (MainApp) AppHost.prepare();
    }

    @Test
    public void splashPlaysVideoAndVoiceStoresDeviceIdAndLogsInAfterThreeSeconds() throws Exception {
        // The splash logs in with this stored phone and password, which the server accepts.
        AppHost.storeLogin("13800138000", "123456");
        WelcomeActivity splash = AppHost.launch(WelcomeActivity.class);
        MediaPlayer video = AppHost.field(splash, "player");
        // The tip voice player sits in a helper object's mediaPlayer field, so it is read two
        // reflection steps deep.
        MediaPlayer voice = AppHost.field(AppHost.field(splash, "tipSoundPlayer"), "mediaPlayer");
        assertTrue(video.isPlaying() && video.isLooping() && voice.isPlaying() && voice.isLooping());
        // Reporting the first rendered video frame is what hides the cover view.
        shadowOf(video).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.welcome_video_cover).getVisibility());
        assertFalse(app.getUserUUID().isEmpty());
        // With a condition that never holds, runUntil just runs the looper and threads for the
        // given wall time and returns false.
        AppHost.runUntil(() -> false, 1500); // the login waits 3 s
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        // Waits up to 6 s for the start to open MyElecBookActivity after the login reply.
        next(MyElecBookActivity.class, 6000);
        // Leaving the splash finishes it, stops the looping voice and keeps the token from the
        // login reply.
        assertTrue(splash.isFinishing() && !voice.isPlaying() && app.getCurUserToken().length() > 0);
    }

    @Test
    public void splashResumesLastReadBookAtStoredPage() {
        AppHost.storeLogin("13800138000", "123456");
        // With a last-read book id and page stored, the start opens the reader page rather than
        // the book list.
        Util.saveValueToLocal(app, "lastread_bookid", 2);
        Util.saveValueToLocal(app, "lastread_bookpage", 1);
        WelcomeActivity splash = AppHost.launch(WelcomeActivity.class);
        // The -1 default makes a missing extra fail here instead of passing silently.
        assertEquals(1, next(ElecInnerPageActivity.class, 15000).getIntExtra("lastread_bookpage", -1));
        // The book for the stored id has been set as the app's current book by the time the reader
        // opens.
        assertEquals("The Busy Bee", app.getCurElecBook().getBook_name());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashGoesOnOnceWhenOnlyLocationIsDenied() {
        AppHost.storeLogin("13800138000", "123456");
        // All five permissions are denied before setup, so the splash asks for them as it starts.
        setGranted(false, SPLASH_PERMISSIONS);
        // Built directly rather than through AppHost.launch, so the test can pause and resume this
        // controller around the permission dialog.
        ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
        assertArrayEquals(SPLASH_PERMISSIONS, asked.requestedPermissions);
        // The request appears as a started intent with the permission action and no component, so
        // screen() compares its action. Timeout 0 takes it off the queue without running the
        // looper.
        next(PackageManager.ACTION_REQUEST_PERMISSIONS, 0);
        c.pause(); // the system's permission dialog covers the splash
        // The package manager state is updated before the result arrives, since the splash checks
        // grants there.
        setGranted(true, SPLASH_PERMISSIONS[0], SPLASH_PERMISSIONS[1], SPLASH_PERMISSIONS[2]);
        // 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED: audio, camera and storage are granted,
        // and both location permissions are denied.
        c.get().onRequestPermissionsResult(asked.requestCode, SPLASH_PERMISSIONS, new int[] {0, 0, 0, -1, -1});
        c.resume();
        // The same request object proves the splash did not ask again when only location was
        // refused.
        assertSame(asked, shadowOf(c.get()).getLastRequestedPermission());
        // It goes on exactly once; a second start, for instance from the resume after the dialog,
        // would fail assertNoMoreScreens.
        next(MyElecBookActivity.class, 6000);
        assertNoMoreScreens();
    }

    @Test
    public void splashFailedLoginOpensLoginScreenOnce() {
        // The server refuses this password, so the splash falls back to LoginActivity.
        AppHost.storeLogin("13800138000", "654321");
        AppHost.launch(WelcomeActivity.class);
        next(LoginActivity.class, 6000);
        assertNoMoreScreens();
        AppHost.storeLogin("13800138000", "123456");
        // In the second case the login path answers 500 with an empty body, and the splash must
        // still reach LoginActivity just once.
        HttpServer server = AppHost.replace(5001, 500, "", "/ebook-api/auth/login");
        try {
            AppHost.launch(WelcomeActivity.class);
            next(LoginActivity.class, 6000);
            assertNoMoreScreens();
        } finally {
            // Removed in finally even after a failed assertion; otherwise a later replace on the
            // same path would be rejected, since HttpServer refuses a duplicate context.
            server.removeContext("/ebook-api/auth/login");
        }
    }

    @Test
    public void loginChecksEachFieldThenServerRepliesThenHome() {
        LoginActivity login = AppHost.launch(LoginActivity.class);
        // Each row is phone, password and expected toast, checked in order. Each row trips only
        // the first failing rule: empty phone, a ten-digit phone, a padded five-character
        // password, then the unticked agreement box.
        String[][] cases = {{"", PASSWORD, "手机号不能为空"}, {"1380013800", PASSWORD, "请输入正确的手机号"},
                {"13800138000", " 12345 ", login.getString(R.string.invalid_password)},
                {"13800138000", "123456", "您还未同意用户协议"}};
        for (String[] c : cases) {
            type(login, R.id.username, c[0]);
            type(login, R.id.password, c[1]);
            click(login, R.id.login);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // Ticking the agreement once lets every later click reach the server.
        click(login, R.id.login_checkbox);
        // This phone has no account on the server, so the reply is the unknown-user toast.
        type(login, R.id.username, "13508089999");
        click(login, R.id.login);
        assertToast("用户不存在");
        type(login, R.id.username, "13800138000");
        type(login, R.id.password, "1234567");
        click(login, R.id.login);
        assertToast("用户密码错误");
        // Surrounding spaces are trimmed, as the stored hash below is that of "123456".
        type(login, R.id.password, " 123456 ");
        click(login, R.id.login);
        next(MyElecBookActivity.class, 5000);
        // the password is kept as the hash the start logs in with
        assertEquals("13800138000/" + new Md5Hash("123456", "13800138000").toHex() + "/8a8a8182700b4c5d01700b4c5d6e0001",
                app.getPhoneNum() + "/" + app.getPassword() + "/" + app.getCurUserId());
    }

    @Test
    public void visitorModeFromLoginAndRegisterScreens() {
        // The visitor link logs in as the shared guest account without any typed phone or
        // password.
        click(AppHost.launch(LoginActivity.class), R.id.text_visitor);
        next(MyElecBookActivity.class, 1000);
        assertEquals("guest/ff2887212a010783dd2521eeeac992aa", app.getPhoneNum() + "/" + app.getCurUserId());
        // Clearing the stored login and user id makes the second check prove that the register
        // screen's link sets them again.
        AppHost.storeLogin(null, null);
        app.setCurUserId(null);
        click(openRegister(), R.id.register_text_visitor);
        next(MyElecBookActivity.class, 1000);
        // The guest token is checked too this time.
        assertEquals("guest/ff2887212a010783dd2521eeeac992aa/111",
                app.getPhoneNum() + "/" + app.getCurUserId() + "/" + app.getCurUserToken());
    }

    @Test
    public void registerWithSmsCodeGoesOnToInviteCode() {
        RegisterActivity reg = openRegister();
        TextView tips = reg.findViewById(R.id.register_tips), getCode = reg.findViewById(R.id.get_check_code_btn);
        // Asking for a code with an empty phone shows its own tip, separate from the submit
        // button's empty-phone check.
        click(reg, R.id.get_check_code_btn);
        assertShows(tips, "请输入手机号码");
        click(reg, R.id.register_btn);
        assertShows(tips, "手机号不能为空");
        type(reg, R.id.register_username, "1350808");
        click(reg, R.id.register_btn);
        assertShows(tips, "请输入正确的手机号");
        String phone = "13508080001";
        type(reg, R.id.register_username, phone);
        type(reg, R.id.register_password, "12345");
        click(reg, R.id.register_btn);
        assertShows(tips, reg.getString(R.string.invalid_password));
        type(reg, R.id.register_password, PASSWORD);
        click(reg, R.id.register_btn);
        assertShows(tips, "验证码不能为空");
        click(reg, R.id.get_check_code_btn);
        // smsCode waits for the server to record a code for this phone and removes it, so each
        // code is read only once.
        String code = smsCode(phone);
        // assertShows waits until the countdown label reaches 58; meanwhile the button is not
        // clickable.
        assertShows(getCode, "重新获取(58)");
        assertFalse(getCode.isClickable());
        // wrong always returns a code different from the real one.
        type(reg, R.id.register_check_code, wrong(code));
        click(reg, R.id.register_btn);
        assertShows(tips, "验证码输入有误");
        type(reg, R.id.register_check_code, code);
        click(reg, R.id.register_btn);
        assertShows(tips, "您还未同意用户协议");
        click(reg, R.id.register__checkbox);
        click(reg, R.id.register_btn);
        assertShows(tips, "注册成功");
        // The invite screen receives input_type 1, and the default 0 makes a missing extra fail.
        assertEquals(1, next(InviteCodeActivity.class, 5000).getIntExtra("input_type", 0));
        assertNoMoreScreens();
        assertEquals(phone, app.getPhoneNum());

        // A phone that already has an account shows the already-registered tip and then moves to
        // LoginActivity.
        assertShows(submitRegistration("13800138000").findViewById(R.id.register_tips), "该手机用户已注册，请登陆");
        next(LoginActivity.class, 5000);
    }

    @Test
    public void replyWithoutTokenGoesBackToLoginOnly() {
        // Register and login both answer returnCode 0 with a userId but no token, and the app must
        // treat this as failure.
        HttpServer server = AppHost.replace(5001, 200, "{\"returnCode\":\"0\",\"userId\":\"u\"}\n", "/ebook-api/auth/register", "/ebook-api/auth/login");
        try {
            submitRegistration("13508080009");
            // Registration succeeds on the server, but without a token the app returns to
            // LoginActivity instead of the invite screen.
            next(LoginActivity.class, 6000);
            assertNoMoreScreens();
            // The WeChat sign-in of an already bound account hits the same tokenless login reply
            // and reports a binding failure.
            AppHost.launch(WXEntryActivity.class, weChatAuth("wx-code-bound"));
            assertToast("后台返回参数异常,绑定失败");
            next(LoginActivity.class, 6000);
            assertNoMoreScreens();
        } finally {
            server.removeContext("/ebook-api/auth/register");
            server.removeContext("/ebook-api/auth/login");
        }
    }

    @Test
    public void passwordRecoveryThenNewPasswordLogsIn() throws Exception {
        String phone = "13508080002";
        // The account is created directly on the server, hashed as the app hashes it, so only
        // recovery runs through the screens.
        AppHost.register(phone, PASSWORD);
        click(AppHost.launch(LoginActivity.class), R.id.login_forget);
        PasswordBackActivity back = open(PasswordBackActivity.class, 0);
        click(back, R.id.next_step_btn);
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        // A ten-digit number fails the phone format check.
        type(back, R.id.password_back_name, "2350808000");
        click(back, R.id.next_step_btn);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(back, R.id.password_back_name, phone);
        click(back, R.id.next_step_btn);

        // open waits for the start, checks its class and builds the screen from the app's own
        // intent, extras included.
        VerifyInputActivity verify = open(VerifyInputActivity.class, 1000);
        String code = smsCode(phone);
        TextView tips = verify.findViewById(R.id.verify_input_text);
        click(verify, R.id.verify_input_next_btn);
        assertShows(tips, "验证码不能为空");
        type(verify, R.id.verify_input_name, wrong(code));
        click(verify, R.id.verify_input_next_btn);
        assertShows(tips, "验证码输入有误");
        type(verify, R.id.verify_input_name, code);
        click(verify, R.id.verify_input_next_btn);

        ResetPasswordActivity reset = open(ResetPasswordActivity.class, 1000);
        type(reset, R.id.reset_password_edit, "12345");
        click(reset, R.id.reset_password_next_btn);
        assertShows(reset.findViewById(R.id.reset_password_tips), reset.getString(R.string.invalid_password));
        // Padded as at login; the login below types the trimmed form, so the spaces were not
        // saved.
        type(reset, R.id.reset_password_edit, " newpw88 ");
        click(reset, R.id.reset_password_next_btn);
        assertToast("密码修改成功");

        LoginActivity login = open(LoginActivity.class, 1000);
        type(login, R.id.username, phone);
        type(login, R.id.password, "newpw88");
        click(login, R.id.login_checkbox);
        click(login, R.id.login);
        next(MyElecBookActivity.class, 5000);
    }

    @Test
    public void weChatSignInLogsInBoundAccountOrBindsAPhone() {
        // No WeChat app is installed under Robolectric, so the button only shows the not-installed
        // toast.
        click(AppHost.launch(LoginActivity.class), R.id.login_wx_btn);
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
        // This code belongs to an account the server already links to a phone, so the entry screen
        // logs it in directly.
        AppHost.launch(WXEntryActivity.class, weChatAuth("wx-code-bound"));
        next(MyElecBookActivity.class, 5000);
        assertEquals("13900139000", app.getPhoneNum());

        String wxCode = "wx-code-account-jobs", phone = "13508080003";
        // An unlinked code leads to PhoneBindActivity, where a phone is attached before login.
        AppHost.launch(WXEntryActivity.class, weChatAuth(wxCode));
        PhoneBindActivity bind = open(PhoneBindActivity.class, 5000);
        type(bind, R.id.phone_bind_username, phone);
        type(bind, R.id.phone_bind_password, PASSWORD);
        click(bind, R.id.phone_bind_get_check_code_btn);
        type(bind, R.id.phone_bind_check_code, smsCode(phone));
        click(bind, R.id.phone_bind_btn);
        // Binding ends like registration, on the invite screen.
        next(InviteCodeActivity.class, 5000);
        assertEquals(phone, app.getPhoneNum());
        // With the stored login cleared, the next sign-in can only come from the WeChat code now
        // bound to this phone.
        AppHost.storeLogin(null, null);
        AppHost.launch(WXEntryActivity.class, weChatAuth(wxCode)); // now bound: signs in
        next(MyElecBookActivity.class, 5000);
        assertEquals(phone, app.getPhoneNum());
    }

    @Test
    public void inviteCodeAfterRegisteringUnknownSkipAndValid() {
        submitRegistration("13508080004");
        // A finished registration leads to the invite screen.
        InviteCodeActivity invite = open(InviteCodeActivity.class, 6000);
        type(invite, R.id.invite_code_edit, "NOSUCH1");
        click(invite, R.id.invite_confirm_btn);
        assertShows(invite.findViewById(R.id.invite_tips), "邀请码不存在,请重新输入");
        // The skip image goes on to MyElecBookActivity without any code.
        click(invite, R.id.invite_jump_img);
        next(MyElecBookActivity.class, 1000);

        // Started by hand with input_type 1, the value registration passes.
        invite = AppHost.launch(InviteCodeActivity.class, new Intent(app, InviteCodeActivity.class).putExtra("input_type", 1));
        type(invite, R.id.invite_code_edit, "FRIEND88");
        click(invite, R.id.invite_confirm_btn);
        assertToast("恭喜，您已成功获得VIP优惠权限");
        next(MyElecBookActivity.class, 1000);
    }

    @Test
    public void termsOfUseFromLoginRegisterAndAbout() {
        for (Activity screen : new Activity[] {AppHost.launch(LoginActivity.class), openRegister()}) {
            // The login and register screens use different ids for the same declaration text.
            TextView declare = screen.findViewById(screen instanceof LoginActivity ? R.id.text_declare : R.id.register_text_declare);
            // The declaration holds two clickable spans, and each one must open the terms screen.
            ClickableSpan[] links = ((Spanned) declare.getText()).getSpans(0, declare.length(), ClickableSpan.class);
            assertEquals(2, links.length);
            for (ClickableSpan link : links) {
                link.onClick(declare);
                showsTerms();
            }
        }
        // The user centre is opened with a full guest login stored: phone, password, id and token.
        AppHost.storeLogin("guest", "123456", "ff2887212a010783dd2521eeeac992aa", "111");
        click(AppHost.launch(UserCenterActivity.class), R.id.btn_about);
        click(open(AboutUsActivity.class, 1000), R.id.text_declare_about);
        showsTerms();
    }

    @Test
    public void tokenRefreshLoadsUserInfoIntoHomeScreen() throws Exception {
        // The account exists on the server, but the stored token is stale, so the name can only
        // come after a refresh.
        AppHost.storeLogin("13508080005", PASSWORD, AppHost.register("13508080005", PASSWORD).getString("userId"), "expired");
        TextView name = AppHost.launch(MyElecBookActivity.class).findViewById(R.id.tv_user_name);
        // After half a second of wall time the name has still not appeared from the stale token.
        AppHost.runUntil(() -> false, 500);
        assertNotEquals("读者0005", name.getText().toString());
        ((TimerTask) AppHost.field(app, "timerTask")).run(); // due every 6 h
        // The refreshed user info fills in a name ending in the phone's last four digits, 0005.
        assertShows(name, "读者0005");
        // The refresh also replaced the stored token.
        assertNotEquals("expired", app.getCurUserToken());
    }

    @Test
    public void crashIsLoggedThenUploadedThroughTheProxyAtNextStart() throws Exception {
        // What follows the app's handler (Bugly, then the platform) ends the process, here the test JVM: left out.
        Thread.UncaughtExceptionHandler jvmDefault = Thread.getDefaultUncaughtExceptionHandler();
        // The no-op handler is in place before CrashHandler.init installs the app's own handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        CrashHandler.getInstance().init(app);
        // The exception escapes a separate thread, so it reaches the default uncaught handler;
        // join returns only after that handler has run.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("AccountJobsTest crash");
        });
        crashing.start();
        crashing.join();
        // Restores the JVM's handler so that later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler(jvmDefault);
        // The handler stores the log file's path under crash_filename and leaves is_upload false
        // until a start uploads it.
        assertTrue(read(Util.getStringValueFromLocal(app, "crash_filename")).contains("AccountJobsTest crash"));
        assertFalse(Util.getBoolValueFromLocal(app, "is_upload"));

        @SuppressWarnings("unchecked")
        List<String> logs = (List<String>) System.getProperties().get("stubs.server.logs");
        // Only log entries added after this point belong to this start's upload.
        int before = logs.size();
        WelcomeActivity splash = AppHost.launch(WelcomeActivity.class);
        // The splash uploads the pending log and then sets is_upload to true.
        assertTrue(AppHost.runUntil(() -> Util.getBoolValueFromLocal(app, "is_upload"), 5000));
        String uploaded = "";
        // Each entry is a file path; the contents are joined and searched for the crash message.
        for (int i = before; i < logs.size(); i++) {
            uploaded += read(logs.get(i));
        }
        assertTrue(uploaded.contains("AccountJobsTest crash"));
        // The stored login is not a working one, so after uploading the splash still goes to
        // LoginActivity.
        next(LoginActivity.class, 6000);
        assertTrue(AppHost.runUntil(splash::isFinishing, 2000));
    }

    @Test
    public void netDetectServiceBroadcastsNetworkStateWhileInFront() throws Exception {
        AppHost.launch(LoginActivity.class);
        // Opening the login screen starts NetDetectService, and that same intent is used to build
        // the service here.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NetDetectService.class.getName(), started.getComponent().getClassName());
        ServiceController<NetDetectService> service = Robolectric.buildService(NetDetectService.class, started).create();
        try {
            ((TimerTask) AppHost.field(service.get(), "mDetectimerTask")).run(); // the check due 30 s later
            // With Robolectric's default active network, the check broadcasts the valid action.
            assertBroadcast("com.ralsadex.chatrobot.ndserver.network.valid");
            // With no active network at all, the next check broadcasts the invalid action.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            ((TimerTask) AppHost.field(service.get(), "mDetectimerTask")).run();
            assertBroadcast("com.ralsadex.chatrobot.ndserver.network.invalid");
        } finally {
            // Destroyed in finally so the service's timer stops even when an assertion fails.
            service.destroy();
        }
    }

    // ---- helpers

    /**
     * The device's grant state, also as its package manager reports it (the splash asks there). Robolectric's answers
     * granted for whatever the app's own manifest requests, so a denied permission is renamed in that list.
     */
    private void setGranted(boolean granted, String... permissions) {
        // The live requestedPermissions array of the package info is edited in place.
        String[] requested = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .requestedPermissions;
        for (int i = 0; i < requested.length; i++) {
            for (String p : permissions) {
                // Only entries in the opposite state are renamed, so a repeated call with the same
                // flag changes nothing.
                if (requested[i].equals(granted ? p + ".denied" : p)) {
                    requested[i] = granted ? p : p + ".denied";
                }
            }
        }
        // The application's own grant state is set as well, since that is what checkSelfPermission
        // reads.
        if (granted) {
            shadowOf(app).grantPermissions(permissions);
        } else {
            shadowOf(app).denyPermissions(permissions);
        }
    }

    private void assertBroadcast(String action) {
        // Polls the recorded broadcasts for up to 5 s and names the action on failure.
        assertTrue(action, AppHost.runUntil(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> action.equals(i.getAction())), 5000));
        // Clearing makes the next call see only new broadcasts.
        shadowOf(app).clearBroadcastIntents();
    }

    private void showsTerms() {
        // Waits for the terms screen, checks that its text is shown and mentions the phone number,
        // then the exit button must finish it.
        UserAgreementActivity terms = open(UserAgreementActivity.class, 1000);
        TextView content = terms.findViewById(R.id.tv_agreement_content);
        assertTrue(content.isShown() && content.getText().toString().contains("手机号"));
        click(terms, R.id.btn_exit);
        assertTrue(terms.isFinishing());
    }

    private RegisterActivity openRegister() {
        click(AppHost.launch(LoginActivity.class), R.id.register_text);
        return open(RegisterActivity.class, 1000);
    }

    /**
     * Runs a complete valid registration for the phone and returns the register screen so callers
     * can read its tips.
     */
    private RegisterActivity submitRegistration(String phone) {
        RegisterActivity reg = openRegister();
        type(reg, R.id.register_username, phone);
        type(reg, R.id.register_password, PASSWORD);
        click(reg, R.id.get_check_code_btn);
        // The code is read only after the request, so smsCode waits for this phone's new entry.
        type(reg, R.id.register_check_code, smsCode(phone));
        click(reg, R.id.register__checkbox);
        click(reg, R.id.register_btn);
        return reg;
    }

    /** The SendAuth response intent as the WeChat app sends it to WXEntryActivity. */
    private static Intent weChatAuth(String code) {
        // A successful SendAuth answer carrying the given code, which decides how the server
        // treats the sign-in.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = "wechat_login_demoapp";
        return AppHost.fromWeChat(WXEntryActivity.class, resp);
    }

    @SuppressWarnings("unchecked")
    private static String smsCode(String phone) {
        // The server's map from phone to code: waits up to 10 s for an entry and removes it, so a
        // second request for the same phone must add a new one.
        Map<String, String> sms = (Map<String, String>) System.getProperties().get("stubs.server.sms");
        assertTrue("no SMS to " + phone, AppHost.runUntil(() -> sms.containsKey(phone), 10000));
        return sms.remove(phone);
    }

    private static String wrong(String code) {
        // Any code other than "0000" gets "0000", and "0000" gets "1111", so the result never
        // matches.
        return code.equals("0000") ? "1111" : "0000";
    }

    private static String read(String path) throws Exception {
        // Log files are read as UTF-8.
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /**
     * setText replaces the field's text, so each call overwrites what an earlier case typed.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void assertShows(TextView v, String text) {
        // runUntil's result is ignored on purpose: after up to 8 s, assertEquals reports the text
        // actually shown.
        AppHost.runUntil(() -> text.equals(v.getText().toString()), 8000);
        assertEquals(text, v.getText().toString());
    }

    private static void assertToast(String text) {
        // The same pattern for toasts, comparing with the latest one only.
        AppHost.untilToast(text, 8000);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Runs until the app starts a screen, checks it is the one expected and takes it off the queue. */
    private Intent next(Class<?> cls, long timeoutMs) {
        return next(cls.getName(), timeoutMs);
    }

    private Intent next(String screen, long timeoutMs) {
        // peek waits without taking the intent, and getNext then removes it. On timeout the queue
        // is empty, screen(null) is null, and the assertion fails.
        AppHost.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, timeoutMs);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen, screen(next));
        return next;
    }

    private static String screen(Intent i) {
        // Gives the class name for an explicit intent and the action otherwise, as for the
        // permission request.
        return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
    }

    private <T extends Activity> T open(Class<T> cls, long timeoutMs) {
        // Builds the screen from the app's own intent so its extras reach it.
        return AppHost.launch(cls, next(cls, timeoutMs));
    }

    /** Lets 4 s of the app's clock pass (its delayed screens come after 3 s) and checks no screen was started. */
    private void assertNoMoreScreens() {
        // The end point is on SystemClock, which idling the looper advances, so 4 s of the app's
        // clock pass. The 6 s wall-time limit bounds the wait, and an early start ends it sooner.
        long end = SystemClock.uptimeMillis() + 4000;
        AppHost.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null || SystemClock.uptimeMillis() >= end, 6000);
        assertEquals(null, screen(shadowOf(app).peekNextStartedActivity()));
    }

    @Test
    public void netDetectServiceChecksNoMoreOnceDestroyed() {
        ServiceController<NetDetectService> service = Robolectric.buildService(NetDetectService.class).create();
        // Keeps the task created in onCreate.
        TimerTask running = AppHost.field(service.get(), "mDetectimerTask");
        service.destroy();
        running.run(); // a check under way when the service stopped ends afterwards
        AppHost.runUntil(() -> false, 500);
        // The field still holds the same task: running it after destroy did not put a new one in
        // its place.
        assertSame(running, AppHost.field(service.get(), "mDetectimerTask"));
    }

    @Test
    public void loginWithAnEmptyReplyIsANetworkFailure() {
        LoginActivity login = AppHost.launch(LoginActivity.class);
        click(login, R.id.login_checkbox);
        type(login, R.id.username, "13800138000");
        type(login, R.id.password, "123456");
        // Status 200 with an empty body; replace sends length -1, so the reply carries no body at
        // all.
        HttpServer server = AppHost.replace(5001, 200, "", "/ebook-api/auth/login");
        try {
            click(login, R.id.login);
            // An empty reply must show the network-failure toast, not a login result.
            assertToast("网络异常,请检查网络重新登录");
        } finally {
            server.removeContext("/ebook-api/auth/login");
        }
    }

    @Test
    public void splashBackFromTheBackgroundGoesOnWithItsVideoAndReleasesTheStoppedVoice() {
        AppHost.storeLogin("13800138000", "123456");
        ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
        MediaPlayer video = AppHost.field(c.get(), "player");
        MediaPlayer voice = AppHost.field(AppHost.field(c.get(), "tipSoundPlayer"), "mediaPlayer");
        // A full trip to the background and back.
        c.pause().stop().restart().resume();
        assertTrue(video.isPlaying());
        // The first voice player has been released and reached END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(voice).getState());
        // The field now holds a new voice player that plays.
        assertTrue(((MediaPlayer) AppHost.field(AppHost.field(c.get(), "tipSoundPlayer"), "mediaPlayer")).isPlaying());
        next(MyElecBookActivity.class, 6000);
        // Returning from the background must not start the next screen a second time.
        assertNoMoreScreens();
    }
}
