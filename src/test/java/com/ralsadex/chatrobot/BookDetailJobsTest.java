/*
 * Drives the book detail screen and the listen screen through Robolectric against local HTTP
 * servers, using AppHost to launch, follow and poll activities. Each test first calls register to
 * create a fresh account. It then seeds server state with AppHost.callServer (stars, favourites,
 * read records). logIn stores the login and reloads user info on the shared MainApp. openFromHome
 * then launches the home screen and clicks a book into ElecOpenBookActivity. The fields phone,
 * userId and token are written only by register and read by every later helper, so register must
 * run first in each test. Tests that swap a server handler or the static MediaPlayer and TimeZone
 * settings undo them in finally blocks so the next test starts from the defaults.
 */
package com.ralsadex.chatrobot;

import static com.ralsadex.chatrobot.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.EV_Book.BookDetailInfo;
import com.ralsadex.chatrobot.View.AdapterItemMyBook;
import com.ralsadex.chatrobot.WXOperation.WXPayActivity;
import com.ralsadex.chatrobot.ui.login.LoginActivity;
import com.ralsadex.chatrobot.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

/** Book detail (ElecOpenBookActivity) and listen mode (ElecBookListenActivity), reached from the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class BookDetailJobsTest {
    /**
     * The MainApp returned by AppHost.prepare. Tests poll its loaded state (OSS client, favourite
     * list, user info, current book) to know when asynchronous loading has finished.
     */
    private MainApp app;
    /**
     * Filled only by register. logIn, stars, favourites and the direct server calls read them, so
     * calling any of those before register would send null ids.
     */
    private String phone, userId, token;

    @Before
    public void setUp() {
        // Runs before every test, so each one begins with a newly prepared application and no
        // stored login.
        app = (MainApp) AppHost.prepare();
    }

    @Test
    public void detailShowsTheBookItsStarsAndSwitchesToARelatedBook() throws Exception {
        // Account name is a phone number; the password is always 123456, matching what logIn
        // stores.
        register("13610100001");
        // Books 2, 1 and 4 get 7, 5 and 3 stars, so the user's total is 7 + 5 + 3 = 15. That total
        // is the tv_user_score expected once book 2's detail has loaded.
        stars(2, 2, 7);
        stars(1, 2, 5);
        stars(4, 3, 3);
        logIn();
        ElecOpenBookActivity detail = openFromHome(R.id.book_next_container, 2);
        // Score, per-book stars, class and the related row arrive from separate requests, so all
        // four are polled together until they hold or the 5 seconds run out.
        assertTrue(AppHost.runUntil(() -> text(detail, R.id.tv_user_score).equals("15")
                && text(detail, R.id.this_book_get_stars).equals("当前得星数：7")
                && text(detail, R.id.book_class).equals("动物朋友") && related(detail) != null, 5000));
        ImageView cover = detail.findViewById(R.id.book_surface);
        // The cover starts as the ic_loading_large placeholder. It counts as loaded only when a
        // drawable made from another resource replaces it.
        assertTrue(AppHost.runUntil(() -> cover.getDrawable() != null
                && shadowOf(cover.getDrawable()).getCreatedFromResId() != R.mipmap.ic_loading_large, 5000));
        assertEquals("The Busy Bee", text(detail, R.id.bookname));
        assertTrue(text(detail, R.id.bookinfo).startsWith("A little bee brings sweet nectar home"));
        assertEquals("3-5岁", text(detail, R.id.age_level));
        // For a logged-in user on a free book, the free badge and the read and listen buttons
        // show, and the VIP button stays hidden.
        assertTrue(shown(detail, R.id.book_free_type) && !shown(detail, R.id.book_vip_type));
        assertTrue(shown(detail, R.id.btn_start) && shown(detail, R.id.listen) && !shown(detail, R.id.btn_to_be_vip));
        // btn_like stays hidden here. The like test uploads read records and opens the book from
        // the history row before it expects the button.
        assertTrue(shown(detail, R.id.btn_favorite) && shown(detail, R.id.tv_user_score) && !shown(detail, R.id.btn_like));

        RecyclerView row = related(detail);
        // Position 1 is the second of the two related books. Clicking it reloads the same detail
        // activity in place rather than starting a new one.
        assertEquals(2, row.getAdapter().getItemCount());
        row.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The new book's own star count, 3, replaces book 2's 7. The title and summary must
        // follow.
        assertTrue(AppHost.runUntil(() -> text(detail, R.id.this_book_get_stars).equals("当前得星数：3"), 5000));
        assertEquals("Panda's Picnic", text(detail, R.id.bookname));
        assertTrue(text(detail, R.id.bookinfo).startsWith("Panda packs a basket"));
    }

    @Test
    public void visitorSeesNoFavouriteLikeOrScore() {
        // A guest login with a fixed id and token, with no account registered on the server.
        AppHost.storeLogin("guest", "123456", "ff2887212a010783dd2521eeeac992aa", "111");
        app.InitUserInfo();
        AppHost.launch(MyElecBookActivity.class);
        // Launching home is what sets app's OSS client. The detail is opened only after that
        // client exists.
        assertTrue(AppHost.runUntil(() -> app.getOss() != null, 5000));
        // Opens the detail directly with the extras a shelf list would pass, so the home rows are
        // not needed.
        ElecOpenBookActivity detail = AppHost.launch(ElecOpenBookActivity.class, shelfIntent(1, "Tom's Red Ball", 2, 1, 0));
        assertTrue(AppHost.runUntil(() -> text(detail, R.id.book_class).equals("快乐生活"), 5000));
        assertEquals("Tom's Red Ball", text(detail, R.id.bookname));
        // A visitor gets none of the per-user controls, but can still start reading a free book.
        assertFalse(shown(detail, R.id.btn_favorite) || shown(detail, R.id.btn_like) || shown(detail, R.id.tv_user_score));
        assertTrue(shown(detail, R.id.btn_start));

        ElecOpenBookActivity vip = AppHost.launch(ElecOpenBookActivity.class, shelfIntent(3, "Rain and Sun", 3, 2, 1));
        // On a VIP book, a visitor's upgrade tap asks through a dialog. Confirming it starts
        // LoginActivity and finishes the detail.
        vip.findViewById(R.id.btn_to_be_vip).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        Intent login = AppHost.nextStarted(1000);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(vip.isFinishing());
    }

    @Test
    public void favouriteUnfavouriteAndTheFullListMessage() throws Exception {
        register("13610100002");
        // Books 3 and 4 are collected on the server before login, so the favourite list the app
        // loads already holds two entries.
        AppHost.callServer(5000, "api/ebook/bookcollect", "user_id", userId, "book_id", "3");
        AppHost.callServer(5000, "api/ebook/bookcollect", "user_id", userId, "book_id", "4");
        logIn();
        ElecOpenBookActivity detail = openFromHome(R.id.book_next_container, 1);
        View favourite = detail.findViewById(R.id.btn_favorite);
        // Until the favourite list is loaded, the button's look says nothing about book 1, so the
        // test waits for it.
        assertTrue(AppHost.runUntil(() -> app.getmListFavoriteBooks() != null, 5000));
        assertEquals(R.drawable.btn_favorite, shadowOf(favourite.getBackground()).getCreatedFromResId());

        favourite.performClick();
        assertTrue(AppHost.runUntil(() -> shadowOf(favourite.getBackground()).getCreatedFromResId() == R.drawable.btn_favorited_done, 5000));
        // The server list is read back as a sorted set; book 1 has joined 3 and 4.
        assertEquals("[1, 3, 4]", favourites());
        // Changing favourites sets this local flag so the home screen knows to reload its list.
        assertTrue(Util.getBoolValueFromLocal(app, "is_refresh_my_elec_book"));

        favourite.performClick();
        assertTrue(AppHost.runUntil(() -> shadowOf(favourite.getBackground()).getCreatedFromResId() == R.drawable.btn_favorite, 5000));
        assertEquals("[3, 4]", favourites());

        // With a third book collected directly on the server, the app's next collect is refused
        // with the limit toast. The button keeps its unfavoured drawable and the server set stays
        // [2, 3, 4].
        AppHost.callServer(5000, "api/ebook/bookcollect", "user_id", userId, "book_id", "2");
        favourite.performClick();
        assertTrue(AppHost.untilToast("收藏的绘本已达上限", 5000));
        assertEquals(R.drawable.btn_favorite, shadowOf(favourite.getBackground()).getCreatedFromResId());
        assertEquals("[2, 3, 4]", favourites());
    }

    @Test
    public void momLikesTheBookAfterTheRightProduct() throws Exception {
        register("13610100003");
        // Read records for books 1 and 2 place both books in the home screen's history row, which
        // this test opens from.
        for (int book = 1; book <= 2; book++) {
            AppHost.callServer(5001, "ebook-api/ebook/uploaduserreadbook", "user_id", userId, "token", token, "bookId", book, "readState", 0);
        }
        // 48 stars on book 2 leave it close to full for the second half of the test; the user's
        // total starts at 48.
        stars(2, 2, 48);
        logIn();
        ElecOpenBookActivity detail = openFromHome(R.id.history_book_container, 1);
        View like = detail.findViewById(R.id.btn_like);
        Dialog dialog = momLikeDialog(detail);
        // The dialog shows two factors, and the right answer is their product, typed digit by
        // digit on its keypad.
        int product = Integer.parseInt(text(dialog, R.id.mul_1)) * Integer.parseInt(text(dialog, R.id.mul_2));

        // Builds a wrong answer. For a one-digit product, (product + 1) % 10 stays one digit and
        // differs, e.g. 9 gives "0". Otherwise product + 1 is typed, e.g. 12 gives "13".
        type(dialog, product < 10 ? String.valueOf((product + 1) % 10) : String.valueOf(product + 1));
        assertEquals("答案不对哦，再算一算吧", ShadowToast.getTextOfLatestToast());
        // The dialog clears its answer box after a wrong answer. The result is not asserted; this
        // only gives it time, and no stars may have been given.
        AppHost.runUntil(() -> text(dialog, R.id.answer).isEmpty(), 2000);
        assertEquals("当前得星数：0", text(detail, R.id.this_book_get_stars));

        type(dialog, String.valueOf(product));
        assertTrue(AppHost.untilToast("恭喜获得5颗星星！", 5000));
        // A right answer gives 5 stars: the user's total goes from 48 to 53 and the dialog closes.
        assertTrue(AppHost.runUntil(() -> !dialog.isShowing() && text(detail, R.id.tv_user_score).equals("53"), 5000));
        assertEquals("当前得星数：5", text(detail, R.id.this_book_get_stars));
        assertFalse(like.isClickable());
        assertEquals(R.drawable.btn_have_a_like_done, shadowOf(like.getBackground()).getCreatedFromResId());
        // After a like the button locks, and the server records is_like = 1 for this user and
        // book.
        assertEquals(1, AppHost.callServer(5000, "api/ebook/getclicklikes", "user_id", userId, "book_id", "1").getInt("is_like"));

        // a book whose stars of the day are nearly all taken
        ElecOpenBookActivity capped = openFromHome(R.id.history_book_container, 2);
        // Book 2 had 48 stars, so a right answer here shows the full toast. The count stops at 50
        // instead of rising to 53.
        Dialog again = momLikeDialog(capped);
        type(again, String.valueOf(Integer.parseInt(text(again, R.id.mul_1)) * Integer.parseInt(text(again, R.id.mul_2))));
        assertTrue(AppHost.untilToast("这本绘本的星星已经拿满啦", 5000));
        assertTrue(AppHost.runUntil(() -> text(capped, R.id.this_book_get_stars).equals("当前得星数：50"), 5000));
    }

    private static Dialog momLikeDialog(ElecOpenBookActivity detail) {
        View like = detail.findViewById(R.id.btn_like);
        // The like button appears and turns clickable only after the detail's loads finish, so the
        // click waits for both. The dialog it opens is returned as the latest shown.
        assertTrue(AppHost.runUntil(() -> like.isShown() && like.isClickable(), 5000));
        like.performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void shareToWeChatGivesTheShareStarsOnItsResult() throws Exception {
        register("13610100004");
        logIn();
        ElecOpenBookActivity detail = openFromHome(R.id.book_next_container, 1);
        detail.findViewById(R.id.share_btn).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        share.findViewById(R.id.share_dialog_btn_wx).performClick();
        // Robolectric has no WeChat installed, so the share attempt only shows a toast, and
        // mark_ok closes the dialog.
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
        share.findViewById(R.id.mark_ok).performClick();
        assertFalse(share.isShowing());

        // Simulates WeChat reporting a cancelled share. WXEntryActivity hands back to the detail,
        // which must stay the activity in front.
        AppHost.launch(WXEntryActivity.class, weChatShareResult(BaseResp.ErrCode.ERR_USER_CANCEL));
        assertSame(detail, AppHost.back());
        // Runs the looper for a second with nothing to wait for, so any star request a cancel
        // wrongly sent would have reached the server before the total is checked.
        AppHost.runUntil(() -> false, 1000);
        assertEquals(0, AppHost.callServer(5001, "ebook-api/user/getUserStarTotal", "user_id", userId, "token", token).getInt("numbers"));

        // A successful share result finishes the entry activity at once. Back on the detail, 3
        // share stars are awarded and the server total shows them.
        WXEntryActivity wx = AppHost.launch(WXEntryActivity.class, weChatShareResult(BaseResp.ErrCode.ERR_OK));
        assertTrue(wx.isFinishing());
        AppHost.back();
        assertTrue(AppHost.untilToast("恭喜获得3颗星星！", 5000));
        assertEquals(3, AppHost.callServer(5001, "ebook-api/user/getUserStarTotal", "user_id", userId, "token", token).getInt("numbers"));
    }

    @Test
    public void readingAFreeBookDownloadsItsPackageAndOpensTheReader() throws Exception {
        register("13610100005");
        logIn();
        ElecOpenBookActivity detail = openFromHome(R.id.book_next_container, 1);
        List<Object> tips = new ArrayList<>();
        // Records every status tip the detail shows, so progress messages that are quickly
        // overwritten can still be checked.
        watch(detail.findViewById(R.id.tv_status_tip), tips);
        detail.findViewById(R.id.btn_start).performClick();
        // Listen is disabled as soon as reading starts, while the package downloads.
        assertFalse(detail.findViewById(R.id.listen).isEnabled());
        Intent reader = AppHost.nextStarted(8000);
        assertEquals(ElecInnerPageActivity.class.getName(), reader.getComponent().getClassName());
        // The reader is started with booktype 0, and app's current book is set to book 1.
        assertEquals(0, reader.getIntExtra("booktype", -1));
        assertEquals("1", String.valueOf(app.getCurElecBook().getBook_id()));
        // The downloaded package is unpacked into the book's resource directory; one of its
        // sentence clips must exist there as a file.
        assertTrue(new File(app.getCurBookResourceDir(), "p3_s2.wav").isFile());
        // At least one tip matched the percentage form, e.g. a bracketed 42%. The assertion
        // message lists every tip seen.
        assertTrue(tips.toString(), tips.stream().anyMatch(t -> ((String) t).matches("正在下载资源文件：\\[\\d+%]")));
    }

    @Test
    public void aFailedDownloadAndABookNotReadyGiveTheirMessages() throws Exception {
        register("13610100009");
        logIn();
        HttpServer oss = AppHost.server(5000);
        String[] asked = new String[1];
        // Replaces the package download for book 2 with a 404 that has no body (length -1),
        // keeping the query string to check the signed address.
        oss.createContext("/ebook-bucket/book/2/resource_2.tar", x -> {
            asked[0] = x.getRequestURI().getQuery();
            x.sendResponseHeaders(404, -1);
            x.close();
        });
        ElecOpenBookActivity detail;
        try {
            detail = openFromHome(R.id.book_next_container, 2);
            detail.findViewById(R.id.btn_start).performClick();
            assertTrue(AppHost.untilToast("资源文件包下载失败-:(", 8000));
        } finally {
            // The handler is removed even when an assertion fails, so later tests download
            // packages normally again.
            oss.removeContext("/ebook-bucket/book/2/resource_2.tar");
        }
        // the package's signed address is valid for the stand-in's 60 minutes
        long expires = Long.parseLong(asked[0].replaceAll(".*Expires=(\\d+).*", "$1"));
        // Expires is pulled from the query by regex and must not exceed now plus 3600 seconds,
        // with 60 seconds of slack. E.g. at now = 1000000 the limit is 1003660.
        assertTrue(expires <= System.currentTimeMillis() / 1000 + 3600 + 60);
        // A failed download must not start the reader.
        assertNull(shadowOf(app).getNextStartedActivity());

        // An effectively final copy of detail, which the lambda needs because detail is assigned
        // inside the try.
        ElecOpenBookActivity d = detail;
        assertTrue(AppHost.runUntil(() -> related(d) != null, 5000));
        related(detail).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Panda's Picnic", text(detail, R.id.bookname));
        detail.findViewById(R.id.btn_start).performClick();
        // The related book, Panda's Picnic, fails with the data-error toast instead of
        // downloading. btn_start is enabled again afterwards, and nothing is started.
        assertTrue(AppHost.untilToast("糟糕，数据出错了！", 5000));
        assertTrue(detail.findViewById(R.id.btn_start).isEnabled());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void vipBookIsReadOnlyByAVipUser() throws Exception {
        register("13610100006");
        logIn();
        ElecOpenBookActivity detail = openFromHome(R.id.book_next_container, 3);
        // The VIP book's class is the sign that its detail has loaded.
        assertTrue(AppHost.runUntil(() -> text(detail, R.id.book_class).equals("自然世界"), 5000));
        assertTrue(shown(detail, R.id.book_vip_type) && !shown(detail, R.id.book_free_type));
        assertTrue(shown(detail, R.id.btn_to_be_vip));
        assertFalse(shown(detail, R.id.btn_start) || shown(detail, R.id.listen));
        detail.findViewById(R.id.btn_to_be_vip).performClick();
        // A non-VIP user's upgrade tap goes straight to the WeChat pay screen, without the
        // visitor's login dialog.
        assertEquals(WXPayActivity.class.getName(), AppHost.nextStarted(1000).getComponent().getClassName());

        register("13610100007");
        // A second account earns 50 + 10 = 60 stars and trades them for star card 1. A returnCode
        // of 0 is success, after which the login reports the user as VIP.
        stars(1, 2, 50);
        stars(2, 2, 10);
        assertEquals(0, AppHost.callServer(5001, "ebook-api/user/starexchange", "user_id", userId, "token", token, "starCardId", 1)
                .getInt("returnCode"));
        logIn();
        // VIP status comes with user info loaded after logIn, so the detail is opened only once it
        // is set.
        assertTrue(AppHost.runUntil(() -> app.getmCurUserInfo().getIsVip() != 0, 5000));
        ElecOpenBookActivity vip = openFromHome(R.id.book_next_container, 3);
        assertTrue(shown(vip, R.id.btn_start) && !shown(vip, R.id.btn_to_be_vip));
        vip.findViewById(R.id.btn_start).performClick();
        assertEquals(ElecInnerPageActivity.class.getName(), AppHost.nextStarted(8000).getComponent().getClassName());
        assertEquals("3", String.valueOf(app.getCurElecBook().getBook_id()));
    }

    @Test
    public void listenPlaysEachPageWithItsTextAtTheChosenSpeed() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Each duration below is formatted under this zone. The old default is restored in
        // finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        List<Object> events = Collections.synchronizedList(new ArrayList<>());
        List<MediaPlayer> players = new ArrayList<>();
        // Keeps every MediaPlayer created, so the test can find the one that is playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every source handed to a player is recorded, and every clip reports 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            events.add(source);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        try {
            register("13610100008");
            logIn();
            ElecOpenBookActivity detail = openFromHome(R.id.book_next_container, 1);
            // Events recorded before listening began are dropped, so only the listen screen's
            // sources and texts are counted.
            events.clear();
            detail.findViewById(R.id.listen).performClick();
            ElecBookListenActivity listen = AppHost.followTo(ElecBookListenActivity.class, 8000);
            assertNotNull(listen);
            assertEquals("Tom's Red Ball", text(listen, R.id.title));
            assertEquals("Tom has a red ball.\nHe likes to play with it every day.\n", text(listen, R.id.content));
            // Six clips at 300 ms make 1800 ms. That is the seek bar's max, and it is shown as
            // 00:01.
            assertEquals("00:01", text(listen, R.id.total_duration));
            SeekBar bar = listen.findViewById(R.id.musicSeekBar);
            assertEquals(1800, bar.getMax());
            String dir = app.getCurBookResourceDir();
            List<String> seen = new ArrayList<>();
            watch(listen.findViewById(R.id.content), events);
            // The first 12 events are the two measuring passes over the six clips. The next 10 are
            // playback sources and text changes, mixed in the order they happened.
            assertTrue(AppHost.runUntil(() -> events.size() >= 12 + 10, 8000));
            for (Object o : events.subList(12, 22)) {
                // Text changes keep their first line. Sources become clip names through clip, e.g.
                // the p1_s2.wav source becomes p1_s2.
                seen.add(o instanceof String ? ((String) o).split("\n")[0] : clip(dir, o));
            }
            // Each page plays its two clips, then the content switches to the next page's first
            // line. After page 3 it wraps back to page 1.
            assertEquals("[p1_s1, p1_s2, One day the ball rolls into the garden., p2_s1, p2_s2, His dog Max finds the ball., "
                    + "p3_s1, p3_s2, Tom has a red ball., p1_s1]", seen.toString());
            assertTrue(bar.getProgress() > 0 && bar.getProgress() <= 1800);
            assertTrue(listen.findViewById(R.id.elec_book_bg).getBackground() instanceof BitmapDrawable);

            View play = listen.findViewById(R.id.play_pause);
            // Play and pause is used only once it is clickable and a player is actually playing.
            assertTrue(AppHost.runUntil(() -> play.isClickable() && playing(players) != null, 2000));
            play.performClick();
            assertEquals(R.drawable.listen_play, shadowOf(((ImageView) play).getDrawable()).getCreatedFromResId());
            AppHost.runUntil(() -> false, 200);
            // After a short settle, the event count, progress and time are sampled. A further
            // second of running must leave all three unchanged while paused.
            int count = events.size(), at = bar.getProgress();
            String time = text(listen, R.id.current_position);
            AppHost.runUntil(() -> false, 1000);
            assertNull(playing(players));
            assertEquals(count, events.size());
            assertEquals(at, bar.getProgress());
            assertEquals(time, text(listen, R.id.current_position));
            play.performClick();
            assertEquals(R.drawable.listen_pause, shadowOf(((ImageView) play).getDrawable()).getCreatedFromResId());
            // Resuming shows the pause icon again and produces new playback events.
            assertTrue(AppHost.runUntil(() -> events.size() > count, 2000));

            int[] speeds = {R.id.speed_1, R.id.speed_2, R.id.speed_3, R.id.speed_4};
            View panel = listen.findViewById(R.id.speed_layout);
            for (int i = 0; i < 4; i++) {
                listen.findViewById(R.id.speed_setting).performClick();
                assertTrue(panel.isShown());
                // The speed in blue is the current one. Before any choice that is speed_2;
                // afterwards it is the speed picked on the previous pass.
                assertEquals(Color.BLUE, ((TextView) listen.findViewById(speeds[i == 0 ? 1 : i - 1])).getCurrentTextColor());
                listen.findViewById(speeds[i]).performClick();
                assertFalse(panel.isShown());
                if (i == 0) {
                    int n = events.size();
                    // Picking speed_1 restarts playback, and the playing player runs at 0.8.
                    assertTrue(AppHost.runUntil(() -> events.size() > n && playing(players) != null, 2000));
                    assertEquals(0.8f, playing(players).getPlaybackParams().getSpeed(), 0.001f);
                }
            }
            listen.findViewById(R.id.speed_setting).performClick();
            assertEquals(Color.BLUE, ((TextView) listen.findViewById(R.id.speed_4)).getCurrentTextColor());
            assertEquals(Color.WHITE, ((TextView) listen.findViewById(R.id.speed_1)).getCurrentTextColor());
            // A second tap on speed_setting closes the panel it opened.
            listen.findViewById(R.id.speed_setting).performClick();
            assertFalse(panel.isShown());

            listen.findViewById(R.id.btn_exit).performClick();
            assertTrue(listen.isFinishing());
        } finally {
            // The create listener and time zone are static, so they are reset whatever the
            // outcome.
            ShadowMediaPlayer.setCreateListener(null);
            TimeZone.setDefault(zone);
        }
    }

    // ---- helpers

    /** A fresh account on the stand-in. */
    private void register(String phone) throws Exception {
        // AppHost.register returns the new account's token and userId, which every later call
        // sends.
        JSONObject r = AppHost.register(phone, "123456");
        this.phone = phone;
        token = r.getString("token");
        userId = r.getString("userId");
    }

    /** The state LoginActivity leaves after a login answered "0". */
    private void logIn() {
        // Uses the same password that register set, then has app reload its user info from the
        // stored login.
        AppHost.storeLogin(phone, "123456", userId, token);
        app.InitUserInfo();
    }

    private void stars(int bookId, int type, int n) throws Exception {
        // Sends one star record for the book, with the given type and count.
        JSONObject star = new JSONObject().put("type", type).put("numbers", n);
        AppHost.callServer(5001, "ebook-api/user/saveUserStar", "user_id", userId, "token", token, "bookId", bookId,
                "bookStars", new JSONArray().put(star));
    }

    /**
     * Returns the server's collected book ids as a sorted set string. E.g. data holding 4, 1, 3
     * gives "[1, 3, 4]", so the order of the response does not matter.
     */
    private String favourites() throws Exception {
        JSONArray data = AppHost.callServer(5000, "api/ebook/gethomepage/collect", "user_id", userId).getJSONArray("data");
        TreeSet<Integer> ids = new TreeSet<>();
        for (int i = 0; i < data.length(); i++) {
            ids.add(data.getJSONObject(i).getInt("book_id"));
        }
        return ids.toString();
    }

    /** The home screen loads its rows; a click on the book in the given row opens its detail screen. */
    private ElecOpenBookActivity openFromHome(int rowId, int bookId) {
        MyElecBookActivity home = AppHost.launch(MyElecBookActivity.class);
        // A one-slot array lets the polling lambda store the RecyclerView it found.
        RecyclerView[] rv = new RecyclerView[1];
        // The row's RecyclerView is found inside the container once it has an adapter and laid-out
        // children. Before that, findViewHolderForAdapterPosition would return null.
        assertTrue(AppHost.runUntil(() -> (rv[0] = AppHost.find(home.findViewById(rowId), RecyclerView.class)) != null
                && rv[0].getAdapter() != null && rv[0].getChildCount() > 0, 5000));
        AdapterItemMyBook adapter = (AdapterItemMyBook) rv[0].getAdapter();
        // Every item with the wanted id is clicked. If none matches, followTo finds no detail and
        // assertNotNull fails.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getmData().get(i).getBook_id() == bookId) {
                rv[0].findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        ElecOpenBookActivity detail = AppHost.followTo(ElecOpenBookActivity.class, 2000);
        assertNotNull(detail);
        return detail;
    }

    /** The intent BookShelfActivity builds for a book of its list. */
    private Intent shelfIntent(int bookId, String name, int series, int age, int vip) {
        // Only these five fields are filled; the detail loads the rest of the book from the
        // server.
        BookDetailInfo info = new BookDetailInfo();
        info.setBook_id(bookId);
        info.setBook_name(name);
        info.setBookSeries(series);
        info.setBook_age_level(age);
        info.setVipType(vip);
        return new Intent(app, ElecOpenBookActivity.class).putExtra("bookdetail", info);
    }

    /** What the WeChat app sends back to WXEntryActivity after a share. */
    private static Intent weChatShareResult(int errCode) {
        // The transaction string is what a share response carries back to the entry activity.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        resp.transaction = "webpage1";
        return AppHost.fromWeChat(WXEntryActivity.class, resp);
    }

    /**
     * Returns the first playing player, or null when all are paused or stopped.
     */
    private static MediaPlayer playing(List<MediaPlayer> players) {
        for (MediaPlayer p : players) {
            if (p.isPlaying()) {
                return p;
            }
        }
        return null;
    }

    /** The name of the book's sentence clip a media source plays. */
    private static String clip(String dir, Object source) {
        // Compares the source with the DataSource for each of the six clip paths. A source that
        // matches none is returned as its string form.
        for (int p = 1; p <= 3; p++) {
            for (int i = 1; i <= 2; i++) {
                if (DataSource.toDataSource(dir + "/p" + p + "_s" + i + ".wav").equals(source)) {
                    return "p" + p + "_s" + i;
                }
            }
        }
        return String.valueOf(source);
    }

    /** Adds every text the view shows, in order. */
    private static void watch(TextView v, List<Object> seen) {
        v.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void afterTextChanged(Editable s) {
                // Records the whole text after each change, so one set of the text adds one entry.
                seen.add(s.toString());
            }
        });
    }

    private static void type(Dialog dialog, String digits) {
        for (char c : digits.toCharArray()) {
            // Each digit is pressed on the dialog's keypad button num_<digit>, whose id is looked
            // up by name at run time.
            dialog.findViewById(dialog.getContext().getResources().getIdentifier("num_" + c, "id", "com.ralsadex.chatrobot")).performClick();
        }
    }

    private static RecyclerView related(ElecOpenBookActivity detail) {
        // Returns null until the related row has children, so callers can poll on it.
        RecyclerView rv = AppHost.find(detail.findViewById(R.id.book_related_container), RecyclerView.class);
        return rv != null && rv.getChildCount() > 0 ? rv : null;
    }

    private static boolean shown(Activity a, int id) {
        // Checks only the view's own visibility, unlike isShown, which also depends on its
        // parents.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void detailOpenedWithoutABookCloses() {
        // as on a device, a screen that finishes in onCreate is neither started nor resumed
        ElecOpenBookActivity detail = Robolectric.buildActivity(ElecOpenBookActivity.class).create().get();
        // Created with no book extra, the detail finishes during onCreate.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void aBookWithoutItsPackageAddressSaysTheDownloadFailedAndCanBeStartedAgain() throws Exception {
        register("13610100010");
        logIn();
        // Fetches book 1's real detail and drops its resource entry. The handler is then swapped
        // to serve this copy with status 200.
        JSONObject book = AppHost.callServer(5000, "api/ebook/getbookdetail", "user_id", userId, "token", token, "book_id", "1");
        book.remove("resource");
        HttpServer server = AppHost.replace(5000, 200, book.toString(), "/api/ebook/getbookdetail");
        try {
            ElecOpenBookActivity detail = AppHost.launch(ElecOpenBookActivity.class, shelfIntent(1, "Tom's Red Ball", 2, 1, 0));
            detail.findViewById(R.id.btn_start).performClick();
            assertTrue(AppHost.untilToast("资源文件包下载失败-:(", 8000));
            // After the failure both buttons are enabled again, so reading can be retried.
            assertTrue(detail.findViewById(R.id.btn_start).isEnabled() && detail.findViewById(R.id.listen).isEnabled());
        } finally {
            server.removeContext("/api/ebook/getbookdetail");
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aFailedFavouriteLeavesTheButtonClickable() throws Exception {
        register("13610100011");
        logIn();
        ElecOpenBookActivity detail = openFromHome(R.id.book_next_container, 1);
        View favourite = detail.findViewById(R.id.btn_favorite);
        assertTrue(AppHost.runUntil(() -> app.getmListFavoriteBooks() != null, 5000));
        // The collect request now fails with 500 and an empty body.
        HttpServer server = AppHost.replace(5000, 500, "", "/api/ebook/bookcollect");
        try {
            favourite.performClick();
            // The button is locked while the request is pending and unlocked when it fails,
            // without changing to the favoured drawable.
            assertFalse(favourite.isClickable());
            assertTrue(AppHost.runUntil(favourite::isClickable, 5000));
        } finally {
            server.removeContext("/api/ebook/bookcollect");
        }
        assertEquals(R.drawable.btn_favorite, shadowOf(favourite.getBackground()).getCreatedFromResId());
    }

    @Test
    public void listenShowsDurationsInAnyTimeZoneReleasesItsMeasuringPlayersAndGivesUpTheAudioFocusWhenClosed() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // This zone's offset is five and a half hours. 00:01 here shows the zone does not shift
        // the formatted duration.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        try {
            register("13610100012");
            logIn();
            openFromHome(R.id.book_next_container, 1).findViewById(R.id.listen).performClick();
            ElecBookListenActivity listen = AppHost.followTo(ElecBookListenActivity.class, 8000);
            assertEquals("00:01", text(listen, R.id.total_duration));
            // two measures for each of the book's six clips
            assertTrue(players.stream().filter(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.END).count() >= 12);
            listen.findViewById(R.id.btn_exit).performClick();
            AppHost.back();
            AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            // The listener in the activity's field, read by AppHost.field, must be the one last
            // passed when audio focus was abandoned.
            assertSame(AppHost.field(listen, "audioFocusChangeListener"), shadowOf(audio).getLastAbandonedAudioFocusListener());
        } finally {
            TimeZone.setDefault(zone);
            ShadowMediaPlayer.setCreateListener(null);
        }
    }
}
