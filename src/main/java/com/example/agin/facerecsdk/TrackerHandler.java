/*
 * Wraps one native face tracker created with a maximum id count. setArgument passes a
 * configuration string, trackFace sends per-face features with a detection result and gets ids
 * back in a caller-supplied list, and update calls the native status update. Every method returns
 * nothing, so after destroy each call only logs.
 */
package com.example.agin.facerecsdk;

import android.util.Log;

import java.util.ArrayList;

public class TrackerHandler extends FacerecHandler {
    private static final String TRACKER_TAG = "TrackerHandler";
    private long handler;
    private boolean is_destroy;

    public static native long facerec_create_tracker_instance_jni(int max_id_no);
    public static native void facerec_tracker_set_argument_jni(long handler ,String argument);
    public static native void facerec_track_face_jni(long handler, ArrayList<float[]> feat, int feat_len,
                                                     DetectResult detect_result, ArrayList<Integer> id_result);
    public static native void facerec_tracker_update_status_jni(long handler);
    public static native void facerec_destroy_tracker_instance_jni(long handler);

    public TrackerHandler(int max_id_no) {
        handler = facerec_create_tracker_instance_jni(max_id_no);
        is_destroy = false;
    }

    public void setArgument(String argument){
        if(is_destroy){
            Log.e(TRACKER_TAG, "search handler has destroyed");
            return;
        }
        facerec_tracker_set_argument_jni(handler, argument);
    }

    /**
     * feat_len is passed along with the feature list unchanged. Ids are written by the native side
     * into id_result, which the caller must supply.
     */
    public void trackFace(ArrayList<float[]> feat, int feat_len,
                                     DetectResult detect_result, ArrayList<Integer> id_result){
        if(is_destroy){
            Log.e(TRACKER_TAG, "search handler has destroyed");
            return;
        }
        facerec_track_face_jni(handler, feat, feat_len, detect_result, id_result);
    }
    public void update(){
        if(is_destroy){
            Log.e(TRACKER_TAG, "search handler has destroyed");
            return;
        }
        facerec_tracker_update_status_jni(handler);
    }

    public void destroy(){
        if(is_destroy){
            Log.e(TRACKER_TAG, "search handler has destroyed");
            return;
        }
        // The flag is set before the native free and handler keeps its old value. The guard still
        // stops every method from passing that handle on.
        is_destroy = true;
        facerec_destroy_tracker_instance_jni(handler);
    }
    public boolean isDestroy(){
        return is_destroy;
    }
}
