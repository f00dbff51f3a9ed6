package com.ralsadex.chatrobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsadex.chatrobot.CommUtil.UpgradeManager;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.apache.shiro.crypto.hash.Md5Hash;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/**
 * The host's part for runs and tests, and no more: what Android and a person supply around the app
 * (the backend stand-in, media info for the player, granted permissions, starting the activities
 * the app asks for, letting the clock run, what the WeChat app sends back); and the helpers the test classes share
 * (setup through the stand-in's own API, the login the app stores, reading views and fields).
 */
public final class AppHost {
    private static ActivityController<? extends Activity> front;

    private AppHost() {
    }

    public static Application prepare() {
        front = null;
        // a device runs one process per start: the singleton must not keep an earlier test's Application
        try {
            Field f = UpgradeManager.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        StubServer.startOnce();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return app;
    }

    /** Starts the activity in front; the one that was in front is paused and stopped, and destroyed when it finished. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<? extends Activity> previous = front;
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        front = controller;
        controller.setup();
        if (previous != null && !previous.get().isDestroyed()) {
            previous.pause().stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
            }
        }
        under = previous != null && !previous.get().isDestroyed() ? previous : null;
        return controller.get();
    }

    public static <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    private static ActivityController<? extends Activity> under;

    /**
     * The front activity has finished (e.g. WeChat's answer screen, a crop screen): as Android does, it is destroyed
     * and the activity it was launched over comes back to front (restarted and resumed), which is returned.
     */
    public static Activity back() {
        front.pause().stop().destroy();
        front = under.restart().resume().topActivityResumed(true);
        under = null;
        return front.get();
    }

    /** Builds the activity the app started last, as Android would, or returns null when none was started. */
    public static Activity follow() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return launch(cls, next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper, its clock and the app's own threads run until the condition holds. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Runs until the app starts an activity of the given class, builds it and returns it. */
    public static <T extends Activity> T followTo(Class<T> cls, long timeoutMs) {
        Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(cls.getName()), timeoutMs);
        Activity a = follow();
        return cls.isInstance(a) ? cls.cast(a) : null;
    }

    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View v, List<String> texts) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    /**
     * What the WeChat app sends back to the app's entry activity (WXEntryActivity, WXPayEntryActivity) with its answer:
     * the answer's bundle and the message fields the SDK's IWXAPI.handleIntent checks (token key, checksum).
     */
    public static Intent fromWeChat(Class<? extends Activity> entry, BaseResp resp) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        return new Intent(RuntimeEnvironment.getApplication(), entry).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"));
    }

    /** The stand-in server on that port (a test may put its own routes on it for a while). */
    public static HttpServer server(int port) {
        return (HttpServer) System.getProperties().get("stubs.server." + port);
    }

    /** The stand-in on that port answers these paths with the given status and body until the contexts are removed. */
    public static HttpServer replace(int port, int status, String body, String... paths) {
        HttpServer server = server(port);
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        for (String path : paths) {
            server.createContext(path, x -> {
                x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
                x.getResponseBody().write(b);
                x.close();
            });
        }
        return server;
    }

    /** Test setup through the stand-in server's own API: posts the JSON body and parses its one-line JSON reply. */
    public static JSONObject callServer(int port, String path, JSONObject body) {
        try {
            return new JSONObject(callServer(port, path, "application/json", body.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The same, the body given as its keys and values in turn. */
    public static JSONObject callServer(int port, String path, Object... keysAndValues) {
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                body.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return callServer(port, path, body);
    }

    /** Posts the body of that content type to the stand-in server on 127.0.0.1 and returns its reply. */
    public static String callServer(int port, String path, String type, byte[] body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A fresh account on the stand-in, registered as the app registers it (password hashed with the phone, channel "0"). */
    public static JSONObject register(String phone, String password) {
        JSONObject reply = callServer(5001, "ebook-api/auth/register", "phone", phone,
                "password", new Md5Hash(password, phone).toHex(), "channel", "0");
        assertEquals(0, reply.optInt("returnCode", -1));
        return reply;
    }

    /** The login the device keeps through MainApp's setters, which the start logs in with. */
    public static void storeLogin(String phone, String password) {
        MainApp app = MainApp.getInstance();
        app.setPhoneNum(phone);
        app.setPassword(password);
    }

    /** The login as the app stores it after logging in: also the user id and token the server gave. */
    public static void storeLogin(String phone, String password, String userId, String token) {
        storeLogin(phone, password);
        MainApp.getInstance().setCurUserId(userId);
        MainApp.getInstance().setCurUserToken(token);
    }

    /** Runs until the latest toast says the text. */
    public static boolean untilToast(String text, long timeoutMs) {
        return runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), timeoutMs);
    }

    /** Runs until the app starts an activity and takes its intent off the queue. */
    public static Intent nextStarted(long timeoutMs) {
        Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMs);
        assertNotNull(next[0]);
        return next[0];
    }

    /** The text of the TextView with that id on the screen (an activity or a dialog). */
    public static String text(Object screen, int id) {
        View v = screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The first view of that class in the tree under v, depth first, or null. */
    public static <T> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), cls);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** A field of the object, declared by its class or a superclass, read by reflection. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (ReflectiveOperationException e) {
                if (!(e instanceof NoSuchFieldException) || c.getSuperclass() == null) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
