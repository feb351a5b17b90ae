/*
 * Wraps a native blur checker. The constructor creates it from a model path, blurCheck sends a
 * float array to native code and returns its int result, and destroy releases it. After destroy,
 * blurCheck logs an error and returns -1 without touching native code.
 */
package com.example.agin.facerecsdk;

import android.util.Log;

public class BlurHandler extends FacerecHandler {
    private final static String BLUR_TAG = "BlurHandler";

    public static native long facerec_create_blur_checker_instance_jni(String model_path);
    public static native int  facerec_blur_check_jni(long handler, float[] feat);
    public static native void facerec_destroy_blur_checker_jni(long handler);

    private long handler;
    private boolean is_destroy;

    public BlurHandler(String prefix) {
        handler = facerec_create_blur_checker_instance_jni(prefix);
        is_destroy = false;
    }

    public int blurCheck(float[] feat) {
        if (is_destroy) {
            Log.e(BLUR_TAG, "blur handler has destroyed");
            return -1;
        }
        return facerec_blur_check_jni(handler, feat);
    }

    /**
     * Repeat calls only log, so the native release runs once.
     */
    public void destroy() {
        if (is_destroy) {
            Log.e(BLUR_TAG, "blur handler has destroyed");
            return;
        }
        facerec_destroy_blur_checker_jni(handler);
        is_destroy = true;
        handler = 0;
    }

    public boolean isDestroy() {
        return is_destroy;
    }
}
