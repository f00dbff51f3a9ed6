package com.ralsadex.chatrobot;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/**
 * The host's part for runs and tests, and no more: what Android and a person supply around the app
 * (the backend stand-in, media info for the player, granted permissions, starting the activities
 * the app asks for, letting the clock run).
 */
public final class AppHost {
    private static ActivityController<? extends Activity> front;

    private AppHost() {
    }

    public static Application prepare() {
        front = null;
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
}
