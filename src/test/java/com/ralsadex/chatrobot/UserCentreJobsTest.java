/*
 * Robolectric tests that drive the user centre, and the screens reached from it, by clicking
 * views, then check both the visible text and the account data the server on port 5001 returns.
 * Each test except the visitor one first calls signIn with its own phone number, so each works on
 * a fresh account. signIn sets the userId and token fields that every later server call in that
 * test passes. Setup data such as stars and read books is written through the same server calls
 * before the screens that show it are opened. Asynchronous results are awaited by polling with
 * AppHost.runUntil, followTo and untilToast, each with its own timeout.
 */
package com.ralsadex.chatrobot;

import static com.ralsadex.chatrobot.AppHost.text;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralsadex.chatrobot.WXOperation.WXPayActivity;
import com.ralsadex.chatrobot.ui.login.LoginActivity;
import com.ralsadex.chatrobot.ui.login.UserAgreementActivity;
import com.ralsadex.chatrobot.ui.login.base.BaseActivity;
import com.ralsadex.chatrobot.View.ExchangeConfirmDialog;
import com.ralsadex.chatrobot.View.NoticeLoginDialog;
import com.ralsadex.chatrobot.View.SelectWxShareDialog;
import com.ralsadex.chatrobot.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** User centre (UserCenterActivity) and the screens it opens: edit, head picture, address, star exchange, rankings, about. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class UserCentreJobsTest {
    /**
     * Reassigned before each test from AppHost.prepare; read for the stored login, the queue of
     * started activities and the cache and files folders.
     */
    private MainApp app;
    /**
     * Filled by signIn from the registration reply and passed with every server call a signed-in
     * test makes, so signIn must run first.
     */
    private String userId, token;

    @Before
    public void setUp() {
        // The cast requires the running application to be a MainApp or a subclass of it.
        app = (MainApp) AppHost.prepare();
    }

    @Test
    public void userCentreShowsTheProfileAndLogOutClearsTheStoredLogin() throws Exception {
        signIn("13612120001");
        // Twelve stars on book 1 and book 2 marked read (readState 1) produce the 12 and the 1
        // expected on the profile below.
        stars(1, 12);
        AppHost.callServer(5001, "ebook-api/ebook/uploaduserreadbook", "user_id", userId, "token", token, "bookId", 2, "readState", 1);
        UserCenterActivity uc = userCentre(true);
        // The profile loads asynchronously, so the star count is polled for up to 5 s and treated
        // as the sign that the other fields are filled too.
        assertTrue(AppHost.runUntil(() -> text(uc, R.id.tv_got_star).equals("星星:12"), 5000));
        assertEquals("已读绘本:1", text(uc, R.id.tv_read_book));
        assertEquals("读者0001", text(uc, R.id.tv_nike_name));
        assertEquals("开通会员", text(uc, R.id.tv_vip_info));
        assertFalse(uc.findViewById(R.id.btn_login).isShown());
        assertTrue(uc.findViewById(R.id.btn_logout).isShown() && uc.findViewById(R.id.btn_user_addr).isShown());
        // With no VIP, the label offers membership, and clicking it starts WXPayActivity, read
        // from the shadow application's queue of started activities.
        uc.findViewById(R.id.tv_vip_info).performClick();
        assertEquals(WXPayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        uc.findViewById(R.id.btn_logout).performClick();
        LoginActivity login = AppHost.followTo(LoginActivity.class, 2000);
        assertNotNull(login);
        // After logout the phone number stays in the username field, while the password and user
        // id become null and the token becomes an empty string rather than null.
        assertEquals("13612120001", text(login, R.id.username));
        assertNull(app.getPassword());
        assertNull(app.getCurUserId());
        assertEquals("", app.getCurUserToken());
        // The old token is also dropped on the server, so user/get with it is polled until it
        // answers returnCode 101.
        assertTrue(AppHost.runUntil(() -> AppHost.callServer(5001, "ebook-api/user/get", "user_id", userId, "token", token)
                .optInt("returnCode") == 101, 3000));
    }

    @Test
    public void visitorGetsTheLoginPromptAndEyeCareTintsScreensAndDialogs() {
        LoginActivity login = AppHost.launch(LoginActivity.class);
        // The visitor link skips login, and the home screen's head button then opens the user
        // centre with no account.
        login.findViewById(R.id.text_visitor).performClick();
        AppHost.followTo(MyElecBookActivity.class, 2000).findViewById(R.id.iv_user_head).performClick();
        UserCenterActivity uc = AppHost.followTo(UserCenterActivity.class, 2000);
        // Without a login, only the login button shows; the info block, logout and address buttons
        // are all hidden.
        assertTrue(uc.findViewById(R.id.btn_login).isShown());
        assertFalse(uc.findViewById(R.id.info_layout).isShown() || uc.findViewById(R.id.btn_logout).isShown()
                || uc.findViewById(R.id.btn_user_addr).isShown());

        // Expected overlay colour for argument 30. Each click on the eye-care button toggles the
        // mode, so after three clicks it is on.
        int tint = BaseActivity.getFilterColor(30);
        View eyeCare = uc.findViewById(R.id.btn_eye_care_choice);
        eyeCare.performClick();
        assertEquals("护眼模式：开", text(uc, R.id.eye_care_txt));
        assertEquals(tint, overlay(uc.getWindow().getDecorView()));
        eyeCare.performClick();
        assertEquals("护眼模式：关", text(uc, R.id.eye_care_txt));
        // Off still leaves an overlay child for overlay() to read, with colour 0.
        assertEquals(0, overlay(uc.getWindow().getDecorView()));
        // The third click turns eye care back on, so the dialogs and the next screen can be
        // checked for the same tint.
        eyeCare.performClick();

        // Rankings need a login, so a visitor gets a NoticeLoginDialog, tinted like the activity,
        // whose no button closes it.
        uc.findViewById(R.id.btn_ranking).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof NoticeLoginDialog && prompt.isShowing());
        assertEquals(tint, overlay(prompt.getWindow().getDecorView()));
        prompt.findViewById(R.id.btn_no).performClick();
        assertFalse(prompt.isShowing());
        uc.findViewById(R.id.btn_star_exchange).performClick();
        // Here the prompt's yes button is used instead; it leads to LoginActivity, which opens
        // tinted, so the setting carries across activities.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertEquals(tint, overlay(AppHost.followTo(LoginActivity.class, 2000).getWindow().getDecorView()));
    }

    @Test
    public void editedProfileIsSavedAndShown() throws Exception {
        signIn("13612120002");
        UserEditActivity edit = open(userCentre(false), R.id.btn_edit, UserEditActivity.class);
        type(edit.findViewById(R.id.et_nickname), "小星星");
        edit.findViewById(R.id.btn_girl).performClick();
        edit.findViewById(R.id.btn_calender).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so updateDate(2016, 4, 20) is May 20, shown as 2016-05-20 once
        // the positive button is clicked.
        dialog.updateDate(2016, 4, 20);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> text(edit, R.id.tv_set_birthday).equals("2016-05-20"), 1000));
        edit.findViewById(R.id.btn_save).performClick();
        // After the toast the server record is read back to check the nickname, sex 1 after the
        // girl button, and the birthday.
        assertTrue(AppHost.untilToast("保存成功", 3000));
        JSONObject user = AppHost.callServer(5001, "ebook-api/user/get", "user_id", userId, "token", token);
        assertEquals("小星星", user.getString("nikeName"));
        assertEquals(1, user.getInt("sex"));
        assertEquals("2016-05-20", user.getString("birthday"));
        // Exiting returns to the user centre, which then shows the saved nickname.
        edit.findViewById(R.id.btn_exit).performClick();
        UserCenterActivity uc = AppHost.followTo(UserCenterActivity.class, 2000);
        assertTrue(AppHost.runUntil(() -> text(uc, R.id.tv_nike_name).equals("小星星"), 3000));
    }

    @Test
    public void nicknameFiltersEmptyCheckAndTheInlineDatePicker() throws Exception {
        signIn("13612120003");
        UserEditActivity edit = open(userCentre(false), R.id.btn_edit, UserEditActivity.class);
        DatePicker picker = edit.findViewById(R.id.dp_date_picker);
        // Before any choice the birthday reads 2019-1-1 without zero padding, and the inline
        // picker is on January (month 0). After updateDate(2017, 2, 3) it shows 2017-03-03,
        // zero-padded and with the month one higher.
        assertEquals("2019-1-1", text(edit, R.id.tv_set_birthday));
        assertEquals(0, picker.getMonth());
        picker.updateDate(2017, 2, 3);
        assertEquals("2017-03-03", text(edit, R.id.tv_set_birthday));

        EditText name = edit.findViewById(R.id.et_nickname);
        // Eight characters are cut to the first six, and appending a seventh is refused with a
        // toast, so the nickname is capped at 6 characters.
        name.setText("abcdefgh");
        assertEquals("abcdef", name.getText().toString());
        name.append("g");
        assertEquals("abcdef", name.getText().toString());
        assertEquals("字数不能超过6个", ShadowToast.getTextOfLatestToast());
        // A space is rejected on Done with a toast, and the field is emptied; save then refuses
        // the empty nickname.
        type(name, "a b");
        assertEquals("只能输入汉字、英文、数字", ShadowToast.getTextOfLatestToast());
        assertEquals("", name.getText().toString());
        edit.findViewById(R.id.btn_save).performClick();
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());

        // An underscore is accepted, unlike the space, and the birthday set with the inline picker
        // is saved along with it.
        type(name, "朵朵_1");
        edit.findViewById(R.id.btn_save).performClick();
        assertTrue(AppHost.untilToast("保存成功", 3000));
        JSONObject user = AppHost.callServer(5001, "ebook-api/user/get", "user_id", userId, "token", token);
        assertEquals("朵朵_1", user.getString("nikeName"));
        assertEquals("2017-03-03", user.getString("birthday"));
    }

    @Test
    public void headPictureFromGalleryOrCameraIsCroppedUploadedAndShown() throws Exception {
        signIn("13612120004");
        UserEditActivity edit = open(userCentre(true), R.id.btn_edit, UserEditActivity.class);
        // A 600 by 400 JPEG in the cache folder is returned as the gallery pick; the crop must
        // make it square.
        File photo = jpeg(new File(app.getCacheDir(), "DCIM/photo.jpg"), 600, 400);
        edit = pickAndCrop(edit, R.id.btn_storage, photo);
        // Each save is the account's next upload, so the stored keys end in -1 and then -2.
        BufferedImage fromGallery = saveAndFetchHead(edit, 1);
        assertEquals(fromGallery.getWidth(), fromGallery.getHeight());
        edit = pickAndCrop(edit, R.id.btn_take_pic, null);
        BufferedImage fromCamera = saveAndFetchHead(edit, 2);
        // The 480 by 640 camera shot also comes back square, at the same width as the gallery
        // crop.
        assertEquals(fromGallery.getWidth(), fromCamera.getWidth());
        assertEquals(fromCamera.getWidth(), fromCamera.getHeight());

        edit.findViewById(R.id.btn_exit).performClick();
        UserCenterActivity uc = AppHost.followTo(UserCenterActivity.class, 2000);
        ImageView headView = uc.findViewById(R.id.iv_head_icon);
        // The head view counts as updated once its drawable no longer comes from the uc_head_dft
        // resource.
        assertTrue(AppHost.runUntil(() -> headView.getDrawable() != null
                && shadowOf(headView.getDrawable()).getCreatedFromResId() != R.drawable.uc_head_dft, 5000));
    }

    @Test
    public void deliveryAddressIsCheckedSavedAndLoaded() throws Exception {
        signIn("13612120005");
        UserAddressInfoActivity addr = open(userCentre(false), R.id.btn_user_addr, UserAddressInfoActivity.class);
        EditText name = addr.findViewById(R.id.ea_name), phone = addr.findViewById(R.id.ea_phone),
                address = addr.findViewById(R.id.ea_address);
        // Save checks the name, then the phone, then the address, and each click shows only the
        // first failing check's toast.
        addr.findViewById(R.id.btn_save).performClick();
        assertEquals("请填写收件人姓名", ShadowToast.getTextOfLatestToast());
        name.setText("王妈妈");
        // Ten digits are refused; appending 89 makes eleven, and the field keeps them all.
        phone.setText("1381234567");
        addr.findViewById(R.id.btn_save).performClick();
        assertEquals("请填写正确的手机号码", ShadowToast.getTextOfLatestToast());
        phone.append("89");
        assertEquals("13812345678", phone.getText().toString());
        addr.findViewById(R.id.btn_save).performClick();
        assertEquals("请填写收件地址", ShadowToast.getTextOfLatestToast());
        address.setText("北京市海淀区中关村大街1号");
        addr.findViewById(R.id.btn_save).performClick();
        assertTrue(AppHost.untilToast("保存成功", 3000));
        // The saved entry is the first element of the addresses array that user/getAddress
        // returns.
        JSONObject saved = AppHost.callServer(5001, "ebook-api/user/getAddress", "user_id", userId, "token", token)
                .getJSONArray("addresses").getJSONObject(0);
        assertEquals("13812345678", saved.getString("phone"));

        addr.findViewById(R.id.btn_exit).performClick();
        // AppHost.back returns to the user centre; the reopened address screen loads the saved
        // fields, awaited on the address text.
        UserAddressInfoActivity again = open(AppHost.back(), R.id.btn_user_addr, UserAddressInfoActivity.class);
        assertTrue(AppHost.runUntil(() -> text(again, R.id.ea_address).equals("北京市海淀区中关村大街1号"), 3000));
        assertEquals("王妈妈", text(again, R.id.ea_name));
        assertEquals("13812345678", text(again, R.id.ea_phone));
    }

    @Test
    public void starsBuyTheCardTheyAreEnoughFor() throws Exception {
        signIn("13612120006");
        // Thirty-five stars on each of two books give the total of 70 shown on the exchange
        // screen.
        stars(1, 35);
        stars(2, 35);
        StarExchangeActivity ex = open(userCentre(false), R.id.btn_star_exchange, StarExchangeActivity.class);
        assertTrue(AppHost.runUntil(() -> text(ex, R.id.tv_stars_num).equals("70")
                && text(ex, R.id.tv_month_card_stars).equals("200"), 3000));
        assertEquals("60", text(ex, R.id.tv_week_card_stars));
        // With 70 stars the week card (60) is affordable and the month card (200) is not, so only
        // the week button is enabled.
        assertTrue(ex.findViewById(R.id.btn_week_card).isEnabled());
        assertFalse(ex.findViewById(R.id.btn_month_card).isEnabled());
        // The year card is not bought with stars; its button starts WXPayActivity.
        ex.findViewById(R.id.btn_year_card).performClick();
        assertEquals(WXPayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Exchanging the week card leaves 70 - 60 = 10 stars on screen and on the server, gives
        // vip 1 with 7 vipDays, and disables the week button because 10 is below 60.
        ex.findViewById(R.id.btn_week_card).performClick();
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ExchangeConfirmDialog, 3000));
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.visibleTexts(done.getWindow().getDecorView()).contains("兑换成功，恭喜获得一张周卡！"));
        assertEquals("10", text(ex, R.id.tv_stars_num));
        assertFalse(ex.findViewById(R.id.btn_week_card).isEnabled());
        JSONObject user = AppHost.callServer(5001, "ebook-api/user/get", "user_id", userId, "token", token);
        assertEquals(10, user.getInt("starNumbers"));
        assertEquals(1, user.getInt("vip"));
        assertEquals(7, user.getInt("vipDays"));
        done.findViewById(R.id.btn_single_yes).performClick();
        ex.findViewById(R.id.btn_exit).performClick();
        UserCenterActivity uc = AppHost.followTo(UserCenterActivity.class, 1000);
        // The user centre's VIP label then shows the server's vipEndDate followed by a fixed
        // suffix; user was read before leaving the exchange screen.
        assertTrue(AppHost.runUntil(() -> text(uc, R.id.tv_vip_info).equals(user.optString("vipEndDate") + "到期"), 3000));
    }

    @Test
    public void rankingsShowStandingAndTheWeChatShareEarnsStars() throws Exception {
        signIn("13612120007");
        // Four books at 50 stars make 200 stars, and book 1 is marked read, so both the total and
        // the weekly figures read 200 and 1.
        for (int book = 1; book <= 4; book++) {
            stars(book, 50);
        }
        AppHost.callServer(5001, "ebook-api/ebook/uploaduserreadbook", "user_id", userId, "token", token, "bookId", 1, "readState", 1);
        RankingsActivity rank = open(userCentre(false), R.id.btn_ranking, RankingsActivity.class);
        // This account tops both rankings, so both percentages are 100.0%, and the star and
        // reading title fields show the same title.
        assertTrue(AppHost.runUntil(() -> text(rank, R.id.tv_total_defeat_percent).equals("100.0%")
                && text(rank, R.id.tv_week_defeat_percent).equals("100.0%"), 3000));
        assertEquals("200", text(rank, R.id.tv_total_star_num));
        assertEquals("200", text(rank, R.id.tv_week_star_num));
        assertEquals("1", text(rank, R.id.tv_total_read_num));
        assertEquals("1", text(rank, R.id.tv_week_read_num));
        assertEquals("阅读之王", text(rank, R.id.tv_star_title));
        assertEquals("阅读之王", text(rank, R.id.tv_read_title));

        rank.findViewById(R.id.btn_share).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof SelectWxShareDialog && share.isShowing());
        // By the time the share dialog shows, share.bmp must exist in the files folder and not be
        // empty.
        assertTrue(new File(app.getFilesDir(), "share.bmp").length() > 0);
        share.findViewById(R.id.share_dialog_btn_wx).performClick();
        // With no WeChat app installed on the Robolectric device, the WeChat button ends in a
        // toast.
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());

        // A successful share is simulated by launching WXEntryActivity with an ERR_OK
        // SendMessageToWX response wrapped by AppHost.fromWeChat.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        AppHost.launch(WXEntryActivity.class, AppHost.fromWeChat(WXEntryActivity.class, resp));
        AppHost.back();
        // After going back, the rankings screen and the server both count 200 + 3 = 203 stars.
        assertTrue(AppHost.untilToast("恭喜获得3颗星星！", 3000));
        assertEquals("203", text(rank, R.id.tv_total_star_num));
        assertEquals(203, AppHost.callServer(5001, "ebook-api/user/getUserStarTotal", "user_id", userId, "token", token).getInt("numbers"));
    }

    @Test
    public void aNewReaderIsNotRankedYet() throws Exception {
        signIn("13612120008");
        RankingsActivity rank = open(userCentre(false), R.id.btn_ranking, RankingsActivity.class);
        // An account with no stars or reads is on neither ranking, so both tip panels show along
        // with the beginner title.
        assertTrue(AppHost.runUntil(() -> text(rank, R.id.tv_total_defeat_percent).equals("暂未上榜")
                && text(rank, R.id.tv_week_defeat_percent).equals("暂未上榜"), 3000));
        assertTrue(rank.findViewById(R.id.rl_all_tips).isShown() && rank.findViewById(R.id.rl_week_tips).isShown());
        assertEquals("阅读新手", text(rank, R.id.tv_star_title));
    }

    @Test
    public void aboutShowsVersionTextAndTerms() throws Exception {
        signIn("13612120009");
        AboutUsActivity about = open(userCentre(false), R.id.btn_about, AboutUsActivity.class);
        // The version text is fixed, and the declaration link opens UserAgreementActivity with the
        // full user_agreement_content string.
        assertEquals("版本号 V1.0.0", text(about, R.id.tv_version));
        assertTrue(text(about, R.id.tv_product_content).startsWith("绘本机器人是一款陪伴孩子读英语绘本的应用"));
        about.findViewById(R.id.text_declare_about).performClick();
        UserAgreementActivity terms = AppHost.followTo(UserAgreementActivity.class, 1000);
        assertEquals(app.getString(R.string.user_agreement_content), text(terms, R.id.tv_agreement_content));
    }

    // ---- helpers

    /** A fresh account on the stand-in, logged in as LoginActivity leaves the app after "0". */
    private void signIn(String phone) throws Exception {
        // Registers with password 123456 and keeps the reply's token and userId. It stores the
        // same login through AppHost and then has MainApp load the user info from it.
        JSONObject r = AppHost.register(phone, "123456");
        token = r.getString("token");
        userId = r.getString("userId");
        AppHost.storeLogin(phone, "123456", userId, token);
        app.InitUserInfo();
    }

    /** Stars as reading earns them (type 1, follow-read), saved through the stand-in's own API. */
    private void stars(int bookId, int n) throws Exception {
        // Each call saves one star record of type 1 with n stars for one book; the tests expect
        // records on different books to add up, e.g. 35 + 35 = 70.
        JSONObject star = new JSONObject().put("type", 1).put("numbers", n);
        AppHost.callServer(5001, "ebook-api/user/saveUserStar", "user_id", userId, "token", token, "bookId", bookId,
                "bookStars", new JSONArray().put(star));
    }

    /**
     * The user centre with the profile loaded: reached from the home screen's head picture button (the home screen
     * also sets up the object store the head picture comes from), or started directly for the screens it opens.
     */
    private UserCenterActivity userCentre(boolean fromHome) {
        if (fromHome) {
            MyElecBookActivity home = AppHost.launch(MyElecBookActivity.class);
            // The home screen's click only happens once getOss returns non-null, polled for up to
            // 5 s.
            assertTrue(AppHost.runUntil(() -> app.getOss() != null, 5000));
            home.findViewById(R.id.iv_user_head).performClick();
        }
        UserCenterActivity uc = fromHome ? AppHost.followTo(UserCenterActivity.class, 2000) : AppHost.launch(UserCenterActivity.class);
        // The default nickname prefix appearing is taken as the sign that the profile has loaded
        // before the caller uses the screen.
        assertTrue(AppHost.runUntil(() -> text(uc, R.id.tv_nike_name).startsWith("读者"), 5000));
        return uc;
    }

    /**
     * Clicks the button on the given activity and returns the activity of the given class that
     * followTo reaches within 2 s, failing the test if it returns null.
     */
    private static <T extends Activity> T open(Activity from, int button, Class<T> cls) {
        from.findViewById(button).performClick();
        T next = AppHost.followTo(cls, 2000);
        assertNotNull(next);
        return next;
    }

    /**
     * The head picture dialog's camera or gallery button; the host answers the system's picker (the gallery with
     * the given photo, the camera by writing a shot where it was asked to), then the crop screen's confirm button.
     */
    private UserEditActivity pickAndCrop(UserEditActivity edit, int button, File photo) throws Exception {
        // The change-icon dialog's gallery or camera button starts the system picker, whose intent
        // is then taken from the started-activity queue.
        edit.findViewById(R.id.btn_change_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Intent picker = shadowOf(app).getNextStartedActivity();
        Intent answer = new Intent();
        if (photo != null) {
            assertEquals(Intent.ACTION_PICK, picker.getAction());
            answer.setData(Uri.fromFile(photo));
        } else {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, picker.getAction());
            // For the camera, a 480 by 640 shot is written to the path of the EXTRA_OUTPUT Uri the
            // app passed, and the answer carries no data.
            jpeg(new File(((Uri) picker.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 480, 640);
        }
        // The answer reaches the edit screen as the picker's result, which leads it to start
        // ClipImageActivity.
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, answer);
        ClipImageActivity clip = AppHost.followTo(ClipImageActivity.class, 1000);
        assertNotNull(clip);
        // A condition that is never true just lets about 100 ms pass before the confirm click.
        AppHost.runUntil(() -> false, 100);
        clip.findViewById(R.id.btn_enter).performClick();
        // The crop screen's result code and intent, read from its shadow, are handed to the edit
        // screen the same way.
        shadowOf(edit).receiveResult(clip.getIntent(), shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
        // Leaving the crop screen puts the edit screen back on top, and it is returned for the
        // next step.
        return (UserEditActivity) AppHost.back();
    }

    /** The save button; then the head picture the stand-in's object store holds for the user as its n-th upload. */
    private BufferedImage saveAndFetchHead(UserEditActivity edit, int n) throws Exception {
        edit.findViewById(R.id.btn_save).performClick();
        // The one-slot array lets the polling lambda keep the last picture key. A key is accepted
        // once it ends in -n.jpg, e.g. -2.jpg for the second upload.
        String[] key = new String[1];
        assertTrue(AppHost.runUntil(() -> (key[0] = AppHost.callServer(5001, "ebook-api/user/get", "user_id", userId, "token", token)
                .optString("picture")).endsWith("-" + n + ".jpg"), 3000));
        try (InputStream in = new URL("http://127.0.0.1:5000/ebook-bucket/" + key[0]).openStream()) {
            return ImageIO.read(in);
        }
    }

    private static File jpeg(File file, int w, int h) throws Exception {
        // Creates missing parent folders, fills the top-left w/2 by h/2 quarter with the graphics'
        // current colour, and fails the test if no JPEG writer accepts the image.
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(0, 0, w / 2, h / 2);
        assertTrue(ImageIO.write(image, "jpg", file));
        return file;
    }

    /** The colour of the eye-care overlay, the last child of the window's content. */
    private static int overlay(View decor) {
        ViewGroup content = decor.findViewById(android.R.id.content);
        // Expects the last child of android.R.id.content to have a ColorDrawable background; any
        // other background type throws ClassCastException.
        return ((ColorDrawable) content.getChildAt(content.getChildCount() - 1).getBackground()).getColor();
    }

    /** Typed on the keyboard, which is closed with its Done key. */
    private static void type(EditText field, String text) {
        field.setText(text);
        // Sends IME_ACTION_DONE, as the keyboard's Done key would, so any editor-action handling
        // on the field runs after the text is set.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void aSingleStarCardIsShownWithTheStars() throws Exception {
        signIn("13612120010");
        stars(1, 35);
        stars(2, 35);
        JSONObject cards = AppHost.callServer(5001, "ebook-api/user/getstarcards", "user_id", userId, "token", token);
        // The real card list is fetched and its second entry removed, and that edited JSON is
        // served for getstarcards on port 5001.
        cards.getJSONArray("cards").remove(1);
        HttpServer server = AppHost.replace(5001, 200, cards.toString(), "/ebook-api/user/getstarcards");
        try {
            StarExchangeActivity ex = open(userCentre(true), R.id.btn_star_exchange, StarExchangeActivity.class);
            // With one card fewer, the screen still shows the week card at 60 and the 70 stars,
            // and the month button stays disabled.
            assertTrue(AppHost.runUntil(() -> text(ex, R.id.tv_stars_num).equals("70")
                    && text(ex, R.id.tv_week_card_stars).equals("60"), 3000));
            assertTrue(ex.findViewById(R.id.btn_week_card).isEnabled());
            assertFalse(ex.findViewById(R.id.btn_month_card).isEnabled());
        } finally {
            // Removes that context again even when an assertion above fails.
            server.removeContext("/ebook-api/user/getstarcards");
        }
    }

    @Test
    public void aPickedFileThatIsNoPictureLeavesTheHeadPictureUnchanged() throws Exception {
        signIn("13612120011");
        UserEditActivity edit = open(userCentre(false), R.id.btn_edit, UserEditActivity.class);
        File file = new File(app.getCacheDir(), "DCIM/notes.jpg");
        file.getParentFile().mkdirs();
        // Plain text saved under a .jpg name is what the gallery pick returns.
        Files.write(file.toPath(), "not a picture".getBytes(UTF_8));
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device, it decodes to no bitmap
        edit.findViewById(R.id.btn_change_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_storage).performClick();
        shadowOf(edit).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Since the file decodes to no bitmap, the crop screen is already finishing and tmp.jpg is
        // never written.
        assertTrue(AppHost.followTo(ClipImageActivity.class, 1000).isFinishing());
        assertFalse(new File(app.getFilesDir(), "tmp.jpg").exists());
    }
}
