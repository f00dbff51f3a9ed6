package com.ralsadex.chatrobot;

import com.facebook.soloader.SoLoader;

/**
 * The host's part of the application under Robolectric, picked up automatically in its place: there is no
 * native library folder here, so SoLoader (which Fresco starts) is put in test mode before MainApp runs.
 */
public class TestMainApp extends MainApp {
    public TestMainApp() {
        SoLoader.setInTestMode();
    }
}
