/*
 * Robolectric start-up tests. The first checks that the manifest's application object is the
 * MainApp singleton and that its resource directory exists. The second launches WelcomeActivity
 * with no stored login and follows the activity starts until LoginActivity shows its login button
 * and username field.
 */
package com.ralsadex.chatrobot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.ralsadex.chatrobot.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Runs on the JVM with a 960 by 540 dp landscape configuration, so landscape layouts and resources
 * are the ones chosen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class StartTest {

    @Test
    public void applicationFromManifestStarts() {
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        assertSame(app, MainApp.getInstance());
        assertTrue(new File(app.getResourceDir()).isDirectory());
    }

    @Test
    public void startWithoutStoredLoginEndsOnLoginScreen() {
        AppHost.prepare();
        AppHost.launch(WelcomeActivity.class);
        LoginActivity login = AppHost.followTo(LoginActivity.class, 8000);
        assertNotNull(login);
        Button loginButton = login.findViewById(R.id.login);
        assertTrue(loginButton.isShown());
        assertTrue(login.findViewById(R.id.username).isShown());
        assertEquals(LoginActivity.class, login.getClass());
    }
}
