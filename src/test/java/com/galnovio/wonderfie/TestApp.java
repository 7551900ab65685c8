package com.galnovio.wonderfie;

/**
 * The app as each test starts it: a fresh install in a fresh process. Robolectric makes a new
 * application and data folder per test but keeps static fields, so the singletons that hold the
 * previous test's state are cleared before WFApp starts.
 */
public class TestApp extends WFApp {

    @Override
    public void onCreate() {
        // Must run before super.onCreate() so that WFApp builds its singletons fresh rather than
        // reusing the last test's.
        TestSupport.freshProcess();
        super.onCreate();
    }
}
