/*
 * Wraps one native face-feature search instance behind a long handle that the constructor creates
 * from a persistence path, a feature dimension and a feature count. Each operation first checks
 * is_destroy, and once the instance is destroyed it logs and returns -1. Otherwise it passes the
 * handle to the matching static native method. The native side fills caller-supplied lists. The
 * batch find then turns the distances it returns into similarity scores.
 */
package com.example.agin.facerecsdk;

import android.util.Log;

import java.util.ArrayList;

public class SearchHandler extends FacerecHandler {
    private static final String SEARCH_TAG = "SearchHandler";
    /**
     * Native instance handle, passed to every native call and set to 0 by destroy.
     */
    private long handler;
    /**
     * Once true, every operation logs and returns -1 without passing the handle to native code.
     */
    private boolean is_destroy;

    public static native long facerec_search_create_instance_jni(String persistence_path, int dim, int feature_num);
    public static native int facerec_search_build_lib_jni(long handler, ArrayList<SearchDBItem> items);
    public static native int facerec_search_add_jni(long handler, SearchDBItem item);
    public static native int facerec_search_find_jni(long handler, ArrayList<float []>feature, int topk, ArrayList<SearchResultItem> result);
    public static native int facerec_search_find_with_filter_jni(long handler, float [] feature, int topk, ArrayList<SearchResultItem> result, float filter_score);
    public static native int facerec_search_delete_jni(long handler, String image_id);
    public static native int facerec_search_get_jni(long handler, String image_id, float []feat);
    public static native void facerec_search_destroy_instance_jni(long handler);

    public SearchHandler(String persistence_path, int dim, int feature_num) {
        handler = facerec_search_create_instance_jni(persistence_path, dim, feature_num);
        is_destroy = false;
    }

    public int searchBuildLib(ArrayList<SearchDBItem> items) {
        if(is_destroy){
            Log.e(SEARCH_TAG, "search handler has destroyed");
            return -1;
        }
        return facerec_search_build_lib_jni(handler, items);
    }

    public int searchAdd(SearchDBItem item) {
        if(is_destroy){
            Log.e(SEARCH_TAG, "search handler has destroyed");
            return -1;
        }
        return facerec_search_add_jni(handler, item);
    }

    /**
     * Filtered search returns scores exactly as the native call writes them, with none of the
     * distance-to-score conversion the unfiltered overloads apply.
     */
    public int searchFind(float[] feat, int max_num_search_result, ArrayList<SearchResultItem> result, float filter_score) {
        if(is_destroy){
            Log.e(SEARCH_TAG, "search handler has destroyed");
            return -1;
        }
        return facerec_search_find_with_filter_jni(handler, feat, max_num_search_result, result, filter_score);
    }

    /**
     * Wraps the single feature in a one-element list so it goes through the batch path and gets
     * the score conversion.
     */
    public int searchFind(float[] feat, int max_num_search_result, ArrayList<SearchResultItem> result) {
        ArrayList<float []> feats = new ArrayList<float[]>();
        feats.add(feat);
        return searchFindBatch(feats, max_num_search_result, result);
    }

    public int searchFindBatch(ArrayList<float []> feats, int max_num_search_result, ArrayList<SearchResultItem> result) {
        if(is_destroy){
            Log.e(SEARCH_TAG, "search handler has destroyed");
            return -1;
        }
        int rt = facerec_search_find_jni(handler, feats, max_num_search_result,result);
        // On a negative native return the code is passed through and the result list is left
        // unconverted.
        if(rt < 0) {
            return rt;
        }
        // convert the native distance into a similarity score
        for(SearchResultItem item:result) {
            item.score = (float)(1. - item.score * .25);
        }
        return rt;
    }

    public int searchDelete(String image_id) {
        if(is_destroy){
            Log.e(SEARCH_TAG, "search handler has destroyed");
            return -1;
        }
        return facerec_search_delete_jni(handler, image_id);
    }

    public int searchGet(String image_id, float[]feat) {
        if(is_destroy){
            Log.e(SEARCH_TAG, "search handler has destroyed");
            return -1;
        }
        return facerec_search_get_jni(handler, image_id, feat);
    }

    public void destroy() {
        if(is_destroy){
            Log.e(SEARCH_TAG, "search handler has destroyed");
            return;
        }
        // The native instance is freed before handler is zeroed and the flag set, so a second
        // destroy only logs instead of freeing again.
        facerec_search_destroy_instance_jni(handler);
        handler = 0;
        is_destroy = true;
    }

    public boolean isDestroy(){
        return is_destroy;
    }

}
