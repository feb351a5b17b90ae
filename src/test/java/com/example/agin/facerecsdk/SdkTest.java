/*
 * Shared helpers turn fixture names into a file path, raw bytes or a DetectResult, and find a rect
 * near expected coordinates. Detection results are taken as they are, without checking return
 * codes.
 */
package com.example.agin.facerecsdk;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One Robolectric configuration for every test class, since the JNI library loads into one class
 * loader only. Loads the library first, as every user of the SDK does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    static {
        System.loadLibrary("facerecsdk_java");
    }

    static String path(String name) {
        // A missing fixture makes getResource return null, so this throws NullPointerException
        // instead of returning a path.
        return SdkTest.class.getResource("/" + name).getPath();
    }

    static byte[] bytes(String name) throws IOException {
        return Files.readAllBytes(Paths.get(path(name)));
    }

    static DetectResult detect(DetectHandler detector, String name) {
        DetectResult result = new DetectResult();
        // The return code is ignored; on failure the caller gets whatever the result holds, empty
        // for no face.
        detector.faceDetector(path(name), result);
        return result;
    }

    /** The rect of result that lies within tolerance of (left, top) with the given side. */
    static FaceRect_t face(DetectResult result, int left, int top, int side, int tolerance) {
        for (FaceRect_t rect : result.getRects()) {
            // Right and bottom are compared against left + side and top + side; for example, rect
            // (59, 39, 150, 130) matches (60, 40, 90, 3) with differences 1, 1, 0, 0.
            if (Math.abs(rect.left - left) <= tolerance && Math.abs(rect.top - top) <= tolerance
                    && Math.abs(rect.right - left - side) <= tolerance && Math.abs(rect.bottom - top - side) <= tolerance) {
                return rect;
            }
        }
        fail("no face at " + left + "," + top + " among " + result.size());
        // fail always throws, so this return exists only because the language requires one.
        return null;
    }
}
