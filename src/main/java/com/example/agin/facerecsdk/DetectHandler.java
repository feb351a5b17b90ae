/*
 * Wraps a native face detector held as a long handle. Either constructor builds it, then callers
 * prepare it with initial and, if needed, setArgument. Each detect call takes an image as a file
 * path, JPEG bytes or a raw YUV buffer, fills the caller's DetectResult and returns the native int
 * code. After destroy the handle is zeroed, and every instance method except setThreadNum logs an
 * error and returns -1 or false early.
 */
package com.example.agin.facerecsdk;

import android.util.Log;

public class DetectHandler extends FacerecHandler {
    private final static String DETECT_TAG = "DetectHandler";

    /**
     * Passed as yuvType to faceDetectorYUV to tell native code which YUV byte layout image_data
     * uses.
     */
    public final static int kCV_YUV2RGB_NV12 = 90;
    public final static int kCV_YUV2RGB_NV21 = 92;

    public static native long facerec_create_detector_instance_jni(String model_name, int framework);
    public static native long facerec_create_detector_instance_new_jni(String model_name, double gpuFraction);
    public static native void facerec_initial_detector_instance_jni(long handler);
    public static native void facerec_detector_set_argument_jni(long handler, String argument_str);
    public static native int facerec_detector_yuv_jni(long handle, byte[] image_data,
                                                      int height, int width, DetectResult result, double ratio, int yuvType);
    public static native int facerec_detector_file_jni(long handle, String image_name, DetectResult result);
    public static native int facerec_detector_jpg_data_jni(long handle, byte[] jpg_data, DetectResult result);
    public static native void facerec_set_num_threads_jni(int type, int num);
    public static native boolean facerec_is_grayscale_jni(DetectResult result);
    public static native void facerec_destroy_detector_instance_jni(long handle);

    private long handler;
    private boolean is_destroy;

    /**
     * framework is a FrameWorkType ordinal as passed by HandlerFactory, so its meaning depends on
     * the order of that enum.
     */
    public DetectHandler(String model_name, int framework) {
        handler = facerec_create_detector_instance_jni(model_name, framework);
        is_destroy = false;
    }

    /**
     * Builds through the separate native entry that takes a gpuFraction instead of a framework
     * type.
     */
    public DetectHandler(String model_name, double gpuFraction, boolean newConstruct) {
        handler = facerec_create_detector_instance_new_jni(model_name, gpuFraction);
        is_destroy = false;
    }

    public void initial() {
        if (is_destroy) {
            Log.e(DETECT_TAG, "detector handler has destroyed");
            return;
        }
        facerec_initial_detector_instance_jni(handler);
    }

    public void setArgument(String argument_str) {
        if (is_destroy) {
            Log.e(DETECT_TAG, "detector handler has destroyed");
            return;
        }
        facerec_detector_set_argument_jni(handler, argument_str);
    }

    /**
     * Calls a static native setter with no handle and skips the destroyed check. It therefore
     * applies per framework type rather than to this instance, and it still runs after destroy.
     */
    public void setThreadNum(HandlerFactory.FrameWorkType type, int num) {
        facerec_set_num_threads_jni(type.ordinal(), num);
    }
    /**
     * The Java argument order puts ratio before result, but the native call takes result before
     * ratio.
     */
    public int  faceDetectorYUV(byte[] image_data, int height, int width, double ratio, DetectResult result, int yuvType) {
        if (is_destroy) {
            Log.e(DETECT_TAG, "detector handler has destroyed");
            return -1;
        }
        return facerec_detector_yuv_jni(handler, image_data, height, width, result, ratio, yuvType);
    }

    public int  faceDetector(String image_name, DetectResult result) {
        if (is_destroy) {
            Log.e(DETECT_TAG, "detector handler has destroyed");
            return -1;
        }
        return facerec_detector_file_jni(handler, image_name, result);
    }

    public int faceDetectorJpgData(byte[] jpg_data, DetectResult result) {
        if (is_destroy) {
            Log.e(DETECT_TAG, "detector handler has destroyed");
            return -1;
        }
        return facerec_detector_jpg_data_jni(handler, jpg_data, result);
    }

    /**
     * Only the DetectResult is passed to native code, not this detector's handle.
     */
    public boolean isGrayScale(DetectResult result) {
        if (is_destroy) {
            Log.e(DETECT_TAG, "detector handler has destroyed");
            return false;
        }
        return facerec_is_grayscale_jni(result);
    }

    public void destroy() {
        if (is_destroy) {
            Log.e(DETECT_TAG, "detector handler has destroyed");
            return;
        }
        facerec_destroy_detector_instance_jni(handler);
        is_destroy = true;
        handler = 0;
    }

    public boolean isDestroy() {
        return is_destroy;
    }
}
