/*
 * Drives the reading screen end to end under Robolectric in a 960x540 landscape configuration.
 * Each test logs in a freshly registered account (or a guest), stores the flags the app reads,
 * opens book 1 through its detail screen or the welcome screen, and then waits on the main looper
 * until text views, chat bubbles, dialogs or stored values reach the expected state. The helpers
 * share per-test state: `app` and `auth` are set by login or user, and `routed` collects undo
 * actions that tearDown runs to remove the HTTP contexts added to AppHost's servers. route sits in
 * front of a server path, records each request body and forwards it to the other port for the
 * normal reply, which a test may rewrite; tests then check star uploads and read reports through
 * those recorded bodies. Order matters: login or user must run before open, and a route must be in
 * place before the action whose request it should capture.
 */
package com.ralsadex.chatrobot;

import static com.ralsadex.chatrobot.AppHost.click;
import static com.ralsadex.chatrobot.AppHost.text;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.ralsadex.chatrobot.CommUtil.Util;
import com.ralsadex.chatrobot.EV_Book.BookDetailInfo;
import com.ralsadex.chatrobot.View.ElecPageDialogue;
import com.ralsadex.chatrobot.View.ExitConfirmDialog;
import com.ralsadex.chatrobot.View.InnerRankingsDialog;
import com.ralsadex.chatrobot.View.MarkDialog;
import com.ralsadex.chatrobot.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The reading screen's jobs, reached as the app reaches it: the book's detail screen and its read button (or the start
 * resuming the last-read book), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class ReadingJobsTest {
    /**
     * Texts of book 1 as the screen shows them: S1 and S2 are page 1's two sentences, P2 and P3
     * the first sentences of pages 2 and 3. Two sentences shown together are joined by a blank
     * line, e.g. S1 + "\n\n" + S2.
     */
    private static final String S1 = "Tom has a red ball.", S2 = "He likes to play with it every day.";
    private static final String P2 = "One day the ball rolls into the garden.", P3 = "His dog Max finds the ball.";
    /**
     * Guide names; guidesDone and the skip-all test build the keys "is_user_<name>_guide_done" and
     * "is_user_<name>_guide_first_done" from each of them.
     */
    private static final String[] GUIDES = {"read", "follow", "answer", "page_ask", "total_ask", "star_award"};

    /**
     * Static, so it keeps counting across the tests of one run, and random at its start so reruns
     * tend to register new numbers. login turns it into a phone suffix and then increments it.
     */
    private static int account = new Random().nextInt(9000);

    private Application app;
    /**
     * JSON fragment with user_id and token ending in a comma, so a request built as "{" + auth +
     * ... is already authenticated.
     */
    private String auth;
    /**
     * Undo actions for HTTP contexts this test added; run and left in place by tearDown.
     */
    private final List<Runnable> routed = new ArrayList<>();

    @After
    public void tearDown() {
        // Removes every context the test added, so a rewritten or recording route does not answer
        // the next test's requests on the same server.
        routed.forEach(Runnable::run);
    }

    /**
     * Rewrites the reply the server gave; an exception here makes route answer 500.
     */
    private interface Edit {
        String apply(String reply) throws Exception;
    }

    /**
     * Records the bodies the app sends to a route of the stand-in on the port it calls, and lets the test edit the
     * replies (the stand-in serves every route on both ports).
     */
    private List<String> route(int port, String path, Edit edit) {
        // Copy-on-write because the server's handler thread adds bodies while the test thread
        // reads the list inside until conditions.
        List<String> bodies = new CopyOnWriteArrayList<>();
        HttpServer s = AppHost.server(port);
        // The removal is registered before the context exists, so tearDown still removes it if a
        // later step fails.
        routed.add(() -> s.removeContext(path));
        s.createContext(path, x -> {
            try {
                String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
                bodies.add(body);
                // Gets the normal reply from the other port under the same path without its
                // leading slash: a call to "/api/ebook/getbookdetail" on 5000 is forwarded to
                // "api/ebook/getbookdetail" on 5001, and the reverse for 5001.
                String served = AppHost.callServer(port == 5000 ? 5001 : 5000, path.substring(1), "application/json", body.getBytes(UTF_8));
                byte[] reply = edit.apply(served).getBytes(UTF_8);
                // The declared length is the UTF-8 byte count, not the character count, since
                // replies may carry Chinese text.
                x.sendResponseHeaders(200, reply.length);
                x.getResponseBody().write(reply);
            } catch (Exception e) {
                // Any failure in forwarding, editing or writing answers status 500 with no body
                // (length -1).
                x.sendResponseHeaders(500, -1);
            }
            // Closed on both paths so the app's request finishes either way.
            x.close();
        });
        return bodies;
    }

    /** Serves book 1 with one page read from a single clip instead of a clip per sentence. */
    private void oneClipPage(int index, String clip) {
        // The index is zero-based into the "pages" array, so oneClipPage(1, ...) changes page 2.
        // Removing the sentence text and audio arrays and setting "page_text_audio" makes the page
        // a single text read from one clip.
        route(5000, "/api/ebook/getbookdetail", r -> {
            JSONObject d = new JSONObject(r);
            JSONObject page = d.getJSONArray("pages").getJSONObject(index);
            page.remove("page_text_arr");
            page.remove("page_text_audio_arr");
            page.put("page_text_audio", clip);
            return d.toString();
        });
    }

    /**
     * First entry of the "bookStars" array in the i-th recorded upload; tests check its "type" and
     * "numbers".
     */
    private static JSONObject star(List<String> bodies, int i) throws Exception {
        return new JSONObject(bodies.get(i)).getJSONArray("bookStars").getJSONObject(0);
    }

    /** A fresh account stored as the app stores a login, and the OSS client the start sets up. */
    private void login() throws Exception {
        // A prepared application; the fields set below are put on this instance.
        app = AppHost.prepare();
        // Eleven digits: "1361100" plus a four-digit suffix from 1000 to 9999. Example: account
        // 4321 gives 1000 + 4321 % 9000 = 5321, so "13611005321", and account becomes 4322.
        String phone = "1361100" + (1000 + account++ % 9000);
        JSONObject r = AppHost.register(phone, "123456");
        // Stores the login with the id and token the server issued for this number.
        user(phone, r.getString("userId"), r.getString("token"));
    }

    private void user(String phone, String id, String token) throws Exception {
        AppHost.storeLogin(phone, "123456", id, token);
        // Built before any direct server call that needs it, e.g. star seeding or read reports.
        auth = "\"user_id\":\"" + id + "\",\"token\":\"" + token + "\",";
        // Fills the MainApp fields the start screen fills from getossurl (bucket, duration, OSS
        // client), since tests open the reading screen without passing through the start.
        JSONObject oss = AppHost.callServer(5000, "api/ebook/getossurl");
        MainApp m = (MainApp) app;
        m.setOssBucketName(oss.getString("bucketName"));
        m.setDuration(oss.getInt("duration"));
        m.setOss(new OSSClient(app, oss.getString("url"),
                new OSSPlainTextAKSKCredentialProvider(oss.getString("accessKeyId"), oss.getString("accessKeySecret"))));
    }

    private void guidesDone() {
        for (String g : GUIDES) {
            // Both flags for every guide, so no guide overlay covers the controls; the guide tests
            // skip or undo parts of this.
            Util.saveValueToLocal(app, "is_user_" + g + "_guide_done", true);
            Util.saveValueToLocal(app, "is_user_" + g + "_guide_first_done", true);
        }
    }

    /** The book's detail screen, its read button, and the reading screen it opens (its window gets the focus). */
    private ElecInnerPageActivity open(int bookId) {
        // Only the book id is set, carried as the "bookdetail" extra the detail screen reads.
        BookDetailInfo d = new BookDetailInfo();
        d.setBook_id(bookId);
        ElecOpenBookActivity detail = AppHost.launch(ElecOpenBookActivity.class,
                new Intent(app, ElecOpenBookActivity.class).putExtra("bookdetail", d));
        // The read button starts the reading screen; followTo waits up to 10000 for it to become
        // the started activity.
        detail.findViewById(R.id.btn_start).performClick();
        return focus(AppHost.followTo(ElecInnerPageActivity.class, 10000));
    }

    private static <T extends Activity> T focus(T a) {
        // Delivers the window focus change the screen gets on a device, since tests rely on
        // behaviour that follows focus.
        a.onWindowFocusChanged(true);
        return a;
    }

    /** Book 1 open with the first-use guides done, its reading started. */
    private ElecInnerPageActivity reading() throws Exception {
        login();
        guidesDone();
        ElecInnerPageActivity a = open(1);
        // Reading has started once the first sentence of page 1 is shown alone.
        until(() -> text(a, R.id.context_read_text_show).equals(S1));
        return a;
    }

    private static void until(BooleanSupplier condition) {
        // Fails the test when the condition does not hold within the 30000 budget of runUntil.
        assertTrue(AppHost.runUntil(condition, 30000));
    }

    private static boolean shown(Activity a, int id) {
        // isShown is true only when the view and all its ancestors are visible, so a view inside a
        // hidden layout counts as not shown.
        return a.findViewById(id).isShown();
    }

    /** The chat bubbles, robot's and child's, in order. */
    @SuppressWarnings("unchecked")
    private static List<String> chat(Activity a) {
        List<String> said = new ArrayList<>();
        // The adapter is null before any chat has been set up; that case gives an empty list.
        Object adapter = ((RecyclerView) a.findViewById(R.id.context_chat_dialog)).getAdapter();
        for (ElecPageDialogue d : adapter == null ? new ArrayList<ElecPageDialogue>()
                : (List<ElecPageDialogue>) AppHost.field(adapter, "dialogueList")) {
            said.add(d.getdialogContent());
        }
        return said;
    }

    private static long asked(Activity a, String question) {
        // Counts bubbles equal to the question, so a question asked again counts again; the
        // missed-question test tracks repeats this way.
        return chat(a).stream().filter(question::equals).count();
    }

    private boolean toasted(String text) {
        // Reads the text each shown toast's TextView carries now, which also matches a toast whose
        // text was set after makeText; showedToast covers toasts it does not match.
        for (Toast t : shadowOf(app).getShownToasts()) {
            if (t.getView() instanceof TextView && text.contentEquals(((TextView) t.getView()).getText())) {
                return true;
            }
        }
        return ShadowToast.showedToast(text);
    }

    /** The picture the page-curl view shows: its page's file in the unpacked package. */
    @SuppressWarnings("unchecked")
    private static String shownPicture(Activity a) {
        Object curl = a.findViewById(R.id.page_picture_show);
        // The page provider's pagePics list indexed by the curl view's mCurrentIndex, both read
        // reflectively.
        List<String> pics = (List<String>) AppHost.field(AppHost.field(curl, "mPageProvider"), "pagePics");
        return pics.get((Integer) AppHost.field(curl, "mCurrentIndex"));
    }

    /**
     * A drag from x 600 to x 100 turns forward, the reverse turns back, both at y 200 over 10 ms.
     */
    private static void swipe(Activity a, boolean forward) {
        View curl = a.findViewById(R.id.page_picture_show);
        curl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, forward ? 600 : 100, 200, 0));
        curl.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, forward ? 100 : 600, 200, 0));
        // A condition that is never true just lets 300 of loop time pass so the turn settles; the
        // false result is ignored.
        AppHost.runUntil(() -> false, 300);
    }

    private static void touch(View v, float x) {
        // Only a press, with no release; the peep tab reacts to it, opening when pressed at x 10
        // and closing when pressed at its right edge.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
    }

    /** Waits for the mic, says the words (empty: nothing) and taps the mic. */
    private static void say(Activity a, String words) {
        // Waits until the mic can be tapped, since a tap before then would not start listening.
        View mic = a.findViewById(R.id.dialog_start_record);
        until(() -> mic.isShown() && mic.isEnabled());
        // The words are set before the tap so they are in place when listening starts; an empty
        // string gets the robot's not-heard reply in the tests below.
        System.setProperty("stubs.speech.input", words);
        mic.performClick();
    }

    /** Follow-reading: waits for the mic, records (the host writes the recording where the recorder was told to) and stops. */
    private static void record(ElecInnerPageActivity a, int bytes) throws Exception {
        View mic = a.findViewById(R.id.dialog_start_record);
        until(() -> mic.isShown() && mic.isEnabled());
        mic.performClick();
        // Between the tap that starts and the tap that stops, writes the given count of zero bytes
        // to the engine's mVoicePath. In the tests 16000 bytes give the full score (green first
        // word, 3 stars) and 1000 bytes a low one (1 star).
        try (FileOutputStream out = new FileOutputStream((String) AppHost.field(a.mTalsatecEngine, "mVoicePath"))) {
            out.write(new byte[bytes]);
        }
        mic.performClick();
    }

    /**
     * In [1]: how long (clock time) page 1's two sentences stay shown in the first reading pass, until its second
     * pass shows the first sentence again; -1 until then.
     */
    private static long[] bothShownFor(Activity a) {
        // at[0] holds the time both sentences first appear together, at[1] the elapsed time until
        // S1 alone is shown again.
        long[] at = {0, -1};
        ((TextView) a.findViewById(R.id.context_read_text_show)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // at[0] is set only while still zero, so only the first time both sentences show
                // counts.
                if (at[0] == 0 && s.toString().equals(S1 + "\n\n" + S2)) {
                    at[0] = SystemClock.uptimeMillis();
                } else if (at[0] > 0 && at[1] < 0 && s.toString().equals(S1)) {
                    at[1] = SystemClock.uptimeMillis() - at[0];
                }
            }
        });
        return at;
    }

    private static String lastQuestion(Activity a) {
        // The last bubble ending in an ASCII "?", or null if none does; bubbles ending in a
        // full-width question mark are not counted.
        String q = null;
        for (String t : chat(a)) {
            q = t.endsWith("?") ? t : q;
        }
        return q;
    }

    @Test
    public void thePageShowsTheLastReadPageWhenTheStartResumesTheBook() throws Exception {
        // Resuming the last-read book from the welcome screen opens the stored page instead of
        // page 1.
        login();
        guidesDone();
        Util.saveValueToLocal(app, "lastread_bookid", 1);
        // The stored page is zero-based: 1 means page 2 of 3, whose picture is p2.png in the
        // unpacked package.
        Util.saveValueToLocal(app, "lastread_bookpage", 1);
        AppHost.launch(WelcomeActivity.class);
        // A longer wait than open, since the path runs through the welcome screen first.
        ElecInnerPageActivity a = focus(AppHost.followTo(ElecInnerPageActivity.class, 20000));
        until(() -> text(a, R.id.context_read_text_show).equals(P2));
        assertEquals("2", text(a, R.id.page_current));
        assertEquals("3", text(a, R.id.page));
        assertEquals(((MainApp) app).getCurBookResourceDir() + "/p2.png", shownPicture(a));
        assertTrue(new File(shownPicture(a)).isFile());
    }

    @Test
    public void readAloudTwiceThenTheQuestionTipRereadAndTranslation() throws Exception {
        // Page 1 is read in two passes (S1 alone, then both), after which the question tip appears
        // and the page position is stored as book 1, page 0.
        ElecInnerPageActivity a = reading();
        String both = S1 + "\n\n" + S2;
        until(() -> text(a, R.id.context_read_text_show).equals(both));
        until(() -> text(a, R.id.context_read_text_show).equals(S1));
        until(() -> text(a, R.id.context_read_text_show).equals(both));
        until(() -> shown(a, R.id.into_ask_tip_gif));
        assertEquals(1, Util.getIntValueFromLocal(app, "lastread_bookid"));
        assertEquals(0, Util.getIntValueFromLocal(app, "lastread_bookpage"));
        until(() -> lastQuestion(a) != null);

        // The reread button restarts at S1; while S1 is shown the translation button replaces it
        // with its translation, and reading then goes on to both sentences.
        click(a, R.id.elec_inner_read);
        until(() -> text(a, R.id.context_read_text_show).equals(S1));
        assertTrue(shown(a, R.id.text_translation));
        click(a, R.id.text_translation);
        assertEquals("汤姆有一个红色的球。", text(a, R.id.context_read_text_show));
        until(() -> text(a, R.id.context_read_text_show).equals(both));

        // Page 2 has no translation: the button is hidden, and a click on it gives the
        // no-translation toast.
        swipe(a, true);
        until(() -> text(a, R.id.context_read_text_show).equals(P2));
        assertFalse(shown(a, R.id.text_translation));
        click(a, R.id.text_translation);
        assertTrue(toasted("此语段暂还没有中文翻译哦~"));
    }

    @Test
    public void swipingTurnsPagesAndPastTheLastPageStartsTheWholeBookChat() throws Exception {
        ElecInnerPageActivity a = reading();
        // A back swipe on page 1 only toasts; forward swipes then show pages 2 and 3.
        swipe(a, false);
        assertTrue(toasted("已经是第一页了"));
        swipe(a, true);
        until(() -> text(a, R.id.context_read_text_show).equals(P2));
        assertEquals("2", text(a, R.id.page_current));
        swipe(a, true);
        until(() -> text(a, R.id.context_read_text_show).equals(P3));
        // Past page 3 the page layout hides and the whole-book chat opens with its greeting; a
        // further forward swipe toasts, and a back swipe returns to page 3.
        swipe(a, true);
        until(() -> shown(a, R.id.logo_totol_chat) && chat(a).contains("来吧，问问题考考我吧~~"));
        assertFalse(shown(a, R.id.page_layout));
        swipe(a, true);
        assertTrue(toasted("已经是最后一页了"));
        swipe(a, false);
        until(() -> text(a, R.id.context_read_text_show).equals(P3));
        assertEquals("3", text(a, R.id.page_current));
    }

    @Test
    public void followReadScoresTheRecordingAndUploadsFollowReadStars() throws Exception {
        ElecInnerPageActivity a = reading();
        // Star uploads go to port 5001; r -> r records them and passes the reply through
        // unchanged.
        List<String> stars = route(5001, "/ebook-api/user/saveUserStar", r -> r);
        click(a, R.id.elec_inner_followread);
        until(() -> text(a, R.id.follow_read_org_content).equals(S1));
        // A full-length recording gives the transcript "Tom has a red ball " with its first word
        // in green.
        record(a, 16000);
        until(() -> text(a, R.id.follow_read_user_content).length() > 0);
        Spanned said = (Spanned) ((TextView) a.findViewById(R.id.follow_read_user_content)).getText();
        assertEquals("Tom has a red ball ", said.toString());
        assertEquals(0xFF00FF00, said.getSpans(0, 3, ForegroundColorSpan.class)[0].getForegroundColor());
        until(() -> shown(a, R.id.staraward));
        click(a, R.id.frame_start_award);
        until(() -> !stars.isEmpty());
        // Follow-reading stars upload as type 1, three of them for this score.
        assertEquals(1, star(stars, 0).getInt("type"));
        assertEquals(3, star(stars, 0).getInt("numbers"));
        until(() -> shown(a, R.id.frame_follow_read_play_voice));
        // Leaving the playback moves follow-reading on to the second sentence.
        click(a, R.id.playback_exit);
        until(() -> text(a, R.id.follow_read_org_content).equals(S2));
    }

    @Test
    public void pageQuestionsAreAnsweredThroughTheDictionaryAndTheNextPageFollows() throws Exception {
        ElecInnerPageActivity a = reading();
        List<String> stars = route(5001, "/ebook-api/user/saveUserStar", r -> r);
        // Page 1 has two questions; "bowl" is counted right for each, and each award uploads type
        // 2 with 2 stars.
        for (int i = 0; i < 2; i++) {
            say(a, "bowl");
            // Copied because the lambda below needs an effectively final value.
            int n = i;
            until(() -> shown(a, R.id.staraward));
            assertTrue(chat(a).contains("ball"));
            click(a, R.id.frame_start_award);
            until(() -> stars.size() > n);
            assertEquals(2, star(stars, i).getInt("type"));
            assertEquals(2, star(stars, i).getInt("numbers"));
        }
        // With both questions answered a toast says so and reading moves on to page 2 by itself.
        until(() -> toasted("这一页的问答完成啦"));
        until(() -> text(a, R.id.context_read_text_show).equals(P2));
        assertEquals("2", text(a, R.id.page_current));
    }

    @Test
    public void askingTheRobotShowsAndPlaysItsAnswerAndRatesWithAskStars() throws Exception {
        ElecInnerPageActivity a = reading();
        List<String> stars = route(5001, "/ebook-api/user/saveUserStar", r -> r);
        // Opens asking-the-robot mode, greeted with its opening bubble.
        click(a, R.id.btn_chat);
        until(() -> chat(a).contains("来吧，问问题考考我吧~~"));
        say(a, "What color is the ball");
        // The suggested questions are in the peep text right after the mic tap.
        assertEquals("1. What color is the ball?\n2. What does Tom like to do?\n", text(a, R.id.peep_answer_text));
        // The answer bubble is S1 and a rating dialog opens; confirming it closes it and uploads
        // type 3 with 3 stars.
        until(() -> chat(a).contains(S1) && ShadowDialog.getLatestDialog() instanceof MarkDialog);
        assertTrue(chat(a).contains("What color is the ball"));
        Dialog mark = ShadowDialog.getLatestDialog();
        mark.findViewById(R.id.mark_ok).performClick();
        assertFalse(mark.isShowing());
        until(() -> !stars.isEmpty());
        assertEquals(3, star(stars, 0).getInt("type"));
        assertEquals(3, star(stars, 0).getInt("numbers"));
    }

    @Test
    public void theWholeBookChatShowsTheBookTextAndQuestionsAndAnswersFromAnyPage() throws Exception {
        ElecInnerPageActivity a = reading();
        // Three forward swipes from page 1 pass pages 2 and 3 into the whole-book chat, whose tip
        // shows the whole book text and all four questions.
        for (int i = 0; i < 3; i++) {
            swipe(a, true);
        }
        until(() -> shown(a, R.id.frame_chat_tip_info) && text(a, R.id.chat_tip_info_question).length() > 0);
        assertEquals("绘本内容\nTom has a red ball. He likes to play with it every day. One day the ball rolls into the garden. "
                + "Tom looks for it under the big tree. His dog Max finds the ball. Tom says thank you to Max.",
                text(a, R.id.chat_tip_info_content));
        assertEquals("问题1: What color is the ball?\n问题2: Where does the ball go?\n问题3: Who finds the ball?\n"
                + "问题4: What does Tom say to Max?\n", text(a, R.id.chat_tip_info_question));
        assertFalse(shown(a, R.id.elec_inner_read));
        // Recorded on port 5000; the asked question's upload is expected to carry page 2, and the
        // rating dialog to start at 3 stars.
        List<String> sent = route(5000, "/api/ebook/uploadquestion", r -> r);
        say(a, "Who likes to play every day");
        until(() -> chat(a).contains(S2) && ShadowDialog.getLatestDialog() instanceof MarkDialog);
        assertEquals(2, new JSONObject(sent.get(0)).getInt("page"));
        assertEquals(3, (int) AppHost.field(ShadowDialog.getLatestDialog(), "mStarCount"));
    }

    @Test
    public void theStarCounterShowsTheTotalAddsPickupsAndTellsTheBooksLimit() throws Exception {
        login();
        guidesDone();
        // Seeds 48 type-2 stars for book 1 before opening, so the counter starts at 48; one
        // follow-read award adds 3 to reach 51, with the toast that the book's stars are all
        // taken.
        AppHost.callServer(5000, "ebook-api/user/saveUserStar",
                new JSONObject("{" + auth + "\"bookId\":\"1\",\"bookStars\":[{\"type\":2,\"numbers\":48}]}"));
        ElecInnerPageActivity a = open(1);
        until(() -> text(a, R.id.context_read_text_show).equals(S1));
        until(() -> text(a, R.id.tv_total_award).equals("48"));
        click(a, R.id.elec_inner_followread);
        record(a, 16000);
        until(() -> shown(a, R.id.staraward));
        click(a, R.id.frame_start_award);
        until(() -> text(a, R.id.tv_total_award).equals("51") && toasted("这本绘本的星星已经拿满啦"));
    }

    @Test
    public void firstUseGuidesShowStepByStepAndSkipAllSetsEveryGuide() throws Exception {
        // Without guidesDone the guides come in order: three button tips, each dismissed by
        // tapping the overlay, then the swipe tip, then reading starts.
        login();
        ElecInnerPageActivity a = open(1);
        for (String tip : new String[] {"点击这里可以再听一遍哦~", "点击这里可以进入跟读模式~", "点击这里可以进入提问模式~"}) {
            until(() -> shown(a, R.id.guide_info) && text(a, R.id.guide_info).equals(tip));
            click(a, R.id.frame_user_guide);
        }
        until(() -> shown(a, R.id.guide_info_fingure_slide));
        assertEquals("左右滑动可以进行翻页", text(a, R.id.guide_info_fingure_slide));
        click(a, R.id.frame_user_guide);
        until(() -> text(a, R.id.context_read_text_show).equals(S1));
        assertFalse(shown(a, R.id.frame_user_guide));
        // After the first round only the read guide's first-done flag is set; its done flag stays
        // false.
        assertTrue(Util.getBoolValueFromLocal(app, "is_user_read_guide_first_done"));
        assertFalse(Util.getBoolValueFromLocal(app, "is_user_read_guide_done"));

        // The answer guide follows: the mic tip, then the peep tip, after which the first question
        // is asked.
        until(() -> shown(a, R.id.guide_info_mic) && text(a, R.id.guide_info_mic).startsWith("想一想要怎么回答？"));
        click(a, R.id.frame_user_guide);
        until(() -> shown(a, R.id.guide_info_peep) && text(a, R.id.guide_info_peep).startsWith("问题好难？"));
        click(a, R.id.frame_user_guide);
        until(() -> lastQuestion(a) != null);
        assertTrue(Util.getBoolValueFromLocal(app, "is_user_answer_guide_first_done"));

        click(a, R.id.elec_inner_followread);
        until(() -> shown(a, R.id.guide_info_mic) && text(a, R.id.guide_info_mic).equals("大声念出这句~"));
        // Skip-all on the follow-read guide sets both flags of every guide, and follow-reading
        // then starts at S1 with no overlay.
        click(a, R.id.user_guide_ignore);
        for (String g : GUIDES) {
            assertTrue(Util.getBoolValueFromLocal(app, "is_user_" + g + "_guide_done"));
            assertTrue(Util.getBoolValueFromLocal(app, "is_user_" + g + "_guide_first_done"));
        }
        until(() -> text(a, R.id.follow_read_org_content).equals(S1));
        assertFalse(shown(a, R.id.frame_user_guide));
    }

    @Test
    public void exitConfirmsWithVoiceThenRankingsWithThePuzzlePieceAndBackToTheBook() throws Exception {
        login();
        guidesDone();
        // Seeds one finished read of book 1 (readState 1), which the rankings report as the first
        // puzzle piece.
        AppHost.callServer(5000, "ebook-api/ebook/uploaduserreadbook", new JSONObject("{" + auth + "\"bookId\":1,\"readState\":1}"));
        ElecInnerPageActivity a = open(1);
        swipe(a, true);
        swipe(a, true);
        until(() -> text(a, R.id.context_read_text_show).equals(P3));
        click(a, R.id.btn_back);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof ExitConfirmDialog && exit.isShowing());
        assertEquals("确定要退出阅读吗？", text(exit, R.id.tv_content));
        // The exit dialog comes with a voice prompt that is still playing when it shows.
        assertTrue(((MediaPlayer) AppHost.field(a.tipLongSoundPlayer, "mediaPlayer")).isPlaying());
        // Confirming opens the rankings and stops the reading sound; the total button switches the
        // star title, and exiting starts book 1's detail screen, finishes reading and stores -1 as
        // last-read book.
        exit.findViewById(R.id.btn_yes).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof InnerRankingsDialog);
        Dialog ranks = ShadowDialog.getLatestDialog();
        assertFalse(a.soundPlayer.isPlay());
        assertEquals("本周获得星星", text(ranks, R.id.title_this_get_star));
        until(() -> ranks.findViewById(R.id.frame_puzzle).isShown());
        assertEquals("恭喜你获得第1块拼图碎片！,再读{ 2 }本即可获得下一碎片喽!", text(ranks, R.id.tv_puzzle_result));
        ranks.findViewById(R.id.btn_show_total_bank).performClick();
        assertEquals("累计获得星星", text(ranks, R.id.title_this_get_star));
        ranks.findViewById(R.id.btn_rank_exit).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ElecOpenBookActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, ((BookDetailInfo) next.getSerializableExtra("bookdetail")).getBook_id());
        assertTrue(a.isFinishing());
        assertEquals(-1, Util.getIntValueFromLocal(app, "lastread_bookid"));
    }

    @Test
    public void openingTheBookReportsItAsBeingRead() throws Exception {
        login();
        guidesDone();
        // Read reports go to port 5001; opening sends readState 0 with bookId as the string "1".
        List<String> reads = route(5001, "/ebook-api/ebook/uploaduserreadbook", r -> r);
        open(1);
        // Waits for the flag the app stores once the report is done, so the first recorded body
        // exists before it is read.
        until(() -> Util.getBoolValueFromLocal(app, "is_refresh_my_elec_book"));
        JSONObject read = new JSONObject(reads.get(0));
        assertEquals("1", read.getString("bookId"));
        assertEquals(0, read.getInt("readState"));
    }

    @Test
    public void pauseStopsTheReadingAndResumeReadsThePageAgain() throws Exception {
        ElecInnerPageActivity a = reading();
        String both = S1 + "\n\n" + S2;
        until(() -> text(a, R.id.context_read_text_show).equals(both));
        // Launching another activity pauses the reading screen; the sound stops and the text stays
        // unchanged over 3000 of loop time.
        AppHost.launch(Activity.class);
        assertFalse(a.soundPlayer.isPlay());
        AppHost.runUntil(() -> false, 3000);
        assertEquals(both, text(a, R.id.context_read_text_show));
        // Returning resumes by reading the page again from S1.
        AppHost.back();
        until(() -> text(a, R.id.context_read_text_show).equals(S1));
        until(() -> text(a, R.id.context_read_text_show).equals(both));
    }

    @Test
    public void followReadPlaysBackRetriesScoresLowAndShowsASingleTextPagesSentence() throws Exception {
        login();
        guidesDone();
        // Page 2 is served as a single text read from one clip, for the last part of this test.
        oneClipPage(1, "book/1/p2_s1.wav");
        List<String> stars = route(5001, "/ebook-api/user/saveUserStar", r -> r);
        ElecInnerPageActivity a = open(1);
        until(() -> text(a, R.id.context_read_text_show).equals(S1));
        click(a, R.id.elec_inner_followread);
        // A short recording scores low: the first word turns red-orange and the award uploads 1
        // star.
        record(a, 1000);
        until(() -> shown(a, R.id.staraward));
        Spanned said = (Spanned) ((TextView) a.findViewById(R.id.follow_read_user_content)).getText();
        assertEquals(0xFFEE5D40, said.getSpans(0, 3, ForegroundColorSpan.class)[0].getForegroundColor());
        click(a, R.id.frame_start_award);
        until(() -> !stars.isEmpty() && shown(a, R.id.frame_follow_read_play_voice));
        assertEquals(1, star(stars, 0).getInt("numbers"));
        View again = a.findViewById(R.id.btn_re_follow_read);
        // During playback of the recording the retry button is disabled until playback ends.
        click(a, R.id.btn_re_follow_playback);
        assertFalse(again.isEnabled());
        until(again::isEnabled);
        // Retrying hides the playback frame and resets follow-reading to S1 with an empty
        // transcript and the mic usable again.
        again.performClick();
        assertFalse(shown(a, R.id.frame_follow_read_play_voice));
        until(() -> text(a, R.id.follow_read_org_content).equals(S1) && text(a, R.id.follow_read_user_content).isEmpty()
                && a.findViewById(R.id.dialog_start_record).isEnabled());

        // A single-text page shows its whole text at once, and follow-reading offers that whole
        // text as one sentence.
        String page2 = P2 + " Tom looks for it under the big tree.";
        swipe(a, true);
        until(() -> text(a, R.id.context_read_text_show).equals(page2));
        click(a, R.id.elec_inner_followread);
        until(() -> text(a, R.id.follow_read_org_content).equals(page2));
    }

    @Test
    public void aQuestionMissedTwiceGetsItsAnswerThenTheNextQuestionAndContextFollow() throws Exception {
        ElecInnerPageActivity a = reading();
        // Page 2's first question is one of two, so the right answer is picked to match it.
        swipe(a, true);
        until(() -> lastQuestion(a) != null);
        String first = lastQuestion(a);
        String right = first.equals("Where does the ball go?") ? "The ball rolls into the garden." : "It rolls into the garden.";
        View peep = a.findViewById(R.id.peep_answer);
        until(peep::isShown);
        // A press at x 10 slides the peep tab out, showing the right answer first; a press at its
        // right edge slides it back.
        touch(peep, 10);
        until(() -> peep.getTranslationX() == 740);
        assertTrue(text(a, R.id.peep_answer_text).startsWith("1. " + right + "\n2. "));
        touch(peep, peep.getWidth() - 1);
        until(() -> peep.getTranslationX() == 0);

        // Pausing and resuming asks the open question again, so it has been asked twice.
        AppHost.launch(Activity.class);
        AppHost.back();
        until(() -> asked(a, first) == 2);
        say(a, "");
        until(() -> chat(a).contains("I didn't hear you clearly，try again！") && asked(a, first) == 3);
        say(a, "I don't know");
        until(() -> shown(a, R.id.staraward));
        click(a, R.id.frame_start_award);
        until(() -> asked(a, first) == 4);
        say(a, "I don't know");
        until(() -> shown(a, R.id.staraward));
        click(a, R.id.frame_start_award);
        until(() -> chat(a).contains(right));
        until(() -> lastQuestion(a) != null && !first.equals(lastQuestion(a)));
        assertTrue(lastQuestion(a).equals("Where does the ball go?") || lastQuestion(a).equals("What does the ball do?"));
        // Answering the second question leads to one of page 2's third-question variants, still on
        // page 2.
        say(a, "The ball rolls into the garden");
        until(() -> shown(a, R.id.staraward));
        click(a, R.id.frame_start_award);
        until(() -> "Where does Tom look for the ball?".equals(lastQuestion(a)) || "Is the tree big or small?".equals(lastQuestion(a)));
        assertEquals("2", text(a, R.id.page_current));
    }

    @Test
    public void withRatingOffTheRobotsAnswerGivesAStarAwardAndANotHeardQuestionIsAskedAgain() throws Exception {
        ElecInnerPageActivity a = reading();
        List<String> stars = route(5001, "/ebook-api/user/saveUserStar", r -> r);
        click(a, R.id.btn_chat);
        until(() -> chat(a).contains("来吧，问问题考考我吧~~"));
        // Turns rating off, so an answer gives a star award instead of the rating dialog.
        click(a, R.id.ask_mark);
        // Silence first gets the not-heard reply, and the next question is asked again and
        // answered with S1.
        say(a, "");
        until(() -> chat(a).contains("I didn't hear you clearly，try again！"));
        say(a, "What does Tom have");
        until(() -> chat(a).contains(S1) && shown(a, R.id.staraward));
        click(a, R.id.frame_start_award);
        until(() -> !stars.isEmpty());
        assertEquals(3, star(stars, 0).getInt("type"));
        assertEquals(3, star(stars, 0).getInt("numbers"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof MarkDialog);
    }

    @Test
    public void askGuidesShowTheMicAndTipsAndSkippingTheWholeBookOneStartsTheWholeBookChat() throws Exception {
        login();
        guidesDone();
        // Only the two ask guides are reset, so only they appear.
        Util.saveValueToLocal(app, "is_user_page_ask_guide_done", false);
        Util.saveValueToLocal(app, "is_user_total_ask_guide_done", false);
        ElecInnerPageActivity a = open(1);
        until(() -> text(a, R.id.context_read_text_show).equals(S1));
        click(a, R.id.btn_chat);
        // Asking mode shows the mic tip and then the peep tip before its greeting.
        until(() -> shown(a, R.id.guide_info_mic) && text(a, R.id.guide_info_mic).equals("点击这里可以向机器人提问哦~"));
        click(a, R.id.frame_user_guide);
        until(() -> shown(a, R.id.page_chat_guide_info_peep));
        assertEquals("想不到问什么？\n没关系，点击这里看可以问什么~", text(a, R.id.page_chat_guide_info_peep));
        click(a, R.id.frame_user_guide);
        until(() -> chat(a).contains("来吧，问问题考考我吧~~"));
        assertFalse(shown(a, R.id.frame_user_guide));
        for (int i = 0; i < 3; i++) {
            swipe(a, true);
        }
        // In the whole-book chat the mic tip shows again, then the reference-questions tip;
        // skip-all ends the guide, opens the chat with the book text and sets the total-ask done
        // flag.
        until(() -> shown(a, R.id.guide_info_mic) && text(a, R.id.guide_info_mic).equals("点击这里可以向机器人提问哦~"));
        click(a, R.id.frame_user_guide);
        until(() -> shown(a, R.id.global_ask_tip_info));
        assertEquals("实在想不出？没关系，点点看这里有参考的问题哦~", text(a, R.id.global_ask_tip_info));
        click(a, R.id.user_guide_ignore);
        until(() -> text(a, R.id.chat_tip_info_content).startsWith("绘本内容\n") && shown(a, R.id.logo_totol_chat));
        assertFalse(shown(a, R.id.frame_user_guide));
        assertTrue(Util.getBoolValueFromLocal(app, "is_user_total_ask_guide_done"));
    }

    @Test
    public void aVisitorLeavesAtOnceWithoutRankings() throws Exception {
        app = AppHost.prepare();
        // A guest login stored without registering.
        user("guest", "ff8081816ddcc546016ddd69f7c50000", "111");
        guidesDone();
        ElecInnerPageActivity a = open(1);
        until(() -> text(a, R.id.context_read_text_show).equals(S1));
        click(a, R.id.btn_back);
        // A guest's confirmed exit finishes at once and starts the detail screen, with no rankings
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        until(a::isFinishing);
        assertEquals(ElecOpenBookActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog() instanceof InnerRankingsDialog);
    }

    @Test
    public void rankingsShareGivesShareStarsOnTheWeChatResultAndTheLastPieceMailsTheReward() throws Exception {
        login();
        guidesDone();
        // Eleven finished reads seeded before opening; with them the rankings report all six
        // pieces and show the mail button.
        for (int i = 0; i < 11; i++) {
            AppHost.callServer(5000, "ebook-api/ebook/uploaduserreadbook", new JSONObject("{" + auth + "\"bookId\":1,\"readState\":1}"));
        }
        List<String> stars = route(5001, "/ebook-api/user/saveUserStar", r -> r);
        ElecInnerPageActivity a = open(1);
        swipe(a, true);
        swipe(a, true);
        until(() -> text(a, R.id.context_read_text_show).equals(P3));
        click(a, R.id.btn_back);
        Dialog exit = ShadowDialog.getLatestDialog();
        // Declining closes the exit dialog and leaves reading as it was; the second back is
        // confirmed.
        exit.findViewById(R.id.btn_no).performClick();
        assertFalse(exit.isShowing());
        click(a, R.id.btn_back);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof InnerRankingsDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_mail_to_me).isShown());
        Dialog ranks = ShadowDialog.getLatestDialog();
        assertEquals("恭喜你集齐了全部6块拼图碎片！奖品将邮寄给你，请填写收件地址。", text(ranks, R.id.tv_puzzle_result));
        // The mail button starts the address screen.
        ranks.findViewById(R.id.btn_mail_to_me).performClick();
        assertEquals(UserAddressInfoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ranks.findViewById(R.id.btn_rank_share).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.share_dialog_btn_wx));
        // A WeChat send-message response with transaction "webpage1", delivered to WXEntryActivity
        // as from WeChat; after returning, the share toast shows and type 5 with 3 stars is
        // uploaded.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.transaction = "webpage1";
        AppHost.launch(WXEntryActivity.class, AppHost.fromWeChat(WXEntryActivity.class, resp));
        AppHost.back();
        until(() -> toasted("恭喜获得3颗星星！"));
        assertEquals(5, star(stars, 0).getInt("type"));
        assertEquals(3, star(stars, 0).getInt("numbers"));
    }

    @Test
    public void theTranslationTappedBetweenTwoSentencesIsHeardAndTheReadingGoesOn() throws Exception {
        ElecInnerPageActivity a = reading();
        // Waits for the first clip to play and then stop, so the tap falls between two sentences.
        until(a.soundPlayer::isPlay);
        until(() -> !a.soundPlayer.isPlay());
        // Advances the paused main looper by 800 ms, running what falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // The translation shows at once and reading then goes on with both sentences and the next
        // pass.
        click(a, R.id.text_translation);
        assertEquals("汤姆有一个红色的球。", text(a, R.id.context_read_text_show));
        until(() -> text(a, R.id.context_read_text_show).equals(S1 + "\n\n" + S2));
        until(() -> text(a, R.id.context_read_text_show).equals(S1));
    }

    @Test
    public void aSentenceWhoseClipFailsIsLeftOnceAndTheNextOnePlaysToItsEnd() throws Exception {
        login();
        guidesDone();
        // Every clip lasts 300 ms with no preparation delay; only page 1's first sentence clip
        // errors at 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo clip = new ShadowMediaPlayer.MediaInfo(300, 0);
            if (DataSource.toDataSource(((MainApp) app).getCurBookResourceDir() + "/p1_s1.wav").equals(source)) {
                clip.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return clip;
        });
        ElecInnerPageActivity a = open(1);
        until(() -> text(a, R.id.context_read_text_show).equals(S1));
        long[] both = bothShownFor(a);
        until(() -> both[1] >= 0);
        // The message carries the measured time. At least 1000 with both sentences shown means the
        // second clip was not cut short by the first one's error.
        assertTrue(both[1] + " ms", both[1] >= 1000);
    }

    @Test
    public void aSentenceClipWhoseDownloadBreaksOffIsNotKeptAndTheReadingGoesOn() throws Exception {
        login();
        guidesDone();
        // Page 1's first clip is renamed to a file not in the unpacked package, so the app has to
        // download it.
        route(5000, "/api/ebook/getbookdetail", r -> {
            JSONObject d = new JSONObject(r);
            d.getJSONArray("pages").getJSONObject(0).getJSONArray("page_text_audio_arr").put(0, "book/1/p1_s1_new.wav");
            return d.toString();
        });
        String clip = "/ebook-bucket/book/1/p1_s1_new.wav";
        HttpServer store = AppHost.server(5000);
        routed.add(() -> store.removeContext(clip));
        store.createContext(clip, x -> {
            // Declares 16000 bytes but writes 1000 before closing.
            x.sendResponseHeaders(200, 16000);
            x.getResponseBody().write(new byte[1000]);
            x.close();    // the connection drops before the whole clip came
        });
        ElecInnerPageActivity a = open(1);
        until(() -> text(a, R.id.context_read_text_show).equals(S1 + "\n\n" + S2));
        // The partly downloaded clip is not left in the book's directory.
        assertFalse(new File(((MainApp) app).getCurBookResourceDir(), "p1_s1_new.wav").exists());
    }

    @Test
    public void aFollowReadRecordingStoppedAtTheMicStopsListeningForTheVoice() throws Exception {
        ElecInnerPageActivity a = reading();
        click(a, R.id.elec_inner_followread);
        until(() -> text(a, R.id.follow_read_org_content).equals(S1));
        record(a, 16000);
        // The SDK's mic handler and its status-poll runnable, read reflectively.
        Object sdk = AppHost.field(a.mTalsatecEngine, "mTalsaTecSdk");
        Handler mic = AppHost.field(sdk, "mMicHandler");
        Runnable poll = AppHost.field(sdk, "mUpdateMicStatusTimer");
        // After the stopping tap the poll must no longer be scheduled; the transcript appears
        // after that.
        until(() -> !mic.hasCallbacks(poll));
        until(() -> text(a, R.id.follow_read_user_content).length() > 0);
    }

    @Test
    public void aPageReadTwiceFromOneClipAndLeftEarlyLeavesNoRepeatToTheNextPage() throws Exception {
        login();
        guidesDone();
        // Page 1 becomes one clip, and every clip lasts 1000 ms with no preparation delay.
        oneClipPage(0, "book/1/p1_s1.wav");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ElecInnerPageActivity a = open(1);
        until(() -> a.soundPlayer.isPlay());
        // The swipe happens while page 1's clip plays, so page 2 starts while page 1 is left
        // early.
        swipe(a, true);
        until(() -> text(a, R.id.context_read_text_show).equals(P2));
        long shown = SystemClock.uptimeMillis();
        until(() -> text(a, R.id.context_read_text_show).startsWith(P2 + "\n\n"));
        // its clip (1 s) and the pause (1 s), not the clip twice
        long took = SystemClock.uptimeMillis() - shown;
        // 2500 leaves 500 over the expected 2000 of one clip and one pause.
        assertTrue(took + " ms", took < 2500);
    }
}
