/*
 * Starts the activity once with its log copied to standard output; nothing is asserted.
 */
package com.example.agin.facerecsdk;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts MainActivity under Robolectric, which is the Android host here, and prints its log. Not a
 * test: run it as README says.
 */
public class StartApp extends SdkTest {
    @Test
    public void start() {
        // The stream is set before setup so that start-up log lines reach the console.
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(MainActivity.class).setup();
    }
}
