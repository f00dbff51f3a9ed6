/*
 * Drives the app's browsing screens end to end under Robolectric in a landscape tablet
 * configuration: the home screen, the message dialog, the upgrade and download flow, the
 * bookshelf, the textbook list and search. Each test registers a fresh account with register and
 * logs in through the real login screen with login. It then clicks views and polls with
 * AppHost.runUntil until the expected state appears or the NET timeout runs out. Tests that
 * replace a server route with AppHost.server(...).createContext remove it in a finally block, so
 * later tests see the normal routes again.
 */
package com.ralsadex.chatrobot;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.EV_Book.BookDetailInfo;
import com.ralsadex.chatrobot.View.DownloadDialog;
import com.ralsadex.chatrobot.View.MessageDialog;
import com.ralsadex.chatrobot.View.NoticeLoginDialog;
import com.ralsadex.chatrobot.View.UpdateDialog;
import com.ralsadex.chatrobot.WXOperation.WXPayActivity;
import com.ralsadex.chatrobot.ui.login.LoginActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/** Issue 9: home, messages, app upgrade, bookshelf, textbook list, search by text and by voice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class BrowseJobsTest {
    /**
     * Polling timeout in milliseconds for anything that waits on a server round trip; waits for
     * purely local screen changes use 2000 ms or less.
     */
    private static final long NET = 8000;
    /**
     * Registration counter for the whole run; because it is static it keeps growing across test
     * instances, so register never reuses a phone number.
     */
    private static int sPhones;
    private Application app;

    @Before
    public void setUp() {
        // Each test starts from the application AppHost.prepare returns; networkValid, pick and
        // the assertions read strings, started activities and broadcasts through this field.
        app = AppHost.prepare();
    }

    @Test
    public void homeShowsTheUserAndTheRowsAndRefreshesAfterCollecting() throws Exception {
        // Server-side history set up before the first login: book 2 read, book 4 collected, and a
        // star record for book 2 whose number 5 is the score the home screen is later expected to
        // show.
        JSONObject user = register();
        AppHost.callServer(5000, "api/ebook/getbookdetail", new JSONObject(user.toString()).put("book_id", 2)); // read book 2 on another day
        AppHost.callServer(5000, "api/ebook/bookcollect", new JSONObject(user.toString()).put("book_id", 4)); // collected the book that is not ready
        AppHost.callServer(5001, "ebook-api/user/saveUserStar", new JSONObject(user.toString()).put("bookId", "2")
                .put("bookStars", new JSONArray().put(new JSONObject().put("type", 1).put("numbers", 5))));
        // The head picture is any bytes from the object store, here a book cover, so loaded() can
        // tell it apart from a placeholder resource.
        uploadHead(user, get("book/1/cover.png"));
        MyElecBookActivity home = login(user);
        // Waits for the favourite rows, the next-book rows and the head picture together, because
        // they come from separate requests in no fixed order.
        assertTrue(AppHost.runUntil(() -> rows(home, R.id.book_favorite_container) == 1 && rows(home, R.id.book_next_container) == 2
                && loaded(home.findViewById(R.id.iv_user_head)), NET));
        // The default name is the prefix plus the phone number from index 7, which is its last
        // four digits; for the first account, 13690090001, that gives 0001.
        assertEquals("读者" + user.getString("phone").substring(7), text(home.findViewById(R.id.tv_user_name)));
        assertEquals("5", text(home.findViewById(R.id.tv_user_score)));
        assertEquals("共1本", text(home.findViewById(R.id.history_book_size)));
        assertFalse(home.findViewById(R.id.book_history_empty_hit).isShown() || home.findViewById(R.id.book_favovite_empty_hit).isShown());
        // The second next-book cover loads after its row appears, hence its own wait.
        assertTrue(AppHost.runUntil(() -> loaded(row(home, R.id.book_next_container).getChildAt(1).findViewById(R.id.item_surface)), NET));

        // The only favourite so far is book 4; tapping it must toast and start no activity.
        row(home, R.id.book_favorite_container).getChildAt(0).performClick();
        assertEquals(app.getString(R.string.book_over), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Pairs of button id and the activity it must start; getNextStartedActivity removes the
        // intent it returns, so each pass of the loop sees only its own click's start.
        Object[][] buttons = {{R.id.btn_to_bookshelf, BookShelfActivity.class}, {R.id.btn_to_textbook, TextBookActivity.class},
                {R.id.iv_user_head, UserCenterActivity.class}, {R.id.iv_vip_logo, WXPayActivity.class}};
        for (Object[] b : buttons) {
            home.findViewById((Integer) b[0]).performClick();
            assertEquals(((Class<?>) b[1]).getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        // collecting the first next book (1) on its page refreshes the favourites, newest first
        row(home, R.id.book_next_container).getChildAt(0).performClick();
        // followTo waits for the started book page; its intent carries the chosen book under the
        // bookdetail extra that bookOf reads.
        ElecOpenBookActivity page = AppHost.followTo(ElecOpenBookActivity.class, 2000);
        assertEquals(1, bookOf(page).getBook_id());
        page.findViewById(R.id.btn_favorite).performClick();
        // Waits for the local is_refresh_my_elec_book flag to turn true before leaving, so the
        // home screen finds it when it returns to the front.
        assertTrue(AppHost.runUntil(() -> Util.getBoolValueFromLocal(app, "is_refresh_my_elec_book"), NET));
        page.findViewById(R.id.btn_back).performClick();
        AppHost.back();
        // Book 1 is now collected as well, giving two favourite rows; opening row 0 and finding
        // book 1 checks the newest-first order.
        assertTrue(AppHost.runUntil(() -> rows(home, R.id.book_favorite_container) == 2, NET));
        row(home, R.id.book_favorite_container).getChildAt(0).performClick();
        assertEquals(1, bookOf(AppHost.follow()).getBook_id());
    }

    @Test
    public void aVisitorSeesTheDefaultsAndIsAskedToLogInForVip() {
        // Visitor entry has no account, so the home screen shows the guest name and every empty
        // hint.
        LoginActivity login = AppHost.launch(LoginActivity.class);
        login.findViewById(R.id.text_visitor).performClick();
        MyElecBookActivity home = AppHost.followTo(MyElecBookActivity.class, 2000);
        assertTrue(AppHost.runUntil(() -> home.findViewById(R.id.book_favovite_empty_hit).isShown()
                && home.findViewById(R.id.book_next_empty_hit).isShown(), NET));
        assertEquals("guest", text(home.findViewById(R.id.tv_user_name)));
        assertTrue(home.findViewById(R.id.book_history_empty_hit).isShown());
        assertEquals(app.getString(R.string.no_next_data_tips_1), text(home.findViewById(R.id.book_next_empty_hit)));

        home.findViewById(R.id.iv_vip_logo).performClick();
        // For a visitor the VIP logo opens a login prompt instead of the pay screen, which is why
        // no activity start is expected yet.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof NoticeLoginDialog && prompt.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Confirming the prompt starts LoginActivity and finishes the home screen.
        prompt.findViewById(R.id.btn_yes).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void messagesShowUnreadCountsAndOpeningATypeMarksItRead() throws Exception {
        JSONObject user = register();
        MyElecBookActivity home = login(user);
        // The unread dot is captured once and checked again after each close of the dialog.
        View dot = home.findViewById(R.id.red_dot);
        assertTrue(AppHost.runUntil(dot::isShown, NET));
        home.findViewById(R.id.message).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView summary = dialog.findViewById(R.id.msg_list);
        // The result is not asserted; the row loop below fails on its own if a row is missing.
        AppHost.runUntil(() -> summary.getChildCount() == 3, 2000);
        // Expected "type count" text per row: a new account has one unread message of each of the
        // three types.
        String[] rows = {"【系统通知】 1", "【活动通知】 1", "【班级消息】 1"};
        for (int i = 0; i < 3; i++) {
            assertEquals(rows[i], text(summary.getChildAt(i).findViewById(R.id.msg_type)) + " "
                    + text(summary.getChildAt(i).findViewById(R.id.msg_count)));
        }

        // Id of the first message of each type in row order; the loop checks that opening a type
        // marks exactly this message read on the server.
        String[] firstOfType = {"m1", "m2", "m4"};
        for (int type = 0; type < 3; type++) {
            // Looked up again on each pass because dialog is replaced after the first type.
            ListView list = dialog.findViewById(R.id.msg_list);
            AppHost.runUntil(() -> list.getChildCount() == 3, 2000);
            // Position and id both equal the row index, the same as a user tapping that row.
            list.performItemClick(list.getChildAt(type), type, type);
            String id = firstOfType[type];
            assertTrue(AppHost.runUntil(() -> isRead(user, id), NET));
            // Only the first type is checked in detail: the list switches to that type's single
            // message under its title, and the second type's message m2 is still unread.
            if (type == 0) {
                assertEquals("【系统通知】", text(dialog.findViewById(R.id.title)));
                assertEquals(1, list.getChildCount());
                assertTrue(AppHost.visibleTexts(list).contains("欢迎来到绘本阅读！每天读一本绘本，和小机器人一起学英语吧。"));
                assertFalse(isRead(user, "m2"));
            }
            // The condition is never true, so this call only serves as a pause of about 200 ms
            // before pressing back.
            AppHost.runUntil(() -> false, 200);
            dialog.findViewById(R.id.back).performClick();
            // Copied into an effectively final local because the loop variable changes and cannot
            // be used in the lambda.
            int row = type;
            assertTrue(AppHost.runUntil(() -> list.getChildCount() == 3 && !list.getChildAt(row).findViewById(R.id.msg_count).isShown(), 2000));
            // Closing after the first type keeps the dot, since two types are still unread; the
            // dialog is then reopened and the variable reassigned so later passes use the new
            // instance.
            if (type == 0) {
                dialog.findViewById(R.id.mark_ok).performClick();       // closed: the dot stays while others are unread
                AppHost.runUntil(() -> false, 500);
                assertTrue(dot.isShown());
                home.findViewById(R.id.message).performClick();
                dialog = ShadowDialog.getLatestDialog();
                assertTrue(dialog instanceof MessageDialog);
            }
        }
        // All three types are read now, so closing the dialog must hide the dot.
        dialog.findViewById(R.id.mark_ok).performClick();
        assertTrue(AppHost.runUntil(() -> !dot.isShown(), NET));
    }

    @Test
    public void homeOffersTheNewVersionAndDownloadsItWithProgress() throws Exception {
        MyElecBookActivity home = login(register());
        // A fresh login is expected to show the update dialog on its own once the version check
        // answers.
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog, NET));
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("1.0.1", text(update.findViewById(R.id.version_name)));
        assertTrue(text(update.findViewById(R.id.desc)).contains("Rain and Sun"));
        // A visible cancel button means this update may be skipped.
        assertTrue(update.findViewById(R.id.cancel).isShown());
        // Confirm swaps the update dialog for the download dialog, which starts at 0%.
        update.findViewById(R.id.confirm).performClick();
        Dialog download = ShadowDialog.getLatestDialog();
        assertTrue(download instanceof DownloadDialog && download.isShowing() && !update.isShowing());
        assertEquals("正在下载：0%", text(download.findViewById(R.id.show_text)));
        // The download dialog closes itself when the file is complete, leaving its text at 100%.
        assertTrue(AppHost.runUntil(() -> !download.isShowing(), NET));
        assertEquals("正在下载：100%", text(download.findViewById(R.id.show_text)));
        File apk = new File(((MainApp) app).getResourceDir(), "xiaoxiaobandulang.apk");
        // The saved file must equal the same key read straight from the bucket.
        assertEquals(new String(get("apk/chatrobot-1.0.1.apk"), UTF_8), new String(Files.readAllBytes(apk.toPath()), UTF_8));
        // the stand-in's file is no APK signed like the installed app: the signature check refuses the install
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(home.isFinishing());
        // the network check every 30 s does not download it again
        int[] asked = {0};
        byte[] file = get("apk/chatrobot-1.0.1.apk");
        HttpServer store = AppHost.server(5000);
        store.createContext("/ebook-bucket/apk/", x -> reply(x, 200, file, asked));
        try {
            // Simulates the periodic network-valid broadcast; the file is already complete, so no
            // request may reach the counting route.
            networkValid(home);
            AppHost.runUntil(() -> false, 500);
            assertEquals(0, asked[0]);
            assertFalse(download.isShowing());
        } finally {
            store.removeContext("/ebook-bucket/apk/");
        }
    }

    @Test
    public void userCentreSaysUpToDateOrRetriesAFailedDownloadWhenTheNetworkIsBack() throws Exception {
        MyElecBookActivity home = login(register());
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog, NET));
        Dialog later = ShadowDialog.getLatestDialog();
        later.findViewById(R.id.cancel).performClick();
        home.findViewById(R.id.iv_user_head).performClick();
        UserCenterActivity centre = AppHost.followTo(UserCenterActivity.class, 2000);
        assertTrue(AppHost.runUntil(() -> centre.findViewById(R.id.iv_red_point).isShown(), NET));
        assertEquals("1.0.1", text(centre.findViewById(R.id.tv_new_version_name)));

        HttpServer server = AppHost.server(5001);
        // Answers the version check with error_code 1003, which the next click is expected to turn
        // into the up-to-date toast.
        server.createContext("/api/ebook/apkupdate_ebook", x -> reply(x, 200, "{\"error_code\":1003}".getBytes(UTF_8), new int[1]));
        try {
            centre.findViewById(R.id.btn_upgrade).performClick();
            assertTrue(AppHost.untilToast("您已是最新版本！", NET));
        } finally {
            server.removeContext("/api/ebook/apkupdate_ebook");
        }

        // the download fails; when the network is back it is downloaded again, and then no more
        int[] asked = {0};
        byte[] file = get("apk/chatrobot-1.0.1.apk");
        HttpServer store = AppHost.server(5000);
        // The lambda reads asked[0] before reply increments it: the first request sees 0 and gets
        // 404, every later one gets 200.
        store.createContext("/ebook-bucket/apk/", x -> reply(x, asked[0] == 0 ? 404 : 200, file, asked));
        try {
            centre.findViewById(R.id.btn_upgrade).performClick();
            // Waits for a new update dialog, not the one cancelled earlier, which may still be the
            // latest recorded.
            assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog && ShadowDialog.getLatestDialog() != later, NET));
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
            Dialog download = ShadowDialog.getLatestDialog();
            assertTrue(AppHost.untilToast(app.getString(R.string.apk_download_failed), NET));
            assertFalse(download.isShowing());
            // The broadcast retries the failed download; the following wait only gives the dialog
            // time to reappear and its result is not checked.
            networkValid(centre);
            AppHost.runUntil(download::isShowing, 1000);
            assertTrue(AppHost.runUntil(() -> "正在下载：100%".equals(text(download.findViewById(R.id.show_text))) && !download.isShowing(), NET));
            // Snapshot of the request count; a second broadcast after a finished download must add
            // no request.
            int before = asked[0];
            networkValid(centre);
            AppHost.runUntil(() -> false, 500);
            assertEquals(before, asked[0]);
            assertFalse(download.isShowing());
        } finally {
            store.removeContext("/ebook-bucket/apk/");
        }
    }

    @Test
    public void bookshelfShowsTheGroupsFiltersByAgeJumpsToASeriesAndRemembersTheChoices() throws Exception {
        login(register()).findViewById(R.id.btn_to_bookshelf).performClick();
        BookShelfActivity shelf = AppHost.followTo(BookShelfActivity.class, 2000);
        RecyclerView grid = waitForBooks(shelf);
        assertEquals(List.of("人气推荐", "动物朋友", "快乐生活", "自然世界"), AppHost.visibleTexts(grid));
        // Covers of the first and fifth grid children must come from the store, not a placeholder.
        assertTrue(AppHost.runUntil(() -> loaded(grid.getChildAt(0).findViewById(R.id.item_surface))
                && loaded(grid.getChildAt(4).findViewById(R.id.item_surface)), NET));

        // The age filter narrows the groups to two; picking a series then puts that series in the
        // drop-down's title.
        pick(shelf, R.id.select_age_level, "6-8岁");
        assertEquals(List.of("人气推荐", "自然世界"), AppHost.visibleTexts(waitForBooks(shelf)));
        pick(shelf, R.id.select_class, "自然世界");
        assertEquals("自然世界", dropTitle(shelf, R.id.select_class));

        waitForBooks(shelf).getChildAt(0).performClick();
        BookDetailInfo book = bookOf(AppHost.followTo(ElecOpenBookActivity.class, 2000));
        assertEquals(3, book.getBook_id());
        // the cover's signed address is valid for the stand-in's 60 minutes from now
        long expires = Long.parseLong(Uri.parse(book.getCover_thumbnail1()).getQueryParameter("Expires"));
        assertTrue(Math.abs(expires - System.currentTimeMillis() / 1000 - 3600) < 120);
        AppHost.back();
        // Leaving finishes the shelf; the chosen filters are expected to survive into the next
        // shelf.
        shelf.findViewById(R.id.btn_back_mybook).performClick();
        assertTrue(shelf.isFinishing());

        BookShelfActivity again = AppHost.launch(BookShelfActivity.class);
        waitForBooks(again);
        assertEquals("6-8岁", dropTitle(again, R.id.select_age_level));
        // The age filter is restored at once, the series title only shortly after, hence the wait
        // on the second.
        assertTrue(AppHost.runUntil(() -> "自然世界".equals(dropTitle(again, R.id.select_class)), 2000));
    }

    @Test
    public void textbookListShowsTheCatalogueInOneRowWithAgeFilterAndSeriesJump() throws Exception {
        login(register()).findViewById(R.id.btn_to_textbook).performClick();
        TextBookActivity list = AppHost.followTo(TextBookActivity.class, 2000);
        // The textbook list is one horizontal row that mixes group titles and book titles.
        RecyclerView row = waitForBooks(list);
        assertEquals(List.of("人气推荐", "Tom's Red Ball", "Rain and Sun", "The Busy Bee", "Panda's Picnic", "动物朋友"),
                AppHost.visibleTexts(row).subList(0, 6));
        assertFalse(AppHost.visibleTexts(row).contains("自然世界"));    // further along the row
        assertTrue(AppHost.runUntil(() -> loaded(row.getChildAt(0).findViewById(R.id.item_surface))
                && loaded(row.getChildAt(5).findViewById(R.id.item_surface)), NET));

        // Picking a series scrolls the row until that group's title is in view.
        pick(list, R.id.select_class, "自然世界");
        assertTrue(AppHost.runUntil(() -> AppHost.visibleTexts(row).contains("自然世界"), 3000));
        pick(list, R.id.select_age_level, "3-5岁");
        // With the age filter, titles repeat because a book can belong to several groups.
        assertEquals(List.of("人气推荐", "Tom's Red Ball", "The Busy Bee", "Panda's Picnic", "动物朋友", "The Busy Bee", "Panda's Picnic",
                "快乐生活", "Tom's Red Ball"), AppHost.visibleTexts(waitForBooks(list)));

        // Child 5 is the item view at that place after the scroll; it must open book 1 with its
        // four related books.
        row.getChildAt(5).performClick();
        BookDetailInfo book = bookOf(AppHost.followTo(ElecOpenBookActivity.class, 2000));
        assertEquals(1, book.getBook_id());
        assertEquals(4, book.getListRelatedBooks().size());
    }

    @Test
    public void searchFindsBooksByTextAndByVoice() throws Exception {
        login(register()).findViewById(R.id.btn_to_bookshelf).performClick();
        BookShelfActivity shelf = AppHost.followTo(BookShelfActivity.class, 2000);
        waitForBooks(shelf);
        shelf.findViewById(R.id.btn_search).performClick();
        BookSearchActivity search = AppHost.followTo(BookSearchActivity.class, 2000);
        EditText field = search.findViewById(R.id.search_edit);
        View frame = search.findViewById(R.id.frame_container);
        // Typing alone runs the search; nothing is submitted. A match shows its title followed by
        // two further labels.
        field.setText("bee");
        assertTrue(AppHost.runUntil(() -> AppHost.visibleTexts(frame).equals(List.of("The Busy Bee", "动物朋友", "3-5岁")), NET));
        field.setText("zzz");
        // An unmatched query clears the results and shows the no-data layout.
        assertTrue(AppHost.runUntil(() -> !AppHost.visibleTexts(frame).contains("The Busy Bee") && frame.findViewById(R.id.no_data_layout).isShown(), NET));

        View mic = search.findViewById(R.id.search_btn);
        View gif = search.findViewById(R.id.show_gif);
        mic.performClick();                                // nothing is said: the screen leaves listening mode
        assertTrue(gif.isShown());
        // With no speech the listening animation hides within 3 s and the typed text stays
        // unchanged.
        assertTrue(AppHost.runUntil(() -> !gif.isShown(), 3000));
        assertEquals("zzz", field.getText().toString());

        // Sets the speech text the test expects the recognizer to return, which should fill the
        // field and run the search.
        System.setProperty("stubs.speech.input", "rain");
        mic.performClick();
        assertTrue(gif.isShown());
        assertTrue(AppHost.runUntil(() -> AppHost.visibleTexts(frame).contains("Rain and Sun"), NET));
        assertEquals("rain", field.getText().toString());
        assertFalse(gif.isShown());
        AppHost.find(frame, RecyclerView.class).getChildAt(0).performClick();
        assertEquals(3, bookOf(AppHost.followTo(ElecOpenBookActivity.class, 2000)).getBook_id());
    }

    /** The network check finds the network up (NetDetectService's broadcast, about every 30 s). */
    private void networkValid(Activity front) {
        // Marks the active network as connected Wi-Fi on the activity's ConnectivityManager before
        // the broadcast, so a receiver that checks connectivity finds it up.
        shadowOf((ConnectivityManager) front.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent("com.ralsadex.chatrobot.ndserver.network.valid"));
    }

    private static RecyclerView waitForBooks(Activity a) {
        RecyclerView[] rv = new RecyclerView[1];
        // Waits until the frame container holds a shown, non-empty RecyclerView and the status tip
        // is hidden; the array slot lets the lambda hand the view out.
        assertTrue(AppHost.runUntil(() -> (rv[0] = AppHost.find(a.findViewById(R.id.frame_container), RecyclerView.class)) != null
                && rv[0].isShown() && rv[0].getChildCount() > 0 && !a.findViewById(R.id.tv_status_tip).isShown(), NET));
        // A short pause so the list can lay out before callers read its children.
        AppHost.runUntil(() -> false, 100);
        return rv[0];
    }

    /** Opens the drop-down and taps the row with that text, as the pop-up's list shows it. */
    private void pick(Activity a, int dropId, String item) {
        a.findViewById(dropId).performClick();
        // Robolectric records the drop-down's pop-up as the latest pop-up window.
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        ListView list = pop.getContentView().findViewById(R.id.listView);
        // Each row is built through the adapter rather than read from visible children, so rows
        // off screen can still match; the tap goes to the row's layout_container and must close
        // the pop-up.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (item.equals(text(row.findViewById(R.id.tv)))) {
                row.findViewById(R.id.layout_container).performClick();
                assertFalse(pop.isShowing());
                AppHost.runUntil(() -> false, 100);
                return;
            }
        }
        // No row had that text, so the test fails and names the missing item.
        throw new AssertionError(item);
    }

    private static String dropTitle(Activity a, int dropId) {
        // The drop-down's title is the text view inside the drop-down view.
        return text(a.findViewById(dropId).findViewById(R.id.text));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static RecyclerView row(Activity a, int containerId) {
        return AppHost.find(a.findViewById(containerId), RecyclerView.class);
    }

    private static int rows(Activity a, int containerId) {
        RecyclerView rv = row(a, containerId);
        // Counts laid-out children, not adapter items, and treats a missing or hidden list as 0
        // rows.
        return rv == null || !rv.isShown() ? 0 : rv.getChildCount();
    }

    /** The picture came from the object store, not the placeholder or error resource. */
    private static boolean loaded(View image) {
        ImageView iv = (ImageView) image;
        // getCreatedFromResId is -1 when the drawable was not built from a resource, which
        // separates a downloaded image from placeholder or error resources.
        return iv.getDrawable() != null && shadowOf(iv.getDrawable()).getCreatedFromResId() == -1;
    }

    private static BookDetailInfo bookOf(Activity a) {
        return (BookDetailInfo) a.getIntent().getSerializableExtra("bookdetail");
    }

    private static boolean isRead(JSONObject user, String id) {
        // Fetches this user's messages and returns the isRead flag of the given id; an unknown id
        // fails the test.
        JSONArray msgs = AppHost.callServer(5001, "ebook-api/messagestation/getmessage", user).optJSONArray("messages");
        for (int i = 0; i < msgs.length(); i++) {
            if (msgs.optJSONObject(i).optString("messageId").equals(id)) {
                return msgs.optJSONObject(i).optInt("isRead") == 1;
            }
        }
        throw new AssertionError(id);
    }

    /** A new account on the stand-in (phone, user_id, token), as a parent registered it. */
    private static JSONObject register() throws Exception {
        // The counter is zero-padded to four digits, so the first call gives 13690090001.
        String phone = String.format("1369009%04d", ++sPhones);
        JSONObject r = AppHost.register(phone, "123456");
        // The record doubles as a request body, so user_id and token use the key names the server
        // calls expect, and phone is kept for login.
        return new JSONObject().put("phone", phone).put("user_id", r.getString("userId")).put("token", r.getString("token"));
    }

    private static void uploadHead(JSONObject user, byte[] picture) throws Exception {
        // Builds a multipart body by hand with boundary b: one part each for user_id and token,
        // then the file part, closed by --b--.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String k : new String[] {"user_id", "token"}) {
            body.write(("--b\r\nContent-Disposition: form-data; name=\"" + k + "\"\r\n\r\n" + user.getString(k) + "\r\n").getBytes(UTF_8));
        }
        body.write("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"head.jpg\"\r\n\r\n".getBytes(UTF_8));
        body.write(picture);
        body.write("\r\n--b--\r\n".getBytes(UTF_8));
        String reply = AppHost.callServer(5001, "ebook-api/user/updatePicture", "multipart/form-data; boundary=b", body.toByteArray());
        // A returnCode of 0 is what the test accepts as a stored picture.
        assertEquals(0, new JSONObject(reply).getInt("returnCode"));
    }

    private static byte[] get(String key) throws IOException {
        // Reads an object directly from the bucket path, without going through the app.
        return new URL("http://127.0.0.1:5000/ebook-bucket/" + key).openStream().readAllBytes();
    }

    /** A stand-in route a test puts in place: counts the requests in asked[0]. */
    private static void reply(HttpExchange x, int status, byte[] body, int[] asked) throws IOException {
        // Counts the request first; the route lambdas read asked[0] before calling here, so the
        // first call still sees 0.
        asked[0]++;
        // The full body length goes out as Content-Length before the body is written; close ends
        // the exchange.
        x.sendResponseHeaders(status, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private static MyElecBookActivity login(JSONObject user) throws Exception {
        // Fills phone and the fixed password, ticks the checkbox, taps login and waits up to NET
        // for the home screen.
        LoginActivity login = AppHost.launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.username)).setText(user.getString("phone"));
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        ((CheckBox) login.findViewById(R.id.login_checkbox)).setChecked(true);
        login.findViewById(R.id.login).performClick();
        MyElecBookActivity home = AppHost.followTo(MyElecBookActivity.class, NET);
        assertNotNull(home);
        return home;
    }

    @Test
    public void aSeriesTheNewAgeFilterLacksIsNotJumpedToWhenTheShelfReopens() throws Exception {
        login(register()).findViewById(R.id.btn_to_bookshelf).performClick();
        BookShelfActivity shelf = AppHost.followTo(BookShelfActivity.class, 2000);
        waitForBooks(shelf);
        // The series is chosen first, then an age filter whose groups do not include it.
        pick(shelf, R.id.select_class, "快乐生活");
        pick(shelf, R.id.select_age_level, "6-8岁");
        assertEquals(List.of("人气推荐", "自然世界"), AppHost.visibleTexts(waitForBooks(shelf)));
        shelf.findViewById(R.id.btn_back_mybook).performClick();

        BookShelfActivity again = AppHost.launch(BookShelfActivity.class);
        waitForBooks(again);
        AppHost.runUntil(() -> false, 700);                 // the remembered series is jumped to 500 ms after the list shows
        // The title must fall back to the first group instead of the remembered series.
        assertEquals("人气推荐", dropTitle(again, R.id.select_class));
    }

    @Test
    public void leavingTheShelfBeforeItsListsArriveLetsTheHomeScreenRun() throws Exception {
        JSONObject user = register();
        MyElecBookActivity home = login(user);
        home.findViewById(R.id.btn_to_bookshelf).performClick();
        BookShelfActivity shelf = AppHost.followTo(BookShelfActivity.class, 2000);
        waitForBooks(shelf);
        pick(shelf, R.id.select_class, "自然世界");
        shelf.findViewById(R.id.btn_back_mybook).performClick();
        AppHost.back();

        // a slow network: the shelf's first answer comes after it was left
        byte[] ages = AppHost.callServer(5000, "api/ebook/getageseries", user).toString().getBytes(UTF_8);
        HttpServer server = AppHost.server(5000);
        // The replacement route sleeps 1 s before replying; the interrupt flag is set again if the
        // sleep is interrupted.
        server.createContext("/api/ebook/getageseries", x -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reply(x, 200, ages, new int[1]);
        });
        try {
            home.findViewById(R.id.btn_to_bookshelf).performClick();
            BookShelfActivity again = AppHost.followTo(BookShelfActivity.class, 2000);
            // Leaves the shelf at once; the 3 s wait then lets the delayed reply arrive after the
            // shelf is gone, and it must not finish the home screen.
            again.findViewById(R.id.btn_back_mybook).performClick();
            assertSame(home, AppHost.back());
            AppHost.runUntil(() -> false, 3000);
            assertTrue(again.isDestroyed() && !home.isFinishing());
        } finally {
            server.removeContext("/api/ebook/getageseries");
        }
    }

    @Test
    public void textbookListLoadsWhenTheNetworkIsBackAfterAFailedStart() throws Exception {
        MyElecBookActivity home = login(register());
        HttpServer server = AppHost.server(5000);
        // Age-series requests fail with 500 while the list opens, so the status tip shows the
        // download-failed text.
        server.createContext("/api/ebook/getageseries", x -> reply(x, 500, new byte[0], new int[1]));
        TextBookActivity list;
        try {
            home.findViewById(R.id.btn_to_textbook).performClick();
            list = AppHost.followTo(TextBookActivity.class, 2000);
            assertTrue(AppHost.runUntil(() -> app.getString(R.string.elec_inner_download_failed).equals(text(list.findViewById(R.id.tv_status_tip))), NET));
        } finally {
            server.removeContext("/api/ebook/getageseries");
        }
        // Here the platform's connectivity broadcast, not the app's own network-valid action, is
        // what must trigger the reload.
        shadowOf((ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("人气推荐", AppHost.visibleTexts(waitForBooks(list)).get(0));
    }

    @Test
    public void anUpgradeSentWithoutItsLengthEndsItsDownload() throws Exception {
        byte[] file = get("apk/chatrobot-1.0.1.apk");
        HttpServer store = AppHost.server(5000);
        store.createContext("/ebook-bucket/apk/", x -> {
            x.sendResponseHeaders(200, 0);    // chunked: no Content-Length
            x.getResponseBody().write(file);
            x.close();
        });
        try {
            login(register());
            assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog, NET));
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
            Dialog download = ShadowDialog.getLatestDialog();
            assertTrue(download instanceof DownloadDialog);
            assertTrue(AppHost.runUntil(() -> !download.isShowing(), NET));
            File apk = new File(((MainApp) app).getResourceDir(), "xiaoxiaobandulang.apk");
            // With no total length known, the test only requires the dialog to close and the saved
            // file to hold every byte.
            assertEquals(file.length, apk.length());
        } finally {
            store.removeContext("/ebook-bucket/apk/");
        }
    }
}
