/*
 * Drives the VIP purchase flow under Robolectric: the home screen's VIP logo, the card list, the
 * confirm screen, the hand-off to WeChat and WeChat's pay answer, against HTTP servers that
 * AppHost reaches on ports 5000 and 5001. Each test logs in through openVipCards, then clicks
 * views and moves between activities with AppHost.followTo, runUntil and back, polling wherever a
 * screen loads asynchronously. When a test must see or change what the server answers, it adds a
 * handler for one path to the port 5001 server and removes it in a finally block. installWeChat
 * and fromWeChat fake the WeChat side: its installed package and its reply intent.
 */
package com.ralsadex.chatrobot;

import static com.ralsadex.chatrobot.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.chatrobot.WXOperation.PayConfirmActivity;
import com.ralsadex.chatrobot.WXOperation.PayResultActivity;
import com.ralsadex.chatrobot.WXOperation.WXPayActivity;
import com.ralsadex.chatrobot.ui.login.InviteCodeActivity;
import com.ralsadex.chatrobot.wxapi.WXPayEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Issue 13: VIP purchase through WeChat pay, as far as an order the stand-in reports unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class VipPurchaseJobsTest {
    /**
     * These are the handler paths added to the port 5001 server; ORDER.substring(1) drops the
     * leading slash when the same path is forwarded to port 5000 through AppHost.callServer.
     */
    private static final String QUERY = "/ebook-api/order/wechatorderquery", ORDER = "/ebook-api/order/getwechatorder";
    private MainApp app;

    @Before
    public void setUp() {
        // prepare runs before each test and before the app instance is read; app then serves
        // shadowOf lookups, the stored order id, VIP days and local broadcasts.
        AppHost.prepare();
        app = MainApp.getInstance();
    }

    /** Job 1: a new user sees the stand-in's week, month and year cards with their prices, texts and pictures, and the invite button. */
    @Test
    public void vipCardsShowTheStandInCardsAndTheInviteButton() throws Exception {
        AppHost.register("13613130001", "123456");
        WXPayActivity pay = openVipCards("13613130001");
        assertTrue(AppHost.visibleTexts(pay.getWindow().getDecorView()).containsAll(Arrays.asList("9元/周",
                "7天畅读全部VIP绘本", "30元/月", "30天畅读全部VIP绘本", "198元/年", "365天畅读全部VIP绘本")));
        // Card pictures load asynchronously, so runUntil polls for up to 5000 ms until every card
        // view holds a drawable not made from its placeholder resource.
        assertTrue(AppHost.runUntil(() -> loaded(pay, R.id.week_card_bg, R.drawable.week_card)
                && loaded(pay, R.id.month_card_bg_img, R.drawable.month_card_bg)
                && loaded(pay, R.id.year_card_bg, R.drawable.year_card), 5000));
        // Without a coupon, neither the discount end date nor the struck-through old price is
        // shown.
        assertFalse(pay.findViewById(R.id.discount_times_txt).isShown());
        assertFalse(pay.findViewById(R.id.old_price_tips).isShown());

        pay.findViewById(R.id.invite_discount_img).performClick();
        // getNextStartedActivity pops the next start intent recorded on the shadow application,
        // which here is the one fired by the click above.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(InviteCodeActivity.class.getName(), next.getComponent().getClassName());
        // The default of 0 means a missing extra fails the check rather than passing by chance.
        assertEquals(2, next.getIntExtra("input_type", 0));
    }

    /**
     * Job 1 with a coupon (小红's READ2024, 80 %), then job 2: the chosen year card and its price on the confirm screen;
     * without the WeChat app the pay button gives its message and asks the stand-in for no order.
     */
    @Test
    public void couponYearCardReachesPayConfirmWhichNeedsTheWeChatApp() throws Exception {
        // This account is not registered here, so it must already exist on the server with its
        // coupon attached.
        WXPayActivity pay = openVipCards("13900139000");
        // The discounted price appears only after the cards load, so it is polled; it is 158
        // against the list price of 198.
        assertTrue(AppHost.runUntil(() -> text(pay, R.id.btn_buy_year_card).equals("158元/年"), 3000));
        TextView oldPrice = pay.findViewById(R.id.old_price_tips);
        assertTrue(oldPrice.isShown());
        assertEquals("198元/年", oldPrice.getText().toString());
        // The bitwise test checks the strike-through bit alone, whatever other paint flags are
        // set.
        assertTrue((oldPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("优惠结束日期:2099-12-31", text(pay, R.id.discount_times_txt));
        assertFalse(pay.findViewById(R.id.invite_discount_img).isShown());

        pay.findViewById(R.id.btn_buy_year_card).performClick();
        PayConfirmActivity confirm = AppHost.followTo(PayConfirmActivity.class, 1000);
        // List equality checks both the order of the shown texts and that no other text is
        // visible.
        assertEquals(Arrays.asList("确认订单", "158元/年", "年卡权益说明:", "365天畅读全部VIP绘本"),
                AppHost.visibleTexts(confirm.getWindow().getDecorView()));
        assertFalse(confirm.findViewById(R.id.pay_confirm_invite_discount_img).isShown());

        confirm.findViewById(R.id.pay_confirm_btn).performClick();
        // A condition that is never true just lets 500 ms of main-looper work run, so the click's
        // toast and view changes can settle.
        AppHost.runUntil(() -> false, 500);
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
        assertFalse(confirm.findViewById(R.id.pay_confirm_loading).isShown());
        // No order id is stored, which shows that no order request was made while WeChat is
        // absent.
        assertNull(app.getOrderId());
        assertFalse(confirm.isFinishing());
    }

    /**
     * Job 2 with a coupon taken on the confirm screen (BOOK2024, 50 off the year card): the confirm screen shows the
     * discounted price and the order the stand-in receives carries it.
     */
    @Test
    public void couponTakenOnPayConfirmDiscountsThePriceAndTheOrder() throws Exception {
        // The account is registered so the coupon code can be applied to it.
        AppHost.register("13613130004", "123456");
        WXPayActivity pay = openVipCards("13613130004");
        pay.findViewById(R.id.btn_buy_year_card).performClick();
        PayConfirmActivity confirm = AppHost.followTo(PayConfirmActivity.class, 1000);
        assertEquals("198元/年", text(confirm, R.id.pay_confirm_price_txt));
        confirm.findViewById(R.id.pay_confirm_invite_discount_img).performClick();
        InviteCodeActivity invite = AppHost.followTo(InviteCodeActivity.class, 1000);
        ((TextView) invite.findViewById(R.id.invite_code_edit)).setText("BOOK2024");
        invite.findViewById(R.id.invite_confirm_btn).performClick();
        assertTrue(AppHost.runUntil(invite::isFinishing, 5000));
        // back returns the activity on top once the invite screen closes, and it must be the same
        // confirm instance.
        assertEquals(confirm, AppHost.back());
        // 198 less 50 gives 148; the confirm screen updates asynchronously, so the new price is
        // polled.
        assertTrue(AppHost.runUntil(() -> text(confirm, R.id.pay_confirm_price_txt).equals("148元/年"), 5000));
        assertFalse(confirm.findViewById(R.id.pay_confirm_invite_discount_img).isShown());

        // A one-element array lets the handler, which runs on the server's thread, hand the
        // request body back to the test.
        String[] sent = new String[1];
        HttpServer server = AppHost.server(5001);
        // The handler records the order request and forwards it unchanged to the port 5000 server,
        // then replies with that server's answer, so the app still gets a real order while the
        // test reads what was sent.
        server.createContext(ORDER, x -> {
            sent[0] = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] b = AppHost.callServer(5000, ORDER.substring(1), "application/json", sent[0].getBytes(StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        try {
            // WeChat must be installed before the click; otherwise the pay button only shows its
            // not-installed message.
            installWeChat();
            confirm.findViewById(R.id.pay_confirm_btn).performClick();
            // nextStarted waits up to 5000 ms for the intent to the WeChat package; the assertions
            // on sent[0] below rely on the order request having been received by then.
            assertEquals("com.tencent.mm", AppHost.nextStarted(5000).getComponent().getPackageName());
            JSONObject order = new JSONObject(sent[0]);
            assertEquals(148.0, order.getDouble("orderPayAmount"), 0.001);
            assertEquals("BOOK2024", order.getString("ccCode"));
        } finally {
            server.removeContext(ORDER);
        }
    }

    /**
     * Jobs 2 and 3 on a phone with the WeChat app: the month card's order is made on the stand-in and its PayReq handed
     * to WeChat; WeChat's answer: cancelled, paid but the stand-in's order unpaid, paid with the order marked paid here.
     */
    @Test
    public void weChatPayResultIsCheckedAgainstTheOrder() throws Exception {
        // register returns the user JSON whose userId and token are needed later to query the
        // order directly.
        JSONObject user = AppHost.register("13613130003", "123456");
        WXPayActivity pay = openVipCards("13613130003");
        pay.findViewById(R.id.btn_buy_month_card).performClick();
        PayConfirmActivity confirm = AppHost.followTo(PayConfirmActivity.class, 1000);
        assertEquals(Arrays.asList("确认订单", "30元/月", "月卡权益说明:", "30天畅读全部VIP绘本"),
                AppHost.visibleTexts(confirm.getWindow().getDecorView()));

        installWeChat();
        confirm.findViewById(R.id.pay_confirm_btn).performClick();
        Intent toWeChat = AppHost.nextStarted(5000);
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // fromBundle reads the request fields back from the extras of the intent handed to WeChat.
        PayReq req = new PayReq();
        req.fromBundle(toWeChat.getExtras());
        assertEquals("YOUR_WECHAT_APP_ID", req.appId);
        assertEquals("1900000000", req.partnerId);
        assertEquals("Sign=WXPay", req.packageValue);
        assertTrue(req.prepayId.startsWith("wx"));
        assertTrue(confirm.isFinishing());
        String orderId = app.getOrderId();
        // Queried straight from the server, the new order is still NOTPAY because no payment has
        // happened.
        JSONObject order = AppHost.callServer(5001, "ebook-api/order/wechatorderquery", "user_id", user.getString("userId"),
                "token", user.getString("token"), "orderId", orderId);
        assertEquals("NOTPAY", order.getString("tradeState"));

        // errCode -2 is the SDK's user-cancel code: the entry screen shows its toast and is
        // already finishing when launch returns.
        Activity entry = AppHost.launch(WXPayEntryActivity.class, fromWeChat(req, -2));
        assertEquals("未完成微信支付订单", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());

        // errCode 0 reports success, but the server still holds the order unpaid, so the check
        // fails: a failure toast and no result screen.
        Activity unpaid = AppHost.launch(WXPayEntryActivity.class, fromWeChat(req, 0));
        assertTrue(AppHost.runUntil(unpaid::isFinishing, 5000));
        assertEquals("查询支付结果失败,", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // From here the QUERY handler answers SUCCESS with 30 VIP days for this order id, so the
        // same success reply now passes the check.
        String[] asked = new String[1];
        HttpServer server = AppHost.server(5001);
        server.createContext(QUERY, x -> {
            asked[0] = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] b = ("{\"returnCode\":\"0\",\"orderId\":\"" + orderId + "\",\"tradeState\":\"SUCCESS\",\"vipDays\":30}")
                    .getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        // The receiver counts local broadcasts of the user-info action, which show that user data
        // was reloaded after payment.
        int[] reloads = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloads[0]++;
            }
        }, new IntentFilter("com.ralsadex.chatrobot.MainAppGotUserInfo"));
        try {
            AppHost.launch(WXPayEntryActivity.class, fromWeChat(req, 0));
            PayResultActivity result = AppHost.followTo(PayResultActivity.class, 5000);
            assertNotNull(result);
            // The query body must name the order the confirm screen created.
            assertEquals(orderId, new JSONObject(asked[0]).getString("orderId"));
            assertEquals(Arrays.asList("支付成功", "月卡增加VIP天数:", "30天", "月卡权益说明:",
                    app.getString(R.string.month_explain_text)), AppHost.visibleTexts(result.getWindow().getDecorView()));
            assertEquals(30, app.getVipDays());
            // The broadcast may arrive after the result screen opens, so the count is polled.
            assertTrue(AppHost.runUntil(() -> reloads[0] > 0, 5000));
        } finally {
            server.removeContext(QUERY);
        }
    }

    // ---- helpers

    /** A stored login as a new user's device keeps it; the start logs in, the home screen's VIP logo opens the cards. */
    private WXPayActivity openVipCards(String phone) {
        // The stored login lets WelcomeActivity sign in by itself and go on to MyElecBookActivity,
        // waited for up to 10000 ms.
        AppHost.storeLogin(phone, "123456");
        AppHost.launch(WelcomeActivity.class);
        MyElecBookActivity home = AppHost.followTo(MyElecBookActivity.class, 10000);
        home.findViewById(R.id.iv_vip_logo).performClick();
        WXPayActivity pay = AppHost.followTo(WXPayActivity.class, 1000);
        // The cards are ready once the loading view is hidden; callers read texts and click only
        // after this.
        assertTrue(AppHost.runUntil(() -> !pay.findViewById(R.id.vip_card_loading).isShown(), 5000));
        return pay;
    }

    /** The card's picture is the one fetched from the stand-in's object store, not the placeholder. */
    private static boolean loaded(Activity a, int id, int placeholder) {
        ImageView v = a.findViewById(id);
        // Robolectric's drawable shadow records the resource id a drawable was made from, so any
        // drawable not made from the placeholder counts as loaded.
        return v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() != placeholder;
    }

    /** The WeChat app on this phone, as the SDK finds it (package and the meta-data naming its pay screen). */
    private void installWeChat() {
        // Registering the package in the shadow package manager makes it visible to package
        // queries made during this test.
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.packageName = "com.tencent.mm";
        wx.applicationInfo.metaData = new Bundle();
        wx.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(app.getPackageManager()).installPackage(wx);
    }

    /** WeChat's answer to the PayReq, as the WeChat app sends it to WXPayEntryActivity. */
    private static Intent fromWeChat(PayReq req, int errCode) {
        // prepayId and extData are copied from the request so the reply matches the order handed
        // to WeChat; errCode picks the outcome.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = req.prepayId;
        resp.extData = req.extData;
        return AppHost.fromWeChat(WXPayEntryActivity.class, resp);
    }
}
