/*
 * Wraps one native anti-spoofing instance. The constructor creates it from a prefix and
 * initializes it at once. Both predict overloads pass that handle to native code and return
 * results through the caller's prob array, and the RGB overload also passes the caller's rects
 * list. finalize destroys the instance when the object is collected.
 */
package com.example.agin.facerecsdk;

import java.util.ArrayList;

public class AntispoofingHandler extends FacerecHandler {
    private native static long  facerec_create_antispoofing_instance_jni(String prefix);
    private native static void facerec_initial_antispoofing_instance_jni(long handler);
    private native static void facerec_antispoofing_destroy_instance_jni(long handler);
    private native static void facerec_antispoofing_predict_jni(
            long handler, String image_name, float[] prob);
    private native static void facerec_antispoofing_predict_RGB_jni(
            long handler, byte[] image_data, int height, int width, float[] prob, ArrayList<FaceRect_t> rects);

    private long handler;
    public AntispoofingHandler(String prefix) {
        handler = facerec_create_antispoofing_instance_jni(prefix);
        facerec_initial_antispoofing_instance_jni(handler);
    }
    public void facerecAntispoofingPredict(String image_name, float[] prob) {
        facerec_antispoofing_predict_jni(handler, image_name, prob);
    }

    public void facerecAntispoofingPredict(byte[] image_data, int height, int width, float[] prob, ArrayList<FaceRect_t> rects) {
        facerec_antispoofing_predict_RGB_jni(handler, image_data, height, width, prob, rects);
    }

    /**
     * The native instance is released only here, at garbage collection, so it stays alive for as
     * long as this object is reachable.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        facerec_antispoofing_destroy_instance_jni(handler);
    }
}
