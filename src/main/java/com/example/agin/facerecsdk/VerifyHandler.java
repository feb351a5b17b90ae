/*
 * Wraps one native face-verification instance created from a path prefix and a framework number.
 * initial runs the native initialisation on that handle. The extract methods fill a caller's
 * FeatureResult from one or many detection results and return the native code. verifyFeature
 * compares two feature arrays and returns the raw native value, while verifyFeature2 maps that
 * value to a similarity score. Once destroyed, each method logs and returns -1 or nothing.
 */
package com.example.agin.facerecsdk;

import android.util.Log;

import java.util.ArrayList;

public class VerifyHandler extends FacerecHandler{
    private static final String VERIFY_TAG = "VerifyHandler";
    private long handler;
    private boolean is_destroy;

    public static native long facerec_create_verify_instance_jni(String net_type_path, int framework);
    public static native void facerec_initial_verify_instance_jni(long handler);
    public static native int facerec_extract_feature_batch_jni(long handler, ArrayList<DetectResult> detectResult, FeatureResult feat);
    public static native int facerec_extract_feature_jni(long handler, DetectResult detectResult, FeatureResult feat);
    public static native float facerec_verify_feature_jni(long handler, float []feature1, float []feature2);
    public static native void facerec_destroy_verify_instance_jni(long handler);

    public VerifyHandler(String prefix, int framework) {
        handler = facerec_create_verify_instance_jni(prefix, framework);
        is_destroy = false;
    }

    public void initial() {
        if(is_destroy){
            Log.e(VERIFY_TAG, "verify handler has destroyed");
            return;
        }
        facerec_initial_verify_instance_jni(handler);
    }

    public int extractFeatureBatch(ArrayList<DetectResult> detectResult, FeatureResult feat) {
        if(is_destroy){
            Log.e(VERIFY_TAG, "verify handler has destroyed");
            return -1;
        }
        return facerec_extract_feature_batch_jni(handler, detectResult, feat);
    }

    public int extractFeature(DetectResult detectResult, FeatureResult feat) {
        if(is_destroy){
            Log.e(VERIFY_TAG, "verify handler has destroyed");
            return -1;
        }
        return facerec_extract_feature_jni(handler, detectResult, feat);
    }

    /**
     * Returns the native comparison value unconverted. -1 is returned when the handle is
     * destroyed.
     */
    public float verifyFeature(float []feature1, float []feature2) {
        if(is_destroy){
            Log.e(VERIFY_TAG, "verify handler has destroyed");
            return -1.f;
        }
        return facerec_verify_feature_jni(handler, feature1, feature2);
    }

    public float verifyFeature2(float []feature1, float []feature2) {
        if(is_destroy){
            Log.e(VERIFY_TAG, "verify handler has destroyed");
            return -1.f;
        }
        // convert the native distance into a similarity score
        return  (float)(1.0 - facerec_verify_feature_jni(handler, feature1, feature2) * 0.25);
    }

    public void destroy() {
        if(is_destroy){
            Log.e(VERIFY_TAG, "verify handler has destroyed");
            return;
        }
        // Frees the native instance, then zeroes the handle and sets the flag, so repeated calls
        // only log.
        facerec_destroy_verify_instance_jni(handler);
        handler = 0;
        is_destroy = true;
    }

    public boolean isDestroy() {
        return is_destroy;
    }

}
