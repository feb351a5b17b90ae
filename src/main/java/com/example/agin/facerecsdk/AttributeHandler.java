/*
 * Wraps a native face-attribute predictor held as a long handle. Callers construct it, call
 * initial once, then pass detector output to attributeDetector or attributeDetectorBatch to fill
 * FaceAttribute_t objects, and finish with destroy. After destroy, every call logs an error and
 * returns before reaching native code, and the detect methods return -1.
 */
package com.example.agin.facerecsdk;

import android.util.Log;

import java.util.ArrayList;

public class AttributeHandler extends FacerecHandler {
    private final static String ATTRIBUTE_TAG = "AttributeHandler";

    public static native long facerec_create_attribute_detector_instance_jni(String prefix);
    public static native void facerec_initial_attribute_predictor_instance_jni(long handler);
    public static native int facerec_attribute_detect_jni(long handler, DetectResult detect_result, FaceAttribute_t attr);
    public static native int facerec_attribute_detect_batch_jni(long handler, ArrayList<DetectResult> detect_result, ArrayList<FaceAttribute_t> attrs);
    public static native void facerec_destroy_attribute_detector_instance_jni(long handler);

    private long handler;
    /**
     * Set by destroy. Once it is true the handle is zero and each method stops before its native
     * call.
     */
    private boolean is_destroy;

    public AttributeHandler(String prefix) {
        handler = facerec_create_attribute_detector_instance_jni(prefix);
        is_destroy = false;
    }

    public void initial() {
        if (is_destroy) {
            Log.e(ATTRIBUTE_TAG, "attribute handler has destroyed");
            return;
        }
        facerec_initial_attribute_predictor_instance_jni(handler);
    }

    public int attributeDetector(DetectResult detect_result, FaceAttribute_t attr) {
        if (is_destroy) {
            Log.e(ATTRIBUTE_TAG, "attribute handler has destroyed");
            return -1;
        }
        return facerec_attribute_detect_jni(handler, detect_result, attr);
    }

    public int attributeDetectorBatch(ArrayList<DetectResult> detect_result, ArrayList<FaceAttribute_t> attrs) {
        if (is_destroy) {
            Log.e(ATTRIBUTE_TAG, "attribute handler has destroyed");
            return -1;
        }
        return facerec_attribute_detect_batch_jni(handler, detect_result, attrs);
    }

    /**
     * A second call only logs, so the native destroy runs at most once per instance, and the
     * handle is zeroed afterwards.
     */
    public void destroy() {
        if (is_destroy) {
            Log.e(ATTRIBUTE_TAG, "attribute handler has destroyed");
            return;
        }
        facerec_destroy_attribute_detector_instance_jni(handler);
        is_destroy = true;
        handler = 0;
    }

    public boolean isDestroy() {
        return is_destroy;
    }
}
