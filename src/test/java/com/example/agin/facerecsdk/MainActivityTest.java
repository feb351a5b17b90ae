/*
 * Starts MainActivity under Robolectric with a fixed ANDROID_ID. It checks the key request written
 * to external storage, the log lines under the TestSdk tag and that destroying the activity
 * destroys its detector.
 */
package com.example.agin.facerecsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.provider.Settings;
import android.view.ViewGroup;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends SdkTest {
    @Test
    public void startWritesTheKeyRequestLogsTheRefusedLicenceAndDestroyReleasesTheDetector() throws Exception {
        // A fixed device ID makes the key file's content predictable.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        File key = new File(Environment.getExternalStorageDirectory(), "license_key.txt");
        // The key file holds the hex form of the ID string's bytes.
        assertEquals(HexFormat.of().formatHex("9774d56d682e549c".getBytes()), Files.readString(key.toPath()));
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TestSdk")) {
            logs.add(item.msg);
        }
        // The order is fixed: "0" is logged first, then the refusal message.
        assertEquals(List.of("0", "sdk不合法"), logs);

        controller.destroy();
        // The detector is a private field, read by reflection.
        assertTrue(ReflectionHelpers.<DetectHandler>getField(activity, "detector").isDestroy());
    }
}
